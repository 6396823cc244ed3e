package com.heyzap.sdk.ads;

import com.heyzap.http.RequestParams;
import com.heyzap.internal.APIClient;
import com.heyzap.mediation.config.ConfigLoader;
import com.heyzap.mediation.config.MediationConfig;

class ConfigLoadedListener
  implements ConfigLoader.MediationConfigListener
{
  final MediationTestActivity activity;

  ConfigLoadedListener(MediationTestActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Once config has loaded, requests network info with empty parameters; NetworkInfoHandler applies the reply.
   */
  public void onConfigLoaded(MediationConfig config) {
    APIClient.get(this.activity, "https://med.heyzap.com/info", new RequestParams(), new NetworkInfoHandler(this));
  }
}
