package com.adcolony.sdk;

/** Stand-in for the AdColony SDK's listener of an interstitial ad. */
public abstract class AdColonyInterstitialListener {
	public abstract void onRequestFilled(AdColonyInterstitial ad);

	public void onOpened(AdColonyInterstitial ad) {
	}
}
