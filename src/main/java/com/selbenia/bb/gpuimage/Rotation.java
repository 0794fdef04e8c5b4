/*
 * The four quarter-turn rotations, from no rotation up to 270 degrees.
 */
package com.selbenia.bb.gpuimage;

public enum Rotation {
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270;
}
