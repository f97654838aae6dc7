/*
 * Wraps a file on disk as a ContentData, using its name as key and title and treating names ending
 * in "mp4" as video.
 */
package com.ixsatec.android.pok.model;

import java.io.File;

public class FileContentData extends ContentData {

    public FileContentData(File f) {
        key = f.getName();
        title = key;
        comments_url = "";
        subreddit = "";
        url = f.toString();
        if (key.toLowerCase().endsWith("mp4")) {
            isVideo = true;
        }
        // Setting raw makes isLocal true and makes getDataFile return this file.
        raw = f;
    }
}
