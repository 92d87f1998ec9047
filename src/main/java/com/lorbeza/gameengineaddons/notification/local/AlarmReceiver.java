/*
 * Handles a fired alarm. onReceive rebuilds the notification fields from the intent extras written
 * by AlarmScheduler, and shows a status-bar notification when the stored settings allow it. It
 * then updates the backup: a repeating alarm is kept with its next fire time, and a one-shot alarm
 * is dropped.
 */
package com.lorbeza.gameengineaddons.notification.local;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.lorbeza.gameengine.Application;

public class AlarmReceiver extends BroadcastReceiver
{
	public static final String TICKER_TEXT		= "ALARM_TICKER";		// Text to be displayed in status bar
	public static final String TITLE			= "ALARM_TITLE";		// Text to be displayed as notitication title
	public static final String SUBTITLE			= "ALARM_SUBTITLE";		// Text to be displayed as notification subtitle
	public static final String REPEAT_INTERVAL	= "ALARM_REPEAT_INTERVAL";
	public static final String FIRE_TIME		= "ALARM_FIRE_TIME";
	public static final String ALARM_ID			= "ALARM_ID";
	public static final String SOUND_ENABLED	= "ALARM_SOUND_ENABLED";
	public static final String SOUND_NAME		= "ALARM_SOUND_NAME";
	
	/**
	 * Set at the start of each onReceive and read by showNotification, so showNotification must
	 * only run after it is assigned.
	 */
	private Context m_context;

	/**
	 * Conditionally displays notification.
	 */
	private final void showNotification(NotificationData data)
	{
		if (!NotificationSettings.isNotificationEnabled(m_context))
		{
			return;
		}

		NotificationManager notificationManager = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);

		// getIdentifier returns 0 when no drawable of that name exists, which is what the fallback
		// checks below test.
		int icon = m_context.getResources().getIdentifier("ic_notif", "drawable", m_context.getPackageName());
		
		// Fall back to the application icon when no notification icon exists.
		if (icon == 0)
			icon = m_context.getResources().getIdentifier("icon", "drawable", m_context.getPackageName());

		int smallIcon = m_context.getResources().getIdentifier("ic_notif_bar", "drawable", m_context.getPackageName());
		if (smallIcon == 0)
			smallIcon = icon;

		// Tapping the notification opens the game activity.
		PendingIntent activityIntent = PendingIntent.getActivity(m_context, 0, new Intent(m_context, com.lorbeza.gameengine.GameActivity.class), 0);
		
		NotificationCompat.Builder mBuilder =
	        new NotificationCompat.Builder(m_context)
	        .setLargeIcon(BitmapFactory.decodeResource(m_context.getResources(),
                    icon))
	        .setSmallIcon(smallIcon)
	        .setContentTitle(data.title)
	        .setContentText(data.subTitle)
	        .setTicker(data.ticker)
	        .setWhen(System.currentTimeMillis())
	        .setContentIntent(activityIntent)
	        .setOnlyAlertOnce(true)
	        .setAutoCancel(true);
		
		int defaults = Notification.DEFAULT_LIGHTS;
		
		if (data.soundEnabled && NotificationSettings.isSoundEnabled(m_context))
		{	
			if (data.soundfileName.equals("default"))
				defaults |= Notification.DEFAULT_SOUND;
			else
				mBuilder.setSound(Uri.parse("android.resource://" + m_context.getPackageName() + "/" + m_context.getResources().getIdentifier(data.soundfileName, "raw", m_context.getPackageName())));
		}

		// Vibration follows only the global setting, not a per-alarm flag.
		if (NotificationSettings.isVibrationEnabled(m_context))
			defaults |= Notification.DEFAULT_VIBRATE;
		
		mBuilder.setDefaults(defaults);
		
		// Every notification uses the same fixed id, so a new one replaces whatever this app is
		// currently showing.
		notificationManager.notify(LocalNotificationManager.NOTIFICATION_ID, mBuilder.build());
	}
	
	/**
	 * onReceive called when an alarm fires.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		m_context = context;

		Bundle extras = intent.getExtras();

		NotificationData data = new NotificationData();
		data.ticker		  = extras.getString(TICKER_TEXT);
		data.title		  = extras.getString(TITLE);
		data.subTitle	  = extras.getString(SUBTITLE);
		data.repeatInterval = extras.getLong(REPEAT_INTERVAL);
		data.fireTime		= extras.getLong(FIRE_TIME);
		data.alarmId		= extras.getInt(ALARM_ID);
		data.soundEnabled	= extras.getBoolean(SOUND_ENABLED);
		data.soundfileName	= extras.getString(SOUND_NAME);
		Application.trace("Notification alarm fired: %d", data.alarmId);
		showNotification(data);

		if (!data.isRepeating())
		{
			NotificationBackupManager.unpersistNotification(context, data.alarmId);
		}
		else
		{
			// Advances fireTime past now before saving. For example, fireTime 1000, interval 600
			// and now 2500 give 1500/600+1 = 3 steps and a new fireTime of 2800, so a later
			// restore schedules from the next occurrence.
			data.updateFireTimeToNextRepeat();
			NotificationBackupManager.persistNotification(context, data);
		}
	}
}
