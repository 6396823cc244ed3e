/*
 * Fetches an interstitial ad on a background thread, sending the interstitial's cookies and
 * merging the response cookies back. A null result means failure. In that case onPostExecute
 * passes errorMessage to the listener's onError. Otherwise it clears the web view, loads the HTML
 * and reports onAdLoaded.
 */
package com.quaretec.ad;

import android.os.AsyncTask;
import android.util.Log;

import com.quaretec.thirdparty.org.jsoup.Connection;
import com.quaretec.thirdparty.org.jsoup.Jsoup;
import com.quaretec.thirdparty.org.jsoup.nodes.Document;

class InterstitialFetchTask extends AsyncTask<String, Integer, String> {
  /**
   * Set in doInBackground and read in onPostExecute. AsyncTask runs these in order, so the message
   * is in place before displayAd reads it.
   */
  private String errorMessage;
  final InterstitialAd interstitial;

  @Override
  protected String doInBackground(String... urls) {
    return fetchAdHtml(urls);
  }

  @Override
  protected void onPostExecute(String result) {
    displayAd(result);
  }

  InterstitialFetchTask(InterstitialAd interstitial) {
    this.interstitial = interstitial;
  }

  protected String fetchAdHtml(String... urls) {
    // Starts as null instead of "", so displayAd can tell a failed fetch apart from an empty page.
    String adHtml = null;
    try {
      Log.d("ExampleAdsLib", "Retrieving ad from " + urls[0]);
      Connection.Response res = Jsoup.connect(urls[0])
          .cookies(interstitial.mCookies)
          .method(Connection.Method.GET)
          .execute();
      interstitial.mCookies.putAll(res.cookies());
      Document doc = res.parse();
      adHtml = doc.toString();
      
      Log.d("ExampleAdsLib", "Resulting ad: " + adHtml);

    } catch (Exception e) {
      Log.e("ExampleAdsLib", "Unable to get ad from " + urls[0]);
      Log.d("ExampleAdsLib", e.getMessage());
      this.errorMessage = "Failed to get ad: " + e.getMessage();
    }

    return adHtml;
  }

  protected void displayAd(String adHtml) {
    if (adHtml == null) {
      this.interstitial.mAdListener.onError(this.errorMessage);
    } else {
      interstitial.mWebView.clearFormData();
      interstitial.mWebView.clearHistory();
      interstitial.mWebView.clearCache(true);
      interstitial.mWebView.loadDataWithBaseURL(null, adHtml, "text/html", "utf-8", null);

      // Called right after the load starts, before the page has finished rendering.
      interstitial.mAdListener.onAdLoaded();
    }
  }
}
