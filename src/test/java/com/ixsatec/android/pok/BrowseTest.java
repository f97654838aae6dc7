package com.ixsatec.android.pok;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.ixsatec.android.pok.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Paging, sorting, refresh, grid and gallery, and showing and hiding the controls. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppHarness {

    @Test
    public void showingAnItemNearTheEndAppendsTheNextPage() {
        POKActivity activity = launchImported();
        // The first page holds 24 items, so showing position 20, four from its end, is what makes
        // the loader fetch the next page.
        assertEquals(24, loader(activity).size());
        showPage(activity, 20);
        // 24 + 15 = 39: the second page adds fifteen items, from "Picture 16" at index 24 to
        // "Picture 30" at index 38.
        waitUntil("second page", () -> loader(activity).size() == 39);
        assertEquals("Picture 16", loader(activity).get(24).title);
        assertEquals("Picture 30", loader(activity).get(38).title);
        // That page was the last (no cursor), so showing its end fetches nothing more
        showPage(activity, 37);
        // The size alone would still read 39 while a fetch was under way, so the test waits for
        // the loader to stop loading before it checks the size.
        waitUntil("no fetch", () -> !ReflectionHelpers.<Boolean>getField(loader(activity), "mCurrentlyLoading"));
        assertEquals(39, loader(activity).size());
    }

    @Test
    public void aRecreatedScreenKeepsTheSortForLaterPages() {
        POKActivity first = launchImported();
        // The first dialog picks the primary sort (index 3 is "top"), and that click opens a
        // second dialog for the time range.
        shadowOf(first).clickMenuItem(R.id.choose_sort);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        // Runs the posted click, so the second dialog exists before getLatestDialog reads it.
        idle();
        // Index 3 of the second list is the range that the wait below calls top of the month.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        idle();
        waitUntil("top of the month", () -> loader(first).size() == 25);
        // recreate() swaps in a new activity on the same controller, so closeScreens still
        // finishes the screen that is current.
        POKActivity activity = controller.recreate().get();
        // Position 22 of 25 is near the end, so the recreated screen fetches page two, which must
        // still use the restored sort.
        showPage(activity, 22);
        // Page two, still within the month: the 1000-hour-old giphy post stays out
        waitUntil("second page", () -> loader(activity).size() > 25);
        assertFalse(titles(activity).contains("Giphy puppy"));
    }

    @Test
    public void sortStoresBothChoicesAndRequeries() {
        POKActivity activity = launchImported();
        shadowOf(activity).clickMenuItem(R.id.choose_sort);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        idle();
        assertEquals("top", Utils.getStringPreference(activity, "LastSortMethod", ""));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        idle();
        assertEquals("t=week", Utils.getStringPreference(activity, "LastSecondarySortMethod", ""));
        // top/.json?t=week: a week's posts by score, so the 500-point one of 200 hours is left out
        waitUntil("top of the week", () -> loader(activity).size() > 0);
        // The loader keeps the title as the listing gives it, with the &amp; still escaped; the
        // gallery's action bar shows it unescaped.
        assertEquals("Green parrot &amp; friend", loader(activity).get(0).title);
        assertFalse(titles(activity).contains("Gfycat otters"));

        // Another primary sort gets its own second list
        shadowOf(activity).clickMenuItem(R.id.choose_sort);
        // Index 1 leads to a second list of only Rising and New; its index 1 stores "sort=new".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertArrayEquals(new CharSequence[]{"Rising", "New"}, shadowOf(second).getItems());
        shadowOf(second).clickOnItem(1);
        idle();
        assertEquals("sort=new", Utils.getStringPreference(activity, "LastSecondarySortMethod", ""));
        waitUntil("new", () -> loader(activity).size() > 0);
        assertEquals("Picture 1", loader(activity).get(0).title);

        shadowOf(activity).clickMenuItem(R.id.choose_sort);
        // Index 0 (hot, as the wait below names it) stores an empty secondary sort; the default
        // "x" tells an empty value apart from a missing key.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        assertEquals("", Utils.getStringPreference(activity, "LastSecondarySortMethod", "x"));
        waitUntil("hot", () -> loader(activity).size() > 0);
        assertEquals("Sleepy orange cat", loader(activity).get(0).title);
    }

    @Test
    public void refreshClearsAndFetchesAgain() {
        POKActivity activity = launchImported();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh empties the loader at once, before the looper runs, so the size reads 0 here
        // and the full 24 only come back later.
        assertEquals(0, loader(activity).size());
        waitUntil("refetch", () -> loader(activity).size() == 24);
    }

    @Test
    public void gridAndGallerySwitchAtTheSameItemAndBackReturnsToTheGrid() {
        POKActivity activity = launchImported();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // The gallery stands on item 5 before the switch to the grid.
        showPage(activity, 5);
        shadowOf(activity).clickMenuItem(R.id.gridgal);
        idle();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, pager.getVisibility());
        assertTrue(Utils.getBooleanPreference(activity, "WasOnGrid", false));
        // On the grid the action bar shows the app's title instead of an item's.
        assertEquals("POK", activity.getSupportActionBar().getTitle());
        waitUntil("tiles", () -> grid.getChildCount() > 0);

        // Position 1 with id 1: the gallery opens on that item and WasOnGrid turns false.
        grid.performItemClick(null, 1, 1);
        idle();
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(1, pager.getCurrentItem());
        assertFalse(Utils.getBooleanPreference(activity, "WasOnGrid", true));
        assertEquals("Green parrot & friend", activity.getSupportActionBar().getTitle().toString());

        // The first back press leaves the gallery for the grid without finishing; only the second
        // one, on the grid, finishes the activity.
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingAPageTogglesButtonsAndActionBarTogether() {
        POKActivity activity = launchImported();
        // ui_layer holds the buttons that a tap on the picture hides and shows.
        View buttons = activity.findViewById(R.id.ui_layer);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        showPage(activity, 0).findViewById(R.id.gallery_item_pic).performClick();
        waitUntil("buttons hidden", () -> buttons.getVisibility() == View.GONE);
        assertFalse(activity.getSupportActionBar().isShowing());
        page(activity, 0).findViewById(R.id.gallery_item_pic).performClick();
        // Showing sets the buttons visible at once, while the action bar appears only after the
        // looper has run.
        assertEquals(View.VISIBLE, buttons.getVisibility());
        waitUntil("action bar shown", () -> activity.getSupportActionBar().isShowing());

        // From the grid, whose buttons are hidden, into the gallery: the bar goes after 2 s
        shadowOf(activity).clickMenuItem(R.id.gridgal);
        idle();
        ((GridView) activity.findViewById(R.id.grid)).performItemClick(null, 2, 2);
        idle();
        assertTrue(activity.getSupportActionBar().isShowing());
        // 2100 ms moves the looper's clock past the 2 s delay that was posted when the gallery
        // opened from the grid.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, buttons.getVisibility());
    }
}
