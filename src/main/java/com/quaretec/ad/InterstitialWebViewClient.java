package com.quaretec.ad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class InterstitialWebViewClient extends WebViewClient {
  private int pendingLoads = 0;
  final InterstitialAd interstitial;

  InterstitialWebViewClient(InterstitialAd interstitial) {
    this.interstitial = interstitial;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Open in Play app
    if (url.startsWith("market://")) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      view.getContext().startActivity(intent);
    } else {
      pendingLoads++;
      view.loadUrl(url);
    }

    // Returning true in both branches stops the WebView from loading the URL itself. Any load that
    // happens comes from the explicit loadUrl call.
    return true;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    // Counts at least one load even when no override came first, as with loadDataWithBaseURL.
    pendingLoads = Math.max(pendingLoads, 1);
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    pendingLoads--;
  }
}
