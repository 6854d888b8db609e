/*
 * Builds a logo image view through two static factories that pick the dark or light drawable. The
 * private constructor makes callers choose one.
 */
package com.dorrelor.assistant;

import android.content.Context;
import android.widget.ImageView;

/**
 * صورة اللوقو.
 *
 * استعمال: {@code Wordmark.onDark(ctx)} فوق خلفية داكنة، أو
 * {@code Wordmark.onLight(ctx)} على خلفية فاتحة.
 */
public class Wordmark extends ImageView {

    /** لوقو للخلفيات الداكنة. */
    public static Wordmark onDark(Context c) { return new Wordmark(c, R.drawable.wm_sig_dark); }

    /** لوقو للخلفيات الفاتحة. */
    public static Wordmark onLight(Context c) { return new Wordmark(c, R.drawable.wm_sig_light); }

    private Wordmark(Context c, int res) {
        super(c);
        setImageResource(res);
        setAdjustViewBounds(true); // يحفظ نسبة الأبعاد
        // Scales the drawable to fit inside the view, centered and uncropped.
        setScaleType(ScaleType.FIT_CENTER);
        // Screen readers announce this text in place of the image.
        setContentDescription("الأخصائي: سامي خالد");
    }
}
