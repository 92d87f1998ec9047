/*
 * Stand-in for the Facebook SDK's share dialog (a sign-in service that is not rebuilt here). It
 * can be presented only when the Facebook app's package is installed; present() starts the share
 * screen for result at the dialog's request code, and UiLifecycleHelper completes the call.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class FacebookDialog
{
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	public static final String SHARE_ACTION = "com.facebook.SHARE";
	/**
	 * Result extra that tells how the user ended the dialog ("post" or "cancel").
	 */
	public static final String EXTRA_COMPLETION_GESTURE = "completionGesture";

	private final Activity m_activity;
	private final Bundle m_params;
	private final int m_requestCode;

	public enum ShareDialogFeature
	{
		SHARE_DIALOG
	}

	public interface Callback
	{
		public void onComplete(PendingCall pendingCall, Bundle data);
		public void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall
	{
		private final int m_requestCode;

		PendingCall(int requestCode)
		{
			m_requestCode = requestCode;
		}

		public int getRequestCode()
		{
			return m_requestCode;
		}
	}

	public static class ShareDialogBuilder
	{
		private final Activity m_activity;
		private final Bundle m_params = new Bundle();
		private int m_requestCode;

		public ShareDialogBuilder(Activity activity)
		{
			m_activity = activity;
		}

		public ShareDialogBuilder setLink(String link) { m_params.putString("link", link); return this; }
		public ShareDialogBuilder setCaption(String caption) { m_params.putString("caption", caption); return this; }
		public ShareDialogBuilder setDescription(String description) { m_params.putString("description", description); return this; }
		public ShareDialogBuilder setName(String name) { m_params.putString("name", name); return this; }
		public ShareDialogBuilder setPicture(String picture) { m_params.putString("picture", picture); return this; }
		public ShareDialogBuilder setRequestCode(int requestCode) { m_requestCode = requestCode; return this; }

		public FacebookDialog build()
		{
			return new FacebookDialog(m_activity, m_params, m_requestCode);
		}
	}

	private FacebookDialog(Activity activity, Bundle params, int requestCode)
	{
		m_activity = activity;
		m_params = params;
		m_requestCode = requestCode;
	}

	/**
	 * The features are ignored and any installed Facebook app package counts, whereas the Facebook
	 * SDK also checks that the installed app's version supports the requested dialog features.
	 */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features)
	{
		try
		{
			context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public PendingCall present()
	{
		Intent intent = new Intent(SHARE_ACTION);
		intent.setPackage(FACEBOOK_PACKAGE);
		intent.putExtras(m_params);
		m_activity.startActivityForResult(intent, m_requestCode);
		return new PendingCall(m_requestCode);
	}

	public static String getNativeDialogCompletionGesture(Bundle result)
	{
		return result.getString(EXTRA_COMPLETION_GESTURE);
	}
}
