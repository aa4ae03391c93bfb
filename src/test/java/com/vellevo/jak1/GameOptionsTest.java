/*
 * Exercises the game options screen for jak1 under Robolectric. Before each test a fresh
 * installation is published and the screen is opened with the game extra. Tests drive the screen
 * by text through AppDriver and cover save slots, graphics and touch settings that Jak1Activity
 * picks up, and mod import, enable, disable and delete with their refusals. A document picker is
 * answered by taking the intent the screen started, checking its action, and delivering a file Uri
 * as the result, then settling so background work can post back.
 */
package com.vellevo.jak1;

import static com.vellevo.jak1.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameOptionsTest {
    /**
     * Root returned by install; mod tests read files under it to see what enabling and disabling
     * changed.
     */
    private File installation;
    private ActivityController<GameOptionsActivity> options;

    @Before
    public void installed() throws Exception {
        installation = install("jak1");
        options = follow(GameOptionsActivity.class,
                new Intent(app(), GameOptionsActivity.class).putExtra("game", "jak1"));
    }

    private View page() {
        return options.get().getWindow().getDecorView();
    }

    /** A bank file that GameSaves.parseBank accepts: header, checksum, level and completion. */
    static byte[] bank(String game, int count, int level, float completion) {
        GameSaves.Profile profile = GameSaves.PROFILES.get(game);
        // Zero-filled and sized to the profile's whole file, in little-endian order, so every
        // field not written here stays zero.
        ByteBuffer data = ByteBuffer.allocate(profile.totalFileSize()).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(GameSaves.HEADER_SIZE + 0x10, level);
        data.putFloat(GameSaves.HEADER_SIZE + profile.completionOffset, completion);
        data.putInt(0, count);
        // The checksum is computed from the bank body's bytes, so the level and completion must be
        // written before it; changing them afterwards would make the bank invalid.
        data.putInt(4, GameSaves.checksum(data.array(), GameSaves.HEADER_SIZE, profile.bankSize));
        data.putInt(8, 0x12345678);
        return data.array();
    }

    private static File file(String name, byte[] content) throws Exception {
        File file = new File(app().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Answers the picker the screen opened with this file, as Android returns it. */
    private void answer(String action, File file) throws Exception {
        // Takes the intent the last click started; if the click started nothing this is null and
        // the next line throws.
        Intent picker = nextStarted();
        assertEquals(action, picker.getAction());
        // Delivered to the screen's onActivityResult under the request code the picker was started
        // with.
        shadowOf(options.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle(1000);
    }

    private List<String> shown() {
        return texts(page());
    }

    @Test
    public void savesAreListedExportedImportedAndReplaced() throws Exception {
        File saves = GameSaves.savesDir(app(), "jak1");
        saves.mkdirs();
        // Slot 1 is bank index 0. Level 5 shows as Forbidden Jungle, and completion 42.5 shows as
        // "42%", so the fraction is not rounded up.
        Files.write(GameSaves.bankFile(saves, 0, 0).toPath(), bank("jak1", 3, 5, 42.5f));
        // The bank is written after setup, so resuming makes the screen list the slots again.
        options.resume();
        idle(50);
        assertTrue(shown().containsAll(List.of("Slot 1 · Forbidden Jungle", "42%", "Slot 2 · Empty")));

        // Export slot 1 as a zip, then import that zip into slot 2.
        click(page(), "Export");
        File zip = new File(app().getCacheDir(), "export.zip");
        answer(Intent.ACTION_CREATE_DOCUMENT, zip);
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
            // The exported zip names its first entry after the bank file, here bank0.bin.
            assertEquals("bank0.bin", in.getNextEntry().getName());
        }
        click(page(), "Import save");
        answer(Intent.ACTION_OPEN_DOCUMENT, zip);
        // The import lands in slot 2, the first empty slot, as the raw import next goes to slot 3.
        assertTrue(shown().contains("Slot 2 · Forbidden Jungle"));

        // A raw bank into slot 3.
        click(page(), "Import save");
        answer(Intent.ACTION_OPEN_DOCUMENT, file("raw.bin", bank("jak1", 1, 1, 0f)));
        assertTrue(shown().contains("Slot 3 · Geyser Rock"));

        // Replace slot 1 after confirming.
        click(page(), "Replace");
        // Replace asks first, so the OPEN_DOCUMENT intent exists only after "Choose file" is
        // clicked.
        assertTrue(dialogText().contains("Replace slot 1?"));
        clickInDialog("Choose file");
        answer(Intent.ACTION_OPEN_DOCUMENT, file("citadel.bin", bank("jak1", 9, 20, 99f)));
        assertTrue(shown().contains("Slot 1 · Gol and Maia's Citadel"));
    }

    @Test
    public void saveOfAnotherGameIsRefused() throws Exception {
        click(page(), "Import save");
        answer(Intent.ACTION_OPEN_DOCUMENT, file("jak2.bin", bank("jak2", 1, 1, 0f)));
        // A jak2 bank is refused with a dialog naming this screen's game, and slot 1 stays empty.
        assertTrue(dialogText().contains(string(R.string.invalid_save_for, "Jak and Daxter")));
        assertFalse(GameSaves.bankFile(GameSaves.savesDir(app(), "jak1"), 0, 0).exists());
    }

    @Test
    public void graphicsChoicesAreStoredAndReachTheEngine() throws Exception {
        click(page(), "Graphics");
        // The 75% option's label carries more text after its prefix, so the full label is found by
        // prefix; ○ marks an unselected choice and ● a selected one.
        click(page(), shown().stream().filter(t -> t.startsWith("○  75%")).findFirst().orElseThrow());
        // Show FPS starts selected, so this click turns it off, as the next assertion checks.
        click(page(), "●  Show FPS");
        assertEquals(75, GameOptionsActivity.renderScale(app(), "jak1"));
        assertFalse(GameOptionsActivity.showFps(app(), "jak1"));
        assertTrue(shown().stream().anyMatch(t -> t.startsWith("●  75%")));
        // A freshly started game screen reads the stored scale and passes it on, shown by
        // renderScale in the engine state.
        follow(Jak1Activity.class, new Intent(app(), Jak1Activity.class).putExtra("game", "jak1"));
        assertEquals(75, engine().getInt("renderScale"));
    }

    @Test
    public void touchModeAndHiddenTopButtonsAreStoredAndApplied() throws Exception {
        click(page(), "Controls");
        click(page(), "○  Always");
        click(page(), "○  Hide the top buttons");
        assertTrue(GameOptionsActivity.hideTouchButtons(app(), "jak1"));
        Jak1Activity game = follow(Jak1Activity.class,
                new Intent(app(), Jak1Activity.class).putExtra("game", "jak1")).get();
        TouchControlsView controls = touchControls(game);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Where the menu button would be, a touch opens nothing.
        float unit = Math.min(controls.getWidth(), controls.getHeight()) / 10f;
        long now = android.os.SystemClock.uptimeMillis();
        // Actions 0 and 1 are ACTION_DOWN and ACTION_UP.
        controls.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 0, controls.getWidth() / 2f - unit, unit / 2, 0));
        controls.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 1, controls.getWidth() / 2f - unit, unit / 2, 0));
        // The 400 ms gives any delayed reaction time to open the game menu, whose "Keep playing"
        // must not appear.
        idle(400);
        assertFalse(texts(game).contains("Keep playing"));

        // The options screen is still up behind the game, so its page can be clicked; the mode is
        // stored in the "precursor" preferences under touchMode.
        click(page(), "○  Never");
        assertEquals("never", app().getSharedPreferences("precursor", 0).getString("touchMode", ""));
        game = follow(Jak1Activity.class, new Intent(app(), Jak1Activity.class).putExtra("game", "jak1")).get();
        assertEquals(View.GONE, touchControls(game).getVisibility());
    }

    /** A mod zip: mod.json and one replacement for the game's KERNEL.CGO. */
    private static File mod(String id, String game, String content) throws Exception {
        // One file entry maps KERNEL.CGO to a zip entry whose content differs from the original,
        // so enabling is visible in the installed file.
        File zip = new File(app().getCacheDir(), id + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("mod.json"));
            out.write(("{\"id\":\"" + id + "\",\"game\":\"" + game + "\",\"name\":\"Mod " + id
                    + "\",\"files\":[{\"path\":\"out/jak1/iso/KERNEL.CGO\",\"entry\":\"files/KERNEL.CGO\"}]}")
                    .getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("files/KERNEL.CGO"));
            out.write(content.getBytes("UTF-8"));
        }
        return zip;
    }

    @Test
    public void modIsImportedEnabledDisabledAndDeleted() throws Exception {
        File kernel = new File(installation, "out/jak1/iso/KERNEL.CGO");
        click(page(), "Mods");
        click(page(), "Import mod");
        // An imported mod is listed as disabled until enabled.
        answer(Intent.ACTION_OPEN_DOCUMENT, mod("fast-kernel", "jak1", "MODDED"));
        assertTrue(shown().containsAll(List.of("Mod fast-kernel", "DISABLED")));
        click(page(), "Enable");
        settle(1000);
        assertEquals("MODDED", read(kernel));
        assertTrue(shown().contains("ENABLED"));
        click(page(), "Disable");
        settle(1000);
        // Disabling restores the original, whose content install made "KERNEL.CGO".
        assertEquals("KERNEL.CGO", read(kernel));
        click(page(), "Delete");
        // Deleting asks first; the dialog's button is also labelled Delete, so the search stays
        // inside the dialog.
        clickInDialog("Delete");
        settle(1000);
        assertTrue(shown().contains(string(R.string.no_mods)));
    }

    @Test
    public void failedDisableKeepsTheOriginalsForTheNextTry() throws Exception {
        File kernel = new File(installation, "out/jak1/iso/KERNEL.CGO");
        File extra = new File(installation, "out/jak1/iso/EXTRA.CGO");
        // EXTRA.CGO is not in the installation, so enabling this mod adds a file as well as
        // replacing one.
        File zip = new File(app().getCacheDir(), "two-files.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("mod.json"));
            out.write(("{\"id\":\"two-files\",\"game\":\"jak1\",\"name\":\"Two files\",\"files\":["
                    + "{\"path\":\"out/jak1/iso/KERNEL.CGO\",\"entry\":\"KERNEL.CGO\"},"
                    + "{\"path\":\"out/jak1/iso/EXTRA.CGO\",\"entry\":\"EXTRA.CGO\"}]}").getBytes("UTF-8"));
            for (String name : new String[] {"KERNEL.CGO", "EXTRA.CGO"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write("MODDED".getBytes("UTF-8"));
            }
        }
        click(page(), "Mods");
        click(page(), "Import mod");
        answer(Intent.ACTION_OPEN_DOCUMENT, zip);
        click(page(), "Enable");
        settle(1000);
        // The added file cannot be removed while a folder with a file stands in its place.
        extra.delete();
        new File(extra, "inside").mkdirs();
        click(page(), "Disable");
        settle(1000);
        assertTrue(dialogText().contains(string(R.string.mod_remove_failed, "out/jak1/iso/EXTRA.CGO")));
        // After the failed disable KERNEL.CGO is still modded; the original is kept, so the next
        // disable can restore it.
        assertEquals("MODDED", read(kernel));
        dialog().dismiss();
        new File(extra, "inside").delete();
        extra.delete();
        click(page(), "Disable");
        settle(1000);
        assertEquals("KERNEL.CGO", read(kernel));
        assertFalse(extra.exists());
    }

    @Test
    public void wrongModsAreRefused() throws Exception {
        click(page(), "Mods");
        click(page(), "Import mod");
        answer(Intent.ACTION_OPEN_DOCUMENT, mod("other-game", "jak2", "X"));
        assertTrue(dialogText().contains(string(R.string.mod_wrong_game, "Jak II", "Jak and Daxter")));
        dialog().dismiss();
        click(page(), "Import mod");
        // A mod whose id has this form is refused with its own message before any file is touched.
        answer(Intent.ACTION_OPEN_DOCUMENT, mod("Bad_Id", "jak1", "X"));
        assertTrue(dialogText().contains(string(R.string.mod_bad_id)));
        dialog().dismiss();
        // Two mods that change the same file: the second cannot be enabled beside the first.
        click(page(), "Import mod");
        answer(Intent.ACTION_OPEN_DOCUMENT, mod("first-mod", "jak1", "A"));
        click(page(), "Import mod");
        answer(Intent.ACTION_OPEN_DOCUMENT, mod("second-mod", "jak1", "B"));
        click(page(), "Enable");
        settle(1000);
        // After the first mod is enabled its button reads Disable, so this click reaches the
        // second mod, which replaces the same KERNEL.CGO.
        click(page(), "Enable");
        settle(1000);
        // The conflict message names the mod being enabled, the one already enabled, and the path
        // both change.
        assertTrue(dialogText().contains(string(R.string.mod_conflict, "Mod second-mod", "Mod first-mod",
                "out/jak1/iso/KERNEL.CGO")));
    }
}
