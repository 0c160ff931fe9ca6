/*
 * Turns a cursor of phone-number rows from the ContactsContract Phone table into an array of
 * SpaTextContact objects, one per number, each with a display name, contact id and readable number
 * type. Rows are read in cursor order. A row is left out if it throws while being built, or if its
 * contact ends up with a null or empty phoneID. getContactData consumes and closes the cursor, so
 * callers must not reuse it. Two private helpers open a contact's photo, either through the
 * platform helper or by reading a blob column directly.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SpaContactNewAPI {
	
	String TAG = "SpaContactNewAPI";
	
	/**
	 * Sort clause naming the display_name column in ascending order.
	 */
	String rowOrder  = "display_name ASC";
	ContentResolver cr;
	/**
	 * Content URI of the ContactsContract phone data rows, whose columns getContactData reads.
	 */
	Uri contactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	
	Context contactCtx;
	
	public SpaContactNewAPI(Context ctx) {
		this.contactCtx = ctx;
		// The resolver is taken once here, and both photo helpers query through it.
		this.cr = ctx.getContentResolver();
	}
	
	/**
	 * Builds the contact's URI from its id and lets the platform open the photo stream, which is
	 * null when the contact has no photo.
	 */
	private InputStream openPhoto(long contactId) {
	    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
	                                                  contactId);
	    return ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
	}
	
	/**
	 * Reads the photo bytes directly: it queries the contact URI with a "photo_id" path appended,
	 * takes the blob in the first column of the first row and wraps it in a stream.
	 */
	private InputStream openPhotoOld(long contactId) {
	    Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
	        "photo_id");
	    Cursor cursor = cr.query(photoUri,
	         new String[] {"photo_id"}, null, null, null);
	    // A null cursor means the query gave nothing to read, so there is no photo to return.
	    if (cursor == null) {
	        return null;
	    }
	    try {
	        if (cursor.moveToFirst()) {
	            byte[] data = cursor.getBlob(0);
	            if (data != null) {
	                return new ByteArrayInputStream(data);
	            }
	        }
	    } finally {
	        // Runs on every path out of the try, including the early return, because the returned
	        // stream wraps the byte array already read, not the cursor.
	        cursor.close();
	    }
	    // Reached when the cursor has no row or the blob is null.
	    return null;
	}
	
	/**
	 * For each row, builds a contact from the NUMBER column, trims the id and name (null becomes
	 * ""), maps the numeric TYPE to a label and keeps the contact only if its phoneID is
	 * non-empty. An exception inside a row's try skips that row, but the cursor still advances.
	 * The returned array has exactly rowCounter entries in cursor order, and an empty cursor gives
	 * a zero-length array.
	 */
	public SpaTextContact[] getContactData(Cursor cur) {
		List<SpaTextContact> tmpContacts = new ArrayList<SpaTextContact>();
		
		SpaTextContact[] retContacts;

        SpaTextContact tmpContact;
        int rowCounter = 0;

    	if (SpaTextConsts.debugLevel>5) Log.i(TAG, "getContactData: number of contacts: "+cur.getCount());
    	// Overwritten on every row before it is used, so "Default" never reaches a returned
    	// contact.
    	String cntName = "Default";
    	if (SpaTextConsts.debugLevel>8) Log.i(TAG, "getContactData: getting contacts");
        if (cur.moveToFirst()) {
        	int columnIdIndx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        	int columnNameIndx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        	
        	// The count is read once, and the loop makes that many moveToNext steps rather than
        	// testing the cursor's position.
        	int contactCount = cur.getCount();

            // Log the number of contacts to the current logging level
        	if (SpaTextConsts.debugLevel>8) Log.i(TAG, "getContactData: contact info count:"+
        			contactCount);
            for (int i = 0; i < contactCount; i++) {
            	String strID, strData;
            	// Read as a string so that a null TYPE can be told apart from a value; a null type
            	// takes the else branch and gets the empty label.
            	String type = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            	if (cur.getString(columnIdIndx)!=null) strID = cur.getString(columnIdIndx).trim();
            	else strID = "";
            	if (cur.getString(columnNameIndx)!=null) cntName = cur.getString(columnNameIndx).trim();
            	else cntName = "";
            	
            	// Per-row guard: an exception from here on drops only this row.
            	try {
    	            tmpContact = new SpaTextContact(cur.getString(cur.getColumnIndex(
    	            		ContactsContract.CommonDataKinds.Phone.NUMBER)));
    	            
    	            if ( type != null) {
    	            	
    	            	int typeVal = 0;
    	  	            // A TYPE string that does not parse leaves typeVal at 0, which matches no
    	  	            // case below and so yields the empty label.
    	  	            try {
    	  	            	typeVal = Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
    	  	            } catch (Exception e)
    	  	            {
    	  	            	e.printStackTrace();
    	  	            }
    	            	switch (typeVal) {
    	  					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
    	  						tmpContact.type = "Mobile";
    	  						break;
    	  					case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
    	  						tmpContact.type = "Home";
    	  						break;
    	  					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
    	  						tmpContact.type = "Work Mobile";
    	  						break;
    	  					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
    	  						tmpContact.type = "Work";
    	  						break;
    	  					case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
    	  						// TYPE_OTHER uses the free-text LABEL column, which may be null;
    	  						// the check after the switch turns a null into "".
    	  						tmpContact.type = cur.getString(cur.getColumnIndex(
    	  								ContactsContract.CommonDataKinds.Phone.LABEL));
    	  						break;
    	  					case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
    	  						tmpContact.type = "Car";
    	  						break;
    	  					case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
    	  						tmpContact.type = "Company Main";
    	  						break;
    	  					case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
    	  						tmpContact.type = "Fax Work";
    	  						break;
    	  					case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
    	  						tmpContact.type = "Fax Home";
    	  						break;
    	  					case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
    	  						tmpContact.type= "Pager";
    	  						break;
    	  					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
    	  						tmpContact.type= "Work Pager";
    	  						break;
    	  					case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
    	  						tmpContact.type = "Main";
    	  						break;
    	  					case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
    	  						tmpContact.type= "Other Fax";
    	  						break;
    	  					default:
    	  						tmpContact.type= "";
    	  						break;
    		            }
    	            	
    	            	if(tmpContact.type == null) tmpContact.type = "";
    	            	
    	            	if (SpaTextConsts.debugLevel>5) Log.i(TAG, "getContactData: getting contact: "
    	            			+tmpContact.name);
    	            	if (SpaTextConsts.debugLevel>9) Log.i(TAG, "getContactData: contact number: "
    	            			+tmpContact.phoneID);
    	            	if (SpaTextConsts.debugLevel>9) Log.i(TAG, "getContactData: contact type: "
    	            			+tmpContact.type);
    	            	// At this debug level TYPE is parsed again outside the inner try, so an
    	            	// unparsable TYPE makes the outer catch skip the row.
    	            	if (SpaTextConsts.debugLevel>9) Log.i(TAG, "getContactData: contact datatype: "
    	            			+Integer.parseInt(cur.getString(
    	            					cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))));
    	            } else {
    	            	tmpContact.type = "";
    	            }
    	            
    	            // set the contact name
    	            // set the contact id
    	            if (SpaTextConsts.debugLevel>7) Log.i(TAG, "getContactData: contact name: "+cntName);
    	            tmpContact.name = cntName;
    	            tmpContact.nameId = strID;
    	            tmpContact.exists = false;

                	// Only contacts with a non-null, non-empty phoneID are kept, and rowCounter
                	// counts exactly those to size the result array.
                	if ((tmpContact.phoneID!=null) && (tmpContact.phoneID.length()>0)) {
	                	tmpContacts.add(tmpContact);
	                	rowCounter++;
                	}
    	            if (SpaTextConsts.debugLevel>7) Log.i(TAG, "onCreate: "+tmpContacts.size()+
    	            		" total contacts");		            
            	} catch (Exception e) {
            		// skip this phone number
            	}
            	
                // Sits outside the try so that a skipped row still moves the cursor on; otherwise
                // the same row would be read on every iteration.
                cur.moveToNext();
            }
        }
        // The cursor is closed here whether or not it had rows, so the caller cannot read it
        // afterwards.
        cur.deactivate();
        cur.close();
        
        retContacts = new SpaTextContact[rowCounter];
        if (rowCounter!=0) {
        	int rCount = 0;
        	// Every list entry already passed this same test when it was added, so the copy fills
        	// the array exactly. For example, two kept out of five rows gives rowCounter 2, and
        	// both slots are filled in cursor order.
        	for (int i = 0; i<tmpContacts.size();i++) {
        		if ((tmpContacts.get(i)!=null) & (tmpContacts.get(i).phoneID!=null) &
        				(tmpContacts.get(i).phoneID.length()>0)) {
        			retContacts[rCount] = tmpContacts.get(i);
        			rCount++;
        		}
        	}
        }
        
        return retContacts;
	}

}
