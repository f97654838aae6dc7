/*
 * Callbacks for vertical flings, single taps and long presses.
 */
package com.ixsatec.android.pok.util;

public interface OnFlingListener {
    void onDownFling();
    void onUpFling();

    boolean onSingleTap(float x, float y);
    void onLongPress(float x, float y);
}
