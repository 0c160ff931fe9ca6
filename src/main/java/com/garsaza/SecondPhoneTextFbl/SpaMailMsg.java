/*
 * Builds a JavaMail session that connects to host on port 465 through an SSL socket and
 * authenticates as user. It sends one plain-text message from from to every address in to. The
 * setters must be called before send().
 */
package com.garsaza.SecondPhoneTextFbl;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * One mail sent to the relay by SMTP over SSL, logged in as the sender.
 */
public class SpaMailMsg {
	String user;
	String password;
	String host = "";
	String port = "465";
	String[] to = new String[0];
	String from = "";
	String subject = "";
	String body = "";

	public SpaMailMsg(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * False when there is nobody to send to; a failure on the way throws.
	 */
	public boolean send() throws Exception {
		// An empty host also returns false, and nothing is tried.
		if (to.length < 1 || host.length() < 1) {
			return false;
		}
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", host);
		props.setProperty("mail.smtp.port", port);
		props.setProperty("mail.smtp.auth", "true");
		// The SSL factory is used on the same port, and fallback is off, so the connection never
		// drops to plain SMTP.
		props.setProperty("mail.smtp.socketFactory.port", port);
		props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		props.setProperty("mail.smtp.socketFactory.fallback", "false");
		// The authenticator hands over the stored user and password when the server asks, since
		// mail.smtp.auth is true.
		Session session = Session.getInstance(props, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		InternetAddress[] addresses = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++) {
			// A malformed address throws here, before any connection is made.
			addresses[i] = new InternetAddress(to[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, addresses);
		msg.setSubject(subject);
		msg.setText(body);
		msg.setSentDate(new Date());
		// Opens the connection, sends and closes; any SMTP failure is thrown to the caller.
		Transport.send(msg);
		return true;
	}
}
