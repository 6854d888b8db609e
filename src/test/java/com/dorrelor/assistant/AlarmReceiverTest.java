/*
 * Each test sets the device clock to 06:00 on a day that is not Friday, then arms the sample
 * schedule and roster through Sched.scheduleAll. The fire helper finds the scheduled alarm by its
 * kind extra and the child code at the end of its skey, delivers it, and lets the main looper run.
 * It then returns the notification posted under the intent's id extra. One test covers titles,
 * lock-screen versions and tap intents with speaking off. The other turns speaking on and checks
 * the fallback from speech to recorded and fixed clips, and that a new before_end takes effect
 * after rearming.
 */
package com.dorrelor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Reminders armed from the sample day by Sched.scheduleAll, fired as AlarmManager would. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Formatted in the default zone that Host.morning sets, so it matches the date prefix of skey,
     * as in "<today>|K01".
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    /**
     * Filled by the media info provider in the order the players are prepared, so the assertions
     * check both which clips played and their order.
     */
    private final List<String> played = new ArrayList<>();

    @Before public void armSampleDay() throws Exception {
        // The clock must be set before parsing and arming, so that the day's reminders lie ahead
        // of now and are actually scheduled.
        Host.morning();
        Sched.scheduleAll(app, Data.parse(app, Host.sample("tab"), Host.sample("roster")));
    }

    /** Fires the reminder of this kind for this child code and returns its notification. */
    private Notification fire(String kind, String code) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // An empty code matches every skey, so fire("dayend", "") takes the first dayend alarm
            // found.
            if (!kind.equals(i.getStringExtra("kind")) || !i.getStringExtra("skey").endsWith(code)) continue;
            alarms.fireAlarm(a);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));   // the receiver finishes
            // The id comes from the alarm intent's id extra, with 0 as the default when it is
            // absent.
            return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(i.getIntExtra("id", 0));
        }
        // An alarm that was never armed fails the test here instead of returning a null
        // notification.
        throw new AssertionError("no " + kind + " alarm for " + code);
    }

    private static String text(Notification n) {
        // Title, body and channel are folded into one string so each reminder is checked with a
        // single comparison.
        return n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " [" + n.getChannelId() + "]";
    }

    @Test public void speakingOffPostsTheReminderWhoseTapOpensItsSession() {
        Notification start = fire("start", "K01");
        assertEquals("الجلسة الجاية · يوسف | 45 دقيقة [sessions]", text(start));
        // The lock-screen public version keeps only a generic title and body, without the child's
        // name or duration.
        assertEquals("الجلسة الجاية | افتح التطبيق عشان تشوف التفاصيل [sessions]", text(start.publicVersion));

        Notification end = fire("end", "K03");   // K04 is absent, so K05 comes next
        // The five minutes is the before_end value in use while that setting is unset; the second
        // test changes it to 10.
        assertEquals("قربت تخلص الجلسة | باقي ٥ دقايق على نهاية الجلسة، والجلسة الجاية عندك آدم [sessions]", text(end));
        assertEquals("قربت تخلص الجلسة", end.publicVersion.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(start.contentIntent).getSavedIntent();   // still its own session
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // A start tap opens its own session, and the end tap below opens a closeout for the
        // session that is ending.
        assertEquals(today + "|K01 session", tap.getStringExtra("skey") + " " + tap.getStringExtra("open"));
        tap = shadowOf(end.contentIntent).getSavedIntent();
        assertEquals(today + "|K03 closeout", tap.getStringExtra("skey") + " " + tap.getStringExtra("open"));
        // With speaking off, no speech engine is ever created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test public void speakingOnPlaysTheRecordedClipThenTheFixedClipElseSpeaks() throws Exception {
        Store.setS(app, "speak", "1");
        Store.setS(app, "speak_name", "1");
        // No media yet: nothing plays, so the line is spoken and the notice moves to the sound channel.
        Notification n = fire("start", "K03");
        assertEquals("sessions_speak", n.getChannelId());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test calls onInit itself, because the shadow engine does not initialise on its own.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("الجلسة الجاية عندك عمر", shadowOf(tts).getLastSpokenText());
        // Idling runs the done callback. After it, the engine is shut down and the notification
        // with id 2006 is back on the plain sessions channel.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals("sessions", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2006).getChannelId());
        fire("dayend", "");   // an engine that fails to start still ends the reminder
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A failed init still runs the end path, so the engine is shut down and the reminder is
        // not left waiting.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(shadowOf(tts).isShutdown());

        // Every prepared player reports a 500 ms clip, and its source is named through Host.clip
        // as a raw name or "recorded <code>".
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(Host.clip(app, ds));
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // A single byte is enough, because Speak.clipFile only checks that a regular file exists
        // under the child code.
        Files.write(new File(app.getFilesDir(), "K01").toPath(), new byte[]{1});
        Files.write(new File(app.getFilesDir(), "K02").toPath(), new byte[]{1});
        fire("start", "K01");
        fire("end", "K01");   // five minutes before: the next child's clip
        fire("end", "K03");   // the next child, K05, has no clip
        Store.setS(app, "speak_name", "0");
        fire("start", "K02");   // a recorded clip says the name, so it waits for consent
        // The start for K01 plays its own recording, and the end for K01 plays the next child's
        // recording, K02. K05 has no recording, so the end for K03 falls back to p_end5. With
        // speak_name off, the start for K02 plays the fixed p_start.
        assertEquals(List.of("recorded K01", "recorded K02", "p_end5", "p_start"), played);
        Store.setS(app, "before_end", "10");
        // The new before_end changes only the alarms that are armed after this call, which is why
        // it rearms before firing again.
        Sched.rearmFromCache(app);
        played.clear();
        fire("end", "K01");
        assertEquals(List.of("p_end10"), played);
    }
}
