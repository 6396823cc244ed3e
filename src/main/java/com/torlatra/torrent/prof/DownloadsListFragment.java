/*
 * Shows the active download list with drag-to-reorder, together with a stack of notification rows.
 * Once the activity exists, it wires the adapter from MainView into a DragSortListView and binds
 * the shared notify adapter with click and context-menu listeners. The static instance is set in
 * onStart and cleared in onStop, so other code reaches it only while the fragment is started.
 * Tapped notifications are dispatched by type in handleNotification.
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

public class DownloadsListFragment extends Fragment implements ViewTagFinder {

    /**
     * Created by the adapter for this list, and used as both the float-view manager and the touch
     * listener.
     */
    private com.mobeta.android.dslv.DragSortController dragController;
    public static DownloadsListFragment instance = null;


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.downloads_list_view, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        instance = this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        DownloadInfoAdapter adapter = MainView.getActiveAdapter();

        DragSortListView downloadsList = (DragSortListView) view.findViewById(R.id.downloads_list);
        // Registers this fragment as the adapter's tag finder so the adapter can locate its rows
        // through findViewByTag.
        adapter.setViewTagFinder(this);
        DownloadInfoAdapter.setupListView(downloadsList, adapter);

        dragController = adapter.createDragController(downloadsList);
        downloadsList.setFloatViewManager(dragController);
        downloadsList.setOnTouchListener(dragController);
        downloadsList.setDragEnabled(true);
        // The adapter receives the drag and drop callbacks, so any reorder goes through it.
        downloadsList.setDragListener(adapter);
        downloadsList.setDropListener(adapter);

        ListView notifyStack = (ListView) view.findViewById(R.id.notification_stack);
        notifyStack.setAdapter(MainView.getNotifyAdapter());
        // Both listeners call back into this fragment, so handling notifications needs the
        // fragment to be alive.
        notifyStack.setOnCreateContextMenuListener(new NotificationContextMenuListener(this));

        notifyStack.setOnItemClickListener(new NotificationClickListener(this));
    }

    @Override
    public void onStop() {
        DownloadsListFragment.instance = null;
        super.onStop();
    }

    /**
     * Acts on a tapped notification. PausedByUser calls startOrStopAll(1), and NoWifiConnection
     * only registers the row, so a later long press shows the wifi menu. NoInternetConnection
     * opens the wireless settings and NoExternalPower opens the preferences. TeamMessage opens the
     * notify adapter's URL and then dismisses the message.
     */
    void handleNotification(NotificationType type, View view) {
        switch (type) {
            case PausedByUser:
                MainView.instance.startOrStopAll(1);
                break;
            case NoWifiConnection:
                registerForContextMenu(view);
                break;
            case NoInternetConnection:
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                break;
            case NoExternalPower:
                startActivity(new Intent(MainView.instance,
                        PreferenceView.class));
                break;
            case TeamMessage:
                String link = MainView.getNotifyAdapter().getTeamMessageUrl();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                MainView.getNotifyAdapter().dismissTeamMessage();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the two items added by the NoWifiConnection context menu. Any other id falls through
     * to the default handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.wifi_settings:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.app_settings:
                startActivity(new Intent(getActivity(), PreferenceView.class));
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Returns null once the fragment's view is gone. Otherwise it searches only inside the
     * downloads list.
     */
    @Override
    public View findViewByTag(Object tag) {
        if (getView() == null)
            return null;
        return getView().findViewById(R.id.downloads_list).findViewWithTag(tag);
    }
}
