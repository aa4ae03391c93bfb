/*
 * Robolectric tests of the launcher screen. install() sets up library entries and launch() starts
 * the screen; each test then checks the card texts, the intents started by clicks, keys or new
 * intents, and the dialog shown. With lastRunVersionCode 20140 there is no opening dialog. With no
 * stored version the welcome shows, and with 20100 the updated notice shows.
 */
package com.vellevo.jak1;

import static com.vellevo.jak1.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Before
    public void offline() {
        // The automatic update check goes to a closed port on this machine.
        app().getSharedPreferences("precursor", 0).edit()
                .putString("updateServer", "http://127.0.0.1:1").commit();
    }

    /** The README's start: the launcher from its MAIN/LAUNCHER intent, printed and drawn. */
    @Test
    public void startsFromTheLauncherIntentWithACardPerGame() throws Exception {
        install("jak1");
        ActivityController<LauncherActivity> launcher = launch();
        List<String> texts = texts(launcher.get());
        // Besides asserting, the test prints the texts and the dialog and saves the drawn screen
        // to target/launcher.png.
        System.out.println("Launcher shows: " + texts);
        System.out.println("Dialog shows: " + dialogText());
        screenshot(launcher.get().getWindow().getDecorView(), new File("target/launcher.png"));
        assertTrue(texts.containsAll(List.of("Jak and Daxter", "Jak II", "Jak 3")));
        // With only jak1 installed, exactly one card reads INSTALLED and the other two read NOT
        // INSTALLED.
        assertEquals(1, texts.stream().filter("INSTALLED"::equals).count());
        assertEquals(2, texts.stream().filter("NOT INSTALLED"::equals).count());
        // First run: the welcome.
        assertTrue(dialogText().contains(string(R.string.welcome_title)));
    }

    @Test
    public void cardsShowStalenessAndTheLatestSave() throws Exception {
        install("jak1");
        File library = new File(app().getFilesDir(), "library/jak1.json");
        // An older tools value in jak1's library entry makes only that card recommend an update.
        // jak2, just installed, shows no such badge, and no card asks to prepare again.
        LauncherStore.write(library, LauncherStore.read(library).put("tools", "older"));
        install("jak2");
        ActivityController<LauncherActivity> launcher = launch();
        List<String> texts = texts(launcher.get());
        assertEquals(1, texts.stream().filter("UPDATE RECOMMENDED"::equals).count());
        assertFalse(texts.contains("PREPARE AGAIN"));
    }

    @Test
    public void playAndOptionsStartTheirScreensForTheGame() throws Exception {
        install("jak1");
        ActivityController<LauncherActivity> launcher = launch();
        // The first-run welcome is dismissed so the clicks reach the cards.
        dialog().dismiss();
        click(launcher.get().getWindow().getDecorView(), "Play");
        Intent play = nextStarted();
        assertEquals(Jak1Activity.class.getName(), play.getComponent().getClassName());
        assertEquals("jak1", play.getStringExtra("game"));
        click(launcher.get().getWindow().getDecorView(), "Saves and options");
        Intent options = nextStarted();
        assertEquals(GameOptionsActivity.class.getName(), options.getComponent().getClassName());
        assertEquals("jak1", options.getStringExtra("game"));
        // A game that is not installed offers its ISO instead of playing.
        click(launcher.get().getWindow().getDecorView(), "Add ISO");
        assertNull(nextStarted());
        assertTrue(dialogText().contains("Add Jak II"));
    }

    private static void press(LauncherActivity launcher, int key) {
        launcher.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
        launcher.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, key));
        // Down then up, with a short idle for the screen to act on the key.
        idle(50);
    }

    @Test
    public void gamepadMovesBetweenCardsAndOpensTheirOptions() throws Exception {
        install("jak2");
        // The stored version keeps the welcome away, so the keys reach the cards and not a dialog.
        app().getSharedPreferences("precursor", 0).edit().putInt("lastRunVersionCode", 20140).commit();
        LauncherActivity launcher = launch().get();
        // A gamepad's key takes the window out of touch mode, as the system's input pipeline does.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                launcher.getWindow().getDecorView().getViewRootImpl(), "ensureTouchModeLocally",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
        // From the starting focus, R1 moves to the Jak II card; X then opens its options and Y
        // asks to prepare it again.
        press(launcher, android.view.KeyEvent.KEYCODE_BUTTON_R1);
        press(launcher, android.view.KeyEvent.KEYCODE_BUTTON_X);
        Intent options = nextStarted();
        assertEquals(GameOptionsActivity.class.getName(), options.getComponent().getClassName());
        assertEquals("jak2", options.getStringExtra("game"));
        press(launcher, android.view.KeyEvent.KEYCODE_BUTTON_Y);
        assertTrue(dialogText().contains("Prepare Jak II again?"));
    }

    @Test
    public void launchGameIntentStartsThatGame() throws Exception {
        install("jak2");
        ActivityController<LauncherActivity> launcher = launch();
        // A launchGame extra on a new intent starts the game screen for that game; the same
        // activity class serves jak2.
        launcher.newIntent(new Intent(app(), LauncherActivity.class).putExtra("launchGame", "jak2"));
        Intent play = nextStarted();
        assertEquals(Jak1Activity.class.getName(), play.getComponent().getClassName());
        assertEquals("jak2", play.getStringExtra("game"));
    }

    @Test
    public void settingsWelcomeResultShowsTheWelcomeAgain() throws Exception {
        app().getSharedPreferences("precursor", 0).edit().putInt("lastRunVersionCode", 20140).commit();
        ActivityController<LauncherActivity> launcher = launch();
        assertNull(dialog());
        click(launcher.get().getWindow().getDecorView(), "Settings");
        Intent settings = nextStarted();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings returning RESULT_WELCOME makes the launcher show the welcome again, though this
        // run had none.
        shadowOf(launcher.get()).receiveResult(settings, SettingsActivity.RESULT_WELCOME, null);
        idle(50);
        assertTrue(dialogText().contains(string(R.string.welcome_body)));
    }

    @Test
    public void installerFailureStatusIsReported() throws Exception {
        ActivityController<LauncherActivity> launcher = launch();
        // The status intent carries PackageInstaller's failure code and message; the dialog shows
        // update_failed filled in with that message.
        launcher.newIntent(new Intent(app(), LauncherActivity.class)
                .setAction(Updater.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"));
        idle(50);
        assertTrue(dialogText().contains(string(R.string.update_failed, "conflict")));
    }

    @Test
    public void updatedNoticeShowsOnceAfterAnAppUpdate() throws Exception {
        install("jak1");
        File library = new File(app().getFilesDir(), "library/jak1.json");
        // A dataVersion of 0 and an older last-run version make the launcher show the updated
        // notice, naming this version and including the updated_required text.
        LauncherStore.write(library, LauncherStore.read(library).put("dataVersion", 0));
        app().getSharedPreferences("precursor", 0).edit().putInt("lastRunVersionCode", 20100).commit();
        launch();
        String notice = dialogText();
        assertTrue(notice.contains(string(R.string.updated_title, BuildConfig.VERSION_NAME)));
        assertTrue(notice.contains(string(R.string.updated_required)));
        dialog().dismiss();
        // A second launch shows no dialog, so the notice appears only once.
        launch();
        assertNull(dialog());
    }

    @Test
    public void staleInstallWorkIsRemovedAtStart() throws Exception {
        File work = new File(app().getFilesDir(), "install-work/data");
        work.mkdirs();
        File unused = new File(app().getFilesDir(), "tools/0123");
        unused.mkdirs();
        // Launch deletes the whole install-work directory and the tools folder, which no installed
        // game uses here.
        launch();
        assertFalse(work.getParentFile().exists());
        assertFalse(unused.exists());
    }
}
