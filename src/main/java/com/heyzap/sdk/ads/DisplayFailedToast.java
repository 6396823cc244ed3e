package com.heyzap.sdk.ads;

import android.widget.Toast;

import com.heyzap.internal.FutureUtils;
import com.heyzap.mediation.abstr.NetworkAdapter;

class DisplayFailedToast
  implements Runnable
{
  final MediationTestActivity$6 owner;
  final NetworkAdapter.AdDisplay display;

  DisplayFailedToast(MediationTestActivity$6 owner, NetworkAdapter.AdDisplay display)
  {
    this.owner = owner;
    this.display = display;
  }

  /**
   * Reads the display result with a "future failure" result as the default, and acts only when it
   * is unsuccessful.
   */
  public void run() {
    NetworkAdapter.DisplayResult result = (NetworkAdapter.DisplayResult)FutureUtils.getImmediatelyOrDefault(this.display.displayListener, new NetworkAdapter.DisplayResult("future failure"));

    if (!result.success)
      Toast.makeText(this.owner.c, "Display failed", Toast.LENGTH_SHORT).show();
  }
}
