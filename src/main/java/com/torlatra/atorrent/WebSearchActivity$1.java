package com.torlatra.atorrent;

import android.view.View;

class WebSearchActivity$1 implements View.OnClickListener
{

	final WebSearchActivity activity;
	
	WebSearchActivity$1(WebSearchActivity websearchactivity)
	{
		activity = websearchactivity;
	}

	/**
	 * Cancel closes the screen without searching.
	 */
	public void onClick(View v)
	{
		activity.finish();
	}
}
