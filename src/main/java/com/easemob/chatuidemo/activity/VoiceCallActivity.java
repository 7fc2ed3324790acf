package com.easemob.chatuidemo.activity;

/**
 * The voice call screen (see CallActivity).
 */
public class VoiceCallActivity extends CallActivity {
    @Override
    protected String callName() {
        return "语音通话";
    }
}
