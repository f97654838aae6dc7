/*
 * Fetches metadata for a gfycat item: genURL takes the item's name from base's URL, and handle
 * reads the JSON reply and wraps its gfyItem object, together with base, in a GfyContentData. Any
 * parse, URL, I/O or null failure is printed and leaves data null, so callers must check getData.
 * dispatch does nothing; results are read from the request itself.
 */
package com.ixsatec.android.pok.network.requests;

import com.ixsatec.android.pok.Constants;
import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.model.GfyContentData;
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

public class GfyRequest extends Request {
    /**
     * Greedy matching makes group 1 the run of letters after the last com/; for a URL ending in
     * com/HappyCat it is HappyCat.
     */
    private static final Pattern gfyPattern = Pattern.compile(".*com/([A-Za-z]+).*",Pattern.CASE_INSENSITIVE);
    private ContentData base;
    private ContentData data;

    public GfyRequest(ContentData cd) {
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
                for (int read = 0; (read = isr.read(buf, 0, 1024)) != -1 && !isCanceled(); ) {
                    raw.append(buf, 0, read);
                }
            } finally {
                // The reader, and the connection's stream with it, is closed even when a read
                // fails.
                isr.close();
            }
            JSONObject root = new JSONObject(raw.toString());
            root = root.getJSONObject("gfyItem");
            data = new GfyContentData(base, root);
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
        Matcher mat = gfyPattern.matcher(base.getUrl());
        if (mat.find()) {
            hash = mat.group(1);
        }
        // With no match the id is empty and the base URL is fetched on its own. The system
        // property overrides the default base.
        return System.getProperty(Constants.GFYCAT_URL_SETTING, "http://gfycat.com/cajax/get/") + hash;
    }

    @Override
    public String hash() {
        // Same prefix as GiphyRequest, so both request types hash alike for the same URL.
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
