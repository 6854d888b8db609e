/*
 * The speaking settings, the recorded clips kept under the app's files folder, and one-shot Arabic
 * text-to-speech.
 */
package com.dorrelor.assistant;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.util.Locale;

/** Spoken reminders: switches, recorded clips and the speech engine. */
public class Speak {
    /** Reminders are spoken ("speak" setting, off by default). */
    public static boolean enabled(Context c) { return Sched.on(c, "speak", "0"); }

    /** The child's name may be spoken ("speak_name" setting, off by default). */
    public static boolean nameOn(Context c) { return Alerts.nameAllowed(Sched.on(c, "speak_name", "0")); }

    /** The recorded clip for a child code, or null when there is none. */
    public static File clipFile(Context c, String key) {
        if (key == null || key.length() == 0) return null;
        File f = new File(c.getFilesDir(), key);
        return f.isFile() ? f : null;
    }

    /** Speaks text in Arabic once the engine is ready; done runs once, when it ends or fails. */
    public static void say(Context c, final String text, final Runnable done) {
        final TextToSpeech[] tts = new TextToSpeech[1];
        final Runnable end = new Runnable() {
            boolean over;
            public synchronized void run() {
                if (over) return;
                over = true;
                if (done != null) done.run();
                tts[0].shutdown();
            }
        };
        tts[0] = new TextToSpeech(c.getApplicationContext(), new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) { end.run(); return; }
                tts[0].setLanguage(new Locale("ar"));
                tts[0].setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    public void onStart(String id) { }
                    public void onDone(String id) { end.run(); }
                    public void onError(String id) { end.run(); }
                });
                if (tts[0].speak(text, TextToSpeech.QUEUE_FLUSH, null, "reminder") != TextToSpeech.SUCCESS) end.run();
            }
        });
    }
}
