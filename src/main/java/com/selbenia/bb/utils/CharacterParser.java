/*
 * Converts Chinese text to lower-case, toneless pinyin through pinyin4j, using one shared instance
 * whose output format is fixed in the constructor. getSpelling walks the text one char at a time,
 * looks up its readings and appends either the first reading or the char itself.
 */
package com.selbenia.bb.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音
 */
public class CharacterParser {

    private static CharacterParser characterParser = new CharacterParser();

    private HanyuPinyinOutputFormat format;

    private CharacterParser() {
        format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as the plain letter v, so the output contains only ASCII letters for
        // Chinese characters.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static CharacterParser getInstance() {
        return characterParser;
    }

    /**
     * Each Chinese character becomes its first reading in lower-case pinyin, other characters
     * stay as they are: "张a" gives "zhanga".
     */
    public String getSpelling(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            // pinyin4j returns null for a char that is not a Chinese character, which then falls
            // through to the else branch and is kept unchanged. A character with several readings
            // yields several strings, and only the first is used.
            String[] spellings = null;
            try {
                spellings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (spellings != null && spellings.length > 0) {
                builder.append(spellings[0]);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
