/*
 * Handles a scheduled reminder broadcast: it reads the reminder details from the intent extras,
 * builds the title and texts through Alerts, and posts a notification whose tap reopens
 * MainActivity. When speaking is off it stops there. When speaking is on, it tries audio in this
 * order: the recorded start clip, the five-minute end clip, the fixed clip for the kind and minute
 * count, and finally text-to-speech. goAsync keeps the broadcast open after onReceive returns, and
 * finish releases it either at once or 12 seconds later.
 */
package com.dorrelor.assistant;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Fires at the scheduled time: posts the reminder notification and, when speaking
 * is enabled, plays a recorded clip or speaks the reminder text.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context ctx, Intent i) {
        Sched.ensureChannel(ctx);
        // Holding the result lets playback outlive onReceive; every return path below first calls
        // finish so the broadcast is released.
        final PendingResult pr = goAsync();

        final Context app = ctx.getApplicationContext();
        final String kind = i.getStringExtra("kind");
        final String name = i.getStringExtra("name");
        final String cls  = i.getStringExtra("cls");
        final int dur     = i.getIntExtra("dur", 0);
        final int before  = i.getIntExtra("before", 5);
        final String skey = i.getStringExtra("skey");
        final String open = i.getStringExtra("open");
        final int nid     = i.getIntExtra("id", 3000);

        // A missing or empty kind is treated as "start", so the title, body and clip choice all
        // follow the session-start branch.
        final String k = (kind == null || kind.length() == 0) ? "start" : kind;

        // Tap → open the app, passing on the target screen and session key.
        Intent ti = new Intent(app, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (open != null && open.length() > 0) ti.putExtra("open", open);
        if (skey != null && skey.length() > 0) ti.putExtra("skey", skey);
        // The notification id as request code gives each reminder its own pending intent, so a
        // tap carries that reminder's open and skey.
        final PendingIntent pi = PendingIntent.getActivity(app, nid, ti,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        final String ncode  = i.getStringExtra("ncode");   // clip key for the end reminder
        final String nname  = i.getStringExtra("nname");   // next class's name

        final String title  = Alerts.title(k, name);
        final String body   = Alerts.body(k, cls, dur, before, nname);
        final String lTitle = Alerts.lockTitle(k);
        final String lBody  = Alerts.lockBody();

        final String spoken = Alerts.spoken(k, name, Speak.nameOn(app), cls, dur, before, nname);
        // The clip key is the part of skey after '|'.
        String clipKey = (skey != null && skey.indexOf('|') >= 0) ? skey.substring(skey.indexOf('|') + 1) : "";
        final boolean speakOn = Speak.enabled(app);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With speaking on, the first post goes to "sessions_speak"; the sound channel is used at
        // once only when speaking is off, or later in the speech callback.
        String ch = speakOn ? Sched.CHANNEL_SPEAK : Sched.soundChannel(app);
        // nid comes from the "id" extra (default 3000); posting again with the same id replaces
        // this notification rather than adding one.
        nm.notify(nid, build(app, pi, title, body, lTitle, lBody, ch));

        if (!speakOn) { finish(pr, 0); return; }   // speaking off: just the notification

        // 1) start + name on → the recorded clip for this session.
        if ("start".equals(k) && Speak.nameOn(app) && clipKey.length() > 0) {
            // clipKey is empty when skey has no '|', which skips this branch; a null file or a
            // failed play falls through to the next option.
            File wf = Speak.clipFile(app, clipKey);
            // A clip that starts keeps the broadcast open for 12000 ms before finishing.
            if (wf != null && Voice.playFile(wf, null)) { finish(pr, 12000); return; }
        }
        // 2) 5-minute end reminder with a clip key → that clip.
        if ("end".equals(k) && before == 5 && ncode != null && ncode.length() > 0) {
            // Only the 5-minute end reminder uses ncode; for example, before = 10 goes straight to
            // the fixed clip.
            File nf = Speak.clipFile(app, ncode);
            if (nf != null && Voice.playFile(nf, null)) { finish(pr, 12000); return; }
        }
        // 3) otherwise the fixed clip for this kind and minute count, if there is one.
        String fixedVoice = VoiceMap.fixed(k, before);
        // A null from VoiceMap.fixed means there is no fixed clip for this kind and count, so
        // control falls to speech.
        if (fixedVoice != null && Voice.play(app, fixedVoice, null)) {
            finish(pr, 12000);
            return;
        }
        // 4) fallback: speak the Arabic text, then re-post the notification on the sound channel.
        Speak.say(app, spoken, new Runnable() { public void run() {
            // After speaking, the same nid is re-posted on the sound channel, replacing the first
            // notification; any failure is swallowed so finish still runs.
            try {
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(nid, build(app, pi, title, body, lTitle, lBody, Sched.soundChannel(app)));
            } catch (Throwable ignored) {}
            finish(pr, 0);
        }});
        // This delayed finish releases the broadcast after 12 s even if the speech callback never
        // runs.
        finish(pr, 12000);
    }

    /**
     * Builds a public version that shows only the lock-screen title and body, and a private
     * notification with the full body as big text. A null body becomes empty, a tap fires pi and
     * cancels the notification, and it is filed as an alarm.
     */
    private static Notification build(Context app, PendingIntent pi,
                                      String title, String body, String lTitle, String lBody, String ch) {
        Notification pub = new Notification.Builder(app, ch)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(lTitle).setContentText(lBody)
                .setVisibility(Notification.VISIBILITY_PUBLIC).build();
        return new Notification.Builder(app, ch)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body == null ? "" : body)
                .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(pub)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setCategory(Notification.CATEGORY_ALARM)
                .build();
    }

    /**
     * A delay of zero or less finishes at once; otherwise finish is posted to the main looper.
     * Exceptions from pr.finish are ignored.
     */
    private static void finish(final PendingResult pr, long delayMs) {
        Runnable r = new Runnable() { public void run() { try { pr.finish(); } catch (Throwable ignored) {} } };
        if (delayMs <= 0) r.run(); else new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }
}
