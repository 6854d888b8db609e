/*
 * Turns the active session list into a plan of timed alerts, arms each upcoming one as an
 * AlarmManager broadcast to AlarmReceiver, and caches the plan as JSON in prefs so rearmFromCache
 * can set it again without the session list. scheduleAll drives the flow: it cancels request codes
 * 1000 to 1079, walks the plan from buildPlan, skips past entries, arms up to 80, and then
 * savePlan stores the plan. Both arming paths call ensureChannel first so the channels exist, and
 * channelFor picks which one an alert uses. The remaining helpers format times as 12-hour text and
 * report permission and battery state.
 */
package com.dorrelor.assistant;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

/** Builds the alarm plan and sets it with AlarmManager.
 * The plan is cached in prefs so it can be re-armed later. */
public class Sched {
    /**
     * These are the fixed channel ids; custom-sound channels get ids built in customChannel
     * instead.
     */
    public static final String CHANNEL = "sessions", CHANNEL_VIBE = "sessions_vibe", CHANNEL_SPEAK = "sessions_speak";
    public static final String PREFS = "rise";

    /**
     * Every read and write of the plan cache and the arm counters in this class goes through this
     * private prefs file.
     */
    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Creates the channels: normal sound, vibration-only (silent) and spoken. */
    public static void ensureChannel(Context c) {
        // Recreating a channel that already exists is accepted and updates only its name and
        // description, not its sound or vibration, so calling this on every schedule is harmless.
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel nch = new NotificationChannel(CHANNEL, "تنبيهات الجلسات", NotificationManager.IMPORTANCE_HIGH);
        nch.setDescription("نص الجلسة، وقبل نهايتها");
        nch.enableVibration(true);
        nch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(nch);

        // بدون صوت — يهتز بس
        NotificationChannel vch = new NotificationChannel(CHANNEL_VIBE, "تنبيهات بالاهتزاز بس", NotificationManager.IMPORTANCE_HIGH);
        vch.setDescription("بدون صوت، اهتزاز بس");
        // A null sound makes the channel silent while vibration still runs.
        vch.setSound(null, null);
        vch.enableVibration(true);
        vch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(vch);

        // Spoken alerts: the notification itself stays silent.
        NotificationChannel tch = new NotificationChannel(CHANNEL_SPEAK, "تنبيهات بالكلام", NotificationManager.IMPORTANCE_HIGH);
        tch.setDescription("التنبيه بيتقال بصوت التليفون بدل الرنة");
        tch.setSound(null, null);
        tch.enableVibration(true);
        tch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(tch);

        customChannel(c); // pre-make the chosen custom sound's channel
    }

    /** A separate channel carrying the user's chosen custom sound. Returns its id, or null. */
    public static String customChannel(Context c) {
        // An empty URI means no custom sound was chosen, and callers fall back to another channel.
        String uri = Store.s(c, "sound_uri", "");
        if (uri.length() == 0) return null;
        // The id comes from the URI's hash, so choosing a different sound yields a new channel,
        // since a channel's sound can't be changed after creation, while the same sound reuses the
        // old one. For example, a URI whose hashCode is 255 gives "snd_ff".
        String id = "snd_" + Integer.toHexString(uri.hashCode());
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created once; later calls just return the id.
        if (nm.getNotificationChannel(id) == null) {
            NotificationChannel ch = new NotificationChannel(id, "تنبيهات بالصوت المختار", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("بالصوت اللي اخترته من إعدادات التليفون");
            ch.enableVibration(true);
            try {
                // If parsing or setting the sound throws, the channel is still created, with the
                // default notification sound.
                ch.setSound(Uri.parse(uri), new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            } catch (Exception ignore) {
            }
            ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(ch);
        }
        return id;
    }

    /** Which channel the current sound settings use. vibrate → silent channel. */
    public static String soundChannel(Context c) {
        // Vibrate wins over a custom sound: with vibrate set to "1", the custom channel is not
        // created here.
        if ("1".equals(Store.s(c, "vibrate", "0"))) return CHANNEL_VIBE;
        String custom = customChannel(c);
        return custom != null ? custom : CHANNEL;
    }

    /** Channel resolution order: spoken alerts first, then the plain sound settings. */
    public static String channelFor(Context c) {
        if (Speak.enabled(c)) return CHANNEL_SPEAK;
        return soundChannel(c);
    }

    /** Swaps ASCII digits for Arabic-Indic digits: 10 → "١٠". */
    static String ar(int n) {
        // Builds the text digit by digit. U+0660 is Arabic-Indic zero, so '7' maps to U+0667, and
        // a minus sign is copied as is.
        String s = String.valueOf(n), out = "";
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') out += (char) (0x0660 + (ch - '0'));
            else out += ch;
        }
        return out;
    }

    /**
     * Any stored value other than "0" counts as on, so "1", "yes" and an empty string are all on.
     */
    public static boolean on(Context c, String k, String dflt) {
        return !"0".equals(Store.s(c, k, dflt));
    }

    /** Minutes before a session's end for the end alert (1..30, default 5). */
    public static int beforeEnd(Context c) {
        // Falls back to 5 when the value doesn't parse, such as "abc", or lies outside 1 to 30,
        // such as "45".
        int v = 5;
        try { v = Integer.parseInt(Store.s(c, "before_end", "5")); } catch (Exception ignore) { }
        return (v >= 1 && v <= 30) ? v : 5;
    }

    /** 09:20 → "9:20 ص" */
    public static String h12(String hhmm) {
        // A negative result from Data.minutes is treated as unparsable, and the input is returned
        // unchanged. Example: "13:05" gives 785, 785/60 = 13, 13 % 12 = 1 and 785 % 60 = 5, so the
        // result is "1:05 م". "00:30" has hour 0, which shows as 12, giving "12:30 ص".
        int m = Data.minutes(hhmm);
        if (m < 0) return hhmm;
        return (m / 60 % 12 == 0 ? 12 : m / 60 % 12) + ":" + (m % 60 < 10 ? "0" + m % 60 : String.valueOf(m % 60))
                + " " + (m / 60 < 12 ? "ص" : "م");
    }

    /** 09:20 → "9:20" */
    public static String h12hm(String hhmm) {
        int m = Data.minutes(hhmm);
        if (m < 0) return hhmm;
        // Same hour arithmetic as h12: "12:00" gives 720, 12 % 12 = 0 shows as 12, so the result
        // is "12:00".
        return (m / 60 % 12 == 0 ? 12 : m / 60 % 12) + ":" + (m % 60 < 10 ? "0" + m % 60 : String.valueOf(m % 60));
    }

    /** epoch ms → 12-hour time with ص/م; empty for ms <= 0. */
    public static String h12ms(long ms) {
        if (ms <= 0) return "";
        // Formats in the default time zone with a US locale, so the digits stay ASCII for
        // Data.minutes.
        return h12(new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(new java.util.Date(ms)));
    }

    /** Is this clock time in the evening/night (12:00–23:59)? */
    public static boolean isPm(String hhmm) {
        // Unparsable input yields a negative value and therefore counts as morning.
        return Data.minutes(hhmm) >= 720;
    }

    /** The planned alarms as Object[]{ at, kind, name, cls, dur, key, open,
     * nextCode, nextName } — the last two only on "end" alarms. */
    public static List<Object[]> buildPlan(Context c, List<Data.Sess> active) {
        List<Object[]> plan = new ArrayList<Object[]>();
        boolean starts = on(c, "alert_start", "1"), halves = on(c, "alert_half", "1"),
                ends = on(c, "alert_end", "1");

        for (Data.Sess r : active) {
            // A session without an end time, or with one of the four listed closing statuses, gets
            // no alerts at all.
            if (r.endMs <= 0 || r.status != null && (r.status.equals("مكتملة") || r.status.equals("غياب")
                    || r.status.equals("ملغي") || r.status.equals("توقفت"))) continue;
            String cname = r.name == null ? "" : r.name;
            int dur = r.dur;
            // the next session that is still pending — its name and code
            String nextCode = "", nextName = "";
            // Scans forward from r's position for the first session not in a closing status;
            // unlike the outer filter, a missing endMs doesn't skip it. indexOf matches with
            // equals, so among equal entries it finds the first.
            for (int j = active.indexOf(r) + 1; j < active.size(); j++) {
                Data.Sess n = active.get(j);
                if (n.status != null && (n.status.equals("مكتملة") || n.status.equals("غياب")
                        || n.status.equals("ملغي") || n.status.equals("توقفت"))) continue;
                nextCode = n.code == null ? "" : n.code;
                nextName = n.name == null ? "" : n.name;
                break;
            }

            // The start alert needs a real start time.
            if (starts && r.startMs > 0)
                plan.add(new Object[]{r.startMs, "start", cname, "", dur, r.key, "session"});
            // Example: a start at 09:00 with dur 45 gives 45 × 60000 / 2 = 1,350,000 ms, which is
            // 09:22:30. The long cast keeps the product from overflowing int. With startMs 0 the
            // time lands near the epoch, and scheduleAll drops it as past.
            if (halves)
                plan.add(new Object[]{r.startMs + (long) r.dur * 60000L / 2L, "half", cname, "", dur, r.key, "session"});

            // Break alerts: only around the break after the third session, when there are at least four.
            if (on(c, "alert_break", "1") && active.size() >= 4 && r == active.get(2))
                plan.add(new Object[]{active.get(3).startMs - beforeEnd(c) * 60000L, "breakend", cname, "", dur, r.key, "session"});
            // The break-start alert fires at the third session's end, and the break-end alert
            // above fires beforeEnd minutes, the count that its text tells, before the fourth
            // session starts. Both compare by reference, so they attach only to the object at index 2.
            if (on(c, "alert_break_start", "1") && active.size() >= 4 && r == active.get(2))
                plan.add(new Object[]{r.endMs, "break", cname, "", dur, r.key, "session"});

            if (ends) {
                // Example: an end at 10:30 with be 5 puts the alert at 10:25. Only these entries
                // carry nextCode and nextName, making them 9 elements long, which scheduleAll and
                // savePlan detect through a.length.
                int be = beforeEnd(c); // N minutes before the end, user-set
                plan.add(new Object[]{r.endMs - be * 60000L, "end", cname, "", dur, r.key,
                        "closeout", nextCode, nextName});
            }
        }
        // end of day (14:00 today)
        if (on(c, "alert_dayend", "1")) {
            // Uses today's date in the default time zone; once 14:00 has passed, the entry is in
            // the past and scheduleAll drops it, so no dayend alert is set for another day.
            java.util.Calendar two = java.util.Calendar.getInstance();
            two.set(java.util.Calendar.HOUR_OF_DAY, 14); two.set(java.util.Calendar.MINUTE, 0);
            two.set(java.util.Calendar.SECOND, 0); two.set(java.util.Calendar.MILLISECOND, 0);
            plan.add(new Object[]{two.getTimeInMillis(), "dayend", "", "", 0, "", "today"});
        }
        return plan;
    }

    /** Cancels the previous alarms and sets the upcoming ones from the plan (at most 80).
     * Returns how many were set. */
    public static int scheduleAll(Context c, List<Data.Sess> active) {
        // Each request code is probed with FLAG_NO_CREATE, which returns null when no matching
        // PendingIntent exists. The bare Intent still matches because extras are ignored when
        // PendingIntents are matched.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // cancel the previous plan's alarms first
        for (int i = 0; i < 80; i++) {
            PendingIntent old = PendingIntent.getBroadcast(c, 1000 + i,
                    new Intent(c, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (old != null) { am.cancel(old); old.cancel(); }
        }
        // A null or empty list still cancels everything above and records zero armed alarms.
        if (active == null || active.isEmpty()) {
            prefs(c).edit().putInt("armed_count", 0).apply();
            return 0;
        }
        ensureChannel(c);

        long now = System.currentTimeMillis();
        int set = 0;
        for (Object[] a : buildPlan(c, active)) {
            // Element 0 is a boxed Long because buildPlan stores long values, and this cast relies
            // on that.
            long at = (Long) a[0];
            // skip alarms that are past or about to fire
            if (at <= now + 3000) continue;
            // Past entries don't take a slot: set counts only armed alarms, so request codes
            // 1000+set and notification ids 2000+set run consecutively and stay within the range
            // the cancel loop clears.
            if (set >= 80) break; // cap
            Intent i = new Intent(c, AlarmReceiver.class);
            i.putExtra("kind", (String) a[1]);
            i.putExtra("name", (String) a[2]);
            i.putExtra("cls", (String) a[3]);
            i.putExtra("dur", ((Integer) a[4]).intValue());
            // The before value is read at arm time and is not stored in the plan.
            i.putExtra("before", beforeEnd(c));
            i.putExtra("skey", (String) a[5]);
            i.putExtra("open", (String) a[6]);
            i.putExtra("ncode", a.length > 7 ? (String) a[7] : "");
            i.putExtra("nname", a.length > 8 ? (String) a[8] : "");
            i.putExtra("id", 2000 + set); // distinct notification id per alarm
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code. FLAG_IMMUTABLE is required from API 31.
            PendingIntent pi = PendingIntent.getBroadcast(c, 1000 + set, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                // setAlarmClock gives an exact wake-up and appears in the system's next-alarm info
                // that nextAlarmText reads. Without exact-alarm permission, or if it throws, an
                // inexact alarm that is allowed while idle is used.
                if (canExact(c))
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, pi), pi);
                else
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } catch (Exception e) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
            set++;
        }
        // armed_at records when scheduling ran, not when the alarms fire.
        prefs(c).edit().putInt("armed_count", set).putLong("armed_at", now).apply();
        // savePlan calls buildPlan again, so the cache holds every entry including past ones, and
        // rearmFromCache filters them by time.
        savePlan(c, active); // same plan → cache for re-arming
        return set;
    }

    /** Stores the planned alarms in prefs as JSON for later re-arming. */
    public static void savePlan(Context c, List<Data.Sess> active) {
        // Keys are single letters, and nc and nn are written only for end entries. Any exception
        // leaves the previous cache untouched.
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            for (Object[] a : buildPlan(c, active)) {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("at", ((Long) a[0]).longValue()); o.put("k", (String) a[1]);
                o.put("n", (String) a[2]); o.put("c", (String) a[3]);
                o.put("d", ((Integer) a[4]).intValue()); o.put("s", (String) a[5]); o.put("o", (String) a[6]);
                if (a.length > 7) o.put("nc", (String) a[7]); // next session code
                if (a.length > 8) o.put("nn", (String) a[8]); // next session name
                arr.put(o);
            }
            // plan_v=2 marks the current cache format
            prefs(c).edit().putString("plan", arr.toString()).putInt("plan_v", 2).apply();
        } catch (Exception ignore) {
        }
    }

    /** Re-arms the upcoming alarms from the cached plan. */
    public static void rearmFromCache(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Needs no session list: every extra comes from the JSON except before, which is read from
        // the current setting.
        String plan = prefs(c).getString("plan", "");
        if (plan.length() == 0) return;
        // older cache format → leave it until a full schedule runs
        if (prefs(c).getInt("plan_v", 1) != 2) return;
        ensureChannel(c);
        long now = System.currentTimeMillis();
        // A malformed cache is ignored, and alarms armed before the failure stay set.
        try {
            org.json.JSONArray arr = new org.json.JSONArray(plan);
            int set = 0;
            // Request codes start at 1000 again, so re-arming overwrites alarms that scheduleAll
            // set with the same codes instead of adding to them.
            for (int k = 0; k < arr.length() && set < 80; k++) { // same cap as scheduleAll
                org.json.JSONObject o = arr.getJSONObject(k);
                long at = o.optLong("at", 0);
                if (at <= now + 3000) continue;
                Intent i = new Intent(c, AlarmReceiver.class);
                // Missing fields fall back to defaults, and the kind defaults to "start".
                i.putExtra("kind", o.optString("k", "start"));
                i.putExtra("name", o.optString("n", ""));
                i.putExtra("cls", o.optString("c", ""));
                i.putExtra("dur", o.optInt("d", 0));
                i.putExtra("before", beforeEnd(c));
                i.putExtra("skey", o.optString("s", ""));
                i.putExtra("open", o.optString("o", ""));
                i.putExtra("ncode", o.optString("nc", ""));
                i.putExtra("nname", o.optString("nn", ""));
                i.putExtra("id", 2000 + set);
                PendingIntent pi = PendingIntent.getBroadcast(c, 1000 + set, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    if (canExact(c))
                        am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, pi), pi);
                    else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                } catch (Exception e) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                }
                set++;
            }
            // Only armed_count is updated; armed_at keeps the time of the last full schedule.
            prefs(c).edit().putInt("armed_count", set).apply();
        } catch (Exception ignore) {
        }
    }

    public static boolean canExact(Context c) {
        // Before API 31, exact alarms need no grant, so they are reported as allowed.
        if (Build.VERSION.SDK_INT < 31) return true;
        return ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    public static boolean notifAllowed(Context c) {
        // Notification permission is a runtime grant only from API 33.
        if (Build.VERSION.SDK_INT < 33) return true;
        return c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean batteryFree(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // True when the app is exempt from battery optimizations.
        return pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    public static String nextAlarmText(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // getNextAlarmClock reports the next alarm set with setAlarmClock by any app, not only
        // this one.
        AlarmManager.AlarmClockInfo info = am.getNextAlarmClock();
        if (info == null) return "مفيش تنبيه مجدول";
        java.util.Date d = new java.util.Date(info.getTriggerTime());
        // The date is formatted in the Arabic locale, and the time goes through h12 as a US-locale
        // HH:mm string so Data.minutes can parse it.
        return new java.text.SimpleDateFormat("d MMM", new java.util.Locale("ar")).format(d)
                + " · " + h12(new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(d));
    }
}
