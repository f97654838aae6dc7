package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Stand-in for the pinch-zoom image view that no registry here serves: an ImageView that a pinch
 * zooms about the fingers' focus, and whose resetZoom() returns it to its unzoomed scale type.
 * Nothing more of the original is written.
 */
public class TouchImageView extends ImageView {
    private final ScaleGestureDetector detector;
    private final Matrix zoom = new Matrix();
    private ScaleType unzoomedType;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (unzoomedType == null) {
                    // Start from what the view shows now
                    unzoomedType = getScaleType();
                    zoom.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                zoom.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                setImageMatrix(zoom);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return super.onTouchEvent(event) || detector.isInProgress();
    }

    public void resetZoom() {
        if (unzoomedType != null) {
            setScaleType(unzoomedType);
            unzoomedType = null;
        }
    }
}
