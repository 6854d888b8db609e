/*
 * Turns sheet JSON (objects holding a "values" array whose first row is a header) into today's
 * sessions, a kid roster and availability rows, and supplies the slot table they use. parse joins
 * each schedule row to the roster by child code, moves it to its configured slot or a stored
 * same-day swap, and timestamps it for today. It then lets stored reservations replace sessions in
 * their slots and sorts the list by start time. Slot starts and lengths come from the stored
 * "slots" setting, and each falls back to its own default array. Parse errors are swallowed and
 * whatever was built so far is returned.
 */
package com.dorrelor.assistant;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure data logic (no Android UI): constants, schedule/roster parsing, availability, helpers. */
public class Data {

    // Default start times and lengths (minutes) of the 8 daily slots; the stored "slots" setting
    // ("HH:MM|minutes,..." with exactly 8 entries) overrides them.
    public static final String[] SLOT_START = {"08:15","09:00","09:40","10:50","11:30","12:10","12:50","13:30"};
    /**
     * Parallel to SLOT_START by index, so slot 0 starts at 08:15 and lasts 45 minutes.
     */
    public static final int[]    SLOT_MIN   = {45, 40, 40, 40, 40, 40, 40, 30};
    /**
     * Sunday-first order, the same order as the "days" flags.
     */
    public static final String[] AR_DAYS = {"الأحد","الاثنين","الثلاثاء","الأربعاء","الخميس","الجمعة","السبت"};
    public static final String[] DAY_SHORT = {"أحد","اثنين","ثلاثاء","أربعاء","خميس","جمعة","سبت"};
    /** Active work days per weekday (sun..sat) from the stored "days" flags. */
    public static boolean[] workDays(Context c) {
        // The default "1111100" makes Sunday through Thursday work days; any character other than
        // '1', or a string shorter than 7, leaves that day off.
        String f = Store.s(c, "days", "1111100");
        boolean[] w = new boolean[7];
        for (int i = 0; i < 7 && i < f.length(); i++) w[i] = (f.charAt(i) == '1');
        return w;
    }
    public static boolean workingDay(Context c) {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives the 0-based index into the
        // Sunday-first flags.
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        return workDays(c)[dow];
    }
    public static boolean isFriday() { return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY; }
    /**
     * Rejects the whole setting and returns the shared default array if there are not exactly 8
     * comma entries, if an entry has no '|' part, or if a time fails minutes(); callers must not
     * modify the returned array. For example, an entry "08:00|45" yields "08:00".
     */
    public static String[] slotStart(Context c) {
        String f = Store.s(c, "slots", "");
        if (f.length() == 0) return SLOT_START;
        String[] items = f.split(",");
        if (items.length != SLOT_START.length) return SLOT_START;
        String[] out = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] pp = items[i].split("\\|");
            if (pp.length < 2 || minutes(pp[0]) < 0) return SLOT_START;
            out[i] = pp[0];
        }
        return out;
    }
    /**
     * Checked separately from slotStart, so bad times with valid lengths give default starts with
     * custom lengths. For example, "09:00|50" yields 50, while "09:00|3" makes every slot fall
     * back to SLOT_MIN.
     */
    public static int[] slotMin(Context c) {
        String f = Store.s(c, "slots", "");
        if (f.length() == 0) return SLOT_MIN;
        String[] items = f.split(",");
        if (items.length != SLOT_MIN.length) return SLOT_MIN;
        int[] out = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] pp = items[i].split("\\|");
            if (pp.length < 2) return SLOT_MIN;
            // digits() lets "45min" read as 45; an empty part becomes -1 through num's fallback
            // and fails the range check.
            int v = (int) num(digits(pp[1]), -1);
            if (v < 5 || v > 180) return SLOT_MIN;
            out[i] = v;
        }
        return out;
    }

    /**
     * One session for today, built by parse either from a schedule row enriched with roster
     * columns or from a stored reservation.
     */
    public static class Sess {
        public String code = "", name = "", timeStr = "", status = "", cls = "", age = "", tools = "";
        public String nextNote = "", photoGuide = "", sheetTime = "", key = "";
        /**
         * dur stays 40 when the sheet's duration has no usable digits.
         */
        public int order = 0, dur = 40;
        public boolean slotOut = false; // effective slot lies outside the configured slots
        public boolean swapped = false;  // this session was swapped to a different slot for today
        public boolean reserve = false;  // inserted from today's stored reservations
        public int effSlot = -1;        // 0-based effective slot
        /**
         * startMs and endMs stay 0 when no time could be parsed, and the sort in parse puts such
         * sessions last.
         */
        public List<Goal> goals = new ArrayList<>(); public long startMs = 0, endMs = 0;
        // Five minutes before the session ends.
        public long closeMs() { return endMs - 5 * 60 * 1000; }
    }
    public static class Goal { public String text = "", pct = "", type = ""; }

    public static class Kid { public String code = "", name = "", age = "", tools = ""; }

    /**
     * Cells that are missing, or that lie past the row's end, read as ""; other values are
     * stringified and trimmed.
     */
    static String str(JSONArray row, int i) {
        if (row == null || i >= row.length()) return "";
        Object x = row.opt(i);
        return x == null ? "" : String.valueOf(x).trim();
    }
    /**
     * Any text that cannot be parsed, including "", yields the fallback d.
     */
    static double num(String s, double d) { try { return Double.parseDouble(s); } catch (Exception e) { return d; } }
    static String digits(String s) { StringBuilder b = new StringBuilder(); for (char ch : s.toCharArray()) if (Character.isDigit(ch)) b.append(ch); return b.toString(); }

    /** Kid roster: column 0 code, 1 name, 2 age, 17 tools; rows without code or name are skipped. */
    public static List<Kid> kids(Context ctx, String rosterJson) {
        List<Kid> list = new ArrayList<>();
        try {
            // Row 0 is the header, so the loop starts at 1.
            JSONObject rj = new JSONObject(rosterJson); JSONArray rv = rj.optJSONArray("values"); if (rv == null) return list;
            for (int i = 1; i < rv.length(); i++) {
                JSONArray r = rv.optJSONArray(i); if (r == null || r.length() == 0) continue;
                String code = str(r, 0); if (code.length() == 0) continue;
                Kid kid = new Kid();
                kid.code = code; kid.name = str(r, 1); kid.age = str(r, 2); kid.tools = str(r, 17);
                // Rows that have a code but no name are dropped.
                if (kid.name.length() != 0) list.add(kid);
            }
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * Roster columns: 0 code, 1 name, 2 age, 4–15 four goals as (text, pct, type) triples, 17
     * tools, 18 photo guide, 19 next note. Schedule columns: 0 order, 1 time, 2 duration, 3 code,
     * 4 name, 5 status. Invalid roster JSON throws here and yields an empty list.
     */
    public static List<Sess> parse(Context ctx, String tabJson, String rosterJson) {
        List<Sess> list = new ArrayList<>();
        try {
            JSONObject rj = new JSONObject(rosterJson); JSONArray rv = rj.optJSONArray("values");
            Map<String, Sess> roster = new HashMap<>();
            if (rv != null) for (int i = 1; i < rv.length(); i++) {
                JSONArray r = rv.optJSONArray(i); if (r == null || r.length() == 0) continue;
                String code = str(r, 0); if (code.length() == 0) continue;
                Sess s = new Sess(); s.name = str(r, 1); s.age = str(r, 2);
                for (int g = 0; g < 4; g++) {
                    // Goal g starts at column 4+3g: g=0 uses columns 4–6 and g=3 uses 13–15. Goals
                    // with empty text are skipped.
                    int b = 4 + g * 3; String text = str(r, b);
                    if (text.length() == 0) continue;
                    Goal gObj = new Goal(); gObj.text = text; gObj.pct = str(r, b + 1); gObj.type = str(r, b + 2);
                    s.goals.add(gObj);
                }
                s.tools = str(r, 17); s.photoGuide = str(r, 18); s.nextNote = str(r, 19);
                // If a code appears twice, the later row replaces the earlier one.
                roster.put(code, s);
            }

            JSONObject tj = new JSONObject(tabJson); JSONArray tv = tj.optJSONArray("values"); if (tv == null) return list;
            for (int i = 1; i < tv.length(); i++) {
                JSONArray r = tv.optJSONArray(i); if (r == null) continue;
                String code = str(r, 3); if (code.length() == 0) continue;
                if (code.indexOf("إجمالي") >= 0 || code.trim().equalsIgnoreCase("BREAK")) continue; // summary/BREAK rows
                if (str(r, 4).trim().equalsIgnoreCase("break")) continue; // explicit break row
                // The order column must contain at least one digit.
                if (digits(str(r, 0)).length() == 0) continue; // only real numbered sessions (drops note/legend rows)
                Sess s = new Sess();
                // If column 0 is not a plain number (e.g. "3a"), the row index i becomes the
                // order.
                s.order = (int) num(str(r, 0), i); s.timeStr = str(r, 1); s.dur = (int) num(digits(str(r, 2)), 40); s.code = code;
                s.name = str(r, 4); s.status = str(r, 5);
                Sess rs = roster.get(code);
                // A name taken from the sheet wins over the roster name; the goals list is shared
                // with the roster entry, not copied.
                if (rs != null) { if (s.name.length() == 0) s.name = rs.name; s.age = rs.age; s.tools = rs.tools; s.nextNote = rs.nextNote; s.photoGuide = rs.photoGuide; s.goals = rs.goals; }
                // Effective slot: the sheet order, unless the session was swapped to another slot for today.
                int slotIdx = s.order - 1;
                // The swap is stored per day and per child under "swap|yyyy-MM-dd|code" as a
                // 1-based slot.
                String[] starts = slotStart(ctx); String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                int swapSlot;
                // A missing or non-numeric swap reads as -1 and is ignored; a stored "3" moves the
                // session to index 2.
                try { swapSlot = Integer.parseInt(Store.s(ctx, "swap|" + today + "|" + code, "")); } catch (Exception ex) { swapSlot = -1; }
                if (swapSlot >= 1 && swapSlot <= starts.length) { s.swapped = true; slotIdx = swapSlot - 1; }
                int[] mins = slotMin(ctx);
                int nsm;
                // For a valid index the sheet time moves to sheetTime and the slot table supplies
                // time and length: order 4 maps to index 3, which starts at "10:50" and lasts 40
                // minutes.
                if (slotIdx >= 0 && slotIdx < starts.length) {
                    s.sheetTime = s.timeStr; s.timeStr = starts[slotIdx]; s.dur = mins[slotIdx]; s.effSlot = slotIdx;
                    nsm = minutes(s.timeStr);
                } else { s.slotOut = true; nsm = minutes(s.timeStr); } // outside the slots: use the sheet's time
                // Sets today's date to the parsed hour and minute, and end = start + dur minutes.
                // If the time cannot be parsed, startMs stays 0 and key stays empty.
                if (nsm >= 0) { Calendar c = Calendar.getInstance(); c.set(Calendar.HOUR_OF_DAY, nsm / 60); c.set(Calendar.MINUTE, nsm % 60); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); s.startMs = c.getTimeInMillis(); s.endMs = s.startMs + (long) s.dur * 60_000L; s.key = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(s.startMs)) + "|" + s.code; }
                list.add(s);
            }

            // No sessions on Fridays.
            if (isFriday()) { list.clear(); return list; }
            // Today's stored reservations (slot number -> child code) replace the regular session in their slot.
            try {
                // Reservations are a JSON object under "resv|date" that maps a slot-number key
                // such as "2" to a child code.
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                String resv = Store.s(ctx, "resv|" + today, "");
                if (resv.length() > 0) {
                    JSONObject rr = new JSONObject(resv);
                    Iterator<String> it = rr.keys();
                    String[] starts = slotStart(ctx); int[] mins = slotMin(ctx);
                    while (it.hasNext()) {
                        String k = it.next(); String rcode = rr.optString(k, "");
                        // Keys that are not numeric, slots out of range and empty codes are
                        // skipped.
                        int slot; try { slot = Integer.parseInt(k); } catch (Exception ex) { continue; }
                        if (slot < 1 || slot > starts.length || rcode.length() == 0) continue;
                        // Walks backwards so removals do not shift indexes not yet visited, and
                        // keeps reserved entries already inserted.
                        for (int j = list.size() - 1; j >= 0; j--) if (list.get(j).effSlot == slot - 1 && !list.get(j).reserve) list.remove(j);
                        Sess rs = roster.get(rcode);
                        Sess ins = new Sess(); ins.order = slot; ins.effSlot = slot - 1; ins.code = rcode; ins.reserve = true;
                        // A reserved code missing from the roster shows the code itself as the
                        // name.
                        ins.name = rs != null ? rs.name : rcode; ins.age = rs != null ? rs.age : ""; ins.tools = rs != null ? rs.tools : "";
                        if (rs != null) ins.goals = rs.goals;
                        ins.timeStr = starts[slot - 1]; ins.dur = mins[slot - 1];
                        int nsm = minutes(ins.timeStr);
                        if (nsm >= 0) { Calendar c2 = Calendar.getInstance(); c2.set(Calendar.HOUR_OF_DAY, nsm / 60); c2.set(Calendar.MINUTE, nsm % 60); c2.set(Calendar.SECOND, 0); c2.set(Calendar.MILLISECOND, 0); ins.startMs = c2.getTimeInMillis(); ins.endMs = ins.startMs + (long) ins.dur * 60_000L; ins.key = today + "|" + rcode; }
                        list.add(ins);
                    }
                }
            } catch (Exception ignored) {}
            // Ascending by start time; a startMs of 0 is treated as Long.MAX_VALUE so untimed
            // sessions come last. Collections.sort is stable, so ties keep their order.
            Collections.sort(list, new Comparator<Sess>() { public int compare(Sess a, Sess b) { long ka = a.startMs > 0 ? a.startMs : Long.MAX_VALUE, kb = b.startMs > 0 ? b.startMs : Long.MAX_VALUE; return ka < kb ? -1 : (ka > kb ? 1 : 0); } });
        } catch (Exception ignored) {}
        return list;
    }

    /** Normalize an Arabic name: drop star marks, unify alef/ya/waw/ta-marbuta forms, trim, collapse spaces. */
    public static String normName(String s) {
        if (s == null) return "";
        // Makes spellings with a hamza on or under alef, or with madda, compare equal to a plain
        // alef, and likewise for the ya, waw and ta-marbuta variants; whitespace runs become one
        // space.
        return s.replace("*", "").replace("\u066D", "").trim()
                .replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627').replace('\u0671', '\u0627')
                .replace('\u0649', '\u064A').replace('\u0626', '\u064A').replace('\u0624', '\u0648').replace('\u0629', '\u0647')
                .replaceAll("\\s+", " ");
    }

    public static class Avail {
        public String date = "", code = "", name = "", time = "", result = "", reason = "", who = "", color = "", cell = "";
        public int slot = 0;
        /**
         * Exact comparison with the trimmed result cell.
         */
        public boolean free() { return "متاح".equals(result); }
    }

    /** Parse availability values JSON. Columns: 0 date, 1 child_code, 2 name, 3 slot (hour 1-8),
     *  4 time, 5 result (متاح = free), 6 reason, 7 who, 8 color, 9 cell. */
    public static List<Avail> avail(String json) {
        List<Avail> out = new ArrayList<>();
        if (json == null || json.length() == 0) return out;
        try {
            JSONObject v = new JSONObject(json); JSONArray vv = v.optJSONArray("values"); if (vv == null) return out;
            for (int i = 1; i < vv.length(); i++) {
                JSONArray r = vv.optJSONArray(i); if (r == null) continue;
                Avail a = new Avail();
                a.date = str(r,0); a.code = str(r,1); a.name = str(r,2);
                // Keeps only digits, so "hour 3" reads as 3; a cell without digits gives 0, which
                // is rejected below.
                a.slot = (int) num(digits(str(r,3)), 0);
                a.time = str(r,4); a.result = str(r,5); a.reason = str(r,6); a.who = str(r,7); a.color = str(r,8); a.cell = str(r,9);
                if (a.name.length() == 0 && a.code.length() == 0) continue;
                // Only hours 1–8 are kept, matching the 8 configured slots.
                if (a.slot < 1 || a.slot > 8) continue;
                out.add(a);
            }
        } catch (Exception ignored) {}
        return out;
    }
    /** Find the availability row for a session: same slot and date (rows without a date match any date);
     *  matched by child_code when both have one, otherwise by normalized name. */
    public static Avail availFor(List<Avail> all, String date, int slot, String childCode, String name) {
        // The first match in list order wins. When both sides have a code, a code mismatch skips
        // the row without trying the name; an empty normalized name never matches.
        if (all == null || all.isEmpty()) return null;
        String nm = normName(name);
        for (Avail a : all) {
            if (a.slot != slot) continue;
            if (date != null && date.length() > 0 && a.date.length() > 0 && !a.date.equals(date)) continue;
            if (childCode != null && childCode.length() > 0 && a.code.length() > 0) { if (a.code.equals(childCode)) return a; continue; }
            if (nm.length() > 0 && normName(a.name).equals(nm)) return a;
        }
        return null;
    }

    /** All availability rows for one date + hour (any child), in sheet order. */
    public static List<Avail> inSlot(List<Avail> all, String date, int slot) {
        // Uses the same date rule as availFor: an empty date on either side matches any date.
        List<Avail> out = new ArrayList<>(); if (all == null) return out;
        for (Avail a : all) {
            if (a.slot != slot) continue;
            if (date != null && date.length() > 0 && a.date.length() > 0 && !a.date.equals(date)) continue;
            out.add(a);
        }
        return out;
    }
    /**
     * Strips spaces; a string containing the afternoon marker adds 12 to hours below 12, and the
     * morning marker turns 12 into 0. "08:15" gives 495, "1:30" with the afternoon marker gives
     * 810, and anything after the second colon is ignored. Unparsable input returns -1.
     */
    public static int minutes(String ts) {
        if (ts == null) return -1; ts = ts.replace(" ", ""); boolean pm = ts.indexOf("م") >= 0, am = ts.indexOf("ص") >= 0;
        ts = ts.replace("ص", "").replace("م", ""); String[] hm = ts.split(":"); if (hm.length < 2) return -1; int h, m;
        try { h = Integer.parseInt(hm[0].trim()); m = Integer.parseInt(hm[1].trim()); } catch (Exception e) { return -1; }
        if (pm && h < 12) h += 12; else if (am && h == 12) h = 0; return h * 60 + m;
    }
}
