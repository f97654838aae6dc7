/*
 * Pairs a subreddit name, returned as-is by getSubreddit, with a checked flag.
 */
package com.ixsatec.android.pok.model;

public class SubredditChoice {
    public boolean checked;
    public String display;

    public String getSubreddit() {
        return display;
    }
}
