package com.torlatra.torrent.prof;

import android.content.DialogInterface;

/**
 *The type Folder dialog listener.
 */
class FolderDialogNoOpListener implements DialogInterface.OnClickListener {

    final CreateFolderDialog owner;


    /**
     * Click handler that does nothing; the CreateFolderDialog reference is stored but never read here.
     */
    FolderDialogNoOpListener(CreateFolderDialog owner) {
        this.owner = owner;
    }


    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
