package com.torlatra.atorrent;

import android.view.View;

class WebSearchActivity$5 implements View.OnClickListener
{

	final WebSearchActivity activity;
	
	WebSearchActivity$5(WebSearchActivity websearchactivity)
	{
		activity = websearchactivity;
	}

	/**
	 * Unlike WebSearchActivity$3$1, this leaves the screen open after starting the search.
	 */
	public void onClick(View v)
	{
		activity.startSearch();
	}
}
