package com.ixsatec.android.pok.util;

import android.util.Log;

 public class L {
    private static L instance;

    private boolean isD = true;

    public static void d(String tag, String message) {
        getI()._d(tag, message);
    }

    public static void d(String tag, String message, Throwable t) {
        getI()._d(tag, message, t);
    }

    private static L getI() {
        if (instance == null) {
            instance = new L();
        }

        return instance;
    }

    private void _d(String tag, String message) {
        if (isD) {
            Log.d(tag, message);
        }
    }

    private void _d(String tag, String message, Throwable t) {
        if (isD) {
            Log.d(tag, message, t);
        }
    }

}
