package com.cytelor.marmalade;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.cytelor.marmalade.event.SuspendResumeEvent;
import com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay;
import com.welmerel.intercept.ToastInvokeManager;

import org.libsdl.app.SDLActivityOverride;

import java.util.concurrent.ConcurrentLinkedDeque;

import jam.firebase.JamFirebase;
import jam.inappreview.JamInAppReview;

/**
 * The activity Android launches: it loads the engine (through SDL), adds the text input view, and
 * runs the glue's lifecycle hooks. The engine reads and writes the text input state below.
 */
public class LoaderActivity extends SDLActivityOverride
{
    /** Guards the textInputPending* fields, which NativeInputProxyView writes and the engine reads. */
    public final Object textInputLock = new Object();
    public boolean textInputPendingUserEndRequest = false;
    public boolean textInputPendingUpdate = false;
    public int textInputPendingSelectionStart = 0;
    public int textInputPendingSelectionEnd = 0;
    public int textInputPendingCompositionStart = 0;
    public int textInputPendingCompositionEnd = 0;
    public byte[] textInputPendingBuffer = null;

    /** Shortcut codes queued by the input connection for the engine. */
    public final ConcurrentLinkedDeque<Integer> pendingShortcuts = new ConcurrentLinkedDeque<>();

    /** The text input view, which the engine drives. */
    NativeInputProxyView inputProxyView;

    /** The launch intent last handed to JamFirebase, so a plain resume does not hand it on again. */
    private Intent handedOnIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LoaderAPI.activity = this;
        inputProxyView = new NativeInputProxyView(this);
        addContentView(inputProxyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ToastInvokeManager.init(getApplication());
        JamFirebase.init(this);
        JamInAppReview.init(this);
        JamGooglePlay.initialize(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (getIntent() != handedOnIntent)
        {
            handedOnIntent = getIntent();
            JamFirebase.onResume(this, handedOnIntent);
        }
        JamGooglePlay.refreshAutomaticSignIn();
        LoaderAPI.notifySuspendResumeListeners(SuspendResumeEvent.EventType.RESUME);
    }

    @Override
    protected void onPause()
    {
        LoaderAPI.notifySuspendResumeListeners(SuspendResumeEvent.EventType.SUSPEND);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        JamGooglePlay.deinitialize(this);
        if (LoaderAPI.activity == this)
        {
            LoaderAPI.activity = null;
        }
        super.onDestroy();
    }
}
