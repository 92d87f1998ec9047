/*
 * Tests FacebookWrapper on a GameActivity covering login, logout, extra permissions, app requests,
 * feed and share dialogs, and Graph URL fetches. EngineFacebook overrides the four callbacks into
 * the engine so each appends a line to m_engine. Screens the wrapper starts for result are
 * answered through ShadowActivity in answer. GameActivity hands the result back to the wrapper
 * under its request code. Session's active session is static, so start clears it before each test.
 */
package com.lorbeza.gameengineaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.lorbeza.gameengine.GameActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FacebookWrapper through the com.facebook stand-in and GameActivity's activity-result routing;
 * the test plays the engine and sees what reaches its native callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/**
	 * Callback log, in the order the engine would receive the calls.
	 */
	final List<String> m_engine = new ArrayList<String>();
	/**
	 * Thread on which the last request callback ran; the Graph test expects the main thread.
	 */
	Thread m_calledOn;

	class EngineFacebook extends FacebookWrapper {
		EngineFacebook(GameActivity activity) { super("1234", activity); }
		@Override
		public void onFacebookAuthorizeComplete(String accessToken, String state) { m_engine.add("authorize " + accessToken + " " + state); }
		@Override
		public void onFacebookLogoutComplete() { m_engine.add("logout"); }
		@Override
		public void onFacebookRequestComplete(int requestId, String jsonValue) {
			m_calledOn = Thread.currentThread();
			m_engine.add("request " + requestId + " " + jsonValue);
		}
		@Override
		public void onFacebookNewPermissionComplete(int requestId, String[] permissions) { m_engine.add("permissions " + requestId + " " + Arrays.toString(permissions)); }
	}

	private GameActivity m_activity;
	private ShadowActivity m_screens;
	private FacebookWrapper m_facebook;

	@Before
	public void start() {
		Session.setActiveSession(null);
		m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		m_screens = shadowOf(m_activity);
		m_facebook = new EngineFacebook(m_activity);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the screen that was last started for result. */
	private int answer(int resultCode, Intent data) {
		// This takes the pending started-for-result intent off ShadowActivity's queue, so a second
		// call would see the next one.
		ShadowActivity.IntentForResult started = m_screens.getNextStartedActivityForResult();
		m_screens.receiveResult(started.intent, resultCode, data);
		return started.requestCode;
	}

	private String login() {
		m_facebook.login(new String[] { "email" });
		idle();
		// Login must start the authorize screen under Session's default request code. Answering OK
		// opens the session.
		assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, answer(Activity.RESULT_OK, null));
		return Session.getActiveSession().getAccessToken();
	}

	@Test
	public void loginAndLogout() {
		String token = login();
		// The state is reported as OPENED, after the access token.
		assertEquals(List.of("authorize " + token + " OPENED"), m_engine);

		m_facebook.logout();
		assertEquals("logout", m_engine.get(1));
		// Logout reports to the engine and leaves no active session.
		assertNull(Session.getActiveSession());
	}

	@Test
	public void canceledLogin() {
		m_facebook.login(new String[] { "email" });
		idle();
		answer(Activity.RESULT_CANCELED, null);
		// A cancelled login reports an empty token (hence the two spaces) and the state CANCELED.
		assertEquals(List.of("authorize  CANCELED"), m_engine);
	}

	@Test
	public void newPermissionsComeBackAtTheirRequestCode() {
		login();
		m_facebook.newPermissions(77, new String[] { "publish_actions" }, false);
		// Peeked rather than taken so the same result can be delivered a second time below.
		Intent request = m_screens.peekNextStartedActivityForResult().intent;
		assertEquals(77, answer(Activity.RESULT_OK, null));
		// The reported list holds the permission granted at login plus the new one.
		assertEquals("permissions 77 [email, publish_actions]", m_engine.get(1));

		m_screens.receiveResult(request, Activity.RESULT_OK, null);
		// Replaying the same result must not call back again.
		assertEquals(2, m_engine.size());
	}

	@Test
	public void appRequestsNeedAnOpenSession() {
		m_facebook.appRequests(5, new Bundle());
		idle();
		// Without a session, the callback still fires for request 5, with the value "}".
		assertEquals(List.of("request 5 }"), m_engine);

		login();
		m_engine.clear();
		Bundle params = new Bundle();
		params.putString("to", "100001,100002");
		m_facebook.appRequests(5, params);
		idle();
		// With a session, the comma-separated "to" string comes back as a JSON array beside a
		// request id made of hex digits and dashes.
		assertTrue(m_engine.get(0), m_engine.get(0).matches("request 5 \\{\"request\":\"[-0-9a-f]+\",\"to\":\\[\"100001\",\"100002\"\\]\\}"));
	}

	@Test
	public void shareThroughTheFeedOrTheFacebookApp() {
		Bundle params = new Bundle();
		params.putString("link", "http://127.0.0.1/game");
		m_facebook.publishStreamDialog(6, params);
		idle();
		assertEquals(List.of("request 6 }"), m_engine);

		login();
		m_engine.clear();
		m_facebook.publishStreamDialog(6, params);
		idle();
		// Logged in without the Facebook app installed, the feed dialog reports a value of hex
		// digits and dashes.
		assertTrue(m_engine.get(0), m_engine.get(0).matches("request 6 [-0-9a-f]+"));

		PackageInfo app = new PackageInfo();
		app.packageName = FacebookDialog.FACEBOOK_PACKAGE;
		// Once the Facebook app package is present, sharing goes through a screen started for
		// result under request code 9. Its completion gesture is what reaches the engine.
		shadowOf(m_activity.getPackageManager()).installPackage(app);
		m_facebook.publishStreamDialog(9, params);
		idle();
		Intent result = new Intent().putExtra(FacebookDialog.EXTRA_COMPLETION_GESTURE, "post");
		assertEquals(9, answer(Activity.RESULT_OK, result));
		assertEquals("request 9 post", m_engine.get(1));
	}

	@Test
	public void graphRequestsFetchTheBody() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/me", exchange -> {
			byte[] body = "{\"id\":\"42\"}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// The body stops after 2 of its 10 bytes.
		server.createContext("/stall", exchange -> {
			// Promises 10 bytes, sends 2 and never closes, so the client's read blocks.
			exchange.sendResponseHeaders(200, 10);
			exchange.getResponseBody().write("{\"".getBytes());
			exchange.getResponseBody().flush();
		});
		server.start();
		int port = server.getAddress().getPort();
		try {
			m_facebook.executeRequest(8, "http://127.0.0.1:" + port + "/me");
			waitForEngine(1);
			assertEquals("request 8 {\"id\":\"42\"}", m_engine.get(0));
			// The fetch runs in the background, but its callback arrives on the main thread.
			assertSame(Looper.getMainLooper().getThread(), m_calledOn);
			// A stalled body fails on the 30 s read timeout (met twice: reading, then draining the
			// rest on close), and the next request runs.
			m_facebook.executeRequest(11, "http://127.0.0.1:" + port + "/stall");
			// Queued behind the stalled request. Its result arriving after 11's shows the requests
			// complete in order.
			m_facebook.executeRequest(12, "http://127.0.0.1:" + port + "/me");
			waitForEngine(3);
			assertEquals(List.of("request 11 {", "request 12 {\"id\":\"42\"}"), m_engine.subList(1, 3));
		} finally {
			// After the server stops, the connection is refused and request 9 reports "{", just as
			// the stalled one did.
			server.stop(0);
		}
		m_facebook.executeRequest(9, "http://127.0.0.1:" + port + "/me");
		waitForEngine(4);
		assertEquals("request 9 {", m_engine.get(3));
		// A URL that the client rejects (Graph field expansion) fails the same way.
		m_facebook.executeRequest(10, "http://127.0.0.1:" + port + "/v2.0/me?fields=friends.limit(3){name}");
		waitForEngine(5);
		assertEquals("request 10 {", m_engine.get(4));
	}

	/**
	 * Waits up to 3200 × 25 ms = 80 s, enough for the two 30 s read timeouts. Each round idles the
	 * main looper because callbacks are posted there. It returns without failing, and the caller's
	 * assertion catches a shortfall.
	 */
	private void waitForEngine(int calls) throws InterruptedException {
		for (int i = 0; i < 3200 && m_engine.size() < calls; i++) {
			Thread.sleep(25);
			idle();
		}
	}
}
