/*
 * Emboss effect built on the 3x3 convolution filter, with the kernel weights scaled by one
 * intensity value that is kept so it can be applied again after initialisation.
 */
package com.selbenia.bb.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3ConvolutionFilter;

public class GPUImageEmbossFilter extends GPUImage3x3ConvolutionFilter {

    private float mIntensity;

    public GPUImageEmbossFilter() {
        this(1f);
    }

    public GPUImageEmbossFilter(float intensity) {
        mIntensity = intensity;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Applies the intensity stored by the constructor now that the parent has initialised.
        setIntensity(mIntensity);
    }

    public void setIntensity(float intensity) {
        mIntensity = intensity;
        // The weights always sum to 1, so flat areas keep their value; for example, intensity 1
        // gives rows -2,-1,0 then -1,1,1 then 0,1,2.
        setConvolutionKernel(new float[]{
                -2.0f * intensity, -intensity, 0.0f,
                -intensity, 1.0f, intensity,
                0.0f, intensity, 2.0f * intensity});
    }

    public float getIntensity() {
        return mIntensity;
    }

}
