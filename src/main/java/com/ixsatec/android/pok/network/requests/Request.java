/*
 * Base for the app's network and data requests: handle does the work, dispatch reports the result
 * to a sink, and hash identifies a request, so two with equal hashes count as equal and apply can
 * pass one's settings onto the other. Subclasses define all four; cancel sets a flag their loops
 * poll.
 */
package com.ixsatec.android.pok.network.requests;

import com.ixsatec.android.pok.network.RequestSink;

public abstract class Request {

    @Override
	public boolean equals(Object r) {

        if(!(r instanceof Request))
            return false;

		return this.hash().equals(((Request)r).hash());
	}

	public abstract String hash();
	public abstract void handle();
	public abstract void apply(Request request);

	public boolean canBeApplied() {
		return true;
	}

	public boolean shouldBeOnBackground() {
		return false;
	}

	public abstract void dispatch(RequestSink sink);

    /**
     * Set only by cancel() and never reset. Volatile, so a worker's loop sees a cancel from the
     * UI thread.
     */
    protected volatile boolean canceled = false;

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }

    private String tag;

    /**
     * Returns this so the label can be set while a request is built.
     */
    public Request setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getTag() {
        return tag;
    }
}
