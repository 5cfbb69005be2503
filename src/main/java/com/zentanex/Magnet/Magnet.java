/*
 * Shows a view as a small application window and moves that window with the finger. Builder
 * collects the view, the callback and two switches; build then wires the WindowManager, a
 * GestureDetector and the system touch slop. show must come before any touch. onTouch tracks each
 * gesture from down to up in downRaw*, start* and moved, and on up chooses between a click, a
 * fling-away and snapping to a side edge. destroy removes the window at most once but always
 * reports onIconDestroyed.
 */
package com.zentanex.Magnet;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * A draggable icon in its own window of the given Activity. A tap reports onIconClick, a drag
 * moves the window and reports onMove; after a drag the icon may stick to the nearer side edge
 * or, when flung down, be destroyed.
 */
public class Magnet implements View.OnTouchListener {

    private final Context context;
    private final View iconView;
    private final IconCallback iconCallback;
    /**
     * When false the GestureDetector is never fed, so flings are ignored.
     */
    private final boolean shouldFlingAway;
    private final boolean shouldStickToWall;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final GestureDetector gestureDetector;
    /**
     * Distance in pixels a finger must exceed before a touch counts as a drag rather than a tap.
     */
    private final int touchSlop;

    /**
     * Guards removeView, so destroy is harmless before show or when called twice.
     */
    private boolean shown;
    private boolean moved;
    /**
     * Raw screen point at ACTION_DOWN; every move is measured from it, not from the previous
     * event, so rounding does not add up.
     */
    private float downRawX, downRawY;
    /**
     * Window position at ACTION_DOWN, the base the finger offset is added to.
     */
    private int startX, startY;

    private Magnet(Builder builder) {
        context = builder.context;
        iconView = builder.iconView;
        iconCallback = builder.iconCallback;
        shouldFlingAway = builder.shouldFlingAway;
        shouldStickToWall = builder.shouldStickToWall;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // FLAG_NOT_FOCUSABLE leaves key input to the window below; TYPE_APPLICATION ties the
        // window to the activity.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With TOP|LEFT, x and y are offsets from the top-left corner, which stickToWall relies
        // on.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        gestureDetector = new GestureDetector(context, new FlingListener());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void show() {
        iconView.setOnTouchListener(this);
        // The touch listener is set before the window appears, so the first touch already works.
        windowManager.addView(iconView, layoutParams);
        shown = true;
    }

    public void destroy() {
        if (shown) {
            windowManager.removeView(iconView);
            shown = false;
        }
        // Reported even when the icon was never shown.
        iconCallback.onIconDestroyed();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The window follows the finger, so the fling is judged on screen coordinates.
        boolean flung = false;
        if (shouldFlingAway) {
            // A copy keeps the original event's coordinates for the switch below; the copy is
            // recycled right after.
            MotionEvent screenEvent = MotionEvent.obtain(event);
            screenEvent.setLocation(event.getRawX(), event.getRawY());
            // Only the value from the ACTION_UP event matters, where it decides the fling.
            flung = gestureDetector.onTouchEvent(screenEvent);
            screenEvent.recycle();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = layoutParams.x;
                startY = layoutParams.y;
                // Each gesture starts as a possible tap.
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Example with touchSlop 16: dx 10, dy 12 gives 15.6 and stays a tap; dy 13 gives
                // 16.4 and becomes a drag. It stays a drag until the next down.
                if (!moved && Math.hypot(dx, dy) > touchSlop) {
                    moved = true;
                }
                if (moved) {
                    // Offset from the start, so on crossing the slop the window jumps by the whole
                    // distance moved so far.
                    layoutParams.x = startX + (int) dx;
                    layoutParams.y = startY + (int) dy;
                    windowManager.updateViewLayout(iconView, layoutParams);
                    iconCallback.onMove(layoutParams.x, layoutParams.y);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Never passed the slop: a click at the window's current position.
                if (!moved) {
                    iconCallback.onIconClick(v, layoutParams.x, layoutParams.y);
                } else if (shouldFlingAway && flung) {
                    // destroy runs first, so onIconDestroyed comes before onFlingAway; a fling
                    // without a drag never gets here.
                    destroy();
                    iconCallback.onFlingAway();
                } else if (shouldStickToWall) {
                    stickToWall();
                }
                break;
        }
        // Every event is consumed, so this view receives the whole gesture.
        return true;
    }

    private void stickToWall() {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int iconWidth = iconView.getWidth();
        // Compares the icon's centre with the screen's centre. Example: width 1080, icon 120: x
        // 400 gives 460 < 540, so x 0; x 500 gives 560, so x 960.
        layoutParams.x = layoutParams.x + iconWidth / 2 < screenWidth / 2 ? 0 : screenWidth - iconWidth;
        windowManager.updateViewLayout(iconView, layoutParams);
    }

    /**
     * Both switches default to false. The view and callback must be set before build, since Magnet
     * uses them without checks.
     */
    public static class Builder {

        private final Context context;
        private View iconView;
        private IconCallback iconCallback;
        private boolean shouldFlingAway;
        private boolean shouldStickToWall;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIconView(View iconView) {
            this.iconView = iconView;
            return this;
        }

        public Builder setIconCallback(IconCallback iconCallback) {
            this.iconCallback = iconCallback;
            return this;
        }

        public Builder setShouldFlingAway(boolean shouldFlingAway) {
            this.shouldFlingAway = shouldFlingAway;
            return this;
        }

        public Builder setShouldStickToWall(boolean shouldStickToWall) {
            this.shouldStickToWall = shouldStickToWall;
            return this;
        }

        /**
         * Each call makes a new Magnet with its own window parameters.
         */
        public Magnet build() {
            return new Magnet(this);
        }
    }
}
