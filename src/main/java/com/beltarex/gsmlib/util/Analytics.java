package com.beltarex.gsmlib.util;

import com.beltarex.gsmlib.app.MonitoringApplication;

public final class Analytics {
	
	public static void sendEvent(String category, String action, String label) {
		MonitoringApplication.getInstance().getAnalyticsTracker().a(new com.google.android.gms.analytics.b.a_2()
			.a(category)
			.b(action)
			.c(label)
			.a());
	}

	public static void sendCustomEvent(String gType, String gVer, String signalLevel, String networkType, String networkGroup) {
		// Values go to indexes 1 to 5 in parameter order, so reordering arguments changes which
		// index receives each value.
		MonitoringApplication.getInstance().getAnalyticsTracker().a(new com.google.android.gms.analytics.b.a_2()
			.a(1, gType)
			.a(2, gVer)
			.a(3, signalLevel)
			.a(4, networkType)
			.a(5, networkGroup)
			.a());
	}

	public static void sendScreenView(String screenName) {
		com.google.android.gms.analytics.Tracker tracker = MonitoringApplication.getInstance().getAnalyticsTracker();
		// The screen name is set on the tracker before the hit is sent.
		tracker.a(screenName);
		tracker.a(new com.google.android.gms.analytics.b.c().a());
	}
	
}
