/*
 * Reads and writes app preferences in one private SharedPreferences file, and rebuilds the disk
 * cache list from the external cache directory. restoreCache reads every file ending in "meta" one
 * level down as a serialized ContentData, marks it fromCache and sorts the result. A subdirectory
 * whose metadata fails to read is removed with deleteDir, which deletes a tree depth-first.
 */
package com.ixsatec.android.pok.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsatec.android.pok.POKApp;
import com.ixsatec.android.pok.model.ContentData;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.List;

public class Utils {
    private static final String PrefsFile = "com.ixsatec.android.pok";

    public static boolean getBooleanPreference(Context context, String key, boolean def) {
        SharedPreferences sp = context.getSharedPreferences(PrefsFile, Context.MODE_PRIVATE);
        return sp.getBoolean(key, def);
    }

    public static String getStringPreference(Context context, String key, String def) {
        SharedPreferences sp = context.getSharedPreferences(PrefsFile, Context.MODE_PRIVATE);
        return sp.getString(key, def);
    }

    public static int getIntPreference(Context context, String key, int def) {
        SharedPreferences sp = context.getSharedPreferences(PrefsFile, Context.MODE_PRIVATE);
        return sp.getInt(key, def);
    }

    public static void setPreference(Context context, String key, int num) {
        SharedPreferences sp = context.getSharedPreferences(PrefsFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, num);
        // commit writes synchronously, so each setter blocks its calling thread until the value is
        // stored.
        editor.commit();
    }

    public static void setPreference(Context context, String key, String s) {
        SharedPreferences sp = context.getSharedPreferences(PrefsFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, s);
        editor.commit();
    }

    public static void setPreference(Context context, String key, boolean b) {
        SharedPreferences sp = context.getSharedPreferences(PrefsFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, b);
        editor.commit();
    }

    public static List<String> restoreCacheProper() {
        return null;
    }

    /**
     * dest is not cleared first, so entries already in it are sorted together with the restored
     * ones by ContentData's natural order.
     */
    public static void restoreCache(List<ContentData> dest) {
        File cacheDir = POKApp.getInstance().getExternalCacheDir();
        File[] contents = cacheDir.listFiles();

        for (int i = 0; i < contents.length; i++) {
            File f = contents[i];

            // Only subdirectories are scanned; plain files directly in the cache directory are
            // ignored.
            if (f.isDirectory()) {
                File[] subContents = f.listFiles();

                for (File sub : subContents) {

                    if (sub.getName().endsWith("meta")) {
                        // Both streams are closed on every path, a failed read included.
                        try (FileInputStream fis = new FileInputStream(sub);
                             ObjectInputStream ois = new ObjectInputStream(fis)) {

                            ContentData cd = (ContentData) ois.readObject();
                            cd.fromCache = true;
                            dest.add(cd);
                        } catch (Exception e) {
                            // Any read or cast failure removes the whole entry directory, its data
                            // files included.
                            deleteDir(f);
                        }
                    }
                }
            }
        }

        Collections.sort(dest);
    }

    /**
     * A plain file goes straight to delete. A directory deletes its children first, since a
     * non-empty directory can't be deleted. It stops at the first child that fails and returns
     * false, leaving the rest.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();

            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(children[i]);
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }
}
