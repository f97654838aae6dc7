package com.ixsatec.android.pok.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatec.android.pok.database.SubredditSettingsGroup;

/**
 * Drawer rows over the groups cursor: each row shows the group's name, and its row id is the
 * group's _id.
 */
public class GroupAdapter extends CursorAdapter {

    public GroupAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1))
                .setText(cursor.getString(cursor.getColumnIndex(SubredditSettingsGroup.NAME)));
    }
}
