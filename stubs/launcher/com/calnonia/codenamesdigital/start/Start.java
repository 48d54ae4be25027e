/*
 * The start: does Android's part under Robolectric (the host here). It creates Facebook's init
 * provider, launches LoaderActivity through create, start and resume, lets the main looper run,
 * then pauses and destroys it. The log goes to stdout.
 */
package com.calnonia.codenamesdigital.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cytelor.marmalade.LoaderActivity;
import com.facebook.internal.FacebookInitProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public final class Start
{
    public static void main(String[] args)
    {
        final Result result = JUnitCore.runClasses(App.class);
        for (Failure failure : result.getFailures())
        {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class App
    {
        @Test
        public void run()
        {
            ShadowLog.stream = System.out;
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.calnonia.codenamesdigital.FacebookInitProvider");

            final ActivityController<LoaderActivity> app = Robolectric.buildActivity(LoaderActivity.class).create().start().resume();
            shadowOf(Looper.getMainLooper()).idle();
            app.pause().stop().destroy();
        }
    }
}
