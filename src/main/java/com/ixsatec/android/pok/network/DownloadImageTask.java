/*
 * Saves content items into a folder under external storage on a background thread. For each item
 * it copies the cached local file if one exists, or else streams from the item's URL. It then asks
 * the media scanner to index the file unless the folder holds a .nomedia marker. A failure on any
 * item sets a shared flag but does not stop the remaining items, and onPostExecute reports the
 * outcome with a toast.
 */
package com.ixsatec.android.pok.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.ixsatec.android.pok.model.ContentData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<ContentData, Integer, Long> {
    private Context mParent;
    private String save;
    /**
     * Written in doInBackground and read in onPostExecute; it stays true once any single item has
     * failed.
     */
    private boolean failed = false;

    public DownloadImageTask(Context parent, String save) {
        this.mParent = parent;
        this.save = save;
    }

    protected Long doInBackground(ContentData... items) {
        long total = 0;
        for (ContentData cd : items) {
            try {
                URL url = cd.getUrlForLoad();
                File cached = cd.getDataFile();
                InputStream input = null;
                File folder = new File(Environment.getExternalStorageDirectory(), save);
                // The file is named from the item's filename, so saving two items with the same
                // filename overwrites the earlier one.
                File file = new File(folder, "/" + cd.filename);
                // The folder is created before the output stream is opened, because opening fails
                // if the parent directory is missing.
                folder.mkdirs();
                byte data[] = new byte[1024];
                int count;

                FileOutputStream fo = new FileOutputStream(file);

                // Both streams are closed even when opening or reading the source fails.
                try {
                    // Reading the cached copy avoids downloading again when the item has already
                    // been fetched.
                    if (cached.exists())
                        input = new FileInputStream(cached);
                    else
                        input = url.openStream();

                    while ((count = input.read(data, 0, 1024)) != -1) {
                        fo.write(data, 0, count);
                    }
                } finally {
                    if (input != null)
                        input.close();
                    fo.close();
                }

                // The scan is skipped when the folder contains .nomedia, since the gallery is
                // meant to ignore that folder.
                if (!new File(file.getParent() + "/.nomedia").exists()) {
                    Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scan.setData(Uri.parse("file://" + file.getPath()));
                    mParent.sendBroadcast(scan);
                }
            } catch (Exception e) {
                // The exception is caught per item, so the loop goes on to the next item.
                failed = true;
            }
        }
        return total;
    }

    protected void onProgressUpdate(Integer... progress) {
    }

    protected void onPostExecute(Long result) {
        if (failed)
            Toast.makeText(mParent, "Save Failed", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(mParent, "Save Complete", Toast.LENGTH_SHORT).show();
    }
}
