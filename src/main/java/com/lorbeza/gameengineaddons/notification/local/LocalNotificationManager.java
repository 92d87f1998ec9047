/*
 * Gives the engine one entry point for local notifications. It turns seconds-based requests into
 * NotificationData for AlarmScheduler, and cancels alarms singly or by type, using the backup
 * store to find them. It also clears shown notifications and writes the display settings that
 * AlarmReceiver reads when an alarm fires.
 */
package com.lorbeza.gameengineaddons.notification.local;

import android.app.NotificationManager;
import android.content.Context;

import com.lorbeza.gameengine.Application;

import java.util.Iterator;
import java.util.Set;

public class LocalNotificationManager
{
	private final Context m_context;
	private final AlarmScheduler m_alarmScheduler;
	private final NotificationManager m_notificationManager;
	/**
	 * Resource id of the application label, used as the title of every scheduled notification.
	 */
	private final int m_labelID;
	
	/**
	 * Shared by every shown notification, so at most one from this app is visible at a time.
	 */
	public final static int NOTIFICATION_ID = 1;

	private final static int CANCEL_ALL = 0;
	private final static int CANCEL_ALL_EXCEPT_FIRST = 1;	
	private final static int CANCEL_ALL_REPEAT = 2;
	
    public LocalNotificationManager(Context context)
    {
    	Application.trace("AndroidLocalNotificationManager.<ctor>()");

    	// A missing context or notification service fails at construction instead of on first use.
    	if (context == null)
    	{
    		throw new NullPointerException();
    	}
    	m_context = context;

    	NotificationManager notificationManager = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);

    	if (notificationManager == null)
    	{
    		throw new NullPointerException();
    	}
    	m_alarmScheduler = new AlarmScheduler(m_context);
    	m_notificationManager = notificationManager;
    	m_labelID = m_context.getApplicationInfo().labelRes;
    }

	/**
	 * Cancels notifications based on 'type', see Types above.
	 */
	public final void cancelAllNotifications(int type)
	{
		if (type == CANCEL_ALL)
		{
			Application.trace("Canceling all notifications.");
			m_alarmScheduler.unscheduleAllAlarms();
		}
		else if (type == CANCEL_ALL_REPEAT)
		{
			// Each backed-up entry is decoded so that only repeating alarms are cancelled;
			// one-shot alarms stay scheduled.
			Set<String> alarmIds = NotificationBackupManager.getAlarmIdsInBackup(m_context);
			Iterator<String> ids = alarmIds.iterator();
			
			while (ids.hasNext())
			{
				String alarmId = ids.next();
			
				NotificationData data = NotificationBackupManager.getNotificationFromBackup(m_context, alarmId);
				if (data.isRepeating())
					cancelNotification(Integer.parseInt(alarmId));
				
			}
		}
		else
		{
			Application.trace("Cancel notification flag not supported: " + type);
		}
	}

	/**
	 * Cancels notification with 'id'.
	 */
	public final void cancelNotification(int id)
	{
		Application.trace("Canceling notification with id: " + id);
		// This stops the alarm and drops its backup entry but leaves an already shown notification
		// in place.
		m_alarmScheduler.unscheduleAlarm(id);
	}

	/**
	 * Removes all notifications shown in the status bar.
	 */
	public final void cleanNotificationInStatusbar()
	{
		Application.trace("Cleaning notifications in status bar.");
		m_notificationManager.cancelAll();
	}

	/**
	 * Schedules a notification.
	 */
	public final void scheduleNotification(String text, String title, int alarmId, boolean soundEnabled, String soundfileName, long fireDateFromNowInSeconds, long repeatIntervalInSeconds)
	{
		NotificationData data = new NotificationData();
		// The notification title is the app label, and the caller's text becomes the body.
		data.title		  = m_context.getString(m_labelID);
		data.subTitle	  = text;
		// The caller's title goes to the ticker field, shown in the status bar when the alarm fires.
		data.ticker		  = title;
		data.alarmId		= alarmId;
		// Seconds become milliseconds: 60 s from now at time T gives T + 60000, and a 3600 s
		// repeat gives 3600000. A repeat of 0 means a one-shot alarm.
		data.fireTime		= fireDateFromNowInSeconds*1000 + System.currentTimeMillis();
		data.repeatInterval = repeatIntervalInSeconds*1000;
		data.soundEnabled	= soundEnabled;
		data.soundfileName  = soundfileName;
		m_alarmScheduler.scheduleNotification(data);
	}

	/**
	 * Accessor functions for notifications options. These are persistent between application sessions.
	 */
	public final void setNotificationEnabled(boolean enabled)
	{
		// This stored setting is checked by AlarmReceiver each time an alarm fires, so it also
		// affects alarms that are already scheduled.
		NotificationSettings.setNotificationEnabled(m_context, enabled);
	}
	public final void setSoundEnabled(boolean enabled)
	{
		NotificationSettings.setSoundEnabled(m_context, enabled);
	}
	public final void setVibrationEnabled(boolean enabled)
	{
		NotificationSettings.setVibrationEnabled(m_context, enabled);
	}
}
