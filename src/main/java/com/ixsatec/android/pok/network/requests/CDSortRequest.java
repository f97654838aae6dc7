/*
 * Sorts a shared ContentData list in place on a worker thread, then reports success to each sink.
 * The sort holds the list's monitor, so code that locks the same list never sees it half sorted.
 * canBeApplied is false, so addRequest never merges this request into a running one.
 */
package com.ixsatec.android.pok.network.requests;

import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.network.RequestSink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CDSortRequest extends Request {
    private ArrayList<ContentData> pictureList;
    private int sort;

    public CDSortRequest(ArrayList<ContentData> pl, int which) {
        this.pictureList = pl;
        this.sort = which;
    }

    @Override
    public void handle() {
        synchronized (pictureList) {
            // 0 sorts by age, 1 by name, anything else by size
            Comparator comparator;
            if (sort == 0) {
                comparator = new AgeComp();
            }
            else if (sort == 1) {
                comparator = new NameComp();
            }
            else {
                comparator = new SizeComp();
            }
            Collections.sort(pictureList, comparator);
        }
    }

    @Override
    public boolean canBeApplied() {
        return false;
    }

    @Override
    public String hash() {
        return this.toString();
    }

    @Override
    public void dispatch(RequestSink rs) {
        rs.onRequestSuccess(this);
    }

    @Override
    public void apply(Request r) {
        // no-op
    }

    private class NameComp implements Comparator<ContentData> {

        @Override
        public int compare(ContentData lhs, ContentData rhs) {
            // Ascending by raw's natural order.
            return lhs.raw.compareTo(rhs.raw);
        }

    }

    private class AgeComp implements Comparator<ContentData> {

        @Override
        public int compare(ContentData lhs, ContentData rhs) {
            // Newest first. Comparing the values, instead of subtracting them, avoids overflow
            // when a long difference is turned into an int.
            return (lhs.raw.lastModified() > rhs.raw.lastModified()) ? -1 : (lhs.raw.lastModified() == rhs.raw.lastModified()) ? 0 : 1;
        }
    }

    private class SizeComp implements Comparator<ContentData> {

        @Override
        public int compare(ContentData lhs, ContentData rhs) {
            // Largest first, with the same compare pattern as AgeComp.
            return (lhs.raw.length() > rhs.raw.length()) ? -1 : (lhs.raw.length() == rhs.raw.length()) ? 0 : 1;
        }

    }

}
