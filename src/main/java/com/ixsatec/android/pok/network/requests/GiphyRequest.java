/*
 * Fetches metadata for a Giphy item: genURL takes the id from base's URL and builds an API
 * request, and handle reads the JSON reply and wraps its data object, together with base, in a
 * GiphyContentData. Any parse, URL, I/O or null failure is printed and leaves data null, so
 * callers must check getData. dispatch does nothing; results are read from the request itself.
 */
package com.ixsatec.android.pok.network.requests;

import com.ixsatec.android.pok.Constants;
import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.model.GiphyContentData;
import com.ixsatec.android.pok.network.RequestSink;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GiphyRequest extends Request {
    /**
     * The prefix group is optional, so URLs ending in com/gifs/abc123 and com/abc123 both give
     * abc123 in group 3.
     */
    private static final Pattern giphyPattern = Pattern.compile(".*com/((media|gifs)/)?([A-Za-z0-9]+).*",Pattern.CASE_INSENSITIVE);
    private ContentData base;
    private ContentData data;

    public GiphyRequest(ContentData cd) {
        base = cd;
    }

    public ContentData getData() {
        return data;
    }

    @Override
    public void handle() {
        try {
            URL start_u = new URL(genURL());
            URLConnection conn = start_u.openConnection();
            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
            char[] buf = new char[1024];
            StringBuilder raw = new StringBuilder();
            try {
                // Canceling stops the read early; the partial text then usually fails to parse,
                // which leaves data null.
                for (int read = 0; (read = isr.read(buf, 0, 1024)) != -1 && !isCanceled();) {
                    raw.append(buf, 0, read);
                }
            } finally {
                // The reader, and the connection's stream with it, is closed even when a read
                // fails.
                isr.close();
            }
            JSONObject root = new JSONObject(raw.toString());
            root = root.getJSONObject("data");
            data = new GiphyContentData(base, root);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private String genURL() {
        String hash = "";
        Matcher mat = giphyPattern.matcher(base.getUrl());
        if (mat.find()) {
            // group 3 holds the gif id; group 1 is only the optional "media/" or "gifs/" prefix
            hash = mat.group(3);
        }
        // With no match the id is empty. The system property overrides the default base, and the
        // key is sent as a query parameter.
        return System.getProperty(Constants.GIPHY_URL_SETTING, "http://api.giphy.com/v1/gifs/") + hash + "?api_key=YOUR_GIPHY_API_KEY";
    }

    @Override
    public String hash() {
        // Same prefix as GfyRequest, so both request types hash alike for the same URL.
        return "g:" + base.getUrl();
    }

    @Override
    public void dispatch(RequestSink rs) {
        // no-op
    }

    @Override
    public void apply(Request r) {
        // no-op
    }
}
