/*
 * Covers SettingsActivity: the cache-size field, the columns seek bar and the titles checkbox,
 * plus how the main grid picks up a new column count after returning from settings. The settings
 * screen is built directly from the intent the main screen requested, and its values are read back
 * from the stored preferences.
 */
package com.ixsatec.android.pok;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import com.ixsatec.android.pok.activity.SettingsActivity;
import com.ixsatec.android.pok.adapter.POKGridAdapter;
import com.ixsatec.android.pok.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, and the grid re-measuring on return. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHarness {

    private static SettingsActivity open(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Types a cache size and saves. The save button must finish the screen, and the method returns
     * the stored cache preference, or -1 when none was stored.
     */
    private static int saveCache(SettingsActivity settings, String typed) {
        ((EditText) settings.findViewById(R.id.cache_size)).setText(typed);
        settings.findViewById(R.id.button_save).performClick();
        assertTrue(settings.isFinishing());
        return Utils.getIntPreference(settings, Constants.prefCache, -1);
    }

    /** Releases the bar at progress and returns where it snapped. */
    private static int release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // The snap and the stored column count come from the listener's stop-tracking call, made
        // here as a finger lift would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        return bar.getProgress();
    }

    @Test
    public void savedSettingsAreStoredAndTheGridRemeasuresOnReturn() {
        // WasOnGrid makes the main screen start in grid view, which shows two columns until
        // settings change.
        Utils.setPreference(RuntimeEnvironment.getApplication(), "WasOnGrid", true);
        POKActivity activity = launchImported();
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        waitUntil("two columns", () -> grid.getChildCount() > 0 && grid.getNumColumns() == 2);

        shadowOf(activity).clickMenuItem(R.id.more_settings);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        SettingsActivity settings = open(request.intent);
        assertEquals("200", ((EditText) settings.findViewById(R.id.cache_size)).getText().toString());
        SeekBar bar = (SeekBar) settings.findViewById(R.id.grid_seek);
        // The bar has five stops, 0, 25, 50, 75 and 100, for 5 down to 1 columns, so two columns
        // sit at 75. A release at 60 snaps to the nearer stop, 50, which is three columns.
        assertEquals(75, bar.getProgress());
        assertEquals(50, release(bar, 60));
        assertEquals(3, Utils.getIntPreference(settings, Constants.prefGridCols, 0));
        ((CheckBox) settings.findViewById(R.id.titles_in_gallery)).setChecked(true);
        assertEquals(300, saveCache(settings, "300"));
        assertTrue(Utils.getBooleanPreference(settings, Constants.prefGalleryTitles, false));

        controller.pause();
        // Even a cancelled result makes the grid re-read the column count on resume.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        waitUntil("three columns", () -> grid.getNumColumns() == 3);
        // A grid that has no size yet gets no tile, and sizing is tried again on the next call
        POKGridAdapter adapter = (POKGridAdapter) grid.getAdapter();
        adapter.resetSize();
        assertNull(adapter.getView(0, null, new GridView(activity)));
        assertNotNull(adapter.getView(0, null, grid));
    }

    @Test
    public void theCacheFieldFallsBackTo200AndHasAFloorOf25() {
        // Text that is not a number falls back to 200, and values under 25, negatives included,
        // are raised to 25.
        assertEquals(200, saveCache(open(null), "lots"));
        assertEquals(25, saveCache(open(null), "10"));
        assertEquals(25, saveCache(open(null), "-4"));
        assertEquals(26, saveCache(open(null), "26"));
    }

    @Test
    public void theColumnsBarMapsItsEndsToFiveAndOneColumns() {
        SeekBar bar = (SeekBar) open(null).findViewById(R.id.grid_seek);
        assertEquals(0, release(bar, 0));
        assertEquals(5, Utils.getIntPreference(bar.getContext(), Constants.prefGridCols, 0));
        assertEquals(100, release(bar, 100));
        assertEquals(1, Utils.getIntPreference(bar.getContext(), Constants.prefGridCols, 0));
        // 90 is nearer to 100 than to 75, so it snaps to 100.
        assertEquals(100, release(bar, 90));
    }
}
