package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the attribution tracker SDK, which can't be had here: it keeps the calls the app
 * makes and only logs them; nothing is sent anywhere.
 */
public class MobileAppTracker {

    private static final String TAG = "MobileAppTracker.StandIn";
    private static MobileAppTracker instance;

    private MobileAppTracker() {
    }

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker();
        Log.d(TAG, "init " + advertiserId);
    }

    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void setReferralSources(Activity activity) {
        Log.d(TAG, "referral sources of " + activity.getClass().getSimpleName());
    }

    public void setExistingUser(boolean existingUser) {
        Log.d(TAG, "existing user " + existingUser);
    }

    public void setGoogleAdvertisingId(String advertisingId, boolean limitAdTrackingEnabled) {
        Log.d(TAG, "advertising id set");
    }

    public void measureSession() {
        Log.d(TAG, "session");
    }
}
