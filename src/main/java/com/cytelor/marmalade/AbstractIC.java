package com.cytelor.marmalade;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import org.libsdl.app.SDLActivity;

/**
 * Records which meta and lock keys are held, so clearMetaKeyStates sends SDL a key-up only for
 * keys actually down. sendKeyEvent only updates that record.
 */
public abstract class AbstractIC implements InputConnection
{
    /**
     * Bit set of held keys, in the same layout as the masks chosen in sendKeyEvent.
     */
    private int metaKeyState = 0;
   
    @Override
    public boolean clearMetaKeyStates(int states)
    {
        // Clear aliases: a general meta flag also clears its left and right flags
        if ((states & KeyEvent.META_SHIFT_ON) != 0)
        {
            // The general flags are widened first because metaKeyState only holds side-specific
            // bits. Without this, clearing META_SHIFT_ON would release nothing.
            states |= KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON;
        }

        if ((states & KeyEvent.META_ALT_ON) != 0)
        {
            states |= KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON;
        }

        // ctrl
        if ((states & 0x00001000) != 0)
        {
            states |= 0x00007000;
        }
   
        // meta
        if ((states & 0x00010000) != 0)
        {
            states |= 0x00070000;
        }
   
        // Only bits that are both requested and held are released, and the XOR clears exactly
        // those. Example: held SHIFT_LEFT|ALT_LEFT, request SHIFT_ON gives releases = SHIFT_LEFT,
        // and ALT_LEFT stays held.
        final int releases = states & metaKeyState;
        metaKeyState ^= releases;
   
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
   
        if ((releases & 0x00002000) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT);
        }
   
        if ((releases & 0x00004000) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_CTRL_RIGHT);
        }
   
        if ((releases & 0x00020000) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_META_LEFT);
        }
   
        if ((releases & 0x00040000) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_META_RIGHT);
        }
   
        // caps lock
        if ((releases & 0x100000) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_CAPS_LOCK);
        }
   
        // num lock
        if ((releases & 0x200000) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_NUM_LOCK);
        }
   
        // scroll lock
        if ((releases & 0x400000) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_SCROLL_LOCK);
        }
   
        // Reports success even when nothing was held.
        return true;
    }
   
    @Override
    public void closeConnection()
    {
        finishComposingText();
    }
   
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
  
        // Each mask must match the bit tested in clearMetaKeyStates. A mismatch leaves a key
        // recorded as held with no key-up ever sent.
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
        case 0x75:
            keyMask = 0x00020000;
            break;
        case 0x76:
            keyMask = 0x00040000;
            break;
        case KeyEvent.KEYCODE_CTRL_LEFT:
            keyMask = 0x00002000;
            break;
        case KeyEvent.KEYCODE_CTRL_RIGHT:
            keyMask = 0x00004000;
            break;
        case 0x8f:
            keyMask = 0x200000;
            break;
        case 0x73:
            keyMask = 0x100000;
            break;
        case 0x74:
            keyMask = 0x400000;
            break;
        default:
            keyMask = 0;
            break;
        }
        // Any action other than 0 clears the bit. Unlisted keys get mask 0 and leave the state
        // unchanged.
        if(event.getAction() == 0) 
        {
            metaKeyState |= keyMask;
        }
        else
        {
           metaKeyState &= ~keyMask;
        }
        // Every key event is reported as handled.
        return true;
    }  
}
