/*
 * Describes one media item, with its title, URL, key and sizes, and where its bytes live: in the
 * external cache or in a local file. An item with a non-empty subset is an album, and several
 * accessors then defer to its first child. Parcelling writes the children and the local path. Java
 * serialization skips transient fields such as subset, subreddit and raw. Equality and hashing use
 * only key, while compareTo orders items by timestamp.
 */
package com.ixsatec.android.pok.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatec.android.pok.POKApp;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ContentData implements Parcelable, Serializable, Comparable<ContentData> {

    private static final long serialVersionUID = -1318066649865909637L;

    public String title;
    protected String url;
    public String key;
    public String comments_url;
    /**
     * Set from cleanName by the subclasses and by the parcel constructor; it is not stored in the
     * parcel.
     */
    public String filename;
    public transient String subreddit;
    public transient File raw;
    public transient boolean fromCache = false;
    /**
     * Set by subclass constructors when their JSON input lacks a required field.
     */
    public transient boolean error = false;
    public boolean sfw = false;

    public int height;
    public int width;
    public int sHeight;
    public int sWidth;
    public long timestamp;
    public boolean possiblyAnimated = false;

    protected boolean isVideo;

    public ContentData() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * made on the other.
     */
    private ContentData(Parcel in) {
        title = in.readString();
        url = in.readString();
        key = in.readString();
        comments_url = in.readString();
        subreddit = in.readString();
        height = in.readInt();
        sHeight = in.readInt();
        sWidth = in.readInt();
        timestamp = in.readLong();
        fromCache = in.readInt() == 1;

        int cnt = in.readInt();
        subset = new ArrayList<>(cnt);
        for (int i = 0; i < cnt; ++i) {
            // Each child is stored with writeParcelable and read back through ContentData's class
            // loader, so nested albums are rebuilt the same way.
            subset.add(in.readParcelable(ContentData.class.getClassLoader()));
        }

        // A flag of 1 means a path string follows, and raw is rebuilt from it; 0 leaves raw null.
        int good = in.readInt();
        if (good == 1) {
            raw = new File(in.readString());
        }

        possiblyAnimated = in.readInt() == 1;

        // Runs after subset and raw are restored, because cleanName uses raw or, through getUrl,
        // the first child's URL.
        filename = cleanName();

        isVideo = (in.readInt() == 1);
    }

    public boolean isLocal() {
        return raw != null;
    }

    /**
     * Example: key "abc" gives the folder abc inside the app's external cache. An album uses the
     * folder of its first child.
     */
    public File getCacheDir() {
        return isAlbum() ? subset.get(0).getCacheDir() : new File(POKApp.getInstance().getExternalCacheDir(), key + "/");
    }

    public File getDataFile() {
        return raw != null ? raw.getAbsoluteFile() : new File(getCacheDir(), cleanName());
    }

    /**
     * Example: "a.b.png" becomes "a.b.meta", because only the last extension is replaced.
     */
    public File getMetaFile() {
        String metaName = cleanName();
        // Names without an extension keep their full name
        int dot = metaName.lastIndexOf(".");
        metaName = (dot >= 0 ? metaName.substring(0, dot) : metaName) + ".meta";
        return new File(getCacheDir(), metaName);
    }

    public boolean dataFileExists() {
        File f = getDataFile();
        // Files of 100 bytes or fewer count as not present.
        return f.exists() && f.length() > 100;
    }

    /**
     * Uses the cached file's URL when the file exists, otherwise the remote url. Any exception is
     * swallowed, and the method then returns null.
     */
    public URL getUrlForLoad() {
        URL ret = null;

        if (isAlbum()) {
            ret = subset.get(0).getUrlForLoad();
        } else {
            try {
                File f = getDataFile();
                ret =  f.exists() ? f.toURL() : new URL(url);
            } catch (Exception e) {}
        }

        return ret;
    }

    public String getUrl() {
        return isAlbum() ? subset.get(0).getUrl() : url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(key);
        out.writeString(comments_url);
        out.writeString(subreddit);
        out.writeInt(height);
        out.writeInt(sHeight);
        out.writeInt(sWidth);
        out.writeLong(timestamp);
        out.writeInt(fromCache ? 1 : 0);
        // The count is written even when subset is null, so the reader always finds an int. After
        // unparcelling, subset is an empty list rather than null, and isAlbum is false in both
        // cases.
        out.writeInt(subset != null ? subset.size() : 0);
        if (subset != null) {
            for (ContentData cd : subset) {
                out.writeParcelable(cd, 0);
            }
        }
        if (raw != null) {
            out.writeInt(1);
            out.writeString(raw.getAbsolutePath());
        } else {
            out.writeInt(0);
        }
        out.writeInt(possiblyAnimated ? 1 : 0);
        out.writeInt(isVideo ? 1 : 0);
    }

    public static final Parcelable.Creator<ContentData> CREATOR
            = new Parcelable.Creator<ContentData>() {

        public ContentData createFromParcel(Parcel in) {
            return new ContentData(in);
        }

        public ContentData[] newArray(int size) {
            return new ContentData[size];
        }
    };

    @Override
    public String toString() {
        return title + ", " + key + ", " + url;
    }

    /**
     * Example: a URL whose file part is /a+b%20.jpg?x=1 gives "a+b%20.jpg?x=1". Removing '+' and
     * '%' leaves "ab20.jpg?x=1", and cutting at '?' leaves "ab20.jpg". A malformed URL gives "".
     */
    protected String cleanName() {
        String ret;
        if (raw != null) {
            ret = raw.getName();
        } else {
            try {
                ret = new File(new URL(getUrl()).getFile()).getName().
                        replace("+", "").
                        replace("%", "");
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }
            // A '?' at index 0 is not cut, because the check is > 0.
            if (ret.indexOf("?") > 0) {
                ret = ret.substring(0, ret.indexOf("?"));
            }
        }
        return ret;
    }

    protected transient ArrayList<ContentData> subset;

    public boolean isAlbum() {
        return subset != null && subset.size() > 0;
    }

    public boolean isVideo() {
        return isAlbum() ? subset.get(0).isVideo() : isVideo;
    }

    /**
     * Example: 3 items and title "Cats" give "[3] Cats". Each call with non-null data adds another
     * prefix.
     */
    public void setAlbumContents(ArrayList<ContentData> data) {
        subset = data;
        if (data != null) {
            title = "[" + subset.size() + "] " + title;
        }
    }

    public ArrayList<ContentData> getAlbum() {
        return subset;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContentData)) {
            return false;
        }

        ContentData other = (ContentData)o;
        // Needs a non-null key on both items.
        return other.key.equals(key);
    }

    @Override
    public int hashCode() {
        // Equal items have equal keys, so hash sets and map keys see them as one.
        return key.hashCode();
    }

    @Override
    public int compareTo(ContentData other) {
        // Earlier timestamps sort first, so sorting a list orders it from oldest to newest.
        return timestamp < other.timestamp ? -1 : (timestamp == other.timestamp ? 0 : 1);
    }
}
