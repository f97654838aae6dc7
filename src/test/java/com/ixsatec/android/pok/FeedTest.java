package com.ixsatec.android.pok;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppHarness {

    @Test
    public void frontPageResolvesEachKindOfEntryAndDropsTheRest() {
        POKActivity activity = launchImported();
        List<String> titles = titles(activity);
        // launchImported returns as soon as any item has loaded, so this count is read from the
        // first page only.
        assertEquals(24, titles.size());
        assertEquals("Sleepy orange cat", titles.get(0));
        assertTrue(titles.contains("Imgur bunny"));
        assertTrue(titles.contains("[3] Imgur album of ducks"));
        assertTrue(titles.contains("Gfycat otters"));
        assertTrue(titles.contains("Giphy puppy"));
        assertFalse(titles.contains("An article about cats"));
        assertEquals("Picture 15", titles.get(23));
        assertTrue(loader(activity).get(6).isVideo());
        assertEquals("Sleepy orange cat", activity.getSupportActionBar().getTitle().toString());
        assertEquals("aww", activity.getSupportActionBar().getSubtitle());
    }
}
