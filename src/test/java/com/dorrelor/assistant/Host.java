/*
 * The host's part that Robolectric leaves to the tests: a device clock at 06:00 on a working day,
 * so that today's sessions and their reminders lie ahead, and the text a screen shows.
 */
package com.dorrelor.assistant;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.shadows.util.DataSource;

final class Host {
    private Host() { }

    /** Sets the default zone so that local time is now 06:00 on a day that is not Friday. */
    static void morning() {
        long now = System.currentTimeMillis(), day = 86_400_000L, d = now - now % day;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(d);
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) d += day;
        TimeZone.setDefault(new SimpleTimeZone((int) (d + 6 * 3_600_000L - now), "Device"));
    }

    /** A sample sheet under src/test/resources/sample. */
    static String sample(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("src/test/resources/sample/" + name + ".json")), StandardCharsets.UTF_8);
    }

    /** The raw clip or recorded clip file that a media data source names. */
    static String clip(Context c, DataSource ds) {
        for (Field f : R.raw.class.getFields())
            try {
                if (ds.equals(DataSource.toDataSource("android.resource://" + c.getPackageName() + "/" + f.getInt(null))))
                    return f.getName();
            } catch (IllegalAccessException e) { throw new AssertionError(e); }
        for (File f : c.getFilesDir().listFiles())
            if (ds.equals(DataSource.toDataSource(f.getPath()))) return "recorded " + f.getName();
        return ds.toString();
    }

    /** Every text on screen, a line each, in view order. */
    static String screen(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(screen(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
