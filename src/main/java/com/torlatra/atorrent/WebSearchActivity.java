/*
 * Lets the user type or paste text and opens a web search for torrent files on it in a browser.
 * onCreate wires the cancel, paste and search buttons, the keyboard's search action and a text
 * watcher that is handed the search button. Each search route ends in startSearch, which builds
 * the query address and sends it out with a VIEW intent. Cancel finishes the screen.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatra.torrent.prof.MainView;
import com.torlatra.torrent.prof.R;

public class WebSearchActivity
	extends Activity
{
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onBackPressed()
	{
		// Back sends MainView's whole task to the background instead of finishing this screen.
		if(MainView.instance != null)
		{
			MainView.instance.moveTaskToBack(true);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_search_view);
		setTitle(R.string.menu_item_search);
		
		Button startSearch = (Button)findViewById(R.id.start_search);
		Button cancel = (Button)findViewById(R.id.cancel);
		
		cancel.setOnClickListener(new CancelClickListener(this));
		
		TextView searchField = (TextView)findViewById(R.id.search_request);
		// Gives the keyboard a search key; its action is handled by SearchEditorActionListener.
		searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchField.setOnEditorActionListener(new SearchEditorActionListener(this));
		
		// The watcher is given the start button as well as the activity.
		SearchTextWatcher searchWatcher = new SearchTextWatcher(this, startSearch);
				
		searchField.addTextChangedListener(searchWatcher);
		
		ImageView pasteButton = (ImageView)findViewById(R.id.paste_button);
		pasteButton.setOnClickListener(new PasteClickListener(this, searchField));
		
		startSearch.setOnClickListener(new SearchClickListener(this));
		
	}
	
	void startSearch()
	{
		CharSequence obj = ((EditText)findViewById(R.id.search_request)).getText();
		// The text is appended URL-encoded, plus "+.torrent", e.g. "ubuntu" gives q=ubuntu+.torrent
		// and "a&b" gives q=a%26b+.torrent.
		String s = (new StringBuilder("http://google.com/search?q=")).append(Uri.encode(obj.toString())).append("+.torrent").toString();
		
		// Empty text opens nothing, even though the address was already built.
		if(obj.length() != 0)
		{
			startActivity(new Intent("android.intent.action.VIEW", Uri.parse(s)));
		}
		
	}

	/**
	 * Finishes the search screen when cancel is tapped.
	 */
	static class CancelClickListener implements View.OnClickListener
	{

		final WebSearchActivity activity;
		
		CancelClickListener(WebSearchActivity websearchactivity)
		{
			activity = websearchactivity;
		}

		public void onClick(View v)
		{
			activity.finish();
		}
	}

	static class PasteClickListener implements View.OnClickListener
	{

		final WebSearchActivity activity;
		final TextView searchField;
		
		PasteClickListener(WebSearchActivity websearchactivity, TextView textview)
		{
			activity = websearchactivity;
			searchField = textview;
		}

		public void onClick(View v)
		{
			// The name "clipboard" is the value of Context.CLIPBOARD_SERVICE.
			ClipboardManager clipboard = (ClipboardManager)activity.getSystemService("clipboard");
			if(clipboard.hasPrimaryClip()) {
				// a clip without text (e.g. an image or URI) yields null
				CharSequence text = clipboard.getText();
				if (text != null) {
					String str = text.toString();
					// The pasted text replaces whatever was in the field.
					searchField.setText(str);
				}
			}
			
		}
	}

	static class SearchClickListener implements View.OnClickListener
	{

		final WebSearchActivity activity;
		
		SearchClickListener(WebSearchActivity websearchactivity)
		{
			activity = websearchactivity;
		}

		/**
		 * Unlike SearchTextWatcher.SearchAndCloseClickListener, this leaves the screen open after starting the search.
		 */
		public void onClick(View v)
		{
			activity.startSearch();
		}
	}
}
