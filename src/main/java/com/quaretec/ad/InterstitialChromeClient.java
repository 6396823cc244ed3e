/*
 * Shows WebView load progress in the interstitial's loading label. It also forwards each progress
 * value to the ad listener when one is set.
 */
package com.quaretec.ad;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class InterstitialChromeClient extends WebChromeClient {
  final InterstitialAd interstitial;

  InterstitialChromeClient(InterstitialAd interstitial) {
    this.interstitial = interstitial;
  }

  @Override
  public void onProgressChanged(WebView view, int progress) {
    // The label is hidden only at 100. Below that it shows the value, e.g. 40 gives "Loading...
    // 40%".
    if (progress == 100) {
      interstitial.mLoadingLabel.setVisibility(View.INVISIBLE);
    } else {
      interstitial.mLoadingLabel.setText("Loading... " + progress + "%");
      interstitial.mLoadingLabel.setVisibility(View.VISIBLE);
    }
    
    if (interstitial.mAdListener != null) {
      interstitial.mAdListener.onProgressChanged(progress);
    }
  }
  
}
