/*
 * Application subclass that stores itself as a process-wide singleton on creation and records
 * whether the app was built debuggable.
 */
package com.ixsatec.android.pok;

import android.app.Application;
import android.content.pm.ApplicationInfo;

public class POKApp extends Application {
    private boolean isDebuggable;

    @Override
    public void onCreate() {
        instance = this;

        ApplicationInfo inf = getApplicationInfo();
        // Masks the manifest flags; nonzero means debuggable.
        isDebuggable = (0 != (inf.flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static POKApp getInstance() {
        return instance;
    }

    public boolean isDebuggable() {
        return isDebuggable;
    }

    private static POKApp instance;
}
