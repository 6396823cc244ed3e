/*
 * Reacts to taps on particular preferences of the settings screen. The folder preference swaps its
 * own dialog for a FileDialog activity, started for a result with the current folder as the start
 * path. Four other preferences close their own dialogs and show the screen's dialog with id 3
 * instead.
 */
package com.torlatra.torrent.prof;

import android.content.Intent;
import android.preference.Preference;
import android.util.Log;

class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    final PreferenceView view;

    PreferenceClickListener(PreferenceView view) {
        this.view = view;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        Log.i("preference", "service got settings changed!!: ");

        if (preference == view.folderPreference)
        {
            view.folderPreference.getDialog().cancel();
            // Read after the cancel, so the path passed is the stored text and not anything typed
            // into the closed dialog.
            String dirName = view.folderPreference.getText();
            Intent intent = new Intent(view, FileDialog.class);
            intent.putExtra("action", view.getResources().getString(R.string.select_default_folder).toString());
            intent.putExtra("path", dirName);
            intent.putExtra("rememberRequired", true);
            intent.putExtra("def_fold", true);
            // The result returns to PreferenceView under REQUEST_SELECT_FOLDER.
            view.startActivityForResult(intent, PreferenceView.REQUEST_SELECT_FOLDER);
        }

        // The flag makes the dialog with id 3 open once, after whichever of the four dialogs was
        // closed.
        boolean hasClickedOnValueHint = false;
        if (preference == view.firstPreference)
        {
            view.firstPreference.getDialog().cancel();
            hasClickedOnValueHint = true;
        }

        if (preference == view.secondPreference)
        {
            view.secondPreference.getDialog().cancel();
            hasClickedOnValueHint = true;
        }

        if (preference == view.thirdPreference)
        {
            view.thirdPreference.getDialog().cancel();
            hasClickedOnValueHint = true;
        }

        if (preference == view.fourthPreference)
        {
            view.fourthPreference.getDialog().cancel();
            hasClickedOnValueHint = true;
        }

        if (hasClickedOnValueHint)
        {
            view.showDialog(3);
        }

        // Returning true tells the framework the click was handled.
        return true;
    }
}
