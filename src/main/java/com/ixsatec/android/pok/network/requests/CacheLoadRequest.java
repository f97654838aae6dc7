/*
 * Restores cache entries from disk, trims them to the NumberCachedFiles preference and merges the
 * rest into the shared Cache. dispatch does nothing, so sinks are not told; the list is read
 * through getData.
 */
package com.ixsatec.android.pok.network.requests;

import com.ixsatec.android.pok.Constants;
import com.ixsatec.android.pok.POKApp;
import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.network.RequestSink;
import com.ixsatec.android.pok.util.Cache;
import com.ixsatec.android.pok.util.Utils;

import java.util.ArrayList;
import java.util.LinkedList;

public class CacheLoadRequest extends Request {
    private static final String TAG = "CacheLoadRequest";
    private LinkedList<ContentData> diskCache = new LinkedList<ContentData>();

    public CacheLoadRequest() {

    }

    public LinkedList<ContentData> getData() {
        return diskCache;
    }

    @Override
    public void handle() {
        Utils.restoreCache(diskCache);
        int preferredSize = Utils.getIntPreference(POKApp.getInstance(), "NumberCachedFiles", Constants.prefCacheDefault);
        // Entries are dropped from the front until the size fits. Example: 12 restored entries
        // with a preference of 10 drop the first two, and their cache directories are deleted.
        if (diskCache.size() > preferredSize) {
            ArrayList<ContentData> toRemove = new ArrayList<ContentData>(diskCache.size() - preferredSize);
            while (diskCache.size() > preferredSize) {
                toRemove.add(diskCache.removeFirst());
            }
            for (ContentData tr : toRemove) {
                Utils.deleteDir(tr.getCacheDir());
            }
        }
        Cache.getInstance().mergeData(diskCache);
    }

    @Override
    public String hash() {
        // Every instance gives the same hash.
        return this.getClass().getName();
    }

    @Override
    public void dispatch(RequestSink rs) {

    }

    @Override
    public void apply(Request r) {
        // no-op
    }

}
