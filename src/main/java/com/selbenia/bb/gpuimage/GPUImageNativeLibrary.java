/*
 * Loads the native gpuimage-library when the class is initialised and exposes its two conversions
 * from YUV bytes to int pixels.
 */
package com.selbenia.bb.gpuimage;

public class GPUImageNativeLibrary {

    static {
        System.loadLibrary("gpuimage-library");
    }

    public static native void YUVtoRBGA(byte[] yuv, int width, int height, int[] out);

    public static native void YUVtoARBG(byte[] yuv, int width, int height, int[] out);

}
