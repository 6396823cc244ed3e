/*
 * Intercepts changes to one list preference. Picking the custom entry opens a text dialog, and any
 * other pick is saved at once. Saving goes through saveAndUpdate, which writes the value to the
 * app's shared preferences under the stored key and then refreshes the list's selection and
 * summary. CustomValueClickListener calls saveAndUpdate back when the dialog is confirmed.
 */
package com.torlatra.torrent.prof;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;

class CustomValueChangeListener implements Preference.OnPreferenceChangeListener {
    final PreferenceView view;
    ListPreference preference;
    String key;
    String title;
    StringFilter validator;

    public CustomValueChangeListener(PreferenceView view, ListPreference preference, String key, String title, StringFilter validator) {
        this.view = view;
        this.preference = preference;
        this.key = key;
        this.title = title;
        this.validator = validator;
    }

    @Override
    public boolean onPreferenceChange(final Preference pref, Object newValue)
    {
        // "-1" asks the user to type a custom value
        if (pref == preference && newValue.equals("-1"))
        {
            EditText input = new EditText(PreferenceView.appContext);
            Dialog dialog = PreferenceView.createInputDialog(view, input, new CustomValueClickListener(this, input, pref, newValue));

            dialog.setTitle(title);
            dialog.show();
        } else
        {
            // For an ordinary entry, the chosen entry value is both the stored setting and the
            // list's selection.
            saveAndUpdate((String)newValue, (String)newValue, pref.getKey());
        }

        // Returning false stops the framework from storing newValue itself, so here the value is
        // stored only through saveAndUpdate.
        return false;
    }

    final void saveAndUpdate(String value, String entryValue, String summaryKey)
    {
        SharedPreferences settings = MainView.getAppPreferences(PreferenceView.appContext);
        // commit writes synchronously. value and entryValue may differ, so the stored setting can
        // be a number the list doesn't contain while the list shows another entry.
        settings.edit().putString(key, value).commit();
        preference.setValue(entryValue);
        preference.setSummary(PreferenceView.buildSummary(view, value, summaryKey));
    }
}
