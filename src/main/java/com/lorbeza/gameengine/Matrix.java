package com.lorbeza.gameengine;

import java.security.InvalidParameterException;

/**
 * Matrix utility class. The matrices are internally represented as 1-dimensional float arrays with 3x3 coefficients
 * notation. M11 and M12 are in indices 0 and 1. M21 and M22 are in indices 3 and 4.
 */
public class Matrix {
    /** Matrix coefficients length. */
    public static int LENGTH = 9;

    /**
     * Returns the 3x3 identity matrix.
     *
     * @return The 3x3 identity matrix
     */
    public static float[] getIdentity() {
        // Row-major order: indices 0-2 are the first row, 3-5 the second, 6-8 the third.
        return new float[] { 1, 0, 0,  0, 1, 0,  0, 0, 1 };
    }

    /**
     * Returns the 3x3 rotation matrix from the specified orientation vector (xyz => yaw, pitch, roll).<br>
     * The sequence of rotations is yaw (around Z), pitch (around X) and roll (around Y).
     *
     * @param orientation Orientation vector
     * @return The 3x3 rotation matrix
     * @throws InvalidParameterException
     */
    public static float[] getRotationMatrixFromOrientation(float[] orientation) throws InvalidParameterException {
        // Only the first three elements are read, so a longer array is accepted and the extra
        // values are ignored.
        if (orientation.length < 3) {
            throw new InvalidParameterException("Invalid orientation vector, must have 3 floating-point elements (xyz)");
        }

        float[] matrixX = new float[LENGTH];
        float[] matrixY = new float[LENGTH];
        float[] matrixZ = new float[LENGTH];

        // Index 1 (pitch) drives the X rotation, index 2 (roll) the Y rotation and index 0 (yaw)
        // the Z rotation; the xyz slots do not map to the X, Y and Z axes.
        float xSin = (float)Math.sin(orientation[1]);
        float xCos = (float)Math.cos(orientation[1]);
        float ySin = (float)Math.sin(orientation[2]);
        float yCos = (float)Math.cos(orientation[2]);
        float zSin = (float)Math.sin(orientation[0]);
        float zCos = (float)Math.cos(orientation[0]);

        // X-axis rotation matrix (pitch)
        matrixX[0] = 1f;  matrixX[1] = 0f;    matrixX[2] = 0f;
        // With the sine on the upper-right side, a pitch of 90 degrees gives row 2 = (0, 0, 1) and
        // row 3 = (0, -1, 0).
        matrixX[3] = 0f;  matrixX[4] = xCos;  matrixX[5] = xSin;
        matrixX[6] = 0f;  matrixX[7] = -xSin; matrixX[8] = xCos;

        // Y-axis rotation matrix (roll)
        matrixY[0] = yCos;  matrixY[1] = 0f;  matrixY[2] = ySin;
        matrixY[3] = 0f;    matrixY[4] = 1f;  matrixY[5] = 0f;
        matrixY[6] = -ySin; matrixY[7] = 0f;  matrixY[8] = yCos;

        // Z-axis rotation matrix (yaw)
        matrixZ[0] = zCos;  matrixZ[1] = zSin; matrixZ[2] = 0f;
        matrixZ[3] = -zSin; matrixZ[4] = zCos; matrixZ[5] = 0f;
        matrixZ[6] = 0f;    matrixZ[7] = 0f;   matrixZ[8] = 1f;

        // Multiplication order matters: the result is Z * (X * Y), so swapping the operands yields
        // a different rotation for any two non-zero angles.
        return multiply(matrixZ, multiply(matrixX, matrixY));
    }

    /**
     * Returns the transpose of the specified matrix.
     *
     * @param m Matrix expressed as a 1-dimensional array
     * @return Transpose of the matrix
     * @throws InvalidParameterException
     */
    public static float[] getTranspose(float[] m) throws InvalidParameterException {
        // A transpose also serves as the inverse of a pure rotation matrix, which is how the
        // origin snapshot undoes the reference orientation.
        if (m.length != LENGTH) {
            throw new InvalidParameterException(String.format("Invalid matrix 3x3: size must be %d", LENGTH));
        }

        // Off-diagonal pairs swap (1<->3, 2<->6, 5<->7) while the diagonal 0, 4 and 8 stays in
        // place.
        return new float[] { m[0], m[3], m[6],  m[1], m[4], m[7],  m[2], m[5], m[8] };
    }

    /**
     * Transforms the matrix to the identity matrix.
     *
     * @param m Matrix to set as the identity matrix
     * @throws InvalidParameterException
     */
    public static void identity(float[] m) throws InvalidParameterException {
        // Fills the caller's array in place rather than allocating, so references held to the
        // array see the reset.
        if (m.length != LENGTH) {
            throw new InvalidParameterException(String.format("Invalid matrix 3x3: size must be %d", LENGTH));
        }

        m[0] = 1;  m[1] = 0;  m[2] = 0;
        m[3] = 0;  m[4] = 1;  m[5] = 0;
        m[6] = 0;  m[7] = 0;  m[8] = 1;
    }

    /**
     * Returns the product of two 3x3 matrices.
     *
     * @param m1 First matrix
     * @param m2 Second matrix
     * @return Product of the two matrices
     * @throws InvalidParameterException
     */
    public static float[] multiply(float[] m1, float[] m2) throws InvalidParameterException {
        // Both operands must hold exactly 9 values; a 16-element 4x4 array is rejected, not
        // truncated.
        if (m1.length != LENGTH || m2.length != LENGTH) {
            throw new InvalidParameterException(String.format("Invalid matrix 3x3: size must be %d", LENGTH));
        }

        // A fresh array is written so m1 or m2 may be the caller's target without being
        // overwritten mid-computation.
        float[] m = new float[LENGTH];

        // Line 1
        m[0] = m1[0] * m2[0] + m1[1] * m2[3] + m1[2] * m2[6];
        m[1] = m1[0] * m2[1] + m1[1] * m2[4] + m1[2] * m2[7];
        m[2] = m1[0] * m2[2] + m1[1] * m2[5] + m1[2] * m2[8];

        // Line 2
        m[3] = m1[3] * m2[0] + m1[4] * m2[3] + m1[5] * m2[6];
        m[4] = m1[3] * m2[1] + m1[4] * m2[4] + m1[5] * m2[7];
        m[5] = m1[3] * m2[2] + m1[4] * m2[5] + m1[5] * m2[8];

        // Line 3
        m[6] = m1[6] * m2[0] + m1[7] * m2[3] + m1[8] * m2[6];
        m[7] = m1[6] * m2[1] + m1[7] * m2[4] + m1[8] * m2[7];
        m[8] = m1[6] * m2[2] + m1[7] * m2[5] + m1[8] * m2[8];

        return m;
    }

    /**
     * Logs the specified matrix in the console.
     *
     * @param matrix Matrix to log in the console
     * @throws InvalidParameterException
     */
    static void trace(float[] matrix) throws InvalidParameterException {
        if (matrix.length != LENGTH) {
            throw new InvalidParameterException(String.format("Invalid matrix 3x3: size must be %d", LENGTH));
        }

        // Values are rounded to two decimals, so small differences near zero do not show in the
        // log.
        Application.trace("m11(%.2f) m12(%.2f) m13(%.2f)", matrix[0], matrix[1], matrix[2]);
        Application.trace("m21(%.2f) m22(%.2f) m23(%.2f)", matrix[3], matrix[4], matrix[5]);
        Application.trace("m31(%.2f) m32(%.2f) m33(%.2f)", matrix[6], matrix[7], matrix[8]);
    }
}
