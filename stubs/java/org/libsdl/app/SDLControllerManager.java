/*
 * Stand-in for SDL's controller layer (org.libsdl.app.SDLControllerManager): the natives through
 * which Java hands gamepad input to the engine. They are implemented by the engine stand-in in
 * stubs/native/engine.c, which records what it receives (SDLActivity.nativeState reads it back).
 */
package org.libsdl.app;

public class SDLControllerManager {
    private SDLControllerManager() {}

    /** Adds a joystick with the given buttons (a bit per button) and number of axes. */
    public static native int nativeAddJoystick(int deviceId, String name, String desc,
            int buttonMask, int axes);

    public static native int onNativePadDown(int deviceId, int keycode);

    public static native int onNativePadUp(int deviceId, int keycode);

    public static native void onNativeJoy(int deviceId, int axis, float value);
}
