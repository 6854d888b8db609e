/*
 * Static lookup only, since the constructor is private. fixed() checks each type string in turn,
 * and only end and breakend use the minute count.
 */
package com.dorrelor.assistant;

/**
 * خريطة أنواع الإشارات إلى أسماء ملفات الصوت المحضّرة.
 * دالة نقية بلا آندرويد.
 * الدقائق تُختصر إلى أقرب شريحة محفوظة: ≤3 أو ≥10 أو غيرها (5)،
 * لكلٍّ من «end» و«breakend».
 * يُعيد null لما ليس له صوت جاهز.
 */
public final class VoiceMap {

    private VoiceMap() { }

    public static String fixed(String type, int minutes) {
        if ("start".equals(type)) return "p_start";
        if ("half".equals(type)) return "p_half";
        if ("break".equals(type)) return "p_break";
        // For example, 3 or any lower value gives p_end3, 12 gives p_end10, and 7 falls to p_end5.
        // Breakend picks its clip the same way.
        if ("end".equals(type)) return minutes <= 3 ? "p_end3"
                : (minutes >= 10 ? "p_end10" : "p_end5");
        if ("breakend".equals(type)) return minutes <= 3 ? "p_bend3"
                : (minutes >= 10 ? "p_bend10" : "p_bend5");
        if ("dayend".equals(type)) return "p_dayend";
        return null;   // نوع غير معروف: لا صوت جاهز
    }
}
