/*
 * Maps face keys written inside chat text to drawables and renders them. The static block fills
 * the key-to-drawable map and the face name list once at class load; getSmiledText scans text with
 * one regular expression and lays an image span over each known key; containsKey tells whether a
 * string is exactly a key. The names match FaceAdapter's items, which are resolved as drawable
 * names.
 */
package com.alnovia.yzx.tools;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.alnovia.yzx.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chat faces. Each face is a public static field named like its drawable (ee_1 to ee_40) that
 * holds the key sent in the text for it. A key is "[" and "]" around characters that hold
 * neither bracket, so the text from the last "[" to a "]" is always a whole key or no key.
 */
public class SmileUtils {
	/**
	 * Each key is what travels in the message text, so changing one changes how texts already sent
	 * are shown.
	 */
	public static final String ee_1 = "[:)]";
	public static final String ee_2 = "[:D]";
	public static final String ee_3 = "[;)]";
	public static final String ee_4 = "[:O]";
	public static final String ee_5 = "[:P]";
	public static final String ee_6 = "[B)]";
	public static final String ee_7 = "[:@]";
	public static final String ee_8 = "[:S]";
	public static final String ee_9 = "[:$]";
	public static final String ee_10 = "[:(]";
	public static final String ee_11 = "[T_T]";
	public static final String ee_12 = "[:|]";
	public static final String ee_13 = "[O:)]";
	public static final String ee_14 = "[>_<]";
	public static final String ee_15 = "[-_-]";
	public static final String ee_16 = "[:X]";
	public static final String ee_17 = "[^_^]";
	public static final String ee_18 = "[zzz]";
	public static final String ee_19 = "[@_@]";
	public static final String ee_20 = "[:*]";
	public static final String ee_21 = "[<3]";
	public static final String ee_22 = "[</3]";
	public static final String ee_23 = "[8)]";
	public static final String ee_24 = "[:/]";
	public static final String ee_25 = "[o_O]";
	public static final String ee_26 = "[^o^]";
	public static final String ee_27 = "[=)]";
	public static final String ee_28 = "[XD]";
	public static final String ee_29 = "[:3]";
	public static final String ee_30 = "[>:(]";
	public static final String ee_31 = "[:'(]";
	public static final String ee_32 = "[*_*]";
	public static final String ee_33 = "[$_$]";
	public static final String ee_34 = "[~_~]";
	public static final String ee_35 = "[+_+]";
	public static final String ee_36 = "[=_=]";
	public static final String ee_37 = "[>.<]";
	public static final String ee_38 = "[u_u]";
	public static final String ee_39 = "[;P]";
	public static final String ee_40 = "[:v]";

	/**
	 * The 40 face names, ee_1 to ee_40, in order.
	 */
	public static final List<String> facelist;

	/**
	 * Key to the drawable that shows it.
	 */
	private static final Map<String, Integer> faces = new HashMap<String, Integer>();

	/**
	 * One or more non-bracket characters between "[" and "]". In "a[[:)]b" the try at index 1
	 * fails on the second "[", and the match is "[:)]" from index 2; "[]" never matches.
	 */
	private static final Pattern KEY = Pattern.compile("\\[[^\\[\\]]+\\]");

	static {
		// Keys and drawables are paired by hand here, while facelist is built separately from the
		// numbers 1 to 40, so a new face needs a drawable named in that pattern and the loop bound
		// raised.
		faces.put(ee_1, R.drawable.ee_1);
		faces.put(ee_2, R.drawable.ee_2);
		faces.put(ee_3, R.drawable.ee_3);
		faces.put(ee_4, R.drawable.ee_4);
		faces.put(ee_5, R.drawable.ee_5);
		faces.put(ee_6, R.drawable.ee_6);
		faces.put(ee_7, R.drawable.ee_7);
		faces.put(ee_8, R.drawable.ee_8);
		faces.put(ee_9, R.drawable.ee_9);
		faces.put(ee_10, R.drawable.ee_10);
		faces.put(ee_11, R.drawable.ee_11);
		faces.put(ee_12, R.drawable.ee_12);
		faces.put(ee_13, R.drawable.ee_13);
		faces.put(ee_14, R.drawable.ee_14);
		faces.put(ee_15, R.drawable.ee_15);
		faces.put(ee_16, R.drawable.ee_16);
		faces.put(ee_17, R.drawable.ee_17);
		faces.put(ee_18, R.drawable.ee_18);
		faces.put(ee_19, R.drawable.ee_19);
		faces.put(ee_20, R.drawable.ee_20);
		faces.put(ee_21, R.drawable.ee_21);
		faces.put(ee_22, R.drawable.ee_22);
		faces.put(ee_23, R.drawable.ee_23);
		faces.put(ee_24, R.drawable.ee_24);
		faces.put(ee_25, R.drawable.ee_25);
		faces.put(ee_26, R.drawable.ee_26);
		faces.put(ee_27, R.drawable.ee_27);
		faces.put(ee_28, R.drawable.ee_28);
		faces.put(ee_29, R.drawable.ee_29);
		faces.put(ee_30, R.drawable.ee_30);
		faces.put(ee_31, R.drawable.ee_31);
		faces.put(ee_32, R.drawable.ee_32);
		faces.put(ee_33, R.drawable.ee_33);
		faces.put(ee_34, R.drawable.ee_34);
		faces.put(ee_35, R.drawable.ee_35);
		faces.put(ee_36, R.drawable.ee_36);
		faces.put(ee_37, R.drawable.ee_37);
		faces.put(ee_38, R.drawable.ee_38);
		faces.put(ee_39, R.drawable.ee_39);
		faces.put(ee_40, R.drawable.ee_40);
		List<String> names = new ArrayList<String>();
		for (int i = 1; i <= 40; i++) {
			names.add("ee_" + i);
		}
		// Unmodifiable so every caller sees one fixed order; add or set throws
		// UnsupportedOperationException.
		facelist = Collections.unmodifiableList(names);
	}

	/**
	 * The text with every face key shown as its face. The characters stay the key, so
	 * toString() gives back the text as sent. Without a context the text comes back without
	 * faces.
	 */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		// Null text is treated as empty, so the result is never null.
		Spannable span = Spannable.Factory.getInstance().newSpannable(text == null ? "" : text);
		// An ImageSpan needs a context to load its drawable.
		if (context == null) {
			return span;
		}
		Matcher m = KEY.matcher(span);
		// Each find resumes at the end of the previous match, so adjacent keys "[:)][:D]" match as
		// 0 to 4 and then 4 to 8.
		while (m.find()) {
			Integer id = faces.get(m.group());
			// Bracketed text that is not a key, such as "[abc]", gets no span and shows as typed.
			if (id != null) {
				// Exclusive at both ends, so text inserted right before or after a face does not
				// join its span.
				span.setSpan(new ImageSpan(context, id), m.start(), m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}

	/**
	 * True only for the exact key with its brackets: "[:)]" yes, ":)" no.
	 */
	public static boolean containsKey(String key) {
		return faces.containsKey(key);
	}
}
