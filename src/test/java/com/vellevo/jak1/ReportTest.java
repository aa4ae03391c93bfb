/*
 * Drives the launcher's problem report end to end under Robolectric. Each test seeds the state a
 * previous run might leave: a session file, a crash dump, or an exit record in the shadow
 * ActivityManager. It then launches, follows the dialogs to the share step, and inspects the zip
 * that would reach the receiving app. share() is the common tail: it fills the note, checks the
 * chooser intent and reads the zip back through the content resolver. The last test also checks
 * that the report provider refuses names it did not build and refuses any write.
 */
package com.vellevo.jak1;

import static com.vellevo.jak1.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Before
    public void notFirstRun() {
        // Runs before each test. commit writes synchronously, so both values are in the
        // "precursor" preferences before any activity starts, and updateServer points update
        // checks at a loopback address.
        app().getSharedPreferences("precursor", 0).edit()
                .putString("updateServer", "http://127.0.0.1:1").putInt("lastRunVersionCode", 20140).commit();
    }

    /** Fills the report dialog's note, shares, and returns the zip's entries as the receiver reads them. */
    private static Map<String, String> share(String note) throws Exception {
        EditText field = (EditText) find(dialog().getWindow().getDecorView(), "");
        field.setText(note);
        clickInDialog("Create and share");
        settle(1000);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent. The zip type and the read grant are both
        // required, because without the grant the receiving app could not open the content URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Map<String, String> entries = new HashMap<>();
        // Reads through the content resolver, as the receiving app would, so the provider itself
        // is exercised. Each entry maps its name to its bytes decoded as UTF-8, and a repeated
        // name keeps only the last entry.
        try (InputStream in = app().getContentResolver().openInputStream(stream);
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), "UTF-8"));
            }
        }
        return entries;
    }

    @Test
    public void abnormalExitIsNoticedAndReportedOnce() throws Exception {
        install("jak1");
        // Seeds a session file for pid 999 and a crash dump for jak1, the leftover state this test
        // treats as an abnormal exit.
        LauncherStore.write(LauncherStore.session(app()), new JSONObject().put("game", "jak1")
                .put("pid", 999).put("started", 1));
        File crash = LauncherStore.crashDump(app(), "jak1");
        crash.getParentFile().mkdirs();
        Files.writeString(crash.toPath(), "segfault in the engine");
        launch();
        assertTrue(dialogText().contains(string(R.string.exit_crashed, "Jak and Daxter")));
        clickInDialog("Send report");
        Map<String, String> zip = share("It froze at the beach");
        assertTrue(zip.get("reporte.txt").contains("It froze at the beach"));
        // The space after the colon matches JSONObject's indented output, so the session must
        // appear in the zip in that indented form.
        assertTrue(zip.get("ultimo-cierre/session.json").contains("\"pid\": 999"));
        assertEquals("segfault in the engine", zip.get("ultimo-cierre/crash-jak1.txt"));
        // Reporting consumes the session file, which is why the second launch below opens no
        // dialog.
        assertFalse(LauncherStore.session(app()).exists());
        launch();
        assertNull(dialog());
    }

    @Test
    public void nativeCrashKeepsItsTombstoneForTheReport() throws Exception {
        install("jak1");
        LauncherStore.write(LauncherStore.session(app()), new JSONObject().put("game", "jak1")
                .put("pid", 999).put("started", 1));
        // Registers a native crash for the same pid 999 as the session, with a trace stream that
        // the report must carry verbatim as tombstone.pb.
        shadowOf(app().getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setPid(999)
                        .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                        .setTraceInputStream(new ByteArrayInputStream("native trace".getBytes("UTF-8"))).build());
        launch();
        assertTrue(dialogText().contains(string(R.string.exit_crashed, "Jak and Daxter")));
        clickInDialog("Send report");
        assertEquals("native trace", share("").get("ultimo-cierre/tombstone.pb"));
    }

    @Test
    public void reportButtonSharesAReportAndTheProviderServesOnlyIt() throws Exception {
        ActivityController<LauncherActivity> launcher = launch();
        assertNull(dialog());
        click(launcher.get().getWindow().getDecorView(), "Report a problem");
        Map<String, String> zip = share("");
        // Without an installed game the report says so, and with no session seeded the zip has no
        // ultimo-cierre entries.
        assertTrue(zip.get("reporte.txt").contains("no instalado"));
        assertFalse(zip.keySet().stream().anyMatch(name -> name.startsWith("ultimo-cierre/")));
        // A name that build() does not make is not served, nor is a write.
        Uri other = Uri.parse("content://" + app().getPackageName() + ".reports/settings.zip");
        assertThrows(FileNotFoundException.class, () -> app().getContentResolver().openInputStream(other));
        // Takes a file from the reports folder to get a URI the provider does serve; opening that
        // URI for writing must still be refused.
        File report = ReportBuilder.reportsDir(app()).listFiles()[0];
        assertThrows(SecurityException.class, () -> app().getContentResolver()
                .openOutputStream(ReportProvider.uriFor(app(), report)));
    }
}
