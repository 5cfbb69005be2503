/*
 * Recognizes a downward swipe that is mostly vertical: the finger must move less than 50 pixels
 * sideways and more than 50 pixels down.
 */
package com.zentanex.Magnet;

import android.view.GestureDetector;
import android.view.MotionEvent;

class FlingListener extends GestureDetector.SimpleOnGestureListener{

    private static final float FLING_THRESHOLD_VELOCITY = 50;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The velocity arguments are not read, and the threshold is compared with the distance
        // travelled; for example, from (100,100) to (120,300) gives dx 20 < 50 and dy 200 > 50,
        // which returns true, while an upward move is always rejected.
        return Math.abs(e2.getX() - e1.getX()) < FLING_THRESHOLD_VELOCITY && (e2.getY() - e1.getY()) > FLING_THRESHOLD_VELOCITY;
    }
}
