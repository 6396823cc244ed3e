/*
 * The active tab wires two lists once its view exists: the shared download adapter from MainView
 * drives a drag-sort list, and the notification adapter drives the notification stack. Tapping a
 * notification reaches handleNotification through ActiveNotificationClickListener. For
 * NoWifiConnection the row is registered for a context menu, whose items onContextItemSelected
 * handles. findViewByTag lets the adapter redraw one row by download id.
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

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * The "active" tab: the downloads that run, with drag-to-reorder, plus the notification stack.
 */
public class ActiveTabFragment extends Fragment implements ViewTagFinder {
    private DragSortController dragController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Inflated with a null parent, so layout parameters on the layout's root element are not
        // applied.
        return inflater.inflate(R.layout.active_list_view, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        DownloadInfoAdapter adapter = MainView.getDownloadsAdapter();
        DragSortListView list = (DragSortListView) view.findViewById(R.id.downloads_list);
        // From now on the adapter finds and redraws rows through this fragment's list.
        adapter.setViewTagFinder(this);
        DownloadInfoAdapter.setupListView(list, adapter);
        // One controller serves as both float view manager and touch listener, so drags start from
        // the row's drag handle.
        dragController = adapter.createDragController(list);
        list.setFloatViewManager(dragController);
        list.setOnTouchListener(dragController);
        list.setDragEnabled(true);
        // The adapter handles drops, which move the download in the service's queue.
        list.setDragListener(adapter);
        list.setDropListener(adapter);

        ListView notifyStack = (ListView) view.findViewById(R.id.notification_stack);
        notifyStack.setAdapter(MainView.getNotifyAdapter());
        notifyStack.setOnCreateContextMenuListener(new NotificationStackMenuListener(this));
        notifyStack.setOnItemClickListener(new ActiveNotificationClickListener(this));
    }

    /** Runs the action for a tapped notification. */
    void handleNotification(NotificationType type, View view) {
        switch (type) {
            case PausedByUser:
                MainView.instance.startOrStopAll(1);
                break;
            case NoWifiConnection:
                // This only registers the view; a later long press opens the menu, and
                // onContextItemSelected handles its items.
                registerForContextMenu(view);
                break;
            case NoInternetConnection:
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                break;
            // Both cases fall through to open the preferences screen.
            case NoExternalPower:
            case PausedByBattery:
                startActivity(new Intent(MainView.instance, PreferenceView.class));
                break;
            case TeamMessage:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainView.getNotifyAdapter().getTeamMessageUrl())));
                // The URL is read before the message is dismissed.
                MainView.getNotifyAdapter().dismissTeamMessage();
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.wifi_settings:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                return true;
            case R.id.app_settings:
                startActivity(new Intent(getActivity(), PreferenceView.class));
                return true;
        }
        // Ids not handled here go to Fragment, which returns false.
        return super.onContextItemSelected(item);
    }

    @Override
    public View findViewByTag(Object tag) {
        // Returns null before the view exists; the lookup is limited to the downloads list, whose
        // rows carry the download id as tag.
        return getView() == null ? null : getView().findViewById(R.id.downloads_list).findViewWithTag(tag);
    }
}
