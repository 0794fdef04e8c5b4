package com.selbenia.bb.gpuimage;

/**
 * Adds nothing to GPUImageFilter; it draws with the base filter's behaviour unchanged.
 */
public class GPUImageNoFilter extends GPUImageFilter {

}
