package com.sina.merp.view.widget.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** One digit of the one-time code, shown in a fixed-width face. */
public class LedTextView extends TextView {

    public LedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(android.graphics.Typeface.MONOSPACE);
    }

    public void setTimeViewText(String text) {
        setText(text);
    }

    public String getTimeViewText() {
        return getText().toString();
    }
}
