/*
 * Exercises the settings screen and the game options screen under Robolectric by clicking views
 * found by their text, then checking toasts, dialogs and files. Each test starts with
 * SettingsActivity already open, and page() rereads its decor view so clicks see the current tab.
 * Backups are tested both through the screen and directly through Backups' static methods. The log
 * export feeds a picked file back through the shadow activity, and the last test switches tabs
 * with gamepad key events.
 */
package com.vellevo.jak1;

import static com.vellevo.jak1.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<SettingsActivity> settings;

    @Before
    public void open() {
        // Runs before each test, so settings is never null inside one.
        settings = follow(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
    }

    private View page() {
        return settings.get().getWindow().getDecorView();
    }

    @Test
    public void backupsAreCreatedListedAndRestored() throws Exception {
        click(page(), "Backups");
        click(page(), "Create backup");
        settle(1000);
        // With no config written yet there is nothing to back up, and a toast says so.
        assertEquals(string(R.string.backups_nothing), ShadowToast.getTextOfLatestToast());
        File config = new File(app().getFilesDir(), "config/jak1/OpenGOAL/jak1/settings/pc-settings.gc");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "(settings before)");
        click(page(), "Create backup");
        settle(1000);
        assertEquals(string(R.string.backups_created), ShadowToast.getTextOfLatestToast());
        assertTrue(texts(page()).contains("Manual backup"));
        // Changes the config after the backup, so a successful restore shows up as the earlier
        // text.
        Files.writeString(config.toPath(), "(settings after)");

        // Not while the game runs.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName() + ":game", 4242, null);
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(List.of(game));
        click(page(), "Restore");
        clickInDialog("Restore");
        assertTrue(dialogText().contains(string(R.string.restore_close_game)));
        dialog().dismiss();
        // Clearing the process list lets the same restore go ahead.
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(List.of());
        click(page(), "Restore");
        clickInDialog("Restore");
        settle(1000);
        assertEquals("(settings before)", read(config));
        // The list then also holds an entry labelled with the restore reason, alongside the manual
        // backup.
        assertTrue(texts(page()).contains(string(R.string.backup_reason_restore)));
    }

    @Test
    public void restoringTheOldestOfFullBackupsKeepsItAndReplacesConfig() throws Exception {
        File config = new File(app().getFilesDir(), "config/jak1/OpenGOAL/jak1/settings/pc-settings.gc");
        config.getParentFile().mkdirs();
        // Fills the list to exactly KEEP manual snapshots; the i-th snapshot holds (settings i).
        for (int i = 1; i <= Backups.KEEP; i++) {
            Files.writeString(config.toPath(), "(settings " + i + ")");
            Backups.snapshot(app(), "manual");
        }
        File later = new File(config.getParentFile(), "later.gc");
        Files.writeString(later.toPath(), "(made after every backup)");
        // Index KEEP - 1 holds the first snapshot, as the (settings 1) check confirms, so list()
        // returns the newest backup first.
        Backups.Backup oldest = Backups.list(app()).get(Backups.KEEP - 1);
        Backups.restore(app(), oldest);
        assertEquals("(settings 1)", read(config));
        // A file created after every snapshot disappears, so restore replaces the settings folder
        // rather than copying over it.
        assertFalse(later.exists());
        // The restored backup is still on disk even though the list was at KEEP before the
        // restore.
        assertTrue(new File(oldest.dir, "config").isDirectory());
    }

    @Test
    public void logTailIsShownAndExported() throws Exception {
        click(page(), "Log");
        // Before any log exists, the tab shows log_missing and Save log opens a dialog instead of
        // a picker.
        assertTrue(texts(page()).contains(string(R.string.log_missing)));
        click(page(), "Save log");
        assertTrue(dialogText().contains(string(R.string.log_missing)));
        dialog().dismiss();
        Files.writeString(LauncherStore.log(app()).toPath(), "Precursor installer\nJuego: jak1\n");
        click(page(), "Log");
        assertTrue(texts(page()).contains("Precursor installer\nJuego: jak1\n"));
        click(page(), "Save log");
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File target = new File(app().getCacheDir(), "exported.log");
        // Answers the picker with a file URI in the cache folder as the chosen document, so the
        // export writes there.
        shadowOf(settings.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        settle(1000);
        assertEquals("Precursor installer\nJuego: jak1\n", read(target));
        assertEquals(string(R.string.log_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAndAsksForTheWelcome() {
        click(page(), "About");
        assertTrue(texts(page()).stream().anyMatch(t -> t.startsWith("Precursor 0.2.1-beta (8c6f2c6eda06)")));
        click(page(), "Show the welcome again");
        // The welcome is requested from the caller through the result code, and the screen
        // finishes.
        assertEquals(SettingsActivity.RESULT_WELCOME, shadowOf(settings.get()).getResultCode());
        assertTrue(settings.get().isFinishing());
    }

    private static void press(Activity screen, int key) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        // The short idle lets the key handling take effect before heading() reads the screen.
        idle(50);
    }

    /** The open tab's heading: the first text after the back button, titles and the tab list. */
    private static String heading(Activity screen) {
        // Index 8 depends on how many texts come before the heading; adding or removing one above
        // it shifts every check in the gamepad test.
        return texts(screen.getWindow().getDecorView()).get(8);
    }

    @Test
    public void gamepadShouldersSwitchTabsAndBCloses() throws Exception {
        install("jak1");
        ActivityController<GameOptionsActivity> options = follow(GameOptionsActivity.class,
                new Intent(app(), GameOptionsActivity.class).putExtra("game", "jak1"));
        String[][] tabs = {{"Language", "Updates", "About"}, {"Saves", "Graphics", "Remove"}};
        Activity[] screens = {settings.get(), options.get()};
        // Each row of tabs lists a screen's first, second and last tab. R1 moves from the first to
        // the second, and two presses of L1 go back to the first and then wrap to the last: for
        // example Language, Updates, Language, About.
        for (int i = 0; i < screens.length; i++) {
            assertEquals(tabs[i][0], heading(screens[i]));
            press(screens[i], KeyEvent.KEYCODE_BUTTON_R1);
            assertEquals(tabs[i][1], heading(screens[i]));
            press(screens[i], KeyEvent.KEYCODE_BUTTON_L1);
            press(screens[i], KeyEvent.KEYCODE_BUTTON_L1);
            assertEquals(tabs[i][2], heading(screens[i]));
            // B finishes the screen from whichever tab is open.
            press(screens[i], KeyEvent.KEYCODE_BUTTON_B);
            assertTrue(screens[i].isFinishing());
        }
    }
}
