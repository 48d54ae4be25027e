/*
 * Stand-in for Firebase Analytics (the served client can't start here: it needs the resources and
 * manifest entries that Google's Gradle plugins produce, and Play services on the device). It logs
 * each event with its parameters, and keeps the consent and the collection switch: no events are
 * logged while collection is off.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public final class FirebaseAnalytics
{
    private static final String TAG = "FirebaseAnalytics";

    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    private static FirebaseAnalytics instance;

    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    private boolean collectionEnabled = true;

    private FirebaseAnalytics()
    {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params)
    {
        if (!collectionEnabled)
            return;

        StringBuilder line = new StringBuilder("event ").append(name).append(" {");
        if (params != null)
        {
            String separator = "";
            for (String key : params.keySet())
            {
                line.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        Log.i(TAG, line.append('}').toString());
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings)
    {
        consent.putAll(consentSettings);
        Log.i(TAG, "consent " + consent);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled)
    {
        collectionEnabled = enabled;
        Log.i(TAG, "collection " + (enabled ? "on" : "off"));
    }
}
