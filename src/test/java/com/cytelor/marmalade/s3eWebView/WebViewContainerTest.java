/*
 * Checks that an s3eWebViewContainer, once Init runs, pauses and resumes its WebView along with
 * the activity until Release. A container nobody holds must stop receiving events. Events must be
 * applied on the looper thread the WebView was created on.
 */
package com.cytelor.marmalade.s3eWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.cytelor.marmalade.LoaderActivity;
import com.cytelor.marmalade.event.SuspendResumeEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class WebViewContainerTest
{
    /**
     * A field initialiser, so each test instance gets its own created and resumed activity.
     */
    private final ActivityController<LoaderActivity> app = Robolectric.buildActivity(LoaderActivity.class).create().start().resume();

    @Test
    public void appPauseAndResumeReachWebViewUntilReleased()
    {
        final s3eWebViewContainer c = new s3eWebViewContainer();
        c.Init();
        assertNotNull(c.m_Client);
        final WebView web = c.m_WebView;
        app.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        app.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());

        c.Release();
        // An unrelated WebView swapped in after Release; its staying unpaused shows the container
        // no longer listens.
        c.m_WebView = new WebView(app.get());
        app.pause().resume();
        assertFalse(shadowOf(c.m_WebView).wasOnPauseCalled());
    }

    @Test
    public void unheldContainerDropsOut()
    {
        final WebView[] web = new WebView[1];
        // Built in a helper so no local here keeps the container reachable; the loop then collects
        // until the weak reference clears.
        final WeakReference<s3eWebViewContainer> ref = initialised(web);
        for (int i = 0; i < 50 && ref.get() != null; i++)
        {
            System.gc();
        }
        assertNull(ref.get());
        app.pause();
        assertFalse(shadowOf(web[0]).wasOnPauseCalled());
    }

    private static WeakReference<s3eWebViewContainer> initialised(WebView[] web)
    {
        final s3eWebViewContainer c = new s3eWebViewContainer();
        c.Init();
        web[0] = c.m_WebView;
        return new WeakReference<>(c);
    }

    @Test
    public void eventsReachWebViewOnThreadItWasMadeOn() throws Exception
    {
        final s3eWebViewContainer onUi = new s3eWebViewContainer();
        onUi.Init();
        final s3eWebViewContainer offUi = new s3eWebViewContainer();
        final SuspendResumeEvent pause = new SuspendResumeEvent(SuspendResumeEvent.EventType.SUSPEND);
        final Thread worker = new Thread(() -> {
            Looper.prepare();
            offUi.Init();
            // onUi's WebView was made on the main thread, so its pause waits for the main looper
            // to drain, while offUi's, made on the worker's own looper, is paused at once.
            onUi.onSuspendResumeEvent(pause);
            offUi.onSuspendResumeEvent(pause);
        });
        worker.start();
        worker.join();
        assertTrue(shadowOf(offUi.m_WebView).wasOnPauseCalled());
        assertFalse(shadowOf(onUi.m_WebView).wasOnPauseCalled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(onUi.m_WebView).wasOnPauseCalled());
        onUi.Release();
        offUi.Release();
    }
}
