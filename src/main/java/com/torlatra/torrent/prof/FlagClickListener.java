package com.torlatra.torrent.prof;

import android.content.DialogInterface;

/**
 * Confirms a flag change for the chosen downloads, then closes whichever details screen is open.
 */
class FlagClickListener implements DialogInterface.OnClickListener {
    final DownloadTabsFragment owner;
    final int[] indices;
    final ConfirmOption option;

    FlagClickListener(DownloadTabsFragment owner, int[] indecies, ConfirmOption option) {
        this.owner = owner;
        this.indices = indecies;
        this.option = option;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The service gets every index, with the checkbox sent as 1 or 0; the local view is
        // updated for the first index only.
        MainView.instance.clientService.removeDownloads(indices, option.checked ? 1 : 0);
        MainView.instance.applyFlag(indices[0], option.checked);
        // Details hosted in their own activity are closed there; otherwise the main view closes
        // its inline details.
        if (owner.getActivity() instanceof DownloadDetailsActivity) {
            ((DownloadDetailsActivity) owner.getActivity()).closeDetails(true, false);
        } else {
            MainView.instance.closeDetails(false);
        }
    }
}
