/*
 * Callback that receives a tapped row's view and its position.
 */
package com.sina.merp.adapter;

import android.view.View;

public interface ItemClickListener {
    public void onItemClick(View view, int position);
}
