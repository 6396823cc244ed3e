package com.heyzap.sdk.ads;

import android.widget.Toast;

import com.heyzap.internal.Constants;
import com.heyzap.internal.FutureUtils;
import com.heyzap.internal.SettableFuture;
import com.heyzap.mediation.abstr.NetworkAdapter;

class FetchResultToast
  implements Runnable
{
  final MediationTestActivity$5 owner;
  final SettableFuture<NetworkAdapter.FetchResult> future;

  FetchResultToast(MediationTestActivity$5 owner, SettableFuture<NetworkAdapter.FetchResult> future)
  {
    this.owner = owner;
    this.future = future;
  }

  /**
   * The future is read with an UNKNOWN-reason result as the default, so the toast reads "Ad
   * available" or "Ad not available".
   */
  public void run() {
    boolean isAvailable = ((NetworkAdapter.FetchResult)FutureUtils.getImmediatelyOrDefault(this.future, new NetworkAdapter.FetchResult(Constants.AdNetworkFetchFailureReason.UNKNOWN, "future failure"))).success;

    Toast.makeText(this.owner.c, "Ad " + (isAvailable ? "" : "not ") + "available", Toast.LENGTH_LONG).show();
  }
}
