/*
 * Lets a GpsStatus listener work on API levels above 30 by wrapping it in a GnssStatus.Callback
 * that turns each GNSS event into the matching legacy event code. The listener-to-callback map
 * lets removal find the wrapper again. The latest satellite status and time to first fix are kept
 * so getGpsStatus can build a GpsStatus from them. Apps targeting above 30 fall through to the
 * base shadow.
 */
package com.example.hyl_yihe_simple_version;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Corrects the Robolectric host, not the app: Android keeps taking GpsStatus listeners from apps that
 * target API 30 or lower, and feeds them from the GNSS status, while Robolectric's shadow throws on every
 * API level above 30. Named in robolectric.properties; a test delivers events with simulateGnssStatus...
 */
@Implements(LocationManager.class)
public class ShadowLegacyGpsStatus extends ShadowLocationManager {
	/**
	 * Keyed by the app's listener so removeGpsStatusListener can unregister the same wrapper it
	 * registered.
	 */
	private final Map<GpsStatus.Listener, GnssStatus.Callback> legacyListeners = new HashMap<>();
	private GnssStatus lastStatus;
	/**
	 * Milliseconds to first fix; stays 0 until onFirstFix runs.
	 */
	private int ttff;

	/**
	 * Reads the target SDK of the app under test, not the API level the test runs on.
	 */
	private static boolean legacyApp() {
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= 30;
	}

	@Override
	@Implementation
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		if (!legacyApp()) {
			return super.addGpsStatusListener(listener);
		}
		GnssStatus.Callback callback = new GnssStatus.Callback() {
			@Override
			public void onStarted() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
			}

			@Override
			public void onStopped() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
			}

			@Override
			public void onFirstFix(int ttffMillis) {
				ttff = ttffMillis;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
			}

			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				lastStatus = status;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		};
		legacyListeners.put(listener, callback);
		// Runnable::run calls each callback directly on the thread that delivers the event, so the
		// listener hears it synchronously.
		return registerGnssStatusCallback(Runnable::run, callback);
	}

	@Override
	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		GnssStatus.Callback callback = legacyListeners.remove(listener);
		if (callback != null) {
			unregisterGnssStatusCallback(callback);
		} else if (!legacyApp()) {
			super.removeGpsStatusListener(listener);
		}
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		if (lastStatus == null) {
			// Before any satellite status has arrived the status is empty; both factories are
			// hidden methods of GpsStatus and are reached by reflection.
			return ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty");
		}
		return ReflectionHelpers.callStaticMethod(GpsStatus.class, "create",
				ClassParameter.from(GnssStatus.class, lastStatus), ClassParameter.from(int.class, ttff));
	}
}
