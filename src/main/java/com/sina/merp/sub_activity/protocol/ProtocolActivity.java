/*
 * Receives links opened through the app's custom scheme. onCreate strips the scheme prefix, keeps
 * the rest in lastUri for view intents, picks a next screen from what is already running, and
 * finishes in every branch. handle later consumes lastUri and passes it to QRFilter as a scan when
 * a lock code exists.
 */
package com.sina.merp.sub_activity.protocol;

import android.content.Intent;
import android.os.Bundle;

import com.sina.merp.AppManager;
import com.sina.merp.AppStart;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.data.DataController;
import com.sina.merp.flow.QRFilter;
import com.sina.merp.sub_activity.BindActivity;
import com.sina.merp.sub_activity.intro.IntroActivity;

public class ProtocolActivity extends MerpActivity {
	
	/**
	 * Shared between onCreate and handle; handle clears it after dispatch so each link is
	 * processed once.
	 */
	private static String lastUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		String action = intent.getAction();
		String uri = intent.getDataString().substring("examplevdun://".length());
		
		if (Intent.ACTION_VIEW.equals(action)) {
			lastUri = uri;
		}
		
		// With a bind or intro screen on top, the link is only stored and nothing is opened.
		if (MerpApplication.getContext() != null && AppManager.create()!= null && AppManager.create().topActivity() != null && (AppManager.create().topActivity() instanceof BindActivity || AppManager.create().topActivity() instanceof IntroActivity)) {
			finish();
		} else if (MerpApplication.getContext() != null && AppManager.create()!= null && AppManager.create().topActivity() != null) {
			String currentCode = DataController.getSharedPreferences(MerpApplication.getContext())
					.getString("LOCK_CODE", null);
			if (currentCode != null) {
				Intent tarIntent = new Intent(this,Entrance.class);
				startActivity(tarIntent);
				finish();
			} else {
				finish();
			}
		} else {
			Intent tarIntent = new Intent(this,AppStart.class);
			startActivity(tarIntent);
			finish();
		}
		
		super.onCreate(savedInstanceState);
	}
	
	public boolean handle() {
		String currentCode = DataController.getSharedPreferences(MerpApplication.getContext()).getString("LOCK_CODE", null);
		if (currentCode != null) {
			// With nothing stored, the intent's link is read again; any exception there makes
			// handle return false.
			if (lastUri == null) {
				try {
					Intent intent = getIntent();
					lastUri = intent.getDataString().substring("examplevdun://".length());
					if (lastUri == null) {
						return false;
					}
					
				} catch (Exception e) {
					return false;
				}
				
			}
			QRFilter.setQRType(QRFilter.QR_TYPE_SCAN);
			QRFilter.handle(lastUri);
			lastUri = null;
			return true;
		} 
		
		return false;
	}
}
