/*
 * Tests GameAudioManager, MotionDevice and HardwareProfiler against Robolectric's audio, sensor,
 * display, connectivity and settings shadows. What the engine would receive is recorded in one
 * shared list. Audio focus callbacks reach it through a shadow of GameAudioManager's static
 * methods, and orientation matrices and calibration states through a MotionDevice subclass.
 * Callbacks posted to the main looper appear only after idle drains it.
 */
package com.lorbeza.gameengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Device services; Robolectric's shadows stand for the device and the test plays the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTest.ShadowGameAudioManager.class)
public class DeviceTest {

	/** What reaches the engine. */
	static final List<Object> s_engine = new ArrayList<Object>();

	/**
	 * Replaces GameAudioManager's static focus callbacks so that each one appends a word to the
	 * list.
	 */
	@Implements(GameAudioManager.class)
	public static class ShadowGameAudioManager {
		@Implementation
		protected static void onAudioFocusLost() { s_engine.add("lost"); }
		@Implementation
		protected static void onAudioFocusGained() { s_engine.add("gained"); }
	}

	/**
	 * Records each matrix as a float array and each state change as a Boolean, in the order
	 * MotionDevice sends them.
	 */
	static class EngineMotionDevice extends MotionDevice {
		EngineMotionDevice(Activity activity) { super(activity); }
		@Override
		public void notifyOrientationEvent(float[] m) { s_engine.add(m); }
		@Override
		public void notifyOrientationStateEvent(boolean isCalibrated) { s_engine.add(isCalibrated); }
	}

	private GameActivity m_activity;

	@Before
	public void start() {
		s_engine.clear();
		m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/**
	 * Runs every task queued on the main looper, where the focus callbacks are posted.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void audioFocusIsRequestedReleasedAndFollowed() {
		AudioManager audio = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
		ShadowAudioManager shadow = shadowOf(audio);
		GameAudioManager manager = new GameAudioManager(m_activity);

		shadow.setIsMusicActive(true);
		assertTrue(manager.isSystemMusicPlaying());
		assertTrue(manager.requestAudioFocus());
		assertEquals(AudioManager.STREAM_MUSIC, shadow.getLastAudioFocusRequest().streamType);
		AudioManager.OnAudioFocusChangeListener listener = shadow.getLastAudioFocusRequest().listener;

		// Both losses collapse into one "lost", and none reaches the list before idle; the two
		// gains that follow give a single "gained".
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(s_engine.isEmpty());
		idle();
		assertEquals(List.of("lost"), s_engine);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle();
		assertEquals(List.of("lost", "gained"), s_engine);

		// Release is expected to abandon focus with the same listener that the request registered.
		assertTrue(manager.releaseAudioFocus());
		assertEquals(listener, shadow.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void refusedFocusAndGainWithoutLossSendNothing() {
		ShadowAudioManager shadow = shadowOf((AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE));
		GameAudioManager manager = new GameAudioManager(m_activity);
		// When the request is refused, later loss and gain events send nothing.
		shadow.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		assertFalse(manager.requestAudioFocus());
		shadow.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		shadow.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle();
		assertTrue(s_engine.isEmpty());
	}

	private ShadowSensorManager sensors() {
		return shadowOf((SensorManager) m_activity.getSystemService(Context.SENSOR_SERVICE));
	}

	private Sensor addRotationSensor() {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		sensors().addSensor(sensor);
		return sensor;
	}

	/** Sends the rotation vector (a quaternion's x, y, z) count times. */
	private void rotate(Sensor sensor, int count, float... vector) {
		for (int i = 0; i < count; i++) {
			sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, vector).build());
		}
	}

	/**
	 * Takes the element before the last, which is the matrix when the last event sent a matrix
	 * followed by the calibrated state true.
	 */
	private float[] lastMatrix() {
		return (float[]) s_engine.get(s_engine.size() - 2);
	}

	/**
	 * The 3×3 matrix that SensorManager derives from the same vector, used for the expected
	 * values.
	 */
	private static float[] sensorMatrix(float... vector) {
		float[] m = new float[9];
		SensorManager.getRotationMatrixFromVector(m, vector);
		return m;
	}

	@Test
	public void relativeOrientationCalibratesThenReportsFromTheOrigin() {
		Sensor sensor = addRotationSensor();
		MotionDevice device = new EngineMotionDevice(m_activity);
		assertTrue(device.hasOrientation());
		device.setOrientationMode(OrientationSensor.ORIENTATION_MODE_RELATIVE);
		device.setOrientationEnabled(true);
		device.onStart();
		assertTrue(sensors().getListeners().size() == 1);
		// onStart registers one listener and reports the uncalibrated state twice.
		assertEquals(List.of(false, false), s_engine);

		s_engine.clear();
		// Fifty-nine events send nothing; the sixtieth completes calibration and reports the
		// identity and then true, since in relative mode the same vector as the origin means no
		// rotation.
		rotate(sensor, 59, 0.3f, 0f, 0f);
		assertTrue(s_engine.isEmpty());
		rotate(sensor, 1, 0.3f, 0f, 0f);
		assertEquals(true, s_engine.get(1));
		assertArrayEquals(Matrix.getIdentity(), (float[]) s_engine.get(0), 1e-5f);
		rotate(sensor, 1, 0.3f, 0f, 0f);
		assertArrayEquals(Matrix.getIdentity(), (float[]) s_engine.get(2), 1e-5f);

		// A reset makes the next event the new origin.
		s_engine.clear();
		// Reset reports false, then the next event alone becomes the origin: the identity and then
		// true.
		device.resetOrientation();
		rotate(sensor, 1, 0f, 0.2f, 0f);
		assertEquals(List.of(false, s_engine.get(1), true), s_engine);
		assertArrayEquals(Matrix.getIdentity(), (float[]) s_engine.get(1), 1e-5f);

		device.onStop();
		assertTrue(sensors().getListeners().isEmpty());
	}

	@Test
	public void absoluteOrientationReportsTheSensorMatrixCorrectedAndRemapped() {
		Sensor sensor = addRotationSensor();
		MotionDevice device = new EngineMotionDevice(m_activity);
		device.onStart();
		device.setOrientationMode(OrientationSensor.ORIENTATION_MODE_ABSOLUTE);
		device.setOrientationEnabled(true);
		// In absolute mode, after sixty events, the report equals the sensor's own matrix.
		rotate(sensor, 60, 0f, 0f, 0.5f);
		assertArrayEquals(sensorMatrix(0f, 0f, 0.5f), lastMatrix(), 1e-5f);

		// The initial rotation is a fixed correction, applied from the next calibration on.
		float[] correction = Matrix.getRotationMatrixFromOrientation(new float[] { 0.4f, 0f, 0f });
		device.setInitialRotation(correction);
		// Setting the initial rotation is reported as false; one event then gives correction ×
		// sensor matrix, followed by true.
		assertEquals(false, s_engine.get(s_engine.size() - 1));
		rotate(sensor, 1, 0f, 0f, 0.5f);
		assertArrayEquals(Matrix.multiply(correction, sensorMatrix(0f, 0f, 0.5f)), lastMatrix(), 1e-5f);

		// With the display at 90 degrees the matrix is remapped with AXIS_Y and AXIS_MINUS_X, and
		// no state event follows, so the matrix is the last element.
		shadowOf(m_activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		rotate(sensor, 1, 0f, 0f, 0.5f);
		float[] expected = new float[9];
		SensorManager.remapCoordinateSystem(Matrix.multiply(correction, sensorMatrix(0f, 0f, 0.5f)),
				SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, expected);
		assertArrayEquals(expected, (float[]) s_engine.get(s_engine.size() - 1), 1e-5f);

		// Disabling unregisters the sensor listener.
		device.setOrientationEnabled(false);
		assertTrue(sensors().getListeners().isEmpty());
	}

	@Test
	public void orientationErrorsAndMissingSensor() {
		MotionDevice none = new EngineMotionDevice(m_activity);
		assertFalse(none.hasOrientation());
		// Without a sensor, even an out-of-range mode and a four-element rotation are ignored with
		// no error and no event.
		none.setOrientationMode(5);
		none.setOrientationEnabled(true);
		none.onStart();
		none.setInitialRotation(new float[4]);
		assertTrue(s_engine.isEmpty());

		addRotationSensor();
		MotionDevice device = new EngineMotionDevice(m_activity);
		device.setOrientationEnabled(true);
		// With a sensor, starting before a mode is set throws IllegalStateException, and mode 2
		// and a four-element rotation throw InvalidParameterException.
		assertThrows(IllegalStateException.class, device::onStart);
		assertThrows(InvalidParameterException.class, () -> device.setOrientationMode(2));
		assertThrows(InvalidParameterException.class, () -> device.setInitialRotation(new float[4]));
	}

	@Test
	public void hardwareProfileReadsTheDevice() {
		Settings.Secure.putString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		ShadowBuild.setModel("Model X");
		ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		HardwareProfiler profiler = new HardwareProfiler(m_activity);
		assertEquals("device-42", profiler.getDeviceId());
		assertEquals("Model X", profiler.getDeviceModel());
		assertEquals(Build.VERSION.RELEASE, profiler.getVersionTag());
		assertEquals(Build.VERSION.SDK_INT, profiler.getVersionCode());

		// A connected Wi-Fi wins over mobile; mobile is reported only when Wi-Fi is down; NONE
		// when both are down.
		String[] expected = { "WIFI", "MOBILE", "NONE" };
		NetworkInfo.State[][] states = {
				{ NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTED },
				{ NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED },
				{ NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED } };
		for (int i = 0; i < expected.length; i++) {
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, states[i][0]));
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, states[i][1]));
			assertEquals(expected[i], profiler.getNetworkType());
		}
		// A null activity fails at construction with NullPointerException.
		assertThrows(NullPointerException.class, () -> new HardwareProfiler(null));
	}
}
