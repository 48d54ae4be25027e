/*
 * Extends the SDL activity to load only the "main" native library, drop the decor view's system UI
 * visibility listener after creation, and swallow command 2 while forwarding others to SDL.
 */
package org.libsdl.app;

import android.os.Bundle;
import android.util.Log;

public class SDLActivityOverride extends SDLActivity {

	@Override
	protected String[] getLibraries() {
		return new String[] {
			"main"
		};
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// Runs after super.onCreate so any listener it set is removed; failures are only
			// logged and startup continues.
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
		} catch (Throwable t) {
			Log.w("SDLActivityOverride", "Failed to clear SystemUiVisibilityChangeListener", t);
		}
	}
	
	@Override
	boolean sendCommand(final int aCommand, final Object aData) {
		switch (aCommand) {
		case 2: // Report command 2 as handled without passing it on to SDL.
			return true;
			
		default:
			return super.sendCommand(aCommand, aData);
		}
	}
}
