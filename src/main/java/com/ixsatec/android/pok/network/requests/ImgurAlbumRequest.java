/*
 * Fetches an Imgur album's JSON and turns each listed image into content data derived from the
 * album item. handle builds the URL from the album id in the item's URL, reads the whole response,
 * and fills data, which is read through getData; dispatch notifies no sink and apply does nothing.
 * Failures are only printed, leaving data null, or partly filled when a later image fails to
 * parse.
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
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImgurAlbumRequest extends Request {

    private final static String TAG = "ImgurAlbumRequest";
    ContentData base;
    ArrayList<ContentData> data;

    private final static Pattern imgurAlbumPattern = Pattern.compile(".*a/([A-Za-z0-9]+).*",Pattern.CASE_INSENSITIVE);

    public ArrayList<ContentData> getData() {
        return data;
    }

    public ImgurAlbumRequest(ContentData cd) {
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

            // A cancel stops reading early; the partial text can then fail to parse and leave data
            // null.
            while ((chars =  reader.read(buf, 0, 1024)) != -1 && !isCanceled()) {
                bldr.append(buf, 0, chars);
            }
            reader.close();

            JSONObject obj = new JSONObject(bldr.toString());
            obj = obj.getJSONObject("data");

            JSONArray imgs = obj.getJSONArray("images");
            data = new ArrayList<ContentData>(imgs.length());

            for(int i=0;i<imgs.length();i++) {
                // Each image gets its position as a string, and items the constructor flags as
                // errors are dropped, so the kept positions can skip numbers.
                ContentData albumItem = new ImgurContentData(base, imgs.getJSONObject(i), String.valueOf(i));
                if(!albumItem.error) {
                    data.add(albumItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the id after the last "a/" in the URL, since the leading .* is greedy: for
     * imgur.com/a/Ab12 the id is Ab12, giving the base plus album/Ab12.json. No match leaves the
     * id empty; the base comes from the system property when it is set.
     */
    private String genURL() {
        String hash = "";
        Matcher m = imgurAlbumPattern.matcher(base.getUrl());
        if(m.find())
            hash = m.group(1);

        return System.getProperty(Constants.IMGUR_URL_SETTING, "https://api.imgur.com/3/") + "album/" + hash + ".json";
    }

    @Override
    public String hash() {
        return "ia:" + base.getUrl();
    }

    @Override
    public void dispatch(RequestSink sink) {
    }

    @Override
    public void apply(Request request) {

    }
}
