/*
 * Opens the main screen on a device file through an ACTION_VIEW intent. The fixtures are real PNG
 * and JPEG files with chosen pixel sizes and modification times, so each expected order can be
 * worked out from those numbers. The first test lists the folder and cycles through the sort
 * choices. The second runs the first-start import with an opened file, then opens a content URI
 * that resolves to nothing.
 */
package com.ixsatec.android.pok;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixsatec.android.pok.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A picture opened from the device shows its folder, sortable by age, name and size. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest extends AppHarness {

    /**
     * Writes a black square picture with the given modification time, as PNG if the name ends in
     * png and as JPEG otherwise.
     */
    private static File picture(File folder, String name, int size, long modified) throws Exception {
        File f = new File(folder, name);
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), name.endsWith("png") ? "png" : "jpeg", f);
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void aViewedFileListsItsFolderAndTheSortMenuResorts() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
        folder.mkdirs();
        picture(folder, "b.png", 8, 3000000L);
        File opened = picture(folder, "c.jpg", 64, 1000000L);
        picture(folder, "a.png", 32, 2000000L);
        // d.mp4 holds 5000 zero bytes, more than any of the small pictures, which puts it first in
        // the Size order.
        try (FileOutputStream mp4 = new FileOutputStream(new File(folder, "d.mp4"))) {
            mp4.write(new byte[5000]);
        }
        new File(folder, "d.mp4").setLastModified(500000L);
        // notes.txt is neither a picture nor a video, so it must not appear among the four listed
        // entries.
        new File(folder, "notes.txt").createNewFile();

        POKActivity activity = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(opened), "image/jpeg"));
        waitUntil("folder listed", () -> loader(activity).size() == 4);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        waitUntil("opened file shown", () -> "c.jpg".equals(loader(activity).get(pager.getCurrentItem()).title));
        assertTrue(loader(activity).get(titles(activity).indexOf("d.mp4")).isVideo());
        assertEquals(View.GONE, activity.findViewById(R.id.save_to_sd).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_comments).getVisibility());

        String[] sorts = {"Age", "Name", "Size"};
        // Expected orders, worked from the fixtures: Age is newest first (b 3000000, a 2000000, c
        // 1000000, d 500000), Name is alphabetical, and Size is largest first (d.mp4's 5000 bytes,
        // then c.jpg at 64 pixels, a.png at 32 and b.png at 8).
        String[][] orders = {{"b.png", "a.png", "c.jpg", "d.mp4"}, {"a.png", "b.png", "c.jpg", "d.mp4"},
                {"d.mp4", "c.jpg", "a.png", "b.png"}};
        for (int which = 0; which < 3; which++) {
            shadowOf(activity).clickMenuItem(R.id.choose_sort);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The sort dialog's rows must be labelled Age, Name and Size in that order, so
            // clicking index which applies sorts[which].
            assertEquals(sorts[which], dialog.getListView().getAdapter().getItem(which));
            shadowOf(dialog).clickOnItem(which);
            idle();
            // The sort's loading dialog (0) is taken down when the sorted list is in
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            waitUntil("sorted", () -> shadowOf(activity).getDialogById(0) == null);
            assertEquals(Arrays.asList(orders[which]), titles(activity));
        }
    }

    @Test
    public void onTheFirstStartTheImportKeepsTheOpenedFolderAndAnUnknownContentUriListsNothing() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Camera");
        folder.mkdirs();
        File opened = picture(folder, "e.jpg", 16, 1000000L);
        POKActivity activity = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(opened), "image/jpeg"));
        waitUntil("folder listed", () -> loader(activity).size() == 1);
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil("import", () -> Utils.getBooleanPreference(activity, "ImportComplete", false));
        assertEquals(Arrays.asList("e.jpg"), titles(activity));

        controller.pause().stop();
        // This content URI points at nothing in the test environment, so once the loading layer is
        // hidden the list must be empty.
        POKActivity none = launch(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://media/external/images/media/99"), "image/jpeg"));
        waitUntil("listing", () -> none.findViewById(R.id.loading_layer).getVisibility() == View.GONE);
        assertEquals(0, loader(none).size());
    }
}
