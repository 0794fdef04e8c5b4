/*
 * Maps an id to a two-level directory path built from its first eight hex digits.
 */
package com.selbenia.bb.utils;

public class PathUtils {

	/**
	 * 根据id生成路径 如111/222
	 * 
	 * @return String型路径
	 */
	public static String to(String uniqueIdentify) {
		// For "00001000…" the value is 4096; 4096 % 3849 = 247 and 4096 % 7130 = 4096, giving
		// "247/4096".
		String result = uniqueIdentify.substring(0, 8);
		int current = Integer.valueOf(result, 16);
		int mode1 = current % 3849;
		int mode2 = current % 7130;
		return mode1 + "/" + mode2;
	}
}
