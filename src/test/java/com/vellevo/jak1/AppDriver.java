/*
 * Drives the app under Robolectric the way Android would. launch resolves the launcher activity
 * from the manifest, and follow starts a screen from an intent the app emitted. Both pause the
 * choreographer and idle the main looper so the screen is laid out before a test reads it. texts,
 * find and dialogText walk only visible view trees. click and tap act on a view found by its exact
 * text, then idle 50 ms so work the action posted runs. install stages a small game tree and
 * publishes it through LauncherStore.
 */
package com.vellevo.jak1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app's screens as Android does and reads what they show. */
final class AppDriver {
    private AppDriver() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** LauncherActivity, resolved from the manifest's MAIN/LAUNCHER intent. */
    static ActivityController<LauncherActivity> launch() {
        // Frames come as the test lets time pass, so endless animations do not stall idling.
        ShadowChoreographer.setPaused(true);
        // The query is limited to this app's package, and the explicit class name set below
        // matches what the system would deliver to the launcher.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        // Takes the first match; if no activity declares MAIN/LAUNCHER the list is empty and get
        // throws, failing the test before any screen starts.
        ResolveInfo info = found.get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup() drives create, start, resume and visibility in order, so the screen is fully up
        // before the idle that follows.
        ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class, main).setup();
        idle(50);
        return launcher;
    }

    /** A screen the app asked for, started with the app's own intent. */
    static <T extends Activity> ActivityController<T> follow(Class<T> type, Intent intent) {
        ShadowChoreographer.setPaused(true);
        // Fails the test when the app started a different screen than expected; the intent must be
        // explicit, since getComponent() is null otherwise and this line would throw.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getName() + " but got " + intent);
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        idle(50);
        return screen;
    }

    /**
     * Removes and returns the oldest started intent not yet taken, or null when the app started
     * nothing since the last call.
     */
    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Runs main-looper tasks due within ms of simulated time, moving the looper clock forward by
     * that much.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for background threads that post to the main thread, running what they post. */
    static void settle(long ms) throws InterruptedException {
        // Real sleeps give background threads wall-clock time; each 50 ms round also runs 50 ms of
        // looper time, so settle(1000) makes 20 rounds and settle(0) makes none.
        for (long waited = 0; waited < ms; waited += 50) {
            Thread.sleep(50);
            idle(50);
        }
    }

    static String tools() throws Exception {
        // The trimmed asset text is passed to publishInstallation as the toolchain value.
        try (InputStream in = app().getAssets().open("toolchain.sha256")) {
            return new String(in.readAllBytes(), "UTF-8").trim();
        }
    }

    /** Lays a game out as installed, through the launcher's own publishing. */
    static File install(String game) throws Exception {
        // Each CGO file holds its own name as content, so a test can tell an original from a
        // replaced file: reading KERNEL.CGO gives "KERNEL.CGO" until a mod overwrites it.
        File staged = new File(app().getCacheDir(), "staged-" + game);
        for (String cgo : new String[] {"KERNEL.CGO", "GAME.CGO"}) {
            File file = new File(staged, "out/" + game + "/iso/" + cgo);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(cgo.getBytes());
            }
        }
        new File(staged, "iso_data/" + game).mkdirs();
        new File(staged, "iso_data/" + game + "/buildinfo.json").createNewFile();
        new File(staged, "game/graphics/opengl_renderer/shaders").mkdirs();
        // Tests treat the returned directory as the installation root when they look for files
        // that mods replace.
        return LauncherStore.publishInstallation(app(), game, staged, tools(), 1);
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view skips its whole subtree, so the list matches what is on screen;
        // parents come before children in depth-first order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The newest dialog still showing, or null. */
    static Dialog dialog() {
        // The latest dialog stays recorded after it is dismissed, hence the isShowing check.
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    static String dialogText() {
        Dialog dialog = dialog();
        // Returns an empty string rather than null, so a contains assertion fails instead of
        // throwing when no dialog shows.
        return dialog == null ? "" : String.join("\n", texts(dialog.getWindow().getDecorView()));
    }

    /** Clicks the visible view whose text is exactly this. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view shows \"" + text + "\" in " + texts(root));
        // A label inside a card: the card takes the click.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle(50);
    }

    /** A finger's tap: the view is scrolled into sight, must show whole, and is touched at its centre. */
    static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view shows \"" + text + "\" in " + texts(root));
        // With immediate set, scrolling parents jump to bring the whole view into sight before the
        // check below.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle(50);
        Rect shown = new Rect();
        // Fails when any part of the view is clipped, for example by the edge of a scroll view.
        if (!view.getGlobalVisibleRect(shown) || shown.height() < view.getHeight()) {
            throw new AssertionError("\"" + text + "\" shows only " + shown + " of " + view.getHeight() + " px");
        }
        long now = SystemClock.uptimeMillis();
        // DOWN then UP at the same time and point, sent through the root so hit-testing picks the
        // view as it would for a finger.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, shown.exactCenterX(), shown.exactCenterY(), 0));
        }
        idle(50);
    }

    static void clickInDialog(String text) {
        // dialog() is null when nothing shows, so this then throws NullPointerException.
        click(dialog().getWindow().getDecorView(), text);
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // The first exact match in depth-first order wins; an earlier view with the same text
        // hides later ones.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TouchControlsView touchControls(Jak1Activity game) {
        // Expects the SDL layout as the first child of the content view and the controls as one of
        // its direct children.
        ViewGroup sdl = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < sdl.getChildCount(); i++) {
            if (sdl.getChildAt(i) instanceof TouchControlsView) return (TouchControlsView) sdl.getChildAt(i);
        }
        throw new AssertionError("no touch controls");
    }

    /** What the engine stand-in has been given. */
    static JSONObject engine() throws Exception {
        // Parses the state string that SDLActivity reports, so tests can read what it was given,
        // such as renderScale.
        return new JSONObject(SDLActivity.nativeState());
    }

    static void screenshot(View view, File file) throws Exception {
        // Bitmap.createBitmap rejects a zero size, so a view not yet laid out yields a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String read(File file) throws Exception {
        try (InputStream in = new java.io.FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    static String string(int id, Object... args) {
        Context context = app();
        return context.getString(id, args);
    }
}
