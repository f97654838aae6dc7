/*
 * Downloads a video's data file into its cache directory, reports progress to the gallery item tag
 * held in mDest, and plays the finished file in that tag's video view. handle() does the work: it
 * stops on cancel, registers an already cached copy with the disk cache when no tag is waiting,
 * and otherwise streams the URL into cd.getDataFile() and records cache metadata. update() then
 * loads the file into the view if the tag still passes goodTag(). apply, canBeApplied, hash and
 * equals key requests by cd.key, so a newer request for the same content can hand its destination
 * to an older one.
 */
package com.ixsatec.android.pok.network.requests;

import android.util.Log;
import android.view.View;

import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.model.GalleryItemTag;
import com.ixsatec.android.pok.network.RequestSink;
import com.ixsatec.android.pok.util.Cache;
import com.ixsatec.android.pok.util.L;
import com.ixsatec.android.pok.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoRequest extends BaseLoadingRequest {
    /**
     * Setting pt.requested to the URL is what loadIntoView later compares with pt.loaded, so a tag
     * starts playback once per new URL.
     */
    public VideoRequest(ContentData videoData, GalleryItemTag dest) {
        super(dest, videoData);

        GalleryItemTag pt = mDest.get();

        if (pt != null) {
            pt.requested = cd.getUrl();
        }
    }

    @Override
    public void handle() {
        if (isCanceled()) {
            return;
        }

        // Disk load
        boolean cacheHit = cd.fromCache;

        // Local content and data already marked fromCache skip the metadata lookup; cacheHit then
        // stays at cd.fromCache.
        if (!cd.isLocal() && !cd.fromCache) {
            // Only check for a cached copy if we aren't using our local content directory
            // and the data isn't already known to come from the cache.
            cacheHit = loadCachedMetadata(cd);
        }

        if (isCanceled()) {
            return;
        }

        // With no tag and a cache hit, the entry is registered with delete true, which may evict
        // the oldest entry; with no tag and no hit the method still goes on to download.
        if (mDest.get() == null) {
            // No view is waiting; a cached copy only needs to be registered with the disk cache.
            if (cacheHit) {
                Cache.getInstance().addToDiskCache(this.cd, true);
                return;
            }
        } else if (!goodTag()) {
            return;
        }

        cd.getCacheDir().mkdir();
        File finalFile = cd.getDataFile();

        try {
            finalFile.getParentFile().mkdirs();

            if (goodTag()) {
                notifyProgress(-1.0f);
            }

            URL url = new URL(cd.getUrl());
            L.d("VideoRequest", "Downloading: " + url.toString());

            URLConnection urlConnection = url.openConnection();
            int len = urlConnection.getContentLength();

            // Both streams are closed when the copy ends, a failed read or write included.
            try (InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                 FileOutputStream fileOutput = new FileOutputStream(finalFile)) {
                byte[] buf = new byte[BUF_SIZE];
                int read;
                int total = 0;

                // Cancel is checked after each read, so a chunk may be read but not written.
                // Example: len 1000 and reads of 512 and 488 report progress 0.512, then 1.0.
                while ((read = inputStream.read(buf, 0, BUF_SIZE)) != -1 && !isCanceled()) {
                    fileOutput.write(buf, 0, read);
                    total += read;

                    if (goodTag()) {
                        notifyProgress((float) total / len);
                    }
                }
            }

            // A canceled download leaves only a partial file, so it is deleted; a finished one is
            // stamped and marked fromCache. It is added with delete false, so no eviction happens
            // here.
            if (isCanceled()) {
                finalFile.delete();
            } else {
                cd.timestamp = System.currentTimeMillis();
                cd.fromCache = true;

                if (!cd.isLocal()) {
                    saveCachedMetadata(cd);
                    Cache.getInstance().addToDiskCache(cd, false);
                }
            }
        } catch (Exception e) {
            // Any failure removes the whole cache directory and clears fromCache, so a later
            // request won't treat a partial file as cached.
            e.printStackTrace();
            Utils.deleteDir(cd.getCacheDir());
            cd.fromCache = false;
        }
    }

    public void update() {
        if (goodTag()) {
            loadIntoView(mDest.get(), cd);
        }
    }

    /**
     * Acts only when the tag has a video view, requested differs from loaded and the data file
     * exists. Copying requested into loaded makes repeat calls do nothing until a new URL is
     * requested.
     */
    public static void loadIntoView(GalleryItemTag pt, ContentData cd) {
        if (pt.video != null && !pt.requested.equals(pt.loaded) && cd.dataFileExists()) {
            pt.progress.setVisibility(View.GONE);
            Log.d("VideoRequest", "releasing video");
            pt.video.stopPlayback();
            Log.d("VideoRequest", "starting video");
            pt.video.setVideoPath(cd.getDataFile().getPath());
            pt.loaded = pt.requested;
        }
    }

    @Override
    public void dispatch(RequestSink sink) {
        if (!isCanceled()) {
            sink.onRequestSuccess(this);
        }
    }

    @Override
    public void apply(Request request) {
        // The cast assumes the request is a VideoRequest; only the destination is taken over, and
        // this request's content data is kept.
        VideoRequest vr = (VideoRequest) request;
        mDest = vr.mDest;
    }

    @Override
    public boolean canBeApplied() {
        return mDest.get() != null;
    }

    @Override
    public String hash() {
        // Equality and hash depend only on the content key, so two requests for the same content
        // with different tags are equal.
        return cd.key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VideoRequest ? ((VideoRequest) other).hash().equals(cd.key) : false;
    }
}
