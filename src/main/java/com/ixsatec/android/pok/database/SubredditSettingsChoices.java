/*
 * Table and column names for the choices table, where each row ties one subreddit name to a group
 * through gid.
 */
package com.ixsatec.android.pok.database;

import android.provider.BaseColumns;

public class SubredditSettingsChoices implements BaseColumns {

    public static final String TABLE_NAME = "settings_choices";
    public static final String _ID = "_id";
    public static final String GROUP_ID = "gid";
    public static final String NAME = "name";
}
