package com.torlatra.atorrent;

import android.view.View;

class WebSearchActivity$3$1 implements View.OnClickListener
{

	final SearchTextWatcher searchWatcher;
	
	WebSearchActivity$3$1(SearchTextWatcher searchtextwatcher)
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
