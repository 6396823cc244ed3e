/*
 * Toggles a download's finished mark on a long press. It sets the shared longClickHandled flag so
 * the click listener ignores the tap that follows, and vibrates for 25 ms. Only a change to
 * finished is saved in the preferences, after which the tabs are refreshed.
 */
package com.torlatra.torrent.prof;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;

import com.torlatra.bitTorrent.DownloadInfo;

final class DownloadLongClickListener implements AdapterView.OnItemLongClickListener {
    final DownloadInfoAdapter adapter;
    final SharedPreferences preferences;

    DownloadLongClickListener(DownloadInfoAdapter adapter, SharedPreferences preferences) {
        this.adapter = adapter;
        this.preferences = preferences;
    }

    @Override
    public boolean onItemLongClick(AdapterView adaptView, final View view, int pos,
                                   long id) {
        DownloadInfoAdapter.longClickHandled = true;
        ((Vibrator) MainView.instance.getSystemService(Context.VIBRATOR_SERVICE))
                .vibrate(25);
        DownloadInfo info = adapter.getItem(pos);
        // Only the change to finished is also saved in the preferences.
        if (!info.isFinished()) {
            info.setFinished(true);
            DownloadInfoAdapter.saveFinished(adapter, info, preferences);
        } else {
            info.setFinished(false);
        }
        MainView.instance.refreshTabs();
        // The adapter is redrawn directly only on SDK versions above 14, while refreshTabs runs on
        // every version.
        if (Build.VERSION.SDK_INT > 14) {
            adapter.notifyDataSetChanged();
        }
        // Returning false leaves the long press unconsumed, so the list may still deliver a click,
        // which the flag then turns away.
        return false;
    }
}
