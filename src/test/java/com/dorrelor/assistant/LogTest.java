/*
 * Robolectric tests of Log. One saves session-log rows and picks a name's newest row by its parsed
 * date. The other checks that Log.iso turns loose date text and day serials into yyyy-MM-dd, or
 * null.
 */
package com.dorrelor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void lastForPicksTheNewestRowOfThatName() throws Exception {
        // Rows a and f both read as 2026-12-24, b as 2025-12-24 and d as 2026-12-20. Row e has no
        // readable date, and row c belongs to another name.
        Log.save(app, new JSONArray("[[\"24/12/2026\",\"\",\"يوسف\",\"a\"],[\"46015\",\"\",\"يوسف\",\"b\"],"
                + "[\"12/25/2026\",\"\",\"مريم\",\"c\"],[\"2026-12-20\",\"\",\"يوسف\",\"d\"],[\"soon\",\"\",\"يوسف\",\"e\"],"
                + "[\"2026/12/24\",\"\",\"يوسف \",\"f\"]]"));
        assertEquals("f", Log.str(Log.lastFor(app, "يوسف"), 3));   // equal dates: the later row; trimmed names match
        assertNull(Log.lastFor(app, "عمر"));
        // A cache that is not valid JSON gives null rather than an exception.
        Store.setS(app, "log_cache", "{broken");
        assertNull(Log.lastFor(app, "يوسف"));
    }

    @Test public void isoReadsLooseDates() {
        assertEquals("2026-03-04", Log.iso("2026/3/4"));
        assertEquals("2026-03-24", Log.iso("24.3.2026"));   // D/M/Y: a first number above 12 is the day
        assertEquals("2026-03-24", Log.iso(" 3/24/2026 "));
        // A two-digit year is read as 20xx, so 45 becomes 2045.
        assertEquals("2045-01-02", Log.iso("45-1-2"));
        assertEquals("2025-12-24", Log.iso("46015"));
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));   // west of UTC: still the serial's own day
        try { assertEquals("2025-12-24", Log.iso("46015")); } finally { TimeZone.setDefault(zone); }
        // Rejected forms: three short numbers, month 13, and 12345.
        assertNull(Log.iso("3/4/5"));
        assertNull(Log.iso("2026-13-01"));
        assertNull(Log.iso("12345"));
        assertNull(Log.iso(" "));
        assertNull(Log.iso(null));
    }
}
