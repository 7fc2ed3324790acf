/*
 * Update prompt created through onNewInstance, which puts the text, the download info and the
 * force flag into the arguments. onCreate reads these back into fields before onCreateView uses
 * them. In forced mode only a single download button is visible and the dialog cannot be
 * cancelled. In optional mode a download button and a cancel button are shown. Every dismissal
 * clears UpdateCheckRequest.isViewShow.
 */
package com.sina.merp.view.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.R;
import com.sina.merp.request.request.UpdateCheckRequest;
import com.sina.merp.view.widget.web.interfaces.forward.AI_UPDATE;

public class UpdateDialogFragment extends DialogFragment{
    Button btnOK;
    Button btnCancel;

    TextView txtInfo;
    String mInfo;
    String mDownInfo;

    RelativeLayout rl_unforce;
    RelativeLayout rl_force;

    /**
     * Literal backslash-n pairs in the info text become real line breaks. A null strInfo throws
     * here.
     */
    public static final UpdateDialogFragment onNewInstance(String strInfo,String strDown,boolean force){
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        Bundle bdl = new Bundle(3);
        bdl.putBoolean("bforce", force);
        String strInfo2 = strInfo.replace("\\n","\n");
        bdl.putString("info",strInfo2);
        bdl.putString("downInfo",strDown);

        fragment.setArguments(bdl);
        return fragment;
    }
    /**
     * True when the update is optional, the inverse of the "bforce" argument.
     */
    boolean mBmode;
    Button btnOKForce;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_update_dlg, container,
                false);

        rl_unforce = (RelativeLayout)rootView.findViewById(R.id.rl_unforce);
        rl_force = (RelativeLayout)rootView.findViewById(R.id.rl_force);
        btnOKForce = (Button) rootView.findViewById(R.id.btn_ok_update_dlg_force);

        txtInfo = (TextView) rootView.findViewById(R.id.txt_update_info);
        txtInfo.setText(mInfo);
        txtInfo.setMovementMethod(ScrollingMovementMethod.getInstance()); //设置可滚动

        btnOK = (Button) rootView.findViewById(R.id.btn_ok_update_dlg);
        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel_update_dlg);

        // Forced mode: only the force row is shown, and its button is the only way out of the
        // dialog.
        if (!mBmode){
            rl_unforce.setVisibility(View.GONE);
            rl_force.setVisibility(View.VISIBLE);

            btnOKForce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismissAllowingStateLoss avoids an exception if the activity state has
                    // already been saved. The download is started after the dismiss.
                    UpdateDialogFragment.this.dismissAllowingStateLoss();
                    new AI_UPDATE().download(mDownInfo);
                }
            });
        }else{
            rl_unforce.setVisibility(View.VISIBLE);
            rl_force.setVisibility(View.GONE);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpdateDialogFragment.this.dismissAllowingStateLoss();
                    new AI_UPDATE().download(mDownInfo);
                }
            });
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses only in optional mode. In forced mode its row is hidden anyway.
                if (mBmode){
                    UpdateDialogFragment.this.dismissAllowingStateLoss();
                }
            }
        });
        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = STYLE_NO_FRAME, theme = R.style.PopupDialog;
        setStyle(style, theme);

        mBmode = !getArguments().getBoolean("bforce");
        mInfo = getArguments().getString("info");
        mDownInfo = getArguments().getString("downInfo");

        // A forced update cannot be closed with back or an outside tap.
        setCancelable(mBmode);


    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether through a button or a cancel, so the update check may
        // show the prompt again.
        UpdateCheckRequest.isViewShow =false;
    }
}
