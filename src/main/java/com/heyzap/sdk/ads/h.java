package com.heyzap.sdk.ads;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

class h
  implements AdapterView.OnItemClickListener
{
  final ArrayAdapter<String> a;
  final MediationTestActivity b;

  h(MediationTestActivity activity, ArrayAdapter<String> adapter)
  {
    this.b = activity;
    this.a = adapter;
  }

  /**
   * Passes the adapter's string at the clicked position to makeSecondaryUI, not the text of the
   * clicked view.
   */
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    this.b.makeSecondaryUI((String)this.a.getItem(position));
  }
}
