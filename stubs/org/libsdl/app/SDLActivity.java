// A plain stand-in for SDL3's Java shim, which no registry serves; the native game that it runs
// (libmain, SDL3, Python) is not here. It holds only what OrtaActivity uses: the activity, its
// libraries and the layout that the game's views go into.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {

    protected static SDLActivity mSingleton;
    protected static ViewGroup mLayout;

    /** The native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        for (String lib : getLibraries()) {
            // A missing library is logged and the app goes on without the game.
            try { System.loadLibrary(lib); }
            catch (UnsatisfiedLinkError e) { Log.w("SDL", "no lib" + lib + ".so: " + e.getMessage()); }
        }
        // Only the empty layout is made here. SDL's own onCreate also adds its drawing surface to
        // it.
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }
}
