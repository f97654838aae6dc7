package com.ixsatec.android.pok;

import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.model.RedditContentData;
import com.ixsatec.android.pok.util.Cache;
import com.ixsatec.android.pok.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.*;

/** The disk cache of downloaded items. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest extends AppHarness {

    /** An item as the disk holds it after an earlier run: its data file and its .meta. */
    private static File cachedItem(String key, long timestamp) throws Exception {
        ContentData cd = new RedditContentData(new JSONObject().put("data", new JSONObject()
                .put("title", key).put("url", "http://example.com/" + key + ".jpg").put("id", key)
                .put("permalink", "/r/pics/comments/" + key + "/").put("subreddit", "pics")));
        cd.timestamp = timestamp;
        cd.getCacheDir().mkdirs();
        try (FileOutputStream data = new FileOutputStream(cd.getDataFile())) {
            data.write(new byte[200]);
        }
        try (ObjectOutputStream meta = new ObjectOutputStream(new FileOutputStream(cd.getMetaFile()))) {
            meta.writeObject(cd);
        }
        return cd.getCacheDir();
    }

    @Test
    public void downloadedItemsLandWithTheirMetaUnderTheExternalCache() {
        POKActivity activity = launchImported();
        ContentData first = loader(activity).get(0);
        waitUntil("meta file", () -> first.getMetaFile().exists() && first.dataFileExists());
        assertEquals(new File(activity.getExternalCacheDir(), "a1"), first.getCacheDir());
        assertEquals("e08a2c.meta", first.getMetaFile().getName());
    }

    @Test
    public void onFirstUseTheCacheIsReadBackAndTrimmedOldestFirst() throws Exception {
        Utils.setPreference(RuntimeEnvironment.getApplication(), Constants.prefCache, 2);
        File oldest = cachedItem("old", 1000L);
        File middle = cachedItem("mid", 2000L);
        File newest = cachedItem("new", 3000L);

        // First use as a decoded image registers itself: with no trim of its own, which could
        // otherwise run before or after the read-back and take the newest item it read
        ContentData touched = new ContentData();
        touched.key = "touched";
        Cache.getInstance().addToDiskCache(touched, false);
        waitUntil("trim", () -> !oldest.exists());
        assertTrue(middle.exists());
        assertTrue(newest.exists());
    }
}
