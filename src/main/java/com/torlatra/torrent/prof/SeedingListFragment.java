/*
 * Shows the seeding downloads in a drag-sortable list, next to a list of notification rows. Both
 * lists use adapters owned by MainView. This fragment only wires them to its views in
 * onActivityCreated, after onCreateView has inflated the layout. Taps and long presses on
 * notification rows go through two listener classes back into handleNotificationAction. The static
 * instance field exposes the fragment to other code only between onStart and onStop.
 */
package com.torlatra.torrent.prof;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class SeedingListFragment extends Fragment implements ViewTagFinder {

    private DragSortController dragController;

    /**
     * Set in onStart and cleared in onStop, so a non-null value means the fragment is started.
     * Callers must check for null.
     */
    public static SeedingListFragment instance = null;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so the container's layout parameters are not applied to the
        // root.
        return inflater.inflate(R.layout.seeding_list_view, null);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        instance = this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // getView is non-null here because onCreateView has already returned the inflated layout.
        View root = getView();

        DownloadInfoAdapter downloadsAdapter = MainView.getSeedingAdapter();
        // The shared adapter gets this fragment as its ViewTagFinder, so it can look up on-screen
        // rows by tag through findViewByTag.
        downloadsAdapter.setViewTagFinder(this);

        DragSortListView dragSortListView = (DragSortListView) root.findViewById(R.id.downloads_list);
        DownloadInfoAdapter.setupListView(dragSortListView, downloadsAdapter);

        // One controller serves as both the float-view manager and the touch listener, so the
        // dragged view and the touches that move it are handled by the same object.
        dragController = downloadsAdapter.createDragController(dragSortListView);
        dragSortListView.setFloatViewManager(dragController);
        dragSortListView.setOnTouchListener(dragController);

        dragSortListView.setDragEnabled(true);
        // The adapter receives both drag and drop events, so any reordering of the list goes
        // through it.
        dragSortListView.setDragListener(downloadsAdapter);
        dragSortListView.setDropListener(downloadsAdapter);

        ListView notificationsView = (ListView) root.findViewById(R.id.notification_stack);
        // MainView's notify adapter serves the stack, and its items are
        // NotificationType values.
        notificationsView.setAdapter(MainView.getNotifyAdapter());
        notificationsView.setOnCreateContextMenuListener(new SeedingNotificationMenuListener(this));
        notificationsView.setOnItemClickListener(new SeedingNotificationClickListener(this));
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop, so other code stops reaching the fragment as it leaves the
        // screen.
        instance = null;
        super.onStop();
    }

    /**
     * Maps each notification type to its action; types without a case do nothing. v is the tapped
     * row and is used only for NoWifiConnection.
     */
    void handleNotificationAction(NotificationType item, View v) {
        switch (item)
        {
            case NoExternalPower:
                // Uses MainView.instance as the context, so that instance must be non-null here.
                startActivity(new Intent(MainView.instance, PreferenceView.class));
                break;
            case PausedByUser:
                MainView.instance.startOrStopAll(1);
                break;
            case NoInternetConnection:
                startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                break;
            case NoWifiConnection:
                // Instead of acting at once, the tapped row is registered for a context menu
                // through this fragment.
                registerForContextMenu(v);
                break;
            case TeamMessage:
                String link = MainView.getNotifyAdapter().getTeamMessageUrl();
                // The link comes from the notify adapter. The team message is dismissed right
                // after the viewing intent is started.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                MainView.getNotifyAdapter().dismissTeamMessage();
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // These IDs match the items added in SeedingNotificationMenuListener.
        switch(item.getItemId())
        {
            case R.id.wifi_settings:
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                return true;
            case R.id.app_settings:
                startActivity(new Intent(this.getActivity(), PreferenceView.class));
                return true;
        }

        // Items this fragment doesn't handle go to the default handling.
        return super.onContextItemSelected(item);
    }

    @Override
    public View findViewByTag(Object tag) {
        // The view is null before it is created and after it is destroyed.
        if (getView() == null)
            return null;
        ListView downloadsList = (ListView)getView().findViewById(R.id.downloads_list);
        // findViewWithTag searches only rows currently attached to the list, so a row scrolled off
        // screen yields null.
        return downloadsList.findViewWithTag(tag);
    }
}
