/*
 * A view that draws the launcher icon scaled into the largest circle centred in its bounds. If the
 * icon cannot be loaded, it draws nothing.
 */
package com.dorrelor.assistant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The launcher icon, clipped to a circle.
 */
public class AppMark extends View {

    private final Drawable icon;
    private final Path clip = new Path();

    public AppMark(Context c) {
        super(c);
        Drawable d = null;
        // Any failure while loading leaves icon null, and onDraw then returns early.
        try { d = c.getResources().getDrawable(R.mipmap.ic_launcher, c.getTheme()); } catch (Throwable ignored) {}
        icon = d;
    }

    @Override protected void onDraw(Canvas cv) {
        if (icon == null) return;
        int w = getWidth(), h = getHeight();
        // r is half the shorter side; for example, a 200×100 view gives r = 50, centre (100, 50)
        // and icon bounds (50, 0, 150, 100).
        float r = Math.min(w, h) / 2f, cx = w / 2f, cy = h / 2f;
        clip.reset();
        clip.addCircle(cx, cy, r, Path.Direction.CW);
        // save and restore keep the circular clip from affecting anything drawn on the canvas
        // afterwards.
        cv.save();
        cv.clipPath(clip);
        icon.setBounds(Math.round(cx - r), Math.round(cy - r), Math.round(cx + r), Math.round(cy + r));
        icon.draw(cv);
        cv.restore();
    }
}
