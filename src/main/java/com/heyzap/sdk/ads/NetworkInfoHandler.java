/*
 * Applies a server response describing networks to the activity's currentNetworks map, setting a
 * remote status code on each matching NetworkStatus. Response entries whose name is not in the map
 * are skipped, and networks the response never names keep their status. An unparsable body or a
 * failed request sets code 3 on every network.
 */
package com.heyzap.sdk.ads;

import com.heyzap.http.AsyncHttpResponseHandler;
import com.heyzap.sdk.mediation.testactivity.NetworkStatus;

import java.util.Collection;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NetworkInfoHandler extends AsyncHttpResponseHandler
{
  final ConfigLoadedListener listener;

  NetworkInfoHandler(ConfigLoadedListener listener)
  {
    this.listener = listener;
  }

  public void onSuccess(int statusCode, Header[] headers, byte[] bytes)
  {
    try
    {
      JSONArray ary = new JSONObject(new String(bytes)).getJSONArray("networks");

      for (int i = 0; i < ary.length(); i++) {
        JSONObject jo = ary.getJSONObject(i);
        if (this.listener.activity.currentNetworks.containsKey(jo.optString("name"))) {
          NetworkStatus ns = (NetworkStatus)this.listener.activity.currentNetworks.get(jo.getString("name"));

          // An empty "data" object gives code 0. Otherwise code 1 needs "enabled" true and an
          // initialized adapter, whose fetch store is copied first. Anything else gives code 2.
          if (jo.getJSONObject("data").length() == 0) {
            ns.setRemoteStatus(0);
          }
          else if ((jo.getBoolean("enabled")) && (ns.getNetworkAdapter() != null) && (ns.getNetworkAdapter().isInitialized())) {
            ns.fetchRequestStore = ns.getNetworkAdapter().getFetchStore();
            ns.setRemoteStatus(1);
          } else {
            ns.setRemoteStatus(2);
          } }
      }
    }
    catch (JSONException e) {
      // A JSONException at any entry, such as a missing "data" or "enabled" key, resets every
      // network to 3, including those already set by earlier entries.
      for (NetworkStatus ns : (Collection<NetworkStatus>) this.listener.activity.currentNetworks.values())
        ns.setRemoteStatus(3);
    }
  }

  public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable)
  {
    for (NetworkStatus ns : (Collection<NetworkStatus>) this.listener.activity.currentNetworks.values())
      ns.setRemoteStatus(3);
  }
}
