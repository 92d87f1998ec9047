package com.lorbeza.gameengine;

/**
 * Listener of the motion sensors' events.
 */
public interface IMotionListener {
    /**
     * Called with each new orientation matrix.
     *
     * @param m Orientation matrix
     */
    public void onOrientationChanged(float[] m);

    /**
     * Called when the calibration state of the sensor changes.
     *
     * @param isCalibrated {@code true} if the sensor is calibrated
     */
    public void onOrientationStateChanged(boolean isCalibrated);
}
