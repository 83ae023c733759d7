/*
 * Tracks a pinch from the moment a second finger lands. The distance between the first two
 * pointers at that moment is the baseline, and each later move reports the current distance
 * divided by it, together with their midpoint. Every touch event must be fed to onTouchEvent. The
 * listener gets begin, scale and end calls in that order.
 */
package com.fenlerel.msdict.viewer.views;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Two-finger pinch detector. The scale factor is relative to the span at the start of the gesture.
 */
public class ZoomDetector {

    public interface ScaleListener {
        void onScaleBegin(ZoomDetector detector);
        void onScale(ZoomDetector detector);
        void onScaleEnd(ZoomDetector detector);
    }

    private ScaleListener listener;
    private boolean inProgress;
    private float startSpan;
    private float scaleFactor = 1.0f;
    /**
     * One shared instance, overwritten by every span call, so a point taken from getFocus keeps
     * changing.
     */
    private final PointF focus = new PointF();

    public void setListener(ScaleListener listener) {
        this.listener = listener;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public PointF getFocus() {
        return focus;
    }

    private float span(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        // Each span measurement also moves the focus to the midpoint of pointers 0 and 1.
        focus.set((e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        // Only the second finger starts a gesture; a third finger landing does not restart it.
        if (action == MotionEvent.ACTION_POINTER_DOWN && e.getPointerCount() == 2) {
            startSpan = span(e);
            // Two fingers on the same spot give span 0, which would be a zero divisor later, so no
            // gesture starts.
            if (startSpan <= 0)
                return false;
            scaleFactor = 1.0f;
            inProgress = true;
            if (listener != null)
                listener.onScaleBegin(this);
            return true;
        }
        if (!inProgress)
            return false;
        if (action == MotionEvent.ACTION_MOVE && e.getPointerCount() >= 2) {
            // With fingers 200 px apart at the start, 300 px now gives 1.5 and 100 px gives 0.5.
            scaleFactor = span(e) / startSpan;
            if (listener != null)
                listener.onScale(this);
        } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            // Lifting any finger ends the gesture, even if two or more stay down.
            inProgress = false;
            if (listener != null)
                listener.onScaleEnd(this);
        }
        return true;
    }
}
