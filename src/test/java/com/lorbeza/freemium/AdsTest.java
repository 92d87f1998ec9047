/*
 * Drives ChartboostManager, HasOffersManager, GoogleAchievement and FlurryManager on a Robolectric
 * GameActivity and checks the ordered callbacks they send back. Engine callbacks are caught by
 * overriding them in subclasses or, for FlurryManager's static ones, by a shadow. All of them
 * append to one shared list that each test clears first. HasOffers calls and the report of a
 * manager that can't be made are checked through log records instead.
 */
package com.lorbeza.freemium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.lorbeza.freemium.chartboost.ChartboostManager;
import com.lorbeza.freemium.flurry.FlurryManager;
import com.lorbeza.freemium.hasoffers.HasOffersManager;
import com.lorbeza.gameengine.GameActivity;
import com.lorbeza.gameengineaddons.achievement.google.GoogleAchievement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Ads, tracking and achievements from the started app (SECONDARY_DEX is the one that
 * GameEngineApplication built); the test plays the engine and sees what reaches its callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AdsTest.ShadowFlurryManager.class)
public class AdsTest {

	/**
	 * Shared by the shadow and both subclasses, so assertions see every callback in arrival order;
	 * it is static because the shadow's methods are static.
	 */
	static final List<String> s_engine = new ArrayList<String>();

	@Implements(FlurryManager.class)
	public static class ShadowFlurryManager {
		@Implementation protected static void onSpaceDidFailToReceiveAd() { s_engine.add("failToReceive"); }
		@Implementation protected static void onSpaceShouldDisplay() { s_engine.add("shouldDisplay"); }
		@Implementation protected static void onSpaceDidDismiss() { s_engine.add("dismiss"); }
		@Implementation protected static void onSpaceDidFailToRender() { s_engine.add("failToRender"); }
	}

	static class EngineChartboost extends ChartboostManager {
		EngineChartboost(GameActivity activity) { super(activity); }
		@Override public void onDidCacheInPlay(boolean success) { s_engine.add("inPlayCached " + success); }
		@Override public void onDidCacheInterstitial(boolean success) { s_engine.add("interstitialCached " + success); }
		@Override public void onGetInPlay(byte[] data, String url, String gamePath) {
			// Decodes the handed bytes so the test checks the image's width, 8 for the cached
			// banner, along with the url.
			s_engine.add("inPlay " + BitmapFactory.decodeByteArray(data, 0, data.length).getWidth() + " " + url);
		}
		@Override public void onGetInPlayVoid() { s_engine.add("inPlayVoid"); }
		@Override public void onInterstitialClosed(boolean closed) { s_engine.add("closed " + closed); }
	}

	static class EngineAchievement extends GoogleAchievement {
		EngineAchievement(GameActivity activity) { super(activity); }
		@Override public void onAchievementLoaded(boolean bLoad, String id) { s_engine.add("loaded " + id); }
		@Override public void onAchievementUpdated(String id, boolean bUpdated) { s_engine.add("updated " + id + " " + bUpdated); }
		@Override public void onAuthentificationComplete(boolean bLogin, String accountId) { s_engine.add("signedIn " + bLogin); }
	}

	private GameActivity m_activity;
	private ViewGroup m_layout;

	@Before
	public void start() {
		s_engine.clear();
		m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// The content frame's first child is the RelativeLayout that GameActivity set as its
		// content view, where the managers add their views.
		m_layout = (ViewGroup) ((ViewGroup) m_activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void chartboostCachesShowsAndHandsInPlays() {
		ChartboostManager chartboost = new EngineChartboost(m_activity);
		// Calls before startSession are expected to fail: this cache reports false for both kinds,
		// while the same cache after the session reports true.
		chartboost.cacheInterstitial("home");
		chartboost.cacheInPlay("banner");
		chartboost.startSession("app", "signature");
		chartboost.cacheInterstitial("home");
		assertTrue(chartboost.hasCachedInterstitial("home"));
		chartboost.showInterstitial("home");
		assertEquals(1, m_layout.getChildCount());
		chartboost.closeInterstitial();
		assertEquals(0, m_layout.getChildCount());
		// "never" was never cached, so the show reports closed false; getInPlay of an uncached
		// "other" reports inPlayVoid rather than an image.
		chartboost.showInterstitial("never");
		chartboost.cacheInPlay("banner");
		chartboost.getInPlay("banner");
		chartboost.getInPlay("other");
		assertEquals(List.of("interstitialCached false", "inPlayCached false", "interstitialCached true", "closed true",
				"closed false", "inPlayCached true", "inPlay 8 banner", "inPlayVoid"), s_engine);

		// One that can't be made (an activity that isn't the game's) is reported.
		assertTrue(ShadowLog.getLogsForTag("TEST").isEmpty());
		// A plain Activity is not a GameActivity; the test expects exactly one log record under
		// the TEST tag and no exception.
		new ChartboostManager(Robolectric.buildActivity(Activity.class).get());
		assertEquals(1, ShadowLog.getLogsForTag("TEST").size());
	}

	@Test
	public void hasOffersForwardsInOrder() {
		HasOffersManager tracker = new HasOffersManager(m_activity);
		tracker.init("adv", "key", true);
		tracker.setInt(1, 2);
		tracker.setBool(3, false);
		tracker.setString(4, "five");
		tracker.setLocation(1.5, 2.5, 3.5);
		tracker.setGoogleAdvertisingId("gaid", false);
		tracker.trackSession();
		tracker.trackAction("buy", "1.99", 1.99, "EUR");
		tracker.trackActionWithItems("buy", "2", 1.0, "EUR", "gems", "gem");
		tracker.addMATEventItem("gem", 2, 0.5, 1.0, "a", "b", "c", "d", "e");
		// Each forwarded call is expected to log under HasOffers as its name, the key for keyed
		// setters, and its arguments in brackets, e.g. setInt(1, 2) becomes "setInt 1 [2]".
		List<String> calls = ShadowLog.getLogsForTag("HasOffers").stream().map(log -> log.msg).collect(Collectors.toList());
		assertEquals(List.of("init [adv, key, true]", "setInt 1 [2]", "setBool 3 [false]", "setString 4 [five]",
				"setLocation [1.5, 2.5, 3.5]", "setGoogleAdvertisingId [gaid, false]", "trackSession []",
				"trackAction [buy, 1.99, 1.99, EUR]", "trackActionWithItems [buy, 2, 1.0, EUR, gems, gem]",
				"addMATEventItem [gem, 2, 0.5, 1.0, a, b, c, d, e]"), calls);
	}

	@Test
	public void googleAchievementsAfterSignIn() {
		GoogleAchievement achievements = new EngineAchievement(m_activity);
		assertTrue(achievements.isAPIAvailable());
		// Before sign-in the update is reported as not done, and isConnectedToSystem stays false
		// until authenticatePlayer.
		achievements.updateAchievement("first_win", 1, 1, 1);
		assertFalse(achievements.isConnectedToSystem());
		achievements.authenticatePlayer();
		assertTrue(achievements.isConnectedToSystem());
		achievements.updateAchievement("first_win", 1, 1, 1);
		achievements.updateAchievement("ten_wins", 3, 10, 1);
		achievements.resetAchievements("ten_wins");
		achievements.loadAchievements();
		achievements.showAchievements();
		// After the reset only first_win is reported loaded, and showAchievements adds nothing to
		// the list.
		assertEquals(List.of("updated first_win false", "signedIn true", "updated first_win true",
				"updated ten_wins true", "loaded first_win"), s_engine);
		assertEquals("first_win: 1", ShadowLog.getLogsForTag("GoogleAchievement").get(0).msg);
	}

	@Test
	public void flurryShowsAndRemovesAds() {
		FlurryManager flurry = new FlurryManager(m_activity);
		// The constructor has already added an invisible ad bar as the layout's first child.
		ViewGroup bar = (ViewGroup) m_layout.getChildAt(0);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		flurry.init("key");
		flurry.showAd("menu", false, false);
		// showAd's work is posted to the main looper, so the bar becomes visible only after the
		// looper runs it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(1, bar.getChildCount());
		flurry.removeAd("menu");
		assertEquals(0, bar.getChildCount());
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals(List.of("shouldDisplay", "dismiss"), s_engine);

		// A space that showAd never fetched is reported as failToRender, the third callback.
		flurry.spaceDidReceiveAd("never_fetched");
		assertEquals("failToRender", s_engine.get(2));
		// A fresh process: the agent's session has not started.
		ReflectionHelpers.setStaticField(FlurryAgent.class, "s_sessionStarted", false);
		flurry.showAd("menu", false, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("failToReceive", s_engine.get(3));
	}
}
