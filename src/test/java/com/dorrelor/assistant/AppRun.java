/*
 * Starts the app in its host here, Robolectric, and does the device's part: it fills the sheet
 * caches as the app's sync would (-Dtab, -Droster: schedule and roster JSON files), applies
 * -Dsettings=key=value,..., starts MainActivity and prints its screen, then delivers each armed
 * alarm in time order to AlarmReceiver, plays media and starts the speech engine, printing each
 * notification and spoken line; taps the last notification, and finally sends BOOT_COMPLETED.
 * Run: mvn -B test -Dtest=AppRun   (not part of the plain test run)
 */
package com.dorrelor.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test public void run() throws Exception {
        Host.morning();
        Application app = RuntimeEnvironment.getApplication();
        Store.setS(app, "tab_cache", read("tab", "src/test/resources/sample/tab.json"));
        Store.setS(app, "roster_cache", read("roster", "src/test/resources/sample/roster.json"));
        for (String kv : System.getProperty("settings", "").split(","))
            if (kv.indexOf('=') > 0) Store.setS(app, kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        // The user has allowed notifications and exact alarms.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            System.out.println("    plays " + Host.clip(app, ds));
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("== screen\n" + Host.screen(main.get().getWindow().getDecorView()));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<>(alarms.getScheduledAlarms());
        due.sort(Comparator.comparingLong(a -> a.triggerAtTime));
        Notification last = null;
        for (ShadowAlarmManager.ScheduledAlarm a : due) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            System.out.println("== " + Sched.h12ms(a.triggerAtTime) + " " + i.getStringExtra("kind"));
            TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
            alarms.fireAlarm(a);
            shadowOf(Looper.getMainLooper()).idle();
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != before) {
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                System.out.println("    says " + shadowOf(tts).getLastSpokenText());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
            last = shadowOf(nm).getNotification(i.getIntExtra("id", 3000));
            System.out.println("    " + last.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + last.extras.getCharSequence(Notification.EXTRA_TEXT) + "  [" + last.getChannelId() + "]");
        }
        if (last != null) {
            main.newIntent(shadowOf(last.contentIntent).getSavedIntent());
            System.out.println("== tap on the last notification\n" + Host.screen(main.get().getWindow().getDecorView()));
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== after boot: " + Sched.prefs(app).getInt("armed_count", 0) + " alarms re-armed");
    }

    private static String read(String property, String dflt) throws Exception {
        return new String(Files.readAllBytes(Paths.get(System.getProperty(property, dflt))), StandardCharsets.UTF_8);
    }
}
