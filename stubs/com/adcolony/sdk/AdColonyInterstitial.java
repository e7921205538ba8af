package com.adcolony.sdk;

/** Stand-in for an AdColony interstitial ad: showing it plays it at once and spends it. */
public class AdColonyInterstitial {
	private final AdColonyInterstitialListener mListener;
	private boolean mExpired;

	AdColonyInterstitial(AdColonyInterstitialListener listener) {
		mListener = listener;
	}

	public boolean show() {
		if (mExpired)
			return false;
		mExpired = true;
		mListener.onOpened(this);
		return true;
	}

	public boolean isExpired() {
		return mExpired;
	}
}
