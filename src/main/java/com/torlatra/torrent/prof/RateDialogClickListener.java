package com.torlatra.torrent.prof;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class RateDialogClickListener implements DialogInterface.OnClickListener {
    final MainView mainView;

    RateDialogClickListener(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mainView.getPackageName()));
        MainView.instance.startActivity(i);
        MainView.getAppPreferences(mainView).edit().putLong("dialog_rate", -1).commit();
        ((aTorrent)mainView.getApplication()).getTracker()
                .a(new com.google.android.gms.analytics.g().a("exitAction").b("rateDialogGoToMarket").a());
        mainView.finishApp();
    }
}
