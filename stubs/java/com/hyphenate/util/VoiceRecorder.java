// Stand-in for the Hyphenate (Easemob) chat SDK's VoiceRecorder: records a voice message with the
// device's MediaRecorder into the app's files and reports the level to a handler.
package com.hyphenate.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
    private final Handler handler;
    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private boolean recording;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    public String startRecording(Context context) {
        discardRecording();
        file = new File(context.getFilesDir(), "voice_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            return null;
        }
        recording = true;
        startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    MediaRecorder current = recorder;
                    if (current != null && handler != null) {
                        try {
                            handler.sendEmptyMessage(current.getMaxAmplitude() * 13 / 0x7FFF);
                        } catch (RuntimeException ignored) {
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
        return file.getAbsolutePath();
    }

    public void discardRecording() {
        stop();
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Stops and gives the length in seconds, or 0 when nothing was recorded.
     */
    public int stopRecoding() {
        if (!recording) {
            return 0;
        }
        int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
        stop();
        // A missing or empty file gives 0 in this stub, unlike the Hyphenate SDK, which returns
        // its invalid-file error code and deletes an empty file.
        return file != null && file.exists() && file.length() > 0 ? seconds : 0;
    }

    public boolean isRecording() {
        return recording;
    }

    public String getVoiceFilePath() {
        return file == null ? null : file.getAbsolutePath();
    }

    private void stop() {
        recording = false;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException ignored) {
            }
            recorder.release();
            recorder = null;
        }
    }
}
