/*
 * Holds a titled list of text messages and call-log entries and builds an ArrayAdapter that draws
 * each one as a chat-style row. getAA must run before msgListAA exists or any row is drawn: it
 * saves the context and inflater, loads the theme chosen in shared preferences, records the
 * current time in cal1, and wraps txtMsgList in the adapter. For each row, getView picks sent,
 * info or received styling and builds an HTML string from the message body plus a smaller status
 * and timestamp line. It then sets colours, gravity, padding and the bubble-edge images, and
 * finally linkifies web, email, map and phone-number text.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

public class SpaTextSMSList {


	int index;
	public String listTitle;
	public List<SpaTextMsg> txtMsgList;
	public ArrayAdapter<SpaTextMsg> msgListAA;
	
	Context spaContext;
	LayoutInflater spaInflater;

	String TAG = "SpaTextSMSList";

	/**
	 * Applied to every row's text view through setTextSize; it starts at the medium size constant.
	 */
	int msgTextSize = SpaTextConsts.txt_med;

	public boolean fakeMsgList=false;

	/**
	 * Static, so every instance shares it, but getView assigns a new formatter before each use, so
	 * a value left over from another row or list never matters.
	 */
	static DateFormat df;	//for formatting message timestamps as text
	String themeOption = SpaTextConsts.STANDARD_THEME;
	SpaTheme themeColors;
	/**
	 * These values go to TextView.setPadding, which takes pixels. Received rows get the wider
	 * inset on the left and sent rows get the wider inset on the right.
	 */
	private int textRecdLeftMargin = 5;
	private int textRecdRightMargin = 2;
	private int textSentLeftMargin = 2;
	private int textSentRightMargin = 5;
	private int textBtmMargin = 2;
	private int textTopMargin = 2;
	/**
	 * cal1 stands for "now" as of the last getAA call. cal2 is overwritten with each row's
	 * timestamp, so rows drawn long after getAA are still compared against that earlier moment.
	 */
	private Calendar cal1 = Calendar.getInstance();
	private Calendar cal2 = Calendar.getInstance();
    
	

	/**
	 * Keeps the caller's list reference rather than a copy, so changes made through either
	 * reference are seen by both; msgList must not be null because addMsg adds to it directly.
	 */
	public SpaTextSMSList(int idx, String title, List<SpaTextMsg> msgList){
		//constructor
		index = idx;
		listTitle = title;
		txtMsgList = msgList;

	}//constructor

	/**
	 * Appends to the list the adapter wraps, but nothing here tells the adapter that its data
	 * changed.
	 */
	public void addMsg(SpaTextMsg tmpMsg) {
		txtMsgList.add(tmpMsg);
	}

	/**
	 * Must run before msgListAA is read and before any row is drawn, because getView reads
	 * spaContext, themeColors and cal1. Calling it again also resets "now" and builds a new
	 * adapter.
	 */
	public void getAA(Context ctx, LayoutInflater mInf) {
		
        cal1 = Calendar.getInstance();
		spaContext = ctx;
		spaInflater = mInf;
		
		// A missing theme key falls back to the default theme.
		SharedPreferences settings = spaContext.getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
		themeOption = settings.getString(SpaTextConsts.THEME_SELECT, SpaTextConsts.DEFAULT_THEME);
		// getView later reads sendTextColor, sendColor, receiveTextColor and receiveColor from
		// this object, so setTheme must run before any row is drawn.
		themeColors = new SpaTheme(spaContext);
		themeColors.setTheme(themeOption);
		
		
		msgListAA = getArrayAdapter(ctx, mInf, txtMsgList);
        if (SpaTextConsts.debugLevel > 10) {Log.i(TAG, "getAA: got adapter");}
	}//getAA
	

	
    /**
     * Returns an anonymous ArrayAdapter subclass that overrides getView. It shares myList and
     * captures the inflater and context given to it.
     */
    private ArrayAdapter<SpaTextMsg> getArrayAdapter(final Context context, final LayoutInflater mInflater, List<SpaTextMsg> myList) {

        if (SpaTextConsts.debugLevel > 7) {Log.i(TAG, "getArrayAdapter: getting adapter");}
        ArrayAdapter<SpaTextMsg> aa = new ArrayAdapter<SpaTextMsg>(context, R.layout.smsitem, myList) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                	
                    View row;

                    // Rows may be recycled, so every branch below sets text, colour, gravity,
                    // padding and all four image visibilities; a branch that skipped one would
                    // show a value left by an earlier message.
                    if (convertView == null) {
                        row = mInflater.inflate(R.layout.smsitem, parent, false);
                    } else {
                        row = convertView;
                    }

                    
                    //populate message text box
                    TextView tv = (TextView) row.findViewById(R.id.text1);
                    tv.setTextSize(msgTextSize);

                    
                    //get the image box and load the images
                    ImageView sentBottom = (ImageView) row.findViewById(R.id.textRightImgBottom);
                    ImageView receivedBottom = (ImageView) row.findViewById(R.id.textLeftImgBottom);
                    ImageView sentTop = (ImageView) row.findViewById(R.id.textRightImgTop);
                    ImageView receivedTop = (ImageView) row.findViewById(R.id.textLeftImgTop);
                    TableLayout msgBorder = (TableLayout) row.findViewById(R.id.textBorder);
                    TableRow msgBackground = (TableRow) row.findViewById(R.id.textBackground);
                    
                    
                    
                    SpaTextMsg tmpMsg = getItem(position);

                    
                	//check if send/recd, use appropriate layout
	                cal2.setTime(tmpMsg.msgTimestamp);
	                String msgText = spaContext.getString(R.string.sysBlank);
	                String msgLocked = spaContext.getString(R.string.sysBlank);
	                // The lock label, padded with spaces, is added to the status line and is blank
	                // for unlocked messages.
	                if (tmpMsg.isLockedMsg()) {msgLocked = "  (" + spaContext.getString(R.string.sysMsgLockLbl) + ")  ";}
	                String datetimeMsg;
	                // A message from the same calendar day as cal1 shows only a short time. Any
	                // other message, including one from the same day-of-year in another year,
	                // shows a medium date plus a short time.
	                if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
						df = DateFormat.getTimeInstance(DateFormat.SHORT);
		                datetimeMsg = tmpMsg.makeItalic(df.format(tmpMsg.msgTimestamp));

	                } else {
						df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		                datetimeMsg = tmpMsg.makeItalic(df.format(tmpMsg.msgTimestamp));
	                }
                	// Sent texts and outgoing call logs share the sent colours. The status checks
                	// run in a fixed order: send error, delivery error, forbidden, call log,
                	// delivered, then sent. The first match supplies the label.
                	if (tmpMsg.isSentMsg() | tmpMsg.isCallLogOutgoing()) { //send message
                		                	
                		if (tmpMsg.hasSendErr()) {
                    		tv.setText(Html.fromHtml(tmpMsg.makeBig(tmpMsg.msgTxt) + "<br/>" + tmpMsg.makeSmall(msgLocked + spaContext.getString(R.string.sysMsgNotSent) + ": " + datetimeMsg)), TextView.BufferType.SPANNABLE);	
                		} else if (tmpMsg.hasDeliveryErr()) {
                    		tv.setText(Html.fromHtml(tmpMsg.makeBig(tmpMsg.msgTxt) + "<br/>" + tmpMsg.makeSmall(msgLocked + spaContext.getString(R.string.sysMsgNotDelivered) + ": " + datetimeMsg)), TextView.BufferType.SPANNABLE);			                		
                		} else if ((tmpMsg.isForbiddenMsg()) & ((cal1.getTimeInMillis() - cal2.getTimeInMillis()) > 28800000L)) { //forbidden and older than 8 hours
                    		tv.setText(Html.fromHtml(tmpMsg.makeBig(tmpMsg.msgTxt) + "<br/>" + tmpMsg.makeSmall(msgLocked + spaContext.getString(R.string.sysMsgNotSentForbidden) + ": " + datetimeMsg)), TextView.BufferType.SPANNABLE);			                		
                		} else if (tmpMsg.isCallLog()) {
                    		tv.setText(Html.fromHtml(tmpMsg.makeBig(tmpMsg.msgTxt) + "<br/>" + tmpMsg.makeSmall(msgLocked + spaContext.getString(R.string.callLogOutgoingCallTimeDescr) + ": " + datetimeMsg)), TextView.BufferType.SPANNABLE);			                			                			
                		} else if (tmpMsg.isDelivered()) {
                    		tv.setText(Html.fromHtml(tmpMsg.makeBig(tmpMsg.msgTxt) + "<br/>" + tmpMsg.makeSmall(msgLocked + spaContext.getString(R.string.sysMsgDelivered) + ": " + datetimeMsg)), TextView.BufferType.SPANNABLE);			                		
                		} else if (tmpMsg.isSent()) {
                    		tv.setText(Html.fromHtml(tmpMsg.makeBig(tmpMsg.msgTxt) + "<br/>" + tmpMsg.makeSmall(msgLocked + spaContext.getString(R.string.sysMsgSent) + ": " + datetimeMsg)), TextView.BufferType.SPANNABLE);			                			                			
                		} else {
                    		// No status matched, so the row shows only the body, with no timestamp
                    		// line.
                    		tv.setText(Html.fromHtml(tmpMsg.makeBig(tmpMsg.msgTxt)), TextView.BufferType.SPANNABLE);                		
                		}              	
                    	
                		tv.setTextColor(themeColors.sendTextColor);
                    	msgBackground.setBackgroundResource(themeColors.sendColor);
                    	
                		// Sent texts align right and outgoing call logs are centred.
                		if (tmpMsg.isSentMsg()) {
                			msgBackground.setGravity(Gravity.RIGHT);
                			tv.setGravity(Gravity.RIGHT);
                		} else {	//message is a call log
                			msgBackground.setGravity(Gravity.CENTER);
                			tv.setGravity(Gravity.CENTER);                			
                		}
                		
                		
                		
                    	tv.setPadding(textSentLeftMargin, textTopMargin, textSentRightMargin, textBtmMargin);
                    	if (SpaTextConsts.debugLevel > 10) {Log.i(TAG, "ArrayAdapter: setting sent images for msg");}
                    	// startResponse and endResponse decide whether the top and bottom bubble
                    	// images show on the sent side. The received-side images are hidden below.
                    	if (tmpMsg.endResponse) {
                    		sentBottom.setVisibility(View.VISIBLE);
                    	} else {
                    		sentBottom.setVisibility(View.INVISIBLE);
                    	} 
                    	                    	
                    	if (tmpMsg.startResponse) {
                    		sentTop.setVisibility(View.VISIBLE);	
                    	} else {
                    		sentTop.setVisibility(View.INVISIBLE);
                    	} 
                    	
                    	
                    	receivedTop.setVisibility(View.INVISIBLE);
                    	receivedBottom.setVisibility(View.INVISIBLE);
                		// Sent rows pad the border on the right, and received rows pad it on the
                		// left.
                		msgBorder.setPadding(0,0,2,0);
                		
                		
                	} else if (tmpMsg.isInfoMsg() & tmpMsg.noMessages) {
                		
                		
                    		tv.setText(Html.fromHtml(tmpMsg.makeBig(tmpMsg.msgTxt)), TextView.BufferType.SPANNABLE);
                    		tv.setTextColor(themeColors.receiveTextColor);
                    		msgBackground.setBackgroundResource(themeColors.receiveColor);
                    		
                    		
	   	               	   	   tv.setPadding(textRecdLeftMargin, textTopMargin, textRecdRightMargin, textBtmMargin);
	   	               	   	   tv.setGravity(Gravity.LEFT);
	   	               	   	   
		                    	sentTop.setVisibility(View.INVISIBLE);
		                    	sentBottom.setVisibility(View.INVISIBLE);
		                    	receivedTop.setVisibility(View.INVISIBLE);
		                    	receivedBottom.setVisibility(View.INVISIBLE);
		                		msgBorder.setPadding(0,0,0,0);
                		
                		
	                } else {	//message is from someone else or an incoming, missed or blocked call log
                	
	                	// Only answered incoming call logs get the incoming-call label. Received
	                	// texts and missed or blocked calls get the timestamp followed by the lock
	                	// label, with no status word.
	                	if ((tmpMsg.isCallLog()) & (!tmpMsg.isCallLogMissed()) & (!tmpMsg.isCallLogBlocked())) { //call log that is incoming
		                		tv.setText(Html.fromHtml(tmpMsg.makeBig(tmpMsg.msgTxt) + "<br/>" + tmpMsg.makeSmall(msgLocked + spaContext.getString(R.string.callLogIncomingCallTimeDescr) + ": " + datetimeMsg)), TextView.BufferType.SPANNABLE);			                			                			                		
	                	} else { //Normal messages or calllogs that are blocked/missed	
	                		tv.setText(Html.fromHtml(tmpMsg.makeBig(tmpMsg.msgTxt) + "<br/>" + tmpMsg.makeSmall(datetimeMsg + msgLocked)), TextView.BufferType.SPANNABLE);
	                	}
	                	
                    	tv.setTextColor(themeColors.receiveTextColor);
                    	msgBackground.setBackgroundResource(themeColors.receiveColor);
                    	
                		// Received texts align left, and every other entry reaching this branch,
                		// such as a call log, is centred.
                		if (tmpMsg.isReceivedMsg()) {
                			msgBackground.setGravity(Gravity.LEFT);
                			tv.setGravity(Gravity.LEFT);
                		} else {	//message is a call log
                			msgBackground.setGravity(Gravity.CENTER);
                			tv.setGravity(Gravity.CENTER);                			
                		}
	                	
	                	tv.setPadding(textRecdLeftMargin, textTopMargin, textRecdRightMargin, textBtmMargin);
	                	if (SpaTextConsts.debugLevel > 10) {Log.i(TAG, "ArrayAdapter: setting recd images for msg");}
	                	if (tmpMsg.endResponse) {
	                		receivedBottom.setVisibility(View.VISIBLE);
	                	} else {
	                		receivedBottom.setVisibility(View.INVISIBLE);
	                	}                    	
	                	
	                	if (tmpMsg.startResponse) {
		                    receivedTop.setVisibility(View.VISIBLE);	
	                	} else {
	                		receivedTop.setVisibility(View.INVISIBLE);
	                	}
               		
	                	sentTop.setVisibility(View.INVISIBLE);
	                	sentBottom.setVisibility(View.INVISIBLE);
	                	msgBorder.setPadding(2,0,0,0);
	                		                	
	                }
                	
	                
	                
                    //add links to URLs, email and map addresses
                    Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                    
                    //link 7 or 10 digit phone numbers so they can be called
                    Pattern phonePattern = Pattern.compile("(^|([[\\D]&&[^[[a-z][A-Z]]]])+?)(\\d{3})?([[\\D]&&[^[[a-z][A-Z]]]])?(\\d{3})([[\\D]&&[^[[a-z][A-Z]]]])?(\\d{4})");
                    // Matched text gets the "tel:" scheme, so tapping it opens the dialler.
                    Linkify.addLinks(tv, phonePattern, "tel:");
                                           
                    return row;
                }

        };
   	return aa;        
    } //getArrayAdapater
                    
    
    
    
    
    
    
    
}
