/*
 * Signing in before the engine has made any query sets isSignedIn yet sends the engine nothing.
 * Destroying a second LoaderActivity must leave the first one's services in place; destroying the
 * first makes them unavailable.
 */
package com.cytelor.marmalade.s3eGooglePlayServices;

import static com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cytelor.marmalade.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayFirstQueryTest {
    @Test
    public void callbacksWaitForFirstQueryAndOnlyOwnActivityDeinitializes() {
        ActivityController<LoaderActivity> own = Robolectric.buildActivity(LoaderActivity.class).setup();
        s3eGooglePlayServicesSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isSignedIn);
        assertTrue(ShadowLog.getLogsForTag("main").isEmpty());
        assertTrue(s3eGooglePlayServicesAvailable());

        // This activity's onDestroy calls deinitialize, yet the achievements screen still starts
        // from the first activity with request code 5001.
        Robolectric.buildActivity(LoaderActivity.class).setup().pause().stop().destroy();
        assertTrue(s3eGooglePlayServicesShowAchievements());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5001, shadowOf(own.get()).getNextStartedActivityForResult().requestCode);

        own.pause().stop().destroy();
        assertFalse(s3eGooglePlayServicesAvailable());
    }
}
