package com.lorbeza.gameengine;

import android.app.Activity;
import android.hardware.SensorManager;

/**
 * Abstract class for an orientation sensor.
 */
@SuppressWarnings("unused")
public abstract class OrientationSensor extends MotionSensor {
    /** Factor for transferring from nanosecond to second. */
    protected static final float NS2S = 1.0f / 1E9f;
    /** Absolute orientation mode (north = 0). */
    public final static int ORIENTATION_MODE_ABSOLUTE = 1;
    /** Relative orientation mode (reset to 0). */
    public final static int ORIENTATION_MODE_RELATIVE = 0;


    /**
     * Constructor.
     *
     * @param activity Parent activity
     * @param manager Used to access the hardware sensors
     */
    OrientationSensor(Activity activity, SensorManager manager) {
        // Orientation mode constants: 1 means absolute (north = 0), 0 means relative to a
        // snapshot.
        super(activity, manager);
    }

    /**
     * Notifies a new orientation matrix to the listener.
     *
     * @param orientation Orientation matrix
     */
    protected void notifyOrientationChanged(float[] orientation) {
        // Events arriving before a listener is set are discarded silently.
        if (m_listener != null) {
            m_listener.onOrientationChanged(orientation);
        }
    }

    /**
     * Notifies a new state to the listener.
     *
     * @param isCalibrated {@code true} if the sensor is calibrated
     */
    protected void notifyStateChanged(boolean isCalibrated) {
        // The calibration flag is forwarded only when a listener is present, so no state is queued
        // for later.
        if (m_listener != null) {
            m_listener.onOrientationStateChanged(isCalibrated);
        }
    }

    /**
     * Resets the orientation matrix with the current device orientation.
     */
    public abstract void resetOrientation();

    /**
     * Sets the reference matrix (a recentered matrix allowing for a relative orientation).
     *
     * @param m Reference matrix
     */
    public abstract void setInitialRotation(float[] m);

    /**
     * Sets the orientation mode (used to determine how the matrix will be modified).
     *
     * @param mode Orientation mode (see public constants)
     */
    public abstract void setOrientationMode(int mode);
}
