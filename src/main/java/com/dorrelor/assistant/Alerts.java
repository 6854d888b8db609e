/*
 * Builds the Arabic reminder strings from a kind ("start", "half", "end", "break", "breakend",
 * "dayend") plus optional name, class, duration, minute count and next-class name. title and body
 * feed the full notification, lockTitle and lockBody its lock-screen version, and spoken the voice
 * line. Unknown kinds fall back: the title becomes the start title, the body becomes empty, and
 * spoken defers to body. Minute counts in body text become Arabic-Indic digits through ar, while
 * spoken uses word for 3, 5 and 10.
 */
package com.dorrelor.assistant;

/**
 * Alert text for each reminder kind:
 *  - TITLE and BODY for the notification.
 *  - LOCK-SCREEN TITLE and a generic LOCK-SCREEN BODY without session details.
 *  - SPOKEN line (Egyptian-conversational Arabic) for the voice.
 * Pure functions (no Android deps) so copy is testable without a device.
 */
public final class Alerts {
    /**
     * The private constructor prevents instances; everything here is static.
     */
    private Alerts() {}

    // Spoken and body lines
    public static final String S_START_NAMED   = "الجلسة الجاية عندك ";
    public static final String S_START_GENERIC = "الجلسة الجاية بعد قليل";
    public static final String S_HALF          = "انت دلوقتي في نص الجلسة";
    public static final String S_SPEAK_BREAK   = "خد نفسك واستعد للجلسة اللي بعدها";
    public static final String S_DAYEND        = "شكراً على تعبك يا بطل";
    public static final String S_SPEAK_DAYEND  = "خلص اليوم شكرا على تعبك";
    public static final String S_SPEAK_HALF    = "انت في نص الجلسة";
    public static final String S_SPEAK_START   = "الجلسة الجاية بعد شوية";

    // Notification titles
    public static final String T_START     = "الجلسة الجاية";
    public static final String T_HALF      = "نص الجلسة";
    public static final String T_END       = "قربت تخلص الجلسة";
    public static final String T_BREAK     = "Break بدأ";
    public static final String T_BREAK_END = "قرب يخلص Break";
    public static final String T_DAYEND    = "خلص اليوم";

    // Lock-screen body: short Arabic prompt, no class/teacher/duration.
    public static final String LOCK_BODY   = "افتح التطبيق عشان تشوف التفاصيل";

    /**
     * Null becomes "" and whitespace is trimmed, so a blank name counts as absent in every caller.
     */
    static String clean(String s) { return s == null ? "" : s.trim(); }

    /** Arabic-Indic numerals for a number ("10" → "١٠"). */
    static String ar(int n) {
        String s = String.valueOf(n); StringBuilder b = new StringBuilder();
        // Each ASCII digit is shifted by its offset from '0' into the U+0660 block, and other
        // characters are kept; for example, -3 gives "-٣".
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); b.append(c >= '0' && c <= '9' ? (char)(c - '0' + '\u0660') : c); }
        return b.toString();
    }

    /**
     * Only "start" uses the name, appended after " · " when it is non-blank; an unknown or null
     * kind yields T_START.
     */
    public static String title(String kind, String name) {
        if ("start".equals(kind)) {
            String n = clean(name);
            return n.length() > 0 ? T_START + " · " + n : T_START;
        }
        if ("half".equals(kind))     return T_HALF;
        if ("end".equals(kind))      return T_END;
        if ("break".equals(kind))    return T_BREAK;
        if ("breakend".equals(kind)) return T_BREAK_END;
        if ("dayend".equals(kind))   return T_DAYEND;
        return T_START;
    }

    /** Detail body without a next-class name. */
    public static String body(String kind, String cls, int dur, int before) {
        return body(kind, cls, dur, before, "");
    }

    /** Detail body; the end reminder names the next class when nname is given.
     *   start   : class · duration
     *   end     : minutes left (+ next class)
     *   breakend: minutes left of the break */
    public static String body(String kind, String cls, int dur, int before, String nname) {
        // For example, before = 5 puts "٥" in the base text, and a non-blank nname appends the
        // next-class clause after an Arabic comma.
        if ("end".equals(kind)) {
            String nm = clean(nname);
            String base = "باقي " + ar(before) + " دقايق على نهاية الجلسة";
            return nm.length() > 0 ? base + "، والجلسة الجاية عندك " + nm : base;
        }
        if ("start".equals(kind)) {
            String c = clean(cls);
            // A duration of zero or less is dropped, and it stays in Western digits here. cls
            // "Math" with dur 45 gives "Math · 45 دقيقة"; a blank class with dur 0 gives "".
            String durs = dur > 0 ? (dur + " دقيقة") : "";
            if (c.length() > 0 && durs.length() > 0) return c + " · " + durs;
            if (c.length() > 0) return c;
            return durs;
        }
        if ("half".equals(kind))      return S_HALF;
        if ("break".equals(kind))     return S_SPEAK_BREAK;
        if ("breakend".equals(kind))  return "باقي " + ar(before) + " دقايق على نهاية Break";
        if ("dayend".equals(kind))    return S_DAYEND;
        return "";
    }

    /** Lock-screen title: the title without a name. */
    public static String lockTitle(String kind) { return title(kind, ""); }

    /** Lock-screen detail body: the same for every kind. */
    public static String lockBody() { return LOCK_BODY; }

    /**
     * Returns the consent flag unchanged.
     */
    public static boolean nameAllowed(boolean consentedOn) { return consentedOn; }

    /**
     * Pure-Arabic spoken line (Egyptian conversational).
     *   start : "الجلسة الجاية عندك <name>" only when nameOn; otherwise
     *           "الجلسة الجاية بعد شوية". Other kinds ignore firstName.
     *   end   : "باقي <word> دقايق على نهاية الجلسة" (+ next class)
     *   half  : "انت في نص الجلسة"
     *   break : "خد نفسك واستعد للجلسة اللي بعدها"
     *   dayend: "خلص اليوم شكرا على تعبك"
     */
    public static String spoken(String kind, String firstName, boolean nameOn) {
        // Shorthand for the full form with an empty class, zero duration, before = 5 and no next
        // class.
        return spoken(kind, firstName, nameOn, "", 0, 5);
    }

    public static String spoken(String kind, String firstName, boolean nameOn, String cls, int dur, int before) {
        return spoken(kind, firstName, nameOn, cls, dur, before, "");
    }

    /** nname = next class's name; the end reminder mentions it only when present. */
    public static String spoken(String kind, String firstName, boolean nameOn, String cls, int dur, int before, String nname) {
        // The name is spoken only when nameOn is true and the trimmed name is non-blank; otherwise
        // the generic start line is used.
        if ("start".equals(kind)) {
            String n = clean(firstName);
            if (nameOn && n.length() > 0) return S_START_NAMED + n;
            return S_SPEAK_START;
        }
        if ("half".equals(kind)) return S_SPEAK_HALF;
        if ("break".equals(kind)) return S_SPEAK_BREAK;
        if ("dayend".equals(kind)) return S_SPEAK_DAYEND;
        if ("end".equals(kind)) {
            String head = "باقي " + word(before) + " دقايق على نهاية الجلسة";
            String nm = clean(nname);
            return nm.length() > 0 ? head + "\u060C \u0648\u0627\u0644\u062C\u0644\u0633\u0629 \u0627\u0644\u062C\u0627\u064A\u0629 \u0639\u0646\u062F\u0643 " + nm : head;
        }
        if ("breakend".equals(kind)) return "باقي " + word(before) + " دقايق على نهاية البريك";
        // Kinds not matched above fall through to body; for an unknown kind that yields "".
        return body(kind, cls, dur, before, nname);
    }

    /** The countdown word: 3, 5 and 10 as Egyptian words, anything else in Arabic-Indic digits. */
    static String word(int mins) {
        // For example, 5 gives "خمس", while 7 gives "٧" through ar.
        return mins == 3 ? "تلات" : mins == 5 ? "خمس" : mins == 10 ? "عشر" : ar(mins);
    }
}
