/*
 * The app's settings as strings, kept in the one private prefs file that Sched opens.
 */
package com.dorrelor.assistant;

import android.content.Context;

/** String settings read by Data, Log, Motion and Sched. */
public class Store {
    /** The stored string, or dflt when the key is absent. */
    public static String s(Context c, String key, String dflt) {
        return Sched.prefs(c).getString(key, dflt);
    }

    public static void setS(Context c, String key, String value) {
        Sched.prefs(c).edit().putString(key, value).apply();
    }
}
