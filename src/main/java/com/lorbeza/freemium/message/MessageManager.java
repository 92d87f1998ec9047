/*
 * Opens the device's email or SMS composer with recipients and text already filled in. The
 * constructor asks the PackageManager once whether any activity handles a plain-text send, an HTML
 * send and an smsto address, and it caches the answers. The show methods do nothing when the
 * handler they need was not found. Recipient arrays are joined into one string with a separator
 * chosen by device manufacturer. Intents are started through runOnUiThread, so the show methods
 * can be called from a non-UI thread.
 */
package com.lorbeza.freemium.message;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import com.lorbeza.gameengine.Application;
import com.lorbeza.gameengine.GameActivity;

public class MessageManager
{
    private final GameActivity m_activity;
    
    private boolean            m_isEmailCapable;
    private boolean            m_isHtmlEmailCapable;
    private boolean            m_isSmsCapable;
    /**
     * Separator used by formatRecipients; it is fixed at construction.
     */
    private char               m_contactSeparator;
    
    public MessageManager(GameActivity activity)
    {
        Application.trace("MessageManager.<ctor>()");
        
        if (null == activity)
        {
            throw new NullPointerException();
        }

        this.m_activity         = activity;
        this.m_contactSeparator = getContactSeparator();
        
        checkSmsCapability();
        checkEmailCapability();
    }
    
    private final void checkEmailCapability()
    {
        final PackageManager    packageManager   = m_activity.getPackageManager();
        final Intent            emailIntent      = new Intent(Intent.ACTION_SEND);
        
        emailIntent.putExtra(Intent.EXTRA_EMAIL,   "test@mail.com");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Check for plain text email
        emailIntent.setType("text/plain");
        // The device counts as capable when at least one activity resolves the intent. The same
        // intent is reused for the HTML check with only its type changed.
        m_isEmailCapable        =  packageManager.queryIntentActivities(emailIntent, 0).size() > 0;
        
        // Check for HTML email
        emailIntent.setType("text/html");
        m_isHtmlEmailCapable    =   packageManager.queryIntentActivities(emailIntent, 0).size() > 0;
    }

    private final void checkSmsCapability()
    {
        final PackageManager packageManager   = m_activity.getPackageManager();
        final Intent         testIntent       = new Intent(
                                                        Intent.ACTION_SENDTO,
                                                        Uri.parse("smsto:000000")
                                                    );
        // Only activities registered for smsto addresses match. The intent is only queried and is
        // never started.
        m_isSmsCapable          = packageManager.queryIntentActivities(testIntent, 0).size() > 0;
    }    
 
    private final String formatRecipients(String[] recipients)
    {
        String result = new String();
        
        // An empty array gives an empty string. For example, {"a", "b"} gives "a;b", or "a,b" when
        // the separator is a comma.
        for (int i = 0; i < recipients.length; i++)
        {
            if (i > 0)
            {
                result = result + m_contactSeparator;
            }
            result = result + recipients[i];
        }
        
        return result;
    }
    
    private final char getContactSeparator()
    {
        // Case-insensitive match on Build.MANUFACTURER: that one manufacturer gets a comma, and
        // every other gets a semicolon.
        final boolean isSamsung = (Build.MANUFACTURER.compareToIgnoreCase("samsung") == 0);
        return isSamsung ? ',' : ';';
    }
 
    // Public API.
    
    public final boolean isEmailCapable(boolean formattedString)
    {
        Application.trace("Check if device is Email capable: " + m_isEmailCapable + " | HTML Email Capable: " + m_isHtmlEmailCapable);
        // Passing true reports the HTML check and passing false reports the plain-text check.
        return formattedString ? m_isHtmlEmailCapable : m_isEmailCapable;
    }
    
    public final boolean isSmsCapable()
    {
        Application.trace("Check if device is SMS capable: " + m_isSmsCapable);
        return m_isSmsCapable;
    }
    
    
    
    public final void showEmailComposer(String[] recipients, String subject, String body, boolean formattedString)
    {
        // The check follows the body type, so HTML mode needs the HTML result and plain mode needs
        // the plain result. Otherwise the call returns without a trace.
        if( !formattedString && !m_isEmailCapable  ||  formattedString && !m_isHtmlEmailCapable )
        {
            return;
        }
        
        Application.trace(
                        "Show email composer: \n"                       +
                        "        recipients:"   + formatRecipients(recipients)  + "\n" +
                        "        subj:"         + subject               + "\n" +
                        "        body:"         + body
        );

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Recipients go in as an array here; they are joined only for the trace above.
        emailIntent.putExtra(Intent.EXTRA_EMAIL,   recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        
        if (formattedString)
        {
            emailIntent.setType("text/html");
            // Html.fromHtml turns the markup into styled text, so the receiving app gets formatted
            // content instead of raw tags.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,  Html.fromHtml(body));
        }
        else
        {
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_TEXT,    body);
        }
        
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // startActivity runs on the UI thread. The intent is final so that the Runnable can
        // capture it.
        m_activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                m_activity.startActivity(emailIntent);
            }
        });
    }
    
    
    public final void showSMSComposer(String[] recipients, String body)
    {  
        // When no SMS handler was found at construction, the call does nothing.
        if (m_isSmsCapable)
        {   
            final String recipientsString = formatRecipients(recipients);
            
            Application.trace(
                    "Show SMS composer\n" 
                            + "        recipients:"  + recipientsString    + "\n"
                            + "        body:"        + body);
               
            // All recipients go into one smsto URI, joined with the manufacturer-specific
            // separator, and the text travels in the sms_body extra.
            final Uri uri = Uri.parse("smsto:" + recipientsString);
            final Intent smsIntent = new Intent(Intent.ACTION_VIEW, uri);
            smsIntent.putExtra("sms_body", body);
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            m_activity.runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    m_activity.startActivity(smsIntent);
                }
            });
        } 
    }
}
