/*
 * Tests SubredditEditorActivity. Groups and choices are seeded directly through SettingsWorker,
 * and the lists are read back from the editor's cursor adapters. Confirmations go through the
 * latest AlertDialog's positive button. The first test also follows RESULT_DIRTY from the editor
 * back to the main screen's reload, delivering it between pause and resume as a device would. The
 * second test adds, edits and deletes a group, and prepares the edit dialog by hand to match a
 * device's order of calls.
 */
package com.ixsatec.android.pok;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixsatec.android.pok.activity.SubredditEditorActivity;
import com.ixsatec.android.pok.database.SettingsWorker;
import com.ixsatec.android.pok.dialogs.GroupPromptDialog;
import com.ixsatec.android.pok.model.SubredditGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The group and subreddit editor. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest extends AppHarness {

    /**
     * Reads column 1 of the cursor row at each adapter position, the column these tests compare as
     * the name.
     */
    private static List<String> names(android.widget.Adapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Cursor) adapter.getItem(i)).getString(1));
        }
        return names;
    }

    /**
     * Clicks the positive button of the newest dialog, then idles so that its posted work runs
     * before the caller checks anything.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Types the name and taps add, the same path a user takes.
     */
    private static void addSubreddit(SubredditEditorActivity editor, String name) {
        ((EditText) editor.findViewById(R.id.subreddit_edit)).setText(name);
        editor.findViewById(R.id.add_subreddit).performClick();
    }

    @Test
    public void editingSubredditsMakesTheMainScreenReload() {
        // createGroup returns the new group's id as a string, which createChoice takes to put
        // "pics" in that group.
        SettingsWorker worker = new SettingsWorker(RuntimeEnvironment.getApplication());
        String animals = worker.createGroup("Animals", "animals");
        worker.createChoice("pics", animals);
        POKActivity activity = launchImported();
        // With only pics chosen, the first page has 25 items.
        waitUntil("pics", () -> loader(activity).size() == 25);

        shadowOf(activity).clickMenuItem(R.id.settings);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The main screen asked for the editor with request code 2, and receiveResult below
        // answers that same request.
        assertEquals(2, request.requestCode);
        SubredditEditorActivity editor = Robolectric.buildActivity(SubredditEditorActivity.class, request.intent).setup().get();
        idle();
        Spinner groups = (Spinner) editor.findViewById(R.id.group_chooser);
        ListView subreddits = (ListView) editor.findViewById(R.id.subreddits);
        assertEquals(List.of("Animals"), names(groups.getAdapter()));

        // An empty name adds nothing, so the result code stays RESULT_CANCELED.
        addSubreddit(editor, "");
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        addSubreddit(editor, "aww");
        // The new "aww" is listed before "pics".
        assertEquals(List.of("aww", "pics"), names(subreddits.getAdapter()));
        assertEquals(Constants.RESULT_DIRTY, shadowOf(editor).getResultCode());

        // The result arrives between pause and resume, as on a device; by resume the loader has
        // been cleared, so its size reads 0 before any fetch returns.
        controller.pause();
        shadowOf(activity).receiveResult(request.intent, Constants.RESULT_DIRTY, null);
        controller.resume();
        assertEquals(0, loader(activity).size());
        // pics and aww together give 24 items, led by "Sleepy orange cat".
        waitUntil("pics and aww", () -> loader(activity).size() == 24 && titles(activity).get(0).equals("Sleepy orange cat"));

        // A deletion alone makes the main screen reload too
        editor = Robolectric.buildActivity(SubredditEditorActivity.class, request.intent).setup().get();
        // A new editor on the same intent: no addition is made, so only the deletion can set
        // RESULT_DIRTY.
        subreddits = (ListView) editor.findViewById(R.id.subreddits);
        // A long click at position 1, which holds "pics", asks to delete it, and yes() confirms.
        subreddits.getOnItemLongClickListener().onItemLongClick(subreddits, null, 1, subreddits.getAdapter().getItemId(1));
        yes();
        assertEquals(List.of("aww"), names(subreddits.getAdapter()));
        assertEquals(Constants.RESULT_DIRTY, shadowOf(editor).getResultCode());
    }

    @Test
    public void groupsAreAddedEditedAndDeletedWithTheirSubreddits() {
        SettingsWorker worker = new SettingsWorker(RuntimeEnvironment.getApplication());
        String fish = worker.createGroup("Fish", "fish");
        worker.createChoice("aquariums", fish);
        // This controller is a local one and is not the harness's field, so closeScreens never
        // sees it and it is destroyed by hand at the end.
        ActivityController<SubredditEditorActivity> controller =
                Robolectric.buildActivity(SubredditEditorActivity.class).setup();
        SubredditEditorActivity editor = controller.get();
        Spinner groups = (Spinner) editor.findViewById(R.id.group_chooser);

        editor.findViewById(R.id.add_group).performClick();
        GroupPromptDialog prompt = (GroupPromptDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.group_name_edit)).setText("Birds");
        prompt.findViewById(R.id.save).performClick();
        idle();
        // The new group is added at the end and becomes the selected one.
        assertEquals(List.of("Fish", "Birds"), names(groups.getAdapter()));
        assertEquals(1, groups.getSelectedItemPosition());
        // The adapter's item id is the group's _id; as a string it is the form that getGroup
        // takes.
        String birds = String.valueOf(groups.getAdapter().getItemId(1));
        // A group saved with only a name gets "download" as its saveTo.
        assertEquals("download", worker.getGroup(birds).saveTo);
        addSubreddit(editor, "birdpics");

        // A device's showDialog runs the dialog's onCreate, then onPrepareDialog, on every show;
        // Robolectric's runs onPrepareDialog only on the first, before the dialog's onCreate. So
        // the dialog is created and prepared here as the device would.
        Dialog created = ReflectionHelpers.callInstanceMethod(editor, "onCreateDialog",
                ReflectionHelpers.ClassParameter.from(int.class, Constants.DIALOG_EDIT_GROUP));
        // Runs the dialog's onCreate before any prepare; once put in dialogForId, the shadow's
        // showDialog shows this dialog instead of building one.
        created.create();
        ReflectionHelpers.<Map<Integer, Dialog>>getField(shadowOf(editor), "dialogForId")
                .put(Constants.DIALOG_EDIT_GROUP, created);
        // The menu item shows the stored dialog; onPrepareDialog is then called by hand to fill it
        // from the selected group.
        shadowOf(editor).clickMenuItem(R.id.edit_group);
        ReflectionHelpers.callInstanceMethod(editor, "onPrepareDialog",
                ReflectionHelpers.ClassParameter.from(int.class, Constants.DIALOG_EDIT_GROUP),
                ReflectionHelpers.ClassParameter.from(Dialog.class, created));
        GroupPromptDialog edit = (GroupPromptDialog) created;
        assertTrue(edit.isShowing());
        assertEquals("Birds", ((EditText) edit.findViewById(R.id.group_name_edit)).getText().toString());
        ((EditText) edit.findViewById(R.id.group_name_edit)).setText("Parrots");
        ((EditText) edit.findViewById(R.id.save_to_edit)).setText("parrots");
        // Save writes both fields to the row with the same id, so birds still finds it.
        edit.findViewById(R.id.save).performClick();
        idle();
        SubredditGroup parrots = worker.getGroup(birds);
        assertEquals("Parrots", parrots.name);
        assertEquals("parrots", parrots.saveTo);

        // Removing asks first, with a message naming the group.
        shadowOf(editor).clickMenuItem(R.id.remove_group);
        assertEquals(editor.getString(R.string.really_delete, "Parrots"),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        yes();
        assertEquals(List.of("Fish"), names(groups.getAdapter()));
        // Deleting the group also deletes its choices, while Fish keeps its one choice.
        assertEquals(0, worker.getChoicesCursor(birds).getCount());
        assertEquals(1, worker.getChoicesCursor(fish).getCount());
        controller.pause().stop().destroy();
    }
}
