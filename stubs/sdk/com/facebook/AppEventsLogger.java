package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the social network's app events SDK, which can't be had here: the activation is
 * only logged.
 */
public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
        Log.d("AppEventsLogger.StandIn", "activateApp " + applicationId);
    }
}
