/*
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity). The real class comes with SDL and
 * hosts the engine's native window; this one keeps only what Jak1Activity uses: an Activity whose
 * content view is mLayout, that loads the engine's library (the stand-in in
 * stubs/native/engine.c), hands it getArguments(), and receives the orientation and window-style
 * calls that the engine makes when it starts.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
    /** The command with which the engine asks for a fullscreen (1) or windowed (0) window. */
    protected static final int COMMAND_CHANGE_WINDOW_STYLE = 2;

    protected ViewGroup mLayout;
    private boolean engineStarted;

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("main");
        mLayout = new FrameLayout(this);
        setContentView(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // As with SDL, the engine starts once the screen is up, and calls back setOrientationBis
        // and sendCommand.
        if (!engineStarted && !isFinishing()) {
            engineStarted = true;
            nativeRunMain(getArguments());
        }
    }

    @Override
    protected void onDestroy() {
        nativeQuit();
        super.onDestroy();
    }

    /** Called by the engine with the window size it wants and the orientations it allows. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    /** Called by the engine; returns whether the command was handled. */
    protected boolean sendCommand(int command, Object parameter) {
        if (command != COMMAND_CHANGE_WINDOW_STYLE) return false;
        if (Integer.valueOf(1).equals(parameter) && getWindow().getInsetsController() != null) {
            getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
        }
        return true;
    }

    /** What the engine has been given so far, as JSON. */
    public static native String nativeState();

    private native void nativeRunMain(String[] arguments);

    private static native void nativeQuit();
}
