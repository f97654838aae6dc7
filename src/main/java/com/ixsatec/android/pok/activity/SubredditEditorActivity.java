/*
 * Editor for groups and the subreddits in each group, with all data going through SettingsWorker.
 * Picking a group in the spinner sets currentGroupId and reloads the subreddit list. Long-pressing
 * a subreddit or choosing a menu action records the target and opens a managed dialog, and that
 * dialog's confirm button deletes the target through the worker. Adding a subreddit and both kinds
 * of deletion set RESULT_DIRTY as the activity result.
 */
package com.ixsatec.android.pok.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.ixsatec.android.pok.Constants;
import com.ixsatec.android.pok.R;
import com.ixsatec.android.pok.database.SettingsWorker;
import com.ixsatec.android.pok.dialogs.GroupPromptDialog;

public class SubredditEditorActivity extends ActionBarActivity implements
  AdapterView.OnItemSelectedListener,
  AdapterView.OnItemLongClickListener,
  GroupPromptDialog.GroupAddListener,
  View.OnClickListener {

  private Spinner groupChooser;
  private ListView subreddits;
  private SettingsWorker worker;
  private EditText subredditEditText;

  /**
   * Row ids of the selected group and of the long-pressed subreddit, kept as strings for the
   * worker calls; the names beside them fill the delete confirmation messages.
   */
  private String currentGroupId;
  private String currentSubredditId;

  private String currentGroupName;
  private String currentSubredditName;

  /**
   * A static mode launcher for this activity
   * @param parent A parent activity
   * @param requestCode This will be reported back in an onActivityResult call
   */

  public static void Start(Activity parent, int requestCode) {
    Intent i = new Intent(parent, SubredditEditorActivity.class);
    parent.startActivityForResult(i, requestCode);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_edit_subreddit);
    groupChooser = (Spinner) findViewById(R.id.group_chooser);
    subreddits = (ListView) findViewById(R.id.subreddits);
    worker = new SettingsWorker(SubredditEditorActivity.this);

    /* Setup items */
    groupChooser.setOnItemSelectedListener(this);
    // The adapter is set before setSelection(0) below, and the spinner's first selection triggers
    // onItemSelected to load that group's subreddits.
    refreshGroupList();

    subreddits.setOnItemLongClickListener(this);

    groupChooser.setSelection(0);

    findViewById(R.id.add_subreddit).setOnClickListener(this);
    findViewById(R.id.add_group).setOnClickListener(this);

    subredditEditText = (EditText) findViewById(R.id.subreddit_edit);
  }


  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
    // The adapter row id l is taken as the group id; the name is looked up now so the delete
    // dialog can show it.
    currentGroupId = Long.toString(l);
    currentGroupName = worker.getGroup(currentGroupId).name;
    refreshSubredditList();
  }

  private void refreshSubredditList() {
    Cursor subredditsCursor = worker.getChoicesCursor(currentGroupId);
    // startManagingCursor ties the cursor to the activity lifecycle; each refresh makes a new
    // cursor and a new adapter.
    startManagingCursor(subredditsCursor);

    String[] from = new String[]{"name"};
    int[] to = new int[]{android.R.id.text1};
    SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
      android.R.layout.simple_list_item_1,
      subredditsCursor,
      from, to);

    subreddits.setAdapter(adapter);
  }

  private void refreshGroupList() {
    Cursor c = worker.getEditableGroupsCursor();
    startManagingCursor(c);

    String[] from = new String[]{"name"};
    int[] to = new int[]{android.R.id.text1};
    SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
      android.R.layout.simple_spinner_item,
      c,
      from,
      to);

    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    groupChooser.setAdapter(adapter);
  }




  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
    // Only records the target and opens the confirmation, since deletion happens in
    // SubredditDeleteListener; returning true consumes the long press.
    currentSubredditId = Long.toString(l);
    currentSubredditName = worker.getChoiceName(currentSubredditId);
    showDialog(Constants.DIALOG_CONFIRM_DEL_SUBREDDIT);

    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.subreddit_edit, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      // The add_subreddit id appears both as this menu item, which opens a dialog, and as a button
      // handled in onClick, which adds straight from the text field.
      case R.id.add_subreddit:
        showDialog(Constants.DIALOG_ADD_SUBREDDIT);
        break;
      case R.id.remove_group:
        showDialog(Constants.DIALOG_CONFIRM_DEL_GROUP);
        break;
      case R.id.edit_group:
        showDialog(Constants.DIALOG_EDIT_GROUP);
        break;
    }

    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder b;
    Dialog d = null;

    switch (id) {
      case Constants.DIALOG_EDIT_GROUP:
      case Constants.DIALOG_ADD_GROUP:
        // One GroupPromptDialog class serves both add and edit; for edit, onPrepareDialog points
        // it at the current group.
        d = new GroupPromptDialog(this, this);
        break;
      case Constants.DIALOG_CONFIRM_DEL_GROUP:
        b = new AlertDialog.Builder(this);
        b.setPositiveButton(R.string.yes, null);
        b.setNegativeButton(R.string.no, null);
        b.setTitle(R.string.delete_group);
        // The empty message and null listener are placeholders: a managed dialog is built once per
        // id and reused, so onPrepareDialog fills in the real text and the positive listener.
        b.setMessage("");
        d = b.create();
        break;
      case Constants.DIALOG_CONFIRM_DEL_SUBREDDIT:
        b = new AlertDialog.Builder(this);
        b.setPositiveButton(R.string.yes, null);
        b.setNegativeButton(R.string.no, null);
        b.setTitle(R.string.delete_subreddit);
        b.setMessage("");
        d = b.create();
        break;
    }

    return d;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
      case Constants.DIALOG_EDIT_GROUP:
        ((GroupPromptDialog) dialog).setGroup(currentGroupId);
        break;
      case Constants.DIALOG_CONFIRM_DEL_GROUP:
        ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new GroupDeleteListener(currentGroupId));
        ((AlertDialog) dialog).setMessage(getString(R.string.really_delete, currentGroupName));
        break;
      case Constants.DIALOG_CONFIRM_DEL_SUBREDDIT:
        ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new SubredditDeleteListener(currentSubredditId));
        ((AlertDialog) dialog).setMessage(getString(R.string.really_delete, currentSubredditName));
        break;
    }
  }


  @Override
  public void groupAdded(String newGroup) {
    refreshGroupList();
    // Selects the last row of the refreshed list; if the selection changes, onItemSelected updates
    // currentGroupId and reloads the subreddits.
    groupChooser.setSelection(groupChooser.getAdapter().getCount() - 1);
  }


  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.add_group:
        showDialog(Constants.DIALOG_ADD_GROUP);
        break;
      case R.id.add_subreddit:
        // Empty input is ignored; the new subreddit goes into currentGroupId, then the field is
        // cleared and the list is reloaded from the database.
        if (subredditEditText.getText().length() > 0) {
          worker.createChoice(subredditEditText.getText().toString(), currentGroupId);
          subredditEditText.getText().clear();
          refreshSubredditList();
          // The launching activity receives this code through onActivityResult.
          setResult(Constants.RESULT_DIRTY);
        }
        break;
    }
  }

  /**
   * Confirm-button handler bound to one group id: deletes it, rebuilds the spinner and marks the
   * result dirty.
   */
  private class GroupDeleteListener implements DialogInterface.OnClickListener {
    private String group;

    public GroupDeleteListener(String group) {
      this.group = group;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
      worker.deleteGroup(group);
      refreshGroupList();
      setResult(Constants.RESULT_DIRTY);
    }
  }

  /**
   * Same pattern for a single subreddit id, reloading only the current group's subreddit list.
   */
  private class SubredditDeleteListener implements DialogInterface.OnClickListener {
    private String subreddit;

    public SubredditDeleteListener(String subreddit) {
      this.subreddit = subreddit;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
      worker.deleteChoice(subreddit);
      refreshSubredditList();
      setResult(Constants.RESULT_DIRTY);
    }
  }
}
