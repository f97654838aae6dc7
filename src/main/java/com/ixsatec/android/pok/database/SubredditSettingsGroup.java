/*
 * Table and column names for the groups table, where each row holds a group's name and its save_to
 * value.
 */
package com.ixsatec.android.pok.database;

import android.provider.BaseColumns;

public class SubredditSettingsGroup implements BaseColumns {

    public static final String TABLE_NAME = "settings_groups";
    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String SAVE_TO = "save_to";
}
