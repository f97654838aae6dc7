package com.ixsatec.android.pok;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixsatec.android.pok.model.GalleryItemTag;
import com.ixsatec.android.pok.model.PagingDataLoader;
import com.ixsatec.android.pok.network.ThreadedFetcher;
import com.ixsatec.android.pok.util.Cache;
import com.ixsatec.android.pok.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the stand-in services on loopback with the app's settings pointed at them,
 * storage mounted, and the main screen started as the launcher starts it.
 */
public abstract class AppHarness {
    protected static StandInServer server;
    protected ActivityController<POKActivity> controller;
    private static POKActivity lastActivity;

    @Before
    public void standInAndStorage() throws Exception {
        if (server == null) {
            server = new StandInServer(StandInServer.DATA);
        }
        server.pointSettingsHere();
        // A new process: no cache in memory yet, so its limit is read from this test's settings
        ReflectionHelpers.setStaticField(Cache.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void closeScreens() {
        if (controller != null) {
            // Left for good, so the feed's results are not held for the next test's screen
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        // The fetcher outlives the test, as it outlives a screen: let what still runs finish, so
        // that the next test's requests are not merged into this test's. A worker lists a request
        // as fetching only a moment after taking it off its queue, so idle is every worker waiting.
        ThreadedFetcher fetcher = ThreadedFetcher.getInstance();
        fetcher.cancelPending();
        List<?> fetching = ReflectionHelpers.getField(fetcher, "mCurrentlyFetching");
        List<?> direct = ReflectionHelpers.getField(fetcher, "mLoadDirectRequests");
        List<?> network = ReflectionHelpers.getField(fetcher, "mLoadNetworkRequests");
        List<Thread> workers = ReflectionHelpers.getField(fetcher, "threads");
        waitUntil("fetcher idle", () -> fetching.isEmpty() && direct.isEmpty() && network.isEmpty()
                && workers.stream().allMatch(worker -> worker.getState() == Thread.State.WAITING));
    }

    protected POKActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.ixsatec.android.pok", POKActivity.class.getName());
        return launch(launch);
    }

    protected POKActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(POKActivity.class, intent).setup();
        lastActivity = controller.get();
        return lastActivity;
    }

    /** The activity's list of items, as its adapters read it. */
    protected static PagingDataLoader loader(POKActivity activity) {
        try {
            Field field = POKActivity.class.getDeclaredField("dataLoader");
            field.setAccessible(true);
            return (PagingDataLoader) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static List<String> titles(POKActivity activity) {
        PagingDataLoader loader = loader(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < loader.size(); i++) {
            titles.add(loader.get(i).title);
        }
        return titles;
    }

    /** Launches with the first-start question already answered (No). */
    protected POKActivity launchImported() {
        Utils.setPreference(RuntimeEnvironment.getApplication(), "ImportComplete", true);
        POKActivity activity = launch();
        waitUntil("first page", () -> loader(activity).size() > 0);
        return activity;
    }

    /** The gallery page that shows the item at position, once the pager has built it. */
    protected static View page(POKActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GalleryItemTag tag = (GalleryItemTag) pager.getChildAt(i).getTag();
            if (tag != null && tag.pos == position) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** Swipes the gallery to position and waits until its page is built. */
    protected static View showPage(POKActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        waitUntil("page " + position, () -> page(activity, position) != null);
        return page(activity, position);
    }

    /** Runs what the main looper holds now, such as a click that a dialog posts. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, clock and all, until the condition holds; fails after 20 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + (lastActivity == null ? "" : "; items: " + titles(lastActivity)));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
