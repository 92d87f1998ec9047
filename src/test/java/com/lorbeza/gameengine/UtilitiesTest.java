/*
 * Tests the engine's utility classes under Robolectric with native graphics. It covers HTTP
 * downloads to memory and to a file, PNG decoding and texture upload, drawing glyphs into a font
 * atlas, case conversion, 3×3 matrix helpers, debug-only tracing and posting to the UI thread.
 * Each test gets a fresh HttpServer on a free local port, whose /data route returns a fixed 100
 * KiB body and whose /stall route never answers. Two shadows swap in for Application.isDebug and
 * GLUtils.texImage2D and go through the static fields s_debug and s_uploads. startServer resets
 * those fields because statics outlive each test instance. Downloads run on their own, so tests
 * poll their state through finish.
 */
package com.lorbeza.gameengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Engine utilities, called as the engine calls them; downloads come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { UtilitiesTest.ShadowApplication.class, UtilitiesTest.ShadowGLUtils.class })
public class UtilitiesTest {

	// The debug flag is static because the shadow's isDebug is static and cannot reach the test
	// instance; the tracing test flips it between calls.
	static boolean s_debug;
	// Holds a copy of each bitmap passed to texImage2D, in upload order, so tests can count
	// uploads and read their size and pixels.
	static final List<Bitmap> s_uploads = new ArrayList<Bitmap>();

	// Replaces Application.isDebug so the tracing test chooses whether debug output is on.
	@Implements(Application.class)
	public static class ShadowApplication {
		@Implementation
		protected static boolean isDebug() { return s_debug; }
	}

	/** GL is the renderer's: the upload is recorded. */
	@Implements(GLUtils.class)
	public static class ShadowGLUtils {
		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			// An immutable copy keeps the pixels as they were at upload time, whatever the engine
			// does with the passed bitmap afterwards.
			s_uploads.add(bitmap.copy(bitmap.getConfig(), false));
		}
	}

	private HttpServer m_server;
	private String m_base;
	// One entry per /data request: the method, the X-Game header (or "null" when absent) and the
	// request body, separated by spaces.
	private final List<String> m_requests = new ArrayList<String>();
	// 102400 bytes, more than a single small read buffer is likely to hold, so the download must
	// loop to collect it all.
	private final byte[] m_body = new byte[100 * 1024];

	@Before
	public void startServer() throws Exception {
		// Static state carries over between tests, so it is cleared before each one.
		s_debug = false;
		s_uploads.clear();
		// The byte cast wraps the index modulo 256, giving 255 → -1 and 256 → 0. A dropped,
		// repeated or reordered chunk then shows up in the array comparison.
		for (int i = 0; i < m_body.length; i++) {
			m_body[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, and backlog 0 takes the default.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/data", exchange -> {
			byte[] sent = exchange.getRequestBody().readAllBytes();
			// getFirst returns null when the header is missing, which is why the PUT is recorded
			// as "PUT null score=7".
			m_requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " " + new String(sent));
			// A fixed length sends a Content-Length of 102400, so the downloader can report the
			// full size.
			exchange.sendResponseHeaders(200, m_body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(m_body);
			}
		});
		// Sleeps 3 s and closes without sending headers. This is far longer than the 300 ms
		// timeout given to the stalled download.
		m_server.createContext("/stall", exchange -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		m_server.start();
		m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		m_server.stop(0);
	}

	// Polls every 25 ms for up to 200 rounds (5 s) while the state is RUNNING. It returns the
	// state either way, so a download that hangs fails its assertion showing STATE_RUNNING.
	private static int finish(UrlDownloader downloader) throws Exception {
		for (int i = 0; i < 200 && downloader.getState() == UrlDownloader.STATE_RUNNING; i++) {
			Thread.sleep(25);
		}
		return downloader.getState();
	}

	@Test
	public void downloadsToMemoryAndFile() throws Exception {
		// Arguments are URL, timeout in ms, method, header name/value pairs and request body. The
		// server receives X-Game: demo and an empty body.
		UrlDownloader memory = new UrlDownloaderMemory(m_base + "/data", 5000, "GET", new String[] { "X-Game", "demo" }, null);
		assertEquals(UrlDownloader.STATE_DONE, finish(memory));
		assertEquals(m_body.length, memory.getDataSize());
		// Only the first getDataSize bytes are compared, since the returned buffer may be longer
		// than the data it holds.
		assertArrayEquals(m_body, java.util.Arrays.copyOf(memory.getData(), memory.getDataSize()));

		File file = File.createTempFile("download", ".bin");
		// PUT with a body and no headers, written to the temporary file's path.
		UrlDownloader toFile = new UrlDownloaderFile(m_base + "/data", file.getPath(), 5000, "PUT", null, "score=7".getBytes());
		assertEquals(UrlDownloader.STATE_DONE, finish(toFile));
		assertEquals(m_body.length, toFile.getDataSize());
		assertArrayEquals(m_body, Files.readAllBytes(file.toPath()));
		// The order is fixed because the second download starts only after the first has finished.
		assertEquals(List.of("GET demo ", "PUT null score=7"), m_requests);
	}

	@Test
	public void downloadErrors() throws Exception {
		UrlDownloader stalled = new UrlDownloaderMemory(m_base + "/stall", 300, null, null, null);
		// Right after construction the download reports RUNNING and has no data yet.
		assertEquals(UrlDownloader.STATE_RUNNING, stalled.getState());
		assertNull(stalled.getData());
		// The 300 ms timeout runs out long before the 3 s stall ends, giving STATE_TIMEDOUT rather
		// than a socket error.
		assertEquals(UrlDownloader.STATE_TIMEDOUT, finish(stalled));

		UrlDownloader cancelled = new UrlDownloaderMemory(m_base + "/stall", 0, null, null, null);
		cancelled.cancel();
		// Cancelling takes effect at once: the state is CANCELLED without any polling, and no data
		// is exposed.
		assertEquals(UrlDownloader.STATE_CANCELLED, cancelled.getState());
		assertNull(cancelled.getData());

		int port;
		// Binding and then closing a socket yields a local port with nothing listening, so the
		// connection is refused and the downloader reports STATE_SOCKETERROR.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		UrlDownloader refused = new UrlDownloaderMemory("http://127.0.0.1:" + port + "/", 2000, null, null, null);
		assertEquals(UrlDownloader.STATE_SOCKETERROR, finish(refused));
	}

	// Encodes a solid red ARGB_8888 bitmap of the given size as PNG bytes, for loadImage to
	// decode.
	private static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void loadImageUploadsDecodedPng() {
		byte[] image = png(8, 4);
		// The first load uploads at the PNG's own 8×4 size. The second asks for 16×16, and the
		// check on pixel (15,15) requires the red image to cover the whole requested area, not
		// just a corner of it.
		assertTrue(Utils.loadImage(image, image.length, 3, 8, 4));
		assertTrue(Utils.loadImage(image, image.length, 3, 16, 16));
		assertEquals(List.of(8, 16), List.of(s_uploads.get(0).getWidth(), s_uploads.get(1).getWidth()));
		assertEquals(Color.RED, s_uploads.get(1).getPixel(15, 15));
		// Bytes that are not an image return false and upload nothing, so the upload count stays
		// at 2.
		assertFalse(Utils.loadImage(new byte[] { 1, 2, 3 }, 3, 3, 8, 4));
		assertEquals(2, s_uploads.size());
	}

	@Test
	public void fontAtlasDrawsGlyphsInTheirCells() {
		DynamicFont font = new DynamicFont("monospace", 20, 128, 64);
		// Places 'W' in the cell whose top-left corner is at (32, 0) of the atlas.
		DynamicFont.Glyph glyph = font.addChar('W', 32, 0);
		assertTrue(glyph.m_advance > 0 && glyph.m_width > 0 && glyph.m_height > 0);
		assertEquals(0, glyph.m_xOffset);
		assertTrue(font.getMaxCharHeight() >= glyph.m_height);
		// The widest cell is derived from the tallest glyph by 1.25, rounded up. A max height of
		// 23 gives ceil(28.75) = 29.
		assertEquals((int) Math.ceil(font.getMaxCharHeight() * 1.25), font.getMaxCharWidth());
		assertTrue(font.getLineHeight() > 0 && font.getLineHeight() <= font.getMaxCharHeight() + 10);
		Rect bounds = new Rect();
		// Bounds for a string take the line height as their height and the glyph width (±1 px) as
		// their width.
		font.getGlyphBounds("W", bounds);
		assertEquals(font.getLineHeight(), bounds.height());
		assertEquals(glyph.m_width, bounds.width(), 1);

		// Reads the private atlas bitmap by reflection. It must be ALPHA_8, a single alpha
		// channel.
		Bitmap atlas = org.robolectric.util.ReflectionHelpers.getField(font, "m_texture");
		assertSame(Bitmap.Config.ALPHA_8, atlas.getConfig());
		int inCell = 0;
		int outside = 0;
		for (int x = 0; x < atlas.getWidth(); x++) {
			for (int y = 0; y < atlas.getHeight(); y++) {
				// The cell spans x from 32 to 32 + maxCharWidth - 1 and y from 0 to maxCharHeight
				// - 1. Any inked pixel outside it means the glyph was drawn in the wrong place or
				// spilled over.
				boolean cell = x >= 32 && x < 32 + font.getMaxCharWidth() && y < font.getMaxCharHeight();
				if (Color.alpha(atlas.getPixel(x, y)) != 0) {
					if (cell) inCell++; else outside++;
				}
			}
		}
		assertTrue(inCell > 0);
		assertEquals(0, outside);

		// Font names carrying the style words "bold" or "italic" must still produce glyphs with a
		// positive advance.
		assertTrue(new DynamicFont("sans bold", 20, 64, 64).addChar('A', 0, 0).m_advance > 0);
		assertTrue(new DynamicFont("serif italic", 20, 64, 64).addChar('A', 0, 0).m_advance > 0);
	}

	@Test
	public void stringsChangeCase() {
		// Non-ASCII letters such as Ü must change case too, not only ASCII.
		assertEquals("game über", StringUtils.toLowerUTF8("GAME ÜBER"));
		assertEquals("GAME ÜBER", StringUtils.toUpperUTF8("game über"));
	}

	@Test
	public void matrices() {
		float[] m = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		float[] identity = new float[9];
		Matrix.identity(identity);
		assertArrayEquals(Matrix.getIdentity(), identity, 0f);
		assertArrayEquals(new float[] { 1, 4, 7, 2, 5, 8, 3, 6, 9 }, Matrix.getTranspose(m), 0f);
		// Entry 0 is 1·1 + 2·4 + 3·7 = 30 and entry 1 is 1·2 + 2·5 + 3·8 = 36. This is the
		// row-by-column product of the 9-element arrays.
		assertArrayEquals(new float[] { 30, 36, 42, 66, 81, 96, 102, 126, 150 }, Matrix.multiply(m, m), 0f);
		assertArrayEquals(m, Matrix.multiply(Matrix.getIdentity(), m), 0f);

		float half = (float) (Math.PI / 2);
		// Each case turns one of the three orientation angles by a quarter turn. The 1e-6
		// tolerance absorbs the cosine of the float quarter turn, which is not exactly zero.
		assertArrayEquals(new float[] { 0, 1, 0, -1, 0, 0, 0, 0, 1 }, Matrix.getRotationMatrixFromOrientation(new float[] { half, 0, 0 }), 1e-6f);
		assertArrayEquals(new float[] { 1, 0, 0, 0, 0, 1, 0, -1, 0 }, Matrix.getRotationMatrixFromOrientation(new float[] { 0, half, 0 }), 1e-6f);
		assertArrayEquals(new float[] { 0, 0, 1, 0, 1, 0, -1, 0, 0 }, Matrix.getRotationMatrixFromOrientation(new float[] { 0, 0, half }), 1e-6f);

		// Orientation must have 3 elements and matrices 9. Sizes 2, 16 and 4 are rejected with
		// InvalidParameterException.
		assertThrows(InvalidParameterException.class, () -> Matrix.getRotationMatrixFromOrientation(new float[2]));
		assertThrows(InvalidParameterException.class, () -> Matrix.getTranspose(new float[16]));
		assertThrows(InvalidParameterException.class, () -> Matrix.identity(new float[4]));
		assertThrows(InvalidParameterException.class, () -> Matrix.multiply(m, new float[16]));
	}

	@Test
	public void traceLogsOnlyInDebugAndUiThreadRuns() throws Exception {
		// With debug off, trace must write nothing under a LorbezaSDK tag.
		Application.trace("level %d", 1);
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.tag.startsWith("LorbezaSDK")));
		s_debug = true;
		Application.trace("level %d", 2);
		ShadowLog.LogItem item = ShadowLog.getLogs().stream().filter(log -> log.tag.startsWith("LorbezaSDK")).findFirst().get();
		// The tag is "LorbezaSDK/" plus the caller's class file name and an optional ":line". The
		// message is the formatted string, logged at DEBUG level.
		assertTrue(item.tag, item.tag.matches("LorbezaSDK/\\w+\\.java(:\\d+)?"));
		assertEquals("level 2", item.msg);
		assertEquals(Log.DEBUG, item.type);

		final Thread[] ranOn = new Thread[1];
		// Posts from a worker thread. Robolectric's main looper is paused, so the runnable runs
		// only when the test idles the looper after join.
		Thread worker = new Thread(() -> Application.runInUiThread(() -> ranOn[0] = Thread.currentThread()));
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(Looper.getMainLooper().getThread(), ranOn[0]);
	}
}
