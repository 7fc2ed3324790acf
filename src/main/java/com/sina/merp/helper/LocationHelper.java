/*
 * Keeps the newest known device position in a process-wide singleton. startLocation seeds it from
 * each enabled provider's last known fix and asks every one of them for a single fresh fix,
 * delivered through the listener on the main looper. update keeps a fix only if it is at least as
 * new as the stored one. Until a fix arrives, latitude and longitude read 0 and getCurTime gives
 * "".
 */
package com.sina.merp.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.sina.merp.MerpApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The device's position from the platform LocationManager. startLocation takes the last known
 * fix at once and asks each enabled provider for one fresh fix; the getters give the newest.
 */
public class LocationHelper {

	private static LocationHelper instance;

	private double latitude = 0;
	private double longitude = 0;
	private long time = 0;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			update(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private LocationHelper() {
	}

	public static synchronized LocationHelper getInstance() {
		if (instance == null) {
			instance = new LocationHelper();
		}
		return instance;
	}

	public void startLocation() {
		LocationManager manager = (LocationManager) MerpApplication.getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return;
		}
		try {
			// getProviders(true) lists only enabled providers, so with location turned off nothing
			// is requested.
			for (String provider : manager.getProviders(true)) {
				update(manager.getLastKnownLocation(provider));
				// A single update avoids keeping a listener registered; each call to startLocation
				// requests one fix again.
				manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	private synchronized void update(Location location) {
		// Null last-known fixes are skipped, and an older fix that arrives late cannot overwrite a
		// newer one; one with an equal time replaces it.
		if (location != null && location.getTime() >= time) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			time = location.getTime();
		}
	}

	public synchronized double getLatitude() {
		return latitude;
	}

	public synchronized double getLongitude() {
		return longitude;
	}

	/**
	 * The time of the newest fix as "yyyy-MM-dd HH:mm:ss", or "" before any fix.
	 */
	public synchronized String getCurTime() {
		if (time == 0) {
			return "";
		}
		// The format uses the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
	}
}
