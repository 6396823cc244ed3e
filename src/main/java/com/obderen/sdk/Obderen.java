/*
 * Loads endpoint URLs from a properties file bundled on the classpath, keeps the site id and
 * display flags, and turns public calls into configured helpers and tasks. Caching and
 * interstitial calls need a positive site id and go through the shared ad cache manager. Wall
 * calls build an AppWall whose helper gets the current settings and the one shared wall cache.
 * Session calls keep a first-launch flag in shared preferences and send throttled open events.
 * User data goes out on a background thread through a tracking task.
 */
package com.obderen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obderen.clientapi.ObderenHttpApiParameters;
import com.obderen.clientapi.UserTrackingProviderImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.EnumSet;
import java.util.Properties;

/**
 * Process-wide entry point. Obtain it through getObderen, since the constructor is private.
 */
public class Obderen {
	
	/**
	 * The single shared instance. getObderen creates it lazily and clear sets it back to null.
	 */
	static Obderen obderen;
	private static final String TAG = "obderen.sdk";
	/**
	 * Stays 0 until onCreate gets a positive value or setSiteId is called. Cache and interstitial
	 * calls throw IllegalStateException while it is 0 or less.
	 */
	private int siteId;
	
	private boolean mShouldTrackOpens = true;
	/**
	 * Time in milliseconds of the last open event actually sent. Because it starts at 0, the first
	 * open is never throttled.
	 */
	private long mLastOpenTime = 0L;
	
	UsageTrackingParameterBuilder parameterBuilder = new UsageTrackingParameterBuilder();
	private String appWallUrl;
	private String adServerUrl;
	private String installTrackingUrl;
	String sdkDataUserDataUrl;
	private String sdkDataUserEventUrl;
	/**
	 * Shared preferences file holding the first_launch flag that startSession reads.
	 */
	private static final String PREFS_NAME = "obderen_prefs";
	
	
	/**
	 * Keys read from the bundled properties file. A missing or blank value falls back to a
	 * built-in default endpoint.
	 */
	private static final String PROPNAME_APPWALL_URL = "appwall.url";
	private static final String PROPNAME_ADSERVER_URL = "adserver.url";
	private static final String PROPNAME_INSTALL_TRACKING_URL = "install.tracking.url";
	private static final String PROPNAME_SDK_DATA_USER_DATA_URL = "sdk.data.user.data.url";
	private static final String PROPNAME_SDK_DATA_USER_EVENT_URL = "sdk.data.user.event.url";

	/**
	 * The leading slash makes getResource resolve this from the classpath root rather than
	 * relative to this class's package.
	 */
	private static final String PROPERTY_FILE_RESOURCE = "/com/obderen/config/ObderenConfig.properties";
	
	public enum BannerAdDisplayType {
		POPUP,
		FULL_SCREEN,
		EMBEDDED
	}
	
	public enum WallDisplayType {
		POPUP,
		FULL_SCREEN,
		EMBEDDED
	}
	
	/**
	 * Handed to every wall helper this instance configures, so all of them work with the same
	 * cached walls. clearCache empties it.
	 */
	private final AppWallCache appWallCache = new AppWallCache();


	private Context mContext;
	/**
	 * Copied into interstitial tasks, banner requests and helpers from createAppWall when they are
	 * built. A later change does not reach ones already built.
	 */
	private boolean cacheIndicatorEnabled = false;
	private boolean hardwareAcceleratedWall = true;
	


	/**
	 * Guarded by the synchronized initUsageTracking, so the parameter builder's static init
	 * succeeds at most once.
	 */
	private boolean usageTrackingInitialized = false;
	
	public Context getContext() {
		return mContext;
	}

	/**
	 * Maps a stored ordinal back to a WallDisplayType. An ordinal at or past the number of
	 * constants (3 or more) yields POPUP; for example, 1 gives FULL_SCREEN and 5 gives POPUP.
	 */
	public static WallDisplayType getWallDisplayType(int ordinal) {
		WallDisplayType type = WallDisplayType.POPUP;
		if(ordinal < WallDisplayType.values().length) {
			type = WallDisplayType.values()[ordinal];
		}
		return type;
	}

	/**
	 * Synchronized so concurrent first calls build exactly one instance. Only the first caller's
	 * context is kept, and that first call also starts a background thread running CacheInitTask.
	 * Later calls return the existing instance and ignore their context.
	 */
	public static synchronized Obderen getObderen(Context context) {
		if(Obderen.obderen == null) {
			Obderen.obderen = new Obderen(context);
			CacheInitTask cacheInitTask = new CacheInitTask(context);
			(new Thread(cacheInitTask)).start();
		}
		return Obderen.obderen;
	}

	private Obderen(Context context) {
		// A null context is allowed, but getContext then returns null and startSession skips its
		// first-launch check.
		if (context == null) {
			ObderenLogger.w(TAG, "Loaded Obderen without context. This is not preferred.");
		}
		this.mContext = context;
		URL resource = Obderen.class.getResource(PROPERTY_FILE_RESOURCE);
		InputStream is = null;
		Properties p = new Properties();
		// Each URL falls back to its default on its own. A file that sets only adserver.url keeps
		// that value and defaults the other four.
		try {
			is = resource.openStream();
			p.load(is);
			appWallUrl = p.getProperty(PROPNAME_APPWALL_URL);
			if(appWallUrl == null || appWallUrl.trim().equals("")) {
				appWallUrl = "http://apps.adnetwork.example/";
			}
			
			adServerUrl = p.getProperty(PROPNAME_ADSERVER_URL);
			if(adServerUrl == null || adServerUrl.trim().equals("")) {
				adServerUrl = "http://ads.adnetwork.example/";
			}
			
			sdkDataUserDataUrl = p.getProperty(PROPNAME_SDK_DATA_USER_DATA_URL);
			if(sdkDataUserDataUrl == null || sdkDataUserDataUrl.trim().equals("")) {
				sdkDataUserDataUrl = "http://sdkdata.adnetwork.example/v2/user/data";
			}
			
			sdkDataUserEventUrl = p.getProperty(PROPNAME_SDK_DATA_USER_EVENT_URL);
			if(sdkDataUserEventUrl == null || sdkDataUserEventUrl.trim().equals("")) {
				sdkDataUserEventUrl = "http://sdkdata.adnetwork.example/v2/user/event";
			}
			installTrackingUrl = p.getProperty(PROPNAME_INSTALL_TRACKING_URL);
			if(installTrackingUrl == null || installTrackingUrl.trim().equals("")) {
				installTrackingUrl = "https://ads.adnetwork.example/";
			}
		} catch (Exception e) {
			// Any failure, including the resource not being found, throws away whatever was read
			// so far and resets all five URLs to the defaults.
			ObderenLogger.e(TAG, "Property initialization error: "+e.getMessage());
			ObderenLogger.i(TAG, "Using default production servers for Obderen configuration");
			appWallUrl = "http://apps.adnetwork.example/";
			adServerUrl = "http://ads.adnetwork.example/";
			installTrackingUrl = "https://ads.adnetwork.example/";
			sdkDataUserDataUrl = "http://sdkdata.adnetwork.example/v2/user/data";
			sdkDataUserEventUrl = "http://sdkdata.adnetwork.example/v2/user/event";
		} finally {
			// The stream is closed whether or not loading succeeded. A close failure is only
			// logged.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
				ObderenLogger.w(TAG, "Unable to close properties stream. "+ioe.getMessage());
			}
		}
	}

	public void onCreate(Activity activity, int siteId) {
		// Zero and negative ids are ignored, so an earlier valid id is kept.
		if (siteId > 0) {
			this.siteId = siteId;
		}
	}

	/**
	 * These overloads loop over the sizes and cache each one separately. With no positive site id,
	 * the first size throws before anything is cached.
	 */
	public void cacheInterstitial(Context context, InterstitialSize ...interstitialSizes) {
		cacheInterstitial(context, null, interstitialSizes);
	}

	public void cacheInterstitial(Context context, AdParameters adParams, InterstitialSize ...interstitialSizes) {
		for(InterstitialSize size : interstitialSizes) {
			cacheInterstitial(context, adParams, size);
		}
	}

	/**
	 * An EnumSet iterates in the enum's declaration order, so sizes are cached in that order.
	 */
	public void cacheInterstitial(Context context, EnumSet<InterstitialSize> interstitialSizes) {
		cacheInterstitial(context, null, interstitialSizes);
	}

	public void cacheInterstitial(Context context, AdParameters adParams, EnumSet<InterstitialSize> interstitialSizes) {
		for(InterstitialSize size : interstitialSizes) {
			cacheInterstitial(context, adParams, size);
		}
	}

	public void cacheBannerAd(Context context, AdParameters adParams, EnumSet<BannerAdSize> bannerAdSizes) {
		for(BannerAdSize size : bannerAdSizes) {
			cacheBannerAd(context, adParams, size);
		}
	}

	public void cacheInterstitial(Context context, InterstitialSize interstitialSize) {
		cacheInterstitial(context, null, interstitialSize);
	}
	
	/**
	 * Converts the interstitial size to the BannerAdSize with the same ordinal, so the two enums
	 * must keep matching order. With no connection, nothing is cached and no error is raised.
	 */
	@Deprecated
	public void cacheInterstitial(Context context, AdParameters adParams, InterstitialSize bannerAdSize) {
		if (siteId <= 0) {
			throw new IllegalStateException("siteId must have a value greater than 0 before displayWall can be used");
		} else {
			if (ConnectivityChecker.isConnected(context)) {
				BannerAdHelper.adCacheMgr.cacheAd(context, adParams, BannerAdSize.values()[bannerAdSize.ordinal()], null);
			} else {
				ObderenLogger.d(TAG, "No internet connection to cache an interstitial");
			}
		}
	}
	
	/**
	 * Throws when no positive site id is set. When offline it only logs and returns.
	 */
	public void cacheBannerAd(Context context, AdParameters adParams, BannerAdSize bannerAdSize) {
		if (siteId <= 0) {
			throw new IllegalStateException("siteId must have a value greater than 0 before cacheBannerAd can be used");
		} else {
			if (ConnectivityChecker.isConnected(context)) {
				BannerAdHelper.adCacheMgr.cacheAd(context, adParams, bannerAdSize, null);
			} else {
				ObderenLogger.d(TAG, "No internet connection to cache a banner ad");
			}
		}
	}
	

	/**
	 * Empties both the wall cache and the shared banner/interstitial cache manager.
	 */
	public void clearCache() {
		appWallCache.clear();
		BannerAdHelper.adCacheMgr.clear();
		ObderenLogger.i(TAG, "AppWall and interstitial cache cleared");
	}
	
	@Deprecated
	public void displayInterstitial(Context context, InterstitialSize interstitialSize) {
		displayInterstitial(context, null, interstitialSize);
	}

	/**
	 * Maps the size by ordinal, as the deprecated cacheInterstitial does, and runs an
	 * InterstitialTask backed by the shared cache manager. The site-id check sits outside the try,
	 * so its IllegalStateException reaches the caller. Failures while setting up or starting the
	 * task are only logged.
	 */
	@Deprecated
	public void displayInterstitial(Context context, AdParameters adParams, InterstitialSize bannerAdSize) {
		ObderenLogger.d(TAG, "Request to display interstitial w/size: "+bannerAdSize);

		BannerAd bannerAd = new BannerAd(true);
		if(adParams != null) {
			bannerAd.setAdParameters(adParams);
		}
		if (siteId <= 0) {
			throw new IllegalStateException("siteId must have a value greater than 0 before displayWall can be used");
		} else {
			try {
				InterstitialTask interstitialTask = new InterstitialTask(context, bannerAd);
				interstitialTask.setAdCacheManager(BannerAdHelper.adCacheMgr);
				interstitialTask.setCacheIndicatorEnabled(cacheIndicatorEnabled);
				interstitialTask.setBannerAdSize(BannerAdSize.values()[bannerAdSize.ordinal()]);
				interstitialTask.execute();
			} catch (Exception e) {
				ObderenLogger.e(TAG, "Exception occured when displaying interstitial: " + e.getMessage());
			}
		}
	}

	/**
	 * Same flow as the deprecated overload, but the BannerAdSize is also stored on the ad itself.
	 * A null adParams leaves the ad's own parameters unchanged.
	 */
	public void displayInterstitial(Context context, AdParameters adParams, BannerAdSize bannerAdSize) {
		ObderenLogger.d(TAG, "Request to display interstitial w/size: "+bannerAdSize);

		BannerAd bannerAd = new BannerAd(true);
		bannerAd.bannerAdSize = bannerAdSize;
		if(adParams != null) {
			bannerAd.setAdParameters(adParams);
		}
		if (siteId <= 0) {
			throw new IllegalStateException("siteId must have a value greater than 0 before displayInterstitial can be used");
		} else {
			try {
				InterstitialTask interstitialTask = new InterstitialTask(context, bannerAd);
				interstitialTask.setAdCacheManager(BannerAdHelper.adCacheMgr);
				interstitialTask.setCacheIndicatorEnabled(cacheIndicatorEnabled);
				interstitialTask.setBannerAdSize(bannerAdSize);
				interstitialTask.execute();
			} catch (Exception e) {
				ObderenLogger.e(TAG, "Exception occured when displaying interstitial: " + e.getMessage());
			}
		}
	}
	
	public void cacheAppWall(Context context) {
		cacheAppWall(context, null);
	}
	
	/**
	 * Builds a throwaway AppWall and a separate helper tied to the shared wall cache, then asks
	 * that helper to fill the cache. The current site id is copied without the positive check the
	 * interstitial calls make.
	 */
	public void cacheAppWall(Context context, AdParameters adParams) {
		AppWall ad = new AppWall();
		ad.setAdParameters(adParams);
		AppWallHelper aWHelper = new AppWallHelper(ad);
		aWHelper.setSiteId(siteId);
		aWHelper.setAppWallCache(appWallCache);
		aWHelper.cacheAppWall(context);
	}
	
	/**
	 * Unlike the interstitial path, adParams is passed to setAdParameters even when null, and no
	 * site-id check is made. The helper is linked back onto the ad before the fetch.
	 */
	public BannerAdResult getBannerAd(Activity activity, AdParameters adParams, BannerAdSize bannerAdSize) {
		BannerAd bannerAd = new BannerAd(false);
		bannerAd.bannerAdSize = bannerAdSize;
		bannerAd.setAdParameters(adParams);
		BannerAdHelper bannerAdHelper = new BannerAdHelper(activity, bannerAd);
		bannerAd.setBannerAdHelper(bannerAdHelper);
		setCacheIndicatorEnabled(cacheIndicatorEnabled);
		return bannerAdHelper.getBannerAd(bannerAdSize, cacheIndicatorEnabled);
	}
	
	public void displayWall(Context context, WallDisplayType wallDisplayType) {
		displayWall(context, null, wallDisplayType);
	}
	/**
	 * Display AppWall to users.
	 */
	public void displayWall(Context context, AdParameters adParams, WallDisplayType wallDisplayType) {
		// Creation and display are chained, so each call gets a fresh wall built with the current
		// settings.
		createAppWall(context, adParams).display(context, wallDisplayType);
	}

	/**
	 * Configures the helper that the AppWall constructor already built rather than a new one. It
	 * copies the current site id, wall URL, shared cache and both display flags.
	 */
	public AppWall createAppWall(Context context, AdParameters adParams) {
		AppWall appWall = new AppWall();
		appWall.setAdParameters(adParams);
		AppWallHelper aWHelper = appWall.appWallHelper;
		aWHelper.setSiteId(siteId);
		aWHelper.setAppWallUrl(appWallUrl);
		aWHelper.setAppWallCache(appWallCache);
		aWHelper.setCacheIndicatorEnabled(cacheIndicatorEnabled);
		aWHelper.setHardwareAcceleratedWall(hardwareAcceleratedWall);
		return appWall;
	}
	
	public synchronized WallResult getWall(Activity activity) {
		return getWall(activity, null);
	}
	
	/**
	 * Uses the stored site id.
	 */
	public synchronized WallResult getWall(Activity activity, AdParameters params) {
		return getWall(activity, siteId, params);
	}

	/**
	 * Synchronized with the other getWall overloads on this instance. The given siteId overrides
	 * the stored one for this request only and is not checked for being positive.
	 */
	public synchronized WallResult getWall(Activity activity, int siteId, AdParameters params) {
		AppWall appWall = new AppWall();
		appWall.setAdParameters(params);
		AppWallHelper appWallHelper = appWall.appWallHelper;
		appWallHelper.setAppWallUrl(appWallUrl);
		appWallHelper.setSiteId(siteId);
		appWallHelper.setAppWallCache(appWallCache);
		appWallHelper.setHardwareAcceleratedWall(isHardwareAcceleratedWall());
		return appWallHelper.getWall(activity);
	}
	
	/**
	 * An open event is sent only if at least 2000 ms have passed since the last one sent. For
	 * example, with mLastOpenTime at 10000, a call at 11500 (1500 ms later) is ignored and the
	 * time stays 10000. A call at 12100 (2100 ms later) sends the event and moves the time to
	 * 12100.
	 */
	private void trackOpenCount() {
		if (shouldTrackOpens()) {
			long currentTime = System.currentTimeMillis();
			final long timeSinceLastOpen = currentTime - mLastOpenTime;
			//if it's been less than 2 seconds since last open, ignore the open.
			if(timeSinceLastOpen < 2000) {
				ObderenLogger.v(TAG, "Previous open event tracked recently, ignoring new event.");
			} else {
				mLastOpenTime = currentTime;
				trackEvent("open");
			}
		}
	}
	
	/**
	 * On the first run with a context, the first_launch flag is cleared before first_open is sent,
	 * so first_open goes out at most once while the preferences last. The flag is cleared even
	 * when open tracking is off, so turning tracking on later never sends first_open. An open
	 * event follows in every case, subject to throttling.
	 */
	public void startSession() {
		if (getContext() != null) {
			SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs.getBoolean("first_launch", true)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("first_launch", false);
				// commit writes synchronously, so the flag is stored before the event is sent.
				editor.commit();
				trackInstallConversion();
			}
		}
		trackOpenCount();
	}

	private void trackInstallConversion() {
		if (shouldTrackOpens()) {
			trackEvent("first_open");
		}
	}
	
	public void endSession() {
		
	}
	
    /**
     * Returns at once. A UserDataTask sends the data, run on a background thread through
     * TrackingTask.
     */
    public void sendUserData(Context context, UserData userData) {
    	UserDataTask userDataTask = new UserDataTask(this, context, userData);
    	initAndExecTrackingAsyncWork(context, userDataTask);
    }
    
	/**
	 * Wraps the task in a TrackingTask given this instance and the context, then starts it on a
	 * new thread.
	 */
	private void initAndExecTrackingAsyncWork(Context context, Runnable taskToDoAfterInit) {
		TrackingTask trackingTask = new TrackingTask(this, context, taskToDoAfterInit);
        (new Thread(trackingTask)).start();
	}
	
	/**
	 * Synchronized so tracking threads started by several calls never run the init at the same
	 * time. The flag is set only after init returns normally, so an IllegalAccessException leaves
	 * it false and the next call retries.
	 */
	final synchronized void initUsageTracking(Context context) {
		ObderenLogger.i(TAG, "initUsageTracking starting in thread: " + Thread.currentThread().getName());
		if (!usageTrackingInitialized) {
			try {
				UsageTrackingParameterBuilder.init(context);
				usageTrackingInitialized = true;
			} catch (IllegalAccessException ex) {
				ObderenLogger.e(TAG, "Usage tracking initialization error: " + ex.getMessage());
			}
		}
	}

	/**
	 * Drops the singleton. The next getObderen builds a fresh instance and starts another cache-init
	 * thread.
	 */
	static void clear() {
		Obderen.obderen = null;
	}
	
	public int getSiteId() {
		return siteId;
	}
	
	/**
	 * Unlike onCreate, this accepts any value, including zero or negative.
	 */
	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}
	
	public boolean isHardwareAcceleratedWall() {
		return hardwareAcceleratedWall;
	}
	
	/**
	 * Fires an event to the server with the name aEvent
	 */
	public String trackEvent(String aEvent) {
		// Uses a new provider for each event. Parameters come from the shared builder with the
		// current context, plus the event name (an empty string for null) and the site id as
		// decimal text, for example 0 before any id is set. Returns whatever the provider returns
		// for the send to the event URL.
		UserTrackingProviderImpl trackingProvider = new UserTrackingProviderImpl();
		ObderenHttpApiParameters params = parameterBuilder.buildObderenHttpApiParameters(getContext());
		if(aEvent == null) aEvent = "";
		params.addNameValuePair("event", aEvent);
		params.addNameValuePair("siteID", ""+getSiteId());
		return trackingProvider.sendEventData(sdkDataUserEventUrl, params);
	}
	
	public void setHardwareAcceleratedWall(boolean hardwareAcceleratedWall) {
		this.hardwareAcceleratedWall = hardwareAcceleratedWall;
	}


	String getAppWallUrl() {
		return appWallUrl;
	}

	void setAppWallUrl(String appWallUrl) {
		this.appWallUrl = appWallUrl;
	}

	String getAdServerUrl() {
		return adServerUrl;
	}

	void setAdServerUrl(String adServerUrl) {
		this.adServerUrl = adServerUrl;
	}

	/**
	 * Affects only tasks and helpers created after the change.
	 */
	void setCacheIndicatorEnabled(boolean cacheIndicatorEnabled) {
		this.cacheIndicatorEnabled = cacheIndicatorEnabled;
	}

	boolean isCacheIndicatorEnabled() {
		return cacheIndicatorEnabled;
	}

	String getSdkDataUserDataUrl() {
		return sdkDataUserDataUrl;
	}

	void setSdkDataUserDataUrl(String sdkDataUserDataUrl) {
		this.sdkDataUserDataUrl = sdkDataUserDataUrl;
	}
	String getSdkDataUserEventUrl() {
		return sdkDataUserEventUrl;
	}

	void setSdkDataUserEventUrl(String sdkDataUserEventUrl) {
		this.sdkDataUserEventUrl = sdkDataUserEventUrl;
	}

	String getInstallTrackingUrl() {
		return installTrackingUrl;
	}

	/**
	 * Read by both the open and first-open tracking paths. Turning it off stops both events but
	 * not the first_launch flag update.
	 */
	public boolean shouldTrackOpens() {
		return mShouldTrackOpens;
	}

	public void setShouldTrackOpens(boolean mShouldTrackOpens) {
		this.mShouldTrackOpens = mShouldTrackOpens;
	}
	
	
	
}
