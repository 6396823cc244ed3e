/*
 * Keeps at most one background CacheLoadTask per BannerAdSize, each fetching interstitial ad data
 * ahead of time, and returns the cached markup on request. cacheInterstitial builds a popup-mode
 * BannerAd and a request for one size and hands them to startCacheTask, which replaces any earlier
 * task for that size. getCachedTuple reads the asked size's data and, if allowed, falls back to
 * findBestFit, which scans all sizes in comparator order. The tasks map is the shared state, and
 * its mutators synchronize on this instance.
 */
package com.obderen.sdk;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;

import com.obderen.clientapi.ObderenClient;
import com.obderen.clientapi.GetAdsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @hide
 * 
 * Banner Cache that enables pre-caching of ads for all possible banner sizes.
 */
class BannerAdCacheMgr {

    private CacheCallback cacheCallback;

    private ObderenClient client;

    /**
     * One entry per size; an entry counts toward isCacheEmpty even while its task is still
     * running.
     */
    private final Map<BannerAdSize, CacheLoadTask> tasks = new HashMap<BannerAdSize, CacheLoadTask>();

    public BannerAdCacheMgr() {
        
    }
    
    public synchronized void cacheInterstitial(Context activity, AdParameters params, BannerAdSize size, DataRequestDelegate handle) {
    	ObderenLogger.i("obderen.BannerAdCacheMgr", String.format("Caching interstitial for size w=%d h=%d", size.getWidth(), size.getHeight()));
    	// Without a network nothing is started and handle is never called, so the caller gets no
    	// data for this size.
    	if (!ConnectivityChecker.isNetworkAvailable(activity)) {
    		ObderenLogger.d("obderen.BannerAdCacheMgr", "No internet connection to cache an interstitial");
    	} else {
	       	// true puts the ad in popup (interstitial) mode before its parameters and the size's
	       	// ad type feed the request config.
	       	BannerAd ad = new BannerAd(true);
	       	ad.setAdParameters(params);
	        GetAdsConfig config = AdsConfigFactory.create(activity, ad, size.getAdTypeId());
	        AdRequestBuilder b = new AdRequestBuilder();
	        b.setConfig(config);
	        b.setSize(size);
	        b.setListener(this);
	        startCacheTask(config, size, b, handle);
    	}
    }

    public synchronized void startCacheTask(GetAdsConfig config, BannerAdSize size, AdRequestBuilder b, DataRequestDelegate handle) {
        CacheLoadTask task = new CacheLoadTask(b, config, handle, cacheCallback, client);
        // The new task is built first; any task already under this size is cancelled and released
        // before the new one runs and takes its key, so a second call for a size replaces rather
        // than adds.
        if (tasks.containsKey(size)) {
            removeCache(size);
        }
        task.execute();
        tasks.put(size, task);
    }
    
    public Tuple getCachedTuple(Context context, AdParameters params, BannerAdSize size, boolean fallback) {
    	Tuple data = null;
    	// An empty map gives null at once, even when fallback is set.
    	if (!isCacheEmpty()) {
    		String raw = getCachedAdData(size);
    		if (raw != null) {
    			data = new Tuple(raw, size);
    		} else if (fallback) {
    			data = findBestFit(context);
    		}
    	}
    	return data;
    }
    
    /**
     * Each cached size becomes the candidate in turn and the scan stops at the first that fits the
     * screen; if none fits, the last cached size in sorted order is returned. With sorted sizes A,
     * B, C where A is cached but too big, B uncached and C cached, C is returned whether or not it
     * fits.
     */
    private synchronized Tuple findBestFit(Context context) {
    	Tuple bestFit = null;
    	for (BannerAdSize size : getSortedSizes()) {
    		String raw = getCachedAdData(size);
    		if (raw == null) continue;
    		bestFit = new Tuple(raw, size);
    		// NOTE: we are breaking out AFTER the best fit was set to the current cached size
    		if(isSizeOnScreen(context, size)) {
    			ObderenLogger.d("obderen.BannerAdCacheMgr", String.format("Interstitial size (%s) is in screen range.", size));
    			break;
    		}
    	}
    	if (bestFit != null) {
    		ObderenLogger.d("obderen.BannerAdCacheMgr", String.format("Returning interstitial size (%s) as best fit.", bestFit.y));
    	}
    	return bestFit;
    }
    
    private synchronized String getCachedAdData(BannerAdSize size) {
    	String adData = null;
    	if (tasks.containsKey(size)) {
    		CacheLoadTask task = tasks.get(size);
    		// A task counts once it has finished or reports ready; an expired result is logged and
    		// gives null, the same as an uncached size.
    		if (task.getStatus() == AsyncTask.Status.FINISHED || task.isReady()) {
    			try {
    				adData = task.getResult().getAdData();
    			} catch (CacheExpiredException ce) {
    				ObderenLogger.w("obderen.BannerAdCacheMgr", 
    						String.format("Cache for interstitial (w=%d h=%d) has expired", size.getWidth(), size.getHeight()));
    			}
    		}
    	}
    	return adData;
    }
    
    private static boolean isSizeOnScreen(Context context, BannerAdSize size) {
    	Point screenSize = DrawingUtils.getScreenSize(context);
    	ObderenLogger.d("obderen.BannerAdCacheMgr", String.format("Screen size: Width=%d Height=%d", screenSize.x, screenSize.y));
    	// Both sides must fit: 320x480 on a 480x800 screen gives true, 728x90 on the same screen
    	// gives false.
    	return (size.getWidth() <= screenSize.x && size.getHeight() <= screenSize.y);	
    }
    
    private List<BannerAdSize> getSortedSizes() {
    	List<BannerAdSize> sizes = new ArrayList<BannerAdSize>();
    	sizes.addAll(BannerAdSize.ALL_SIZES);
    	Collections.sort(sizes, new BannerAdSizeComparator(this));
    	return sizes;
    }
    
    private synchronized boolean isCacheEmpty() {
    	return tasks.size() == 0;
    }

    /**
     * Clears out ALL of the cache of interstitial ads of any size.
     */
    public synchronized void clearAll() {
        // Removing through the iterator keeps the loop valid while entries are dropped.
        Iterator<Map.Entry<BannerAdSize, CacheLoadTask>> i = tasks.entrySet().iterator();
        while (i.hasNext()) {
            CacheLoadTask task = i.next().getValue();
            cancelTask(task);
            i.remove();
        }
    }

    /**
     * Clears out the interstitial ad cache for a specific ad size.
     */
    public synchronized void removeCache(BannerAdSize size) {
        if (tasks.containsKey(size)) {
            cancelTask(tasks.get(size));
            tasks.remove(size);
        }
    }

    private void cancelTask(CacheLoadTask task) {
        // Only unfinished tasks are cancelled, but the result is released in every case.
        if (task.getStatus() != AsyncTask.Status.FINISHED) task.cancel(true);
        task.getResult().release();
    }

    /**
     * @hide
     */
    public interface DataRequestDelegate {

    	public void handleAdData(String adData);
    	
    }

    /**
     * @hide
     */
    public class Tuple {
        
        public final Object x;
        public final Object y;
        
        public Tuple(Object x, Object y) {
            this.x = x;
            this.y = y;
        }
        
    }

}
