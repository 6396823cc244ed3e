package com.heyzap.sdk.ads;

import android.widget.Toast;

import com.heyzap.internal.Constants;
import com.heyzap.internal.FutureUtils;
import com.heyzap.internal.SettableFuture;
import com.heyzap.mediation.abstr.NetworkAdapter;

class k
  implements Runnable
{
  final MediationTestActivity$5 b;
  final SettableFuture<NetworkAdapter.FetchResult> a;

  k(MediationTestActivity$5 activity, SettableFuture<NetworkAdapter.FetchResult> future)
  {
    this.b = activity;
    this.a = future;
  }

  /**
   * The future is read with an UNKNOWN-reason result as the default, so the toast reads "Ad
   * available" or "Ad not available".
   */
  public void run() {
    boolean isAvailable = ((NetworkAdapter.FetchResult)FutureUtils.getImmediatelyOrDefault(this.a, new NetworkAdapter.FetchResult(Constants.AdNetworkFetchFailureReason.UNKNOWN, "future failure"))).success;

    // Toast duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.b.c, "Ad " + (isAvailable ? "" : "not ") + "available", 1).show();
  }
}
