/*
 * Copies the given hash string to the clipboard and confirms with a toast. API 11 and later use
 * android.content.ClipboardManager; earlier releases use the older android.text.ClipboardManager.
 */
package com.torlatra.torrent.prof;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;


/** Copies a download's info hash to the clipboard. */
class CopyHashClickListener implements View.OnClickListener {
    final Fragment fragment;
    final String hash;

    CopyHashClickListener(Fragment fragment, String hash) {
        this.fragment = fragment;
        this.hash = hash;
    }

    @Override
    public void onClick(View view) {
        // ClipData and the content ClipboardManager exist only from API level 11.
        if (Build.VERSION.SDK_INT >= 11) {
            ClipboardManager clipboardManager = (ClipboardManager) this.fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // "hashcode" is the clip's label; the copied text is hash.
            clipboardManager.setPrimaryClip(ClipData.newPlainText("hashcode", hash));

        } else {
            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) this.fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(hash);
        }
        // The toast is shown on both API paths.
        Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.toast_copy_hashcode), Toast.LENGTH_SHORT).show();
    }
}
