/*
 * Stand-in for the Facebook SDK (a sign-in service that is not rebuilt here): members as this
 * project calls them. See stubs/com/facebook/Session.java for the behaviour.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
	public static void activateApp(Context context, String applicationId)
	{
		// Only logs, whereas the SDK reports the activation to Facebook.
		Log.d("Facebook", "activateApp " + applicationId);
	}
}
