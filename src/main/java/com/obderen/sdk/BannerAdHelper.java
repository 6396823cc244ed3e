/*
 * Builds a banner ad view and keeps its HTML markup current. getBannerAd wraps a new BannerView in
 * a bordered layout, and loadAdData picks the markup from the constructor, then the shared static
 * cache, then an asynchronous cache refresh; the result is loaded into the ad's WebView. On a
 * cache miss, doRefreshCache passes this helper as the DataRequestDelegate, and
 * handleAdData(String) stores and renders the markup it receives. willAppear and didDisappear
 * start and stop a repeating refresh timer. getBannerAd must run before rotation or delegate
 * callbacks, because it creates adView and webView.
 */
package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obderen.clientapi.ObderenClientImpl;
import com.obderen.clientapi.GetAdsConfig;

import java.util.Timer;

public class BannerAdHelper implements BannerAdCacheMgr.DataRequestDelegate
{
    public static final String TAG = "obderen.BannerAdHelper";
    
    public static ViewGroup.LayoutParams clearParams = 
            new ViewGroup.LayoutParams(0, 0);
    
    /**
     * One cache manager is shared by every helper instance, so entries added or removed by one
     * helper are seen by all the others.
     */
    public static final BannerAdCacheMgr adCacheMgr = new BannerAdCacheMgr();
    
    Context mContext;
    private BannerAd bannerAd;
    protected GetAdsConfig getAdsConfig;
    protected ObderenClientImpl obderenClient;

    private String bannerAdUrl;
    ObderenAdView adView;
    ObderenWebView webView;
    ViewTreeObserver vto;
    String markup;         // Markup of the ad
    boolean mAdIsVisible = false;
    private static final long AD_ROTATE_TIME_MS = 30 * 1000;  //30 seconds
    public Runnable refreshAdView = new RefreshAdViewRunnable(this);
    private AdRequestBuilder bannerAdCache;
    private Timer mRefreshTimer;
    RefreshTimerTask refreshTimerTask;
    private final BannerAdHelper thisHelper = this; 
    
    private BannerAdCacheMgr.Tuple cacheData;
    private boolean cacheIndicatorEnabled = false;
    
    private int siteId;
    
    
    private static final int VIEW_ID_TOP_LEVEL = 1;
    private static final int VIEW_ID_WEBVIEW_PLACEHOLDER = 2;
    
    public BannerAdHelper(Context context, BannerAd myBannerAd, String markup)
    {
        this.markup = markup;
        bannerAd = myBannerAd;
        this.mContext = context;
        obderenClient = new ObderenClientImpl();
        
        // The ads config is built once from the size given at construction, for example adTypeId 5
        // for SIZE_320x50. A later size change by a cache hit or by setBannerAd does not rebuild
        // it, and downloadBannerMarkup uses this config.
        getAdsConfig = AdsConfigFactory.createAdsConfig(this.mContext, myBannerAd, myBannerAd.bannerAdSize.getAdTypeId());
    }

    public BannerAdHelper(Context context, BannerAd myBannerAd)
    {
    	this(context, myBannerAd, null);
    }

    public void setBannerAd(BannerAd bannerAd)
    {
        this.bannerAd = bannerAd;
    }
    
    /**
     * Returns a transparent root whose only child is the border RelativeLayout; getBannerAd reads
     * that child back by index 0 and adds the ad view to it. With disableBorder true, the border
     * layout fills the parent width instead of wrapping its content.
     */
    private FrameLayout createBannerLayout(Context context, boolean disableBorder)
    {
        int borderColor = cacheIndicatorEnabled ? DrawingUtils.CACHE_INDICATOR_COLOR : Color.BLACK;

        FrameLayout adRootView = new FrameLayout(context);
        adRootView.setId(VIEW_ID_TOP_LEVEL);
        adRootView.setBackgroundColor(Color.TRANSPARENT);
        adRootView.setClipChildren(false);
        adRootView.setClipToPadding(false);
        
        RelativeLayout borderLayout = new RelativeLayout(context); // used to draw border
        borderLayout.setId(VIEW_ID_WEBVIEW_PLACEHOLDER);
        borderLayout.setBackgroundDrawable(DrawingUtils.createBorderDrawable(borderColor));
        // The 1 px padding keeps the ad view off the edges, so the border drawable shows as a 1 px
        // frame.
        borderLayout.setPadding(1, 1, 1, 1);
        
        FrameLayout.LayoutParams borderLayoutParams = new FrameLayout.LayoutParams(
                disableBorder ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        borderLayoutParams.gravity = Gravity.CENTER;
        borderLayoutParams.setMargins(0, 0, 0, 0);
        
        adRootView.addView(borderLayout, borderLayoutParams);
        return adRootView;
    }
    
    @SuppressLint("NewApi")
	public BannerAdResult getBannerAd(BannerAdSize size, boolean isCacheRequest)
    {
        ObderenLogger.i(TAG, "Banner Size: " + size.getWidth() + " " + size.getHeight());
        
        BannerAdResult result = new BannerAdResult(bannerAd);
        
        // The view is sized from the requested size, not from bannerAd.bannerAdSize, which a cache
        // hit in loadAdData may replace afterwards.
        adView = new BannerView(mContext, size.getWidth(), size.getHeight());
        // Popup ads turn off exact-width forcing, and through createBannerLayout they also get a
        // border layout that fills the parent width.
        if(bannerAd.isPopup())
            adView.mForceExactWidth = false;
        
        bannerAd.bannerAdView = (BannerView)adView;
        webView = adView.getWebView();
        
        ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(
               ViewGroup.LayoutParams.WRAP_CONTENT,
               ViewGroup.LayoutParams.WRAP_CONTENT);
               

        boolean popup = bannerAd.isPopup();
        FrameLayout adLayout = createBannerLayout(mContext, popup);
        
        result.setView(adLayout);
        ViewGroup borderView = (ViewGroup)adLayout.getChildAt(0);
        borderView.addView(adView, rlp);
        
        
        try
        {
            // If this throws, the result still holds the layout but carries the error flag and
            // text, and no markup is loaded.
            loadAdData(isCacheRequest);
        }
        catch (Exception e)
        {
        	result.setError(true);
        	result.setErrorText("No banner ad available.");
        	return result;
		}
        // A cache hit in loadAdData may have turned the indicator on after the border was drawn.
        if (cacheIndicatorEnabled)
            borderView.setBackgroundDrawable(DrawingUtils.createBorderDrawable(DrawingUtils.CACHE_INDICATOR_COLOR));
        // Loads whichever markup loadAdData settled on; on a cache miss, markup from the refresh
        // arrives later through handleAdData(String).
        handleAdData(webView, markup);
        
        return result;
    }
    
    
    /**
     * Precedence is constructor markup, then cached data, then an asynchronous refresh. A cache
     * hit overwrites bannerAd.bannerAdSize with the cached size (y), takes its markup from x and
     * turns the cache indicator on if the caller enabled it.
     */
    private void loadAdData(boolean isCacheRequest)
    {
        // When constructor markup is used, cacheData is never set, so doRefreshCache removes no
        // cache entry for this helper.
        if (!(markup == null))    // this was set in the constructor
        {
            ObderenLogger.v(TAG, "loadAdData(): Markup provided, no need to download");
        }
        else
        {
            cacheData = getCacheData();
            
            if(cacheData != null)
            {
                ObderenLogger.i(TAG, "Using cached banner with size: " + cacheData.y);
                bannerAd.bannerAdSize = (BannerAdSize) cacheData.y;
                markup = (String) cacheData.x;
                
                cacheIndicatorEnabled = isCacheRequest;
            }
            else
            {
                ObderenLogger.i(TAG, "Not using cached banner data!");
                doRefreshCache();
            }
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled") public void handleAdData(WebView webView, String response)
    {
        if (webView == null)
        {
        	ObderenLogger.e(TAG, "initBannerAdUI() needs a webview");
        }
        else
        {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setPadding(0, 0, 0, 0);
            
            ObderenLogger.d(TAG, "Banner Ad Markup: " + response);
            
            webView.loadDataWithBaseURL(null, response, "text/html", "utf-8", null);
        }
    }
    
    public String getBannerAdUrl()
    {
        return bannerAdUrl;
    }
    
    public void setBannerAdUrl(String url)
    {
        bannerAdUrl = url;
    }
    
    private BannerAdCacheMgr.Tuple getCacheData()
    {
        BannerAdCacheMgr.Tuple data = null;
        if(adCacheMgr != null)
        {
            data = adCacheMgr.getCachedTuple(mContext, bannerAd.getAdParameters(), bannerAd.bannerAdSize, false);
        }
        return data;
    }
    
    protected void doRefreshCache()
    {
        try
        {
            // Only a cache hit in loadAdData sets cacheData; in that case the entry for the
            // current size is dropped before a new fetch is requested.
            if(cacheData != null)
                adCacheMgr.removeCache(bannerAd.bannerAdSize);
            // This helper is the delegate whose handleAdData(String) stores and renders the data.
            // Exceptions are only logged at debug level, so the caller gets no signal.
            adCacheMgr.cacheInterstitial(mContext, bannerAd.getAdParameters(), bannerAd.bannerAdSize, this);
        }
        catch (Exception e)
        {
        	ObderenLogger.d(TAG, "Exception refreshing cache: " + e.getMessage());
        }
    }
    
    
    public String downloadBannerMarkup()
    {
        // The network fetch must run off the main thread, so a main-thread call logs and returns
        // an empty string. A thread without a Looper gets null here, which differs from the main
        // looper, so that thread proceeds.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
        	ObderenLogger.e(TAG, "Called downloadBannerMarkup() from main thread. This has to happen in a background thread.");
            return "";
        }
        
        return obderenClient.getBannerMarkup(getAdsConfig);
    }
    
    public boolean isCacheIndicatorEnabled()
    {
        return cacheIndicatorEnabled;
    }
    
    public void willRotateToInterfaceOrientation(int orientation, double duration)
    {
        // Resets the ad view's scale, then posts the orientation work to the WebView so it runs on
        // the UI thread after the current pass. adView must already exist from getBannerAd.
        adView.setScaleSize(0);
        adView.getWebView().post(new OrientationChangeRunnable(this, orientation, duration));
    }
    
    public void willAppear()
    {
        startBannerRefresh();
    }

    public void didDisappear()
    {
        stopBannerRefresh();
    }
    
    public void startBannerRefresh()
    {
        // Popup ads never refresh. Stopping first makes repeated calls, such as several willAppear
        // events, leave only one timer running.
        if(bannerAd.isPopup() == false)
        {
            stopBannerRefresh();
            mRefreshTimer = new Timer();
            refreshTimerTask = new RefreshTimerTask(this, this);
            // AD_ROTATE_TIME_MS serves as both the delay and the period, so the first task runs 30
            // s after this call and then every 30 s on the timer's own thread.
            mRefreshTimer.schedule(refreshTimerTask, AD_ROTATE_TIME_MS, AD_ROTATE_TIME_MS);
        }
    }
    
    public void stopBannerRefresh()
    {
        // Both the task and the timer are cleared, so stopping twice, or before any start, does
        // nothing.
        if(refreshTimerTask != null)
        {
            refreshTimerTask.cancel();
            refreshTimerTask = null;
        }
        if (mRefreshTimer != null)
        {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }
    
    public AdCache getBannerAdCache()
    {
        return bannerAdCache;
    }

    public void setBannerAdCache(AdRequestBuilder adCache)
    {
        bannerAdCache = adCache;
    }
    
    @Override
    public void handleAdData(String adData)
    {
        // Storing the markup first keeps the field in step with what the WebView shows. webView
        // comes from getBannerAd, so a callback that arrives before it only logs an error.
        markup = adData;
        handleAdData(webView, adData);
    }

	public void setContext(Context context)  {
	  this.mContext = context;    
	}
    
}
