/*
 * Robolectric tests of Data. They cover how today's sessions are built from the cached schedule
 * and roster together with swap and reservation settings. They also check the days and slots
 * settings against their defaults, the rule that roster rows need both a code and a name, and
 * availability lookup by code or normalised name.
 */
package com.dorrelor.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void todaysSessionsJoinTheRosterAndHonourSwapsAndReservations() throws Exception {
        Host.morning();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // After this swap setting, K01 is listed at 13:30 and flagged swap, while its sheetTime
        // keeps 8:15.
        Store.setS(app, "swap|" + today + "|K01", "8");
        // Only the "2" entry shows up in the result: K05 is reserved at 09:00 under its full
        // roster name. The key "x" has no effect there.
        Store.setS(app, "resv|" + today, "{\"2\":\"K05\",\"x\":\"K01\",\"9\":\"K03\"}");
        // An extra row is inserted before the total row, for a code that is not in the roster. It
        // comes out with an empty key, its raw time text, a duration of 30 read from "30 د", and
        // the out flag.
        String tab = Host.sample("tab").replace("[\"\",\"\",\"\",\"إجمالي\"", "[\"9\",\"لاحقا\",\"30 د\",\"K09\",\"سارة\",\"\"],[\"\",\"\",\"\",\"إجمالي\"");
        StringBuilder b = new StringBuilder();
        List<Data.Sess> day = Data.parse(app, tab, Host.sample("roster"));
        for (Data.Sess s : day)
            b.append(s.key).append(' ').append(s.timeStr).append(' ').append(s.dur).append(' ').append(s.name).append(' ').append(s.status)
                    .append(s.swapped ? "swap" : "").append(s.reserve ? "resv" : "").append(s.slotOut ? "out" : "").append('\n');
        // Sessions come out in time order. A missing status adds nothing, and the same child can
        // appear twice.
        assertEquals(today + "|K05 09:00 40 آدم الكبير resv\n" + today + "|K03 09:40 40 عمر \n" + today + "|K04 10:50 40 ليلى غياب\n"
                + today + "|K05 11:30 40 آدم \n" + today + "|K01 13:30 30 يوسف swap\n لاحقا 30 سارة out\n", b.toString());
        // Index 4 is Yusuf because of the time order: the swap moved him to the last session.
        Data.Sess yusuf = day.get(4);
        assertEquals("8:15 كروت صور نكمل كروت الألوان 2", yusuf.sheetTime + " " + yusuf.tools + " " + yusuf.nextNote + " " + yusuf.goals.size());
        assertEquals("يقول اسمه 60% نطق", yusuf.goals.get(0).text + " " + yusuf.goals.get(0).pct + " " + yusuf.goals.get(0).type);
        // A roster that is not valid JSON gives an empty day, not an exception.
        assertTrue(Data.parse(app, tab, "not json").isEmpty());
    }

    @Test public void slotAndDaySettingsAreReadOnlyWhenWhole() {
        // With no days setting, the first five days are true. A shorter string sets only the
        // positions it covers, and "1" leaves the other six false.
        assertArrayEquals(new boolean[]{true, true, true, true, true, false, false}, Data.workDays(app));
        Store.setS(app, "days", "0100011");
        assertArrayEquals(new boolean[]{false, true, false, false, false, true, true}, Data.workDays(app));
        Store.setS(app, "days", "1");
        assertArrayEquals(new boolean[]{true, false, false, false, false, false, false}, Data.workDays(app));

        String seven = "07:00|30,08:00|45min,09:00|40,10:00|40,11:00|40,12:00|40,13:00|40";
        Store.setS(app, "slots", seven + ",14:00|20");
        // Eight valid entries replace the defaults, and "45min" is read as 45.
        assertEquals("07:00 30 08:00 45", Data.slotStart(app)[0] + " " + Data.slotMin(app)[0] + " " + Data.slotStart(app)[1] + " " + Data.slotMin(app)[1]);
        Store.setS(app, "slots", seven);
        // Seven entries are not enough, so the default arrays themselves are returned.
        assertSame(Data.SLOT_START, Data.slotStart(app));
        assertSame(Data.SLOT_MIN, Data.slotMin(app));
        // Times and lengths fall back separately. A bad time here keeps the default starts while
        // the lengths, including 20 at index 7, are still read.
        Store.setS(app, "slots", seven + ",later|20");   // a bad time keeps the lengths
        assertSame(Data.SLOT_START, Data.slotStart(app));
        assertEquals(20, Data.slotMin(app)[7]);
        // A length of 3 is rejected, so the default lengths stay while the eighth start time,
        // 14:00, is still read.
        Store.setS(app, "slots", seven + ",14:00|3");   // a bad length keeps the times
        assertSame(Data.SLOT_MIN, Data.slotMin(app));
        assertEquals("14:00", Data.slotStart(app)[7]);
    }

    @Test public void kidsNeedCodeAndName() throws Exception {
        // Two rows are appended, one missing the name and one missing the code. Neither is
        // counted, so there are still five kids.
        List<Data.Kid> kids = Data.kids(app, Host.sample("roster").replace("]]}", "],[\"K06\",\"\"],[\"\",\"سارة\"]]}"));
        assertEquals(5, kids.size());
        assertEquals("K05 آدم الكبير 8 قصة مصورة", kids.get(4).code + " " + kids.get(4).name + " " + kids.get(4).age + " " + kids.get(4).tools);
        assertTrue(Data.kids(app, "{}").isEmpty());
    }

    @Test public void availabilityMatchesByCodeElseNormalizedName() {
        // Two data rows are dropped: the one with neither code nor name, and K02's row with slot
        // 9. The three rows kept are K01's, the undated name-only row, and K03's on another day.
        List<Data.Avail> all = Data.avail("{\"values\":[[\"h\"],"
                + "[\"2026-12-24\",\"K01\",\"يوسف\",\"ساعة 3\",\"9:40\",\"متاح\"],"
                + "[\"\",\"\",\"أحمد *\",\"3\",\"\",\"مشغول\"],"
                + "[\"2026-12-24\",\"\",\"\",\"3\"],[\"2026-12-24\",\"K02\",\"مريم\",\"9\"],"
                + "[\"2026-12-23\",\"K03\",\"عمر\",\"3\"]]}");
        assertEquals(3, all.size());
        assertTrue(Data.availFor(all, "2026-12-24", 3, "K01", "").free());
        // A row with no date matches any day, and "احمد" matches "أحمد *" after normalisation.
        assertSame(all.get(1), Data.availFor(all, "2026-12-24", 3, "K09", "احمد"));   // K01 has another code; no code: by name
        assertNull(Data.availFor(all, "2026-12-24", 3, "K03", "عمر"));   // another day
        assertNull(Data.availFor(all, "2026-12-24", 4, "K01", "يوسف"));
        assertEquals(2, Data.inSlot(all, "2026-12-24", 3).size());
        // An empty date counts rows in slot 3 on every day, which includes K03's row.
        assertEquals(3, Data.inSlot(all, "", 3).size());
        // JSON that cannot be parsed gives an empty list.
        assertTrue(Data.avail("[").isEmpty());
    }
}
