package com.rentanix.adlib.adrra.trid;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the 3D ad engine's contents view, a renderer that cannot be had here. It draws
 * nothing and takes a touch only where canProcessTouchEvent allows it.
 */
public class TriDContentsView extends View {

    public TriDContentsView(Context context, String contentsPath, String enginePath, String params,
                            OnNotifyListener listener, String adPos, boolean expand, boolean sound) {
        super(context);
    }

    public boolean canProcessTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return canProcessTouchEvent(event);
    }
}
