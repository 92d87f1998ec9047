package com.lorbeza.gameengineaddons.notification.local;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Options are booleans keyed by their decimal index and default to true when never set.
 */
public class NotificationSettings
{
	private static final int OPTION_NOTIF_ENABLED = 0;
	private static final int OPTION_SOUND_ENABLED = 1;
	private static final int OPTION_VIBRATION_ENABLED = 2;

	private static final String SETTINGS_FILE = "NOTIF_SETTINGS";

	/**
	 * Reads an option in the notification settings configuration file.
	 */
	private static final boolean getOption(Context context, int option)
	{
		SharedPreferences preferences = getSharedPreferences(context);

		// The true default means a fresh install has notifications, sound and vibration on.
		return preferences.getBoolean(Integer.toString(option), true);
	}

	/**
	 * Returns the configuration file containing notifications settings.
	 */
	private static final SharedPreferences getSharedPreferences(Context context)
	{
		return context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Returns true if notifications are displayed, false otherwise.
	 */
	public static final boolean isNotificationEnabled(Context c)
	{

		return getOption(c, OPTION_NOTIF_ENABLED);
	}

	/**
	 * Returns true if sound is enabled, false otherwise.
	 */
	public static final boolean isSoundEnabled(Context c)
	{
		return getOption(c, OPTION_SOUND_ENABLED);
	}

	/**
	 * Returns true if vibration is enabled, false otherwise.
	 */
	public static final boolean isVibrationEnabled(Context c)
	{
		return getOption(c, OPTION_VIBRATION_ENABLED);
	}

	/**
	 * Sets whether or not notifications are displayed.
	 */
	public static final void setNotificationEnabled(Context c, boolean enabled)
	{
		setOption(c, OPTION_NOTIF_ENABLED, enabled);
	}

	/**
	 * Sets an option in the notification settings configuration file.
	 */
	private static final void setOption(Context context, int option, boolean enabled)
	{
		SharedPreferences preferences = getSharedPreferences(context);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(Integer.toString(option), enabled);
		// The commit result is ignored, so a failed write is silent.
		editor.commit();
	}

	/**
	 * Sets whether or not sound is enabled.
	 */
	public static final void setSoundEnabled(Context c, boolean enabled)
	{
		setOption(c, OPTION_SOUND_ENABLED, enabled);
	}

	/**
	 * Sets whether or not vibration is enabled.
	 */
	public static final void setVibrationEnabled(Context c, boolean enabled)
	{
		setOption(c, OPTION_VIBRATION_ENABLED, enabled);
	}
}
