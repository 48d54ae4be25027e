/*
 * Stand-in for Firebase Crashlytics (the served client can't start here: it needs the resources and
 * manifest entries that Google's Gradle plugins produce). It logs custom keys and recorded
 * exceptions instead of sending reports.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics
{
    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics()
    {
    }

    public static FirebaseCrashlytics getInstance()
    {
        return instance;
    }

    public void setCustomKey(String key, String value)
    {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public void recordException(Throwable throwable)
    {
        Log.i(TAG, "exception " + throwable);
    }
}
