/*
 * Shows ad markup in a transparent WebView and routes its link clicks. ObderenWebViewClient sends
 * Google Play links to an ACTION_VIEW intent, lets same-host links load in place, and passes other
 * links to a hidden DSP web view whose DspWebViewClient follows redirects until it reaches Google
 * Play or else opens the finished URL with ACTION_VIEW. The loading flag is raised by every load
 * override and lowered when a page finishes or fails, and progress on the optional ObderenAdView
 * container is hidden at those points.
 */
package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Map;

public class ObderenWebView extends WebView {

	protected static final String TAG = "obderen.ObderenWebView";
	protected Context mContext;
	protected Activity mActivity;
	
	/**
	 * When both are above zero, onMeasure forces this exact size on the view.
	 */
	int actualWidth = 0;
	int actualHeight = 0;
	float lastScrollX = 0;
	ObderenWebView thisWebView = this;

	/**
	 * Optional; while null, showProgress and hideProgress do nothing.
	 */
	private ObderenAdView mAdViewContainer;
	
			
	String errorMessage = "An error occured taking you to Google Play. Please try again.";
	public boolean showErrorToast = true;
	public boolean openBrowserForOtherLinks = true;
	public boolean expectingMarketLink = true;
	
	/**
	 * Set true by each load override below and cleared through setLoading by the client when a
	 * page finishes or fails.
	 */
	protected boolean loading = false;
	
	protected String baseUrl = "";

	public ObderenWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ObderenWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Setting the container before init lets init's hideProgress reach it; the other two
	 * constructors leave it null.
	 */
	public ObderenWebView(Context context, ObderenAdView adViewContainer) {
		super(context);
		setAdViewContainer(adViewContainer);
		init(context);		
	}
	
	
	public void setAdViewContainer(ObderenAdView adViewContainer){
		mAdViewContainer = adViewContainer;
	}
	
	public void showProgress(){
		if(mAdViewContainer != null){
			mAdViewContainer.showProgress();
		}
	}
	
	public void hideProgress(){
		if(mAdViewContainer != null){
			mAdViewContainer.hideProgress();
		}		
	}
	
	/**
	 * Stores the context, keeps it as mActivity only when it is an Activity, and installs the
	 * client with its own DSP web view plus the touch listener.
	 */
	public void init(Context _context)
	{
		mContext = _context;
		
		this.setBackgroundColor(Color.TRANSPARENT);

		hideProgress();
		
		if (Activity.class.isInstance(mContext)) {
			mActivity = (Activity) mContext; 
		}

		ObderenWebViewClient vc = new ObderenWebViewClient(this);
		// Each ObderenWebView owns one hidden DSP web view, which follows redirects that leave the
		// ad's host.
		vc.setDspWebView(createDspWebView());
		setWebViewClient(vc);

		this.setOnTouchListener(new WebViewTouchListener(this));
		
	}

	final boolean isGooglePlayUrl(String url) {
		return url.startsWith("market://")  ||
			   url.startsWith("http://play.google.com") ||
			   url.startsWith("https://play.google.com");
	}


	public synchronized void setLoading(boolean loaded)
	{
		this.loading = loaded;
	}
	
	@Override
	public void loadData(String data, String mimeType, String encoding)
	{
		loading = true;
		super.loadData(data, mimeType, encoding);		
	}
	
	
	@Override
	public void loadDataWithBaseURL(String base, String data, String mimeType, String encoding, String historyUrl)
	{
		loading = true;
		super.loadDataWithBaseURL(base, data,mimeType, encoding, historyUrl);		
	}

	@Override
	public void loadUrl(String url, Map extraHeaders)
	{
		loading = true;
		super.loadUrl(url, extraHeaders);		
	}
	
	@Override
	public void loadUrl(String url)
	{
		loading = true;
		super.loadUrl(url);		
	}
	
	
	public boolean isLoading()
	{
		return loading;
	}
	
	/**
	 * Enforces the actual width and height on the web view once both are set.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if(actualWidth > 0 && actualHeight > 0)
		{
			// With actualWidth 320 and actualHeight 50 the view measures 320x50 whatever the
			// parent asks; if either is 0 the parent's specs are used.
			super.onMeasure(MeasureSpec.makeMeasureSpec(actualWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(actualHeight, MeasureSpec.EXACTLY));
		}		
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
    /**
     * JavaScript is enabled for pages loaded here, and the DspWebViewClient decides where each
     * redirect ends up.
     */
    @SuppressLint("SetJavaScriptEnabled")
	private WebView createDspWebView() {
        WebView wv = new WebView(getContext());
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        wv.setWebViewClient(new DspWebViewClient());
        return wv;
    }

	/**
	 * @hide
	 */
	public class ObderenWebViewClient extends WebViewClient {

		private final ObderenWebView wv;
		private WebView dspWv;
		/**
		 * Set each time a page finishes; shouldOverrideUrlLoading compares hosts against it, so
		 * before the first finished page every non-Play link takes the DSP path.
		 */
		private Uri initialPage;
		
		public ObderenWebViewClient(ObderenWebView obderenWebView) {
			super();
			this.wv = obderenWebView;
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
			ObderenLogger.d("obderen.ObderenWebView", "Loading resource: " + url);
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			ObderenLogger.i("obderen.ObderenWebView", "Error received loading URL: " +
					"code: " + errorCode + " description: " + description + " URL: " + failingUrl);
			wv.setLoading(false);

			// Handle the market:// link
			if(ObderenWebView.this.expectingMarketLink && failingUrl.startsWith("market://"))
			{
				// Treating the failure as a finished page clears progress and records the market
				// URL as initialPage; no toast is shown.
				ObderenLogger.w("obderen.ObderenWebView", "Got an error trying to load a URL, but it's a market link, so passing it to Google Play.");
				onPageFinished(view, failingUrl);
			}
			
			else
			{
			
				// Other failures get the optional toast and stop the activity's title-bar spinner
				// and the container's progress.
				if(ObderenWebView.this.showErrorToast) {
					Toast.makeText(ObderenWebView.this.mContext, ObderenWebView.this.errorMessage, Toast.LENGTH_LONG).show();
				}
				if (ObderenWebView.this.mActivity != null) {
					ObderenWebView.this.mActivity.setProgressBarIndeterminateVisibility(false);
				}
		        ObderenWebView.this.hideProgress();
		        
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean shouldOverride = true;
			if (ObderenWebView.this.isGooglePlayUrl(url)) {
				ObderenLogger.d("obderen.ObderenWebView", "Market:// Override: " +url);
				// If no app handles the intent the error is only logged, and the click is still
				// consumed because true is returned.
				try {
	        		Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
		            ObderenWebView.this.mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
		            ObderenLogger.e("obderen.ObderenWebView", "Unable to launch activity for: " + url +
		            "  Error: " + e.getMessage());
			    }
			} else {
				// Open redirects under the current domain in app, except click URLs.
			    // Load all other redirects in the hidden DSP web view.
				Uri uri = Uri.parse(url);
				// Returning false lets this view load same-host links; click URLs containing
				// "clickAd.jsp", links with no host and links before the first page finishes go to
				// the DSP path instead.
				if (uri.getHost() != null && initialPage != null && uri.getHost().equals(initialPage.getHost()) && !url.contains("clickAd.jsp")) {
					ObderenLogger.d("obderen.ObderenWebView", "Will suppress Override for: " + url);
					shouldOverride = false;
	        	} else {
	        		ObderenLogger.d("obderen.ObderenWebView", "Redirect Override: " + url);
	        		// An off-host link loads in the hidden DSP view only when allowed and the view
	        		// exists; otherwise it is dropped, since true is still returned.
	        		if (ObderenWebView.this.openBrowserForOtherLinks && dspWv != null) {
	        			dspWv.setVisibility(View.INVISIBLE);
	        			dspWv.loadUrl(url);
	        		} else {
		        		ObderenLogger.d("obderen.ObderenWebView", "Clicked non-market link. Not opening system browser for url: " + url);
	        		}
	        	}
	        }
			return shouldOverride;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			ObderenLogger.d("obderen.ObderenWebView", "Page finished: " + url);
			if (ObderenWebView.this.mActivity != null) {
				ObderenWebView.this.mActivity.setProgressBarIndeterminateVisibility(false);
			}
			
	        ObderenWebView.this.hideProgress();
	        
			wv.setLoading(false);
			// The finished URL's host becomes the one later same-host links must match.
			initialPage = Uri.parse(url);
			super.onPageFinished(view, url);
		}
		
		public WebView getDspWebView() {
			return dspWv;
		}
		
		public void setDspWebView(WebView dspWv) {
			this.dspWv = dspWv;
		}
	}

	public class DspWebViewClient extends WebViewClient {

	    /**
	     * Set once a Play URL is seen; nothing shown clears it, so after that no page finishing in
	     * this DSP view is handed off.
	     */
	    boolean reachedMarket = false;

		public DspWebViewClient() {
			super();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean shouldOverride = true;
			if (ObderenWebView.this.isGooglePlayUrl(url)) {
	            ObderenLogger.i("obderen.ObderenWebView", "DSP market:// Override: " + url);
	            try {
	                Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
	                ObderenWebView.this.mContext.startActivity(intent);
	            } catch (ActivityNotFoundException e) {
	                ObderenLogger.e("obderen.ObderenWebView", "Unable to launch activity for: " + url +
	                "  Error: " + e.getMessage());
	            }
	            reachedMarket = true;
			} else {
				ObderenLogger.d("obderen.ObderenWebView", "Will suppress DSP Override for: " + url);
	            // Non-Play redirects keep loading inside the DSP view.
	            shouldOverride = false;
			}
			return shouldOverride;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Each page that finishes before a Play URL appears is opened with ACTION_VIEW, so a
			// chain ending on an advertiser site opens that site in another app.
			if (!reachedMarket) {
				ObderenLogger.d("obderen.ObderenWebView", "DSP Page did not reach market and finished at: " + url);
	            /*
	             * The DSP did not redirect to Google Play, so hand the URL it
	             * finished at to another app with ACTION_VIEW.
	             */
	            try {
	                Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
	                ObderenWebView.this.mContext.startActivity(intent);
	            } catch (ActivityNotFoundException e) {
	                ObderenLogger.e("obderen.ObderenWebView", "Unable to launch activity for: " + url +
	                "  Error: " + e.getMessage());
	            }
			} else {
				ObderenLogger.d("obderen.ObderenWebView", "DSP Page reached market and finished at: " + url);
			}
			super.onPageFinished(view, url);
		}

	}
}
