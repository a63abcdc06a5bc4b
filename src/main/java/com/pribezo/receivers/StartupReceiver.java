/*
 * Starts ETService whenever this receiver gets a broadcast and ignores any exception the start
 * throws.
 */
package com.pribezo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pribezo.services.ETService;

public class StartupReceiver extends BroadcastReceiver {
    public StartupReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Repeated starts do not multiply work, because ETService only creates its loop thread
            // on the first start command.
            Intent i = new Intent(context, ETService.class);
            context.startService(i);
        } catch(Exception ex) {}

    }
}
