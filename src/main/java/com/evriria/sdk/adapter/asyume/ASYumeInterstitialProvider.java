/*
 * Drives YuMe preroll ads through a dedicated YuMeActivity, using one shared provider instance.
 * getInstance with properties checks for the SDK interface class, creates the instance once under
 * the monitor and reconfigures it. The no-argument getInstance only returns that instance, and
 * throws if it was never created. requestAd reports an attempt and starts YuMeActivity, passing
 * the controller id in a "payload" bundle. onViewReady, given that activity, initialises the SDK
 * on first use and shows the ad directly on later calls; pause stops the ad and kill deinitialises
 * the SDK.
 */
package com.evriria.sdk.adapter.asyume;

import android.content.Intent;
import android.os.Bundle;

import com.evriria.sdk.adapter.Provider;
import com.evriria.sdk.utils.EvriRiaLog;
import com.evriria.sdk.utils.ReflectionUtils;
import com.yume.android.sdk.YuMeAdBlockType;
import com.yume.android.sdk.YuMeException;
import com.yume.android.sdk.YuMeSDKInterface;
import com.yume.android.sdk.YuMeSDKInterfaceImpl;

import java.util.Properties;

public class ASYumeInterstitialProvider implements Provider {

    private static ASYumeInterstitialProvider instance;
    private static Object monitor = new Object();
    /**
     * Created lazily in onViewReady and then kept; while it is null, pause and kill do nothing and
     * the next onViewReady runs the full init.
     */
    private YuMeSDKInterface yuMeSDKInterface;

    private ASYumeConfig asYumeConfig;
    /**
     * The most recent activity passed to onViewReady; its frame layout becomes the SDK's parent
     * view.
     */
    private YuMeActivity activity;

    private ASYumeInterstitialProvider() {

    }

    public void configure(final Properties inProperties) {
        asYumeConfig = new ASYumeConfig(inProperties);
    }

    public static Provider getInstance(Properties inProperties) {
        if (ReflectionUtils.canFindClass("com.yume.android.sdk.YuMeSDKInterface")) {
            synchronized (monitor) {
                if (instance == null) {
                    instance = new ASYumeInterstitialProvider();
                }
                instance.configure(inProperties);
            }
            return instance;
        } else {
            throw new IllegalStateException("could not find class.  failing over");
        }
    }

    public static Provider getInstance() {
        synchronized (monitor) {
            if (instance == null) {
                throw new IllegalStateException("Need to call with properties first");
            }
        }
        return instance;
    }

    @Override
    public void requestAd() {
        asYumeConfig.getProviderListener().onProviderAttempt();
        Intent intent = new Intent(asYumeConfig.getContext(), YuMeActivity.class);
        // NEW_TASK is required because startActivity is called on the config context, which need
        // not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("controllerId", asYumeConfig.getControllerId());
        intent.putExtra("payload", bundle);
        asYumeConfig.getContext().startActivity(intent);

    }

    /**
     * Requires activity to be set, since the parent view is its frame layout. Any failure here,
     * YuMeException included, is reported through onProviderFailure and finishes the activity; it
     * is not rethrown.
     */
    private void initYumeSDK() throws YuMeException {
        try {
            yuMeSDKInterface.YuMeSDK_Init(asYumeConfig.getYuMeAdParams(), new YuMeInitCallback(this));
            yuMeSDKInterface.YuMeSDK_SetParentView(activity.getFrameLayout());
            yuMeSDKInterface.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL);
        } catch (Exception ex) {
            asYumeConfig.getProviderListener().onProviderFailure();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * The first call creates the SDK interface and runs init, parent view and InitAd. Later calls
     * reuse the interface, attach the new activity's frame layout and show the preroll directly.
     */
    public void onViewReady(YuMeActivity activity) {
        this.activity = activity;
        if (yuMeSDKInterface == null) {
            yuMeSDKInterface = new YuMeSDKInterfaceImpl();
            try {
                initYumeSDK();
            } catch (YuMeException e1) {
                this.activity.finish();
            }
        } else {
            try {
                yuMeSDKInterface.YuMeSDK_SetParentView(this.activity.getFrameLayout());
                yuMeSDKInterface.YuMeSDK_ShowAd(YuMeAdBlockType.PREROLL);
            } catch (YuMeException e) {
                // Recovery after a failed show: DeInit, then a fresh init. If DeInit throws a
                // YuMeException, init is tried on its own, and the activity is finished only if
                // that also throws.
                try {
                    yuMeSDKInterface.YuMeSDK_DeInit();
                    initYumeSDK();
                } catch (YuMeException e1) {
                    try {
                        initYumeSDK();
                    } catch (YuMeException e2) {
                        e1.printStackTrace();
                        if (this.activity != null) {
                            this.activity.finish();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (this.activity != null) {
                        this.activity.finish();
                    }
                    asYumeConfig.getProviderListener().onProviderFailure();
                }
            }
        }
    }

    /**
     * Does nothing until onViewReady has created the SDK interface; a StopAd error is logged, not
     * thrown.
     */
    public void pause() {
        try {
            if (yuMeSDKInterface != null) {
                yuMeSDKInterface.YuMeSDK_StopAd();
            }
        } catch (YuMeException e) {
            EvriRiaLog.e(getClass().getName(), "There was an error calling StopAd on yume sdk2sdk2");
        }
    }

    /**
     * The interface object is kept after DeInit, so a later onViewReady takes the show path
     * instead of creating a new interface.
     */
    public void kill() {
        try {
            if (yuMeSDKInterface != null) {
                yuMeSDKInterface.YuMeSDK_DeInit();
            }
        } catch (YuMeException e) {
            EvriRiaLog.e(getClass().getName(), "There was an error calling DeInt on yume sdk2sdk2");
        }
    }
}
