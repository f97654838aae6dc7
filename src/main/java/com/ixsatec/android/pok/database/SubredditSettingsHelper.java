/*
 * Creates and versions the SQLite file subreddits.db, which holds the group and choice tables. On
 * a fresh install onCreate builds both tables and seeds the Frontpage group. An upgrade from
 * version 1 only adds that seed row, because the tables exist already.
 */
package com.ixsatec.android.pok.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SubredditSettingsHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database the next time it
     * opens.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String GROUP_TABLE_CREATE =
            "CREATE TABLE " + SubredditSettingsGroup.TABLE_NAME + " (" +
                    SubredditSettingsGroup._ID + " INTEGER PRIMARY KEY," +
                    SubredditSettingsGroup.NAME + " TEXT," +
                    SubredditSettingsGroup.SAVE_TO + " TEXT);";

    private static final String CHOICES_TABLE_CREATE =
            "CREATE TABLE " + SubredditSettingsChoices.TABLE_NAME + " (" +
                    SubredditSettingsChoices._ID + " INTEGER PRIMARY KEY, " +
                    SubredditSettingsChoices.GROUP_ID + " INTEGER, " +
                    SubredditSettingsChoices.NAME + " TEXT);";

    /**
     * The fixed id -1 keeps this row apart from inserted groups. SettingsWorker's editable filter
     * relies on this id to hide the row.
     */
    private static final String INSERT_FRONTPAGE =
        "INSERT INTO " + SubredditSettingsGroup.TABLE_NAME + "(" +
                SubredditSettingsGroup._ID + ", " +
                SubredditSettingsGroup.NAME + ", " +
                SubredditSettingsGroup.SAVE_TO + ") VALUES (-1, 'Frontpage', 'download');";


    public SubredditSettingsHelper(Context context) {
        super(context, "subreddits.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(GROUP_TABLE_CREATE);
        db.execSQL(CHOICES_TABLE_CREATE);
        db.execSQL(INSERT_FRONTPAGE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version-1 database gets the Frontpage row here; a database created at version 2
        // already got it in onCreate.
        if (oldVersion == 1) {
            db.execSQL(INSERT_FRONTPAGE);
        }
    }
}
