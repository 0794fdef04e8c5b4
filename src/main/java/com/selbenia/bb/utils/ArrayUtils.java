package com.selbenia.bb.utils;

/**
 * 字节数组与十六进制字符串互转
 */
public class ArrayUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Two hex digits per byte, either case; "0a1f" gives {0x0a, 0x1f}.
     */
    public static byte[] hexToByte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Lower-case, two digits per byte.
     */
    public static String byteToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
