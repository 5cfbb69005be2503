/*
 * Events a Magnet icon reports: tap, drag position, fling-away, removal.
 */
package com.zentanex.Magnet;

import android.view.View;

public interface IconCallback {

    void onFlingAway();

    void onMove(float x, float y);

    void onIconClick(View icon, float iconXPose, float iconYPose);

    void onIconDestroyed();
}
