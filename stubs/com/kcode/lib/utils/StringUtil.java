// Stand-in for com.kcode.lib.utils.StringUtil (kcode utility library): coloured spans, time formatting, name filtering.
package com.kcode.lib.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtil {

    /** The text with characters [start, end) drawn in the given colour. */
    public static SpannableString getColorSpannable(int color, String text, int start, int end) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /** The time in milliseconds formatted with a SimpleDateFormat pattern. */
    public static String getFormatTime(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }

    /** The text with everything but letters, digits, white space, '.', '_' and '-' removed. */
    public static String getFilterString(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("[^\\p{L}\\p{N}\\s._-]", "").trim();
    }
}
