/*
 * Hands account details to the caller when started with a URI of one specific scheme, and refuses
 * otherwise. On a match it returns RESULT_OK with the stored email, the current time in
 * milliseconds as a string, the MD5 hex digest of a fixed string, and the stored number id. Any
 * other scheme or missing data gives RESULT_CANCELED. It shows no layout and finishes at once.
 */
package com.sina.merp.sub_activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sina.merp.MerpApplication;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.vdun.utils.encry.MD5;

public class NewsAuthActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there is no intent, no result is set and finish is never reached.
        if(getIntent() != null){
            Uri uri = getIntent().getData();
            if(uri != null && "sinainternalc".equals(uri.getScheme())){
                Intent intent = new Intent();
                intent.putExtra("email", VDunController.getEmail(MerpApplication.getContext()));
                intent.putExtra("date", String.valueOf(System.currentTimeMillis()));
                intent.putExtra("validate", MD5.hexdigest("YOUR_VALIDATE_SECRET"));
                intent.putExtra("eno",CommonUtils.getShareNumId(MerpApplication.getContext()));
                setResult(Activity.RESULT_OK, intent);
            }else{
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
    }
}
