/*
 * Draws the 27 section letters evenly down its height. On touch it maps the finger's y position to
 * a letter and scrolls the attached ListView to the first item of that section. setListView must
 * be called first; until then touches are consumed but scroll nothing. The target position comes
 * from the adapter's own SectionIndexer, matched by label, so letters the adapter does not list do
 * nothing.
 */
package com.easemob.chatuidemo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The letter bar beside a contact list: touching a letter scrolls the list to the first contact
 * under it, through the list adapter's SectionIndexer.
 */
public class Sidebar extends View {
    /**
     * Array order fixes layout: letter i occupies the i-th equal slice of the view's height, with
     * "#" last.
     */
    private static final String[] SECTIONS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView listView;

    public Sidebar(Context context) {
        this(context, null);
    }

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = getHeight() / (float) SECTIONS.length;
        for (int i = 0; i < SECTIONS.length; i++) {
            // Each baseline sits a quarter step above the bottom of its slice. For height 540 the
            // step is 20, so "A" is drawn at y = 15 and "#" at y = 535.
            canvas.drawText(SECTIONS[i], getWidth() / 2f, step * (i + 1) - step / 4, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN and MOVE both scroll, so dragging along the bar keeps following the finger.
        // Returning true on DOWN keeps the rest of the gesture coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                scrollTo(sectionAt(event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private String sectionAt(float y) {
        // Example: height 540 gives a step of 20, and y = 250 gives index 12, "M". Positions above
        // or below the view clamp to "A" or "#".
        int index = (int) (y / (getHeight() / (float) SECTIONS.length));
        return SECTIONS[Math.max(0, Math.min(SECTIONS.length - 1, index))];
    }

    private void scrollTo(String letter) {
        if (listView == null) {
            return;
        }
        Adapter adapter = listView.getAdapter();
        // A ListView with header views wraps its adapter, so it is unwrapped to reach the
        // SectionIndexer.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (!(adapter instanceof SectionIndexer)) {
            return;
        }
        SectionIndexer indexer = (SectionIndexer) adapter;
        Object[] sections = indexer.getSections();
        for (int i = 0; i < sections.length; i++) {
            // Matching uses equals, so the adapter's sections must be Strings equal to these
            // letters.
            if (letter.equals(sections[i])) {
                // The header count is added because the indexer's positions count only the wrapped
                // adapter's items.
                listView.setSelection(indexer.getPositionForSection(i) + listView.getHeaderViewsCount());
                return;
            }
        }
    }
}
