/*
 * Base for objects that submit work to the shared ThreadedFetcher singleton and receive its
 * results. register and unregister add and remove the sink with that fetcher, and every submit and
 * pause call is forwarded to it. Subclasses override only the callbacks they need; the defaults do
 * nothing.
 */
package com.ixsatec.android.pok.network;

import com.ixsatec.android.pok.network.requests.CDSortRequest;
import com.ixsatec.android.pok.network.requests.CacheLoadRequest;
import com.ixsatec.android.pok.network.requests.FileLoadRequest;
import com.ixsatec.android.pok.network.requests.ImageRequest;
import com.ixsatec.android.pok.network.requests.RedditContentRequest;
import com.ixsatec.android.pok.network.requests.Request;
import com.ixsatec.android.pok.network.requests.SettingsDataRequest;
import com.ixsatec.android.pok.network.requests.VideoRequest;

public class RequestSink {
    public void register() {
        ThreadedFetcher.getInstance().registerSink(this);
    }
    public void unregister() {
        ThreadedFetcher.getInstance().unregisterSink(this);
    }
    public void addRequest(Request req){
        // addRequest and addBackgroundRequest go to separate fetcher entry points, addRequest and
        // addLoadNetworkRequest.
        ThreadedFetcher.getInstance().addRequest(req);
    }
    public void addBackgroundRequest(Request req) { ThreadedFetcher.getInstance().addLoadNetworkRequest(req); }

    /**
     * Tags let a whole group of queued requests be paused and later resumed by name.
     */
    public void pauseTag(String tag) {
        ThreadedFetcher.getInstance().pauseTag(tag);
    }
    public void unPauseTag(String tag) {
        ThreadedFetcher.getInstance().unPauseTag(tag);
    }

    /**
     * The callbacks are overloads, one per request type, chosen at compile time by the static type
     * of the request passed in.
     */
    public void onRequestSuccess(RedditContentRequest req) {}
    public void onRequestFailure(RedditContentRequest req) {}

    public void onRequestSuccess(ImageRequest req) {}
    public void onRequestFailure(ImageRequest req) {}

    public void onRequestSuccess(VideoRequest req) {}
    public void onRequestFailure(VideoRequest req) {}

    public void onRequestSuccess(SettingsDataRequest req) {}
    public void onRequestFailure(SettingsDataRequest req) {}

    public void onRequestSuccess(CacheLoadRequest req) {}
    public void onRequestFailure(CacheLoadRequest req) {}

    public void onRequestSuccess(FileLoadRequest req) {}
    public void onRequestFailure(FileLoadRequest req) {}

    /**
     * CDSortRequest has a success callback only; there is no failure overload.
     */
    public void onRequestSuccess(CDSortRequest req) {}
}
