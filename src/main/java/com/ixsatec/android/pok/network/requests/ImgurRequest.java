/*
 * Fetches the JSON for one Imgur image and wraps its data object in content data built from the
 * base item. handle derives the image id from the item's URL, reads the full response, and stores
 * the result for getData; dispatch and apply do nothing. Any JSON, URL, I/O or null-pointer
 * failure is printed and leaves data null.
 */
package com.ixsatec.android.pok.network.requests;

import com.ixsatec.android.pok.Constants;
import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.model.ImgurContentData;
import com.ixsatec.android.pok.network.RequestSink;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ImgurRequest extends Request {

    private final static String TAG = "ImgurRequest";
    private ContentData base;
    private ContentData data;

    private final static Pattern imgurPattern = Pattern.compile(".*com/([A-Za-z0-9]+).*",Pattern.CASE_INSENSITIVE);

    public ContentData getData() {
        return data;
    }

    public ImgurRequest(ContentData cd) {
        this.base = cd;
    }

    @Override
    public void handle() {
        try {
            URL u = new URL(genURL());
            URLConnection uc = u.openConnection();
            uc.addRequestProperty("Authorization","Client-ID YOUR_IMGUR_CLIENT_ID");

            InputStream input = uc.getInputStream();
            InputStreamReader reader = new InputStreamReader(input);

            char[] buf = new char[1024];
            int chars;
            StringBuilder bldr = new StringBuilder();

            // A cancel leaves partial text, which can fail to parse and leave data null.
            // The reader, and the connection's stream with it, is closed even when a read fails.
            try {
                while ((chars =  reader.read(buf, 0, 1024)) != -1 && !isCanceled()) {
                    bldr.append(buf, 0, chars);
                }
            } finally {
                reader.close();
            }

            JSONObject obj = new JSONObject(bldr.toString());
            obj = obj.getJSONObject("data");

            data = new ImgurContentData(base, obj);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the alphanumeric run after the last "com/": for i.imgur.com/xyz12.jpg the id is xyz12,
     * since the dot ends the group, and the URL becomes the base plus image/xyz12.json. No match
     * leaves the id empty.
     */
    private String genURL() {
        String hash = "";
        Matcher m = imgurPattern.matcher(base.getUrl());
        if(m.find())
            hash = m.group(1);

        return System.getProperty(Constants.IMGUR_URL_SETTING, "https://api.imgur.com/3/") + "image/" + hash + ".json";
    }

    @Override
    public String hash() {
        return "i:" + base.getUrl();
    }

    @Override
    public void dispatch(RequestSink sink) {
    }

    @Override
    public void apply(Request request) {

    }
}
