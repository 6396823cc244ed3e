/*
 * Opens a tapped file from the download's list in OpenSingleFileActivity, passing the adapter's
 * path for it as the path extra. Folder rows and files the adapter does not report complete are
 * ignored. The row's fileIndex keys both the completeness check and the path lookup.
 */
package com.torlatra.torrent.prof;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.torlatra.torrent.prof.ClientService.OpenSingleFileActivity;

class OpenFileClickListener implements AdapterView.OnItemClickListener {

    final FileListFragment fragment;

    OpenFileClickListener(FileListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int index, long rowId) {
        if (!fragment.adapter.getItem(index).isFolder()) {
            if (fragment.adapter.isComplete(fragment.adapter.getItem(index).fileIndex)) {
                String path = fragment.adapter.getFilePath(fragment.adapter.getItem(index).fileIndex);

                Intent in = new Intent(fragment.getActivity(), OpenSingleFileActivity.class);
                in.putExtra("path", path);

                fragment.startActivity(in);
            }
        }
    }
}
