/*
 * Builds styled text by applying a text-appearance style to the first occurrence of each target
 * string. The constructor records start and end offsets for the targets it finds. getResult pairs
 * those offsets with styles by position and sets them as spans.
 */
package com.selbenia.bb.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;

import java.util.ArrayList;
import java.util.List;

public class TextViewFormat {

	private Context context;
	private String whole;
	private List<Integer> styleList;
	private List<Integer> startList;
	private List<Integer> endList;
	
	/**
	 * 
	 * @param context 上下文
	 * @param whole 文本信息
	 * @param targets 格式位目标
	 * @param styles 格式风格
	 */
	public TextViewFormat(Context context, String whole, List<String> targets, List<Integer> styles) {
		this.context = context;
		this.whole = whole;
		styleList = new ArrayList<Integer>();
		startList = new ArrayList<Integer>();
		endList = new ArrayList<Integer>();
		for (Integer style : styles) {
			styleList.add(style);
		}
		for (String target : targets) {
			// A missing target is skipped, which shifts later targets onto earlier styles; only
			// the first occurrence of a target is recorded.
			if (whole.contains(target)) {
				int start = whole.indexOf(target);
				int end = start + target.length();
				startList.add(start);
				endList.add(end);
			}
		}
	}
	
	public SpannableStringBuilder getResult() {
		SpannableStringBuilder builder = new SpannableStringBuilder(whole);
		// Spans are set only when the counts match: with styles [a, b] and only one target found,
		// the text comes back unstyled.
		if (styleList.size() == startList.size()) {
			for (int i = 0 ; i < styleList.size() ; i++) {
				// EXCLUSIVE_EXCLUSIVE means text inserted at either edge of a span does not take
				// on its style.
				builder.setSpan(new TextAppearanceSpan(context , styleList.get(i)),
						startList.get(i), endList.get(i),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}
}
