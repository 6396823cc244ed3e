package com.torlatra.atorrent;

import android.content.ClipboardManager;
import android.view.View;
import android.widget.TextView;

class WebSearchActivity$4 implements View.OnClickListener
{

	final WebSearchActivity activity;
	final TextView searchField;
	
	WebSearchActivity$4(WebSearchActivity websearchactivity, TextView textview)
	{
		activity = websearchactivity;
		searchField = textview;
	}

	/**
	 * Pasting replaces the field's whole text. With no clip, or a clip without text, the field is
	 * left unchanged.
	 */
	public void onClick(View v)
	{
		// "clipboard" is the value of Context.CLIPBOARD_SERVICE.
		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService("clipboard");
		if(clipboard.hasPrimaryClip()) {
			// a clip without text (e.g. an image or URI) yields null
			CharSequence text = clipboard.getText();
			if (text != null) {
				String str = text.toString();
				searchField.setText(str);
			}
		}
		
	}
}
