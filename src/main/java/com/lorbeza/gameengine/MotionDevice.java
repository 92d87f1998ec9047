package com.lorbeza.gameengine;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;

/**
 * Wrapper class to the hardware motion sensors.<br>
 * Notifies the native layer of events received from the Android hardware.
 */
public class MotionDevice implements IMotionListener {
    /** Running state. */
    private boolean m_isRunning = false;
    /** Orientation support. */
    private OrientationSensor m_orientationSensor = null;
    /** Status of the orientation sensor. */
    private boolean m_orientationEnabled;


    /**
     * Constructor.
     *
     * @param activity Parent activity
     */
    public MotionDevice(Activity activity) {
        // The sensor is created only if a rotation vector sensor exists; otherwise every call
        // below becomes a no-op.
        SensorManager sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);

        if (RotationSensor.isAvailable(sensorManager)) {
            m_orientationSensor = new RotationSensor(activity, sensorManager);
            m_orientationSensor.setListener(this);
        }
    }

    /**
     * Checks if the motion device supports orientation.
     *
     * @return {@code true} if the motion device supports orientation
     */
    public final boolean hasOrientation() {
        // Reflects hardware availability only, not whether orientation is enabled or the sensor is
        // running.
        return m_orientationSensor != null;
    }

    /**
     * Notifies the native layer of a new orientation matrix reported by the hardware sensor.<br>
     * This is a NDK method and must be called in the JNI wrapper.
     *
     * @param m Orientation matrix
     */
    public native void notifyOrientationEvent(float[] m);

    /**
     * Notifies the native layer of a new orientation status reported by the hardware sensor.<br>
     * This is a NDK method and must be called in the JNI wrapper.
     *
     * @param isCalibrated {@code true} if hardware sensor is calibrated
     */
    public native void notifyOrientationStateEvent(boolean isCalibrated);

    /* (non-Javadoc)
     * @see com.lorbeza.gameengine.IMotionListener#onOrientationChanged(float[])
     */
    @Override
    public void onOrientationChanged(float[] m) {
        // Forwards the matrix array as received, with no copy.
        notifyOrientationEvent(m);
    }

    /* (non-Javadoc)
     * @see com.lorbeza.gameengine.IMotionListener#onOrientationStateChanged(boolean)
     */
    @Override
    public void onOrientationStateChanged(boolean isCalibrated) {
        notifyOrientationStateEvent(isCalibrated);
    }

    /**
     * Method to call in the activity's {@link Activity#onStart()} event.
     */
    public void onStart() {
        // Orientation starts off disabled, so nothing is activated here until
        // setOrientationEnabled(true) has been called.
        m_isRunning = true;

        // Activate the motion sensors
        if (m_orientationSensor != null && m_orientationEnabled) {
            // activate() throws IllegalStateException if no orientation mode has been set, so
            // setOrientationMode must come first.
            m_orientationSensor.activate();
        }
    }

    /**
     * Method to call in the activity's {@link Activity#onStop()} event.
     */
    public void onStop() {
        m_isRunning = false;

        // Deactivate the motion sensors
        if (m_orientationSensor != null) {
            // Deactivation ignores the enabled flag, so it also runs for a sensor that was never
            // activated.
            m_orientationSensor.deactivate();
        }
    }

    /**
     * Resets the orientation matrix with the current device orientation.
     */
    public void resetOrientation() {
        if (m_orientationSensor != null) {
            m_orientationSensor.resetOrientation();
        }
    }

    /**
     * Sets the reference matrix (a recentered matrix allowing for a relative orientation).
     *
     * @param m Reference matrix
     */
    public void setInitialRotation(float[] m) {
        if (m_orientationSensor != null) {
            m_orientationSensor.setInitialRotation(m);
        }
    }

    /**
     * Enables / disables the orientation support.
     *
     * @param isEnabled {@code true} to enable the orientation support
     */
    public void setOrientationEnabled(boolean isEnabled) {
        // The flag is always stored; while stopped it only takes effect at the next onStart().
        m_orientationEnabled = isEnabled;

        if (m_isRunning && m_orientationSensor != null) {
            if (m_orientationEnabled) {
                m_orientationSensor.activate();
            }
            else {
                m_orientationSensor.deactivate();
            }
        }
    }

    /**
     * Sets the orientation mode (used to determine how the matrix will be modified).
     *
     * @param mode Orientation mode (see {@link OrientationSensor} public constants)
     */
    public void setOrientationMode(int mode) {
        if (m_orientationSensor != null) {
            m_orientationSensor.setOrientationMode(mode);
        }
    }
}
