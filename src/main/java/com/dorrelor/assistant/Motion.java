/*
 * Drives timed animations from one main-looper frame loop and supplies the easing curves, haptic
 * cues and Canvas shapes that those animations use. run records a Run in the static live list and
 * posts a frame Runnable that re-posts itself every 16 ms, handing the elapsed milliseconds to the
 * Tick. finish then marks the run ended, ticks once at the exact total length and calls done. busy
 * reads the live list, and settleAll drains it to force every pending animation to its end state
 * at once.
 */
package com.dorrelor.assistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import java.util.ArrayList;
import java.util.List;

/** Shared motion helpers: one main-thread animation clock (Motion.run), the standard easings and
 *  durations, haptic cues, and the ring/dot drawing primitives. */
public class Motion {

    // ---- tokens ---------------------------------------------------------------------------
    public static final Interpolator EASE_OUT    = new PathInterpolator(0f, 0f, .2f, 1f);
    public static final Interpolator EASE_IN_OUT = new PathInterpolator(.4f, 0f, .2f, 1f);
    public static final Interpolator SHRINK      = new PathInterpolator(.2f, 0f, 0f, 1f);
    /**
     * The second control point's y of 1.56 lets the curve rise above 1 before settling, so bodies
     * using it must accept values past their end state.
     */
    public static final Interpolator LAND        = new PathInterpolator(.34f, 1.56f, .64f, 1f); // soft overshoot
    public static final Interpolator GLIDE       = new PathInterpolator(.4f, 0f, .6f, 1f);

    public static final long ENTRY     = 180;
    public static final long BEAT      = 2400;
    public static final long PHASE     = 300;
    public static final long HANDOVER  = 900;
    public static final long WEEK      = 800;
    public static final long CONFIRM   = 200;
    public static final long ABSENT    = 300;
    public static final long SELF      = 1400;
    public static final long CLOSE     = 900;

    /** Scene name and elapsed ms of the latest run, for diagnostics. */
    public static volatile String diagScene = "-";
    /**
     * Reset to 0 by each run call; only runs started with a scene name write to it afterwards.
     */
    public static volatile long diagMs = 0L;

    public interface Tick { void at(long elapsedMs); }   // elapsed ms since start, up to the total length

    static class Run {
        /**
         * t0 is the uptime at start; ended is set once by finish so that stale frames and repeated
         * settles do nothing.
         */
        long t0; long total; Tick tick; Runnable done; Handler h; boolean ended; String scene;
    }
    static final List<Run> live = new ArrayList<>();   // every clock still running
    static Handler handler = null;
    /**
     * Created lazily on the main looper, so frames always execute on the main thread whatever
     * thread called run.
     */
    static Handler h() { if (handler == null) handler = new Handler(Looper.getMainLooper()); return handler; }
    /** True when the user has turned motion off. */
    public static boolean reduced(Context ctx) { return "1".equals(Store.s(ctx, "motion_off", "0")); }

    /** Drive a motion over a declared length. The tick receives elapsed ms on the shared main-thread
     *  clock; easing is the body's choice. Zero length settles to the end state in one call. */
    public static void run(Context ctx, long lengthMs, Tick tick, Runnable done) {
        run(ctx, null, lengthMs, tick, done);
    }
    public static void run(Context ctx, String scene, long lengthMs, Tick tick, Runnable done) {   // scene != null updates diagMs while running
        // Overwritten by every call, unnamed ones included, so it names the most recently started
        // run even after that run has finished.
        diagScene = scene == null ? "-" : scene;
        diagMs = 0;
        if (lengthMs <= 0) {                     // zero length: snap to the end state
            // Unlike finish, done is called here outside any try, so an exception it throws
            // reaches the caller; the tick receives lengthMs itself, which may be negative.
            try { if (tick != null) tick.at(lengthMs); } catch (Exception ignored) {}
            if (done != null) done.run();
            return;
        }
        Run rn = new Run();
        rn.t0      = SystemClock.uptimeMillis();
        rn.total   = lengthMs;
        rn.tick    = tick;
        rn.done    = done;
        rn.h       = h();
        rn.scene   = scene;

        Runnable frame = new Runnable() {
            @Override public void run() {
                // A frame already posted when finish or settleAll ran stops here without ticking.
                if (rn.ended) return;
                long elapsed = SystemClock.uptimeMillis() - rn.t0;
                // Frames never tick with elapsed at or past total; finish ticks exactly total
                // instead. With a length of 180 ms, a frame at 192 ms delivers a tick at 180, so
                // the body lands precisely on its end state.
                if (elapsed >= rn.total) { finish(rn); return; }
                if (rn.scene != null) diagMs = elapsed;
                try { if (rn.tick != null) rn.tick.at(elapsed); } catch (Exception ignored) {}
                // Real spacing can exceed 16 ms, so elapsed values are uneven and bodies should
                // derive progress from elapsed rather than counting frames.
                rn.h.postDelayed(this, 16);       // ~60 fps
            }
        };
        live.add(rn);
        // The first frame is posted, not run inline, so the first tick arrives on a later loop
        // pass with elapsed near 0.
        rn.h.post(frame);
    }

    /** Settle one clock to its final state: tick at the end, then done. */
    static void finish(Run rn) {
        if (rn.ended) return;
        rn.ended = true;
        // Removed before the callbacks so that a run started from done is the only thing busy
        // reports.
        live.remove(rn);
        if (rn.scene != null) diagMs = rn.total;
        try { if (rn.tick != null) rn.tick.at(rn.total); } catch (Exception ignored) {}
        try { if (rn.done != null) rn.done.run(); } catch (Throwable ignored) {}
    }

    /** Settle every live clock to its final state synchronously, right now. */
    public static void settleAll() {
        // Iterates a copy because finish removes from live and done callbacks may add to it; runs
        // started during this loop stay live and keep running.
        List<Run> snap = new ArrayList<>(live);
        live.clear();
        for (Run rn : snap) finish(rn);
    }

    /** Is any motion in flight. */
    public static boolean busy() { return !live.isEmpty(); }

    /** Renders a laid-out view into a bitmap. Null when the view is missing, not laid out, or
     *  drawing fails. */
    public static Bitmap shot(View v) {
        try {
            if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) return null;
            // One ARGB_8888 bitmap of the view's exact size (4 bytes per pixel); the caller owns
            // it.
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            return b;
        } catch (Exception e) { return null; }
    }

    // ---- haptics ---------------------------------------------------------------------------
    static void buzz(Context ctx, long ms, int amp) {
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            v.vibrate(VibrationEffect.createOneShot(ms, amp));
        } catch (Exception ignored) {}
    }
    /** Short tap cue. */
    public static void tap(Context ctx) { buzz(ctx, 18, 140); }
    /** Two-pulse cue. */
    public static void phase(Context ctx) {
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // Timings are 0 ms delay, 40 ms on, 90 ms off, 40 ms on; -1 means the pattern plays
            // once.
            v.vibrate(VibrationEffect.createWaveform(new long[]{0, 40, 90, 40}, -1));
        } catch (Exception ignored) {}
    }
    /** Light landing cue. */
    public static void land(Context ctx) { buzz(ctx, 10, 70); }

    // ---- drawing primitives ------------------------------------------------------------------
    /** Draw a full-circle track and a progress arc (center cx,cy; radius r), starting at 12 o'clock.
     *  fraction 1 = full sweep; nothing is drawn for a radius of zero or less. */
    public static void ring(Canvas c, float cx, float cy, float r, float stroke,
                            float fraction, int arcColor, int trackColor) {
        if (r <= 0f) return;
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(stroke);
        p.setColor(trackColor);
        c.drawCircle(cx, cy, r, p);
        // Fractions at or below 0.002 (about 0.7°) draw only the track, so the round cap does not
        // leave a lone dot. Fraction is not clamped: 0.25 sweeps 90° clockwise from the top to 3
        // o'clock.
        if (fraction > 0.002f) {
            p.setColor(arcColor);
            p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            // The stroke is centred on radius r, so the drawing extends stroke/2 beyond r on every
            // side.
            c.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), -90f, 360f * fraction, false, p);
        }
    }
    /** One stroked ring in the given color, with alpha (clamped to 0..1) replacing the color's own. */
    public static void ripple(Canvas c, float cx, float cy, float r, int rgb, float alpha) {
        if (r <= 0f || alpha <= 0.01f) return;
        android.graphics.Paint rp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        rp.setStyle(android.graphics.Paint.Style.STROKE);
        // Width is 6% of the radius with a floor of 1.5: r 50 gives 3, while r 10 gives 0.6, which
        // is raised to 1.5.
        rp.setStrokeWidth(Math.max(1.5f, r * 0.06f));
        // Alpha 0.5 becomes (int)127.5 = 127; the result replaces the top byte of rgb.
        int aa = (int)(255 * Math.max(0f, Math.min(1f, alpha)));
        rp.setColor((rgb & 0xFFFFFF) | (aa << 24));
        c.drawCircle(cx, cy, r, rp);
    }

    /** Status dot kinds: filled disk, half arc over a neutral disk, ring with a dash, ring with "?",
     *  plain ring, and disk with a checkmark. */
    public static final int DOT_FULL=0, DOT_HALF=1, DOT_DASH=2, DOT_ASK=3, DOT_FRAME=4, DOT_CHECK=5;
    public static void dot(Canvas c, float cx, float cy, float r, int kind, int verdict, int neutral, int bg) { dot(c, cx, cy, r, kind, verdict, neutral, bg, 1f); }   // checkmark fully drawn
    public static void dot(Canvas c, float cx, float cy, float r, int kind, int verdict, int neutral, int bg, float p) {
        android.graphics.Paint dp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        dp.setStyle(android.graphics.Paint.Style.FILL);
        if (kind == DOT_FULL) { dp.setColor(verdict); c.drawCircle(cx, cy, r, dp); }
        else if (kind == DOT_HALF) { dp.setColor(neutral); c.drawCircle(cx, cy, r, dp);
            dp.setStyle(android.graphics.Paint.Style.STROKE); dp.setStrokeWidth(Math.max(2f, r * 0.42f));
            // The oval is inset by half the stroke so the arc stays inside the disk. For r 10 the
            // stroke is 4.2 and the inset 2.1; a 180° sweep from -90° covers the right half.
            dp.setColor(verdict); c.drawArc(new RectF(cx - r + dp.getStrokeWidth()/2f, cy - r + dp.getStrokeWidth()/2f, cx + r - dp.getStrokeWidth()/2f, cy + r - dp.getStrokeWidth()/2f), -90f, 180f, false, dp); }
        else if (kind == DOT_DASH || kind == DOT_ASK) {
            dp.setStyle(android.graphics.Paint.Style.STROKE); dp.setStrokeWidth(Math.max(2f, r * 0.28f));
            dp.setColor(verdict); c.drawCircle(cx, cy, r, dp);
            if (kind == DOT_DASH) { dp.setStrokeCap(android.graphics.Paint.Cap.ROUND); float h = r * 0.42f; c.drawLine(cx - h, cy, cx + h, cy, dp); }   // horizontal dash
            else { dp.setStyle(android.graphics.Paint.Style.FILL); dp.setTextAlign(android.graphics.Paint.Align.CENTER); dp.setTextSize(r * 1.35f); dp.setFakeBoldText(true); c.drawText("?", cx, cy + r * 0.5f, dp); }   // centered "?"
        }
        else if (kind == DOT_FRAME) {   // plain ring
            dp.setStyle(android.graphics.Paint.Style.STROKE); dp.setStrokeWidth(Math.max(2f, r * 0.34f));
            dp.setColor(verdict); c.drawCircle(cx, cy, r, dp);
        }
        else if (kind == DOT_CHECK) {   // filled disk with a checkmark in the neutral color, drawn up to p: first stroke for p 0..0.5, second for 0.5..1
            dp.setColor(verdict); c.drawCircle(cx, cy, r, dp);
            android.graphics.Paint sp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            sp.setStyle(android.graphics.Paint.Style.STROKE); sp.setStrokeWidth(Math.max(2f, r * 0.30f)); sp.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            sp.setColor(neutral);
            float tp = Math.max(0f, Math.min(1f, p));
            // The three points are the check's start, its lower vertex and its upper-right end,
            // all placed as fractions of r.
            float mx = cx - r*0.42f, my = cy + r*0.04f;
            float vx = cx - r*0.10f, vy = cy + r*0.36f;
            float ex = cx + r*0.46f, ey = cy - r*0.36f;
            android.graphics.Path ck = new android.graphics.Path();
            ck.moveTo(mx, my);
            // p 0.25 gives u 0.5, a line halfway from start to vertex; p 0.75 draws the full first
            // stroke plus half of the second.
            if (tp <= 0.5f) { float u = tp / 0.5f; ck.lineTo(mx + (vx - mx) * u, my + (vy - my) * u); }
            else { float u = (tp - 0.5f) / 0.5f; ck.lineTo(vx, vy); ck.lineTo(vx + (ex - vx) * u, vy + (ey - vy) * u); }
            c.drawPath(ck, sp);
        }
    }
}
