/*
 * Holds the outcome of a banner request: the view to display, an error flag and text, and the
 * BannerAd. Its willAppear, didDisappear, rotation and dismiss calls are forwarded to that ad, and
 * each forward is skipped when the ad is null.
 */
package com.obderen.sdk;

import android.view.View;

public class BannerAdResult
{
	private View view;
	private boolean error;
	private String errorText;
	private BannerAd mBannerAd;
	
	/**
	 * The view stays null and the error flag false until set, as BannerAdHelper.getBannerAd does.
	 */
	public BannerAdResult(BannerAd bannerAd)
	{
		this.mBannerAd = bannerAd;
	}
	
	public BannerAdResult(BannerAd bannerAd, View v, boolean err, String errText) 
	{
		this.view = v;
		this.error = err;
		this.errorText = errText;
		this.mBannerAd = bannerAd;
	}

	public View getView() 
	{
		return view;
	}

	public void setView(View view) 
	{
		this.view = view;
	}

	public boolean hasError() 
	{
		return error;
	}

	public void setError(boolean error) 
	{
		this.error = error;
	}

	public String getErrorText() 
	{
		return errorText;
	}

	public void setErrorText(String errorText) 
	{
		this.errorText = errorText;
	}
	
	public void willRotateToInterfaceOrientation(int orientation, double duration)
    {
		if(mBannerAd != null)
			mBannerAd.willRotateToInterfaceOrientation(orientation, duration);
    }
    
    public void didDisappear()
    {
    	if(mBannerAd != null)
    		mBannerAd.didDisappear();
    }
    
    public void willAppear()
    {
    	if(mBannerAd != null)
    		mBannerAd.willAppear();
    }
    
    public void dismiss()
    {
    	if(mBannerAd != null)
    		mBannerAd.dismiss();
    }
}
