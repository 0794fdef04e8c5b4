package com.selbenia.bb.gpuimage;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Picks a filter by type. NORMAL is the only type and leaves the photo as it is.
 */
public class GPUImageFilterTools {

    public static GPUImageFilter chooseFilter(Context context, FilterType type) {
        return new GPUImageNoFilter();
    }

    public enum FilterType {
        NORMAL
    }
}
