/*
 * Plays the default notification sound, vibrates, or both, according to two stored preference
 * flags.
 */
package com.sina.merp.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.sina.merp.data.DataController;

/**
 * 各种需要通知信息的地方
 */
public class MessageTipSettingHelper {

	public static final String TIP_PLAY = "TIP_PLAY";
	public static final String TIP_VIBRATOR = "TIP_VIBRATOR";
	
	public static final int SET_NONE = 0;
	public static final int SET_PLAY = 1;
	
	/**
	 * 提醒设置 
	 * 
	 */
	public static void setMessageTip(Context context) {
		SharedPreferences data = DataController.getSharedPreferences(context);
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Sound needs the TIP_PLAY flag at SET_PLAY and the ringer in normal mode, so silent or
		// vibrate mode mutes it; a missing key reads as SET_NONE.
		if(data.getInt(TIP_PLAY, SET_NONE)==SET_PLAY && am.getRingerMode()==android.media.AudioManager.RINGER_MODE_NORMAL){
	        // 播放声音
	        play(context);
		} 
        // Vibration is checked on its own and ignores the ringer mode.
        if(data.getInt(TIP_VIBRATOR, SET_NONE)==SET_PLAY){
        	// 震动一下
        	vibrator(context);
        }
	}
	
	/**
	 * 播放声音
	 */
	public static void play(Context context) {
		// Uses the system default notification sound, not a custom one.
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(context, notification);
		r.play();
	}
	/**
	 * 震动设备
	 */
	public static void vibrator(Context context) {
		Vibrator v=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(100);
	}
	
	
}
