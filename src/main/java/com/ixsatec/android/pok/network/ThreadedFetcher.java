/*
 * Runs Request objects on worker threads and delivers each finished request to registered sinks.
 * One foreground worker takes the newest entry of the direct queue, three background workers take
 * the oldest entry of the network queue, and each queue list is also the monitor its workers wait
 * on. After handle, a result whose tag is paused is held until unPauseTag, and any other is posted
 * to uiHandler, whose runnable calls dispatchRequest. mCurrentlyFetching tracks running requests,
 * so addRequest can merge into them and cancelPending can cancel them. Workers run only after
 * start, which getInstance calls.
 */
package com.ixsatec.android.pok.network;

import android.os.Handler;
import android.util.Log;

import com.ixsatec.android.pok.network.requests.Request;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ThreadedFetcher {
    /**
     * Built and started lazily by getInstance; the constructor is public, so other fetchers can
     * also exist.
     */
    private static ThreadedFetcher instance;
    private static String TAG = "ThreadedFetcher";

    static int max_foreground_request_count = 100;
    static int max_background_request_count = 100;

    /**
     * Foreground queue: addRequest appends, and the single ForegroundSlave takes from the tail, so
     * the newest request runs first.
     */
    private List<Request> mLoadDirectRequests = new LinkedList<Request>();
    private List<Request> mLoadDiskRequests = new LinkedList<Request>();

    /**
     * Background queue: the three BackgroundSlave threads take from the head; addRequest inserts
     * at the head and addLoadNetworkRequest appends at the tail.
     */
    private List<Request> mLoadNetworkRequests = new LinkedList<Request>();
    /**
     * Requests from being taken off a queue until their result is posted or held; guarded by its
     * own monitor.
     */
    private List<Request> mCurrentlyFetching = new ArrayList<Request>(4);

    /**
     * Maps a paused tag to the results held for it, in the order they finished; a key being
     * present is what marks the tag as paused.
     */
    private HashMap<String, List<Request>> paused = new HashMap<String, List<Request>>(3);

    private boolean m_stop = false;
    /**
     * Created on the thread that builds the fetcher, so posted results run on that thread's
     * looper.
     */
    private Handler uiHandler = new Handler();

    /**
     * Soft references let a sink be reclaimed without unregistering; cleared entries are pruned in
     * unregisterSink and dispatchRequest.
     */
    private ArrayList<SoftReference<RequestSink>> listeners = new ArrayList<SoftReference<RequestSink>>();
    private ArrayList<Thread> threads = new ArrayList<Thread>(6);

    public ThreadedFetcher() {
        createThreads();
    }

    /**
     * Removing first keeps a sink from being listed, and so notified, twice.
     */
    public void registerSink(RequestSink rl) {
        unregisterSink(rl);
        listeners.add(new SoftReference<RequestSink>(rl));
    }

    public void unregisterSink(RequestSink rl) {
        Iterator<SoftReference<RequestSink>> iter = listeners.iterator();
        while (iter.hasNext()) {
            final SoftReference<RequestSink> ref = iter.next();
            if (ref.get() == null) {
                iter.remove();
            }
            else if (ref.get() == rl) {
                iter.remove();
            }
        }
    }

    /**
     * Pausing a tag that is already paused keeps the results already held for it.
     */
    public void pauseTag(String tag) {
        synchronized (paused) {
            if (!paused.containsKey(tag)) {
                Log.d(TAG, "Pausing " + tag);
                paused.put(tag, new LinkedList<Request>());
            }
        }
    }

    /**
     * Held results are dispatched in holding order, directly on the calling thread rather than
     * posted through uiHandler.
     */
    public void unPauseTag(String tag) {
        synchronized (paused) {
            if (paused.containsKey(tag)) {
                Log.d(TAG, "Resuming " + tag);
                for (Request r : paused.remove(tag)) {
                    dispatchRequest(r);
                }
            }
        }
    }

    /**
     * Drops the held results without dispatching them and ends the pause.
     */
    public void removeTag(String tag) {
        synchronized (paused) {
            if (paused.containsKey(tag)) {
                paused.remove(tag);
            }
        }
    }

    /**
     * Lazily builds the shared fetcher and starts its workers on first use.
     */
    public static ThreadedFetcher getInstance() {
        if (instance == null) {
            instance = new ThreadedFetcher();
            instance.start();
        }
        return instance;
    }

    /**
     * Empties both queues and calls cancel on each running request; a request reacts only if its
     * handle checks isCanceled. Held results are left as they are.
     */
    public void cancelPending() {
        synchronized (mLoadNetworkRequests) {
            mLoadNetworkRequests.clear();
        }
        synchronized (mLoadDirectRequests) {
            mLoadDirectRequests.clear();
        }
        synchronized (mCurrentlyFetching) {
            Iterator<Request> iter = mCurrentlyFetching.iterator();
            while (iter.hasNext()) {
                iter.next().cancel();
            }
        }
    }

    /**
     * A request that can be applied and equals a running one is merged into it through apply and
     * is not queued. Otherwise it is requeued: background requests go to the head of the network
     * queue, ahead of older queued network work, and the rest go to the tail of the direct queue.
     * Example: foreground A then B gives [A, B], and the worker takes B first.
     */
    public void addRequest(Request req) {
        if (req.canBeApplied()) {
            synchronized (mCurrentlyFetching) {
                int fetching = mCurrentlyFetching.indexOf(req);
                if (fetching >= 0) {
                    mCurrentlyFetching.get(fetching).apply(req);
                    return;
                }
            }
        }

        // Locks are taken direct, then network; other code holding both must keep this order to
        // avoid deadlock.
        synchronized (mLoadDirectRequests) {
            // Any queued copy is dropped from both queues, whichever one the request now goes to,
            // so it never sits in both.
            mLoadDirectRequests.remove(req);
            synchronized (mLoadNetworkRequests) {
                if (req.shouldBeOnBackground()) {
                    mLoadNetworkRequests.remove(req);
                    mLoadNetworkRequests.add(0, req);
                    mLoadNetworkRequests.notify();
                }
                else {
                    mLoadNetworkRequests.remove(req);
                    mLoadDirectRequests.add(req);
                    mLoadDirectRequests.notify();
                }
            }
        }
    }

    /**
     * Appends to the tail of the network queue, so the request waits behind everything already
     * queued, unlike addRequest's head insert; an equal queued copy is moved to the tail.
     */
    public void addLoadNetworkRequest(Request req) {
        synchronized (mCurrentlyFetching) {
            // Only a request with no view to fill is dropped when an equal one is running; one
            // with a view still runs, since the running one would not fill that view.
            if (!req.canBeApplied() && mCurrentlyFetching.contains(req)) {
                return;
            }
        }
        synchronized (mLoadNetworkRequests) {
            mLoadNetworkRequests.remove(req);
            mLoadNetworkRequests.add(req);
            mLoadNetworkRequests.notify();
        }
    }

    /**
     * One foreground worker and three background workers; each id is the worker's index in
     * threads.
     */
    private void createThreads() {
        for (int i = 0; i < 1; i++) {
            threads.add(new ForegroundSlave(threads.size()));
        }
        for (int i = 0; i < 3; i++) {
            threads.add(new BackgroundSlave(threads.size()));
        }
    }

    /**
     * Calls dispatch on the request once per live sink, in registration order, and prunes cleared
     * references.
     */
    private void dispatchRequest(Request r) {
        Iterator<SoftReference<RequestSink>> iter = listeners.iterator();
        while (iter.hasNext()) {
            final SoftReference<RequestSink> ref = iter.next();
            if (ref.get() != null) {
                r.dispatch(ref.get());
            }
            else {
                iter.remove();
            }
        }
    }

    /**
     * Returns true when the result was held for a paused tag, and the worker then skips posting
     * it.
     */
    private boolean checkPaused(Request r) {
        // Under the same lock as pauseTag and unPauseTag, so a request is never added to a list
        // that unPauseTag has already dispatched.
        synchronized (paused) {
            if (r.getTag() != null) {
                List<Request> l = paused.get(r.getTag());
                if (l != null) {
                    Log.d(TAG, "Holding " + r.getClass().getSimpleName() + " for " + r.getTag());
                    l.add(r);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Replaces the worker list with fresh threads, since a Thread can be started only once, so
     * start can follow stop. The notifies wake a worker that may already be waiting.
     */
    public void start() {
        m_stop = false;
        threads.clear();
        createThreads();
        for (Thread t : threads) {
            t.start();
        }
        synchronized (mLoadDirectRequests) {
            mLoadDirectRequests.notify();
        }
        synchronized (mLoadNetworkRequests) {
            mLoadNetworkRequests.notify();
        }
    }

    /**
     * A worker finishes the request it is running before it sees the flag; queued requests stay in
     * their queues.
     */
    public void stop() {
        if (!m_stop) {
            m_stop = true;
            synchronized (mLoadDirectRequests) {
                // Every waiting worker is woken, so each one sees m_stop and leaves its loop.
                mLoadDirectRequests.notifyAll();
            }
            synchronized (mLoadNetworkRequests) {
                mLoadNetworkRequests.notifyAll();
            }
        }
    }

    /**
     * Priority 4 is one below Thread.NORM_PRIORITY, above the background workers.
     */
    private class ForegroundSlave extends Thread {
        private int mId;

        public ForegroundSlave(int id) {
            mId = id;
            setPriority(4);
        }

        @Override
        public void run() {
            // After a wait the loop checks m_stop and the queue again instead of taking an entry
            // at once, so a wake-up with nothing queued, or one from stop, does no harm.
            while (!m_stop) {
                Request r = null;
                synchronized (mLoadDirectRequests) {
                    if (mLoadDirectRequests.size() == 0) {
                        try {
                            mLoadDirectRequests.wait();
                        }
                        catch (InterruptedException e) {
                        }
                    }
                    else {
                        r = mLoadDirectRequests.remove(mLoadDirectRequests.size() - 1);
                    }
                }
                if (r != null) {
                    synchronized (mCurrentlyFetching) {
                        // Listed as running before handle, so an addRequest that arrives meanwhile
                        // can merge into it.
                        mCurrentlyFetching.add(r);
                    }
                    r.handle();
                    if (!checkPaused(r)) {
                        uiHandler.post(new RequestPost(r));
                    }
                    // Until this removal, an equal request that can be applied and is passed to
                    // addRequest is merged here instead of queued.
                    synchronized (mCurrentlyFetching) {
                        mCurrentlyFetching.remove(r);
                    }
                }
            }
        }
    }

    /**
     * Lowest priority; three of these share the network queue, each taking from the head.
     */
    private class BackgroundSlave extends Thread {
        private int mId;

        public BackgroundSlave(int id) {
            mId = id;
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            while (!m_stop) {
                Request r = null;
                synchronized (mLoadNetworkRequests) {
                    if (mLoadNetworkRequests.size() == 0) {
                        try {
                            mLoadNetworkRequests.wait();
                        }
                        catch (InterruptedException e) {
                        }
                    }
                    else {
                        r = mLoadNetworkRequests.remove(0);
                    }
                }
                if (r != null) {
                    synchronized (mCurrentlyFetching) {
                        mCurrentlyFetching.add(r);
                    }
                    r.handle();
                    if (!checkPaused(r)) {
                        uiHandler.post(new RequestPost(r));
                    }
                    synchronized (mCurrentlyFetching) {
                        mCurrentlyFetching.remove(r);
                    }
                }
            }
        }

    }

    /**
     * Runs on uiHandler's thread and hands the finished request to the sinks.
     */
    private class RequestPost implements Runnable {
        Request r;

        public RequestPost(Request request) {
            this.r = request;
        }

        @Override
        public void run() {
            dispatchRequest(r);
        }
    }

}
