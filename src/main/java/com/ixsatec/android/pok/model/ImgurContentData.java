/*
 * Builds an image or video item from one JSON image object, using the mp4 link when animated is
 * true and the plain link otherwise. The title comes from the JSON when it is usable, and from the
 * base item otherwise. The indexed constructor prefixes the fallback title with the index and
 * appends the index to the key, so album entries get distinct keys. JSON errors set error.
 */
package com.ixsatec.android.pok.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ImgurContentData extends ContentData {


    public ImgurContentData(ContentData base, JSONObject in, String index) {
        try {
            if (!loadTitle(in)) {
                title = index + ":" + base.title;
            }
            loadBaseData(in, base, index);
        } catch (JSONException e) {
            error = true;
        }
    }

    public ImgurContentData(ContentData base, JSONObject in) {
        try {
            if (!loadTitle(in)) {
                title = base.title;
            }
            loadBaseData(in, base, null);
        } catch (JSONException e) {
            error = true;
        }
    }

    private boolean loadTitle(JSONObject in) throws JSONException {
        String titleText;
        if (in.has("title")) {
            titleText = in.getString("title");
            // Both an empty string and the literal text "null" count as no title, so loadTitle
            // returns false.
            if (!titleText.equals("") && !titleText.equals("null")) {
                title = titleText;
                return true;
            }
        }
        return false;
    }

    private void loadBaseData(JSONObject in, ContentData base, String index) throws JSONException {
        isVideo = in.getBoolean("animated");
        if (isVideo) {
            url = in.getString("mp4");
        } else {
            url = in.getString("link");
        }
        // Example: base key "abc" with index "2" gives "abc-2".
        key = index != null ? base.key + "-" + index : base.key;
        comments_url = base.comments_url;
        subreddit = base.subreddit;
        width = in.getInt("width");
        height = in.getInt("height");
        filename = cleanName();
    }
}
