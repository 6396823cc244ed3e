/*
 * Builds a banner provider that requests a display ad from the Vindico SDK. getInstance is the
 * only way to build one, because the constructor is private. It first checks that the SDK's
 * AdFacade class can be loaded and that the device runs API 15 or higher, and throws otherwise.
 * requestAd tells the config's listener that an attempt has started, then gives the SDK a
 * BannerAdListener bound to this provider. Anything thrown during that call is printed and
 * reported as a failure rather than passed on.
 */
package com.evriria.sdk.adapter.asspecificmedia;

import android.os.Build;
import android.view.ViewGroup;

import com.evriria.sdk.adapter.Provider;
import com.evriria.sdk.utils.ReflectionUtils;
import com.vindico.common.AdType;
import com.vindicogroup.android.vindico.Vindico;

import java.util.Properties;

import org.json.JSONException;

public class ASSpecificMediaBannerProvider implements Provider {

    private ASSpecificMediaConfig asSpecificMediaConfig;
    private ViewGroup viewGroup;

    private ASSpecificMediaBannerProvider(final Properties inProperties) throws JSONException {
        // The viewGroup is checked before the config is built, so a missing view fails with
        // IllegalArgumentException and no config is created.
        if (inProperties.get("viewGroup") == null) {
            throw new IllegalArgumentException("properties does not contain viewGroup");
        }
        viewGroup = (ViewGroup) inProperties.get("viewGroup");
        asSpecificMediaConfig = new ASSpecificMediaConfig(inProperties);
    }

    public static Provider getInstance(Properties inProperties) throws JSONException {
        if (ReflectionUtils.canFindClass("com.vindicogroup.android.vindico.AdFacade")) {
            if (Build.VERSION.SDK_INT >= 15) {
                return new ASSpecificMediaBannerProvider(inProperties);
            } else {
                throw new RuntimeException(String.format(
                        "vindico SDK requires API 15+ calls.  Current API is %d",
                        Build.VERSION.SDK_INT));
            }
        } else {
            throw new IllegalStateException("could not find class.  failing over");
        }
    }

    @Override
    public void requestAd() {
        try {
            Vindico vindico = new Vindico();
            asSpecificMediaConfig.getProviderListener().onProviderAttempt();
            vindico.getAd(asSpecificMediaConfig.getContext(), asSpecificMediaConfig.getLocationId(), AdType.Display, new BannerAdListener(this));
        } catch (Exception e) {
            e.printStackTrace();
            asSpecificMediaConfig.getProviderListener().onProviderFailure();
        } catch (Error e) {
            e.printStackTrace();
            asSpecificMediaConfig.getProviderListener().onProviderFailure();
        }
    }
}
