/*
 * Ignores the intent's action and extras, and hands only the context to Sched.rearmFromCache for
 * every broadcast it receives.
 */
package com.dorrelor.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-arms the alarms from the cache.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent i) {
        Sched.rearmFromCache(ctx);
    }
}
