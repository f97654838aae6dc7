/*
 * Keeps the list of ContentData behind a pager and fills it either from paged feed requests or
 * from a fixed set. In feed mode, itemWasDisplayed calls triggerUpdate near the end of the list.
 * That queues a RedditContentRequest through the inner sink, whose success callback appends each
 * item via addToArray and then calls contentIn to store the next-page cursor and clear the loading
 * flag. In static-set mode the whole list arrives at once (album, list or file load), and lazyLoad
 * preloads images in a window that slides around the shown position. Listener callbacks report
 * start, finish, error and seek, and register/unregister pause and resume network work under a tag
 * that depends on the mode.
 */
package com.ixsatec.android.pok.model;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.ixsatec.android.pok.database.SettingsWorker;
import com.ixsatec.android.pok.network.RequestSink;
import com.ixsatec.android.pok.network.ThreadedFetcher;
import com.ixsatec.android.pok.network.requests.CDSortRequest;
import com.ixsatec.android.pok.network.requests.FileLoadRequest;
import com.ixsatec.android.pok.network.requests.ImageRequest;
import com.ixsatec.android.pok.network.requests.RedditContentRequest;
import com.ixsatec.android.pok.network.requests.VideoRequest;
import com.ixsatec.android.pok.util.Cache;

import java.util.ArrayList;

public class PagingDataLoader {
    private static final String TAG = "PagingDataLoader";

    private boolean mCurrentlyLoading = false;
    private boolean lastLoadWasError = false;
    private boolean isStaticSet = false;
    /**
     * These bound the preloaded window in static-set mode, start inclusive and end exclusive; -1
     * means no window has been loaded yet.
     */
    private int lazyStart = -1;
    private int lazyEnd = -1;

    private String selectedGroup;
    private String selectedSort;
    private ArrayList<String> sortingArguments;

    /**
     * Paging cursor for the next request: empty means the first page is still to be fetched, and
     * null means there is no further page.
     */
    private String mLastFetched = "";

    /**
     * Implemented by the owner to follow loading; onLoaderRequestsSeek carries the index a file
     * load asks the pager to jump to.
     */
    public interface DataLoaderListener {
        public void onLoaderStarted();
        public void onLoaderFinished();
        public void onLoaderError();
        public void onLoaderRequestsSeek(int index);
    }

    private ArrayList<ContentData> pictureList = new ArrayList<>();

    private MyRequestSink sink;
    private DataLoaderListener listener;
    private SettingsWorker worker;

    public PagingDataLoader(Context context, DataLoaderListener listener) {
        sink = new MyRequestSink();
        // The sink is registered right away; unregister and register later toggle it with the
        // host's lifecycle.
        sink.register();
        this.listener = listener;

        worker = new SettingsWorker(context);
    }

    public int size() {
        synchronized (pictureList) {
            return pictureList.size();
        }
    }

    public ContentData get(int position) {
        return pictureList.get(position);
    }

    public void itemWasDisplayed(int position) {
        // In feed mode the next page is requested once the shown item is within 3 of the end: with
        // 20 items, position 17 gives 20 - 17 = 3 and triggers it.
        if (!isStaticSet && (pictureList.size() - position <= 3))
            triggerUpdate();

        // In static mode the window grows only when the position is exactly 3 inside either edge,
        // or when no window exists yet.
        if (isStaticSet && (3 == lazyEnd - position || 3 == position - lazyStart
                || lazyEnd == -1))
            lazyLoad(position);

    }

    public void tryAgain() {
        // Clearing the error flag first is what lets triggerUpdate proceed, since it refuses to
        // start while lastLoadWasError is set.
        lastLoadWasError = false;
        triggerUpdate();
    }

    /**
     * Starts at most one feed request at a time. It is skipped while one is in flight, after an
     * error, or after the last page (a null cursor).
     */
    private void triggerUpdate() {
        synchronized (this) {
            if (!mCurrentlyLoading && !lastLoadWasError && mLastFetched != null) {
                mCurrentlyLoading = true;
                lastLoadWasError = false;
                listener.onLoaderStarted();

                ArrayList<String> args;
                // The caller's arguments are cloned so the after= cursor added below is not
                // written into them and does not pile up across pages.
                if (sortingArguments == null)
                    args = new ArrayList<>(1);
                else
                    args = (ArrayList<String>) sortingArguments.clone();

                // An empty cursor means the first page, so no after= argument is sent.
                if (mLastFetched != null && !"".equals(mLastFetched))
                    args.add("after=" + mLastFetched);

                // The request carries the mode's network tag so that unregister can pause it and
                // register can resume it.
                sink.addBackgroundRequest(new RedditContentRequest(
                        worker.generateSubredditsForGroup(this.selectedGroup),
                        selectedSort, args)
                        .setTag(getNetworkTag()));
            }
        }
    }

    public void clear() {
        synchronized (pictureList) {
            pictureList.clear();
        }
    }

    /**
     * Switches to a new feed: pending fetcher work is cancelled, the list and memory cache are
     * emptied, and the flags and cursor are reset so the triggerUpdate below starts a fresh
     * first-page request.
     */
    public void setupFeed(String gid, String sort, ArrayList<String> arguments) {
        selectedGroup = gid;
        selectedSort = sort;
        sortingArguments = arguments;

        ThreadedFetcher.getInstance().cancelPending();

        synchronized (pictureList) {
            pictureList.clear();
            mCurrentlyLoading = false;
            lastLoadWasError = false;
            Cache.getInstance().clearMem();
            mLastFetched = "";
            triggerUpdate();
        }
    }

    /**
     * Shows an album's contents as a fixed set, with no further paging.
     */
    public void setupFeed(ContentData cd) {
        isStaticSet = true;
        bulkAddArray(cd.getAlbum());
    }

    /**
     * The list arrives later in the FileLoadRequest success callback, which also asks the listener
     * to seek.
     */
    public void setupFeed(Uri file) {
        isStaticSet = true;
        listener.onLoaderStarted();
        sink.addRequest(new FileLoadRequest(file));
    }

    public void setupFeed(ArrayList<ContentData> cds) {
        bulkAddArray(cds);
        isStaticSet = true;
    }

    public void setFileSort(int method) {
        listener.onLoaderStarted();
        // The sort request is handed the live list itself; its success callback only reports
        // completion.
        sink.addRequest(new CDSortRequest(pictureList, method));
    }
    /**
     * Example with 30 items: a first call at 10 loads 3..17. At 14 (3 before the end) the window
     * grows forward over 17..30, capped at the size. At 6 (3 after the start) it grows backward
     * over 0..3.
     */
    private void lazyLoad(int toShow) {
        int loadFrom = 0, loadTo = 0;
        int direction = 0;

        // With a window already loaded, it grows toward whichever edge is nearer to toShow, and
        // ties go forward.
        if (lazyEnd > -1 && lazyStart > -1) {
            if (Math.abs(toShow - lazyEnd) > Math.abs(toShow - lazyStart))
                direction = -1;
            else
                direction = 1;
        }

        if (direction == -1) {
            loadTo = lazyStart;
            loadFrom = lazyStart - 15;
            if (loadFrom < 0)
                loadFrom = 0;
            lazyStart = loadFrom;
        } else if (direction == 1) {
            loadFrom = lazyEnd;
            loadTo = lazyEnd + 15;
            if (loadTo > pictureList.size())
                loadTo = pictureList.size();
            lazyEnd = loadTo;
        } else {
            // On the first load the window holds up to 14 items, 7 before toShow and 7 from it
            // onward, clamped to the list bounds.
            loadFrom = toShow - 7;
            loadTo = toShow + 7;
            if (loadFrom < 0) {
                loadFrom = 0;
            }
            if (loadTo > pictureList.size()) {
                loadTo = pictureList.size();
            }
            lazyStart = loadFrom;
            lazyEnd = loadTo;
        }

        for (int i = loadFrom; i < loadTo; i++)
            sink.addBackgroundRequest(new ImageRequest(
                    pictureList.get(i), null,
                    false, 0, 0));
    }

    public void onSaveInstanceState(Bundle out) {
        // These keys must match the ones read back in onRestoreInstanceState.
        out.putBoolean("loading_data", mCurrentlyLoading);
        out.putParcelableArrayList("image_data", pictureList);
        out.putString("group", selectedGroup);
        out.putString("sort", selectedSort);
        out.putStringArrayList("sortingArguments", sortingArguments);
        out.putString("mLastFetched", mLastFetched);
        out.putBoolean("isStaticSet", isStaticSet);
        out.putInt("lazyStart", lazyStart);
        out.putInt("lazyEnd", lazyEnd);
    }

    public void onRestoreInstanceState(Bundle in) {
        mCurrentlyLoading = in.getBoolean("loading_data");
        pictureList = in.getParcelableArrayList("image_data");
        selectedGroup = in.getString("group");
        selectedSort = in.getString("sort");
        sortingArguments = in.getStringArrayList("sortingArguments");
        mLastFetched = in.getString("mLastFetched");
        isStaticSet = in.getBoolean("isStaticSet");
        lazyStart = in.getInt("lazyStart");
        lazyEnd = in.getInt("lazyEnd");
    }

    /**
     * Called after the page's items have been added; a null request leaves the cursor unchanged
     * but still ends the load.
     */
    public void contentIn(RedditContentRequest cdr) {
        synchronized (this) {
            if (cdr != null)
                mLastFetched = cdr.getAfter();
            lastLoadWasError = false;
            mCurrentlyLoading = false;
            listener.onLoaderFinished();
        }
    }

    public void addToArray(ContentData cd) {
        synchronized (pictureList) {
            pictureList.add(cd);
            // Each new item gets a background preload, a VideoRequest for videos and an
            // ImageRequest otherwise.
            if (cd.isVideo())
                sink.addBackgroundRequest(new VideoRequest(cd, null));
            else
                sink.addBackgroundRequest(new ImageRequest(cd, null, false, 0, 0));
        }
    }

    public void bulkAddArray(ArrayList<ContentData> cds) {
        // Replaces the list reference with the given list rather than copying its items.
        pictureList = cds;
    }

    private class MyRequestSink extends RequestSink {

        @Override
        public void onRequestSuccess(RedditContentRequest req) {
            // Items are appended before contentIn so that the listener's finish callback sees the
            // new page.
            for (ContentData cd: req.getData())
                PagingDataLoader.this.addToArray(cd);

            PagingDataLoader.this.contentIn(req);
        }

        @Override
        public void onRequestFailure(RedditContentRequest req) {
            synchronized (PagingDataLoader.this) {
                // The error flag stops further automatic loads until tryAgain clears it;
                // onLoaderFinished is sent before onLoaderError.
                PagingDataLoader.this.lastLoadWasError = true;
                PagingDataLoader.this.mCurrentlyLoading = false;
                PagingDataLoader.this.listener.onLoaderFinished();
                PagingDataLoader.this.listener.onLoaderError();
            }
        }

        @Override
        public void onRequestSuccess(FileLoadRequest req) {
            PagingDataLoader.this.bulkAddArray(req.getData());
            PagingDataLoader.this.listener.onLoaderFinished();
            PagingDataLoader.this.listener.onLoaderRequestsSeek(req.getIndex());
        }

        @Override
        public void onRequestSuccess(CDSortRequest req) {
            PagingDataLoader.this.listener.onLoaderFinished();
        }
    }

    public void unregister(boolean isFinishing) {
        // When the host is not finishing, tagged requests are paused so that register can resume
        // them later.
        if (!isFinishing)
            sink.pauseTag(getNetworkTag());
        sink.unregister();
    }

    public void register(boolean isStaticSet) {
        // isStaticSet is set before the tag is built, because the tag depends on it.
        this.isStaticSet = isStaticSet;
        sink.register();
        sink.unPauseTag(getNetworkTag());
    }

    private String getNetworkTag() {
        // The tag is "PagingDataLoader", or "PagingDataLoader.StaticSet" in static-set mode.
        String tag = TAG;
        if (this.isStaticSet)
            tag += ".StaticSet";
        return tag;
    }
}
