/*
 * Takes editor actions from the search field and hands only the search action to the activity.
 */
package com.torlatra.atorrent;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The keyboard's search key starts the search.
 */
class SearchEditorActionListener implements TextView.OnEditorActionListener
{
	final WebSearchActivity activity;

	SearchEditorActionListener(WebSearchActivity activity)
	{
		this.activity = activity;
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Any other action returns false, so the field keeps its default handling for it.
		if (actionId != EditorInfo.IME_ACTION_SEARCH)
			return false;
		activity.startSearch();
		return true;
	}
}
