/*
 * Routes updates that arrive by token (a download's info id) into the matching DownloadInfo
 * objects and adapters, and moves items between lists as their state or completion changes.
 * Existence is usually checked in the all list, while the object itself is fetched from downloads
 * and then from paused. setDetailViews records a selected detail view, and that view is redrawn
 * whenever an update hits the selected id. After each membership change the tab counters are
 * adjusted and then notified.
 */
package com.torlatra.torrent.prof;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.Peer;
import com.torlatra.bitTorrent.Tracker;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the six download lists and the tab counters held by tabCounts. Every download is in the
 * all list plus exactly one of downloads or paused. Seeding, finished and stopped are filled from
 * those two lists. Each change to list membership must be paired with the matching counter call,
 * or the tab counts drift.
 */
public class DownloadListHolder {
    private final DownloadInfoAdapter allAdapter;
    private final DownloadInfoAdapter downloadsAdapter;
    private final DownloadInfoAdapter pausedAdapter;
    private final DownloadInfoAdapter seedingAdapter;
    private final DownloadInfoAdapter finishedAdapter;
    private final DownloadInfoAdapter stoppedAdapter;
    private final NotifyAdapter notifyAdapter;

    /**
     * Detail view for the selected download, redrawn by the update methods when the token equals
     * selectedId. It is null when no details are shown.
     */
    View selectedView = null;

    View selectedSecondaryView = null;

    /**
     * Counters are kept by hand alongside list changes. Only startAll rebuilds all, downloads and
     * paused from the list sizes.
     */
    private TabCountAdapter tabCounts;

    /**
     * Info id of the download shown in selectedView. It is 0 when setDetailViews gets no info.
     */
    int selectedId = 0;

    /**
     * Each of the seven lists starts empty with its own ArrayList. All six download lists use the
     * same row layout.
     */
    public DownloadListHolder(Context context, TabCountAdapter tabCounts) {
        allAdapter = new DownloadInfoAdapter(context,
                R.layout.download_info_item, new ArrayList<DownloadInfo>());
        downloadsAdapter = new DownloadInfoAdapter(context,
                R.layout.download_info_item, new ArrayList<DownloadInfo>());
        pausedAdapter = new DownloadInfoAdapter(context,
                R.layout.download_info_item, new ArrayList<DownloadInfo>());
        seedingAdapter = new DownloadInfoAdapter(context,
                R.layout.download_info_item, new ArrayList<DownloadInfo>());
        finishedAdapter = new DownloadInfoAdapter(context,
                R.layout.download_info_item, new ArrayList<DownloadInfo>());
        stoppedAdapter = new DownloadInfoAdapter(context,
                R.layout.download_info_item, new ArrayList<DownloadInfo>());
        notifyAdapter = new NotifyAdapter(context,
                R.layout.notify_item, new ArrayList<>());

        this.tabCounts = tabCounts;
    }

    public DownloadInfoAdapter getAllAdapter() {
        return allAdapter;
    }

    public DownloadInfoAdapter getDownloadsAdapter() {
        return downloadsAdapter;
    }

    public DownloadInfoAdapter getPausedAdapter() {
        return pausedAdapter;
    }

    public DownloadInfoAdapter getSeedingAdapter() {
        return seedingAdapter;
    }

    public DownloadInfoAdapter getFinishedAdapter() {
        return finishedAdapter;
    }

    public DownloadInfoAdapter getStoppedAdapter() {
        return stoppedAdapter;
    }

    /**
     * Like the setters below, this changes the DownloadInfo found in the all list and does nothing
     * for an unknown token. No adapter or view is redrawn.
     */
    public void updateUploaded(long uploaded, int token) {
        if (allAdapter.contains(token)) {
            DownloadInfo info = allAdapter.findById(token);
            info.setBytesUploaded(uploaded);
        }
    }

    /**
     * Speed and progress go only to the downloads and all adapters. The returned item comes from
     * the downloads adapter.
     */
    public DownloadInfo updateSpeed(int token, float progress, long speed) {
        DownloadInfo res = downloadsAdapter.updateSpeed(token, false, progress, speed);

        allAdapter.updateSpeed(token, false, progress, speed);

        // The detail view is redrawn only when the downloads adapter returned an item and the
        // token is the selected one.
        if (res != null) {
            if (selectedView != null && token == selectedId) {
                downloadsAdapter.updateView(selectedView, res);
                allAdapter.updateView(selectedView, res);
            }
        }

        return res;
    }

    public void setPeers(Peer[] peers, int token) {
        if (allAdapter.contains(token)) {
            DownloadInfo info = allAdapter.findById(token);
            info.setPeers(peers);
        }
    }

    public void setTrackers(Tracker[] trackers, int token) {
        if (allAdapter.contains(token)) {
            DownloadInfo info = allAdapter.findById(token);
            info.setTrackers(trackers);
        }
    }

    public void updateLimits(int upload, int download, int token) {
        if (allAdapter.contains(token)) {
            DownloadInfo info = allAdapter.findById(token);
            info.setLimits(upload, download);
        }
    }

    public void updateRates(int upRate, int downRate, int token) {
        if (allAdapter.contains(token)) {
            DownloadInfo info = allAdapter.findById(token);
            info.setRates(upRate, downRate);
        }
    }

    public void setFileProgress(long[] progress, int token) {
        if (allAdapter.contains(token)) {
            DownloadInfo info = allAdapter.findById(token);
            info.setFileProgress(progress);
        }
    }

    /**
     * Sets the new state in the all list and in whichever of downloads or paused holds the token.
     * It then re-derives the three filtered lists: seeding follows state 5, finished follows
     * isComplete and stopped follows not isComplete. An unknown token changes nothing.
     */
    public void updateState(int state, int token) {
        if (allAdapter.contains(token)) {
            DownloadInfo info1 = allAdapter.findById(token);
            info1.setState(state);
            allAdapter.updateItem(info1);

            // By the holder's invariant the item is in downloads or paused, never both, so at most
            // one branch runs.
            if (downloadsAdapter.contains(token)) {
                DownloadInfo info2 = downloadsAdapter.findById(token);
                info2.setState(state);
                downloadsAdapter.updateItem(info2);
            } else if (pausedAdapter.contains(token)) {
                DownloadInfo info2 = pausedAdapter.findById(token);
                info2.setState(state);
                pausedAdapter.updateItem(info2);
            }

            // An item already in seeding leaves it once the state is anything other than 5. An
            // item not yet there joins only when the state becomes 5.
            if (seedingAdapter.contains(token)) {
                if (state != 5) {
                    seedingAdapter.removeItem(seedingAdapter.findById(token));
                    tabCounts.decrementSeeding();
                }
            } else if (state == 5) {
                // Adds the object found in downloads or paused, so the seeding row shows that same
                // item.
                seedingAdapter.add(findDownload(token));
                tabCounts.incrementSeeding();
            }

            if (finishedAdapter.contains(token)) {
                DownloadInfo info2 = finishedAdapter.findById(token);
                if (!info2.isComplete()) {
                    finishedAdapter.removeItem(info2);
                    tabCounts.decrementFinished();
                }
            } else {
                // Finished and stopped split items by completion. For example, an item that has
                // just become complete is added to finished here and removed from stopped below,
                // with one counter going up and one going down.
                if (findDownload(token).isComplete()) {
                    finishedAdapter.add(findDownload(token));
                    tabCounts.incrementFinished();
                }
            }

            if (stoppedAdapter.contains(token)) {
                DownloadInfo info2 = stoppedAdapter.findById(token);
                if (info2.isComplete()) {
                    stoppedAdapter.removeItem(info2);
                    tabCounts.decrementStopped();
                }
            } else {
                if (!findDownload(token).isComplete()) {
                    stoppedAdapter.add(findDownload(token));
                    tabCounts.incrementStopped();
                }
            }
            // A single notify after all the counter changes redraws the tab labels once.
            tabCounts.notifyDataSetChanged();
        }
    }

    /**
     * A download that reached 100%: it is marked complete and moves from the active list to the
     * paused list, and is returned. Returns null if it is in neither list.
     */
    public DownloadInfo removeDownload(int token) {
        DownloadInfo res = null;
        for (int i = 0; i < downloadsAdapter.getCount(); ++i) {
            res = downloadsAdapter.getItem(i);
            if (res.getInfoId() == token) {
                // Later queue positions close the gap across the all list. For example, removing
                // position 2 turns positions 3 and 4 into 2 and 3. An item at -1 is skipped, since
                // no position is below it.
                if (res.getQueuePosition() > -1L) {
                    for (int j = 0; j < allAdapter.getCount(); j++) {
                        DownloadInfo inf = allAdapter.getItem(j);
                        if (res.getQueuePosition() < inf.getQueuePosition()) {
                            inf.setQueuePosition(inf.getQueuePosition() - 1L);
                        }
                    }
                }
                // -1 takes the item out of the queue order before it moves to paused.
                res.setQueuePosition(-1L);
                res.markComplete();
                // The item is added to paused before it is removed from downloads. The all list is
                // re-sorted afterwards because the positions just changed.
                pausedAdapter.addItem(res, false);
                getPausedAdapter().onItemAdded(token);
                downloadsAdapter.removeItem(res);
                allAdapter.refreshOrder();
                if (selectedView != null && token == selectedId) {
                    downloadsAdapter.updateView(selectedView, res);
                }
                tabCounts.decrementDownloads();
                tabCounts.incrementPaused();
                tabCounts.notifyDataSetChanged();
                break;
            }
            // not a match: fall back to the paused list below
            res = null;
        }

        // A token that is already in paused is only marked complete, with no list or counter
        // change.
        if (res == null) {
            res = pausedAdapter.findById(token);
            if (res != null) {
                res.markComplete();
            }
        }

        return res;
    }

    /**
     * Swaps a refreshed DownloadInfo in for the existing one with the same id, searching paused
     * first and then downloads. The new object goes to index 0 in the all, seeding, finished and
     * stopped lists, but keeps the old index in its own list. It returns false when neither list
     * holds the id, which makes addDownload append it as a new entry.
     */
    boolean replaceInfo(DownloadInfo fresh) {
        boolean res = false;
        for (int j = 0; j < 2; j++) {

            DownloadInfoAdapter list = (j == 0 ? pausedAdapter : downloadsAdapter);

            for (int i = 0; i < list.getCount(); ++i) {
                DownloadInfo existing = list.getItem(i);
                if (existing.getInfoId() == fresh.getInfoId()) {
                    // Carries the finished mark, which a long press toggles, over to the new
                    // object so a refresh does not clear it.
                    if (existing.isFinished()) {
                        fresh.setFinished(true);
                    }

                    allAdapter.removeItem(existing);
                    allAdapter.insert(fresh, 0);

                    list.removeItem(existing);
                    list.insert(fresh, i);

                    if (seedingAdapter.contains(existing.getInfoId())) {
                        seedingAdapter.removeItem(existing);
                        seedingAdapter.insert(fresh, 0);
                    }

                    if (finishedAdapter.contains(existing.getInfoId())) {
                        finishedAdapter.removeItem(existing);
                        finishedAdapter.insert(fresh, 0);
                    }

                    if (stoppedAdapter.contains(existing.getInfoId())) {
                        stoppedAdapter.removeItem(existing);
                        stoppedAdapter.insert(fresh, 0);
                    }
                    MainView.instance.refreshMenuState();
                    res = true;
                    break;
                }
            }

            if (res)
                break;
        }
        return res;
    }

    public void addDownload(DownloadInfo info, boolean notify) {

        // A save path that no longer exists on disk sets state 10 before the item is listed. A
        // null path skips the check.
        if (info.getSavePath() != null && !new File(info.getSavePath()).exists()) {
            info.setState(10);
        }

        // Counters and the guide view change only for a new id. A replacement keeps the counts
        // unchanged.
        if (!replaceInfo(info)) {
            // Only the all adapter gets the caller's notify flag. The tab lists are added with
            // false.
            allAdapter.addItem(info, notify);

            if (info.isPaused()) {
                pausedAdapter.addItem(info, false);
                tabCounts.incrementPaused();
            } else {
                downloadsAdapter.addItem(info, false);
                tabCounts.incrementDownloads();
            }
            tabCounts.incrementAll();
            tabCounts.notifyDataSetChanged();
            MainView.instance.updateGuideView();
        }
    }

    /**
     * Flags every list as stopped and zeroes only the downloads counter. List contents and the
     * other counters stay as they are until startAll rebuilds them from the list sizes.
     */
    public void stopAll() {

        Log.i("all downloading stopped", "val: " + true);

        allAdapter.setAllStopped(true);
        downloadsAdapter.setAllStopped(true);
        pausedAdapter.setAllStopped(true);
        seedingAdapter.setAllStopped(true);
        finishedAdapter.setAllStopped(true);
        stoppedAdapter.setAllStopped(true);

        // Redraws the detail view only if the selected id is still in downloads or paused.
        DownloadInfo info = findDownload(selectedId);
        if (selectedView != null && info != null) {
            downloadsAdapter.updateView(selectedView, info);
        }
        tabCounts.setDownloadsCount(0);
        tabCounts.notifyDataSetChanged();
    }

    /**
     * Passes the paused flag to all six adapters without touching any list or counter.
     */
    public void setAllPaused(boolean val) {
        allAdapter.setAllPaused(val);
        downloadsAdapter.setAllPaused(val);
        pausedAdapter.setAllPaused(val);
        seedingAdapter.setAllPaused(val);
        finishedAdapter.setAllPaused(val);
        stoppedAdapter.setAllPaused(val);
    }

    public void startAll() {
        Log.i("all downloading stopped", "val: " + false);
        allAdapter.setAllStopped(false);
        downloadsAdapter.setAllStopped(false);
        pausedAdapter.setAllStopped(false);
        seedingAdapter.setAllStopped(false);
        finishedAdapter.setAllStopped(false);
        stoppedAdapter.setAllStopped(false);
        DownloadInfo info = findDownload(selectedId);

        if (selectedView != null && info != null) {
            downloadsAdapter.updateView(selectedView, info);
        }

        // Rebuilds the counts from the list sizes instead of incrementing them. For example, 3
        // downloading and 2 paused give all 5, downloads 3 and paused 2. The seeding, finished and
        // stopped counters are left alone.
        int dlCount = downloadsAdapter.getCount();
        int pausedCount = pausedAdapter.getCount();

        tabCounts.setAllCount(dlCount + pausedCount);
        tabCounts.setDownloadsCount(dlCount);
        tabCounts.setPausedCount(pausedCount);
        tabCounts.notifyDataSetChanged();

    }

    /**
     * Reads list membership to decrement each matching counter before the removals, since
     * membership is gone afterwards. An unknown token changes no counter but still runs every
     * removal and the guide-view update.
     */
    public void deleteDownload(int token) {
        if (allAdapter.contains(token)) {
            tabCounts.decrementAll();
            Log.i("list_count", "all");
            if (downloadsAdapter.contains(token)) {
                tabCounts.decrementDownloads();
                Log.i("list_count", "downloads");
            }
            if (pausedAdapter.contains(token)) {
                tabCounts.decrementPaused();
            }
            if (seedingAdapter.contains(token)) {
                tabCounts.decrementSeeding();
                Log.i("list_count", "seed");
            }

            if (finishedAdapter.contains(token)) {
                tabCounts.decrementFinished();
            }

            if (stoppedAdapter.contains(token)) {
                tabCounts.decrementStopped();
            }
            tabCounts.notifyDataSetChanged();
        }

        allAdapter.removeById(token, true);
        downloadsAdapter.removeById(token, false);

        pausedAdapter.removeById(token, false);

        seedingAdapter.removeById(token, false);

        finishedAdapter.removeById(token, false);

        stoppedAdapter.removeById(token, false);

        MainView.instance.updateGuideView();
    }

    public NotifyAdapter getNotifyAdapter() {
        return notifyAdapter;
    }

    /**
     * Looks in downloads first, then paused. Returns null when neither holds the token, even if
     * another list does.
     */
    public DownloadInfo findDownload(int token) {
        DownloadInfo res = downloadsAdapter.findById(token);

        if (res == null) {
            res = pausedAdapter.findById(token);
        }

        return res;
    }

    /**
     * Registers the detail views that the update methods redraw for the selected id. A null info
     * resets selectedId to 0.
     */
    public void setDetailViews(View view, DownloadInfo info, View secondary) {
        selectedView = view;
        selectedSecondaryView = secondary;

        if (info != null) {
            selectedId = info.getInfoId();
        } else {
            selectedId = 0;
        }

        // The row layout, reused as the detail header, hides its top row and gets a top padding of
        // 20 px on the bottom row.
        if (selectedView != null) {
            final View topLinear = selectedView.findViewById(R.id.top_linear);
            topLinear.setVisibility(View.GONE);
            final View bottomLinear = selectedView.findViewById(R.id.bottom_linear);
            bottomLinear.setPadding(bottomLinear.getPaddingLeft(), 20, bottomLinear.getPaddingRight(), bottomLinear.getPaddingBottom());
            downloadsAdapter.updateView(selectedView, info);
        }
    }

    /**
     * Redraws the token's row in every list that holds it. The object comes from downloads or else
     * paused, and seeding is refreshed only on the paused path. The detail view is redrawn only
     * for the selected id.
     */
    public void refreshDownload(int token) {
        if (allAdapter.contains(token)) {
            DownloadInfo info = downloadsAdapter.findById(token);

            if (info == null) {
                info = pausedAdapter.findById(token);

                if (info != null) {
                    pausedAdapter.updateItem(info);

                    if (seedingAdapter.contains(token)) {
                        seedingAdapter.updateItem(info);
                    }
                }
            } else {
                downloadsAdapter.updateItem(info);
            }

            if (finishedAdapter.contains(token)) {
                DownloadInfo infoF = finishedAdapter.findById(token);
                finishedAdapter.updateItem(infoF);
            }

            if (stoppedAdapter.contains(token)) {
                DownloadInfo infoF = stoppedAdapter.findById(token);
                stoppedAdapter.updateItem(infoF);
            }

            allAdapter.updateItem(info);

            if (selectedView != null && token == selectedId) {
                allAdapter.updateView(selectedView, info);
            }
        }
    }

    /**
     * Only an item in downloads or paused receives the new counts, and refreshDownload then
     * redraws its rows.
     */
    public void updateSize(int token, long min, long max) {
        DownloadInfo torrent = findDownload(token);
        if (torrent != null) {
            torrent.setCounts(min, max);
            refreshDownload(token);
        }
    }
}
