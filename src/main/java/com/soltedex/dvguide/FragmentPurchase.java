package com.soltedex.dvguide;

/**
 * The remove-ads purchase. Billing is a service that this app does not hold: only the preference
 * key of the purchase is here, and nothing in the app sets it.
 */
public class FragmentPurchase {
	public static final String REMOVE_ADS_PURCHASED = "remove_ads_purchased";
}
