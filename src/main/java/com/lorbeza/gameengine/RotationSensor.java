package com.lorbeza.gameengine;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.security.InvalidParameterException;

/**
 * Rotation vector sensor. The values are reported as a matrix.
 */
public class RotationSensor extends OrientationSensor {
    /** Number of samples required before starting the orientation. */
    private static final int INITIAL_SAMPLES = 60;
    /** Orientation mode not set. */
    private static final int ORIENTATION_MODE_NOTSET = -1;

    /** Calibration state. */
    private boolean m_isCalibrated;
    /** Base rotation matrix. */
    private float[] m_originMatrix;
    /** Current rotation matrix. */
    private float[] m_frameMatrix;
    /** Fixed corrective rotation relatively to the origin matrix. */
    private float[] m_offsetMatrix;
    /** Initial orientation mode. */
    private int m_orientationMode;
    /** Current rotation matrix reported by the hardware sensor (first rotation). */
    private float[] m_sensorMatrix;
    /** Number of samples received from the hardware sensor. */
    private int m_samples;


    /**
     * Constructor.
     *
     * @param activity Parent application activity
     * @param sensorManager Used to access the hardware sensors
     */
    public RotationSensor(Activity activity, SensorManager sensorManager) {
        super(activity, sensorManager);

        // All four matrices are 3x3 in the Matrix row-major layout.
        m_offsetMatrix = new float[Matrix.LENGTH];
        m_sensorMatrix = new float[Matrix.LENGTH];
        m_originMatrix = new float[Matrix.LENGTH];
        m_frameMatrix = new float[Matrix.LENGTH];

        m_samples = 0;
        m_isCalibrated = false;
        // NOTSET (-1) blocks activate() until a valid mode is given.
        m_orientationMode = ORIENTATION_MODE_NOTSET;

        // Reset the calibration matrix
        Matrix.identity(m_offsetMatrix);
    }

    /**
     * Checks if a rotation vector sensor is available on the device.
     *
     * @param sensorManager Used to access the hardware sensors
     * @return {@code true} if a rotation vector sensor is available
     */
    public static boolean isAvailable(SensorManager sensorManager) {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        return sensor != null;
    }

    /* (non-Javadoc)
     * @see com.lorbeza.gameengine.MotionSensor#activate()
     */
    @Override
    public void activate() throws IllegalStateException {
        // The mode decides how the first calibrated sample is treated, so it has to be known up
        // front.
        if (m_orientationMode == ORIENTATION_MODE_NOTSET) {
            throw new IllegalStateException("The Orientation Mode must be set before activating the sensor");
        }

        // Reset the sensor status
        m_isCalibrated = false;
        m_samples = 0;

        // Reset the matrices
        Matrix.identity(m_sensorMatrix);
        Matrix.identity(m_originMatrix);
        Matrix.identity(m_frameMatrix);

        // Register to the event listener
        Sensor sensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The listener is registered only after the matrices and the counter are reset, so the
        // first event starts a clean calibration.
        m_sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);

        // Message sent to the log
        Application.trace("RotationSensor: Activated");

        // Notify the listener
        notifyStateChanged(m_isCalibrated);
    }

    /* (non-Javadoc)
     * @see com.lorbeza.gameengine.MotionSensor#deactivate()
     */
    @Override
    public void deactivate() {
        Sensor sensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        m_sensorManager.unregisterListener(this, sensor);

        // Message sent to the log
        Application.trace("RotationSensor: Deactivated");

        // Reset the sensor status
        m_isCalibrated = false;
        m_samples = 0;

        // Notify the listener
        notifyStateChanged(m_isCalibrated);
    }

    /* (non-Javadoc)
     * @see com.lorbeza.gameengine.MotionSensor#onRotationVectorChanged(long, float[])
     */
    @Override
    protected void onRotationVectorChanged(long timestamp, float[] values) {
        // Convert the rotation vector to a rotation matrix
        SensorManager.getRotationMatrixFromVector(m_sensorMatrix, values);

        // The first 60 samples are consumed without notifying; only the 60th sets the origin and
        // goes on to report.
        if (!m_isCalibrated) {
            // Wait for INITIAL_SAMPLES before applying the rotation.
            m_samples++;

            // Equality rather than >= is intentional: after recalibration the counter is 59, so
            // the next sample makes it 60 again.
            if (m_samples == INITIAL_SAMPLES) {
                if (m_orientationMode == OrientationSensor.ORIENTATION_MODE_RELATIVE) {
                    // The first rotation matrix will define the frame origin
                    Application.trace("RotationSensor: Applying rotation for RELATIVE orientation mode");
                    takeSnapshot();
                }
                else {
                    // We don't need the frame origin
                    Application.trace("RotationSensor: Applying rotation for ABSOLUTE orientation mode");
                    Matrix.identity(m_originMatrix);
                }
            }
            else {
                // Samples 1 to 59 only update m_sensorMatrix and are not reported.
                return;
            }
        }

        if (m_orientationMode == OrientationSensor.ORIENTATION_MODE_RELATIVE) {
            // m_sensorMatrix: Rotation matrix reported by the sensor
            // m_originMatrix: Origin frame matrix (first measured rotation matrix)
            // m_offsetMatrix: Frame matrix corrected with the predefined (correction) matrix
            m_frameMatrix = Matrix.multiply(m_originMatrix, m_sensorMatrix);
            // The offset is applied last, on the left, so it acts as a fixed correction after the
            // relative rotation.
            m_frameMatrix = Matrix.multiply(m_offsetMatrix, m_frameMatrix);
            m_frameMatrix = applyScreenOrientation(m_frameMatrix);
        }
        else {
            // Android default matrix (magnetic north = 0)
            m_frameMatrix = Matrix.multiply(m_offsetMatrix, m_sensorMatrix);
            m_frameMatrix = applyScreenOrientation(m_frameMatrix);
        }

        // The listener receives a newly allocated array on each event, since multiply and remap
        // return fresh arrays.
        notifyOrientationChanged(m_frameMatrix);

        // The sensor is now calibrated since it has received the number of samples needed
        if (!m_isCalibrated) {
            m_isCalibrated = true;
            notifyStateChanged(m_isCalibrated);
        }
    }

    /* (non-Javadoc)
     * @see com.lorbeza.gameengine.OrientationSensor#resetOrientation()
     */
    @Override
    public void resetOrientation() {
        // Reset the frame matrix
        takeSnapshot();

        // In absolute mode the snapshot is taken but never used, because absolute frames skip
        // m_originMatrix.
        if (m_orientationMode == OrientationSensor.ORIENTATION_MODE_RELATIVE) {
            // In relative mode, re-calibrate the sensor (not needed in absolute mode)
            if (m_samples == INITIAL_SAMPLES) {
                // Dropping to 59 means the next sample reaches 60 and retakes the snapshot; below
                // 60, counting simply continues.
                m_samples--;
            }

            m_isCalibrated = false;
            notifyStateChanged(m_isCalibrated);
        }
    }

    /* (non-Javadoc)
     * @see com.lorbeza.gameengine.OrientationSensor#setInitialRotation(float[])
     */
    @Override
    public void setInitialRotation(float[] m) throws InvalidParameterException {
        // The input is copied, so later changes to the caller's array do not alter the offset.
        if (m.length != Matrix.LENGTH) {
            throw new InvalidParameterException(String.format("Invalid rotation matrix 3x3: size must be %d", Matrix.LENGTH));
        }

        // Set the new 'fixed' frame matrix
        System.arraycopy(m, 0, m_offsetMatrix, 0, m_offsetMatrix.length);
        Application.trace("RotationSensor: Initial rotation matrix set");
        Matrix.trace(m_offsetMatrix);

        // Reset the counter to 59 so the next sample re-runs the origin step with the new offset.
        if (m_samples == INITIAL_SAMPLES) {
            m_samples--;
        }

        // Re-calibrate the sensor
        m_isCalibrated = false;
        notifyStateChanged(m_isCalibrated);
    }

    /* (non-Javadoc)
     * @see com.lorbeza.gameengine.OrientationSensor#setOrientationMode(int)
     */
    @Override
    public void setOrientationMode(int mode) throws InvalidParameterException {
        // Only 0 (relative) and 1 (absolute) are valid; NOTSET cannot be set from outside.
        if (mode != OrientationSensor.ORIENTATION_MODE_ABSOLUTE && mode != OrientationSensor.ORIENTATION_MODE_RELATIVE) {
            throw new InvalidParameterException(String.format("Invalid orientation mode [%d]", mode));
        }

        // Setting the same mode again does nothing and does not recalibrate.
        if (mode != m_orientationMode) {
            // Change the orientation mode
            m_orientationMode = mode;

            if (m_samples == INITIAL_SAMPLES) {
                m_samples--;
            }

            // Re-calibrate the sensor
            m_isCalibrated = false;
            notifyStateChanged(m_isCalibrated);
        }
    }

    /**
     * Saves the frame coordinate system (relative axis), remapped to the screen orientation and transposed.
     */
    public void takeSnapshot() {
        // Uses the latest raw sample; if called before any event, this is the identity set in
        // activate().
        m_originMatrix = applyScreenOrientation(m_sensorMatrix);
        // Transposing inverts the rotation, so multiplying by it cancels the snapshot pose.
        m_originMatrix = Matrix.getTranspose(m_originMatrix);
    }
}
