/*
 * Shows a dialog for adding or editing a subreddit group, with fields for its name and its save-to
 * value. Without setGroup it creates a new group. After setGroup it loads that group, retitles the
 * dialog, and saving updates the group instead. The string that SettingsWorker returns is passed
 * to GroupAddListener before the dialog closes.
 */
package com.ixsatec.android.pok.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsatec.android.pok.R;
import com.ixsatec.android.pok.database.SettingsWorker;
import com.ixsatec.android.pok.model.SubredditGroup;

public class GroupPromptDialog extends Dialog implements View.OnClickListener {

    private SettingsWorker worker;
    private EditText name;
    private TextView saveTo;
    private GroupAddListener listener;
    /**
     * Null means add mode; setGroup fills it to switch the dialog to edit mode.
     */
    private SubredditGroup group;

    public interface GroupAddListener {
        public void groupAdded(String gid);
    }

    public GroupPromptDialog(Context context, GroupAddListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The worker and the views are only set up here, so setGroup works only after Dialog has
        // run onCreate, which happens when the dialog is first created or shown.
        worker = new SettingsWorker(getContext());
        setTitle(R.string.add_group);
        setContentView(R.layout.group_prompt);
        name = (EditText) findViewById(R.id.group_name_edit);
        saveTo = (EditText) findViewById(R.id.save_to_edit);
        saveTo.setHint("download");
        findViewById(R.id.save).setOnClickListener(this);
    }

    public void setGroup(String group) {
        this.group = worker.getGroup(group);
        name.setText(this.group.name);
        saveTo.setText(this.group.saveTo);
        setTitle(R.string.edit_group);
    }

    @Override
    public void onClick(View v) {
        // An empty name saves nothing and skips the listener, but the dialog still closes. An
        // empty save-to falls back to "download", the same value shown as the hint.
        if (name.getText().length() > 0) {
            String ret;
            if (group != null) {
                ret = worker.updateGroup(
                        group.id,
                        name.getText().toString(),
                        saveTo.getText().length() > 0 ?
                                saveTo.getText().toString() : "download");
            } else {
                ret = worker.createGroup(
                        name.getText().toString(),
                        saveTo.getText().length() > 0 ?
                                saveTo.getText().toString() : "download");
            }
            // Receives createGroup's new row id in add mode, or updateGroup's result string in
            // edit mode.
            listener.groupAdded(ret);
        }
        dismiss();
    }
}
