/*
 * Shows an app wall in a WebView, either as cached markup rendered against a base URL or by
 * loading a request URL, both read from intent extras. oneTimeSetup hands the extras to init,
 * which checks them and finishes the activity when offline, and then may turn on hardware
 * acceleration. getAdView creates the AppWallView and loads its content on the first call only.
 * Subclasses supply initUI and the placeholder that holds the view. The webView field stays null
 * until getAdView runs, so saving state, restoring state and isLoading depend on that call.
 */
package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/* default */ abstract class DisplayAppWallBase extends Activity
{

    protected static final String TAG = "obderen.DispAppWallBase";

    public static final String APP_WALL_URL_EXTRA = "com.obderen.sdk.APP_WALL_URL_EXTRA";
    public static final String APP_WALL_MARKUP_CACHE_EXTRA = "com.obderen.sdk.APP_WALL_MARKUP_CACHE_EXTRA";
    public static final String APP_WALL_ENABLE_HW_ACCEL_EXTRA = "com.obderen.sdk.APP_WALL_ENABLE_HW_ACCEL_EXTRA";
    public static final String APP_WALL_BASE_URL_EXTRA = "com.obderen.sdk.APP_WALL_BASE_URL_EXTRA";
    public static final String APP_WALL_CACHE_INDICATOR_ENABLED = "com.obderen.sdk.APP_WALL_CACHE_INDICATOR_ENABLED";
    
    private String baseUrl;
    private String landingPageCache;
    private String requestUrl;

    private ObderenAdView adView;
    private ObderenWebView webView;

    
    private void connectivityCheck()
    {
        if (!ConnectivityChecker.isConnected(this))
        {
            ObderenLogger.i(TAG, "No internet connection for AppWall display ... finishing()");
            this.finish();
        }
    }

    /**
     * Called the first time the activity class is create.
     * If tinkering with activity lifecycle events, then this method should be merged with onCreate().
     */
    protected void oneTimeSetup()
    {
        Intent intent = getIntent();

        // The presence of the markup extra picks the mode, so one content argument is always null
        // and init's both-supplied check cannot fire from here. An intent with neither a markup
        // value nor a URL value makes init throw.
        if (intent.hasExtra(APP_WALL_MARKUP_CACHE_EXTRA))
        {
            init(intent.getStringExtra(APP_WALL_BASE_URL_EXTRA),
                    intent.getStringExtra(APP_WALL_MARKUP_CACHE_EXTRA),
                    null);
        }
        else
        {
            init(intent.getStringExtra(APP_WALL_BASE_URL_EXTRA),
                    null,
                    intent.getStringExtra(APP_WALL_URL_EXTRA));
        }
        
        Window w = getWindow();
        // Acceleration is on by default when the extra is missing.
        if (intent.getBooleanExtra(APP_WALL_ENABLE_HW_ACCEL_EXTRA, true))
        {
            enableHardwareAccel(w);
        }
    }
    
    @SuppressLint("InlinedApi") public static void enableHardwareAccel(Window w)
    {
        // Enable hardware acceleration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	w.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        			WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            ObderenLogger.i(TAG, "Use hardware acceleration has been enabled for AppWall window");
        }
    }

    /**
    * Stores the base URL and either the cached markup or the request URL to display
    * @param baseUrl the base URL of the AppWall
    * @param landingPageCache the cached markup, or null
    * @param requestUrl the request URL, or null
    */
    private void init(String baseUrl, String landingPageCache, String requestUrl)
    {
        // Example: an intent carrying only the base URL passes both the check here and the
        // both-supplied check, but its null cache and null request URL make the third check throw.
        if (baseUrl == null) throw new IllegalStateException("Base URL must be supplied to init()");

        if (landingPageCache != null && requestUrl != null)
        {
            throw new IllegalStateException("Either landing page cache or request URL should be supplied, but not both");
        }
        if (landingPageCache == null && requestUrl == null)
        {
            throw new IllegalStateException("Landing page cache or request URL must be supplied");
        }
  
        // finish() only schedules the activity to close, so when offline the fields are still
        // stored and setup continues.
        connectivityCheck();
        
        this.baseUrl = baseUrl;
        this.landingPageCache = landingPageCache;
        this.requestUrl = requestUrl;
    }


    public ObderenAdView getAdView()
    {
        // Later calls return the same view without reloading it; the first call also sets webView.
        if (adView != null) return adView;
        
        adView = createAdView();
        
        webView = adView.getWebView();
        if (landingPageCache != null)
        {
            loadWebView(webView, landingPageCache, baseUrl);
        }
        else
        {
            loadWebView(webView, requestUrl);
        }
        
        return adView;
    }
    
    /**
     * The base URL lets relative links in the cached markup resolve against the app wall's
     * address.
     */
    public static void loadWebView(WebView webView, String landingPageCache, String baseUrl)
    {
        ObderenLogger.i(TAG, "Loading AppWall using cached markup");
        webView.loadDataWithBaseURL(baseUrl, landingPageCache, "text/html", "utf-8", null);
    }
    
    
    public static void loadWebView(WebView webView, String requestUrl)
    {
        ObderenLogger.i(TAG, "Loading AppWall using request URL: " + requestUrl);
        webView.loadUrl(requestUrl);
    }
    
    @SuppressLint("SetJavaScriptEnabled") private ObderenAdView createAdView()
    {
    	// Assigns the field as well as returning the view. The window is then set to fill its
    	// parent in both dimensions; the cast is needed because the attributes are held here as
    	// ViewGroup.LayoutParams.
    	adView = new AppWallView(this, baseUrl);
    	ViewGroup.LayoutParams params = getWindow().getAttributes();

		params.height = ViewGroup.LayoutParams.FILL_PARENT;
		params.width = ViewGroup.LayoutParams.FILL_PARENT;

		getWindow().setAttributes((WindowManager.LayoutParams) params);

		return adView;
    }


    
    /**
     * Subclasses need to implement this method.
     * It will be called from onCreate() or onConfigurationChanged()
     */
    protected abstract void initUI();
    
    /**
     * Subclasses need to implement this method. It should return the 
     * ViewGroup where this activity adds the webview.
     * @return a ViewGroup this activity uses to hold view
     */
    protected abstract ViewGroup getWebViewPlaceholder();


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// The WebView is detached from the old placeholder before initUI rebuilds the layout, and
    	// only when both the WebView and the placeholder exist.
    	if(webView != null && getWebViewPlaceholder() != null)
    		getWebViewPlaceholder().removeView(webView);
        ObderenLogger.d(TAG, "Reconfiguring .... ");
        super.onConfigurationChanged(newConfig);
        ObderenLogger.d(TAG, "Configuration Change");
        initUI();
    }

    
    @Override protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        ObderenLogger.d("com.obderen.sdk", "Saving WebView state");
        // Assumes getAdView has already run, since that is what sets webView.
        webView.saveState(outState);
    }

    
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        ObderenLogger.d("com.obderen.sdk", "Restoring WebView state");
        webView.restoreState(savedInstanceState);
    }

    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }


    /**
     * Returns true if this activity has a WebView that is still loading
     * @return true if the activity's web view is loading
     */
    public boolean isLoading()
    {
        // Reports false before getAdView has created the WebView.
        return webView == null ? false : webView.isLoading();
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }
    
    /**
     * A View for displaying the AppWall Ad
     */
    public static class AppWallView extends ObderenAdView
    {
        public AppWallView(Context context, String baseUrl)
        {
            super(context);
            
            ObderenWebView webView = getWebView();
            // The base URL is kept on the WebView itself. The settings turn caching off, turn
            // JavaScript on and give rendering high priority.
            webView.baseUrl = baseUrl;
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        }
    }
}
