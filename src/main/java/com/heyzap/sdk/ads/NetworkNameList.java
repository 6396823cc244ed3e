/*
 * Snapshot list of the name of each NetworkStatus in the activity's currentNetworks, in the map's
 * iteration order; later changes to the map are not reflected.
 */
package com.heyzap.sdk.ads;

import com.heyzap.sdk.mediation.testactivity.NetworkStatus;

import java.util.ArrayList;
import java.util.Collection;

class NetworkNameList extends ArrayList<String>
{
  final MediationTestActivity activity;

  NetworkNameList(MediationTestActivity activity)
  {
    this.activity = activity;
    for (NetworkStatus ns : (Collection<NetworkStatus>) activity.currentNetworks.values()) {
      add(ns.getName());
    }
  }
}
