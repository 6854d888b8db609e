/*
 * Draws the two Wordmark variants and AppMark into bitmaps and checks pixels. The centre is a
 * light colour on the dark variant and a dark colour on the light one. AppMark fills a circle
 * inside a centred square: in 200×100 the square spans x 50–150, so (53,3) is inside the square
 * but outside the radius-50 circle.
 */
package com.dorrelor.assistant;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordmarkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Measuring exactly and laying out at the origin gives the view its full size before draw
     * paints it onto the ARGB bitmap.
     */
    private static Bitmap draw(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test public void logosDrawTheShippedArt() {
        assertEquals(0xFFF5F1E8, draw(Wordmark.onDark(app), 96, 32).getPixel(48, 16));   // light on dark
        assertEquals(0xFF1F3A4D, draw(Wordmark.onLight(app), 96, 32).getPixel(48, 16));
        Bitmap mark = draw(new AppMark(app), 200, 100);
        assertEquals(0xFF2E7D6B, mark.getPixel(100, 50));
        assertEquals(0xFF2E7D6B, mark.getPixel(100, 2));
        assertEquals(0, mark.getPixel(53, 3));    // outside the circle
        assertEquals(0, mark.getPixel(20, 50));   // outside the centred square
    }
}
