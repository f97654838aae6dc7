/*
 * Base for requests that load one content item into a gallery tile. The tile's tag is held weakly;
 * goodTag checks that the tag still asks for this content's URL, and shouldBeOnBackground sends
 * only cached content for a still-wanted tile to the foreground queue. notifyProgress posts bar
 * updates to the bar's own thread, and the two metadata helpers read and write cd's meta file
 * through Java serialization.
 */
package com.ixsatec.android.pok.network.requests;

import android.view.View;
import android.widget.ProgressBar;

import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.model.GalleryItemTag;
import com.ixsatec.android.pok.util.L;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;

public abstract class BaseLoadingRequest extends Request {
    private static final String TAG = "BaseLoadingRequest";
    protected static final int BUF_SIZE = 1024;
    /**
     * Weak, so a queued request does not keep a discarded tile's tag alive.
     */
    protected WeakReference<GalleryItemTag> mDest;
    protected ContentData cd;

    /**
     * Leaves mDest and cd null; a subclass using this constructor must set both before goodTag,
     * notifyProgress or the metadata helpers run.
     */
    protected BaseLoadingRequest() {

    }

    protected BaseLoadingRequest(GalleryItemTag dest, ContentData cd) {
        this.mDest = new WeakReference<GalleryItemTag>(dest);
        this.cd = cd;
    }

    /**
     * percent is a fraction: 1.0 hides the bar, a negative value shows it as indeterminate, and
     * anything else sets that share of the bar's max.
     */
    protected void notifyProgress(final float percent) {
        GalleryItemTag pt = mDest.get();
        // The tag can be collected after the caller's goodTag check; then there is no bar.
        if (pt != null) {
            final ProgressBar p = pt.progress;
            p.post(new ProgressUpdateRunnable(percent, p));
        }
    }

    protected boolean loadCachedMetadata(ContentData in) {
        L.d(TAG, "Attempting to load metadata: " + in.key);
        // Reads this request's meta file but copies into in. Height, width and possiblyAnimated
        // are taken, and fromCache is set. Both streams are closed on every path.
        try (FileInputStream fis = new FileInputStream(cd.getMetaFile());
             ObjectInputStream ois = new ObjectInputStream(fis)) {

            ContentData cachedContentData = (ContentData) ois.readObject();
            in.height = cachedContentData.height;
            in.width = cachedContentData.width;
            in.possiblyAnimated = cachedContentData.possiblyAnimated;
            in.fromCache = true;

            L.d(TAG, "Metadata loaded: " + in.key);
            return true;
        }
        catch (Exception e) {
            L.d(TAG, "Failed loading metadata: " + in.key);
        }
        return false;
    }

    protected void saveCachedMetadata(ContentData out) throws IOException {
        // Overwrites any existing meta file. out must be Serializable for ObjectOutputStream. Both
        // streams are closed even when the write fails.
        try (FileOutputStream fos = new FileOutputStream(cd.getMetaFile());
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(out);
        }
    }

    protected boolean goodTag() {
        GalleryItemTag pt = mDest.get();
        if (pt == null) {
            return false;
        }
        // Example: a tag reused for another item holds a different requested URL, so the stale
        // load gets false.
        return (cd.getUrl().equals(pt.requested));
    }

    @Override
    public boolean shouldBeOnBackground() {
        // Foreground only when the tag still wants this URL and cd came from cache; a collected or
        // reused tag, or uncached content, goes to the background queue.
        return !(goodTag() && cd.fromCache);
    }

    private class ProgressUpdateRunnable implements Runnable {
        private float pct;
        private ProgressBar pro;

        public ProgressUpdateRunnable(float percent, ProgressBar progress) {
            this.pro = progress;
            this.pct = percent;
        }

        @Override
        public void run() {
            // Exact float match: only 1.0 itself hides the bar.
            if (this.pct == 1.0f) {
                this.pro.setVisibility(View.GONE);
            }
            else if (this.pct < 0) {
                this.pro.setVisibility(View.VISIBLE);
                this.pro.setIndeterminate(true);
            }
            else {
                this.pro.setIndeterminate(false);
                this.pro.setVisibility(View.VISIBLE);
                // Example: with max 100 and pct 0.42 the bar is set to 42; the cast truncates.
                this.pro.setProgress((int) (this.pro.getMax() * this.pct));
            }
        }
    }
}
