/*
 * Confirmation dialog that applies a clock offset found by the sync screen. It reads a passcode,
 * an offset in seconds and a timestamp from its arguments. On confirm it sends the negated offset
 * to the "message/set_offset" endpoint. On success it shifts the stored seed time and resets the
 * passcode countdown; in both outcomes it closes itself.
 */
package com.sina.merp.view.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.vdun.internal.bean.SeedInfo;

import java.util.TreeMap;

public class SyncClockDialogFragment extends DialogFragment {
    private TextView txtPassCoder;
    private Button btnOk;
    private String offset;
    private long time;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_sync_clock_dialog, container, false);
        txtPassCoder = (TextView) rootView.findViewById(R.id.passcode_txt);
        // The arguments must be present by the time the view is created. A missing bundle or
        // missing "offset" makes this method or the click handler throw.
        Bundle bd = getArguments();
        txtPassCoder.setText(bd.getString("code"));
        offset = bd.getString("offset");
        time = bd.getLong("time");
        btnOk = (Button) rootView.findViewById(R.id.sync_btn_confirm);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long curTime = System.currentTimeMillis();
                // offtime is in milliseconds: the time since the offset was measured plus the
                // offset itself. For example, 5000 ms elapsed with offset "-120" gives 5000 -
                // 120000 = -115000, so offTime sent to the server is 115 seconds.
                long offtime = (curTime - time) + Long.parseLong(offset) * 1000;
                long offTime = -offtime / 1000;
                TreeMap<String, String> map = new TreeMap<>();
                map.put("username", VDunController.getEmail(MerpApplication.getContext()));
                String strOff = String.valueOf(offTime);
                map.put("offset", strOff);
                // The network callbacks only post to mHandler, so the toast, seed update and
                // dismiss run on the handler's looper.
                new VDunNetController(MerpApplication.getContext()).sendRequest("message/set_offset", map, new VDunNetController.Callback() {
                    @Override
                    public void call(String result) {
                        try {

                            // The success message carries offtime in milliseconds, not the seconds
                            // value that was sent to the server.
                            mHandler.obtainMessage(MSG_MODIFY_SUCCESS, String.valueOf(offtime)).sendToTarget();

                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void callFailed(int status, String result) {
                        mHandler.obtainMessage(MSG_MODIFY_FAIL, null).sendToTarget();

                    }

                    @Override
                    public void calFinally() {

                    }
                });


            }
        });
        return rootView;
    }

    private final int MSG_MODIFY_SUCCESS = 1;
    private final int MSG_MODIFY_FAIL = 2;

    /**
     * Both outcomes dismiss the dialog. Only success touches the stored seed.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MODIFY_SUCCESS:
                    String offset = (String) msg.obj;
                    Toast.makeText(MerpApplication.getContext(), "时间校正成功", Toast.LENGTH_SHORT).show();
                    SeedInfo info = SeedInfo.getSeedInfo(MerpApplication.getContext());
                    // Adds the millisecond offtime to the seed's tokenTime and saves the result.
                    // The countdown reset then makes the displayed passcode follow the new time.
                    long timeOffset = info.tokenTime + Long.parseLong(offset);
                    SeedInfo.updateSeedTime(timeOffset, MerpApplication.getContext());
                    PasscodeRefresher.reSetCountdown();
                    dismiss();
                    break;
                case MSG_MODIFY_FAIL:
                    Toast.makeText(MerpApplication.getContext(), "时间校正失败", Toast.LENGTH_SHORT).show();
                    dismiss();
                    break;
                default:
                    break;
            }

            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the default frame and applies the PopupDialog theme before the dialog is
        // created.
        int style = STYLE_NO_FRAME, theme = R.style.PopupDialog;
        setStyle(style, theme);
    }
}
