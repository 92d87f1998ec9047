/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper (a sign-in service that is not rebuilt here):
 * it keeps the pending share dialog call and completes it with the activity result.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper
{
	private FacebookDialog.PendingCall m_pendingCall;

	/**
	 * Ignores the callback, which the SDK's helper calls on session changes.
	 */
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
	{
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall)
	{
		m_pendingCall = pendingCall;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback)
	{
		if (m_pendingCall == null || m_pendingCall.getRequestCode() != requestCode)
		{
			return;
		}
		FacebookDialog.PendingCall call = m_pendingCall;
		m_pendingCall = null;
		Bundle results = (data != null && data.getExtras() != null) ? data.getExtras() : new Bundle();
		if (resultCode == Activity.RESULT_OK)
		{
			callback.onComplete(call, results);
		}
		else
		{
			callback.onError(call, new FacebookOperationCanceledException("share canceled"), results);
		}
	}
}
