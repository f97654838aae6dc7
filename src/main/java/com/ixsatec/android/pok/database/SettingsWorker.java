/*
 * Stores and reads subreddit groups and the subreddit names (choices) filed under each group, in
 * two SQLite tables opened through SubredditSettingsHelper. The cursor methods return open cursors
 * that the caller must close. Each write method opens a writable database, runs its statement and
 * closes it. Choices point to their group through the gid column, so deleting a group removes its
 * choices first. generateSubredditsForGroup joins a group's choice names into one '+'-separated
 * string.
 */
package com.ixsatec.android.pok.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixsatec.android.pok.model.SubredditGroup;

public class SettingsWorker {

    private static final String[] groupProjectionAll = {
            SubredditSettingsGroup._ID,
            SubredditSettingsGroup.NAME,
            SubredditSettingsGroup.SAVE_TO
    };

    private static final String[] choicesProjectionAll = {
            SubredditSettingsChoices._ID,
            SubredditSettingsChoices.NAME,
    };

    /**
     * Ids above -1 match every group except the built-in Frontpage row, which
     * SubredditSettingsHelper inserts with id -1, so that row stays out of the editable list.
     */
    private static final String groupEditable = SubredditSettingsGroup._ID + " > -1";
    /**
     * The '?' placeholders in these clauses are filled from the selection-argument arrays passed
     * to query, update and delete.
     */
    private static final String groupIdWhere = SubredditSettingsGroup._ID + " = ?";
    private static final String choiceIdWhere = SubredditSettingsChoices._ID + " = ?";
    private static final String choiceIdWhereGroup = SubredditSettingsChoices.GROUP_ID + " = ?";

    /**
     * One helper is shared by every method, so all calls go to the same subreddits.db file.
     */
    private SQLiteOpenHelper settingsHelper;

    public SettingsWorker(Context context) {
        this.settingsHelper = new SubredditSettingsHelper(context);
    }


    /**
     * Returns every group, Frontpage included, in no set order.
     */
    public Cursor getGroupsCursor() {
        SQLiteDatabase database = settingsHelper.getReadableDatabase();
        return database.query(
                SubredditSettingsGroup.TABLE_NAME,
                groupProjectionAll,
                null,
                null,
                null,
                null,
                null);
    }

    public Cursor getEditableGroupsCursor() {
        SQLiteDatabase database = settingsHelper.getReadableDatabase();
        return database.query(
                SubredditSettingsGroup.TABLE_NAME,
                groupProjectionAll,
                groupEditable,
                null,
                null,
                null,
                null);
    }

    /**
     * Gives at most one row, because _ID is the table's primary key.
     */
    public Cursor getGroupCursor(String id) {
        SQLiteDatabase database = settingsHelper.getReadableDatabase();
        return database.query(
                SubredditSettingsGroup.TABLE_NAME,
                groupProjectionAll,
                groupIdWhere,
                new String[]{id},
                null,
                null,
                null);
    }

    /**
     * Expects id to name an existing group, since the row is read straight after moveToFirst. The
     * cursor is closed here once SubredditGroup has taken its values.
     */
    public SubredditGroup getGroup(String id) {
        Cursor c = getGroupCursor(id);
        c.moveToFirst();
        SubredditGroup group = new SubredditGroup(c);
        c.close();
        return group;
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 on failure, so the caller gets that
     * number as text, for example "-1" if the insert failed.
     */
    public String createGroup(String name, String saveTo) {
        SQLiteDatabase database = settingsHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SubredditSettingsGroup.NAME, name);
        values.put(SubredditSettingsGroup.SAVE_TO, saveTo);
        long ret = database.insert(SubredditSettingsGroup.TABLE_NAME,
                null,
                values);
        database.close();
        return Long.toString(ret);
    }

    /**
     * update returns the number of rows changed, so this gives "1" when the id matched a group and
     * "0" when it did not.
     */
    public String updateGroup(String id, String name, String saveTo) {
        SQLiteDatabase database = settingsHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SubredditSettingsGroup.NAME, name);
        values.put(SubredditSettingsGroup.SAVE_TO, saveTo);
        long ret = database.update(SubredditSettingsGroup.TABLE_NAME,
                values,
                groupIdWhere,
                new String[]{id});
        database.close();
        return Long.toString(ret);
    }

    /**
     * The schema declares no foreign keys, so choices are not removed automatically; they are
     * deleted before their group so that none is left pointing to a removed gid.
     */
    public void deleteGroup(String id) {
        SQLiteDatabase database = settingsHelper.getWritableDatabase();
        database.delete(SubredditSettingsChoices.TABLE_NAME,
                choiceIdWhereGroup,
                new String[]{id});
        database.delete(SubredditSettingsGroup.TABLE_NAME,
                groupIdWhere,
                new String[]{id});
        database.close();
    }


    /**
     * Sorted by name, unlike generateSubredditsForGroup, which reads the same rows with no
     * ordering.
     */
    public Cursor getChoicesCursor(String gid) {
        SQLiteDatabase database = settingsHelper.getReadableDatabase();
        return database.query(
                SubredditSettingsChoices.TABLE_NAME,
                choicesProjectionAll,
                choiceIdWhereGroup,
                new String[]{gid},
                null,
                null,
                SubredditSettingsChoices.NAME);
    }

    public Cursor getChoiceCursor(String cid) {
        SQLiteDatabase database = settingsHelper.getReadableDatabase();
        return database.query(
                SubredditSettingsChoices.TABLE_NAME,
                choicesProjectionAll,
                choiceIdWhere,
                new String[]{cid},
                null,
                null,
                null);
    }

    /**
     * Expects an existing choice id; the NAME column is looked up by name on the single returned
     * row.
     */
    public String getChoiceName(String cid) {
        Cursor c = getChoiceCursor(cid);
        c.moveToFirst();
        String ret = c.getString(c.getColumnIndex(SubredditSettingsChoices.NAME));
        c.close();
        return ret;
    }

    /**
     * gid arrives as text but lands in an INTEGER column, where SQLite's type affinity stores
     * numeric text as an integer. This keeps matches against the gid = ? clause working.
     */
    public String createChoice(String name, String gid) {
        SQLiteDatabase database = settingsHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SubredditSettingsChoices.NAME, name);
        values.put(SubredditSettingsChoices.GROUP_ID, gid);
        long ret = database.insert(
                SubredditSettingsChoices.TABLE_NAME,
                null,
                values);
        database.close();
        return Long.toString(ret);
    }

    public void deleteChoice(String id) {
        SQLiteDatabase database = settingsHelper.getWritableDatabase();
        database.delete(SubredditSettingsChoices.TABLE_NAME,
                choiceIdWhere,
                new String[]{id});
        database.close();
    }

    /**
     * Example: a group whose choices are pics and aww gives "pics+aww"; a group with no choices
     * gives "".
     */
    public String generateSubredditsForGroup(String id) {
        StringBuilder sb = new StringBuilder();
        SQLiteDatabase database = settingsHelper.getReadableDatabase();
        Cursor cur = database.query(SubredditSettingsChoices.TABLE_NAME,
                choicesProjectionAll,
                choiceIdWhereGroup,
                new String[]{id},
                null,
                null,
                null);
        while (cur.moveToNext()) {
            // isFirst is true only on the first row, so a '+' goes before every name except the
            // first and the string never starts or ends with a separator.
            if (!cur.isFirst()) {
                sb.append("+");
            }
            sb.append(cur.getString(cur.getColumnIndex(SubredditSettingsChoices.NAME)));
        }
        cur.close();
        cur.deactivate();
        database.close();
        return sb.toString();
    }
}
