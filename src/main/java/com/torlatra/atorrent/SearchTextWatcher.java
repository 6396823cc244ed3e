package com.torlatra.atorrent;

import android.text.Editable;
import android.text.TextWatcher;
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
		button.setOnClickListener(new WebSearchActivity$3$1(this));
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int before, int count, int after)
	{
	}
}
