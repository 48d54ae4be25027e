/*
 * Launches LoaderActivity with an intent carrying a cge extra and checks that LoaderAPI exposes
 * the activity and its input view. The engine's first logged call under tag "main" must report
 * that extra.
 */
package com.cytelor.marmalade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void appStartsAndEngineIsReady()
    {
        final Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("cge", "from-start");
        final ActivityController<LoaderActivity> app = Robolectric.buildActivity(LoaderActivity.class, launch).create().start().resume();
        // Runs work posted during startup, after which the launch extra should have reached the
        // engine.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(app.get(), LoaderAPI.getActivity());
        assertSame(app.get().inputProxyView, LoaderAPI.getMainView());
        // Reaches the engine only once it was loaded and told JamFirebase it is ready.
        assertEquals("nativeOnLaunchThroughNotification(from-start)", ShadowLog.getLogsForTag("main").get(0).msg);
    }
}
