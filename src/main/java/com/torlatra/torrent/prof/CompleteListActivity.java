/*
 * Lists finished downloads through the complete adapter shared from MainView, with a tool bar
 * bound to that adapter. While alive it publishes itself in the static instance, so other screens
 * can find and click its rows. Back sends the main task to the background when the main screen
 * exists.
 */
package com.torlatra.torrent.prof;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class CompleteListActivity extends Activity implements TagViewProvider
{

	public static CompleteListActivity instance = null;
	ToolBarController toolBar;

	@Override
	public void onBackPressed()
	{
		if (MainView.instance != null)
		{
			MainView.instance.moveTaskToBack(true);
		}
		else
			super.onBackPressed();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy()
	{
		instance = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set here and cleared in onDestroy; other screens treat null as the list not being open.
		instance = this;

		setContentView(R.layout.complete_list_view);

		DownloadInfoAdapter adapter = MainView.getCompleteAdapter();

		adapter.setViewProvider(this);

		toolBar = new ToolBarController(findViewById(R.id.tool_bar), adapter, this);

		ListView lv = (ListView)findViewById(R.id.downloads_list);

		lv.setAdapter(adapter);
		DownloadInfoAdapter.setupList(lv, adapter);

		lv.setOnItemClickListener(new ItemClickListener(this));

		adapter.setToolBar(toolBar);
	}

	/**
	 * Serves as the adapter's view provider by finding a list row by its tag; it returns null when
	 * no current row carries that tag.
	 */
	@Override public View findItemView(Object tag)
	{
		ListView lv = (ListView)findViewById(R.id.downloads_list);
		return lv.findViewWithTag(tag);
	}
}
