/*
 * Turns NotificationData into AlarmManager alarms that deliver a broadcast to AlarmReceiver, and
 * keeps the backup store in step: scheduling persists the data and unscheduling removes it. An
 * alarm is identified by its id alone, carried as the intent action.
 */
package com.lorbeza.gameengineaddons.notification.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Set;

public class AlarmScheduler
{
	private final Context m_context;

	public AlarmScheduler(Context context)
	{
		m_context = context;
	}

	/**
	 * Returns alarm intent that will be called when notification fires.
	 */
	private final PendingIntent createIntentForNotification(NotificationData data)
	{
		Intent intent = new Intent(m_context, AlarmReceiver.class);

		// Intent matching ignores extras and every request uses request code 0, so the action is
		// what keeps alarms with different ids apart; scheduling the same id again replaces the
		// earlier alarm.
		intent.setAction(Integer.toString(data.alarmId));
		intent.putExtra(AlarmReceiver.TITLE, data.title);
		intent.putExtra(AlarmReceiver.SUBTITLE, data.subTitle);
		intent.putExtra(AlarmReceiver.TICKER_TEXT, data.ticker);
		intent.putExtra(AlarmReceiver.ALARM_ID, data.alarmId);
		intent.putExtra(AlarmReceiver.FIRE_TIME, data.fireTime);
		intent.putExtra(AlarmReceiver.REPEAT_INTERVAL, data.repeatInterval);
		intent.putExtra(AlarmReceiver.SOUND_ENABLED, data.soundEnabled);
		intent.putExtra(AlarmReceiver.SOUND_NAME, data.soundfileName);

		// FLAG_CANCEL_CURRENT discards an existing matching PendingIntent, so the new extras are
		// the ones delivered.
		return PendingIntent.getBroadcast(m_context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Gets alarm manager for this process.
	 */
	private AlarmManager getAlarmManager()
	{
		return (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Schedules notification according to notification data.
	 */
	public final void scheduleNotification(NotificationData data)
	{
		PendingIntent alarmIntent = createIntentForNotification(data);

		if (data.isRepeating())
		{
			// RTC uses wall-clock time and does not wake the device.
			getAlarmManager().setRepeating(AlarmManager.RTC, data.fireTime, data.repeatInterval, alarmIntent);
		}
		else
		{
			getAlarmManager().set(AlarmManager.RTC, data.fireTime, alarmIntent);
		}

		NotificationBackupManager.persistNotification(m_context, data);
	}

	/**
	 * Unschedules alarm.
	 */
	public boolean unscheduleAlarm(int alarmId)
	{
		Intent intent = new Intent(m_context, AlarmReceiver.class);
		intent.setAction(Integer.toString(alarmId));
		// Only the action has to match for cancel to find the alarm, so no extras are needed here.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(m_context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// The backup entry is removed before cancelling, so it is gone even when cancel throws and
		// false is returned.
		NotificationBackupManager.unpersistNotification(m_context, alarmId);

		boolean success = true;
		try
		{
			getAlarmManager().cancel(alarmIntent);
		}
		catch(Exception e)
		{
			success = false;
		}

		return success;
	}

	/**
	 * Unschedules all alarms.
	 */
	public boolean unscheduleAllAlarms()
	{
		Set<String> alarmIds = NotificationBackupManager.getAlarmIdsInBackup(m_context);

		boolean success = true;

		for (String alarmId : alarmIds)
		{
			// &= keeps going after a failure and yields false if any id failed; an empty backup
			// gives true.
			success &= unscheduleAlarm(Integer.parseInt(alarmId));
		}

		return success;
	}
}
