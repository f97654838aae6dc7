/*
 * Builds a video item from a JSON response whose images.original object holds the mp4 link. Title,
 * comments URL, subreddit and key are copied from the base item, and a missing field sets error.
 */
package com.ixsatec.android.pok.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GiphyContentData extends ContentData {

    public GiphyContentData(ContentData base, JSONObject in) {
        try {
            JSONObject images = in.getJSONObject("images");
            in = images.getJSONObject("original");
            isVideo = true;
            url = in.getString("mp4");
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
