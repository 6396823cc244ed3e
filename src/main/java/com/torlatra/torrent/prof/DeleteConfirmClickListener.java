package com.torlatra.torrent.prof;

import android.content.DialogInterface;

/**
 * Deletes the chosen downloads once confirmed, then closes whichever details screen is open.
 */
class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
    final DownloadTabsFragment owner;
    final int[] torrentIds;
    final ConfirmOption option;

    DeleteConfirmClickListener(DownloadTabsFragment owner, int[] torrentIds, ConfirmOption option) {
        this.owner = owner;
        this.torrentIds = torrentIds;
        this.option = option;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The service gets every id, with the checkbox sent as 1 or 0; the local view is
        // updated for the first id only.
        MainView.instance.clientService.removeDownloads(torrentIds, option.checked ? 1 : 0);
        MainView.instance.applyDelete(torrentIds[0], option.checked);
        // Details hosted in their own activity are closed there; otherwise the main view closes
        // its inline details.
        if (owner.getActivity() instanceof DownloadDetailsActivity) {
            ((DownloadDetailsActivity) owner.getActivity()).closeDetails(true, false);
        } else {
            MainView.instance.closeDetails(false);
        }
    }
}
