/*
 * Keeps one process-wide list of activities so a group of screens can be finished together:
 * callers push each activity as it opens, and popAllActivity finishes the whole list and empties
 * it.
 */
package com.selbenia.bb.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录一组页面，以便一起关闭
 */
public class ActivityUtils {

    private static ActivityUtils activityUtils = new ActivityUtils();

    private List<Activity> activityList = new ArrayList<>();

    private ActivityUtils() {
    }

    public static ActivityUtils getInstance() {
        return activityUtils;
    }

    /**
     * Duplicates are kept, so an activity pushed twice is finished twice.
     */
    public void pushOneActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * Finishes every pushed activity, already finished ones included, then forgets them all.
     */
    public void popAllActivity() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }
}
