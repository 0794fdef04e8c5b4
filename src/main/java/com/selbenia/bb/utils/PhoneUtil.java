/*
 * Normalises a phone number to its last eleven characters and accepts it only as a 1, then a digit
 * from 1 to 9, then digits.
 */
package com.selbenia.bb.utils;

import java.util.regex.Pattern;

public class PhoneUtil {

	private static Pattern pattern = Pattern.compile("^1[1-9][0-9]*$");

	public static String convert(String phone) {
		if (phone == null)
			return null;
		phone = phone.trim();
		if (phone.length() < 11)
			return null;
		// Any prefix is dropped: "+86 13812345678" becomes "13812345678".
		phone = phone.substring(phone.length() - 11);
		if (phone.charAt(0) != '1')
			return null;
		if (!isPhone(phone))
			return null;
		return phone;
	}

	public static boolean isPhone(String phone) {
		return pattern.matcher(phone).find();
	}
}
