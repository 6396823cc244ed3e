package com.torlatra.torrent.prof;

import android.content.DialogInterface;

/**
 * Deletes the chosen downloads once confirmed, then closes whichever details screen is open.
 */
class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
    final DownloadTabsFragment owner;
    final int[] indices;
    final ConfirmOption option;

    DeleteConfirmClickListener(DownloadTabsFragment owner, int[] indices, ConfirmOption option) {
        this.owner = owner;
        this.indices = indices;
        this.option = option;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The service gets every index, with the checkbox sent as 1 or 0; the local view is
        // updated for the first index only.
        MainView.instance.clientService.removeDownloads(indices, option.checked ? 1 : 0);
        MainView.instance.applyDelete(indices[0], option.checked);
        // Details hosted in their own activity are closed there; otherwise the main view closes
        // its inline details.
        if (owner.getActivity() instanceof DownloadDetailsActivity) {
            ((DownloadDetailsActivity) owner.getActivity()).closeDetails(true, false);
        } else {
            MainView.instance.closeDetails(false);
        }
    }
}
