/*
 * Turns a fetch result into a NativeAd.FetchResponse: each non-null NativeModel is wrapped in a
 * NativeAd.Ad, and the response, tagged with the request's tag, is stored in NativeAd.lastResponse
 * and passed to the optional listener. onModelsReceived ignores its input.
 */
package com.heyzap.sdk.ads;

import com.heyzap.house.model.NativeModel;
import com.heyzap.house.request.FetchRequest;

import java.util.ArrayList;
import java.util.List;

final class NativeFetchHandler
  implements FetchRequest.OnFetchResponse
{
  final NativeAd.OnFetchListener listener;

  NativeFetchHandler(NativeAd.OnFetchListener listener)
  {
    this.listener = listener;
  }

  public void onModelsReceived(List models)
  {
  }

  public void onFetchResponse(List models, FetchRequest request, Throwable error)
  {
    // On error ads stays null, so the response is null and only the error reaches the listener.
    List ads = null;
    if (error == null) {
      ads = new ArrayList();
      for (int i = 0; i < models.size(); i++) {
        NativeModel nm = (NativeModel)models.get(i);
        if (nm != null) {
          ads.add(new NativeAd.Ad(nm));
        }
      }
    }

    NativeAd.FetchResponse response = null;
    if (ads != null) response = new NativeAd.FetchResponse(ads, request.getTag());

    // Overwritten on every response, including with null after an error.
    NativeAd.lastResponse = response;
    if (this.listener != null)
      this.listener.onResponse(response, request.getTag(), error);
  }
}
