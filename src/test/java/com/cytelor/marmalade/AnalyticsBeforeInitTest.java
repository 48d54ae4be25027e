/*
 * Expects an analytics event logged before any loader activity is set to leave no line, and one
 * logged after LoaderAPI.activity is set directly to be recorded with its pair.
 */
package com.cytelor.marmalade;

import static org.junit.Assert.assertEquals;

import java.util.List;

import jam.firebase.JamFirebase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsBeforeInitTest
{
    @Test
    public void eventsBeforeInitUseTheLoaderActivity()
    {
        JamFirebase.logAnalyticEvent("lost", new String[] {});
        // Built without create(), so onCreate and its JamFirebase.init never run.
        LoaderAPI.activity = Robolectric.buildActivity(LoaderActivity.class).get();
        JamFirebase.logAnalyticEvent("early", new String[] {"k", "v"});

        assertEquals(List.of("event early {k=v}"), AnalyticsTest.log("FirebaseAnalytics"));
    }
}
