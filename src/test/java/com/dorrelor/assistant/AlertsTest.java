/*
 * Plain JUnit checks of the Alerts text builders and of VoiceMap.fixed, needing no Android
 * runtime.
 */
package com.dorrelor.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AlertsTest {
    @Test public void titlesAndBodies() {
        // Names are trimmed, a blank name drops the " · " separator, and kinds other than start
        // ignore the name.
        assertEquals("الجلسة الجاية · يوسف", Alerts.title("start", " يوسف "));
        assertEquals("الجلسة الجاية", Alerts.title("start", " "));
        assertEquals("الجلسة الجاية", Alerts.title("other", "يوسف"));
        assertEquals("Break بدأ", Alerts.lockTitle("break"));
        // A duration of 0 leaves out the minutes part, and a null label gives an empty body.
        assertEquals("نطق · 45 دقيقة", Alerts.body("start", "نطق", 45, 5));
        assertEquals("نطق", Alerts.body("start", "نطق", 0, 5));
        assertEquals("", Alerts.body("start", null, 0, 5));
        // Minutes appear in Arabic-Indic digits, so 10 becomes ١٠.
        assertEquals("باقي ١٠ دقايق على نهاية الجلسة", Alerts.body("end", "", 40, 10, " "));
        assertEquals("باقي ٣ دقايق على نهاية Break", Alerts.body("breakend", "", 40, 3));
        assertEquals("", Alerts.body("other", "نطق", 40, 5));
    }

    @Test public void spokenLines() {
        assertEquals("الجلسة الجاية عندك يوسف", Alerts.spoken("start", "يوسف", true));
        // With name consent off, the spoken line has no name in it.
        assertEquals("الجلسة الجاية بعد شوية", Alerts.spoken("start", "يوسف", false));
        // The spoken forms of 5 and 3 use words, while 7 keeps digits.
        assertEquals("باقي خمس دقايق على نهاية الجلسة، والجلسة الجاية عندك مريم", Alerts.spoken("end", "", true, "", 40, 5, "مريم"));
        assertEquals("باقي ٧ دقايق على نهاية البريك", Alerts.spoken("breakend", "", true, "", 40, 7));
        assertEquals("باقي تلات دقايق على نهاية الجلسة", Alerts.spoken("end", "", true, "", 40, 3));
        assertEquals("", Alerts.spoken("other", "يوسف", true));
    }

    @Test public void fixedClipsByKindAndMinutes() {
        // For end, the minutes are bucketed: 1 gives p_end3, 4 and 9 give p_end5, and 12 gives
        // p_end10. Start, half, break and dayend ignore the minutes.
        assertEquals("p_end3 p_end5 p_end5 p_end10 p_bend3 p_bend5 p_bend10 p_start p_half p_break p_dayend",
                String.join(" ", VoiceMap.fixed("end", 1), VoiceMap.fixed("end", 4), VoiceMap.fixed("end", 9), VoiceMap.fixed("end", 12),
                        VoiceMap.fixed("breakend", 3), VoiceMap.fixed("breakend", 5), VoiceMap.fixed("breakend", 10),
                        VoiceMap.fixed("start", 5), VoiceMap.fixed("half", 5), VoiceMap.fixed("break", 5), VoiceMap.fixed("dayend", 5)));
        assertNull(VoiceMap.fixed("other", 5));
    }
}
