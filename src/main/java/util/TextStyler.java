package util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class TextStyler {

    /** The text with its first occurrence of part in the colour resource. */
    public static SpannableStringBuilder highlight(Context context, String text, String part, int colorRes) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int start = text.indexOf(part);
        if (start >= 0) {
            builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorRes, null)),
                    start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
