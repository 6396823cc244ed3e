/*
 * Accepts a string only if it equals one of the entries of a string-array resource, which is read
 * from the preference screen's resources on each call.
 */
package com.torlatra.torrent.prof;

class ArrayValueValidator implements StringFilter {
    final PreferenceView view;
    int arrayResId;

    public ArrayValueValidator(PreferenceView view, int arrayResId) {
        this.view = view;
        this.arrayResId = arrayResId;
    }

    @Override
    public boolean accepts(String value)   {
        boolean result = false;
        String options[] = view.getResources().getStringArray(arrayResId);
        for (String val : options) {
            // value must be non-null, and an empty array accepts nothing.
            if (value.equals(val))
            {
                result = true;
                break;
            }
        }

        return result;
    }
}
