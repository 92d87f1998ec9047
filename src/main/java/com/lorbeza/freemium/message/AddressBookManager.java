/*
 * Gives the game a view of the device contacts, loaded through a ContactsProvider as either people
 * with an email address or people with a phone number. The READ_CONTACTS grant is checked once at
 * construction, and every load is gated on it. A caller first picks a mode with setupForEmail or
 * setupForSMS, which starts a load; until then refreshAddressBook loads nothing. After that,
 * counts, record ids, names, addresses, numbers and photos are read from whatever list the
 * provider holds at that moment.
 */
package com.lorbeza.freemium.message;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lorbeza.gameengine.Application;

import java.util.List;

public class AddressBookManager
{
    private final ContactsProvider  m_contactsProvider;
    /**
     * Read once in the constructor, so a grant given later is not seen by this instance.
     */
    private final boolean           m_hasReadContactsPermission;    
    /**
     * Holds one of the MODE_ constants and decides which loader refreshAddressBook calls.
     */
    private int                     m_mode;
    
    private static final int        MODE_NONE   = 0;
    private static final int        MODE_SMS    = 1;
    private static final int        MODE_EMAIL  = 2;

    
    public AddressBookManager(Context context)
    {
        Application.trace("Create AddressBookManager.");
        
        if (context == null) 
        {
            throw new NullPointerException();
        }

        m_hasReadContactsPermission = (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission("android.permission.READ_CONTACTS"));
        Application.trace("READ_CONTACTS permission: %s", m_hasReadContactsPermission ? "granted" : "denied");
        m_contactsProvider          = new ContactsProvider(context);
        m_mode                      = MODE_NONE;
    }

    private final List<ContactsProvider.Contact> getContacts()                              { return m_contactsProvider.getContacts(); }

    private final int               getIndex(long recordId)                                 { return m_contactsProvider.getIndex(recordId); }

    public final String             getEmailForRecord(long recordId)
    {
        int index = getIndex(recordId);
        // A negative index means no loaded contact has this id, so an empty string is returned.
        // The provider fills only the field for its mode, so in SMS mode the email is always
        // empty.
        return index < 0 ? "" : m_contactsProvider.getContacts().get(index).email;
    }
    
    public final byte[]             getImageDataForRecordId(long recordId)                  { return m_contactsProvider.getContactPhoto(recordId); }
    
    /**
     * Valid indexes run from 0 to getRecordCount() minus one. While an asynchronous load runs the
     * list is empty, so any index fails with the list's out-of-bounds exception.
     */
    public final String             getName(int index)                                      { return m_contactsProvider.getContacts().get(index).name; }
    
    public final String             getPhoneForRecord(long recordId)
    {
        int index = getIndex(recordId);
        // Returns an empty string for an unknown id, and also in email mode, where the phone field
        // is never filled.
        return index < 0 ? "" : m_contactsProvider.getContacts().get(index).phone;
    }

    public final int                getRecordCount()
    {
        Application.trace("Request AddressBookManager record count.");
        return getContacts().size();
    }
    
    public final long               getRecordID(int index)                                  { return m_contactsProvider.getContacts().get(index).recordId; }    
    
    /**
     * Without the permission this returns false in a release build but throws in a debug build, so
     * a missing manifest entry shows up during development.
     */
    protected final boolean         hasPermission()
    {
        boolean hasPermission = false;
        
        if (!m_hasReadContactsPermission)
        {
            if (Application.isDebug())
            {
                final String errorMessage = "You need to add this in your AndroidManifest to retrieve contacts: <uses-permission android:name=\"android.permission.READ_CONTACTS\" />"; 
                Application.trace(errorMessage);
                throw new RuntimeException(errorMessage);
            }
        }
        else
        {
            hasPermission = true;
        }
        
        return hasPermission;
    }
    
    public final void               refreshAddressBook(boolean async)
    {
        Application.trace("Refresh AddressBookManager cache.");
        
        if (hasPermission())
        {
            // With MODE_NONE nothing is loaded, and the provider keeps its previous list.
            switch (m_mode)
            {
                case MODE_SMS       : m_contactsProvider.loadContactsWithPhone(async); break;
                case MODE_EMAIL     : m_contactsProvider.loadContactsWithEmail(async);  break;
                default             : Application.trace("AddressBook mode must be SMS or Email."); break; 
            }
        }
    }
    
    public final void               setupForEmail(boolean async)
    {
        Application.trace("Setup AddressBookManager for Email.");
        
        // Calling again in the same mode does nothing; refreshAddressBook must be used to reload.
        if (m_mode != MODE_EMAIL)
        {
            m_mode = MODE_EMAIL;
            refreshAddressBook(async);
        }
    }
    
    public final void               setupForSMS(boolean async)
    {
        Application.trace("Setup AddressBookManager for SMS/Phone.");
        
        if (m_mode != MODE_SMS)
        {
            m_mode = MODE_SMS;
            refreshAddressBook(async);
        }
    }
}
