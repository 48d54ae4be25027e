/*
 * Checks LoaderActivity's SDLActivityOverride behaviour. sendCommand answers true for command 2
 * and false for command 1. A system UI visibility change on the decor view writes nothing to the
 * "SDL" log.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cytelor.marmalade.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SDLActivityOverrideTest
{
    @Test
    public void command2IsSwallowedOthersGoToSdlAndTheSystemUiListenerIsCleared()
    {
        final SDLActivityOverride activity = Robolectric.buildActivity(LoaderActivity.class).create().get();
        assertTrue(activity.sendCommand(2, null));
        assertFalse(activity.sendCommand(1, null));

        activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(0, ShadowLog.getLogsForTag("SDL").size());
    }
}
