package com.ixsatec.android.pok;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatec.android.pok.activity.ZoomActivity;
import com.ixsatec.android.pok.database.SettingsWorker;
import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.model.GalleryItemTag;
import com.ixsatec.android.pok.views.POKVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Saving, sharing, comments, the zoom viewer, albums and videos. */
@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest extends AppHarness {

    private static void waitForCachedFile(ContentData item) {
        waitUntil("cached " + item.title, item::dataFileExists);
    }

    @Test
    public void saveCopiesTheItemUnderTheDownloadFolder() {
        POKActivity activity = launchImported();
        waitForCachedFile(loader(activity).get(0));
        activity.findViewById(R.id.save_to_sd).performClick();
        waitUntil("toast", () -> "Save Complete".equals(ShadowToast.getTextOfLatestToast()));
        // With no group picked, the copy goes under download/ and keeps the media file's name,
        // e08a2c.jpg as in the shared URL. Its length must equal the cached file's.
        File saved = new File(Environment.getExternalStorageDirectory(), "download/e08a2c.jpg");
        assertEquals(loader(activity).get(0).getDataFile().length(), saved.length());
    }

    @Test
    public void saveUsesTheLastPickedGroupsFolderAndReportsAFailure() {
        SettingsWorker worker = new SettingsWorker(RuntimeEnvironment.getApplication());
        worker.createChoice("aww", worker.createGroup("Animals", "animals"));
        POKActivity activity = launchImported();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(1), 1, drawer.getAdapter().getItemId(1));
        waitUntil("aww", () -> loader(activity).size() == 9);
        waitForCachedFile(loader(activity).get(0));
        activity.findViewById(R.id.save_to_sd).performClick();
        waitUntil("toast", () -> "Save Complete".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "animals/e08a2c.jpg").exists());

        // The lost picture can be neither copied nor downloaded
        showPage(activity, 8);
        idle();
        activity.findViewById(R.id.save_to_sd).performClick();
        waitUntil("failure toast", () -> "Save Failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareOffersTheItemsUrlAsText() {
        POKActivity activity = launchImported();
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(server.url("media/e08a2c.jpg"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commentsOpenTheItemsCommentsPage() {
        POKActivity activity = launchImported();
        activity.findViewById(R.id.view_comments).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://reddit.com/r/aww/comments/a1/", view.getDataString());
    }

    @Test
    public void openShowsTheCachedFileInTheZoomViewer() {
        POKActivity activity = launchImported();
        waitForCachedFile(loader(activity).get(1));
        showPage(activity, 1);
        // On an entry whose file is cached, the open_in_browser button starts ZoomActivity rather
        // than a browser.
        activity.findViewById(R.id.open_in_browser).performClick();
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZoomActivity.class.getName(), zoom.getComponent().getClassName());

        // The viewer is built by hand from the captured intent and must load the cached file as a
        // file: URL and show the entry's title.
        ZoomActivity viewer = Robolectric.buildActivity(ZoomActivity.class, zoom).setup().get();
        WebView web = (WebView) viewer.findViewById(R.id.pic_zoomer);
        assertEquals("file:" + loader(activity).get(1).getDataFile().getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        assertEquals("Green parrot & friend", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
        // A load error with code -2 and the description no route must show as a toast made of "Oh
        // no! " followed by that description.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no route", "file:/x");
        assertEquals("Oh no! no route", ShadowToast.getTextOfLatestToast());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);

        // Play on an animated tile opens the viewer too, once its download has shown it is a GIF
        waitUntil("gif", () -> loader(activity).get(2).possiblyAnimated);
        shadowOf(activity).clickMenuItem(R.id.gridgal);
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // In the grid, child 2 is the Dancing dog tile, and its Play button must start an activity
        // that carries the entry under the PID extra.
        waitUntil("gif tile's play", () -> grid.getChildCount() > 2
                && grid.getChildAt(2).findViewById(R.id.gallery_play).getVisibility() == View.VISIBLE);
        grid.getChildAt(2).findViewById(R.id.gallery_play).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("Dancing dog", ((ContentData) play.getParcelableExtra("PID")).title);
        // After a refresh the GIF comes from the disk cache and keeps its Play
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitUntil("refetch", () -> loader(activity).size() == 24);
        waitUntil("cached gif tile's play", () -> loader(activity).get(2).fromCache && grid.getChildCount() > 2
                && grid.getChildAt(2).findViewById(R.id.gallery_play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void thePlusOfAnAlbumOpensItsItemsInALockedScreen() {
        POKActivity activity = launchImported();
        View plus = showPage(activity, 5).findViewById(R.id.gallery_album_expand);
        assertEquals(View.VISIBLE, plus.getVisibility());
        plus.performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(POKActivity.class.getName(), album.getComponent().getClassName());

        controller.pause().stop();
        POKActivity albumScreen = launch(album);
        idle();
        assertEquals(3, loader(albumScreen).size());
        // The album screen lists three items: the first titled with 0: before the album's title,
        // then a second image, and a video last.
        assertEquals("0:Imgur album of ducks", loader(albumScreen).get(0).title);
        assertEquals("Second duck", loader(albumScreen).get(1).title);
        assertTrue(loader(albumScreen).get(2).isVideo());
        // The album screen keeps its drawer locked shut, and its menu has no sort or refresh
        // entries, though the grid switch stays.
        assertEquals(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((android.support.v4.widget.DrawerLayout) albumScreen.findViewById(R.id.drawer_layout))
                        .getDrawerLockMode(android.view.Gravity.LEFT));
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(albumScreen);
        albumScreen.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.choose_sort));
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.gridgal));
    }

    @Test
    public void aVideoIsDownloadedToTheCacheAndPlayedFromThere() throws Exception {
        POKActivity activity = launchImported();
        // Entry 3 is a video post, so its page holds a POKVideoView.
        ContentData video = loader(activity).get(3);
        assertTrue(video.isVideo());
        POKVideoView view = (POKVideoView) showPage(activity, 3).findViewById(R.id.gallery_item_vid);
        // The video must play from its downloaded file under the external cache directory, and the
        // page's tag must record the URL it was loaded from.
        waitUntil("video playing", () -> video.getDataFile().getPath().equals(shadowOf(view).getVideoPath()));
        assertTrue(video.getDataFile().getPath().startsWith(activity.getExternalCacheDir().getPath()));
        assertEquals(video.getUrl(), ((GalleryItemTag) page(activity, 3).getTag()).loaded);
        // The device's player, prepared on that file, hands itself to the view's listener
        String path = video.getDataFile().getPath();
        // Registers a 1000 ms clip with no preparation delay for that path, so the shadow player
        // can be prepared on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // Handing the prepared player to the view's OnPreparedListener must start it and set it
        // looping.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
    }
}
