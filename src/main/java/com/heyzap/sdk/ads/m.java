package com.heyzap.sdk.ads;

import android.widget.Toast;

import com.heyzap.internal.FutureUtils;
import com.heyzap.mediation.abstr.NetworkAdapter;

class m
  implements Runnable
{
  final MediationTestActivity$6 b;
  final NetworkAdapter.AdDisplay a;

  m(MediationTestActivity$6 activity, NetworkAdapter.AdDisplay display)
  {
    this.b = activity;
    this.a = display;
  }

  /**
   * Reads the display result with a "future failure" result as the default, and acts only when it
   * is unsuccessful.
   */
  public void run() {
    NetworkAdapter.DisplayResult result = (NetworkAdapter.DisplayResult)FutureUtils.getImmediatelyOrDefault(this.a.displayListener, new NetworkAdapter.DisplayResult("future failure"));

    if (!result.success)
      Toast.makeText(this.b.c, "Display failed", 0).show();
  }
}
