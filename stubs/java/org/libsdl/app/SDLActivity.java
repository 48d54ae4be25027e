/*
 * Stand-in for SDL's Java activity (org.libsdl.app.SDLActivity). The real class hosts the whole
 * SDL engine (surface, audio, input, native main thread) and is not rebuilt here. This stub keeps
 * only what the project uses: the library list, native library loading in onCreate, a plain View
 * as the surface, the system-UI visibility listener SDL sets on the decor view (it logs what it
 * gets, tag "SDL"), sendCommand, and the two native key entry points.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class SDLActivity extends Activity implements View.OnSystemUiVisibilityChangeListener {

    /** Plain view standing in for SDL's rendering surface. */
    protected View mSurface;

    /** Names of the native libraries to load, without the "lib" prefix or ".so" suffix. */
    protected String[] getLibraries() {
        return new String[] {
            "main"
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        for (String lib : getLibraries()) {
            System.loadLibrary(lib);
        }

        mSurface = new View(this);
        setContentView(mSurface);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        Log.i("SDL", "onSystemUiVisibilityChange(" + visibility + ")");
    }

    /** Commands to SDL; there is no SDL here, so none is handled. */
    boolean sendCommand(int command, Object data) {
        return false;
    }

    public static native void onNativeKeyDown(int keycode);

    public static native void onNativeKeyUp(int keycode);
}
