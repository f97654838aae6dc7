/*
 * Callbacks that receive screen and item widths and grid dimensions.
 */
package com.ixsatec.android.pok.util;

public interface OnLayoutListener {
    void setDimensions(int screenwidth, int width);

    void setGridDimensions(int width, int height);
}
