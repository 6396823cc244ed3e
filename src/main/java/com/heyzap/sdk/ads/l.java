package com.heyzap.sdk.ads;

import android.widget.Toast;

class l
  implements Runnable
{
  final MediationTestActivity$5 a;

  l(MediationTestActivity$5 activity)
  {
    this.a = activity;
  }

  public void run() {
    // Toast duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.a.c, "Fetching (may take up to 60 seconds)", 1).show();
  }
}
