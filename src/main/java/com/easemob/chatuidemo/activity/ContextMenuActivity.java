/*
 * Builds the menu from two intent extras: the boolean "text" decides whether the copy entry comes
 * first, and "position" is passed back unchanged so the caller knows which message the choice is
 * for. The activity has no layout of its own; the dialog is its whole screen, and it finishes as
 * soon as an item is chosen or the dialog is cancelled.
 */
package com.easemob.chatuidemo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.sina.merp.basicactivity.MerpActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The long-press menu of a chat message: copy (text messages only), delete and forward. It
 * returns ChatHistoryActivity.RESULT_CODE_COPY, _DELETE or _FORWARD with the message's "position";
 * dismissing it returns RESULT_CANCELED.
 */
public class ContextMenuActivity extends MerpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int position = getIntent().getIntExtra("position", -1);
        final List<String> labels = new ArrayList<String>();
        // codes runs parallel to labels, so the index the dialog reports maps straight to a result
        // code: with text set, index 0 is copy, 1 delete and 2 forward; without it, 0 is delete
        // and 1 forward.
        final List<Integer> codes = new ArrayList<Integer>();
        if (getIntent().getBooleanExtra("text", false)) {
            labels.add("复制");
            codes.add(ChatHistoryActivity.RESULT_CODE_COPY);
        }
        labels.add("删除");
        codes.add(ChatHistoryActivity.RESULT_CODE_DELETE);
        labels.add("转发");
        codes.add(ChatHistoryActivity.RESULT_CODE_FORWARD);
        new AlertDialog.Builder(this)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // position defaults to -1 when the extra was missing, and that value is
                        // passed back as it is.
                        setResult(codes.get(which), new Intent().putExtra("position", position));
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
