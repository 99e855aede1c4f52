// Outside code, replaced here by a small working one written from its caller, TouchImageView:
// reports how far the line between the first two pointers turns.
package unnamed;

import android.content.Context;
import android.view.MotionEvent;

public class RotationGestureDetector {
    private final OnRotationListener listener;
    private float lastAngle;
    private float rotationDelta;

    public RotationGestureDetector(Context context, OnRotationListener listener) {
        this.listener = listener;
    }

    /** Calls onRotate on each move while two pointers are down. */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() < 2) return false;
        float angle = angle(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // kept within -180..180 so the turn across the angle's wrap-around stays small
            rotationDelta = (angle - lastAngle + 540) % 360 - 180;
            listener.onRotate(this);
        }
        lastAngle = angle;
        return true;
    }

    /** The turn since the previous event, in degrees, counter-clockwise on screen counted positive. */
    public float getRotationDelta() {
        return rotationDelta;
    }

    private static float angle(MotionEvent event) {
        // screen y grows downwards, so it is negated to count counter-clockwise as positive
        return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(1) - event.getX(0)));
    }

    public abstract static class OnRotationListener {
        public abstract boolean onRotate(RotationGestureDetector rotateDetector);
    }
}
