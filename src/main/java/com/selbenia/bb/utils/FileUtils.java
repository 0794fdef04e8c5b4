/*
 * Fixed directory paths for photo files under the external storage root, computed once at class
 * load; each ends with "/" so callers can append a file name directly.
 */
package com.selbenia.bb.utils;

import android.os.Environment;

public class FileUtils {
	
	public static final String MAX_PATH = Environment.getExternalStorageDirectory()
			+ "/zyy/bb/photos/max/";
	public static final String MIN_PATH = Environment.getExternalStorageDirectory()
			+ "/zyy/bb/photos/min/";
	public static final String AVATAR_PATH = Environment.getExternalStorageDirectory()
			+ "/zyy/bb/photos/ava/";
	public static final String DRAFT_PATH = Environment.getExternalStorageDirectory()
			+ "/zyy/bb/photos/draft/";
	public static final String TEMP_PATH = Environment.getExternalStorageDirectory()
			+ "/zyy/bb/photos/temp/";

}
