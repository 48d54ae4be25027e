/*
 * Creates a WebView on the loader's activity and registers it for loader suspend/resume events,
 * which pause or resume that view. WebView contents debugging is switched on only when the app is
 * built debuggable. Events are handled on the UI thread when Init ran there, otherwise on
 * whichever thread delivers them.
 */
package com.cytelor.marmalade.s3eWebView;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.event.SuspendResumeEvent;
import com.cytelor.marmalade.event.SuspendResumeListener;

/**
 * Holds one WebView and its client and forwards app suspend/resume to the WebView. Init must run
 * before any suspend/resume event; an event still queued when Release runs is dropped.
 */
class s3eWebViewContainer implements SuspendResumeListener
{
    public WebView m_WebView;
    public s3eWebViewClient m_Client;
    /**
     * Set at the end of Init; onSuspendResumeEvent uses it to choose between posting to the UI
     * thread and handling the event directly.
     */
    public boolean m_CreatedOnUiThread;

    public s3eWebViewContainer()
    {
        m_WebView = null;
        m_Client = null;
        m_CreatedOnUiThread = false;
    }

    private void onSuspendResume_real(SuspendResumeEvent event)
    {
        // Read once into a local so the null check and the pause/resume call use the same view
        // even if Release clears the field in between.
        final WebView webView = m_WebView;
        if (webView == null)
        {
            return;
        }
        if (event.eventType == SuspendResumeEvent.EventType.SUSPEND)
        {
            webView.onPause();
        }
        else if(event.eventType == SuspendResumeEvent.EventType.RESUME)
        {
            webView.onResume();
        }
    }

    public void Init()
    {
        final Activity activity = LoaderAPI.getActivity();
        m_WebView = new WebView(activity);
        if((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // This switch is static, so it applies to every WebView in the process, not only this
            // one.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        m_Client = new s3eWebViewClient();
        LoaderAPI.addSuspendResumeListener(this);
        // True when Init runs on the main looper's thread.
        m_CreatedOnUiThread = Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public void Release()
    {
        m_WebView = null;
        m_Client = null;
        LoaderAPI.removeSuspendResumeListener(this);
    }

    @Override
    public void onSuspendResumeEvent(final SuspendResumeEvent event) {
        if(m_CreatedOnUiThread)
        {
            // runOnUiThread runs the action at once if the caller is already on the UI thread,
            // otherwise it queues it.
            LoaderAPI.getActivity().runOnUiThread(() -> onSuspendResume_real(event));
        }
        else
        {
            onSuspendResume_real(event);
        }
    }
}
