/*
 * Handles the confirm button of the custom-value dialog: the typed text is passed through
 * MainView's parseLimit, and the owning listener saves the result.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.EditText;

class CustomValueClickListener implements DialogInterface.OnClickListener {
    final CustomValueChangeListener owner;
    final EditText input;
    final Preference preference;
    final Object value;

    CustomValueClickListener(CustomValueChangeListener owner, EditText input, Preference preference, Object value) {
        this.owner = owner;
        this.input = input;
        this.preference = preference;
        this.value = value;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String text = input.getText().toString();
        // Empty input returns without saving anything, so the previous setting stays.
        if (text == null || text.equals(""))
            return;
        String res = String.valueOf(MainView.instance.parseLimit(text, 6, 0, 999999, 0));
        // res is stored either way. If the validator rejects it, the list keeps the entry that was
        // picked rather than res, since res matches none of its entries.
        if (owner.validator.accepts(res))
        {
            owner.saveAndUpdate(res, res, preference.getKey());
        } else
        {
            owner.saveAndUpdate(res, (String)value, preference.getKey());
        }
    }
}
