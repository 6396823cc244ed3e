/*
 * A RelativeLayout that stacks an ObderenWebView under a progress overlay: a translucent black
 * LinearLayout with a 50×50 indeterminate spinner centred in it. Every constructor runs init,
 * which builds both children, hides the overlay and adds the web view first so the overlay draws
 * on top. showProgress and hideProgress toggle the overlay. Each measure pass resizes the overlay
 * to the web view's actual size, so it covers just the ad.
 */
package com.obderen.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ObderenAdView extends RelativeLayout {
	private static final String TAG = "obderen.ObderenAdView";
	
	protected Context mContext;
	public boolean mForceExactWidth = true;
	public boolean mForceExactHeight = false;
	protected ObderenWebView mObderenWebView;
	private LinearLayout mProgressLayout;
	private int mScaleSize = 0;

        
	public ObderenAdView(Context context) {
		super(context);
		init(context);
	}

	public ObderenAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ObderenAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void showProgress() {
		mProgressLayout.setVisibility(View.VISIBLE);
	}
	public void hideProgress() {
		mProgressLayout.setVisibility(View.GONE);
	}
	public ObderenWebView getWebView() {
		return mObderenWebView;
	}
	
	/**
	 * Called from init before the web view is registered and added. Subclasses can override it to
	 * supply their own ObderenWebView.
	 */
	protected void createWebView() {
		mObderenWebView = new ObderenWebView(mContext, this);	
	}
	
	public void init(Context context) {
		mContext = context;
		
		LayoutParams parentViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(parentViewParams);
		
		RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The overlay starts at zero size until onMeasure gives it the web view's dimensions.
		progressParams.width = 0;
		progressParams.height = 0;
		
		mProgressLayout = new LinearLayout(mContext);
		// An alpha of 192 out of 255 makes the overlay about 75% opaque.
		mProgressLayout.setBackgroundColor(Color.argb(192, 0, 0, 0));
		mProgressLayout.setGravity(Gravity.CENTER);
		
		ProgressBar progress = new ProgressBar(mContext);
		progress.setIndeterminate(true);
		LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(50, 50);
		progressLayoutParams.gravity = Gravity.CENTER;
		progress.setLayoutParams(progressLayoutParams);
		
		mProgressLayout.addView(progress);
		
		createWebView();
		mObderenWebView.setAdViewContainer(this);
		
		hideProgress();
		addView(mObderenWebView, webviewParams);
		addView(mProgressLayout, progressParams);
	}

        /**
         * Sizes are copied before super.onMeasure, so this measure pass already lays the overlay
         * out over the ad area.
         */
        @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mProgressLayout != null) {
            mProgressLayout.getLayoutParams().height = mObderenWebView.actualHeight;
            mProgressLayout.getLayoutParams().width = mObderenWebView.actualWidth;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	public void willRotateToInterfaceOrientation(int intOrientation, double duration) {
		
	}

	public int getScaleSize() {
		return mScaleSize;
	}
	public void setScaleSize(int scaleSize) {
		mScaleSize = scaleSize;
	}
}
