/*
 * Opens a local image or video and lists the files beside it: the constructor resolves the Uri to
 * a File, and handle builds a FileContentData for each accepted file in that directory and records
 * where the opened file sits. Callers read getData and getIndex once the request reports success
 * to its sinks.
 */
package com.ixsatec.android.pok.network.requests;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixsatec.android.pok.POKApp;
import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.model.FileContentData;
import com.ixsatec.android.pok.network.RequestSink;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class FileLoadRequest extends Request {
    private static String[] SEL = {MediaStore.MediaColumns.DATA};
    private File file;
    private ArrayList<ContentData> data;
    /**
     * Stays 0 when the opened file is not in the listing, for example when its extension is not
     * accepted.
     */
    private int index;

    /**
     * A content URI is looked up through MediaStore's DATA column on the calling thread; any other
     * scheme uses the URI path. A query that returns no rows leaves file null.
     */
    public FileLoadRequest(Uri item) {
        if (item.getScheme().equals("content")) {
            Cursor c = MediaStore.Images.Media.query(POKApp.getInstance().getContentResolver(), item, SEL);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                this.file = new File(c.getString(0));
            }
            if (c != null) {
                c.close();
            }
        }
        else {
            this.file = new File(item.getPath());
        }
    }

    public ArrayList<ContentData> getData() {
        return data;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void handle() {
        // A content URI that MediaStore could not resolve lists nothing.
        if (file == null) {
            data = new ArrayList<ContentData>();
            return;
        }
        File parent = file.getParentFile();
        // Lists every accepted file in the opened file's directory. File.listFiles gives no
        // guaranteed order, and null when the directory cannot be listed, which lists nothing.
        File[] files = parent.listFiles(new ImageFileFilter());
        if (files == null)
            files = new File[0];
        data = new ArrayList<ContentData>(files.length);
        for (int i = 0; i < files.length; i++) {
            data.add(new FileContentData(files[i]));
            if (files[i].equals(file)) {
                index = i;
            }
        }
    }

    @Override
    public String hash() {
        // Two requests for the same path give the same hash; an unresolved URI gives "null".
        return String.valueOf(file);
    }

    @Override
    public void dispatch(RequestSink rs) {
        rs.onRequestSuccess(this);
    }

    @Override
    public void apply(Request r) {
        // no-op
    }

    private class ImageFileFilter implements FileFilter {
        /**
         * Matched as name suffixes, with no leading dot.
         */
        private final String[] okFileExtensions = new String[]{"jpg", "png", "gif", "jpeg", "mp4"};

        @Override
        public boolean accept(File file) {
            for (String extension : okFileExtensions) {
                // The name is lower-cased first, so IMG.JPG and img.jpg both pass.
                if (file.getName().toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }

    }
}
