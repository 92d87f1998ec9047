package com.lorbeza.gameengineaddons.notification.remote;

import android.content.Context;

/**
 * Remote notifications; the application initializes it with its context at start.
 */
public final class RemoteNotificationManager
{
	private static Context s_context;

	private RemoteNotificationManager()
	{

	}

	/**
	 * Keeps the application context.
	 */
	public static final void initialize(Context context)
	{
		// Holds the application context, not an activity, in the static field; a null context
		// throws here.
		s_context = context.getApplicationContext();
	}
}
