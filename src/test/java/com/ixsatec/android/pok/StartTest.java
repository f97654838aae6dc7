/*
 * Launches the main screen as from the launcher and checks what a first start shows. It expects
 * the action bar, Frontpage as the drawer's first row and the first-load question in a showing
 * dialog. The options menu must offer Grid as the view switch, plus sort, refresh and both
 * settings entries.
 */
package com.ixsatec.android.pok;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {
    @Test
    public void launcherShowsMainScreenDrawerAndFirstStartQuestion() {
        POKActivity activity = launch();

        assertTrue(activity.getSupportActionBar().isShowing());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The drawer's first row is built straight from its adapter and must read Frontpage.
        TextView first = (TextView) drawer.getAdapter().getView(0, null, drawer);
        assertEquals("Frontpage", first.getText().toString());
        AlertDialog question = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(question.isShowing());
        assertEquals(activity.getString(R.string.firstload), shadowOf(question).getMessage().toString());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals("Grid", menu.findItem(R.id.gridgal).getTitle().toString());
        for (int id : new int[]{R.id.choose_sort, R.id.refresh, R.id.settings, R.id.more_settings}) {
            assertNotNull(menu.findItem(id));
        }
    }
}
