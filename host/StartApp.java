import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.ixsatec.android.pok.POKActivity;
import com.ixsatec.android.pok.model.PagingDataLoader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, not a test: Robolectric stands in for the device. It starts the
 * stand-in services, points the app at them, mounts external storage and launches the app as the
 * launcher does (POKApp, then POKActivity). It runs the main looper until the first page has
 * loaded (60 s at most), prints the action bar's title and the items' titles, and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(StandInServer.DATA);
        server.pointSettingsHere();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.ixsatec.android.pok", POKActivity.class.getName());
        POKActivity activity = Robolectric.buildActivity(POKActivity.class, launch).setup().get();

        Field field = POKActivity.class.getDeclaredField("dataLoader");
        field.setAccessible(true);
        PagingDataLoader loader = (PagingDataLoader) field.get(activity);
        long end = System.currentTimeMillis() + 60000;
        // The first page, then a moment for its pictures
        for (int quiet = 0; quiet < 40 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
            if (loader.size() > 0) {
                quiet++;
            }
        }

        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle()
                + " / " + activity.getSupportActionBar().getSubtitle());
        System.out.println("Items loaded: " + loader.size());
        for (int i = 0; i < loader.size(); i++) {
            System.out.println("  " + loader.get(i).title + "  (r/" + loader.get(i).subreddit + ")");
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getPath());
        server.stop();
    }
}
