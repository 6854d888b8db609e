/*
 * Caches session-log rows in Store as a single JSON string, together with the save time, and picks
 * the newest row for a name. Dates in column 0 are normalized to zero-padded YYYY-MM-DD, so plain
 * string comparison orders them by date.
 */
package com.dorrelor.assistant;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/** Pure logic (no UI/state): session-log cache + loose date parsing for the "newest" rule.
 *  Rows are JSON arrays with the date in column 0 and the name in column 2. */
public class Log {

    /**
     * A null argument is saved as an empty array; "log_at" holds the save time in epoch
     * milliseconds.
     */
    static void save(Context ctx, JSONArray rows) {
        Store.setS(ctx, "log_cache", rows == null ? "[]" : rows.toString());
        Store.setS(ctx, "log_at", String.valueOf(System.currentTimeMillis()));
    }
    /**
     * A corrupt or absent cache reads as an empty array.
     */
    static JSONArray rows(Context ctx) { try { return new JSONArray(Store.s(ctx, "log_cache", "[]")); } catch (Exception e) { return new JSONArray(); } }

    /** Parse a loose numeric date (Y/M/D, D/M/Y, M/D/Y, or a spreadsheet serial day) to comparable YYYY-MM-DD, or null. */
    public static String iso(String when) {
        if (when == null) return null;
        String s = when.trim(); if (s.length() == 0) return null;
        ArrayList<Integer> nums = new ArrayList<>();
        Matcher mm = Pattern.compile("(\\d+)").matcher(s);
        // Only the first three digit runs are used, whatever separators lie between them.
        while (mm.find() && nums.size() < 3) { try { nums.add(Integer.parseInt(mm.group(1))); } catch (Exception ignorePart) {} }
        if (nums.size() >= 3) {
            int y = nums.get(0), mo = nums.get(1), d = nums.get(2);
            if (y <= 31) {
                // The first number is not a year: the year must be the last one.
                if (d <= 31) return null;
                // A first number above 12 can only be a day, so it swaps with the year; otherwise
                // the order is read as month/day/year.
                if (y > 12) { int t = d; d = y; y = t; }            // D/M/Y
                else { int t = mo; mo = y; y = d; d = t; }           // M/D/Y
            }
            // Two-digit years are taken as 2000 plus the value.
            if (y < 100) y += 2000;
            if (mo >= 1 && mo <= 12 && d >= 1 && d <= 31) return String.format(Locale.US, "%04d-%02d-%02d", y, mo, d);
            return null;
        }
        if (nums.size() == 1 && nums.get(0) > 20000) {
            // Serial 25569 maps to 0 ms, the epoch day, and each further unit adds one day.
            long ms = Math.round((nums.get(0) - 25569.0) * 86400000.0);
            // Formatted in UTC, where ms falls on that day's midnight, so zones west of UTC keep the day.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.format(new Date(ms));
        }
        return null;
    }
    /** Latest-dated log row whose column 2 equals the given name (null when none). */
    public static JSONArray lastFor(Context ctx, String groupName) {
        // best starts as "", so any valid date wins; with >=, the later row wins among rows with
        // equal dates.
        JSONArray rows = rows(ctx); String best = ""; JSONArray bestRow = null;
        for (int i = 0; i < rows.length(); i++) {
            JSONArray r = rows.optJSONArray(i); if (r == null) continue;
            // Names are compared exactly, without normName.
            if (!groupName.equals(str(r, 2))) continue;
            String iso = iso(str(r, 0));
            if (iso != null && iso.compareTo(best) >= 0) { best = iso; bestRow = r; }
        }
        return bestRow;
    }
    public static String str(JSONArray row, int i) { if (row == null || i >= row.length()) return ""; Object x = row.opt(i); return x == null ? "" : String.valueOf(x).trim(); }
}
