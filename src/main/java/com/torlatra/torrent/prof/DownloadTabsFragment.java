/*
 * Hosts the detail screen for one download, which arrives as the "download_info" parcelable
 * argument. The screen has a copy of the download's list row on top and a TabHost tied to a pager
 * with details, files, peers, trackers and pieces tabs. The static current field points to the
 * live instance from onActivityCreated until onDestroy, which lets tab fragments such as
 * DownloadOverviewFragment read the info. The options menu starts or stops the download, plays a
 * file, deletes after a confirmation dialog, and shares a short link or, if none is stored, a
 * magnet link. While the fragment is started, its row view and info are handed to the client
 * service's download list.
 */
package com.torlatra.torrent.prof;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.ShareActionProvider.OnShareTargetSelectedListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.torlatra.atorrent.utils.PreferencesStore;
import com.torlatra.atorrent.utils.ServiceBinder;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.LibTorrent;

import java.io.File;

public class DownloadTabsFragment extends Fragment implements OnShareTargetSelectedListener {
	/**
	 * Readers such as DownloadOverviewFragment check this for null because it is cleared in
	 * onDestroy.
	 */
	static DownloadTabsFragment current;
	static int defaultTabCount = 5;

	View rootView;
	View stackItemView;

	TabsPagerAdapter tabPagerAdapter;

	/**
	 * The tab to restore is taken from saved state first, then from the "tab_position" argument,
	 * and is otherwise 0.
	 */
	int currentTab = 0;

	Intent shareIntent;
	ShareActionProvider shareProvider;

	private Menu optionsMenu;

	DownloadInfo info;

	/**
	 * Passed to MainView.startLinkFetch when the share menu has no stored short link for this
	 * download.
	 */
	Handler uiHandler = new ShareHandler(this);

	public void onDestroy() {
		current = null;
		super.onDestroy();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Without arguments info stays null, and onActivityCreated then builds no row and no
			// tabs.
			info = getArguments().getParcelable("download_info");
		}
		setHasOptionsMenu(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.download_details_main_view, null);
	}

	@Override
	public void onStart() {
		super.onStart();

		// onActivityCreated runs before onStart, so stackItemView is the row inflated there, or
		// null if info was missing.
		MainView.instance.clientService.getDownloadList().setDetailViews(stackItemView, info, null);
	}

	@Override
	public void onStop() {
		// Mirrors onStart by handing nulls to the list while this fragment is stopped.
		MainView.instance.clientService.getDownloadList().setDetailViews(null, null, null);
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// rootView is assigned only when info was present, so this lookup depends on the tabs
		// having been built.
		TabHost tabHost = (TabHost) rootView.findViewById(R.id.tabhostDetails);

		int tabPosition = tabHost.getCurrentTab();
		outState.putInt("current_tab", tabPosition);	
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{	
		super.onActivityCreated(savedInstanceState);

		current = this;

		Bundle arguments = getArguments();
		// Saved state wins over the arguments, so a rotation keeps the tab the user was on instead
		// of the one first requested.
		if(savedInstanceState != null) {
			currentTab = savedInstanceState.getInt("current_tab");
		} else if(arguments != null) {
			if(arguments.containsKey("tab_position")) {
				currentTab = arguments.getInt("tab_position");
			}
		}

		if(info != null) {

			rootView = getView();

			LinearLayout stackLayout = (LinearLayout)getView().findViewById(R.id.download_details_stack);
			// The header reuses the list's item layout, so list-only controls (the drag handle
			// and, after insertion, the selection checkbox) are hidden.
			stackItemView = 
				getActivity().getLayoutInflater().inflate(R.layout.download_info_item, null);

			{
				View dragHandleView = stackItemView.findViewById(R.id.drag_handle);
				dragHandleView.setVisibility(View.GONE);
			}


			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)stackLayout.getLayoutParams();
			stackLayout.addView(stackItemView, params);

			{
				// This is looked up through stackLayout after addView because the checkbox lives
				// inside the row just added.
				CheckBox selectionCheckBox = (CheckBox)stackLayout.findViewById(R.id.selectionCheckbox);
				selectionCheckBox.setVisibility(View.GONE);
			}

			ViewPagerWithStopPaging pager = (ViewPagerWithStopPaging) rootView.findViewById(R.id.pager);
			TabHost tabHost = (TabHost) rootView.findViewById(R.id.tabhostDetails);

			// A TabHost found by id needs setup() before any tab is added.
			tabHost.setup();

			// With five pages, a limit of 4 keeps every tab page alive, so switching tabs does not
			// recreate the tab fragments.
			pager.setOffscreenPageLimit(4);

			// The order in which tabs are added fixes their indices 0 to 4, and currentTab and
			// "tab_position" refer to these indices.
			tabPagerAdapter = new TabsPagerAdapter(getActivity(), tabHost,
					pager);

			TabHost.TabSpec detailsTabSpec = tabHost.newTabSpec("details")
			.setIndicator(getString(R.string.tab_details));    	
			tabPagerAdapter.addTab(detailsTabSpec, DownloadOverviewFragment.class, null);

			TabHost.TabSpec filesTabSpec = tabHost.newTabSpec("files")
			.setIndicator(getString(R.string.tab_files));
			tabPagerAdapter.addTab(filesTabSpec, FileListFragment.class, null);

			TabHost.TabSpec peersTabSpec = tabHost.newTabSpec("peers")
			.setIndicator(getString(R.string.tab_peers));
			tabPagerAdapter.addTab(peersTabSpec, PeersTabFragment.class, null);

			TabHost.TabSpec trackersTabSpec = tabHost.newTabSpec("trackers")
			.setIndicator(getString(R.string.tab_trackers));
			tabPagerAdapter.addTab(trackersTabSpec, TrackersFragment.class, null);

			TabHost.TabSpec piecesTabSpec = tabHost.newTabSpec("pieces")
			.setIndicator("Pieces");
			tabPagerAdapter.addTab(piecesTabSpec, PiecesTabFragment.class, null);

			// Tab 0 is already selected after setup, so only other indices need switching.
			if (currentTab != 0) {
				tabHost.setCurrentTab(currentTab);
			}

			HorizontalScrollView scrollTabsView = (HorizontalScrollView) rootView
			.findViewById(R.id.detailsTabScroll);
			tabHost.setOnTabChangedListener(new TabScrollListener(this, tabHost,
					scrollTabsView));
			// Below API 14 each tab title is recolored from the theme's main_text_color (black if
			// absent) and each tab gets the tab_background drawable; below API 11 titles also get
			// 10 px of bottom padding. The current tab's title is recolored again after the loop.
			int sdkVersion = MainView.sdkVersion;
			if (sdkVersion < 14) {
				int i;
				TextView textView;
				TypedArray typedArray = getActivity().getTheme()
				.obtainStyledAttributes(new int[] {
						R.attr.main_text_color
				});

				for (i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
					textView = (TextView) tabHost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title);

					if (textView != null) {
						textView.setTextColor(typedArray.getColor(0,
								Color.BLACK));
						if (sdkVersion < 11) {
							textView.setPadding(0, 0, 0, 10);
						}
					}
					tabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.tab_background);
				}
				textView = (TextView) tabHost.getCurrentTabView().findViewById(
						android.R.id.title);
				if (textView != null) {
					textView.setTextColor(typedArray.getColor(0, Color.BLACK));
				}
			}
		}
	}

	public DownloadInfo getInfo() {
		return info;
	}

	public TabsPagerAdapter getTabPagerAdapter() {
		return tabPagerAdapter;
	}

	/**
	 * The start/stop item is set from info's state. The play item is made visible only above API
	 * 13 and only when hasPlayableFile finds a file.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.details_item_menu, menu);
		optionsMenu = menu;
		updateMenuIcon();

		if (Build.VERSION.SDK_INT > 13 && hasPlayableFile()) {
			menu.findItem(R.id.play_tvp_item).setVisible(true);
		}

		// The share text uses the short link stored under this download's id when there is one.
		// Otherwise it uses the magnet link built from the cached torrent path and starts a fetch
		// that reports to uiHandler.
		MenuItem shareItem = menu.findItem(R.id.share_item);
		shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shared_download) + info);
		String link = PreferencesStore.getPrefString(MainView.getCommonPreferences(getActivity()), String.valueOf(info.getInfoId()), "shortLink");
		if(link != null){
			shareIntent.putExtra(Intent.EXTRA_TEXT, info.toString() + ": " + link + "\n" + getString(R.string.shared_download_summary));
			Log.i("newlink", "shortLink!=null: " + link);
		} else {
			Log.i("newlink", "shortLink==null: ");
			String magnet = LibTorrent.instance.GetTorrentMagnet(info.getCachedPath());			
			shareIntent.putExtra(Intent.EXTRA_TEXT, info.toString() + ": " + magnet + "\n" + getString(R.string.shared_download_summary));
			MainView.startLinkFetch(info.getInfoId(), magnet, uiHandler);
		}
		shareProvider.setShareHistoryFileName(
				ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		shareProvider.setShareIntent(shareIntent);
		shareProvider.setOnShareTargetSelectedListener(this);	
	}

	/**
	 * Depends on optionsMenu, so it has an effect only after onCreateOptionsMenu. When isEnabled
	 * is false the item gets the pause icon and title, otherwise the play icon and title.
	 */
	void updateMenuIcon() {
		if(info != null) {
			TypedArray typedArray = getActivity().getTheme()
			.obtainStyledAttributes(new int[] { 
					!info.isEnabled() ? 
							R.attr.menu_single_pause_icon : R.attr.menu_single_play_icon
			});
			optionsMenu.findItem(R.id.start_stop_item).setIcon(typedArray.getResourceId(0, 0));
			optionsMenu.findItem(R.id.start_stop_item).setTitle(
					!info.isEnabled() ? 
							R.string.menu_item_pause : R.string.menu_item_play);
		}
	}

	/**
	 * Files of unknown size are skipped, and the first path that ServiceBinder.isPlayable accepts
	 * ends the search. The result is false when the info has no file list.
	 */
	private boolean hasPlayableFile() {
		DownloadInfo.FileInfoStack fileInfoStack;

		if((fileInfoStack = info.getFiles()) != null)
		{
			for (int i = 0; i < fileInfoStack.getCount(); i++) {
				DownloadInfo.FileInfoPack fileInfoPack = fileInfoStack.getPack(i);

				if(!fileInfoPack.hasUnknownSize()) {
					if (ServiceBinder.isPlayable(fileInfoPack.getPath()))
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Only logs the chosen share intent's action, type and text.
	 */
	public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {

		Log.i("shared","action " + intent.getAction() + "\n" +
				"Type " + intent.getType() + "\n" +
				"Extra " + intent.getStringExtra(Intent.EXTRA_TEXT));
		return false;
	}

	/**
	 * Returns true for the three handled items and false for any other, so other handlers can
	 * still take the event.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.start_stop_item: {
			toggleStartStop();
			break;
		}
		case R.id.play_tvp_item: {
			playFile();
			break;
		}
		case R.id.delete_item: {
			confirmDelete();
			break;
		}
		default:{
			return false;
		}
		}
		return true;
	}

	/**
	 * Sends the path from info's URI when that file exists and the cached path otherwise.
	 */
	private void playFile() {
		String fileName = info.getUri();
		if (!new File(fileName).exists()) {
			fileName = info.getCachedPath();
		}
		MainView.instance.clientService.sendTorrentFile(
				info.getInfoId(), fileName, null);
	}

	/**
	 * Flips the enabled state, sending code 4 to enable or 5 to disable with the single id. It
	 * then updates the local info, refreshes that download's list row and swaps the menu icon.
	 */
	void toggleStartStop() {
		if(info != null) {
			boolean start = !info.isEnabled();
	
			int [] torrentIds = new int[1];
			torrentIds[0] = info.getInfoId();
	
			MainView.instance.clientService.sendDownloadIds(start ? 4 : 5, torrentIds);
			info.setEnabled(start);
			MainView.instance.clientService.getDownloadList().refreshDownload(info.getInfoId());
			updateMenuIcon();
		}
	}

	/**
	 * The id to delete comes from the download list's selectedId, not from this fragment's info.
	 */
	void confirmDelete() {
		ConfirmOption option = new ConfirmOption(false);
		int [] torrentIds = new int[1];
		
		torrentIds[0] = MainView.instance.clientService.getDownloadList().selectedId;
		
		boolean enableSdCard = false;
		
		// Above ECLAIR_MR1 (API 7), the dialog's SD-card option is enabled when the download's
		// destination folder contains the app's external files directory followed by "/allfiles".
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			DownloadInfo info = MainView.getAllAdapter().findById(torrentIds[0]);
			if(info != null)
			{
				String path = info.getDestinationFolder();
				if (path != null && path.contains(MainView.instance.getExternalFilesDir(null) + "/allfiles")) {
					enableSdCard = true;
				}
			}
		}
		
		AlertDialog.Builder builder = MainView.buildDeleteDialog(getActivity(), option, enableSdCard);

		// The same option object goes to the dialog and the listener, so the choice made in the
		// dialog reaches DeleteConfirmClickListener.
		builder.setPositiveButton("OK", new DeleteConfirmClickListener(this, torrentIds, option));
		Dialog dialog = builder.create();
		dialog.show();
	}
}
