package com.ixsatec.android.pok;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.ixsatec.android.pok.database.SettingsWorker;
import com.ixsatec.android.pok.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Load errors, and the error picture of an item that fails to download. */
@RunWith(RobolectricTestRunner.class)
public class ErrorsTest extends AppHarness {

    /**
     * Asserts that the newest dialog is showing, then returns its message.
     */
    private static String errorMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Like launchImported, but it waits for the error layer instead of the first page, because a
     * failed launch loads no items.
     */
    private POKActivity launchAndFail() {
        Utils.setPreference(RuntimeEnvironment.getApplication(), "ImportComplete", true);
        POKActivity activity = launch();
        View errorLayer = activity.findViewById(R.id.error_layer);
        waitUntil("error layer", () -> errorLayer.getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void anUnknownPageIsReportedAsFourOhFour() {
        System.setProperty(Constants.REDDIT_URL_SETTING, server.url("nothing-here/"));
        POKActivity activity = launchAndFail();
        assertEquals(activity.getString(R.string.four_oh_four), errorMessage());
    }

    @Test
    public void aListingWithNoUsableEntriesIsReportedAsNoResults() {
        SettingsWorker worker = new SettingsWorker(RuntimeEnvironment.getApplication());
        worker.createChoice("emptysub", worker.createGroup("Empty", "download"));
        POKActivity activity = launchAndFail();
        assertEquals(activity.getString(R.string.no_results), errorMessage());
    }

    @Test
    public void anUnreachableServiceStopsPagingUntilTryAgain() {
        POKActivity activity = launchImported();
        // Changed only after the first page, so only the second page's fetch fails.
        System.setProperty(Constants.REDDIT_URL_SETTING, "http://unreachable.invalid/");
        showPage(activity, 22);
        View errorLayer = activity.findViewById(R.id.error_layer);
        waitUntil("error layer", () -> errorLayer.getVisibility() == View.VISIBLE);
        // The message is compared as literal text, not as a string resource.
        assertEquals("Could not connect to the internet.", errorMessage());

        // With the service back, showing the last items fetches nothing until Try again
        server.pointSettingsHere();
        showPage(activity, 23);
        // Once the page exists, the loader has had its chance to start a fetch; idle() runs what
        // is posted, and the size stays at 24.
        waitUntil("a while", () -> page(activity, 23) != null);
        idle();
        assertEquals(24, loader(activity).size());
        // Try again fetches the failed page: 24 + 15 = 39, and the error layer goes away.
        errorLayer.findViewById(R.id.try_again).performClick();
        waitUntil("second page", () -> loader(activity).size() == 39);
        waitUntil("error layer gone", () -> errorLayer.getVisibility() == View.GONE);
    }

    @Test
    public void aPictureThatFailsToDownloadShowsTheErrorPicture() {
        POKActivity activity = launchImported();
        // Item 8 is the one whose picture cannot be downloaded.
        assertEquals("Lost picture", loader(activity).get(8).title);
        ImageView picture = (ImageView) showPage(activity, 8).findViewById(R.id.gallery_item_pic);
        // The error picture is the R.drawable.x resource, so the check reads which resource the
        // drawable was made from.
        waitUntil("error picture", () -> shadowOf(picture.getDrawable()).getCreatedFromResId() == R.drawable.x);
    }
}
