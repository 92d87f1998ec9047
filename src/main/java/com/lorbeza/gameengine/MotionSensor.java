package com.lorbeza.gameengine;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

/**
 * Common abstract class for the motion sensors.
 */
public abstract class MotionSensor implements SensorEventListener {
    /** Epsilon threshold. */
    protected static final float EPSILON = 1E-9f;

    /** Parent activity. */
    protected Activity m_activity;
    /** Callback listener. */
    protected IMotionListener m_listener;
    /** Used to access the hardware sensors. */
    protected SensorManager m_sensorManager;


    /**
     * Constructor.
     *
     * @param activity Parent activity
     * @param manager Used to access the hardware sensors
     */
    MotionSensor(Activity activity, SensorManager manager) {
        // Save the parameters
        m_activity = activity;
        // The listener is not stored here; setListener must be called before events can reach
        // anyone.
        m_sensorManager = manager;
    }

    /**
     * Activates the hardware sensor.
     *
     * @throws IllegalStateException
     */
    public abstract void activate() throws IllegalStateException;

    /**
     * Applies the screen orientation to the matrix (necessary for translating the sensor output to the device screen).
     *
     * @param R Matrix to re-map
     * @return The re-mapped matrix
     */
    protected float[] applyScreenOrientation(float[] R) {
        // The current display rotation is read on every call, so the remap follows the screen when
        // the device turns.
        Display display = m_activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        int x, y;

        // Each case picks which device axes become the new X and Y so the matrix matches the
        // rotated screen.
        switch (rotation) {
            case Surface.ROTATION_90:
                x = SensorManager.AXIS_Y;
                y = SensorManager.AXIS_MINUS_X;
                break;

            case Surface.ROTATION_270:
                x = SensorManager.AXIS_MINUS_Y;
                y = SensorManager.AXIS_X;
                break;

            case Surface.ROTATION_180:
                x = SensorManager.AXIS_MINUS_X;
                y = SensorManager.AXIS_MINUS_Y;
                break;

            // ROTATION_0 and any unknown value return the input array itself, not a copy.
            default:
                // Portrait screen orientation
                return R;
        }

        // Re-map to the screen orientation
        float[] matrix = new float[Matrix.LENGTH];
        SensorManager.remapCoordinateSystem(R, x, y, matrix);
        return matrix;
    }

    /**
     * Deactivates the hardware sensor.
     */
    public abstract void deactivate();

    /* (non-Javadoc)
     * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Method called when the accelerometer sensor value changes.
     *
     * @param timestamp The timestamp for the event
     * @param values The values of the sensor
     */
    protected void onAccelerationChanged(long timestamp, float[] values) {
    }

    /**
     * Method called when the gravity sensor value changes.
     *
     * @param timestamp The timestamp for the event
     * @param values The values of the sensor
     */
    protected void onGravityChanged(long timestamp, float[] values) {
    }

    /**
     * Method called when the gyroscope sensor value changes.
     *
     * @param timestamp The timestamp for the event
     * @param values The values of the sensor
     */
    protected void onGyroscopeChanged(long timestamp, float[] values) {
    }

    /**
     * Method called when the magnetic sensor value changes.
     *
     * @param timestamp The timestamp for the event
     * @param values The values of the sensor
     */
    protected void onMagneticChanged(long timestamp, float[] values) {
    }

    /**
     * Method called when the rotation vector sensor value changes.
     *
     * @param timestamp The timestamp for the event
     * @param values The values of the rotation vector sensor during the event
     */
    protected void onRotationVectorChanged(long timestamp, float[] values) {
    }

    /* (non-Javadoc)
     * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are dispatched by sensor type; unregistered or unknown types fall through and are
        // dropped.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
            {
                onAccelerationChanged(event.timestamp, event.values);
                break;
            }

            case Sensor.TYPE_GYROSCOPE:
            {
                onGyroscopeChanged(event.timestamp, event.values);
                break;
            }

            case Sensor.TYPE_GRAVITY:
            {
                onGravityChanged(event.timestamp, event.values);
                break;
            }

            case Sensor.TYPE_MAGNETIC_FIELD:
            {
                onMagneticChanged(event.timestamp, event.values);
                break;
            }

            case Sensor.TYPE_ROTATION_VECTOR:
            {
                onRotationVectorChanged(event.timestamp, event.values);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Sets the callback listener.
     *
     * @param listener Callback listener
     */
    public void setListener(IMotionListener listener) {
        m_listener = listener;
    }
}
