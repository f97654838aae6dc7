/*
 * Covers the first-start import question and the drawer of groups. Each test either answers the
 * question with a button or skips it with a stored cookie. It then checks the ImportComplete and
 * last-group preferences, the drawer rows read from the adapter's cursor, and the feed size: 24
 * for the front page, 25 for a full page of the first group and 9 for aww.
 */
package com.ixsatec.android.pok;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.ixsatec.android.pok.database.SettingsWorker;
import com.ixsatec.android.pok.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Import of the default groups, and picking a group from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends AppHarness {

    /**
     * The import question is expected to be the first dialog shown since launch.
     */
    private static AlertDialog question() {
        return (AlertDialog) ShadowDialog.getShownDialogs().get(0);
    }

    private static String name(ListView drawer, int row) {
        // Column 1 of each drawer row's cursor holds the group's name.
        return ((Cursor) drawer.getAdapter().getItem(row)).getString(1);
    }

    @Test
    public void yesImportsSfwAndNsfwAndReloads() {
        POKActivity activity = launch();
        waitUntil("front page", () -> loader(activity).size() == 24);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Yes on the question starts the import, which adds the SFW and NSFW groups below
        // Frontpage.
        question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil("import", () -> Utils.getBooleanPreference(activity, "ImportComplete", false));
        assertEquals(Arrays.asList("Frontpage", "SFW", "NSFW"),
                Arrays.asList(name(drawer, 0), name(drawer, 1), name(drawer, 2)));
        String sfw = String.valueOf(drawer.getAdapter().getItemId(1));
        assertTrue(new SettingsWorker(activity).generateSubredditsForGroup(sfw).contains("+pics"));
        // The reload asks for group "0", the first group made: SFW, whose pics fill a page
        waitUntil("reload", () -> loader(activity).size() == 25);
        // Counting dialogs across a pause and resume checks that the question is not shown again
        // once the import is done.
        int dialogs = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void frontpageCanBePickedRightAfterTheImport() {
        POKActivity activity = launch();
        waitUntil("front page", () -> loader(activity).size() == 24);
        question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil("reload", () -> loader(activity).size() == 25);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(0), 0, drawer.getAdapter().getItemId(0));
        assertEquals("-1", Utils.getStringPreference(activity, "LastGroupId", ""));
        waitUntil("front page again", () -> loader(activity).size() == 24);
    }

    @Test
    public void aStoredCookieImportsAtOnceWithoutAsking() {
        Utils.setPreference(RuntimeEnvironment.getApplication(), "cookie", "session");
        POKActivity activity = launch();
        waitUntil("import", () -> Utils.getBooleanPreference(activity, "ImportComplete", false));
        assertNull(shadowOf(activity).getDialogById(Constants.DIALOG_IMPORT_PROMPT));
        assertEquals(3, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    @Test
    public void noIsNeverAskedAgainAndTheFeedStillLoads() {
        POKActivity activity = launch();
        question().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(Utils.getBooleanPreference(activity, "ImportComplete", false));
        waitUntil("front page", () -> loader(activity).size() == 24);
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(1, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    @Test
    public void pickingAGroupStoresItAndRequeriesItsSubreddits() {
        SettingsWorker worker = new SettingsWorker(RuntimeEnvironment.getApplication());
        // Group "0" is the one that a first start shows
        worker.createChoice("pics", worker.createGroup("Pictures", "pictures"));
        worker.createChoice("aww", worker.createGroup("Animals", "animals"));
        POKActivity activity = launchImported();
        waitUntil("pics", () -> loader(activity).size() == 25);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(Gravity.LEFT);
        idle();

        long id = drawer.getAdapter().getItemId(2);
        drawer.performItemClick(drawer.getChildAt(2), 2, id);
        assertEquals(String.valueOf(id), Utils.getStringPreference(activity, "LastGroupId", ""));
        assertEquals(2, Utils.getIntPreference(activity, "LastGroupIdx", 0));
        waitUntil("aww feed", () -> loader(activity).size() == 9);
        // The aww feed opens with the same post that heads the front page.
        assertEquals("Sleepy orange cat", titles(activity).get(0));
        waitUntil("drawer closed", () -> !drawerLayout.isDrawerOpen(Gravity.LEFT));
    }
}
