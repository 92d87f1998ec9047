package com.lorbeza.gameengineaddons.notification.local;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialized by reflection over declared fields, so field names are the JSON keys read in
 * initializeWithJson.
 */
public class NotificationData
{

	/**
	 * Text to be displayed as notification subtitle.
	 */
	public String				subTitle;

	/**
	 * Text to be displayed in status bar.
	 */
	public String				ticker;

	/**
	 * Interval between repetitions, set to 0 for no repetition.
	 */
	public long					repeatInterval; // Repetition interval in ms (0 == no repetition)

	/**
	 * Time for notification to fire in ms since the epoch.
	 */
	public long					fireTime;

	/**
	 * Alarm ID.
	 */
	public int					alarmId;

	/**
	 * Whether sound is enabled or disabled.
	 */
	public boolean				soundEnabled;

	/**
	 * Filename of notification sound. Must be in /raw folder.
	 */
	public String				soundfileName;

	/**
	 * Text to be displayed as notification title.
	 */
	public String				title;

	/**
	 * Loads notification data from a JSON object string.
	 */
	public final boolean initializeWithJson(String json)
	{
		boolean success = true;

		try
		{
			JSONObject obj = new JSONObject(json);

			// The JSONObject constructor never returns null; parse errors arrive as JSONException.
			if (obj != null)
			{
				title = obj.optString("title");
				subTitle = obj.optString("subTitle");
				ticker = obj.optString("ticker");
				// Missing keys default to 0, false or "", so partial JSON still succeeds.
				alarmId = obj.optInt("alarmId");
				fireTime = obj.optLong("fireTime");
				repeatInterval = obj.optLong("repeatInterval");
				soundEnabled = obj.optBoolean("soundEnabled");
				soundfileName = obj.optString("soundfileName");
			}
		}
		catch (JSONException e)
		{
			success = false;
		}

		return success;
	}

	/**
	 * Returns true if notification is expired.
	 */
	public final boolean isExpired()
	{
		return fireTime < System.currentTimeMillis();
	}

	/**
	 * Returns true if notification loops.
	 */
	public final boolean isRepeating()
	{
		return repeatInterval > 0;
	}

	/**
	 * Transforms notification data into a JSON object string keyed by field name.
	 */
	public final String toJsonString()
	{
		JSONObject obj = new JSONObject();

		// Every declared field is written; a new field needs matching parsing to round-trip.
		Field[] fields = this.getClass().getDeclaredFields();

		try
		{
			for (Field f : fields)
			{
				obj.put(f.getName(), f.get(this));
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
		}

		return obj.toString();
	}

	/**
	 * Determines the next value for fireTime if repeating is true.
	 */
	public final void updateFireTimeToNextRepeat()
	{
		if (isRepeating())
		{
			if (isExpired())
			{
				// Jumps past now in whole intervals: fireTime 1000, interval 500, now 2200 gives
				// multiplier 3 and new fireTime 2500.
				long multiplier = (System.currentTimeMillis() - fireTime) / repeatInterval + 1;
				fireTime += multiplier * repeatInterval;
			}
		}
	}
}
