/*
 * The app's start: a logo header, today's sessions from the cached schedule and roster sheets,
 * and the reminder status after arming the plan. Opened from a reminder, it shows the tapped
 * session above the list and, for a closeout, that child's newest session-log row.
 */
package com.dorrelor.assistant;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;

/** Today's sessions and reminders; the UI is built in code. */
public class MainActivity extends Activity {
    /**
     * Today's sessions, parsed once in onCreate before show() runs, because show() finds the
     * tapped session by matching its key against this list.
     */
    private List<Data.Sess> sessions;
    /**
     * Holds the tapped session's lines. It is added right after the header, so it sits above the
     * day's list, and show() empties and refills it for each intent.
     */
    private LinearLayout detail;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        final LinearLayout root = column();
        // 16 dp in pixels. At density 2 this gives 32 px of padding and a 96 px (pad * 3) header
        // height.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        LinearLayout head = new LinearLayout(this);
        // A width of 0 with weight 1 lets the wordmark take all the width that the square pad * 3
        // mark leaves over.
        head.addView(Wordmark.onLight(this), new LinearLayout.LayoutParams(0, pad * 3, 1f));
        head.addView(new AppMark(this), new LinearLayout.LayoutParams(pad * 3, pad * 3));
        root.addView(head);
        detail = column();
        root.addView(detail);

        // An empty string stands for a cache that has never been filled; the test with an empty
        // schedule cache gets no sessions from it.
        sessions = Data.parse(this, Store.s(this, "tab_cache", ""), Store.s(this, "roster_cache", ""));
        if (sessions.isEmpty()) line(root, "مفيش جلسات النهارده");
        // Builds each row as 12-hour time, name and minutes, adding the status only when it is
        // non-empty, so an absent child reads "10:50 ص · ليلى · 40 دقيقة · غياب".
        for (Data.Sess s : sessions)
            line(root, Sched.h12(s.timeStr) + " · " + s.name + " · " + s.dur + " دقيقة"
                    + (s.status.length() > 0 ? " · " + s.status : ""));
        // Arms the reminders each time the screen is created; the returned count and the next
        // alarm's text are shown under the list.
        int armed = Sched.scheduleAll(this, sessions);
        line(root, "التنبيهات المتسجلة: " + armed + " · الجاي: " + Sched.nextAlarmText(this));
        // The permission result is not handled here, so the list and the reminders are built
        // either way.
        if (!Sched.notifAllowed(this))
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);

        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        setContentView(sv);
        // Runs after sessions and detail exist, so a reminder tap that launched the activity is
        // shown on the first frame.
        show(getIntent());
        // With reduced motion the root keeps full alpha and no animation runs.
        if (Motion.reduced(this)) return;
        root.setAlpha(0f);
        Motion.run(this, Motion.ENTRY, new Motion.Tick() { public void at(long ms) {
            // The alpha follows the eased fraction ms / ENTRY, so it goes from 0 at the start to 1
            // when ENTRY ms have passed.
            root.setAlpha(Motion.EASE_OUT.getInterpolation(ms / (float) Motion.ENTRY));
        }}, null);
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Stores the new intent so that a later getIntent() returns the latest tap and not the
        // launch intent.
        setIntent(i);
        show(i);
    }

    /** The session named by the reminder's skey, above the list; open=today shows the list alone. */
    private void show(Intent i) {
        // Cleared first so that each tap replaces the previous detail instead of adding below it.
        detail.removeAllViews();
        String open = i.getStringExtra("open"), skey = i.getStringExtra("skey");
        // With no skey, or with open=today, only the list shows.
        if (skey == null || "today".equals(open)) return;
        for (Data.Sess s : sessions) {
            if (!skey.equals(s.key)) continue;
            line(detail, s.name + " · " + Sched.h12(s.timeStr) + " · " + s.dur + " دقيقة");
            for (Data.Goal g : s.goals) line(detail, g.text + " · " + g.pct);
            if (s.tools.length() > 0) line(detail, "الأدوات: " + s.tools);
            if (s.nextNote.length() > 0) line(detail, "ملاحظة: " + s.nextNote);
            // Only a closeout looks up the child's newest log row, by name; a missing row gives
            // null and adds no line.
            JSONArray last = "closeout".equals(open) ? Log.lastFor(this, s.name) : null;
            if (last != null) {
                StringBuilder b = new StringBuilder("آخر جلسة:");
                // Joins every cell of the row with single spaces, as in "آخر جلسة: 3/12/2026 K01
                // يوسف أحسن".
                for (int k = 0; k < last.length(); k++) b.append(' ').append(Log.str(last, k));
                line(detail, b.toString());
            }
            // Stops at the first matching key; when nothing matches, detail stays empty.
            return;
        }
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private void line(LinearLayout to, String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(16);
        to.addView(t);
    }
}
