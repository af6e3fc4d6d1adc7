/*
 * Sends Google Analytics hits through the tracker held by the MonitoringApplication singleton. It
 * sends category/action/label events, events carrying network and operator details in custom
 * dimensions 1 to 5, and screen views.
 */
package com.beltarex.gsmlib.util;

import com.beltarex.gsmlib.app.MonitoringApplication;

public final class Analytics {
	
	public static void sendEvent(String category, String action, String label) {
		MonitoringApplication.getInstance().getAnalyticsTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
			.setCategory(category)
			.setAction(action)
			.setLabel(label)
			.build());
	}

	public static void sendCustomEvent(String networkTypeFamily, String networkTypeName, String mcc, String mnc, String operatorName) {
		MonitoringApplication.getInstance().getAnalyticsTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
			.setCustomDimension(1, networkTypeFamily)
			.setCustomDimension(2, networkTypeName)
			.setCustomDimension(3, mcc)
			.setCustomDimension(4, mnc)
			.setCustomDimension(5, operatorName)
			.build());
	}

	public static void sendScreenView(String screenName) {
		com.google.android.gms.analytics.Tracker tracker = MonitoringApplication.getInstance().getAnalyticsTracker();
		// The screen name is set on the shared tracker, so it also applies to later hits sent
		// through that tracker until it is changed.
		tracker.setScreenName(screenName);
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}
	
}
