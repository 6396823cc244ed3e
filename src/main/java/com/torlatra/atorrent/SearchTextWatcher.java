package com.torlatra.atorrent;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

/**
 * The search button works only while there is text; it then searches and closes the screen.
 */
class SearchTextWatcher implements TextWatcher
{
	final WebSearchActivity activity;
	final Button button;

	SearchTextWatcher(WebSearchActivity activity, Button button)
	{
		this.activity = activity;
		this.button = button;
		button.setEnabled(false);
	}

	public void afterTextChanged(Editable s)
	{
		button.setEnabled(s.length() > 0);
		button.setOnClickListener(new SearchAndCloseClickListener(this));
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int before, int count, int after)
	{
	}

	static class SearchAndCloseClickListener implements View.OnClickListener
	{

		final SearchTextWatcher searchWatcher;
		
		SearchAndCloseClickListener(SearchTextWatcher searchtextwatcher)
		{
			searchWatcher = searchtextwatcher;
		}

		/**
		 * Starts the search, then closes this screen so it is not left behind the browser.
		 */
		public void onClick(View v)
		{
			searchWatcher.activity.startSearch();
			searchWatcher.activity.finish();
		}
	}
}
