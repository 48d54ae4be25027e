/*
 * Drives JamFirebase and JamFacebook through a created and resumed LoaderActivity and checks what
 * reaches analytics and crash reporting. Results are read back as plain message lines from
 * ShadowLog under each library's tag. Setup drains the main looper before clearing the log, so
 * each test sees only lines from its own calls. AnalyticsBeforeInitTest reuses the log helper.
 */
package com.cytelor.marmalade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.FacebookInitProvider;

import java.util.ArrayList;
import java.util.List;

import jam.facebook.JamFacebook;
import jam.firebase.JamFirebase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    @Before
    public void start()
    {
        Robolectric.buildActivity(LoaderActivity.class).create().start().resume();
        // Runs work posted during startup so its log lines land before the clear below.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
    }

    /**
     * Keeps only each entry's message text, so assertions compare plain strings; the log is not
     * cleared here.
     */
    static List<String> log(String tag)
    {
        final List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            lines.add(item.msg);
        return lines;
    }

    @Test
    public void eventsReachAnalytics()
    {
        // The expected lines show the unpaired trailing "odd" dropped, both the empty and the null
        // name logged as null_name, and the call with a null parameter array logging nothing.
        JamFirebase.logAnalyticEvent("level_up", new String[] {"level", "3", "odd"});
        JamFirebase.logAnalyticEvent("", new String[] {});
        JamFirebase.logAnalyticEvent(null, new String[] {});
        JamFirebase.logAnalyticEvent("lost", null);

        assertEquals(List.of("event level_up {level=3}", "event null_name {}", "event null_name {}"), log("FirebaseAnalytics"));
    }

    @Test
    public void consentSwitchesCollection()
    {
        // Denying consent should log all four consent types as DENIED and turn collection off, so
        // "unseen" leaves no line; granting reverses both.
        JamFirebase.setAnalyticsConsent(LoaderAPI.getActivity(), false);
        JamFirebase.logAnalyticEvent("unseen", new String[] {});
        JamFirebase.setAnalyticsConsent(LoaderAPI.getActivity(), true);
        JamFirebase.logAnalyticEvent("seen", new String[] {});

        assertEquals(List.of(
                "consent {AD_STORAGE=DENIED, ANALYTICS_STORAGE=DENIED, AD_USER_DATA=DENIED, AD_PERSONALIZATION=DENIED}",
                "collection off",
                "consent {AD_STORAGE=GRANTED, ANALYTICS_STORAGE=GRANTED, AD_USER_DATA=GRANTED, AD_PERSONALIZATION=GRANTED}",
                "collection on",
                "event seen {}"), log("FirebaseAnalytics"));
    }

    @Test
    public void crashReportsReachCrashlytics()
    {
        // Expected order: the key, the exception's toString, then sendNonFatalError as a
        // non-fatal-error key holding the message, followed by a JamFirebase.NonFatalError whose
        // message is the category.
        JamFirebase.setCrashlyticsKey("level", "3");
        JamFirebase.reportCrashlyticsCrash(new IllegalStateException("boom"));
        JamFirebase.sendNonFatalError("Shop", "no price");

        assertEquals(List.of(
                "key level=3",
                "exception java.lang.IllegalStateException: boom",
                "key non-fatal-error=no price",
                "exception jam.firebase.JamFirebase$NonFatalError: Shop"), log("FirebaseCrashlytics"));
    }

    @Test
    public void facebookFollowsConsent()
    {
        // Installs the SDK's init content provider, as an app start would, before consent changes
        // its settings.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.calnonia.codenamesdigital.FacebookInitProvider");

        JamFacebook.setAnalyticsConsent(LoaderAPI.getActivity(), false);
        assertFalse(FacebookSdk.getAutoInitEnabled());
        assertFalse(FacebookSdk.isFullyInitialized());
        assertFalse(FacebookSdk.getAdvertiserIDCollectionEnabled());
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled());
        assertFalse(FacebookSdk.isDebugEnabled());

        // Marks the app debuggable; with consent granted, the last assertion then expects
        // APP_EVENTS logging to be enabled.
        LoaderAPI.getActivity().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        JamFacebook.setAnalyticsConsent(LoaderAPI.getActivity(), true);
        assertTrue(FacebookSdk.getAutoInitEnabled());
        assertTrue(FacebookSdk.isFullyInitialized());
        assertTrue(FacebookSdk.getAdvertiserIDCollectionEnabled());
        assertTrue(FacebookSdk.getAutoLogAppEventsEnabled());
        assertTrue(FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.APP_EVENTS));
    }
}
