/*
 * Handles taps on the network list: the string at the tapped position in the adapter is passed to
 * the activity's makeSecondaryUI.
 */
package com.heyzap.sdk.ads;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

class NetworkClickListener
  implements AdapterView.OnItemClickListener
{
  final ArrayAdapter<String> adapter;
  final MediationTestActivity activity;

  NetworkClickListener(MediationTestActivity activity, ArrayAdapter<String> adapter)
  {
    this.activity = activity;
    this.adapter = adapter;
  }

  public void onItemClick(AdapterView parent, View view, int position, long id) {
    this.activity.makeSecondaryUI(this.adapter.getItem(position));
  }
}
