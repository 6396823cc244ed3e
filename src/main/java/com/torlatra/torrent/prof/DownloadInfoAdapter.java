/*
 * An ArrayAdapter of downloads backing one list of the main screen. Each row is tagged with its
 * download id, so a status update can redraw that row through a ViewTagFinder instead of redrawing
 * the whole list. longClickHandled, maxDownloads and selectedIds are static and shared by every
 * instance. Items are sorted by queue position. A drop renumbers positions in MainView's
 * all-downloads adapter and sends the new position to the service. Checkbox ticks from every list
 * collect in selectedIds, and takeSelectedIds drains them.
 */
package com.torlatra.torrent.prof;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.torlatra.atorrent.utils.PreferencesStore;
import com.torlatra.bitTorrent.DownloadInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * One of the download lists of the main screen. Rows show name, progress, size, speeds and state;
 * dragging a row moves the download in the service's queue.
 */
public class DownloadInfoAdapter extends ArrayAdapter<DownloadInfo>
        implements DragSortListView.DragListener, DragSortListView.DropListener {

    /** Set by a long press, so that the click that follows it is ignored. */
    public static boolean longClickHandled = false;
    /** Downloads allowed to run at once (setting max_downloads); 0 means no limit. */
    public static int maxDownloads = 0;
    /** Ids ticked with a row's checkbox, in any list. */
    static final Set<Integer> selectedIds = new HashSet<Integer>();

    /**
     * The row layout resource inflated in getView.
     */
    private final int layout;
    /**
     * While null, findView returns null and updateItem does nothing.
     */
    private ViewTagFinder tagFinder;
    private Fragment fragment;
    /**
     * allStopped blanks every row's speed text; allPaused shows every incomplete row as paused.
     */
    private boolean allStopped = false;
    private boolean allPaused = false;

    public DownloadInfoAdapter(Context context, int layout, ArrayList<DownloadInfo> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    /** Shows the adapter in a list: a tap opens the details, a long press marks the download. */
    public static void setupListView(ListView list, DownloadInfoAdapter adapter) {
        list.setAdapter(adapter);
        list.setOnItemClickListener(new DownloadClickListener());
        list.setOnItemLongClickListener(new DownloadLongClickListener(adapter,
                MainView.getCommonPreferences(adapter.getContext())));
    }

    /** Stores the finished mark of a download the user marked with a long press. */
    static void saveFinished(DownloadInfoAdapter adapter, DownloadInfo info, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored under the download id as a string with field "finished"; commit writes
        // synchronously before the row is redrawn.
        PreferencesStore.putPrefBoolean(editor, String.valueOf(info.getInfoId()), "finished", true);
        editor.commit();
        adapter.updateItem(info);
    }

    public void setViewTagFinder(ViewTagFinder finder) {
        tagFinder = finder;
    }

    /** The fragment showing this list; it also finds the rows. */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
        // A fragment that is not a ViewTagFinder leaves the earlier finder in place.
        if (fragment instanceof ViewTagFinder)
            tagFinder = (ViewTagFinder) fragment;
    }

    public DragSortController createDragController(DragSortListView list) {
        DragSortController controller = new DragSortController(list);
        // Drags start only from drag_handle, on touch-down; removal is off, so a gesture can
        // reorder rows but never delete one.
        controller.setDragHandleId(R.id.drag_handle);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        controller.setBackgroundColor(Color.GRAY);
        return controller;
    }

    public DownloadInfo findById(int id) {
        for (int i = 0; i < getCount(); i++)
            if (getItem(i).getInfoId() == id)
                return getItem(i);
        return null;
    }

    public boolean contains(int id) {
        return findById(id) != null;
    }

    public DownloadInfo findDownload(String uri) {
        // A null uri matches nothing, not even a download whose uri is null.
        for (int i = 0; i < getCount(); i++)
            if (uri != null && uri.equals(getItem(i).getUri()))
                return getItem(i);
        return null;
    }

    /** The download whose details are open. */
    public DownloadInfo getSelectedItem() {
        // Null until the main view exists, or when the selected id is not in this list.
        return MainView.instance == null ? null
                : findById(MainView.instance.clientService.getDownloadList().selectedId);
    }

    public void addItem(DownloadInfo info, boolean notify) {
        // ArrayAdapter turns notify-on-change back on after each notifyDataSetChanged, so it is
        // switched off before every change; refreshOrder already notifies, so the list is redrawn
        // whether or not notify is set.
        setNotifyOnChange(false);
        add(info);
        refreshOrder();
        if (notify)
            notifyDataSetChanged();
    }

    public void removeItem(DownloadInfo info) {
        remove(info);
    }

    public void removeById(int id, boolean notify) {
        DownloadInfo info = findById(id);
        if (info != null) {
            setNotifyOnChange(false);
            remove(info);
        }
        // Removed from the checkbox set even when the download is not in this list, so
        // takeSelectedIds cannot hand out a deleted id.
        selectedIds.remove(id);
        if (notify)
            notifyDataSetChanged();
    }

    /** Shows the download just added. */
    public void onItemAdded(int id) {
        refreshItem(id);
    }

    /** Sorts by queue position; the rows on screen follow. */
    public void refreshOrder() {
        // Off so that sort does not notify on its own; the list is notified once after sorting.
        setNotifyOnChange(false);
        sort(new DownloadInfoComparator(this));
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void refreshItem(int id) {
        DownloadInfo info = findById(id);
        if (info != null)
            updateItem(info);
    }

    /** Redraws the download's row if it is on screen. */
    public void updateItem(DownloadInfo info) {
        View row = findView(info);
        if (row != null)
            updateView(row, info);
    }

    public View findView(DownloadInfo info) {
        if (tagFinder == null || info == null)
            return null;
        // findViewWithTag compares tags with equals, so the boxed id set in updateView matches.
        return tagFinder.findViewByTag(info.getInfoId());
    }

    /** Applies a status push; returns the download, or null when it is not in this list. */
    public DownloadInfo updateSpeed(int id, boolean notify, float progress, long speed) {
        DownloadInfo info = findById(id);
        if (info == null)
            return null;
        // The model is always updated; the row is redrawn only when it is on screen.
        info.updateProgress(progress, speed);
        updateItem(info);
        if (notify)
            notifyDataSetChanged();
        return info;
    }

    public void setAllStopped(boolean stopped) {
        allStopped = stopped;
        notifyDataSetChanged();
    }

    public void setAllPaused(boolean paused) {
        allPaused = paused;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused and refilled; a new row is inflated only when none is offered.
        if (row == null)
            row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        updateView(row, getItem(position));
        return row;
    }

    /** Fills a row (or the details header) from the download. */
    public void updateView(View row, final DownloadInfo info) {
        if (row == null || info == null)
            return;
        // The tag is how findView locates this row later. The speed text is blank when
        // info.isEnabled() is true or all downloads are stopped. When isEnabled() is true the icon
        // is taken for state 8 instead of the download's own state.
        row.setTag(info.getInfoId());
        ((TextView) row.findViewById(R.id.download_name)).setText(info.toString());
        ((ProgressBar) row.findViewById(R.id.download_progress)).setProgress(info.getProgress());
        ((TextView) row.findViewById(R.id.download_size)).setText(info.getSizeProgressText());
        ((TextView) row.findViewById(R.id.download_speed)).setText(info.isEnabled() || allStopped ? ""
                : getContext().getString(R.string.arrow_down) + info.getDownloadSpeedText() + " "
                        + getContext().getString(R.string.arrow_up) + info.getUploadSpeedText());
        ((TextView) row.findViewById(R.id.download_state)).setText(stateText(info));
        ((ImageView) row.findViewById(R.id.torrent_state_image))
                .setImageResource(DownloadDetailsActivity.getStateIcon(info.isEnabled() ? 8 : info.getState()));
        // Complete downloads hide the handle, so they cannot be dragged.
        row.findViewById(R.id.drag_handle).setVisibility(info.isComplete() ? View.INVISIBLE : View.VISIBLE);
        CheckBox check = (CheckBox) row.findViewById(R.id.selectionCheckbox);
        // The listener is cleared first; otherwise setChecked on a recycled row would fire the old
        // listener and change the previous download's id.
        check.setOnCheckedChangeListener(null);
        check.setChecked(selectedIds.contains(info.getInfoId()));
        // Captures this row's info, so a tick always changes this download's id.
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) selectedIds.add(info.getInfoId());
                else selectedIds.remove(info.getInfoId());
            }
        });
    }

    private String stateText(DownloadInfo info) {
        Context c = getContext();
        // The checks apply in order: complete, then paused, missing (state 10), checking (state
        // 1), queued, and otherwise the ETA; a complete download in state 5 with isEnabled() false
        // shows "seeding".
        if (info.isComplete())
            return c.getString(info.getState() == 5 && !info.isEnabled() ? R.string.seeding : R.string.complete);
        if (info.isEnabled() || allPaused)
            return c.getString(R.string.paused);
        if (info.getState() == 10)
            return c.getString(R.string.missing);
        if (info.getState() == 1)
            return c.getString(R.string.checking_literal);
        // With maxDownloads 3, positions 0 to 2 fall through to the ETA and position 3 shows
        // "queued"; 0 turns this check off.
        if (maxDownloads > 0 && info.getQueuePosition() >= maxDownloads)
            return c.getString(R.string.queued);
        return info.getEtaText(c);
    }

    /**
     * Nothing happens while dragging; the queue changes only on drop.
     */
    @Override
    public void drag(int from, int to) {
    }

    /**
     * A download dropped on another row takes that row's place in the service's queue (message 0/9);
     * the rows between move up or down by one.
     */
    @Override
    public void drop(int from, int to) {
        // A drop on the starting row changes nothing and sends no message.
        if (from == to)
            return;
        DownloadInfo moved = getItem(from);
        long newPosition = getItem(to).getQueuePosition();
        // If either download has a negative queue position, the drop is ignored.
        if (newPosition < 0 || moved.getQueuePosition() < 0)
            return;
        long oldPosition = moved.getQueuePosition();
        // The shift runs over the all-downloads adapter so that every download is renumbered, not
        // just those in this list. Moving 1 to 3 turns positions 2 and 3 into 1 and 2; moving 3 to
        // 1 turns 1 and 2 into 2 and 3.
        for (int i = 0; i < MainView.getAllAdapter().getCount(); i++) {
            DownloadInfo other = MainView.getAllAdapter().getItem(i);
            long p = other.getQueuePosition();
            // The strict bounds leave the moved item's own position alone; it gets newPosition
            // afterwards.
            if (oldPosition < newPosition && p > oldPosition && p <= newPosition)
                other.setQueuePosition(p - 1);
            else if (oldPosition > newPosition && p >= newPosition && p < oldPosition)
                other.setQueuePosition(p + 1);
        }
        moved.setQueuePosition(newPosition);
        // what 0, arg1 9, arg2 the download id; the new position goes in the bundle under the key
        // spelled "queue_possition".
        Message msg = Message.obtain(null, 0, 9, moved.getInfoId());
        msg.getData().putLong("queue_possition", newPosition);
        MainView.instance.clientService.send(msg);
        refreshOrder();
        notifyDataSetChanged();
        // A filtered list also re-sorts the all-downloads list, whose positions changed too.
        if (this != MainView.getAllAdapter()) {
            MainView.getAllAdapter().refreshOrder();
            MainView.getAllAdapter().notifyDataSetChanged();
        }
    }

    /** Ids ticked in the lists; cleared after use. */
    static int[] takeSelectedIds() {
        // Ids come out in HashSet order, not list order.
        int[] ids = new int[selectedIds.size()];
        int i = 0;
        for (int id : selectedIds)
            ids[i++] = id;
        // Cleared after copying, so each action starts with no ticks.
        selectedIds.clear();
        return ids;
    }
}
