/*
 * Stand-in for the Flurry SDK (an ad service that is not rebuilt here), members as FlurryManager
 * calls them. See FlurryAds.java for the behaviour.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent
{
	static boolean s_sessionStarted;
	private static boolean s_logEnabled;
	private static int s_logLevel = Log.WARN;

	public static void setLogEnabled(boolean enabled)
	{
		s_logEnabled = enabled;
	}

	public static void setLogLevel(int level)
	{
		s_logLevel = level;
	}

	public static void onStartSession(Context context, String apiKey)
	{
		// Nothing is sent, unlike the SDK.
		s_sessionStarted = true;
		if (s_logEnabled)
		{
			Log.println(s_logLevel, "FlurryAgent", "session started: " + apiKey);
		}
	}
}
