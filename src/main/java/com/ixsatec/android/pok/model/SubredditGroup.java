package com.ixsatec.android.pok.model;

import android.database.Cursor;

import com.ixsatec.android.pok.database.SubredditSettingsGroup;

/**
 * One row of settings_groups, read from a cursor that stands on it. id is the _id as a string,
 * the form SettingsWorker takes.
 */
public class SubredditGroup {
    public String id;
    public String name;
    public String saveTo;

    public SubredditGroup(Cursor c) {
        id = c.getString(c.getColumnIndex(SubredditSettingsGroup._ID));
        name = c.getString(c.getColumnIndex(SubredditSettingsGroup.NAME));
        saveTo = c.getString(c.getColumnIndex(SubredditSettingsGroup.SAVE_TO));
    }
}
