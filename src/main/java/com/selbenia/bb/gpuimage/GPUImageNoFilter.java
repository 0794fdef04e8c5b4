/*
 * A pass-through filter that inherits GPUImageFilter unchanged, so it draws images without any
 * effect.
 */
package com.selbenia.bb.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageNoFilter extends GPUImageFilter {

}
