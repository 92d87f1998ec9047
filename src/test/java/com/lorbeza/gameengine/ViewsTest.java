/*
 * Drives the engine's Android views on a real GameActivity built by Robolectric: WebBrowser,
 * VideoPlayer with VideoPlayerView, DebugView, and GameActivity's placement and touch-relay
 * helpers. Shadows replace the callbacks into the engine: WebBrowser.onNavigate and onClose,
 * VideoPlayer.onCompletion and GameActivity.onTouch. Each appends what it receives to the shared
 * list s_engine, which start clears before every test. Most view changes show up only after idle()
 * drains the main looper, so tests idle before they inspect the layout.
 */
package com.lorbeza.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Views that the engine puts on GameActivity; the test plays the engine's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ViewsTest.ShadowWebBrowser.class, ViewsTest.ShadowVideoPlayer.class, ViewsTest.ShadowGameActivity.class })
public class ViewsTest {

	/** What reaches the engine. */
	static final List<Object> s_engine = new ArrayList<Object>();

	// Records each reported URL, and "closed" for each close, instead of calling into the engine.
	@Implements(WebBrowser.class)
	public static class ShadowWebBrowser {
		@Implementation
		protected void onNavigate(String url) { s_engine.add(url); }
		@Implementation
		protected void onClose() { s_engine.add("closed"); }
	}

	@Implements(VideoPlayer.class)
	public static class ShadowVideoPlayer {
		/**
		 * Records the long handed to VideoPlayer's constructor, which comes back here when
		 * playback ends.
		 */
		@Implementation
		protected static void onCompletion(long ptr) { s_engine.add(ptr); }
	}

	@Implements(GameActivity.class)
	public static class ShadowGameActivity extends ShadowActivity {
		/**
		 * Records the event and returns true, so a relayed touch counts as handled.
		 */
		@Implementation
		protected boolean onTouch(MotionEvent event) { s_engine.add(event); return true; }
	}

	private GameActivity m_activity;
	private ViewGroup m_layout;

	@Before
	public void start() {
		s_engine.clear();
		m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// The first child of the content view is the RelativeLayout into which the engine's views
		// are added. assertPlacement depends on that cast.
		m_layout = (ViewGroup) ((ViewGroup) m_activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Reads a view's position from its left and top margins, and its size from the layout params.
	private static void assertPlacement(View view, int x, int y, int width, int height) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(List.of(x, y, width, height), List.of(params.leftMargin, params.topMargin, params.width, params.height));
	}

	@Test
	public void webBrowserOpensNavigatesAndCloses() {
		WebBrowser browser = new WebBrowser(m_activity);
		// Navigating before the browser is open is neither loaded nor reported: this URL never
		// appears in s_engine.
		browser.navigate("http://127.0.0.1/closed");
		browser.open(10, 20, 300, 200, true);
		idle();
		assertTrue(browser.isOpen());
		WebView view = (WebView) m_layout.getChildAt(0);
		assertPlacement(view, 10, 20, 300, 200);

		browser.navigate("http://127.0.0.1/page");
		idle();
		assertEquals("http://127.0.0.1/page", shadowOf(view).getLastLoadedUrl());
		// Returning true means the client loads the link itself. The link is then reported to the
		// engine and becomes getUrl's value.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/link"));
		idle();
		assertEquals("http://127.0.0.1/link", shadowOf(view).getLastLoadedUrl());
		assertEquals("http://127.0.0.1/link", browser.getUrl());
		// Only navigations made while the browser is open are reported, in order.
		assertEquals(List.of("http://127.0.0.1/page", "http://127.0.0.1/link"), s_engine);

		// Both calls are queued for the UI thread. After idling, exactly one reload has happened
		// and the margins and size are updated.
		browser.refresh();
		browser.setPlacement(5, 6, 70, 80);
		idle();
		assertEquals(1, shadowOf(view).getReloadInvocations());
		assertPlacement(view, 5, 6, 70, 80);

		// Closed at once: an open before the UI thread runs opens a new view.
		browser.close();
		assertFalse(browser.isOpen());
		browser.open(10, 10, 500, 400, false);
		idle();
		assertTrue(browser.isOpen());
		// A single child means the reopen shows one browser view at the new placement, not two.
		assertEquals(1, m_layout.getChildCount());
		assertPlacement(m_layout.getChildAt(0), 10, 10, 500, 400);

		browser.close();
		idle();
		assertFalse(browser.isOpen());
		assertEquals(0, m_layout.getChildCount());
		browser.navigate("http://127.0.0.1/after");
		// Each close reports "closed" once. A navigate made after close is not reported.
		assertEquals(List.of("http://127.0.0.1/page", "http://127.0.0.1/link", "closed", "closed"), s_engine);
	}

	// The MediaPlayer created for the current test, captured by the create listener in playVideo.
	private MediaPlayer m_player;

	private VideoPlayerView playVideo(VideoPlayer video, String asset) {
		// Only the asset's file descriptor opens: there is no file at the asset's name.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(asset)) ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Gives the player a 640×480 video so the view has a 4:3 aspect to scale from.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			m_player = player;
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 480);
		});
		video.init(asset, false);
		video.play();
		VideoPlayerView view = (VideoPlayerView) m_layout.getChildAt(0);
		// Robolectric does not create the surface by itself, so each registered callback is told
		// it exists, as the system would when the surface appears.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		idle();
		return view;
	}

	@Test
	public void videoPlaysCentredAndReportsItsEnd() {
		// 42 is the value expected back through onCompletion when the video ends.
		VideoPlayer video = new VideoPlayer(m_activity, 42L);
		VideoPlayerView view = playVideo(video, "intro.mp4");
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
		// The view spans the parent's width and is centred in it.
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);
		assertTrue(view.isPlaying());

		video.pause();
		assertFalse(view.isPlaying());
		video.resume();
		// Seek is in the same unit tell reports. After idling, tell gives back exactly 300.
		video.seek(300);
		idle();
		assertEquals(300, video.tell());
		video.setLoop(true);
		assertTrue(m_player.isLooping());
		video.setLoop(false);
		video.setVolume(0.5f);
		assertEquals(0.5f, shadowOf(m_player).getLeftVolume(), 0f);
		// Pausing the game loop hides the view without removing it, and resuming shows it again.
		video.onPauseGameLoop();
		assertEquals(View.INVISIBLE, view.getVisibility());
		video.onResumeGameLoop();
		assertEquals(View.VISIBLE, view.getVisibility());

		// The media info gives a 1000 ms duration, so one second of idle time plays it to the end.
		// The completion reports 42 exactly once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(List.of(42L), s_engine);
		video.stop();
		// stop removes the view from the layout.
		assertEquals(0, m_layout.getChildCount());
	}

	@Test
	public void videoScalingModesSizeTheView() {
		VideoPlayerView view = playVideo(new VideoPlayer(m_activity, 1L), "intro.mp4");
		// The view gets exactly 1280×720 for a 640×480 (4:3) video. Mode 0 fills the whole area.
		// Mode 1 keeps 4:3 at full width (1280 → 960 high). Mode 2 keeps 4:3 at full height (720 →
		// 960 wide).
		int[][] expected = { { 1280, 720 }, { 1280, 960 }, { 960, 720 } };
		for (int mode = 0; mode < 3; mode++) {
			view.setScalingMode(mode);
			view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
			assertEquals(expected[mode][0], view.getMeasuredWidth());
			assertEquals(expected[mode][1], view.getMeasuredHeight());
		}
	}

	@Test
	public void videoThatFailsToOpenDoesNotStart() {
		// No asset has this name, so neither the asset nor the file path opens. The player must
		// not start and must end in END, the state the shadow enters on release.
		VideoPlayerView view = playVideo(new VideoPlayer(m_activity, 1L), "missing.mp4");
		assertFalse(view.isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(m_player).getState());
	}

	@Test
	public void debugViewDrawsFlushedStatsAndGraph() {
		DebugView debug = new DebugView(m_activity);
		m_activity.addView(debug);
		debug.addStatInt("fps", 60, 0xff0000);
		debug.addStatFloat("ms", 16.5f, 0x00ff00);
		debug.addStatBoolean("vsync", true, 0x0000ff);
		debug.addStatString("scene", "menu", 0xffffff);
		debug.addGraph(new float[120], 10f, 0xff00ff);
		idle();
		// Clears the flag first, so the check below sees only the invalidation caused by
		// flushStat.
		shadowOf(debug).clearWasInvalidated();
		debug.flushStat();
		idle();
		assertTrue(shadowOf(debug).wasInvalidated());
		// Added after the flush, so it must not appear in the first draw.
		debug.addStatInt("late", 1, 0);

		final List<String> texts = new ArrayList<String>();
		final List<Rect> rects = new ArrayList<Rect>();
		final int[] lines = { 0 };
		// Records text, rectangles and line batches instead of rasterising them, so the test can
		// check exactly what DebugView drew.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
			@Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
			@Override public void drawRect(Rect r, Paint paint) { rects.add(new Rect(r)); }
			@Override public void drawLines(float[] pts, int offset, int count, Paint paint) { lines[0]++; }
		};
		debug.layout(0, 0, 400, 300);
		debug.draw(canvas);
		// Each line is drawn twice: its shadow, then the text.
		assertEquals(List.of("Page: 0", "Page: 0", "fps: 60", "fps: 60", String.format("ms: %.2f", 16.5f),
				String.format("ms: %.2f", 16.5f), "vsync: true", "vsync: true", "scene: menu", "scene: menu"), texts);
		// Exactly one rectangle is drawn, starting at x = 199 in the 400 px wide view, and the
		// graph takes exactly one drawLines call.
		assertEquals(1, rects.size());
		assertEquals(199, rects.get(0).left);
		assertEquals(1, lines[0]);

		texts.clear();
		debug.flushStat();
		debug.draw(canvas);
		// The second flush replaces the shown stats with only those added since the first, so
		// "late: 1" follows the page header alone.
		assertEquals(List.of("Page: 0", "Page: 0", "late: 1", "late: 1"), texts);
	}

	@Test
	public void placementAndTouchRelay() {
		View placed = new View(m_activity);
		View centred = new View(m_activity);
		View bottom = new View(m_activity);
		RelativeLayout.LayoutParams own = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50);
		own.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottom.setLayoutParams(own);
		// x, y, width, height: 10, 20, 30, 40 places the view at left 10, top 20, right 40, bottom
		// 60.
		m_activity.addView(placed, 10, 20, 30, 40);
		// Centred horizontally: its left edge is half the layout width left over after its 100 px.
		m_activity.addCenteredView(centred, 100, 60);
		// addView without a placement keeps the view's own layout params, here a full-width strip
		// along the bottom.
		m_activity.addView(bottom);
		idle();
		ViewGroup layout = (ViewGroup) placed.getParent();
		assertEquals(new Rect(10, 20, 40, 60), new Rect(placed.getLeft(), placed.getTop(), placed.getRight(), placed.getBottom()));
		assertEquals((layout.getWidth() - 100) / 2, centred.getLeft());
		assertEquals(layout.getHeight(), bottom.getBottom());

		// Moves to (1, 2) with size 3×4, giving the rectangle (1, 2, 4, 6). The removed view then
		// has no parent.
		m_activity.moveView(placed, 1, 2, 3, 4);
		m_activity.removeView(centred);
		idle();
		assertEquals(new Rect(1, 2, 4, 6), new Rect(placed.getLeft(), placed.getTop(), placed.getRight(), placed.getBottom()));
		assertNull(centred.getParent());

		// After relaying, a touch on the view goes to GameActivity.onTouch. The dispatch returns
		// true, and the very same event object reaches s_engine.
		m_activity.enableTouchRelay(placed);
		MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 2, 2, 0);
		assertTrue(placed.dispatchTouchEvent(touch));
		assertEquals(List.of(touch), s_engine);
	}
}
