/*
 * With external storage reported as removed, launching the main screen must show the needs-SD-card
 * alert and load no entries. The activity must finish once the alert's neutral button is pressed.
 */
package com.ixsatec.android.pok;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** No external storage. */
@RunWith(RobolectricTestRunner.class)
public class NoStorageTest extends AppHarness {
    @Test
    public void withoutStorageTheNoSdCardDialogClosesTheScreen() {
        // The state is set before launch, so the screen starts without storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        POKActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.needs_sd_card), shadowOf(dialog).getMessage().toString());
        assertEquals(0, loader(activity).size());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
