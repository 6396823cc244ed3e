package com.obderen.sdk;

/**
 * Class used for banner ads -- that is, ads that are meant 
 * to be shown in a separate view as part of an application's 
 * user interface flow. 
 */
public class BannerAd extends Ad {

	public static final String TAG= "BannerAd";
	
	/**
	 * Default size; callers may replace it before the ad is requested.
	 */
	public BannerAdSize bannerAdSize = BannerAdSize.SIZE_320x50;
	protected BannerView bannerAdView;
	
	private BannerAdHelper mBannerAdHelper;
	private boolean mIsPopup = false;

	/**
	 * @param isPopup Set this to true if want to use this ad instead in interstitial mode
	 */
	public BannerAd(boolean isPopup) {
		mIsPopup = isPopup;
	}

	/**
	 * Returns if you want to use this ad in interstitial mode
	 */
	public boolean isPopup() {
		return mIsPopup;
	}
	
	protected void setBannerAdHelper(BannerAdHelper helper) {
		mBannerAdHelper = helper;
	}
	
	protected BannerAdHelper getBannerAdHelper() {
		return mBannerAdHelper;
	}
	
	/**
	 * Call to indicate that this ad is being removed from the screen.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		if (mBannerAdHelper != null) {
			// Runs only when a helper is set; it calls super.didDisappear and then the helper's
			// didDisappear.
			didDisappear();
		}
	}

	@Override
	public void willAppear() {
		super.willAppear();
		if(mBannerAdHelper != null) {
			mBannerAdHelper.willAppear();
		}
	}
	
	@Override
	public void didDisappear() {
		super.didDisappear();
		if (mBannerAdHelper != null) {
			mBannerAdHelper.didDisappear();
		}
	}
	
	@Override
	public void willRotateToInterfaceOrientation(int interfaceOrientation, double duration) {
		super.willRotateToInterfaceOrientation(interfaceOrientation, duration);
		// Rotation is passed to the helper only once a banner view exists; super always sees it.
		if (bannerAdView != null) {
	    	getBannerAdHelper().willRotateToInterfaceOrientation(interfaceOrientation, duration);
    	}
	}

}
