package com.dorrelor.assistant;

/** Static resource ids. */
public final class R {
    public static final class color {
        public static final int ic_bg = 0x7f010000;
        public static final int splash_bg = 0x7f010001;
    }
    public static final class drawable {
        public static final int ic_arrow_up = 0x7f020000, ic_back = 0x7f020001,
                ic_check = 0x7f020002, ic_check_dark = 0x7f020003, ic_dial = 0x7f020004,
                ic_gear = 0x7f020005, ic_next = 0x7f020006, ic_session = 0x7f020007,
                ic_today = 0x7f020008, ic_week = 0x7f020009,
                wm_dark = 0x7f02000a, wm_light = 0x7f02000b,
                wm_sig_dark = 0x7f02000c, wm_sig_light = 0x7f02000d;
    }
    public static final class font {
        public static final int appname = 0x7f030000,
                appui_black = 0x7f030001, appui_bold = 0x7f030002,
                appui_regular = 0x7f030003, reemkufi_700 = 0x7f030004;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000, ic_launcher_fg = 0x7f040001,
                ic_launcher_round = 0x7f040002;
    }
    public static final class raw {
        public static final int ofl = 0x7f050000,
                p_bend10 = 0x7f050001, p_bend3 = 0x7f050002, p_bend5 = 0x7f050003,
                p_break = 0x7f050004, p_dayend = 0x7f050005,
                p_end10 = 0x7f050006, p_end3 = 0x7f050007, p_end5 = 0x7f050008,
                p_half = 0x7f050009, p_start = 0x7f05000a;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
    }
    public static final class style {
        public static final int SplashTheme = 0x7f070000;
    }
}
