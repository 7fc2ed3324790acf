package com.sina.merp.sub_activity.scan;

import android.app.Activity;
import android.content.Intent;

import com.sina.merp.intent.ActivitySwitcher;
import com.dm.zbar.android.scanner.ZBarScannerActivity;

public class ScanController {
	
	public static void startScan(Activity activity) {
		Intent intent = new Intent(activity, ZBarScannerActivity.class);
		// 只扫描二维码
		intent.putExtra("SCAN_MODES", new int[] {64});
		// The request code identifies the scan result in the caller's onActivityResult.
		activity.startActivityForResult(intent, ActivitySwitcher.RequestCode.SCAN_WEB);
	}
}
