/*
 * Keeps one shared YuMe banner provider. Each getInstance call checks that YuMeAdView can be
 * loaded and creates the instance under the monitor lock if none exists yet. It then applies the
 * new properties, so every caller gets the same object holding the most recent settings. requestAd
 * posts a BannerLoadRunnable to the UI thread of the config's context, which must be an Activity
 * or the cast fails.
 */
package com.evriria.sdk.adapter.asyume;

import android.app.Activity;
import android.view.ViewGroup;

import com.evriria.sdk.adapter.Provider;
import com.evriria.sdk.utils.ReflectionUtils;

import java.util.Properties;

public class ASYumeBannerProvider implements Provider {

    private static ASYumeBannerProvider instance;
    private static Object monitor = new Object();

    ASYumeConfig asYumeConfig;
    ViewGroup viewGroup;

    private ASYumeBannerProvider() {
    }

    public void configure(final Properties inProperties) {
        // The config is replaced before the viewGroup check, so a call that lacks viewGroup still
        // installs the new config while keeping the previous viewGroup.
        asYumeConfig = new ASYumeConfig(inProperties);
        if (inProperties.get("viewGroup") == null) {
            throw new IllegalArgumentException("properties does not contain viewGroup");
        }
        viewGroup = (ViewGroup) inProperties.get("viewGroup");
    }

    public static Provider getInstance(Properties inProperties) {
        if (ReflectionUtils.canFindClass("com.yume.android.sdk.banner.YuMeAdView")) {
            synchronized (monitor) {
                if (instance == null) {
                    instance = new ASYumeBannerProvider();
                }
                instance.configure(inProperties);
            }
            return instance;
        } else {
            throw new IllegalStateException("could not find class.  failing over");
        }
    }

    @Override
    public void requestAd() {
        ((Activity) asYumeConfig.getContext()).runOnUiThread(new BannerLoadRunnable(this));

    }
}
