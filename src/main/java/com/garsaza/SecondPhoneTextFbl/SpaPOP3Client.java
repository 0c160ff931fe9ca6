/*
 * Pulls mail over POP3 with SSL and turns matching messages into SpaTextMsg objects; it also has
 * debug helpers that log envelopes and parts. Callers set the credentials and address filters,
 * then call connect, openFolder, read or print messages, closeFolder and disconnect, in that
 * order. The store and folder fields carry the open connection between these calls. Credentials,
 * accepted sender IDs and the recipient ID live in static fields, so every instance shares them
 * and the last setter called wins. getAllMessages keeps only messages whose sender ID is accepted
 * and whose recipient ID matches, and it flags every fetched message for deletion, which takes
 * effect when closeFolder closes with expunge.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.util.Log;

import com.sun.mail.pop3.POP3SSLStore;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class SpaPOP3Client {
	private static String TAG = "SpaPOP3Client";
    /**
     * Sender user ID that getSpaMsg accepts in addition to those in fromIds.
     */
    private static String adminId = "subscription";
	/**
	 * Source of the indentation for pr; level * 2 must not exceed its length or substring throws.
	 */
	static String indentStr = "                                               ";
    /**
     * Indent depth used by pr; at its initial 0 the logged indent is an empty string.
     */
    static int level = 0;

	private Session session = null;
	private Store store = null;
	private Folder folder;

	/**
	 * Static, so all instances share them; connect reads them, so setUserPass must run before
	 * connect.
	 */
	private static String username ;
	private static String password;
	
	private static String toId;
	private static String[] fromIds;

	/**
	 * Writes the static filter fields, so a new instance replaces the filters seen by any existing
	 * one.
	 */
	public SpaPOP3Client (String[] addressFrom, String addressTo){
		fromIds = addressFrom;
        toId = addressTo;
	}

	public void setUserPass (String user, String pass){
		username = user;
		password = pass;
	}
	
	public void setFromIds (String[] tmpIds){
		fromIds = tmpIds;
	}
	
	public void setToId (String tmpId){
		toId = tmpId;
	}


	public void connect() throws Exception {
		String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
		Properties pop3Props = new Properties();
		// With fallback set to false, the connection fails rather than retrying over a plain
		// socket if the SSL factory cannot be used.
		pop3Props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
		pop3Props.setProperty("mail.pop3.socketFactory.fallback", "false");
		pop3Props.setProperty("mail.pop3.port", "995");
		pop3Props.setProperty("mail.pop3.socketFactory.port",
				"995");

		// The URL carries the username and password from setUserPass, and store.connect with no
		// arguments takes host, port and credentials from it; if setUserPass was never called both
		// are null.
		URLName url = new URLName("pop3", "secure94.inmotionhosting.com", 995, "", username, password);
		session = Session.getInstance(pop3Props, null);
		store = new POP3SSLStore(session, url);
		store.connect();
	}
	
	/**
	 * Requires connect first, since store is null until then; with the POP3 provider the only
	 * folder is INBOX.
	 */
	public void openFolder(String folderName) throws Exception {
		// Open the Folder

		folder = store.getDefaultFolder();
		folder = folder.getFolder(folderName);

		if (folder == null) {
			throw new Exception("Invalid folder");
		}

		// try to open read/write and if that fails try read-only
		try {

			folder.open(Folder.READ_WRITE);

		} catch (MessagingException ex) {

			folder.open(Folder.READ_ONLY);

		}
	}
	
	/**
	 * Requires openFolder to have run, since folder is null before that. close(true) expunges, so
	 * messages flagged DELETED by getAllMessages are removed here; a close failure is only printed
	 * at high debug levels.
	 */
	public void closeFolder() {
		if (folder.isOpen())	{
			// Close the folder  
			try {
				folder.close(true);
			} catch (MessagingException e) {
				if (SpaTextConsts.debugLevel > 5) {
					e.printStackTrace();
				}
			}
		}
	}


	public int getMessageCount() throws Exception {
		return folder.getMessageCount();
	}
	
	public int getNewMessageCount() throws Exception {
		return folder.getNewMessageCount();
	}
	
	/**
	 * Fetches envelopes for all messages in one pass, converts each through getSpaMsg and packs
	 * the non-null results in their original order. Example: with three messages where only the
	 * second matches, count is 1 and the returned array holds just that message.
	 */
	public SpaTextMsg[] getAllMessages() throws Exception {
		Message[] msgs = folder.getMessages();
		
		FetchProfile fp = new FetchProfile();
		fp.add(FetchProfile.Item.ENVELOPE);
		folder.fetch(msgs, fp);

        SpaTextMsg[] tmpMsgs = new SpaTextMsg[msgs.length];
        SpaTextMsg[] retMsgs = null;

        int count=0;
        int i;

		for (i=0; i < msgs.length; i++) {
            tmpMsgs[i] = getSpaMsg(msgs[i]);
            if (tmpMsgs[i] != null){
                count +=1;
            }
			// Every message is flagged, matched or not, so unmatched mail is also removed when
			// closeFolder expunges.
			msgs[i].setFlag(Flags.Flag.DELETED, true);
		}

        int idx = 0;
        retMsgs = new SpaTextMsg[count];
        for (i=0; i < tmpMsgs.length; i++){
            if (tmpMsgs[i] != null){
                retMsgs[idx] = tmpMsgs[i];
                idx +=1;
            }
        }
		return retMsgs;
	}

	/**
	 * Exact, case-sensitive match against fromIds; fromIds must be set, or reading its length
	 * throws NullPointerException.
	 */
	private static boolean containsId(String testid){
        for (int i = 0; i< fromIds.length; i++){
            if (fromIds[i].equals(testid)){
                return true;    //short circuit
            }
        }
        return false;
    }

    /**
     * Returns a SpaTextMsg built from the first From address whose user ID is accepted, paired
     * with the first To address whose user ID equals toId. Returns null if p is not a Message or
     * nothing matches. The subject becomes the text, the sent date the timestamp and the sender ID
     * the phone ID.
     */
    public static SpaTextMsg getSpaMsg(Part p) throws Exception {
		String tmpMsgTo, tmpMsgFrom;
		SpaTextMsg tmpMsg = null;

		if (p instanceof Message) {
            Message m = (Message) p;
            Address[] fromAddr = m.getFrom();
            if (fromAddr != null) {
                for (int i = 0; i < fromAddr.length; i++) {
                    tmpMsgFrom = fromAddr[i].toString();
                    // Takes the text between '<' and '@'. "Ann <ann@host>" gives "ann", and a bare
                    // "ann@host" also gives "ann" because indexOf("<") is -1, which makes the
                    // start 0. An address without '@' makes substring throw.
                    tmpMsgFrom=tmpMsgFrom.substring(tmpMsgFrom.indexOf("<") +1, tmpMsgFrom.indexOf("@"));  //pull user ID from email addr
                    if(SmsIntentReceiver.debugLevel > 5){
                        Log.i(TAG, "getSpaMSg: Msg From - "+  tmpMsgFrom + " ; found: " + containsId(tmpMsgFrom));
                    }
                    if (containsId(tmpMsgFrom) || tmpMsgFrom.equals(adminId))  {
                        Address[] toAddr = m.getRecipients(Message.RecipientType.TO);
                        if (toAddr != null) {
                            for (int j = 0; j < toAddr.length; j++) {
                                tmpMsgTo = toAddr[j].toString();
                                tmpMsgTo = tmpMsgTo.substring(tmpMsgTo.indexOf("<") + 1, tmpMsgTo.indexOf("@"));    //pull user ID from email addr
                                if (SmsIntentReceiver.debugLevel > 3) {
                                    Log.i(TAG, "getSpaMSg: Msg To - " + tmpMsgTo + " ; toId: " + toId);
                                }
                                // Case-sensitive comparison; a null toId never matches, so no
                                // message is returned.
                                if (tmpMsgTo.equals(toId)) {
                                    tmpMsg = new SpaTextMsg();

                                    tmpMsg.msgTxt = m.getSubject();
                                    tmpMsg.setNewMsg(true);
                                    tmpMsg.setReceivedMsg(true);
                                    tmpMsg.msgTimestamp = m.getSentDate();
                                    tmpMsg.msgPhoneID = tmpMsgFrom;

                                    if (SmsIntentReceiver.debugLevel > 5) {
                                        Log.i(TAG, "getSpaMSg: Returned msg text: " + tmpMsg.msgTxt);
                                    }
                                    return tmpMsg;
                                }
                            }
                        }
                    }
                }
            }
		}
		return tmpMsg;
	}

	/**
	 * Requires connect to have set store; a close error is only logged, so the caller is not told
	 * it failed.
	 */
	public void disconnect(){
        try {
            store.close();
        } catch (MessagingException e) {
            if (SmsIntentReceiver.debugLevel > 1) {
                e.printStackTrace();
            }
            if (SmsIntentReceiver.debugLevel > 1) {
                Log.i(TAG, "disconnect error");
            }
        }
    }

	/**
	 * messageNo is 1-based, as JavaMail numbers messages; an out-of-range number is logged instead
	 * of thrown.
	 */
	public void printMessage(int messageNo) throws Exception {
		if (SmsIntentReceiver.debugLevel > 5) {
			Log.i(TAG, "Getting message number: " + messageNo);
		}

		try {
			Message m = null;

			m = folder.getMessage(messageNo);

			dumpPart(m);
		} catch (IndexOutOfBoundsException iex) {
			if (SmsIntentReceiver.debugLevel > 1) {
				Log.i(TAG, "Message number out of range");
			}
		}
	}

	/**
	 * Unlike getAllMessages, this neither converts messages nor flags them for deletion.
	 */
	public void printAllMessageEnvelopes() throws Exception {
		Message[] msgs = folder.getMessages();

		// Use a suitable FetchProfile
		FetchProfile fp = new FetchProfile();
		fp.add(FetchProfile.Item.ENVELOPE);
		folder.fetch(msgs, fp);

		for (int i = 0; i < msgs.length; i++) {
			if (SmsIntentReceiver.debugLevel > 7) {
				Log.i(TAG, "--------------------------");
			}
			if (SmsIntentReceiver.debugLevel > 7) {
				Log.i(TAG, "MESSAGE #" + (i + 1) + ":");
			}
			if (SmsIntentReceiver.debugLevel > 5) {
				dumpEnvelope(msgs[i]);
			}
		}
	}

	public void printAllMessages() throws Exception {
		Message[] msgs = folder.getMessages();

		// Use a suitable FetchProfile
		FetchProfile fp = new FetchProfile();
		fp.add(FetchProfile.Item.ENVELOPE);
		folder.fetch(msgs, fp);

		for (int i = 0; i < msgs.length; i++) {
			if (SmsIntentReceiver.debugLevel > 7) {
				Log.i(TAG, "--------------------------");
			}
			if (SmsIntentReceiver.debugLevel > 7) {
				Log.i(TAG, "MESSAGE #" + (i + 1) + ":");
			}
			if (SmsIntentReceiver.debugLevel > 5) {
				dumpPart(msgs[i]);
			}
		}
	}

	/**
	 * Parsing ct through ContentType logs a normalized form, and a ParseException logs the raw
	 * header instead. Only text/plain bodies are logged, with the content cast to String.
	 */
	public static void dumpPart(Part p) throws Exception {
		if (p instanceof Message) {
			dumpEnvelope((Message) p);
		}

		String ct = p.getContentType();

		try {
			if (SmsIntentReceiver.debugLevel > 5) {
				pr(TAG, "CONTENT-TYPE: " + (new ContentType(ct)).toString());
			}
		} catch (ParseException pex) {
			if (SmsIntentReceiver.debugLevel > 5) {
				pr(TAG, "BAD CONTENT-TYPE: " + ct);
			}
		}

		if (p.isMimeType("text/plain")) {
			if (SmsIntentReceiver.debugLevel > 5) {
				pr(TAG, "This is plain text");
			}
			if (SmsIntentReceiver.debugLevel > 5) {
				pr(TAG, "---------------------------");
			}
			if (SmsIntentReceiver.debugLevel > 5) {
				Log.i(TAG, (String) p.getContent());
			}
		} else {
			if (SmsIntentReceiver.debugLevel > 5) {
				pr(TAG, "---------------------------");
			}
		}
	}

	/**
	 * Logs each From and To address, the subject and the sent date, printing UNKNOWN when the date
	 * is null.
	 */
	public static void dumpEnvelope(Message m) throws Exception {
		if (SmsIntentReceiver.debugLevel > 5) {
			pr(TAG, " ");
		}

		Address[] addresses;
		if ((addresses = m.getFrom()) != null) {
			for (int j = 0; j < addresses.length; j++) {
				if (SmsIntentReceiver.debugLevel > 5) {
					pr(TAG, "FROM: " + addresses[j].toString());
				}
			}
		}

		if ((addresses = m.getRecipients(Message.RecipientType.TO)) != null) {
			for (int j = 0; j < addresses.length; j++) {
				if (SmsIntentReceiver.debugLevel > 5) {
					pr(TAG, "TO: " + addresses[j].toString());
				}
			}
		}

		if (SmsIntentReceiver.debugLevel > 5) {
			pr(TAG, "SUBJECT: " + m.getSubject());
		}

		Date d = m.getSentDate();
		if (SmsIntentReceiver.debugLevel > 5) {
			pr(TAG, "SendDate: " + (d != null ? d.toString() : "UNKNOWN"));
		}
	}

	/**
	 * Logs the indent and the text as two separate lines; the TAG parameter hides the class field
	 * of the same name.
	 */
	public static void pr(String TAG, String s) {
		if (SmsIntentReceiver.debugLevel > 5) {
			Log.i(TAG, indentStr.substring(0, level * 2));
		}
		if (SmsIntentReceiver.debugLevel > 5) {
			Log.i(TAG, s);
		}
	}

}
