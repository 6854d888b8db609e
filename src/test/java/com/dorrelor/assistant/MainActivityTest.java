/*
 * Robolectric tests of MainActivity. The clock is set to 06:00, the sample caches are loaded and
 * exact alarms are allowed. One test launches the activity from a closeout tap and checks the
 * screen, the 15 armed alarms and the fade-in, then sends new intents. The other starts with an
 * empty schedule cache.
 */
package com.dorrelor.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void sheets() throws Exception {
        Host.morning();
        Store.setS(app, "tab_cache", Host.sample("tab"));
        Store.setS(app, "roster_cache", Host.sample("roster"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @Test public void showsTodayArmsRemindersAndOpensTheTappedSession() throws Exception {
        // Both rows are for K01. "3/12/2026" is later than 2026-01-05 whichever way its day and
        // month are read, so it is the row shown.
        Log.save(app, new JSONArray("[[\"2026-01-05\",\"K01\",\"يوسف\",\"قديم\"],[\"3/12/2026\",\"K01\",\"يوسف\",\"أحسن\"]]"));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        Intent tap = new Intent(app, MainActivity.class).putExtra("open", "closeout").putExtra("skey", today + "|K01");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        View decor = main.get().getWindow().getDecorView();
        // Two seconds lets the entry fade run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String screen = Host.screen(decor);
        // The tapped session's lines come first, above the list.
        assertTrue(screen, screen.startsWith("يوسف · 8:15 ص · 45 دقيقة\nيقول اسمه · 60%\nيطلب بالإشارة · 40%\n"
                + "الأدوات: كروت صور\nملاحظة: نكمل كروت الألوان\nآخر جلسة: 3/12/2026 K01 يوسف أحسن\n"
                + "8:15 ص · يوسف · 45 دقيقة\n9:00 ص · مريم · 40 دقيقة\n9:40 ص · عمر · 40 دقيقة\n"
                + "10:50 ص · ليلى · 40 دقيقة · غياب\n11:30 ص · آدم · 40 دقيقة\nالتنبيهات المتسجلة: 15 · الجاي: "));
        // The next-alarm text ends with 8:15 ص, the time of the first session.
        assertTrue(screen, screen.endsWith(" · 8:15 ص\n"));
        assertEquals(15, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        // The decor's content holds the ScrollView, and the ScrollView's first child is the root
        // whose alpha is faded.
        View content = ((ViewGroup) ((ViewGroup) decor.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(1f, content.getAlpha(), 0f);   // faded in

        // open=today clears the detail area, so the screen starts with the list.
        main.newIntent(new Intent(tap).putExtra("open", "today"));
        assertTrue(Host.screen(decor).startsWith("8:15 ص · يوسف"));
        main.newIntent(new Intent(tap).putExtra("open", "session"));
        assertFalse(Host.screen(decor).contains("آخر جلسة"));   // only a closeout shows the log row
    }

    @Test public void nothingCachedSaysSoAndAsksForNotifications() {
        // With an empty schedule cache there are no sessions and none are armed.
        // POST_NOTIFICATIONS is not granted in this test, so the activity requests it.
        Store.setS(app, "tab_cache", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("مفيش جلسات النهارده\nالتنبيهات المتسجلة: 0 · الجاي: مفيش تنبيه مجدول\n",
                Host.screen(main.getWindow().getDecorView()));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }
}
