/*
 * Robolectric tests for Sched. It turns a parsed day of sessions into rows of alerts, arms those
 * rows as AlarmManager alarms and caches the plan in preferences so a boot broadcast can arm it
 * again. It also picks a notification channel from the speak, vibrate and sound settings and
 * formats 12-hour clock texts, with ص for morning and م from noon. Each test starts from a fresh
 * sample day built in sampleDay.
 */
package com.dorrelor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SchedTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt before every test, so shifting session times in one test cannot leak into another.
     */
    private List<Data.Sess> day;

    @Before public void sampleDay() throws Exception {
        Host.morning();
        day = Data.parse(app, Host.sample("tab"), Host.sample("roster"));
    }

    /**
     * Renders each plan row as "kind time name". a[0] is the time in ms, a[1] the kind and a[2]
     * the name. Rows longer than seven slots also print a[7] and a[8] after ">", as in "end 8:55 ص
     * يوسف > K02 مريم".
     */
    private static String plan(List<Object[]> plan) {
        StringBuilder b = new StringBuilder();
        for (Object[] a : plan)
            b.append(a[1]).append(' ').append(Sched.h12ms((Long) a[0])).append(' ').append(a[2])
                    .append(a.length > 7 ? " > " + a[7] + " " + a[8] : "").append('\n');
        return b.toString();
    }

    @Test public void planFollowsTheAlertSettings() {
        // Rows keep the order Sched builds them in, not time order: the third session lists
        // breakend 10:45 before its 10:15 end. The last end row has empty next fields, and the
        // dayend row has no name. End alerts default to five minutes before the end (8:55); a lead
        // of 10 moves them to 8:50.
        assertEquals("start 8:15 ص يوسف\nhalf 8:37 ص يوسف\nend 8:55 ص يوسف > K02 مريم\n"
                + "start 9:00 ص مريم\nhalf 9:20 ص مريم\nend 9:35 ص مريم > K03 عمر\n"
                + "start 9:40 ص عمر\nhalf 10:00 ص عمر\nbreakend 10:45 ص عمر\nbreak 10:20 ص عمر\nend 10:15 ص عمر > K05 آدم\n"
                + "start 11:30 ص آدم\nhalf 11:50 ص آدم\nend 12:05 م آدم >  \ndayend 2:00 م \n", plan(Sched.buildPlan(app, day)));

        // Switching off start, half and day-end alerts leaves only end alerts.
        Store.setS(app, "before_end", "10");
        Store.setS(app, "alert_start", "0");
        Store.setS(app, "alert_half", "0");
        Store.setS(app, "alert_dayend", "0");
        assertEquals("end 8:50 ص يوسف > K02 مريم\nend 9:30 ص مريم > K03 عمر\nend 10:10 ص عمر >  \n",
                plan(Sched.buildPlan(app, day.subList(0, 3))));   // three sessions: no break alerts
        Store.setS(app, "before_end", "45");   // out of range: back to 5
        Store.setS(app, "alert_end", "0");
        Store.setS(app, "alert_break_start", "0");
        assertEquals("breakend 10:45 ص عمر\n", plan(Sched.buildPlan(app, day)));
        Store.setS(app, "before_end", "10");   // the break's end alert keeps to the minutes it tells
        assertEquals("breakend 10:40 ص عمر\n", plan(Sched.buildPlan(app, day)));
    }

    @Test public void armsOnlyWhatLiesAheadAndBootRearmsTheCachedPlan() throws Exception {
        // Exact alarms are allowed so scheduling goes through on the shadow.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The default plan has 15 rows (3+3+5+3 plus dayend), matching the cached array below.
        // Moving the first session three hours back puts its three rows in the past, so only 12
        // are armed.
        day.get(0).startMs -= 3 * 3_600_000L;   // the first session ran before dawn
        day.get(0).endMs -= 3 * 3_600_000L;
        assertEquals(12, Sched.scheduleAll(app, day));
        assertEquals(12, Sched.scheduleAll(app, day));   // the earlier plan is replaced, not added to
        assertEquals(12, alarms.getScheduledAlarms().size());
        // The earliest armed alert is the second session's 9:00 start.
        assertTrue(Sched.nextAlarmText(app).endsWith(" · 9:00 ص"));
        assertEquals(15, new JSONArray(Sched.prefs(app).getString("plan", "")).length());

        // Passing null cancels everything, and the next-alarm text falls back to its empty-state
        // message.
        Sched.scheduleAll(app, null);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals("مفيش تنبيه مجدول", Sched.nextAlarmText(app));
        // savePlan only caches. The boot broadcast is delivered when the main looper idles, and
        // its handling re-arms the 12 future rows and records the count.
        Sched.savePlan(app, day);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, alarms.getScheduledAlarms().size());
        assertEquals(12, Sched.prefs(app).getInt("armed_count", 0));

        Sched.scheduleAll(app, null);
        Sched.prefs(app).edit().putInt("plan_v", 1).apply();   // an older cache waits for a full schedule
        Sched.rearmFromCache(app);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test public void channelFollowsSpeakingVibrationAndSound() {
        // A custom sound gets its own channel id, "snd_" plus the hex hashCode of its URI,
        // carrying that sound. Vibration then outranks sound, and speaking outranks both.
        assertEquals("sessions", Sched.channelFor(app));
        Store.setS(app, "sound_uri", "content://media/bell");
        String custom = "snd_" + Integer.toHexString("content://media/bell".hashCode());
        assertEquals(custom, Sched.channelFor(app));
        assertEquals(Uri.parse("content://media/bell"),
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(custom).getSound());
        Store.setS(app, "vibrate", "1");
        assertEquals("sessions_vibe", Sched.channelFor(app));
        Store.setS(app, "speak", "1");
        assertEquals("sessions_speak", Sched.channelFor(app));
        // ensureChannel creates the channel currently chosen, here the speaking one.
        Sched.ensureChannel(app);
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("sessions_speak"));
    }

    @Test public void clockTexts() {
        // Hour 13 becomes 1 م, hour 00 becomes 12 ص and 12:00 counts as م. Text that is not a time
        // passes through unchanged, h12hm drops the suffix, h12ms(0) gives an empty string, and
        // isPm is false for unparsable input.
        assertEquals("1:05 م", Sched.h12("13:05"));
        assertEquals("12:30 ص", Sched.h12("00:30"));
        assertEquals("12:00 م", Sched.h12("12:00"));
        assertEquals("later", Sched.h12("later"));
        assertEquals("12:00", Sched.h12hm("12:00"));
        assertEquals("9:05", Sched.h12hm("21:05"));
        assertEquals("", Sched.h12ms(0));
        assertTrue(Sched.isPm("12:00"));
        assertFalse(Sched.isPm("11:59"));
        assertFalse(Sched.isPm("x"));
    }
}
