package com.vellevo.jak1;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.util.AtomicFile;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.io.File;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

public class Jak1Activity extends SDLActivity {
    private TouchControlsView touchControls;
    private GameMenuView gameMenu;
    private boolean selectDown;
    private boolean startDown;
    private InputManager.InputDeviceListener padListener;
    private File selectedData;
    private String selectedGame;
    private boolean activityResumed;

    private static native void nativeSetAudioActive(boolean active);

    private static native void nativeFlushLog();

    private static native void nativeSetRenderScale(int scalePercent);

    // Frames drawn by the game so far
    private static native long nativeGetGameFrameCount();

    // The window style is always sent as 1, fullscreen
    @Override
    protected boolean sendCommand(int command, Object parameter) {
        if (command == COMMAND_CHANGE_WINDOW_STYLE) {
            parameter = 1;
        }
        return super.sendCommand(command, parameter);
    }

    // Pause gameplay audio exactly while the user cannot actually interact with the running game.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Without touchControls the early-finish path ran and no native audio call is made.
        if (touchControls != null) {
            boolean gameplayFocused = activityResumed && hasFocus && (gameMenu == null || !gameMenu.isOpen());
            nativeSetAudioActive(gameplayFocused);
        }
        super.onWindowFocusChanged(hasFocus);

        // Bars revealed by a swipe stay visible until hidden again, so they are hidden each time
        // focus returns; the insets controller needs API 30.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        }
    }

    // The activity's resources follow the application language
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Language.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A launch without a game extra, or for a game that is not installed, gets null here, as
        // does a launch while an install is running.
        selectedGame = getIntent().getStringExtra("game");
        selectedData = LauncherStore.installed(this, selectedGame);
        if (selectedData == null || LauncherStore.installing(this)) {
            // Invalid launch requests return to the launcher rather than accessing local data
            startActivity(new Intent(this, LauncherActivity.class));
            // Activity requires super.onCreate even on a launch that finishes at once; skipping it
            // throws.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // Record the session before any native window originates
        writeSession();
        // Set the game's language before the engine reads pc-settings.gc
        Language.applyToGame(this, selectedGame, configDir());
        super.onCreate(savedInstanceState);
        // touchControls is created only here, so elsewhere a non-null touchControls marks a fully
        // set-up game screen and gates every native audio call.
        if (mLayout != null) {
            touchControls = new TouchControlsView(this);
            touchControls.setOnMenu(this::showGameMenu);
            mLayout.addView(touchControls, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Stay silent until the activity lifecycle and focus allow gameplay audio
            nativeSetAudioActive(false);

            // Both read and write touchControls, so they must follow its creation.
            applyTouchMode();
            applyGraphics();

            String title = InstallService.title(selectedGame);
            // Views added later draw on top: the loading screen covers the controls, and the menu
            // added last covers both.
            mLayout.addView(new LoadingView(this, title, Jak1Activity::gameFrames),
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            gameMenu = new GameMenuView(this, title, getString(R.string.back_to_precursor),
                    this::returnToLauncher, open -> {
                        // Held buttons are released whenever the menu opens or closes, so none
                        // stays pressed across it.
                        if (touchControls != null) touchControls.releaseAll();
                        nativeSetAudioActive(!open && activityResumed
                                && getWindow().getDecorView().hasWindowFocus());
                    });
            mLayout.addView(gameMenu, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    // Frames drawn by the game so far, or 0 while the native library is not loaded
    private static long gameFrames() {
        try {
            return nativeGetGameFrameCount();
        } catch (UnsatisfiedLinkError notLoaded) {
            return 0;
        }
    }

    // On-screen controls: always, never, or auto (shown only while no controller is connected,
    // updated as controllers come and go)
    private void applyTouchMode() {
        // Any stored value other than "always" or "never" behaves as "auto".
        String mode = getSharedPreferences(GameOptionsActivity.PREFS, MODE_PRIVATE)
                .getString(GameOptionsActivity.TOUCH_MODE, "auto");
        // The per-game option hides just the top buttons, never the rest of the overlay
        touchControls.setTopButtonsVisible(!GameOptionsActivity.hideTouchButtons(this, selectedGame));
        if ("always".equals(mode)) {
            touchControls.setControlsVisible(true);
            return;
        }
        if ("never".equals(mode)) {
            touchControls.setControlsVisible(false);
            return;
        }
        touchControls.setControlsVisible(Gamepad.connected() == null);
        // Registered at most once and only in auto mode; onDestroy unregisters it. A null handler
        // runs callbacks on the calling thread's looper.
        if (padListener == null) {
            padListener = new InputManager.InputDeviceListener() {
                @Override
                public void onInputDeviceAdded(int deviceId) {
                    touchControls.setControlsVisible(Gamepad.connected() == null);
                }

                @Override
                public void onInputDeviceRemoved(int deviceId) {
                    touchControls.setControlsVisible(Gamepad.connected() == null);
                }

                @Override
                public void onInputDeviceChanged(int deviceId) {}
            };
            getSystemService(InputManager.class)
                    .registerInputDeviceListener(padListener, null);
        }
    }

    // Per-game render scale, FPS display and sustained performance mode
    private void applyGraphics() {
        nativeSetRenderScale(GameOptionsActivity.renderScale(this, selectedGame));
        // The overlay's own flag disappears with the buttons it would describe
        touchControls.setShowFps(GameOptionsActivity.showFps(this, selectedGame)
                && !GameOptionsActivity.hideTouchButtons(this, selectedGame));
        if (GameOptionsActivity.sustainedPerformance(this, selectedGame)
                && getSystemService(PowerManager.class).isSustainedPerformanceModeSupported()) {
            getWindow().setSustainedPerformanceMode(true);
        }
    }

    // Audio plays only while resumed, focused and with the pause menu closed
    @Override
    protected void onResume() {
        super.onResume();
        // The window may not have focus yet; onWindowFocusChanged re-evaluates audio when it
        // arrives.
        activityResumed = true;
        if (touchControls != null) {
            boolean menuOpen = gameMenu != null && gameMenu.isOpen();
            boolean focused = getWindow().getDecorView().hasWindowFocus();
            nativeSetAudioActive(focused && !menuOpen);
        }
    }

    // Release held touch input and silence audio while paused
    @Override
    protected void onPause() {
        // Cleared first so a focus change during pausing cannot turn audio back on.
        activityResumed = false;
        if (touchControls != null) {
            touchControls.releaseAll();
            nativeSetAudioActive(false);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (touchControls != null) {
            nativeSetAudioActive(false);
        }
        super.onStop();
    }

    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // Size, resizability and hint are ignored; the game always runs in either landscape
        // direction.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected String[] getArguments() {
        File config = configDir();
        // The engine receives these paths and needs them to exist; a failed mkdirs is not reported
        // here.
        selectedData.mkdirs();
        config.mkdirs();
        return new String[]{"-g", selectedGame,
                "--proj-path", selectedData.getAbsolutePath(),
                "--config-path", config.getAbsolutePath()};
    }

    // The engine's own configuration, kept apart from the installed data
    private File configDir() {
        // For game "jak1" this is <files>/config/jak1.
        return new File(getFilesDir(), "config/" + selectedGame);
    }

    @Override
    public void onBackPressed() {
        if (gameMenu != null && gameMenu.isOpen()) gameMenu.close();
        else showGameMenu();
    }

    // While the menu is open, controller motion must not reach the game
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Returning true consumes the event so it never reaches the engine.
        if (gameMenu != null && gameMenu.isOpen()) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    // A back key that does not come from a controller opens the pause menu instead of reaching the game
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While open, the menu receives every key, including back and controller buttons.
        if (gameMenu != null && gameMenu.isOpen()) {
            return gameMenu.handleKey(event);
        }
        int keyCode = event.getKeyCode();
        // A controller's back button still reaches the game; any other back is consumed on both
        // down and up, and only a completed, uncancelled press opens the menu.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && !event.isFromSource(InputDevice.SOURCE_GAMEPAD)
                && !event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                showGameMenu();
            }
            return true;
        }

        // Select+Start pressed together open the menu
        if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT || keyCode == KeyEvent.KEYCODE_BUTTON_START) {
            // Any action other than down counts as release.
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) selectDown = down;
            else startDown = down;
            // Repeat count 0 keeps a held pair from reopening the menu; both flags reset so the
            // pair must be pressed again.
            if (down && selectDown && startDown && event.getRepeatCount() == 0) {
                selectDown = false;
                startDown = false;
                showGameMenu();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void showGameMenu() {
        // Without a menu (no layout), back leads straight to the launcher.
        if (gameMenu == null) returnToLauncher();
        else gameMenu.open();
    }

    private void returnToLauncher() {
        // These flags reuse an existing launcher and clear the activities above it.
        startActivity(new Intent(this, LauncherActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                ActivityOptions.makeCustomAnimation(this, R.anim.launcher_return, R.anim.hold).toBundle());
        // Clear the session marker before the process is killed
        new AtomicFile(LauncherStore.session(this)).delete();
        try {
            // Flushed before the kill, since nothing runs after it.
            nativeFlushLog();
        } catch (UnsatisfiedLinkError notLoaded) {
            // Native library not loaded; nothing to flush
        }
        Process.killProcess(Process.myPid());
    }

    // Session marker for the launcher
    private void writeSession() {
        try {
            // A failed write is only logged; the game still starts.
            LauncherStore.write(LauncherStore.session(this), new JSONObject()
                    .put("game", selectedGame)
                    .put("pid", Process.myPid())
                    .put("started", System.currentTimeMillis())
                    .put("commit", BuildConfig.GIT_COMMIT));
        } catch (Exception failure) {
            Log.w("OpenGOAL", "Cannot write session marker", failure);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A request for another game goes back through the launcher, which launches it
        String requested = intent.getStringExtra("game");
        // No game extra, or the same game, leaves the running session untouched.
        if (requested != null && !requested.equals(selectedGame)) {
            startActivity(new Intent(this, LauncherActivity.class)
                    .putExtra("launchGame", requested)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            new AtomicFile(LauncherStore.session(this)).delete();
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    protected void onDestroy() {
        if (padListener != null) {
            getSystemService(InputManager.class).unregisterInputDeviceListener(padListener);
        }
        new AtomicFile(LauncherStore.session(this)).delete();
        super.onDestroy();
        // The process ends with the activity, so a later launch starts in a fresh process.
        Process.killProcess(Process.myPid());
    }
}
