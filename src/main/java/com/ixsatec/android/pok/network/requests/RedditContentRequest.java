/*
 * Loads one page of Reddit listing JSON and converts each post into content data. genURL builds
 * and caches the listing URL from the subreddit, sort and query arguments, and that URL also
 * serves as hash and toString, so two requests for the same listing are equal. handle fills data,
 * the after cursor and, on failure or an empty page, a user-facing error message; dispatch then
 * reports success or failure to the sink by whether error is set.
 */
package com.ixsatec.android.pok.network.requests;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixsatec.android.pok.Constants;
import com.ixsatec.android.pok.POKApp;
import com.ixsatec.android.pok.R;
import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.model.RedditContentData;
import com.ixsatec.android.pok.network.RequestSink;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedditContentRequest extends Request {
	
	private static final String TAG = "RedditContentRequest";

    /**
     * Paging cursor from the response; null on the last page or until handle parses one.
     */
    private String parsedAfter;

    private ArrayList<ContentData> data;
	private final ArrayList<String> args;

	private String error;
	private String url;

    private String groups;
    private String sort;

	/**
	 * Set once when the class loads, from the app's version name, falling back to 1.0 when the
	 * package lookup fails.
	 */
	private final static String userAgent;

	public ArrayList<ContentData> getData() {
		return data;
	}

	static {
		PackageInfo pInfo = null;
		try {
			pInfo = POKApp.getInstance().getPackageManager().getPackageInfo(POKApp.getInstance().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = "1.0";
		if(pInfo != null) {
			version = pInfo.versionName;
		}

		userAgent = String.format("android:com.ixsatec.android.pok:%s (by /u/example_dev)", version);
	}

	public RedditContentRequest(String groups, String sort, ArrayList<String> args) {
		this.args = args;
        this.groups = groups;
        this.sort = sort;
        data = new ArrayList<ContentData>();
    }
	
	public String getError() {
		return error;
	}

    /**
     * Groups pics, sort top and args [t=week, "", limit=25] give the base plus
     * r/pics/top/.json?t=week&limit=25; empty args are skipped and do not count toward choosing ?
     * or &. The result is cached in url, so later changes to args are not seen.
     */
    private String genURL() {
        if(url != null) {
            return url;
        }

        StringBuilder bldr = new StringBuilder();
        bldr.append(System.getProperty(Constants.REDDIT_URL_SETTING, "https://www.reddit.com/"));
        if(groups != null && !groups.equals("")) {
            bldr.append("r/");
            bldr.append(groups);
        }

        if(sort != null && !sort.equals("")) {
            bldr.append("/");
            bldr.append(sort);
        }

        bldr.append("/.json");

        if(args != null) {
            int cnt = 0;

            for(int i=0;i<args.size();i++) {
                if("".equals(args.get(i)))
                    continue;

                if(cnt == 0) {
                    bldr.append("?");
                }
                else {
                    bldr.append("&");
                }
                bldr.append(args.get(i));
                cnt++;
            }
        }
        url = bldr.toString();
        Log.d(TAG, url);
		return url;
    }
	
	public void handle() {
		try {
			URL u = new URL(genURL());
			URLConnection uc = u.openConnection();
			uc.setRequestProperty("User-Agent", userAgent);
			
			InputStream input = uc.getInputStream();
			InputStreamReader reader = new InputStreamReader(input);

			char[] buf = new char[1024];
			int chars;
			StringBuilder bldr = new StringBuilder();
			
			// The reader, and the connection's stream with it, is closed even when a read fails.
			try {
				while ((chars =  reader.read(buf, 0, 1024)) != -1 && !isCanceled()) {
					bldr.append(buf, 0, chars);
				}
			} finally {
				reader.close();
			}
			
			// A cancel during reading leaves nothing parsed, data empty and error null.
			if(!isCanceled()) {
				JSONObject obj = new JSONObject(bldr.toString());
				obj = obj.getJSONObject("data");

				JSONArray dataArray = obj.getJSONArray("children");
				// A missing "after" key throws JSONException and is reported as four_oh_four. On the
				// last page it is JSON null, kept as null.
				parsedAfter = obj.get("after") == JSONObject.NULL ? null : obj.getString("after");

				for(int i=0;i<dataArray.length();i++) {
					// A cancel mid-loop returns with a partial list and no error; dispatch then
					// reports nothing because canceled is set.
					if(isCanceled())
						return;

                    RedditContentData entry = new RedditContentData(dataArray.getJSONObject(i));
					// Posts that resolve to no supported content give null and are skipped, so a
					// full page can still end with no_results.
					ContentData cd = entry.attemptServiceResolution();
					if(cd != null)
						this.data.add(cd);
				}

				if(this.data.size() == 0) {
					error = POKApp.getInstance().getString(R.string.no_results);
				}
			}
		} catch (FileNotFoundException | JSONException e) {
			error = POKApp.getInstance().getString(R.string.four_oh_four);
        } catch(UnknownHostException e) {
            error = "Could not connect to the internet.";
		} catch (Exception e) {
			error = "Could not load data.";
		}
	}

    public String getAfter() {
        return parsedAfter;
    }

    @Override
	public String hash() {
        return genURL();
	}

	@Override
	public void dispatch(RequestSink sink) {
		if (!canceled) {
			if (error == null) {
				sink.onRequestSuccess(this);
			}
			else {
				sink.onRequestFailure(this);
			}
		}
	}

    @Override
    public String toString() {
        return genURL();
    }

    /**
     * True for paging requests, those with any argument containing after, so only requests for
     * further pages answer true.
     */
    @Override
    public boolean shouldBeOnBackground() {
        if(args != null) {
            for(String arg : args) {
                if(arg.contains("after"))
                    return true;
            }
        }
        return false;
    }

    @Override
    public void apply(Request request) {

    }
}
