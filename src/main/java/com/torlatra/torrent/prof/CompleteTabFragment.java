/*
 * Shows the completed downloads as a drag-sortable list above a stack of notifications. Both are
 * wired in onActivityCreated to adapters held by MainView. Taps and long presses on the stack go
 * through handleNotificationClick. Depending on the type, it opens the team message link, calls
 * startOrStopAll, or opens preferences or system settings. For NoWifiConnection it registers the
 * row for the context menu that onContextItemSelected handles. The static instance points at this
 * fragment only between onStart and onStop.
 */
package com.torlatra.torrent.prof;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

public class CompleteTabFragment extends Fragment implements ViewTagFinder {
    private com.mobeta.android.dslv.DragSortController dragController;
    /**
     * Set in onStart and cleared in onStop, so it is null whenever the fragment is not started.
     */
    public static CompleteTabFragment instance;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.complete_list_view, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        instance = this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View rootView = this.getView();

        DownloadInfoAdapter adapter = MainView.getCompleteAdapter();
        // The shared complete adapter is told which fragment shows it before the list is set up.
        adapter.setFragment(this);
        DragSortListView reorderList = (DragSortListView)rootView.findViewById(R.id.downloads_list);

        DownloadInfoAdapter.setupListView(reorderList, adapter);
        // One controller serves as both the floating view manager and the touch listener. The
        // adapter receives both drag and drop events, so every reorder goes through the adapter.
        dragController = adapter.createDragController(reorderList);

        reorderList.setFloatViewManager(dragController);
        reorderList.setOnTouchListener(dragController);
        reorderList.setDragEnabled(true);
        reorderList.setDragListener(adapter);
        reorderList.setDropListener(adapter);

        ListView stackView = (ListView)(rootView.findViewById(R.id.notification_stack));
        // The stack's adapter is the notify adapter, whose items are NotificationType values;
        // CompleteItemClickListener casts them.
        stackView.setAdapter(MainView.getNotifyAdapter());
        stackView.setOnCreateContextMenuListener(new CompleteContextMenuListener(this));
        stackView.setOnItemClickListener(new CompleteItemClickListener(this));
    }

    @Override
    public void onStop() {
        instance = null;
        super.onStop();
    }

    void handleNotificationClick(NotificationType type, View anchor) {
        switch(type) {
            case TeamMessage: {
                String url = MainView.getNotifyAdapter().getTeamMessageUrl();
                // The team message link is used directly as the URI to view. It is cleared only
                // after startActivity returns, so if the start throws, the message is kept.
                Intent showTeamMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                this.startActivity(showTeamMessage);
                MainView.getNotifyAdapter().dismissTeamMessage();
                break;
            }
            case PausedByUser: {
                MainView.instance.startOrStopAll(1);
                break;
            }
            case NoExternalPower: {
                // MainView.instance is used as the context here, so it must be set when this
                // notification is tapped.
                Intent showPrefView = new Intent(MainView.instance, PreferenceView.class);
                startActivity(showPrefView);
                break;
            }
            case NoWifiConnection: {
                // Instead of acting directly, this registers the row for a context menu whose
                // items are handled in onContextItemSelected.
                this.registerForContextMenu(anchor);
                break;
            }
            case NoInternetConnection: {
                Intent gotoWifiSettings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                this.startActivity(gotoWifiSettings);
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both items come from the NoWifiConnection menu: one opens Wi-Fi settings, the other this
        // app's preferences. Any other id goes to the default handling.
        switch(item.getItemId()) {
            case R.id.wifi_settings: {
                Intent gotoWifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
                this.startActivity(gotoWifiSettings);
                return true;
            }
            case R.id.app_settings: {
                this.startActivity(new Intent(this.getActivity(), PreferenceView.class));
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public View findViewByTag(Object tag) {
        // Returns null before the view exists or after it is destroyed. Otherwise it returns the
        // row with this tag in the downloads list, or null if no such row is shown.
        if (this.getView() == null) {
            return null;
        }
        ListView list = (ListView)(this.getView().findViewById(R.id.downloads_list));
        return list.findViewWithTag(tag);
    }
}
