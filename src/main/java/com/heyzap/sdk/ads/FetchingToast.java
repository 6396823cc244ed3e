/*
 * Shows a long toast on the owner's c context, saying a fetch has started and how long it may
 * take.
 */
package com.heyzap.sdk.ads;

import android.widget.Toast;

class FetchingToast
  implements Runnable
{
  final MediationTestActivity$5 owner;

  FetchingToast(MediationTestActivity$5 owner)
  {
    this.owner = owner;
  }

  public void run() {
    Toast.makeText(this.owner.c, "Fetching (may take up to 60 seconds)", Toast.LENGTH_LONG).show();
  }
}
