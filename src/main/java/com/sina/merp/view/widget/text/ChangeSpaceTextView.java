package com.sina.merp.view.widget.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView whose letter spacing can be changed. */
public class ChangeSpaceTextView extends TextView {

    public ChangeSpaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpacing(float spacing) {
        setLetterSpacing(spacing);
    }
}
