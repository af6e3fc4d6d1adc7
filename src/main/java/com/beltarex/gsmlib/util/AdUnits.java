package com.beltarex.gsmlib.util;

import java.util.HashMap;

/**
 * Contains Ad Unit IDs and market URLs per store.
 */
public class AdUnits {
	
	/**
	 * Markets that should have different App and Ad Unit IDs.
	 */
	public static enum Store {
		EGooglePlay,
		ESamsungApps,
		ESlideMe,
	}
	
	// Ad Unit IDs
    private static final HashMap<Store, String> adUnitIds = new HashMap<>();
	static {
		adUnitIds.put(Store.EGooglePlay, "YOUR_AD_UNIT_ID_1");
		// SlideMe shares the Google Play ad unit ID; only Samsung Apps has its own.
		adUnitIds.put(Store.ESlideMe, "YOUR_AD_UNIT_ID_1");
		adUnitIds.put(Store.ESamsungApps, "YOUR_AD_UNIT_ID_2");
	}

	// Market URLs
	private static final HashMap<Store, String> marketUrls = new HashMap<>();
	static {
		// The package name is appended directly, so each prefix must end exactly where the package
		// name begins.
		marketUrls.put(Store.EGooglePlay, "market://details?id=");
		// ESlideMe has no entry, so getMarketUrl returns null for it.
		marketUrls.put(Store.ESamsungApps, "samsungapps://ProductDetail/");
	}

    /**
     * Returns full market URL, e.g. market://details?id=com.mycompany.myapp or samsungapps://ProductDetail/com.mycompany.myapp,
     * or null for a store without a market URL.
     */
	public static String getMarketUrl(Store store, String packageName) {
		String url = marketUrls.get(store);
		// A null packageName is concatenated as the text "null".
		return (url == null) ? null : (url + packageName);
	}
	
}
