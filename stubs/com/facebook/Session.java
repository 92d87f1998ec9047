/*
 * Stand-in for the Facebook SDK's Session (a sign-in service that is not rebuilt here), members as
 * this project calls them. Opening starts a login screen for result; its result opens the session
 * with a token made here (RESULT_OK) or fails the login (RESULT_CANCELED). New permissions are
 * asked the same way, at the request's code. Nothing leaves the device.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session
{
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	/**
	 * Action of the login screen.
	 */
	public static final String LOGIN_ACTION = "com.facebook.LOGIN";

	private static Session s_activeSession;

	private final StatusCallback m_callback;
	private final List<String> m_permissions = new ArrayList<String>();
	private SessionState m_state = SessionState.CREATED;
	private String m_accessToken;
	private NewPermissionsRequest m_pendingRequest;

	public interface StatusCallback
	{
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest
	{
		private final Activity m_activity;
		private final List<String> m_permissions;
		private int m_requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;

		public NewPermissionsRequest(Activity activity, List<String> permissions)
		{
			m_activity = activity;
			m_permissions = permissions;
		}

		public NewPermissionsRequest setRequestCode(int requestCode)
		{
			m_requestCode = requestCode;
			return this;
		}
	}

	private Session(StatusCallback callback)
	{
		m_callback = callback;
	}

	/**
	 * Unlike the SDK, which returns null when no login UI is allowed and no token is cached, this
	 * always returns the new session.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback)
	{
		Session session = new Session(callback);
		setActiveSession(session);
		if (allowLoginUI)
		{
			session.requestNewPermissions(new NewPermissionsRequest(activity, permissions));
		}
		return session;
	}

	public static Session getActiveSession()
	{
		return s_activeSession;
	}

	public static void setActiveSession(Session session)
	{
		s_activeSession = session;
	}

	public SessionState getState()
	{
		return m_state;
	}

	public String getAccessToken()
	{
		return m_accessToken;
	}

	public boolean isOpened()
	{
		return m_state == SessionState.OPENED;
	}

	public List<String> getPermissions()
	{
		return m_permissions;
	}

	public void refreshPermissions()
	{
		// The permissions are kept here as they are granted, so there is nothing to fetch.
	}

	public void closeAndClearTokenInformation()
	{
		m_accessToken = null;
		m_permissions.clear();
		changeState(SessionState.CLOSED, null);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request)
	{
		requestNewPermissions(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request)
	{
		requestNewPermissions(request);
	}

	private void requestNewPermissions(NewPermissionsRequest request)
	{
		m_pendingRequest = request;
		request.m_activity.startActivityForResult(new Intent(LOGIN_ACTION), request.m_requestCode);
	}

	/**
	 * Takes the result of the login screen; false for a request code this session did not start.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		if (m_pendingRequest == null || requestCode != m_pendingRequest.m_requestCode)
		{
			return false;
		}
		boolean granted = (resultCode == Activity.RESULT_OK);
		if (granted)
		{
			m_permissions.addAll(m_pendingRequest.m_permissions);
		}
		m_pendingRequest = null;
		if (granted && !isOpened())
		{
			// The token is a random UUID, not one that Facebook issued.
			m_accessToken = UUID.randomUUID().toString();
			changeState(SessionState.OPENED, null);
		}
		else if (!granted && requestCode == DEFAULT_AUTHORIZE_ACTIVITY_CODE)
		{
			changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("login canceled"));
		}
		return true;
	}

	private void changeState(SessionState state, Exception exception)
	{
		m_state = state;
		if (m_callback != null)
		{
			m_callback.call(this, state, exception);
		}
	}
}
