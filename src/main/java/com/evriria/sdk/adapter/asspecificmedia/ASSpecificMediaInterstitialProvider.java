/*
 * Interstitial counterpart of the banner provider: it asks the Vindico SDK for a video ad and
 * routes the result to an InterstitialAdListener bound to this provider. getInstance applies the
 * same gate as the banner variant: the AdFacade class must be loadable and the API level must be
 * at least 15. Unlike the banner variant, it needs no viewGroup. Its constructor is public, so it
 * can also be built without those checks.
 */
package com.evriria.sdk.adapter.asspecificmedia;

import android.os.Build;

import com.evriria.sdk.adapter.Provider;
import com.evriria.sdk.utils.ReflectionUtils;
import com.vindico.common.AdType;
import com.vindicogroup.android.vindico.Vindico;

import java.util.Properties;

import org.json.JSONException;

public class ASSpecificMediaInterstitialProvider implements Provider {

    private ASSpecificMediaConfig asSpecificMediaConfig;

    public ASSpecificMediaInterstitialProvider(final Properties inProperties) throws JSONException {
        asSpecificMediaConfig = new ASSpecificMediaConfig(inProperties);
    }

    public static Provider getInstance(Properties inProperties) throws JSONException {
        if (ReflectionUtils.canFindClass("com.vindicogroup.android.vindico.AdFacade")) {
            if (Build.VERSION.SDK_INT >= 15) {
                return new ASSpecificMediaInterstitialProvider(inProperties);
            } else {
                throw new RuntimeException(String.format("vindico SDK requires API 15+ calls.  Current API is %d", Build.VERSION.SDK_INT));
            }
        } else {
            throw new IllegalStateException("could not find class.  failing over");
        }

    }

    @Override
    public void requestAd() {
        try {
            Vindico vindico = new Vindico();
            // The attempt is reported before getAd, so an exception thrown by getAd itself is
            // always reported after an attempt notice.
            asSpecificMediaConfig.getProviderListener().onProviderAttempt();
            vindico.getAd(asSpecificMediaConfig.getContext(), asSpecificMediaConfig.getLocationId(), AdType.Video, new InterstitialAdListener(this));
        } catch (Exception e) {
            e.printStackTrace();
            asSpecificMediaConfig.getProviderListener().onProviderFailure();
        } catch (Error e) {
            e.printStackTrace();
            asSpecificMediaConfig.getProviderListener().onProviderFailure();
        }
    }
}
