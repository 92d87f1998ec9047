package com.lorbeza.gameengineaddons.notification.local;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Stores one JSON string per alarm, keyed by the decimal alarm ID, in a private preferences file.
 */
public final class NotificationBackupManager
{
	private static final String BACKUP_FILE = "NOTIF_BACKUP";

	private NotificationBackupManager()
	{

	}

	/**
	 * Returns all currently saved alarm ID's.
	 */
	public static final Set<String> getAlarmIdsInBackup(Context context)
	{
		SharedPreferences preferences = getSharedPreferences(context);

		Map<String, ?> mapping = preferences.getAll();

		// Only keys are returned, so callers re-read each entry to get its data.
		return mapping.keySet();
	}

	/**
	 * Builds NotificationData object from saved notification data with the given ID.
	 */
	public static final NotificationData getNotificationFromBackup(Context context, String alarmId)
	{

		try
		{
			SharedPreferences preferences = getSharedPreferences(context);
			NotificationData data = new NotificationData();
			// A missing key reads as "", which fails to parse and yields null.
			boolean success = data.initializeWithJson(preferences.getString(alarmId, ""));
			if (success)
				return data;
			else
				return null;

		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Coordinates persistent storage of notifications.
	 */
	private static final SharedPreferences getSharedPreferences(Context context)
	{
		return context.getSharedPreferences(BACKUP_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Persists or updates a notification on the file system or equivalent alternative storage.
	 */
	public static final boolean persistNotification(Context context, NotificationData data)
	{
		SharedPreferences preferences = getSharedPreferences(context);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(Integer.toString(data.alarmId), data.toJsonString());

		// commit writes synchronously so the entry is on disk before the alarm can fire.
		return editor.commit();
	}

	/**
	 * Reads all notifications from disk and reschedules them. Expired non-repeating notifications are removed from
	 * the backup before being rescheduled.
	 */
	public static final void restoreNotificationsFromBackup(Context context)
	{
		SharedPreferences preferences = getSharedPreferences(context);

		Map<String, ?> mapping = preferences.getAll();

		Set<String> alarmIds = mapping.keySet();

		Iterator<String> ids = alarmIds.iterator();

		while (ids.hasNext())
		{
			String alarmId = ids.next();

			// A new scheduler per entry; it only wraps the context.
			AlarmScheduler scheduler = new AlarmScheduler(context);
			NotificationData data = new NotificationData();
			boolean success = data.initializeWithJson(preferences.getString(alarmId, ""));

			if (success)
			{
				// Expired one-shot entries are dropped from backup, but scheduleNotification below
				// persists them again and sets a past-time alarm that fires at once.
				if (data.isExpired() && !data.isRepeating())
					unpersistNotification(context, data.alarmId);

				scheduler.scheduleNotification(data);
			}
		}
	}

	/**
	 * Deletes all saved notifications from file system or equivalent storage area.
	 */
	public static final boolean unpersistAllNotifications(Context context)
	{
		SharedPreferences preferences = getSharedPreferences(context);

		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();

		return editor.commit();
	}

	/**
	 * Deletes a notification from the file system or equivalent storage area.
	 */
	public static final boolean unpersistNotification(Context context, int alarmId)
	{
		SharedPreferences preferences = getSharedPreferences(context);

		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(Integer.toString(alarmId));

		return editor.commit();
	}
}
