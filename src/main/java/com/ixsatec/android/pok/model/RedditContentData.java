/*
 * Builds a content item from one listing JSON object and works out how its link can be shown. The
 * constructor reads title, url, id, permalink and subreddit from the nested "data" object and sets
 * error if any of them is missing. attemptServiceResolution then classifies the url with
 * full-string regex matches. It either runs a service-specific request and returns its result, or
 * accepts the url itself as a direct video or image.
 */
package com.ixsatec.android.pok.model;

import com.ixsatec.android.pok.network.requests.GfyRequest;
import com.ixsatec.android.pok.network.requests.GiphyRequest;
import com.ixsatec.android.pok.network.requests.ImgurAlbumRequest;
import com.ixsatec.android.pok.network.requests.ImgurRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RedditContentData extends ContentData {
    /**
     * matches() needs the whole url to fit, so the url must end in the extension: "a/b.PNG"
     * matches because case is ignored, but "b.jpg?x=1" does not.
     */
    private static final Pattern imagePattern = Pattern.compile(".*\\.(jpg|gif|png|jpeg)", Pattern.CASE_INSENSITIVE);
    private static final Pattern videoPattern = Pattern.compile(".*\\.(mp4|m4v)", Pattern.CASE_INSENSITIVE);
    private static final Pattern imgurAlbumPattern = Pattern.compile(".*imgur\\.com/a/.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern imgurPattern = Pattern.compile(".*imgur\\.com/.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern gfyPattern = Pattern.compile(".*gfycat\\.com/.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern giphyPattern = Pattern.compile(".*giphy\\.com/.*", Pattern.CASE_INSENSITIVE);

    public RedditContentData(JSONObject data) {
        try {
            JSONObject inner = data.getJSONObject("data");
            this.title = inner.getString("title");
            this.url = inner.getString("url");
            this.key = inner.getString("id");
            // The permalink is a path, so the site's host is prefixed to form the comments link.
            this.comments_url = "http://reddit.com" + inner.getString("permalink");
            this.subreddit = inner.getString("subreddit");
            filename = cleanName();
        } catch (JSONException e) {
            error = true;
        }
    }

    /**
     * Returns a resolved item, this item, or null when the url fits no pattern or the service
     * lookup gives no usable data.
     */
    public ContentData attemptServiceResolution() {
        if (url == null)
            return null;
        // The album test must come first, because every album url also matches the general imgur
        // pattern.
        if(isImgurAlbum()) {
            ImgurAlbumRequest iar = new ImgurAlbumRequest(this);
            // handle() is called directly rather than queued through a sink, so the caller waits
            // for the lookup.
            iar.handle();
            // An album lookup that yields no data falls through to return null.
            if (iar.getData() != null) {
                this.setAlbumContents(iar.getData());
                return this;
            }
        } else if(isImgur()) {
            ImgurRequest ir = new ImgurRequest(this);
            ir.handle();
            if(ir.getData() != null && !ir.getData().error)
                return ir.getData();
        } else if(isGfy()) {
            GfyRequest gr = new GfyRequest(this);
            gr.handle();
            if(gr.getData() != null && !gr.getData().error)
                return gr.getData();
        } else if(isGiphy()) {
            GiphyRequest gr = new GiphyRequest(this);
            gr.handle();
            if(gr.getData() != null && !gr.getData().error)
                return gr.getData();
        } else if(isVideoUrl()) {
            // Direct video links are flagged so that loaders queue a VideoRequest instead of an
            // ImageRequest.
            this.isVideo = true;
            return this;
        } else if (isImage())
            return this;
        return null;
    }

    private boolean isImage() {
        Matcher m = imagePattern.matcher(url);
        return m.matches();
    }
    private boolean isVideoUrl() {
        Matcher m = videoPattern.matcher(url);
        return m.matches();
    }
    private boolean isImgurAlbum() {
        Matcher m = imgurAlbumPattern.matcher(url);
        return m.matches();
    }
    private boolean isImgur() {
        Matcher m = imgurPattern.matcher(url);
        return m.matches();
    }
    private boolean isGfy() {
        Matcher m = gfyPattern.matcher(url);
        return m.matches();
    }
    private boolean isGiphy() {
        Matcher m = giphyPattern.matcher(url);
        return m.matches();
    }
}
