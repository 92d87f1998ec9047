/*
 * Reads device contacts through the platform ContentResolver into a list of Contact records,
 * keeping either those with an email address or those with a phone number, and reads contact
 * photos as raw bytes. The two synchronized load methods set the mode and a busy flag, and then
 * startLoading runs loadContacts either on the calling thread or on a new one. A request made
 * while a load is busy is dropped. loadContacts queries the matching data table sorted by contact
 * id, fillContactsWithCursor keeps one row per contact, and the finished list is published by
 * swapping the volatile field that getContacts and getIndex read.
 */
package com.lorbeza.freemium.message;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.lorbeza.gameengine.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactsProvider
{
    /**
     * One result entry; the field that belongs to the other mode stays an empty string.
     */
    public class Contact
    {
        long                    recordId    = 0;
        String                  name        = "";
        String                  email       = "";
        String                  phone       = "";
    }

	/**
	 * Chunk size used when copying a photo stream into memory.
	 */
	private final static int                IMAGE_BUFFER_SIZE           = 1024 * 4;
	
    // These constants are being used to match the columns returned from the Android database.
    private final static int                CURSOR_CONTACT_ID           = 0;
    private final static int                CURSOR_CONTACT_NAME         = 1;
    private final static int                CURSOR_CONTACT_EMAIL        = 2;
    /**
     * Both data columns share index 2 because each query asks for id, name and a single data
     * column, either the email address or the number.
     */
    private final static int                CURSOR_CONTACT_PHONE        = 2;
    
    private final Context                   m_context;
    /**
     * Volatile so that a list published by the loader thread is seen by readers on other threads.
     */
    private volatile List<Contact>          m_contacts;
    /**
     * Set under the load methods' lock and cleared in the finally block of loadContacts, so a
     * failed load still lets the next request through.
     */
    private volatile boolean                m_isBusy;
    /**
     * True selects phone numbers and false selects email addresses; it is set just before each
     * load starts.
     */
    private boolean                         m_phoneNumberMode;

    
    // This runnable is used by startLoading() to load the contacts on a separate Thread.
    
    private final Runnable loadContactsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            loadContacts();
        }
    };
    
    
    // <ctor>()
    public ContactsProvider(Context context)
    {
        if (context == null) 
        { 
            throw new NullPointerException(); 
        }
        
        this.m_context              = context;
        this.m_contacts             = new ArrayList<Contact>();
        this.m_isBusy               = false;
        this.m_phoneNumberMode      = false;
    }

    
    // Helper methods.
    
    private final static byte[] convertToByteArray(InputStream inStream)
    {
        // Copies the stream in 4 KB chunks. An IOException stops the copy, and the bytes read up
        // to that point are returned.
        byte[] buffer                   = new byte[IMAGE_BUFFER_SIZE];
        ByteArrayOutputStream bufferOS  = new ByteArrayOutputStream();

    	int bytesRead = 0;
        try
        {
            while (-1 != (bytesRead = inStream.read(buffer)))
            {
                bufferOS.write(buffer, 0, bytesRead);
            }
        } 
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return bufferOS.toByteArray();
    }
    
    private final void          fillContactsWithCursor(Cursor cursor, List<Contact> contacts)
    {
        try
        {
            // loop through the cursor
            if (cursor.moveToFirst())
            {
            	// Rows arrive ordered by contact id, so the rows of one contact are next to each
            	// other. Comparing against the last added id keeps only the first row with a
            	// non-empty value for each contact. For example, rows (5, empty), (5, a), (5, b),
            	// (7, c) give contact 5 with a and contact 7 with c.
            	long lastRecordId = -1;
                do 
                {
                	// add contact, except for conditions below.
                	if (	(cursor.getLong(CURSOR_CONTACT_ID) != lastRecordId) 					// if current != last
                		&& 	 ((m_phoneNumberMode && cursor.getString(CURSOR_CONTACT_PHONE).length() > 0)	// && has phone number
                		||  (!m_phoneNumberMode && cursor.getString(CURSOR_CONTACT_EMAIL).length() > 0)))// && has email address
                	{
                		Contact contact     = new Contact();
                        contact.recordId    = cursor.getLong(CURSOR_CONTACT_ID);
                        contact.name        = cursor.getString(CURSOR_CONTACT_NAME);
                        
                        if (m_phoneNumberMode)
                        {
                            contact.phone = cursor.getString(CURSOR_CONTACT_PHONE);
                        }
                        else
                        {
                            contact.email  = cursor.getString(CURSOR_CONTACT_EMAIL);
                        }

                        contacts.add(contact);
                        
                        lastRecordId = contact.recordId;
                        
                        Application.trace("%s | %s | %s | %d", contact.name, contact.email, contact.phone, contact.recordId);
                	}
                } 
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }
    }

    private final Cursor        getContactsWithEmailCursor()
    {
        final Uri contentUri    = Email.CONTENT_URI;
        final String[] columns  = new String[] { Email.CONTACT_ID, Contacts.DISPLAY_NAME, Email.DATA };
        final String orderBy    = Email.CONTACT_ID + " ASC";
        
        // There is no selection, so every email row of every contact comes back, one row per
        // address.
        return getContentResolver().query(contentUri, columns, null, null, orderBy);
    }

    private final Cursor        getContactsWithPhoneCursor()
    {
        final Uri contentUri    = Phone.CONTENT_URI; 
        final String[] columns  = new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER };
        final String orderBy    = Phone.CONTACT_ID + " ASC";
        
        // Returns one row per phone number, again with no selection and sorted by contact id.
        return getContentResolver().query(contentUri, columns, null, null, orderBy);
    }
    
    private final ContentResolver getContentResolver()
    {
        return m_context.getContentResolver();
    }

    // The actual code that loads the contacts, used by startLoading() both synchronously and on a separate Thread.
    private final void          loadContacts()
    {
        // Readers see an empty list until the load ends and then the whole new one; a list is
        // not changed once readers can see it.
        m_contacts = new ArrayList<Contact>();
        // Filled out of readers' sight and assigned to m_contacts only once it is complete.
        final List<Contact> contacts = new ArrayList<Contact>();
        
        Cursor cursor;
        
        // Get a set depending on "what" our contact needs are.
        if (m_phoneNumberMode)
        {
            cursor = getContactsWithPhoneCursor();
        }
        else
        {
            cursor = getContactsWithEmailCursor();
        }
    
        try
        {
            fillContactsWithCursor(cursor, contacts);
            m_contacts = contacts;
        }
        finally
        {
        	cursor.close();
        	// Cleared even if the query or the fill throws; otherwise every later load request
        	// would be ignored.
        	m_isBusy = false;
        }
    }
    
  
    /**
     * With async the caller returns before the list is filled, and the new list replaces the
     * current one when the load ends.
     */
    private final void          startLoading(boolean async)
    {    
        if (async)
        {
            // Each asynchronous load gets a new thread, and the busy flag keeps at most one load
            // running at a time.
            Thread thread = new Thread(null, loadContactsRunnable);
            thread.setPriority(Thread.NORM_PRIORITY);        
            thread.start();
        }
        else
        {
            loadContacts();
        }
    }
    
    // Public API.

    public final byte[]     getContactPhoto(long contactId)
    {
        // Builds the contact URI from the id. Returns null when the contact has no photo, and
        // otherwise the whole photo as bytes.
        final Uri uri               = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        final InputStream   input   = Contacts.openContactPhotoInputStream(getContentResolver(), uri);
        
        byte[] imageData            = null;
        
        if (null != input)
        {
            imageData               = convertToByteArray(input);
            try
            {
                input.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        return imageData;
    }
    
    public final List<Contact> getContacts()
    {
        // Returns the current list, not a copy. A load replaces it rather than changing it.
        return m_contacts;
    }
    
    /**
     * Linear search over the current list. It returns -1 when the id is absent, which includes the
     * time an asynchronous load has left the list empty.
     */
    public final int        getIndex(long recordId)
    {
        int result = -1;
        
        for (int i = 0; i < m_contacts.size(); i++)
        {
            if (m_contacts.get(i).recordId == recordId)
            {
                result = i;
                break;
            }
        }
        
        return result;
    }
    
    public final synchronized void loadContactsWithEmail(boolean async)
    {
		// A request made while a load runs is ignored, even if it asks for the other mode.
		if (!m_isBusy)
		{
			m_isBusy            = true;
			m_phoneNumberMode   = false;
			startLoading(async);
		}
    }
    
    public final synchronized void loadContactsWithPhone(boolean async)
    {
		if (!m_isBusy)
		{
			m_isBusy            = true;
			m_phoneNumberMode   = true;
			startLoading(async);
		}
    }
}
