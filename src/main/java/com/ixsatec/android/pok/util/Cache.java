/*
 * Process-wide singleton holding two caches: bitmaps kept by soft reference under string keys,
 * guarded by the map's own lock, and a most-recent-first list of ContentData capped by the
 * "NumberCachedFiles" preference. The first addToDiskCache creates the list and queues a
 * CacheLoadRequest on the ThreadedFetcher. mergeData rebuilds the list from a loaded list plus the
 * entries already present. Eviction deletes the oldest entry's cache directory, but only when the
 * caller passes delete as true.
 */
package com.ixsatec.android.pok.util;

import android.graphics.Bitmap;

import com.ixsatec.android.pok.Constants;
import com.ixsatec.android.pok.POKApp;
import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.network.ThreadedFetcher;
import com.ixsatec.android.pok.network.requests.CacheLoadRequest;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Cache {
    private static Cache mInstance;
    public static Cache getInstance() {
        if (mInstance == null) {
            mInstance = new Cache();
        }

        return mInstance;
    }

    /**
     * Soft references let the garbage collector reclaim bitmaps under memory pressure; getMemory
     * drops entries whose bitmap is gone.
     */
    private HashMap<String, SoftReference<Bitmap>> softMemCache;
    /**
     * Null until the first addToDiskCache; index 0 is the most recently added entry.
     */
    private LinkedList<ContentData> diskCache;
    /**
     * Read once in the constructor, so a changed preference only affects a new Cache.
     */
    private int diskCacheMax;

    public Cache() {
        diskCacheMax = Utils.getIntPreference(POKApp.getInstance(), "NumberCachedFiles", Constants.prefCacheDefault);
        softMemCache = new HashMap<>();
    }

    public void clearMem() {
        synchronized (softMemCache) {
            // Each reference is cleared before the map is emptied.
            for (SoftReference<Bitmap> item : softMemCache.values()) {
                item.clear();
            }

            softMemCache.clear();
        }
    }

    public void addToMemCache(String hash, Bitmap bitmap) {
        // Null bitmaps are ignored; a repeated key replaces the earlier entry.
        if (bitmap != null) {
            synchronized (softMemCache) {
                softMemCache.put(hash, new SoftReference<>(bitmap));
            }
        }
    }

    public void addToDiskCache(ContentData cd, boolean delete) {
        // One thread at a time makes the list, so only one list and one load request exist.
        synchronized (this) {
            if (diskCache == null) {
                diskCache = new LinkedList<>();

                // Only do this when we first init the cache. This should trigger
                // a request to run to load all the content data from disk async.
                ThreadedFetcher.getInstance().addLoadNetworkRequest(new CacheLoadRequest());
            }
        }

        File toDelete = null;

        // Remove then addFirst moves an entry to the front, matching by ContentData.equals.
        // Example: max 3, list [B,A,C], adding D with delete gives [D,B,A,C], and C is dropped.
        // With delete false the list can grow past the cap.
        synchronized (diskCache) {
            diskCache.remove(cd);
            diskCache.addFirst(cd);

            if (diskCache.size() > diskCacheMax && delete) {
                toDelete = diskCache.removeLast().getCacheDir();
            }
        }

        // The directory is deleted after the list lock is released, so other threads aren't
        // blocked during file work.
        if (toDelete != null && delete) {
            Utils.deleteDir(toDelete);
        }
    }

    public Bitmap getMemory(String key) {
        synchronized (softMemCache) {
            // Returns the live bitmap; a cleared reference is removed and gives null, as does a
            // missing key.
            if (softMemCache.containsKey(key)) {
                Bitmap bitmap = softMemCache.get(key).get();

                if (bitmap != null) {
                    return bitmap;
                }

                softMemCache.remove(key);
            }

            return null;
        }
    }

    public void mergeData(List<ContentData> incoming) {
        synchronized (diskCache) {
            // Incoming entries form the base, then each earlier entry is moved to the front in
            // turn, so their order reverses. Example: list [X,Y], incoming [Y,Z] gives [Y,Z], then
            // [X,Y,Z], then [Y,X,Z]. The diskCache lock is simply re-entered by addToDiskCache.
            LinkedList<ContentData> tempCache = new LinkedList<>();
            tempCache.addAll(diskCache);
            diskCache.clear();

            diskCache.addAll(incoming);

            Iterator<ContentData> iter = tempCache.iterator();

            while (iter.hasNext()) {
                ContentData cd = iter.next();

                // We don't want to accidentally do cleanup, so always pass false in here.
                addToDiskCache(cd, false);
            }
        }
    }
}
