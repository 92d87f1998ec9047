/*
 * Bridges a native game engine to the Facebook Android SDK: public methods start login, logout,
 * permission requests, Graph GET requests and requests, share or feed dialogs, and outcomes return
 * through the native callback methods declared here. Dialog and login work is posted to the UI
 * thread with Application.runInUiThread, while HTTP calls run in AsyncTasks whose onPostExecute
 * delivers the result. The field m_session holds the current session; login must set it before
 * appRequests, newPermissions or publishStreamDialog use it. Results from other activities come
 * back through onActivityResult for the request codes this object registers with the GameActivity.
 */
package com.lorbeza.gameengineaddons;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.lorbeza.gameengine.Application;
import com.lorbeza.gameengine.GameActivity;
import com.lorbeza.gameengine.IActivityResultCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class FacebookWrapper implements IActivityResultCallback {

	/**
	 * Request code registered by login alongside the SDK's default authorize code; its activity
	 * result is forwarded to the session and then reported as an authorization.
	 */
	private static final int REQUEST_PERMISSIONS = 3432343;
	/**
	 * Timeout in milliseconds, 30000 = 30 s, used for the HTTP connect timeout and, in
	 * executeRequest, also the socket read timeout.
	 */
	private static final int REQUEST_TIMEOUT = 30000;
	private final String m_appId;
	/**
	 * Receives the state changes of sessions opened through openForReadRequest and maps them to
	 * the native authorize or logout callbacks.
	 */
	private Session.StatusCallback m_statusCallback = new SessionStatusCallback();
	private Session m_session;
	private GameActivity m_activity;
	/**
	 * Request codes passed to newPermissions whose activity result has not arrived yet;
	 * onActivityResult removes a code when its result comes in.
	 */
	private List<Integer> m_requestIds = new ArrayList<Integer>();
	/**
	 * Error code put in the JSON from onError when the requests dialog is cancelled or returns no
	 * request.
	 */
	final private static int CANCELED = 111111;

	/**********************************************/
	/* ---------------- INTERNAL ---------------- */
	/**********************************************/

	private class RequestWithId {
		/**
		 * Carries the caller's request id with the URL into the AsyncTask and with the response
		 * body back out of it.
		 */
		public int id;
		public String request; 
		
		public RequestWithId(int id, String request) {
			this.id = id;
			this.request = request;
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		/**
		 * Only OPENED, CLOSED_LOGIN_FAILED and CLOSED are acted on; other states are only traced.
		 */
		public void call(Session session, SessionState state, Exception exception)  {
			Application.trace("Facebook Session. State : " + session.getState() + ", Session : " + session);
			if (state.equals(SessionState.OPENED)) {
				Application.trace("Facebook Session isOpened.");
				onFacebookAuthorizeComplete(session.getAccessToken(), String.valueOf(session.getState()));
			} else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
				String state_str = String.valueOf(session.getState());
				if (exception != null)  {
					Application.trace("Facebook Session. State : " + session.getState() + ", Exception : " + exception.getClass().getName());
					// A user cancel is reported with the state "CANCELED" instead of the session
					// state name, so the engine can tell it apart from a failed login.
					if (exception instanceof FacebookOperationCanceledException) {
						state_str = "CANCELED";
					}
				}
				// A failed login always reports an empty access token.
				onFacebookAuthorizeComplete("", state_str);
			} else if (state.equals(SessionState.CLOSED)) {
				onFacebookLogoutComplete();
			}
		}
	};

	/*********************************************/
	/* ---------------- PUBLIC ---------------- */
	/*********************************************/

	public FacebookWrapper(String appId, GameActivity activity) {
		m_appId = appId;
		m_activity = activity;
		AppEventsLogger.activateApp(m_activity, m_appId);
		Application.trace("FacebookWrapper ctr.");
	}

	/**
	 * Wraps the code into a minimal JSON error object and delivers it as the request result, e.g.
	 * CANCELED gives {"error":{"code":111111}}.
	 */
	private void onError (final int requestId, int errorCode) {
		Application.trace("appRequests - Request cancelled");
		String json = "{\"error\":{\"code\":" + errorCode + "}}";
		onFacebookRequestComplete(requestId, json);
	}

	private void openForReadRequest(List<String> permissions) {
		Application.trace("FacebookWrapper.openForReadRequest");
		// Passing true lets the SDK show its login UI; the session the SDK then makes active is
		// cached in m_session.
		Session.openActiveSession(m_activity, true, permissions, m_statusCallback);
		m_session = Session.getActiveSession();
	}

	public void appRequests(final int requestId, final Bundle params) {

		Application.trace("appRequests params : " + params.toString());
		Runnable proc = new Runnable() {
			@Override
			public void run() {
				try {
					// m_session stays null until login has run, so an earlier call throws here and
					// ends in the catch below.
					if (m_session.isOpened()) {
						new WebDialog.RequestsDialogBuilder(m_activity, m_session, params).
						setOnCompleteListener(new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values, FacebookException error) {
								// A null bundle is replaced so the lookups in the success branch
								// need no null check.
								if (values == null) {
									values = new Bundle();
								}

								if (error != null) {
									if (error instanceof FacebookOperationCanceledException) {
										onError(requestId, CANCELED);
									} else if (error instanceof FacebookServiceException) {
										FacebookServiceException e = (FacebookServiceException) error;
										// Service errors forward the server's error code in the
										// same JSON shape as a cancel.
										onError (requestId, e.getRequestError().getErrorCode());
									} else {
										Application.trace("appRequests - Response : " + error);
										String json = String.valueOf(error);
										onFacebookRequestComplete(requestId, json);
									}
								}  else { 
									Application.trace("appRequests - Response : " + values.toString());
									final String sentRequest = values.getString("request");
									// A dialog that completes without a "request" value sent
									// nothing, so it is reported like a cancel.
									if (sentRequest != null) {
										Application.trace("appRequests - Request sent");
										String json = String.valueOf(values.get("response"));
										onFacebookRequestComplete(requestId, json);
										
									} else {
										onError(requestId, CANCELED);
									}
								}
							}

						}).build().show();
					} else {
						Application.trace("Facebook Session isn't opened!");
						// Without an open session the fixed result "}" is delivered, the same
						// value sent after an exception.
						onFacebookRequestComplete(requestId, "}");
					}
				} catch (Exception e)
				{
					Application.trace(e.toString() + e.getStackTrace() + e.getMessage());
					onFacebookRequestComplete(requestId, "}");
				}
			}
		};

		Application.runInUiThread(proc);
	}

	/**
	 * Executes a generic Facebook request asynchronously
	 * 
	 * @param requestId Id passed back to onFacebookRequestComplete()
	 * @param request The URL requested with GET
	 */
	public void executeRequest(final int requestId, String request) {
		Application.trace("FACEBOOK REQUEST: %s", request);
		// The id travels to the background thread inside RequestWithId and back to onPostExecute,
		// which runs on the UI thread and calls the native callback.
		AsyncTask<RequestWithId, Void, RequestWithId> task = new AsyncTask<RequestWithId, Void, RequestWithId>() {

			@Override
			protected RequestWithId doInBackground(RequestWithId... data) {
				// The body defaults to "{", which is what gets delivered when the request throws.
				RequestWithId dataRes = new RequestWithId(data[0].id, "{");
				BasicHttpParams httpParameters = new BasicHttpParams();
				// Connecting and each wait for data are bounded, so a server that stalls fails the
				// request.
				HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, REQUEST_TIMEOUT);
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				try
				{
					HttpGet httpGet = new HttpGet(data[0].request);
					HttpResponse response = httpClient.execute(httpGet);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The whole response body is buffered in memory, then decoded by toString with
					// the platform default charset.
					response.getEntity().writeTo(out);
					out.close();
					dataRes.request = out.toString();
				} catch (Exception e)
				{
					e.printStackTrace();
				} finally
				{
					// The connection manager is shut down whether or not the request succeeded,
					// releasing the client's connections.
					httpClient.getConnectionManager().shutdown();
				}
				return dataRes;
			}

			protected void onPostExecute(RequestWithId result)
			{
				onFacebookRequestComplete(result.id, result.request);
			}
		};
		task.execute(new RequestWithId(requestId, request));
	}

	/**
	 * Initiates a Facebook Authorization request. The onFacebookAuthorizeComplete()
	 * method is called upon response
	 * 
	 * @param permissions Facebook Read permissions requested by the application
	 */
	public void login(final String[] permissions) {

		Runnable proc = new Runnable() {
			@Override
			public void run() {
				try {
					Application.trace("Facebook login. Application id : " +  m_appId);
					AppEventsLogger.activateApp(m_activity, m_appId);
					// Both codes are registered before any session is opened, so the login
					// activity's result reaches onActivityResult.
					m_activity.addActivityResultCallback(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, FacebookWrapper.this);
					m_activity.addActivityResultCallback(REQUEST_PERMISSIONS, FacebookWrapper.this);
					m_session = Session.getActiveSession();
					if (m_session == null) {
						Application.trace("Facebook login. Session is null");
						openForReadRequest(Arrays.asList(permissions));
					} else {
						Application.trace("Facebook login. Session state : " + m_session.getState());
						// Refresh the list of permissions
						m_session.refreshPermissions();
						// An opened cached session is checked against the Graph API before being
						// reported; a session in any other state is cleared and a new one opened.
						if (m_session.isOpened()) {
							validateSession(permissions);
						} else {
							logout();
							openForReadRequest(Arrays.asList(permissions));
						}
					}
				} catch
				(Exception e)
				{
					Application.trace(e.toString() + e.getStackTrace() + e.getMessage());
					// Any exception reports an empty token and an empty state.
					onFacebookAuthorizeComplete("", "");
				}
			}
		};
		Application.runInUiThread(proc);
	}

	/**
	 * Initiates a Facebook logout request.
	 * 
	 */
	public void logout() {
		Application.trace("Facebook logout.");
		if (m_session != null) {
			// Closing also clears the stored token; setting the active session to null afterwards
			// makes the next login find no session and open a new one.
			m_session.closeAndClearTokenInformation();
			Application.trace("FacebookWrapper logout. Session status : %s", String.valueOf(m_session));
			m_session = null;
		}
		Session.setActiveSession(null);
	}

	/** 
	 * Initiates a Facebook new permission request. Ask the user for additional
	 * permission to grant to the application. The onFacebookNewPermissionComplete()
	 * method is called upon response.
	 * 
	 * @param permissions Facebook permissions requested by the application
	 * @param readPermissions true for read permissions, false for publish permissions
	 */
	public void newPermissions(int requestId, String[] permissions, boolean readPermissions) {
		Application.trace("FacebookWrapper.newPermissions with id: " + requestId);
		// requestId doubles as the activity request code, so it must differ from the login codes
		// and from other pending requests; it stays in m_requestIds until its result arrives.
		m_activity.addActivityResultCallback(requestId, this);
		final Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(m_activity, Arrays.asList(permissions));
		newPermissionsRequest.setRequestCode(requestId);
		m_requestIds.add(requestId);
		// m_session must already be set by login, or this throws.
		if (readPermissions) {
			m_session.requestNewReadPermissions(newPermissionsRequest);
		} else {
			m_session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Application.trace("onActivityResult with requestCode: " + requestCode);
		// Dispatch order: the two login codes first, then pending permission requests, and any
		// other code is treated as a native share dialog result.
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			m_session.onActivityResult(m_activity, Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, resultCode, data);
		} else if (requestCode == REQUEST_PERMISSIONS) {
			m_session.onActivityResult(m_activity, REQUEST_PERMISSIONS, resultCode, data);
			// Unlike the default authorize code, which reports through the status callback, this
			// path reports authorization directly after the session has processed the result.
			onFacebookAuthorizeComplete(m_session.getAccessToken(), String.valueOf(m_session.getState()));
		} else if (m_requestIds.contains(requestCode)) {
			Application.trace("Permission callback");
			m_requestIds.remove((Integer) requestCode);
			m_activity.removeActivityResultCallback(requestCode);
			m_session.onActivityResult(m_activity, requestCode, resultCode, data);
			// The permissions reported are all those the session holds after the update, not only
			// the ones just requested.
			final String[] arr = new String[m_session.getPermissions().size()];
			m_session.getPermissions().toArray(arr);
			onFacebookNewPermissionComplete(requestCode, arr);
		} else {
			Application.trace("else callback");
			// The callback is unregistered before the result is handed to the UI helper, so a
			// share dialog's code is handled here only once.
			m_activity.removeActivityResultCallback(requestCode);
			m_activity.getUiHelper().onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
				@Override
				public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
					// Completion and error both report the completion gesture string from the
					// result bundle, under the dialog's request code.
					String result = FacebookDialog.getNativeDialogCompletionGesture(data);
					Application.trace ("onComplete: " + result);
					onFacebookRequestComplete(pendingCall.getRequestCode(), result);
				}

				@Override
				public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
					String result = FacebookDialog.getNativeDialogCompletionGesture(data);
					Application.trace ("onError: " + result);
					onFacebookRequestComplete(pendingCall.getRequestCode(), result);
				}
			});
		}
	}

	/**
	 * Native callback, called once the Facebook authorization
	 * method returned.
	 * 
	 * @param accessToken Access token for Facebook
	 * @param state State of the session
	 */
	public native void onFacebookAuthorizeComplete(String accessToken, String state);

	/**
	 * Native callback, called once the Facebook authorization
	 * method errors out.
	 */
	public native void onFacebookAuthorizeError(String result);

	/**
	 * Native callback, called once the Facebook logout method
	 * returned.
	 */
	public native void onFacebookLogoutComplete();

	/** 
	 * Native callback, called once a request or dialog completes.
	 * 
	 * @param requestId Id of the request
	 * @param jsonValue Result of the request
	 */
	public native void onFacebookRequestComplete(int requestId, String jsonValue);

	/**
	 * Native callback, called once the new permission request
	 * returned.
	 * 
	 * @param permissions permissions currently granted to the session
	 */
	public native void onFacebookNewPermissionComplete(int requestId, String[] permissions);

	/**
	 * Launches the Facebook share dialog, or the feed web dialog when the
	 * share dialog can't be presented. The onFacebookRequestComplete()
	 * method is called upon response.
	 * 
	 * @param params Parameters of the dialog (link, caption, description,
	 *               name, picture)
	 */
	public void publishStreamDialog(final int requestId, final Bundle params) {

		Application.trace("publishStreamDialogRequest params : " + params.toString());
		// Prefers the native share dialog and falls back to the feed web dialog; without an open
		// session, or after an exception, "}" is delivered.
		Runnable proc = new Runnable() {
			@Override
			public void run() {
				try {
					if (m_session.isOpened()) {
						if (FacebookDialog.canPresentShareDialog(m_activity.getApplicationContext(), 
								FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {

								String caption = params.getString("caption");
								String description = params.getString("description");
								String name = params.getString("name");
								String picture = params.getString("picture");

								Application.trace("caption: " + caption + " - description: " + description + " - name " + name + " - picture: " + picture); 
								// The share dialog's result comes back through onActivityResult
								// under requestId, so the code is registered before the dialog is
								// presented.
								m_activity.addActivityResultCallback(requestId, FacebookWrapper.this);
								final FacebookDialog shareDialog =
										new FacebookDialog.ShareDialogBuilder(m_activity)
										.setLink(params.getString("link"))
										.setCaption(params.getString("caption"))
										.setDescription(params.getString("description"))
										.setName(params.getString("name"))
										.setPicture(params.getString("picture"))
										.setRequestCode(requestId)
										.build();
								// Tracking the pending call lets the UI helper match the later
								// activity result to this dialog.
								m_activity.getUiHelper().trackPendingDialogCall(shareDialog.present());
						} else {

							// The feed dialog reports the post id on success, and "}" when no post
							// id came back or an error occurred.
							new WebDialog.FeedDialogBuilder(m_activity, m_session, params).
							setOnCompleteListener(new WebDialog.OnCompleteListener() {

								@Override
								public void onComplete(Bundle values, FacebookException error) {
									if (values == null) {
										values = new Bundle();
									}

									if (error == null) {

										final String postId = values.getString("post_id");

										if (postId != null) {
											Application.trace("publishStreamDialogRequest - post id :" + postId);
											onFacebookRequestComplete(requestId, postId);
										} else {
											Application.trace("publishStreamDialogRequest - Publish cancelled");
											onFacebookRequestComplete(requestId, "}");
										}

									} else {
										onFacebookRequestComplete(requestId, "}");
									}
								}

							}).build().show();
						}
					} else {
						Application.trace("Facebook Session isn't opened!");
						onFacebookRequestComplete(requestId, "}");
					}
				} catch (Exception e) {
					Application.trace(e.toString() + e.getStackTrace() + e.getMessage());
					onFacebookRequestComplete(requestId, "}");
				}
			}
		};

		Application.runInUiThread(proc);
	}

	public void validateSession(final String[] permissions) {
		// Fetches /me with the cached token in the background; the result defaults to the error
		// marker, so a failed request is treated the same as a rejected token.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... data) {
				String result = "\"error\":";
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpGet httpGet = new HttpGet("https://graph.facebook.com/me?access_token=" + m_session.getAccessToken());
				try {

					HttpResponse response = httpClient.execute(httpGet);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					result = out.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			protected void onPostExecute(String result)
			{
				// On an error the session is dropped and login restarts, which then finds no
				// active session and opens a new one; otherwise the current token and state are
				// reported.
				if (result.contains("\"error\":")) {
					logout();
					login(permissions);
				} else {
					onFacebookAuthorizeComplete(m_session.getAccessToken(), String.valueOf(m_session.getState()));
				}
			}
		};
		task.execute();
	}
}
