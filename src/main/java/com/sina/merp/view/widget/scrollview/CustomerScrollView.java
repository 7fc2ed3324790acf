package com.sina.merp.view.widget.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** The scroll view of the app catalogue. */
public class CustomerScrollView extends ScrollView {

    public CustomerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
