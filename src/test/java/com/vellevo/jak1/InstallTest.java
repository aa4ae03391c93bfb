/*
 * Robolectric tests of preparing and removing a game. The launcher's card and the document picker
 * produce a start intent, run() drives InstallService with it in the same process, and awaitEnd()
 * polls the shared job file until its state leaves running. processEnds() then releases the
 * installer's lock so the launcher can show the outcome. The tests check that outcome in the
 * dialog, the library and the log. Images come from IsoImage with a chosen boot serial.
 */
package com.vellevo.jak1;

import static com.vellevo.jak1.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private ActivityController<LauncherActivity> launcher;

    @Before
    public void launcher() {
        // The closed port keeps the update check offline. The stored last-run version means no
        // opening dialog, as LauncherActivityTest shows, so dialogText() later reads only the
        // install's own dialogs.
        app().getSharedPreferences("precursor", 0).edit()
                .putString("updateServer", "http://127.0.0.1:1").putInt("lastRunVersionCode", 20140).commit();
    }

    private View screen() {
        return launcher.get().getWindow().getDecorView();
    }

    /** Add ISO on the game's card, the picker's answer, and the service the launcher started. */
    private Intent pick(String game, File iso) {
        // The card is found by its tag, the game id, so the click hits that game's Add ISO.
        click(screen().findViewWithTag(game), "Add ISO");
        clickInDialog("Choose ISO");
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker's result carries a file Uri; after a short idle the launcher has started
        // InstallService with the game named in its extras.
        shadowOf(launcher.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(iso)));
        idle(50);
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(game, start.getStringExtra("game"));
        return start;
    }

    private static ServiceController<InstallService> run(Intent start) {
        // startCommand with flags 0 and start id 1 runs the start intent; a later intent to the
        // same service uses id 2.
        return Robolectric.buildService(InstallService.class, start).create().startCommand(0, 1);
    }

    /** Samples the job file until the job ends; returns the (stage, percent) pairs seen. */
    private static List<int[]> awaitEnd() throws Exception {
        List<int[]> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            // Read without AtomicFile, which would discard a write in progress.
            JSONObject job;
            try {
                job = new JSONObject(read(LauncherStore.job(app())));
            } catch (Exception halfWritten) {
                // A file read mid-write, or not yet written, counts as an empty job; its state is
                // then empty, so polling goes on.
                job = new JSONObject();
            }
            String state = job.optString("state");
            if ("running".equals(state)) {
                int[] sample = {InstallProgress.stage(job), InstallProgress.overall(job)};
                // A sample is kept only when its stage differs from the last kept one, so the list
                // holds the first reading of each stage. For example, readings (1,5), (1,9),
                // (2,40) keep (1,5) and (2,40).
                if (seen.isEmpty() || seen.get(seen.size() - 1)[0] != sample[0]) seen.add(sample);
            } else if (!state.isEmpty()) {
                return seen;
            }
            Thread.sleep(1);
        }
        // After 60 s of polling without an end, the current job file is shown in the failure.
        throw new AssertionError("install did not end: " + LauncherStore.read(LauncherStore.job(app())));
    }

    /** The installer's process ends, and with it its lock, as end() has it on a device. */
    private static void processEnds(ServiceController<InstallService> service) throws Exception {
        ((RandomAccessFile) ReflectionHelpers.getField(service.get(), "lockFile")).close();
        // Settling gives the launcher time to react to the released lock before its dialog is
        // read.
        settle(700);
    }

    @Test
    public void isoInstallShowsProgressThenReadyAndPlay() throws Exception {
        File iso = IsoImage.write(new File(app().getCacheDir(), "jak1.iso"), "SCUS_971.24");
        launcher = launch();
        Intent start = pick("jak1", iso);
        // The preparing text shows right after the pick, before the service has run at all.
        assertTrue(texts(launcher.get()).contains("Preparing Jak and Daxter"));
        ServiceController<InstallService> service = run(start);
        List<int[]> seen = awaitEnd();
        // Stages must rise strictly and the overall percent must never fall; at least two stages
        // must be seen.
        for (int i = 1; i < seen.size(); i++) {
            assertTrue(seen.get(i)[0] > seen.get(i - 1)[0]);
            assertTrue(seen.get(i)[1] >= seen.get(i - 1)[1]);
        }
        assertTrue("stages seen: " + seen.size(), seen.size() >= 2);
        processEnds(service);
        assertTrue(dialogText().contains(string(R.string.done_body, "Jak and Daxter")));
        File installed = LauncherStore.installed(app(), "jak1");
        assertNotNull(installed);
        // The installed tree holds KERNEL.CGO with the bytes IsoImage wrote, and build info naming
        // the image's serial.
        assertEquals("KERNEL CGO DATA", read(new File(installed, "out/jak1/iso/KERNEL.CGO")));
        assertTrue(read(new File(installed, "iso_data/jak1/buildinfo.json")).contains("SCUS_971.24"));
        assertTrue(read(LauncherStore.log(app())).contains("ISO comprobada: Jak and Daxter"));
        clickInDialog("Play now");
        assertEquals(Jak1Activity.class.getName(), nextStarted().getComponent().getClassName());
        // Once installed, the card offers Play.
        assertNotNull(find(screen().findViewWithTag("jak1"), "Play"));
    }

    /**
     * Runs a pick and an install that must fail, checks that nothing is installed, and returns the
     * dialog text for the caller to check.
     */
    private String failedInstall(String game, File iso) throws Exception {
        launcher = launch();
        ServiceController<InstallService> service = run(pick(game, iso));
        awaitEnd();
        processEnds(service);
        assertNull(LauncherStore.installed(app(), game));
        return dialogText();
    }

    @Test
    public void fileThatIsNoIsoIsRefused() throws Exception {
        File notIso = new File(app().getCacheDir(), "notes.iso");
        try (FileOutputStream out = new FileOutputStream(notIso)) {
            // 40 zeroed sectors (81920 bytes) carry no CD001 descriptor at sector 16, so the file
            // is refused with install_not_ps2_iso.
            out.write(new byte[40 * 2048]);
        }
        String shown = failedInstall("jak1", notIso);
        assertTrue(shown.contains(string(R.string.error_title)));
        assertTrue(shown.contains(string(R.string.install_not_ps2_iso)));
    }

    @Test
    public void isoOfAnotherJakGameIsRefused() throws Exception {
        File iso = IsoImage.write(new File(app().getCacheDir(), "jak2.iso"), "SCUS_972.65");
        String shown = failedInstall("jak1", iso);
        assertTrue(shown, shown.contains(string(R.string.error_title)));
        assertTrue(shown, shown.contains(string(R.string.install_edition_unsupported)));
        // An unknown serial is no Jak game at all.
        File other = IsoImage.write(new File(app().getCacheDir(), "other.iso"), "SLUS_200.00");
        assertTrue(failedInstall("jak1", other).contains(string(R.string.install_not_jak)));
    }

    @Test
    public void cancelEndsTheInstallAsCancelled() throws Exception {
        File iso = IsoImage.write(new File(app().getCacheDir(), "jak1.iso"), "SCUS_971.24");
        launcher = launch();
        Intent start = pick("jak1", iso);
        // Cancel on the screen asks for confirmation first; confirming sends the CANCEL action to
        // the service.
        click(screen(), "Cancel");
        assertTrue(dialogText(), dialogText().contains("Stop preparing Jak and Daxter?"));
        clickInDialog("Cancel");
        Intent cancel = shadowOf(app()).getNextStartedService();
        assertEquals(InstallService.CANCEL, cancel.getAction());
        ServiceController<InstallService> service = run(start);
        // The cancel intent arrives as start id 2, and the job is already marked cancelled when
        // startCommand returns.
        service.withIntent(cancel).startCommand(0, 2);
        assertEquals("cancelled", LauncherStore.read(LauncherStore.job(app())).getString("state"));
        processEnds(service);
        assertTrue(dialogText().contains(string(R.string.install_cancelled)));
    }

    @Test
    public void jobLeftRunningByADeadInstallerIsReported() throws Exception {
        // No service runs here, so a job left in state running is reported at launch as
        // interrupted, and its pid is logged.
        LauncherStore.write(LauncherStore.job(app()), new JSONObject().put("state", "running")
                .put("game", "jak1").put("pid", 4321).put("updated", 1));
        launcher = launch();
        assertTrue(dialogText().contains(string(R.string.prepare_interrupted)));
        assertTrue(read(LauncherStore.log(app())).contains("pid 4321"));

        // Killed for memory: said so.
        shadowOf(app().getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setPid(4322)
                        .setProcessName(app().getPackageName() + ":installer")
                        .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).build());
        // With an exit record for this pid from the :installer process, giving low memory as the
        // reason, the launcher names low memory instead.
        LauncherStore.write(LauncherStore.job(app()), new JSONObject().put("state", "running")
                .put("game", "jak1").put("pid", 4322).put("updated", 2));
        launcher = launch();
        assertTrue(dialogText().contains(string(R.string.prepare_low_memory)));
    }

    @Test
    public void removeTabRemovesTheGameAfterABackup() throws Exception {
        install("jak1");
        File settings = new File(app().getFilesDir(), "config/jak1/OpenGOAL/jak1/settings/pc-settings.gc");
        settings.getParentFile().mkdirs();
        new FileOutputStream(settings).close();
        settings.setLastModified(0);
        java.nio.file.Files.writeString(settings.toPath(), "(settings)");
        ActivityController<GameOptionsActivity> options = follow(GameOptionsActivity.class,
                new Intent(app(), GameOptionsActivity.class).putExtra("game", "jak1"));
        View page = options.get().getWindow().getDecorView();
        // Remove first opens the tab; the named button and the dialog then confirm the removal.
        tap(page, "Remove");
        click(page, "Remove Jak and Daxter");
        clickInDialog("Remove");
        Intent remove = shadowOf(app()).getNextStartedService();
        assertEquals(InstallService.REMOVE, remove.getAction());
        ServiceController<InstallService> service =
                Robolectric.buildService(InstallService.class, remove).create().startCommand(0, 1);
        // Removal reports through the same job file, ending in state removed, with the game gone
        // and a backup listed with reason remove.
        awaitEnd();
        assertEquals("removed", LauncherStore.read(LauncherStore.job(app())).getString("state"));
        assertNull(LauncherStore.installed(app(), "jak1"));
        assertEquals("remove", Backups.list(app()).get(0).reason);
        processEnds(service);

        // While an install runs, removal is refused.
        install("jak1");
        // Holding the install lock from the test makes a preparation appear to be running, so
        // removal shows wait_for_preparation and starts no service.
        try (RandomAccessFile lock = new RandomAccessFile(new File(app().getFilesDir(), "install.lock"), "rw");
             FileLock held = lock.getChannel().lock()) {
            options = follow(GameOptionsActivity.class,
                    new Intent(app(), GameOptionsActivity.class).putExtra("game", "jak1"));
            page = options.get().getWindow().getDecorView();
            click(page, "Remove");
            click(page, "Remove Jak and Daxter");
            clickInDialog("Remove");
            assertTrue(dialogText().contains(string(R.string.wait_for_preparation)));
            assertNull(shadowOf(app()).getNextStartedService());
        }
    }
}
