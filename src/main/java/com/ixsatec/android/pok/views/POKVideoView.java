/*
 * VideoView subclass that hands every touch event to a GestureDetectorCompat with itself as
 * listener. The public intercept flag decides whether a gesture is taken. onDown returns it, so
 * when it is false the down is reported as unhandled and Android sends this view no more events
 * from that gesture. A single tap becomes performClick, while scroll, fling, show press and long
 * press do nothing.
 */
package com.ixsatec.android.pok.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.VideoView;

// VideoView that routes touch events through a gesture detector.
public class POKVideoView extends VideoView implements  GestureDetector.OnGestureListener{
    private GestureDetectorCompat gd;

    /**
     * Set by callers; read on every down event.
     */
    public boolean intercept;

    public POKVideoView(Context context) {
        super(context);

        // Each constructor calls setupGd, so gd exists before any touch arrives.
        setupGd(context);
    }

    public POKVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupGd(context);
    }

    public POKVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupGd(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public POKVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setupGd(context);
    }

    private void setupGd(Context context) {
        gd = new GestureDetectorCompat(context, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the detector's result is returned; VideoView's own touch handling is never called.
        return gd.onTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return intercept;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Report a single tap as a click on this view.
        performClick();

        // The up event is reported as unhandled even though the click was performed.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
