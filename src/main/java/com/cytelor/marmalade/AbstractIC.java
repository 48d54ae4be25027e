/*
 * Keeps a record of which modifier and lock keys are held down in an input connection, and reports
 * their release to the native SDL layer. sendKeyEvent sets or clears one bit per recognised key in
 * metaKeyState. clearMetaKeyStates later releases any of those bits the caller names, sending a
 * key-up through SDLActivity.onNativeKeyUp for each. Subclasses supply the rest of the
 * InputConnection methods, including the finishComposingText that closeConnection calls.
 */
package com.cytelor.marmalade;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import org.libsdl.app.SDLActivity;

public abstract class AbstractIC implements InputConnection
{
    /**
     * Bit set built from KeyEvent META_* flags. Only sendKeyEvent sets bits, and only the
     * side-specific and lock flags, never the general META_SHIFT_ON style flags.
     */
    private int metaKeyState = 0;
   
    @Override
    public boolean clearMetaKeyStates(int states)
    {
        // Clear aliases: a general meta flag also clears its left and right flags
        if ((states & KeyEvent.META_SHIFT_ON) != 0)
        {
            states |= KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON;
        }

        if ((states & KeyEvent.META_ALT_ON) != 0)
        {
            states |= KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON;
        }

        // ctrl
        if ((states & KeyEvent.META_CTRL_ON) != 0)
        {
            // META_CTRL_MASK holds the general, left and right ctrl flags, so this matches the
            // shift and alt expansions above; META_META_MASK does the same for meta.
            states |= KeyEvent.META_CTRL_MASK;
        }
   
        // meta
        if ((states & KeyEvent.META_META_ON) != 0)
        {
            states |= KeyEvent.META_META_MASK;
        }
   
        // Only bits both requested and currently held are released. Example: left shift held, so
        // metaKeyState is META_SHIFT_LEFT_ON; a call with META_SHIFT_ON widens states to both
        // shift sides, releases is the left bit, and the XOR clears it to 0.
        final int releases = states & metaKeyState;
        metaKeyState ^= releases;
   
        // One key-up per released bit, in a fixed order, so a request covering several held keys
        // emits several events.
        if ((releases & KeyEvent.META_SHIFT_LEFT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_SHIFT_LEFT);
        }
   
        if ((releases & KeyEvent.META_SHIFT_RIGHT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_SHIFT_RIGHT);
        }
   
        if ((releases & KeyEvent.META_ALT_LEFT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_ALT_LEFT);
        }
   
        if ((releases & KeyEvent.META_ALT_RIGHT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_ALT_RIGHT);
        }
   
        if ((releases & KeyEvent.META_CTRL_LEFT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT);
        }
   
        if ((releases & KeyEvent.META_CTRL_RIGHT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_CTRL_RIGHT);
        }
   
        if ((releases & KeyEvent.META_META_LEFT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_META_LEFT);
        }
   
        if ((releases & KeyEvent.META_META_RIGHT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_META_RIGHT);
        }
   
        // caps lock
        if ((releases & KeyEvent.META_CAPS_LOCK_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_CAPS_LOCK);
        }
   
        // num lock
        if ((releases & KeyEvent.META_NUM_LOCK_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_NUM_LOCK);
        }
   
        // scroll lock
        if ((releases & KeyEvent.META_SCROLL_LOCK_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_SCROLL_LOCK);
        }
   
        // Returns true whether or not anything was released.
        return true;
    }
   
    @Override
    public void closeConnection()
    {
        finishComposingText();
    }
   
    /**
     * A null handler means the connection gives callers no Handler of its own to post to.
     */
    @Override
    public Handler getHandler()
    {
        return null;
    }
   
    @Override
    public boolean performPrivateCommand(String action, Bundle data)
    {
        return false;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event)
    {
        final int keyCode = event.getKeyCode();
   
        // Track which meta keys are held down
        final int keyMask;
  
        // Keys outside this list are recorded as mask 0, so they never touch metaKeyState.
        switch(keyCode)
        {
        case KeyEvent.KEYCODE_ALT_LEFT:
            keyMask = KeyEvent.META_ALT_LEFT_ON;
            break;
        case KeyEvent.KEYCODE_ALT_RIGHT:
            keyMask = KeyEvent.META_ALT_RIGHT_ON;
            break;
        case KeyEvent.KEYCODE_SHIFT_LEFT:
            keyMask = KeyEvent.META_SHIFT_LEFT_ON;
            break;
        case KeyEvent.KEYCODE_SHIFT_RIGHT:
            keyMask = KeyEvent.META_SHIFT_RIGHT_ON;
            break;
        case KeyEvent.KEYCODE_META_LEFT:
            keyMask = KeyEvent.META_META_LEFT_ON;
            break;
        case KeyEvent.KEYCODE_META_RIGHT:
            keyMask = KeyEvent.META_META_RIGHT_ON;
            break;
        case KeyEvent.KEYCODE_CTRL_LEFT:
            keyMask = KeyEvent.META_CTRL_LEFT_ON;
            break;
        case KeyEvent.KEYCODE_CTRL_RIGHT:
            keyMask = KeyEvent.META_CTRL_RIGHT_ON;
            break;
        case KeyEvent.KEYCODE_NUM_LOCK:
            keyMask = KeyEvent.META_NUM_LOCK_ON;
            break;
        case KeyEvent.KEYCODE_CAPS_LOCK:
            keyMask = KeyEvent.META_CAPS_LOCK_ON;
            break;
        case KeyEvent.KEYCODE_SCROLL_LOCK:
            keyMask = KeyEvent.META_SCROLL_LOCK_ON;
            break;
        default:
            keyMask = 0;
            break;
        }
        // Any action other than ACTION_DOWN clears the bit. Unlisted keys get mask 0 and leave the
        // state unchanged.
        if(event.getAction() == KeyEvent.ACTION_DOWN) 
        {
            // Lock keys are tracked by physical hold, not by toggle: the bit stays set only
            // between their down and up events.
            metaKeyState |= keyMask;
        }
        else
        {
           metaKeyState &= ~keyMask;
        }
        // The event is only recorded here and is not forwarded anywhere, yet true is still
        // returned.
        return true;
    }  
}
