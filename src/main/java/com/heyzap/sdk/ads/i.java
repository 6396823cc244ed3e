package com.heyzap.sdk.ads;

import com.heyzap.http.RequestParams;
import com.heyzap.internal.APIClient;
import com.heyzap.mediation.config.ConfigLoader;
import com.heyzap.mediation.config.MediationConfig;

class i
  implements ConfigLoader.MediationConfigListener
{
  final MediationTestActivity a;

  i(MediationTestActivity activity)
  {
    this.a = activity;
  }

  /**
   * Once config has loaded, requests network info with empty parameters; j applies the reply.
   */
  public void onConfigLoaded(MediationConfig config) {
    APIClient.get(this.a, "https://med.heyzap.com/info", new RequestParams(), new j(this));
  }
}
