/*
 * Builds a video item from a JSON response: it takes the mp4 link from mp4Url and copies title,
 * comments URL, subreddit and key from the base item. A missing field sets error instead.
 */
package com.ixsatec.android.pok.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GfyContentData extends ContentData {

    public GfyContentData(ContentData base, JSONObject in) {
        try {
            isVideo = true;
            url = in.getString("mp4Url");
            title =base.title;
            comments_url = base.comments_url;
            subreddit = base.subreddit;
            filename = cleanName();
            key = base.key;

        } catch (JSONException e) {
            e.printStackTrace();
            error = true;
        }
    }
}
