/*
 * Fetches a banner's ad page on a background thread and shows it in the banner. doInBackground
 * sends the banner's cookie map with the request and merges the response cookies back into it. If
 * the page has an iframe with a src, it uses that page instead, adds a zero body margin and
 * returns the HTML. onPostExecute then clears the banner's form data, history and cache before
 * loading the result.
 */
package com.quaretec.ad;

import android.os.AsyncTask;
import android.util.Log;

import com.quaretec.thirdparty.org.jsoup.Connection;
import com.quaretec.thirdparty.org.jsoup.Jsoup;
import com.quaretec.thirdparty.org.jsoup.nodes.Document;
import com.quaretec.thirdparty.org.jsoup.select.Elements;

class BannerFetchTask extends AsyncTask<String, Integer, String> {
  final BannerAd banner;

  BannerFetchTask(BannerAd banner) {
    this.banner = banner;
  }

  @Override
  protected String doInBackground(String... urls) {
    return fetchAdHtml(urls);
  }

  @Override
  protected void onPostExecute(String result) {
    loadAdHtml(result);
  }

  protected String fetchAdHtml(String... urls) {
    String adHtml = "";
    try {
      Log.d("ExampleAdsLib", "Retrieving ad from " + urls[0]);
      Connection.Response res = Jsoup.connect(urls[0])
          .cookies(banner.mCookies)
          .method(Connection.Method.GET)
          .execute();
      // Merging the response cookies into the banner's map means the next refresh sends them
      // again.
      banner.mCookies.putAll(res.cookies());
      Document doc = res.parse();
      doc.toString();
      
      Elements iframes = doc.select("iframe[src]");
      // If the page wraps the ad in an iframe with a src, that src, resolved against the page's
      // address, is fetched instead. That second request sends no cookies.
      if (iframes != null && iframes.size() > 0) {
        String iframeSrc = iframes.first().attr("abs:src");
        doc = Jsoup.connect(iframeSrc).get();
      }
      
      // Remove the body margin
      String style = doc.select("body").attr("style");
      // The margin is appended after any existing inline style, so the rest of that style is kept.
      style += "margin:0px;";
      doc.select("body").attr("style", style);
      
      adHtml = doc.toString();

    } catch (Exception e) {
      // Any failure leaves adHtml as "", so loadAdHtml still runs and replaces the current ad with
      // an empty page.
      Log.e("ExampleAdsLib", "Unable to get ad from " + urls[0]);
      Log.d("ExampleAdsLib", e.getMessage());
    }

    return adHtml;
  }

  protected void loadAdHtml(String adHtml) {
    banner.clearFormData();
    banner.clearHistory();
    banner.clearCache(true);
    // The HTML is loaded with a null base URL, so any relative links in it are not resolved
    // against the ad server.
    banner.loadDataWithBaseURL(null, adHtml, "text/html", "utf-8", null);
  }
}
