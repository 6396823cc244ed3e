/*
 * Shows the app wall as a dimmed panel window: the ad view sits in a bordered box inside a padded
 * root, with a close button at the top right that finishes the activity. onCreate runs
 * oneTimeSetup, which lets the base class read the intent extras before getAdView creates and
 * loads the view, and then initUI positions it. The border takes the cache indicator color when
 * the intent's cache-indicator extra is true.
 */
package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * An Activity designed to display App Wall CrossPromo Ads
 *
 */
@SuppressLint("SetJavaScriptEnabled") public class DisplayAppWallActivity extends DisplayAppWallBase
{
    private static final int VIEW_ID_TOP_LEVEL = 1;
    private static final int VIEW_ID_WEBVIEW_PLACEHOLDER = 2;

    
    protected RelativeLayout webViewPlaceholder;
    private int borderColor;

    /** Called when the activity is first created. */
    @SuppressLint("InlinedApi") @Override protected void onCreate(Bundle savedInstanceState)
    {
    	// The panel theme is set before super.onCreate and before any content view, because a
    	// theme applied later does not restyle the window.
    	setTheme(android.R.style.Theme_Panel);
    	super.onCreate(savedInstanceState);
        
        oneTimeSetup();
        initUI();
    }
    

    @Override protected void oneTimeSetup()
    {
        // The base setup runs first because it stores the base URL and the markup or request URL
        // that getAdView loads below.
        super.oneTimeSetup();


        Intent intent = getIntent();
        borderColor = intent.getBooleanExtra(APP_WALL_CACHE_INDICATOR_ENABLED, false) ? DrawingUtils.CACHE_INDICATOR_COLOR : Color.BLACK;

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The dim amount only takes effect because FLAG_DIM_BEHIND is added below.
        params.dimAmount=0.625f;//1.0f dark
        getWindow().setAttributes(params); 
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        Bitmap closeButtonBitmap = DrawingUtils.createCloseButtonBitmap(this);
        // These hold the full bitmap size. A 40x40 bitmap gives 40px root padding and
        // -20px button margins. With no bitmap, both the padding and the offsets are 0.
        int closeButtonWidth  = closeButtonBitmap != null ? closeButtonBitmap.getWidth()  : 0;
        int closeButtonHeight = closeButtonBitmap != null ? closeButtonBitmap.getHeight() : 0;
        
        FrameLayout adRootView = new FrameLayout(this);
        adRootView.setId(VIEW_ID_TOP_LEVEL);
        adRootView.setBackgroundColor(Color.TRANSPARENT);
        adRootView.setClipChildren(false);
        adRootView.setClipToPadding(false);
        adRootView.setPadding(closeButtonWidth, closeButtonHeight, closeButtonWidth, closeButtonHeight);
        
        ObderenAdView view = getAdView();

        view.setId(VIEW_ID_WEBVIEW_PLACEHOLDER);
        view.setBackgroundColor(Color.WHITE);
        // The border drawable replaces the white background set just before, and the 1 px padding
        // lets it show as a frame.
        view.setBackgroundDrawable(DrawingUtils.createBorderDrawable(borderColor));
        view.setPadding(1, 1, 1, 1);
        
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.LEFT | Gravity.TOP;
        params2.setMargins(0, 0, 0, 0);
        
        ImageView closeButtonView = new ImageView(this);
        closeButtonView.setImageBitmap(closeButtonBitmap);
        closeButtonView.setPadding(0, 0, 0, 0);
        closeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView)
            {   finish(); }
        });
        
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params3.gravity = Gravity.RIGHT;
        // The half-size negative top and right margins push the button into the root's padding so
        // it overhangs the content area's top right corner. Clipping of children and padding is
        // off on the root, so the overhang still draws.
        params3.setMargins(0,  -(closeButtonHeight / 2), -(closeButtonWidth / 2), 0);
        
        setContentView(adRootView);
        adRootView.addView(view, params2);
        adRootView.addView(closeButtonView, params3);
    }


    @Override protected void initUI()
    {
        // After oneTimeSetup, the ad view already has the root as its parent, so the onCreate path
        // takes the else branch and only resets its layout params to wrap content.
        if(getAdView().getParent() == null)
        {
            webViewPlaceholder = (RelativeLayout)findViewById(VIEW_ID_WEBVIEW_PLACEHOLDER);
            getAdView().setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            webViewPlaceholder.addView(getAdView(), layoutParams);
        }
        else
        {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            getAdView().setLayoutParams(layoutParams);
        }
    }
    

    /**
     * Stays null unless initUI has taken its first branch; while it is null, the base class's
     * onConfigurationChanged skips removing the WebView.
     */
    @Override protected ViewGroup getWebViewPlaceholder()
    {
        return webViewPlaceholder;
    }


}
