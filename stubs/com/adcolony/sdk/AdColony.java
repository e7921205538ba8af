package com.adcolony.sdk;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the AdColony ad SDK, which is not served and not rebuilt here. It keeps the zones
 * configured and fills every request for one of them with an ad that plays at once.
 */
public class AdColony {
	private static final Set<String> sZones = new HashSet<String>();

	public static boolean configure(Activity activity, String appId, String... zoneIds) {
		sZones.addAll(Arrays.asList(zoneIds));
		return true;
	}

	public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
		if (!sZones.contains(zoneId))
			return false;
		listener.onRequestFilled(new AdColonyInterstitial(listener));
		return true;
	}
}
