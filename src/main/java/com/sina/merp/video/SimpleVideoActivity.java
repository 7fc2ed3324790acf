/*
 * Shows a video in code-built views on a black frame. setRootView creates the VideoView and keeps
 * it in a field, and initWidget relies on that when it wires the listeners and starts playback.
 * Completion, playback errors and the back key all end through finishVideo, which stops playback
 * and leaves with a slide animation.
 */
package com.sina.merp.video;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.vdun.internal.utils.ToastUtils;

/**
 * 播放网页传来的视频：extra "videoId" 是视频地址，"title" 显示在上方。
 * Plays it with the platform's VideoView and closes when it ends or cannot be played.
 */
public class SimpleVideoActivity extends MerpActivity {

	private VideoView videoView;

	@Override
	public void setRootView() {
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);

		videoView = new VideoView(this);
		// WRAP_CONTENT height with CENTER gravity centres the video vertically on the black
		// background.
		root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		TextView titleView = new TextView(this);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(18);
		titleView.setPadding(24, 24, 24, 24);
		titleView.setText(getIntent().getStringExtra("title"));
		root.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		setContentView(root);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finishVideo();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				ToastUtils.show(MerpApplication.getContext(), "视频播放失败");
				finishVideo();
				// Returning true marks the error as handled, so the completion listener is not
				// called as well.
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videoId")));
		videoView.requestFocus();
		videoView.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records the resume with LockController and shows the lock screen unless it is already
		// up.
		LockController.markResume();
		if (!LockController.isLocking()) {
			LockController.showLock();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume does not restart playback, so the user resumes it through the MediaController.
		videoView.pause();
	}

	@Override
	public void onBackPressed() {
		// The default back handling is replaced so a back press gets the same stop and exit
		// animation.
		finishVideo();
	}

	private void finishVideo() {
		videoView.stopPlayback();
		finish();
		// This must follow finish() so the exit uses these slide animations.
		overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
	}
}
