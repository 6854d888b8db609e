/*
 * Robolectric tests for Motion: a clock that feeds elapsed milliseconds to a tick callback and
 * calls an end callback once, the reduced-motion switch read from Store, and canvas drawing of a
 * progress ring and status dots. The clock test moves time forward only through the main looper or
 * settleAll. The drawing test checks single pixels of a bitmap after each draw.
 */
package com.dorrelor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes the canvas write real pixels, so the getPixel checks below see what
 * was drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MotionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void clockTicksUpToItsLengthThenEnds() {
        List<Long> ticks = new ArrayList<>();
        // A one-slot array lets the lambdas count end calls, because a captured local must stay
        // effectively final.
        int[] done = {0};
        Motion.run(app, "fade", 100, ticks::add, () -> done[0]++);
        assertTrue(Motion.busy());
        // Idling for 200 ms, twice the length, lets every frame run. The last tick must be exactly
        // 100 and all earlier ticks must be below it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Long.valueOf(100), ticks.get(ticks.size() - 1));
        for (long t : ticks.subList(0, ticks.size() - 1)) assertTrue(t < 100);
        assertEquals(1, done[0]);
        assertFalse(Motion.busy());
        // The static diagMs is expected to hold the finished run's length.
        assertEquals(100, Motion.diagMs);

        ticks.clear();
        Motion.run(app, 0, ticks::add, () -> done[0]++);   // zero length: end state at once
        assertEquals(List.of(0L), ticks);
        assertEquals(2, done[0]);

        // The looper is not advanced here, so this 5000 ms clock is still running. settleAll jumps
        // it to its final tick of 5000 and its single end call, bringing done to 3.
        Motion.run(app, 5000, ticks::add, () -> done[0]++);
        Motion.settleAll();
        assertEquals(Long.valueOf(5000), ticks.get(ticks.size() - 1));
        assertEquals(3, done[0]);
        assertFalse(Motion.busy());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(3, done[0]);   // a settled clock neither ticks nor ends again
    }

    @Test public void reducedFollowsTheMotionSetting() {
        assertFalse(Motion.reduced(app));
        Store.setS(app, "motion_off", "1");
        assertTrue(Motion.reduced(app));
    }

    @Test public void ringAndDotsDraw() {
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Centre (50,50), radius 40, stroke 6, quarter fraction, red arc over a blue track. Pixel
        // (60,10) is 10 px right of 12 o'clock at distance √1700 ≈ 41.2, inside the stroke. Pixel
        // (40,10) is the mirror point to the left, outside a clockwise arc.
        Motion.ring(c, 50, 50, 40, 6, 0.25f, 0xFFFF0000, 0xFF0000FF);
        assertEquals(0xFFFF0000, b.getPixel(60, 10));   // arc from 12 o'clock clockwise
        assertEquals(0xFF0000FF, b.getPixel(40, 10));   // track elsewhere
        // Clearing to transparent makes each check see only the draw that follows.
        b.eraseColor(0);
        Motion.ring(c, 50, 50, 40, 6, 0.001f, 0xFFFF0000, 0xFF0000FF);
        assertEquals(0xFF0000FF, b.getPixel(60, 10));   // too small a fraction: track only

        b.eraseColor(0);
        // DOT_FULL fills the whole disc of radius 20 with the first colour. The last argument
        // stays 0 in every call.
        Motion.dot(c, 50, 50, 20, Motion.DOT_FULL, 0xFF00FF00, 0xFF888888, 0);
        assertEquals(0xFF00FF00, b.getPixel(50, 50));
        b.eraseColor(0);
        Motion.dot(c, 50, 50, 20, Motion.DOT_FRAME, 0xFF00FF00, 0xFF888888, 0);
        assertEquals(0, b.getPixel(50, 50));
        // (50,30) lies on the top of the outline, 20 px above the centre, while the centre stays
        // empty.
        assertEquals(0xFF00FF00, b.getPixel(50, 30));
        b.eraseColor(0);
        Motion.dot(c, 50, 50, 20, Motion.DOT_HALF, 0xFF00FF00, 0xFF888888, 0);
        assertEquals(0xFF00FF00, b.getPixel(66, 50));   // right half carries the verdict
        assertEquals(0xFF888888, b.getPixel(34, 50));
    }
}
