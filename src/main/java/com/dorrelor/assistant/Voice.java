/*
 * Plays a recorded clip file or a fixed raw clip once with MediaPlayer, releasing the player when
 * it completes.
 */
package com.dorrelor.assistant;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;

/** One-shot clip playback. Each call returns true when playback started. */
public class Voice {
    public static boolean playFile(File f, Runnable done) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(f.getPath());
            mp.prepare();
        } catch (Exception e) { mp.release(); return false; }
        return start(mp, done);
    }

    /** A raw clip by its resource name, such as "p_start". */
    public static boolean play(Context c, String name, Runnable done) {
        int id = c.getResources().getIdentifier(name, "raw", c.getPackageName());
        if (id == 0) return false;
        MediaPlayer mp;
        try { mp = MediaPlayer.create(c, id); } catch (Exception e) { return false; }
        return mp != null && start(mp, done);
    }

    static boolean start(MediaPlayer mp, final Runnable done) {
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer p) {
                p.release();
                if (done != null) done.run();
            }
        });
        try { mp.start(); return true; } catch (Exception e) { mp.release(); return false; }
    }
}
