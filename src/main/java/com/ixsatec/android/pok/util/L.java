/*
 * Wraps Log.d in a lazily created singleton whose isDebug flag gates every call; the static d
 * overloads, one with a Throwable, forward to it.
 */
package com.ixsatec.android.pok.util;

import android.util.Log;

public class L {
    private static L instance;

    /**
     * Set to false, every message through L goes silent without touching callers.
     */
    private boolean isDebug = true;

    public static void d(String tag, String message) {
        getInstance()._d(tag, message);
    }

    public static void d(String tag, String message, Throwable t) {
        getInstance()._d(tag, message, t);
    }

    private static L getInstance() {
        if (instance == null) {
            instance = new L();
        }

        return instance;
    }

    private void _d(String tag, String message) {
        if (isDebug) {
            Log.d(tag, message);
        }
    }

    private void _d(String tag, String message, Throwable t) {
        if (isDebug) {
            Log.d(tag, message, t);
        }
    }

}
