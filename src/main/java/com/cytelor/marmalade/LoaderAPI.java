package com.cytelor.marmalade;

import android.view.View;

import com.cytelor.marmalade.event.SuspendResumeEvent;
import com.cytelor.marmalade.event.SuspendResumeListener;

import java.util.ArrayList;

/**
 * What the glue asks of the loader: the running activity, its main view, and the app's
 * suspend/resume events. Listeners are held weakly, so one that nobody holds any more drops out.
 */
public final class LoaderAPI
{
    /** Set by LoaderActivity while it exists. */
    static LoaderActivity activity;

    private static final WeakBag<SuspendResumeListener> suspendResumeListeners = new WeakBag<>();

    private LoaderAPI()
    {
    }

    public static LoaderActivity getActivity()
    {
        return activity;
    }

    public static View getMainView()
    {
        final LoaderActivity current = activity;
        return current != null ? current.inputProxyView : null;
    }

    public static void addSuspendResumeListener(SuspendResumeListener listener)
    {
        synchronized (suspendResumeListeners)
        {
            suspendResumeListeners.add(listener);
        }
    }

    public static boolean removeSuspendResumeListener(SuspendResumeListener listener)
    {
        synchronized (suspendResumeListeners)
        {
            return suspendResumeListeners.remove(listener);
        }
    }

    /**
     * Called by LoaderActivity on pause and resume. Listeners are called outside the lock, so one
     * may remove itself.
     */
    static void notifySuspendResumeListeners(SuspendResumeEvent.EventType type)
    {
        final ArrayList<SuspendResumeListener> listeners = new ArrayList<>();
        synchronized (suspendResumeListeners)
        {
            for (SuspendResumeListener listener : suspendResumeListeners)
            {
                listeners.add(listener);
            }
        }

        final SuspendResumeEvent event = new SuspendResumeEvent(type);
        for (SuspendResumeListener listener : listeners)
        {
            listener.onSuspendResumeEvent(event);
        }
    }
}
