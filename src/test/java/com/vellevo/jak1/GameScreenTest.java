/*
 * Robolectric tests of the game screen, reached the way a player reaches it: play() opens the
 * launcher, taps the card and builds the activity the launcher asked for. Each test then checks
 * the engine's recorded state through engine(), the views in the window, and files in app storage.
 * @Before installs jak1, so every test has a game to run except the one that builds the screen
 * directly for jak2. Touch tests place synthetic MotionEvents at positions derived from the
 * controls view's size.
 */
package com.vellevo.jak1;

import static com.vellevo.jak1.AppDriver.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private File installation;

    @Before
    public void installed() throws Exception {
        // Port 1 on the loopback address has nothing listening, so the launcher's update check
        // fails at once and needs no network.
        app().getSharedPreferences("precursor", 0).edit()
                .putString("updateServer", "http://127.0.0.1:1").commit();
        // The install directory is kept because the engine's --proj-path argument and the game log
        // are checked against it.
        installation = install("jak1");
    }

    /** Play on the launcher's card, then the game screen the launcher asked for. */
    private ActivityController<Jak1Activity> play() {
        ActivityController<LauncherActivity> launcher = launch();
        // A dialog may be up on launch, such as the first-run welcome; closing it lets the click
        // reach the card.
        if (dialog() != null) dialog().dismiss();
        click(launcher.get().getWindow().getDecorView(), "Play");
        ActivityController<Jak1Activity> game = follow(Jak1Activity.class, nextStarted());
        game.windowFocusChanged(true);
        return game;
    }

    /**
     * True only when a LoadingView is a direct child of the first view in the content frame;
     * deeper views are not searched.
     */
    private static boolean loadingShown(Jak1Activity game) {
        ViewGroup sdl = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < sdl.getChildCount(); i++) {
            if (sdl.getChildAt(i) instanceof LoadingView) return true;
        }
        return false;
    }

    @Test
    public void installedGameStartsTheEngineWithItsPaths() throws Exception {
        Jak1Activity game = play().get();
        assertTrue(LauncherStore.session(app()).isFile());
        assertEquals("jak1", LauncherStore.read(LauncherStore.session(app())).getString("game"));
        File config = new File(app().getFilesDir(), "config/jak1");
        String settings = read(new File(config, "OpenGOAL/jak1/settings/pc-settings.gc"));
        assertTrue(settings, settings.contains("(text-language 0)"));
        JSONObject engine = engine();
        JSONArray args = engine.getJSONArray("arguments");
        // JSONArray.toString writes ["-g","jak1",...] with slashes escaped as \/. Removing those
        // escapes and the quotes, and spacing the commas, gives [-g, jak1, ...], the form
        // List.toString uses.
        assertEquals(List.of("-g", "jak1", "--proj-path", installation.getAbsolutePath(),
                "--config-path", config.getAbsolutePath()).toString(), args.toString().replace("\\/", "/")
                .replace("\"", "").replace(",", ", "));
        assertTrue(engine.getBoolean("windowStyleHandled"));
        assertEquals(100, engine.getInt("renderScale"));
        assertTrue(engine.getBoolean("audio"));
        assertTrue(loadingShown(game));
        // The loading overlay is shown before frames run. After 1.5 s of settling, at least 20
        // frames have been drawn and the overlay has gone.
        settle(1500);
        assertTrue(engine().getLong("frames") >= 20);
        assertFalse(loadingShown(game));
    }

    @Test
    public void gameThatIsNotInstalledReturnsToTheLauncher() {
        // Built directly for jak2, which @Before never installs, so the screen has no game to
        // start.
        ActivityController<Jak1Activity> game = org.robolectric.Robolectric.buildActivity(
                Jak1Activity.class, new Intent(app(), Jak1Activity.class).putExtra("game", "jak2")).setup();
        assertTrue(game.get().isFinishing());
        assertEquals(LauncherActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(LauncherStore.session(app()).exists());
    }

    @Test
    public void pauseMenuKeepsPlayingOrLeavesForTheLauncher() throws Exception {
        Jak1Activity game = play().get();
        View screen = game.getWindow().getDecorView();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The pause menu needs the full down and up of Back, plus time to show. While the menu is
        // open, the engine's audio is off.
        idle(400);
        assertTrue(texts(game).contains("Keep playing"));
        assertFalse(engine().getBoolean("audio"));
        click(screen, "Keep playing");
        idle(400);
        assertFalse(texts(game).contains("Keep playing"));
        assertTrue(engine().getBoolean("audio"));
        // Select and Start together open it too.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        // Only the two down events are sent: holding both buttons opens the menu without a
        // release.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        idle(400);
        click(screen, "Back to Precursor");
        assertEquals(LauncherActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Leaving ends the session: its file goes, logs are flushed exactly once, and the game log
        // holds the engine's command line.
        assertFalse(LauncherStore.session(app()).exists());
        assertEquals(1, engine().getInt("logFlushes"));
        assertTrue(read(new File(installation, "log/game.log")).contains("-g jak1"));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void touchControlsDriveTheVirtualGamepad() throws Exception {
        Jak1Activity game = play().get();
        TouchControlsView controls = touchControls(game);
        int w = controls.getWidth(), h = controls.getHeight();
        // Positions are in units of a tenth of the shorter side. On 1920×1080 a unit is 108, so
        // the stick press lands at (237.6, 842.4) and the 3-unit drag ends at x = 561.6, where
        // full tilt is expected.
        float unit = Math.min(w, h) / 10f;
        // The engine sees the virtual pad under TouchControlsView's own device id.
        assertEquals(TouchControlsView.DEVICE_ID, engine().getInt("padId"));
        // Drag the stick right: full tilt on the left X axis.
        touch(controls, MotionEvent.ACTION_DOWN, unit * 2.2f, h - unit * 2.2f);
        touch(controls, MotionEvent.ACTION_MOVE, unit * 2.2f + unit * 3, h - unit * 2.2f);
        assertEquals(1.0, engine().getJSONArray("axes").getDouble(0), 0.01);
        touch(controls, MotionEvent.ACTION_UP, unit * 2.2f + unit * 3, h - unit * 2.2f);
        assertEquals(0.0, engine().getJSONArray("axes").getDouble(0), 0.01);
        // Tap the cross button: down, then up.
        float crossX = w - unit * 2.4f, crossY = h - unit * 2.4f + unit * 1.2f;
        // The cross button sits 2.4 units in from the right and 1.2 units up from the bottom,
        // which is (1660.8, 950.4) on 1920×1080.
        touch(controls, MotionEvent.ACTION_DOWN, crossX, crossY);
        assertEquals("[" + KeyEvent.KEYCODE_BUTTON_A + "]", engine().getJSONArray("held").toString());
        touch(controls, MotionEvent.ACTION_UP, crossX, crossY);
        // ups counts releases and held lists the key codes still down, so one tap leaves ups at 1
        // and held empty.
        assertEquals(1, engine().getInt("ups"));
        assertEquals(0, engine().getJSONArray("held").length());
        // A held button is released when the menu button opens the pause menu.
        touch(controls, MotionEvent.ACTION_DOWN, crossX, crossY);
        // The menu button is one unit left of centre, half a unit down from the top; the hide
        // button in the next test is one unit right of centre.
        float menuX = w / 2f - unit, topY = unit * 0.5f;
        // A second finger goes down on the menu button while the first stays on cross. Pointer
        // index 1 is packed above the action bits, and both pointers are given.
        MotionEvent second = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                new MotionEvent.PointerProperties[] {pointer(0), pointer(1)},
                new MotionEvent.PointerCoords[] {coords(crossX, crossY), coords(menuX, topY)},
                0, 0, 1, 1, 0, 0, 0, 0);
        controls.dispatchTouchEvent(second);
        // The copy keeps both pointers and changes only the action, lifting the second finger to
        // finish the menu press.
        MotionEvent lift = MotionEvent.obtain(second);
        lift.setAction(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        controls.dispatchTouchEvent(lift);
        idle(400);
        assertTrue(texts(game).contains("Keep playing"));
        assertEquals(0, engine().getJSONArray("held").length());
    }

    private static MotionEvent.PointerProperties pointer(int id) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = id;
        return p;
    }

    private static MotionEvent.PointerCoords coords(float x, float y) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        return c;
    }

    @Test
    public void hideButtonHidesTheControlsAndShowBringsThemBack() throws Exception {
        Jak1Activity game = play().get();
        TouchControlsView controls = touchControls(game);
        int w = controls.getWidth(), h = controls.getHeight();
        float unit = Math.min(w, h) / 10f;
        float hideX = w / 2f + unit, topY = unit * 0.5f, crossX = w - unit * 2.4f, crossY = h - unit * 1.2f;
        touch(controls, MotionEvent.ACTION_DOWN, hideX, topY);
        touch(controls, MotionEvent.ACTION_UP, hideX, topY);
        // Hidden: the cross button no longer reaches the engine.
        touch(controls, MotionEvent.ACTION_DOWN, crossX, crossY);
        // downs counts key presses the engine received; while the controls are hidden, the cross
        // press adds none.
        assertEquals(0, engine().getInt("downs"));
        touch(controls, MotionEvent.ACTION_DOWN, hideX, topY);
        touch(controls, MotionEvent.ACTION_UP, hideX, topY);
        touch(controls, MotionEvent.ACTION_DOWN, crossX, crossY);
        assertEquals(1, engine().getInt("downs"));
    }

    @Test
    public void touchModeNeverOrAutoWithAGamepadHidesTheControls() throws Exception {
        app().getSharedPreferences("precursor", 0).edit().putString("touchMode", "never").commit();
        // Each play() launches a new launcher and game screen, so the mode stored just before is
        // read by the screen it opens.
        assertEquals(View.GONE, touchControls(play().get()).getVisibility());

        app().getSharedPreferences("precursor", 0).edit().putString("touchMode", "auto").commit();
        assertEquals(View.VISIBLE, touchControls(play().get()).getVisibility());
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Pad");
        // The shadow device's id and sources are set by reflection, so it reports itself as a
        // gamepad with id 7.
        ReflectionHelpers.setField(pad, "mId", 7);
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD);
        ShadowInputManager input = org.robolectric.shadow.api.Shadow.extract(
                app().getSystemService(android.hardware.input.InputManager.class));
        input.addInputDevice(pad);
        assertEquals(View.GONE, touchControls(play().get()).getVisibility());
    }
}
