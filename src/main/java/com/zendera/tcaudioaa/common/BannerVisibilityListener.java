package com.zendera.tcaudioaa.common;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/**
 * AdListener implementation that shows or hides the given AdView depending on the ad events it receives.
 *
 */
public class BannerVisibilityListener extends AdListener {

	public static boolean adsEnabled = true;
	
	AdView adView;
	
	/**
	 * Constructor, registers the given adView to be hidden/displayed
	 * @param adView - The AdView to hide/display
	 */
	public BannerVisibilityListener(AdView adView) {
		this.adView = adView;
	}
	
	@Override
	public void onAdLoaded() {
		super.onAdLoaded();
		adView.setVisibility(AdView.VISIBLE);
	}
	@Override
	public void onAdFailedToLoad(int errorCode) {
		super.onAdFailedToLoad(errorCode);
		// A failed load hides the banner with GONE rather than INVISIBLE, so it also gives up its
		// layout space.
		adView.setVisibility(AdView.GONE);
	}
	@Override
	public void onAdOpened() {
		super.onAdOpened();
	}
	@Override
	public void onAdClosed() {
		super.onAdClosed();
		// Hidden here as well, after the superclass handler has run.
		adView.setVisibility(AdView.GONE);
	}
	@Override
	public void onAdLeftApplication() {
		super.onAdLeftApplication();
	}
}
