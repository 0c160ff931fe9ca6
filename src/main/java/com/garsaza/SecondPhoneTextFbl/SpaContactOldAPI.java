/*
 * Does the same job as the ContactsContract version but over the older Contacts.Phones provider.
 * getContactData turns each cursor row into a SpaTextContact with number, name, person id and type
 * label, then copies those with a non-empty phoneID into the result array. Unlike the newer
 * version, every row goes into the list first and the filter is applied when the array is built,
 * and a failure in any row ends the whole call. The photo helpers open a person's picture either
 * through the platform helper or by reading the photo blob.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SpaContactOldAPI {
	
	String TAG = "SpaContactOldAPI";
	
	// projection: the columns to be returned in the query results
	String[] projectionPhones =
    {   
         Contacts.People._ID,
         Contacts.People.NAME,
         Contacts.Phones.NUMBER,
         Contacts.Phones.NUMBER_KEY,
         Contacts.Phones.TYPE,
         Contacts.Phones.LABEL,
    };
	/**
	 * Selection clause that limits a query to rows whose number is not null.
	 */
	String rowsToReturn = Contacts.Phones.NUMBER + " NOT NULL";
	/**
	 * Sort clause ordering by the name column, ascending.
	 */
	String rowOrder  = "name ASC";
	/**
	 * The old-style phones content URI that the projection columns belong to.
	 */
	Uri contacts = Contacts.Phones.CONTENT_URI;
	ContentResolver cr;
	
	Context contactCtx;
	
	public SpaContactOldAPI(Context ctx) {
		this.contactCtx = ctx;
		this.cr = ctx.getContentResolver();
	}
	
	/**
     * Opens an InputStream for the contact's photo.
     * @param contactId The id of the contact who owns the photo.
     * @return The photo stream, or null if there is none.
     */
    public InputStream openPhoto(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId);
        return Contacts.People.openContactPhotoInputStream(cr, contactUri);
    }
	
	/**
	 * Reads the photo blob directly: it appends the Photos sub-directory to the person URI, takes
	 * the DATA column of the first row and wraps the bytes in a stream. Returns null if the cursor
	 * is null or empty, or if the blob is null.
	 */
	public InputStream openPhotoOld(long contactId) {
	    Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId),
	        Contacts.Photos.CONTENT_DIRECTORY);
	    Cursor cursor = cr.query(photoUri,
	         new String[] {Contacts.Photos.DATA}, null, null, null);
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
	        // Runs even after the return above, because the stream wraps the byte array already
	        // read, not the cursor.
	        cursor.close();
	    }
	    return null;
	}
	
	/**
	 * Every row must have non-null number and ID. trim() on a null throws, and with no per-row
	 * catch that ends the whole call; a null name becomes "". The cursor is closed on the normal
	 * path even when it is empty.
	 */
	public SpaTextContact[] getContactData(Cursor cur) {
		List<SpaTextContact> tmpContacts = new ArrayList<SpaTextContact>();
		
		SpaTextContact[] retContacts;

        SpaTextContact tmpContact;
        int rowCounter = 0;

    	if (SpaTextConsts.debugLevel>5) Log.i(TAG, "getContactData: number of contacts: "+cur.getCount());
        // Column indexes are looked up once, before the loop, and reused for every row.
        int idColInd = cur.getColumnIndex(Contacts.People._ID);
        int nameColInd = cur.getColumnIndex(Contacts.People.NAME);
        int numColInd = cur.getColumnIndex(Contacts.People.NUMBER);
        int typeColInd = cur.getColumnIndex(Contacts.Phones.TYPE);
        int typeLabelColInd = cur.getColumnIndex(Contacts.Phones.LABEL);
        if (cur.moveToFirst()) {
        	if (SpaTextConsts.debugLevel>8) Log.i(TAG, "getContactData: getting contacts");
            for (int i = 0; i < cur.getCount(); i++) {
            	tmpContact = new SpaTextContact(
            		cur.getString(numColInd).trim());
            	tmpContact.name = cur.getString(nameColInd) == null ? "" : cur.getString(nameColInd).trim();
	            tmpContact.nameId = cur.getString(idColInd).trim();
	            tmpContact.exists = false;
	            // The integer TYPE picks the label; any code not listed here gives "".
	            switch (cur.getInt(typeColInd)) {
	                case Contacts.Phones.TYPE_HOME:
	                        tmpContact.type = "Home";
	                        break;
	                case Contacts.Phones.TYPE_MOBILE:
	                        tmpContact.type = "Mobile";
	                        break;
	                case Contacts.Phones.TYPE_WORK:
	                        tmpContact.type = "Work";
	                        break;
	                case Contacts.Phones.TYPE_FAX_WORK:
	                        tmpContact.type = "Work Fax";
	                        break;
	                case Contacts.Phones.TYPE_FAX_HOME:
	                        tmpContact.type = "Home Fax";
	                        break;
	                case Contacts.Phones.TYPE_PAGER:
	                        tmpContact.type= "Pager";
	                        break;
	                case Contacts.Phones.TYPE_OTHER:
	                        // TYPE_OTHER takes the free-text LABEL, which can be null and is
	                        // turned into "" just below.
	                        tmpContact.type= cur.getString(typeLabelColInd);
	                        break;
	                default:
	                        tmpContact.type= "";
	                        break;
	            }
	            if(tmpContact.type == null) tmpContact.type = "";
	            // Counts only contacts with a non-empty phoneID; this count sizes the array, while
	            // the list still receives every contact.
	            if((tmpContact.phoneID!=null) & (tmpContact.phoneID.length()>0)) 
	            	rowCounter++;
	            //add contact to arraylist
	            tmpContacts.add(tmpContact);
	            cur.moveToNext();
            }
        }
        cur.deactivate();
        cur.close();
        
        // Example: rows A, B and C, where B's contact has an empty phoneID, give a list of three,
        // rowCounter 2 and the array [A, C] in cursor order.
        retContacts = new SpaTextContact[rowCounter];

        int rCount = 0;
        for (int i = 0; i<tmpContacts.size();i++) {
        	if (SpaTextConsts.debugLevel>8) Log.i(TAG, "getContactData: adding contact, phone ID null is: "+
        			(tmpContacts.get(i).phoneID!=null));
        	// Uses the same test as at counting time, so exactly rowCounter slots are filled.
        	if ((tmpContacts.get(i).phoneID!=null) & (tmpContacts.get(i).phoneID.length()>0)) {
        		retContacts[rCount] = tmpContacts.get(i);
        		rCount++;
        	}
        }
        
        return retContacts;
	}

}
