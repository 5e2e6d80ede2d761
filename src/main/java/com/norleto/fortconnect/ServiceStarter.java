/*
 * Static helpers that start or stop TunnelService with an explicit intent. Starting goes through
 * ContextCompat.startForegroundService, which on newer Android requires the service to call
 * startForeground soon after it starts.
 */
package com.norleto.fortconnect;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class ServiceStarter {

    private ServiceStarter() {
    }

    public static void startTunnelService(Context context) {
        Intent intent = new Intent(context, TunnelService.class);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stopTunnelService(Context context) {
        Intent intent = new Intent(context, TunnelService.class);
        context.stopService(intent);
    }
}
