package com.easemob.chatuidemo.activity;

/**
 * The video call screen (see CallActivity).
 */
public class VideoCallActivity extends CallActivity {
    @Override
    protected String callName() {
        return "视频通话";
    }
}
