/*
 * Checks the update flow against a local ReleaseServer, which lists the APK files in a temporary
 * folder and serves them for download. Each test calls serve() to choose which releases exist,
 * which also points the updateServer setting at that server. It then opens the Updates tab or the
 * launcher and reads the resulting dialog. The cases are: no newer release, a newer one handed to
 * the PackageInstaller, another app's APK refused, the alpha channel, an unreachable server, and
 * the launcher's automatic check.
 */
package com.vellevo.jak1;

import static com.vellevo.jak1.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import releaseserver.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private ReleaseServer server;

    @Before
    public void installsAllowed() {
        // Allowing package installs in the shadow PackageManager lets a download reach the
        // installer. The version code is committed before any activity reads it.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        app().getSharedPreferences("precursor", 0).edit().putInt("lastRunVersionCode", 20140).commit();
    }

    @After
    public void stop() {
        // A test that fails before serve() leaves server null.
        if (server != null) server.close();
    }

    /** Serves release files: pairs of a built APK (newer, other) and the name to serve it under. */
    private void serve(String... pairs) throws Exception {
        File folder = Files.createTempDirectory("releases").toFile();
        // Arguments come in pairs, so an odd count fails at pairs[i + 1]. The server derives each
        // tag from the served file name, so the copy's name, not the APK's own version, decides
        // what is offered.
        for (int i = 0; i < pairs.length; i += 2) {
            Files.copy(new File("target/releases/" + pairs[i] + ".apk").toPath(),
                    new File(folder, pairs[i + 1]).toPath());
        }
        server = ReleaseServer.start(folder);
        app().getSharedPreferences("precursor", 0).edit().putString("updateServer", server.address()).commit();
    }

    private ActivityController<SettingsActivity> settings;

    private View updatesTab() {
        // Keeps the controller in settings so tests can reach the activity's PackageManager
        // afterwards.
        settings = follow(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
        View page = settings.get().getWindow().getDecorView();
        click(page, "Updates");
        return page;
    }

    private static String checkNow(View page) throws Exception {
        click(page, "Check now");
        settle(1000);
        return dialogText();
    }

    @Test
    public void checkNowWithNothingNewerSaysSo() throws Exception {
        serve("newer", "precursor-0.2.0.apk");
        // Only 0.2.0 is served, older than the app's 0.2.1-beta, so the dialog names the current
        // version as up to date.
        assertTrue(checkNow(updatesTab()).contains(string(R.string.update_none, "0.2.1-beta")));
    }

    @Test
    public void newerReleaseIsDownloadedAndHandedToThePackageInstaller() throws Exception {
        // Both an older and a newer release are served, and the offer must name the newer one.
        serve("newer", "precursor-0.2.0.apk", "newer", "precursor-0.3.0.apk");
        View page = updatesTab();
        assertTrue(checkNow(page).contains("Version 0.3.0 is available"));
        clickInDialog("Update now");
        settle(1500);
        // The download's dialog, closed once the file is handed on, showed its progress.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(string(R.string.update_progress, 0, 0)));
        PackageInstaller installer = settings.get().getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        // Exactly one install session, for this app's own package, shows the download was handed
        // on once.
        assertEquals(1, sessions.size());
        assertEquals(app().getPackageName(), sessions.get(0).getAppPackageName());
        // Marking the session as succeeded makes the installer report its status, which arrives as
        // an intent to LauncherActivity.
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        Intent status = nextStarted();
        assertEquals(LauncherActivity.class.getName(), status.getComponent().getClassName());
        assertEquals(Updater.ACTION_INSTALL_STATUS, status.getAction());
    }

    @Test
    public void apkOfAnotherAppIsRefusedAndRemoved() throws Exception {
        // An APK built as another app but served under this app's release name, so its version
        // alone would look acceptable.
        serve("other", "precursor-0.3.0.apk");
        View page = updatesTab();
        checkNow(page);
        clickInDialog("Update now");
        settle(1500);
        assertTrue(dialogText().contains(string(R.string.update_wrong_apk)));
        // The refused download leaves no updates folder in the cache and opens no install session.
        assertFalse(new File(app().getCacheDir(), "updates").exists());
        assertTrue(settings.get().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void alphaChannelOffersAPrereleaseThatStableDoesNot() throws Exception {
        // The tag contains -alpha, so the server marks it as a prerelease. The default channel
        // ignores it, and choosing the Alpha option offers it.
        serve("newer", "precursor-0.3.0-alpha.1.apk");
        View page = updatesTab();
        assertTrue(checkNow(page).contains(string(R.string.update_none, "0.2.1-beta")));
        dialog().dismiss();
        click(page, "○  Alpha");
        String offer = checkNow(page);
        assertTrue(offer, offer.contains("Test version 0.3.0-alpha.1 is available"));
    }

    @Test
    public void stoppedServerIsReportedAsOffline() throws Exception {
        // An empty server is started only to obtain an address and is then closed, so the check
        // meets a port where nothing listens.
        serve();
        server.close();
        String shown = checkNow(updatesTab());
        assertTrue(shown, shown.startsWith(string(R.string.app_name)));
        // Formatting update_offline with an empty argument and trimming the result leaves its
        // fixed text, which the message must contain whatever detail follows.
        assertTrue(shown, shown.contains(string(R.string.update_offline, "").trim()));
    }

    @Test
    public void launcherChecksWhenDueAndNotAgainWithinTwentyHours() throws Exception {
        serve("newer", "precursor-0.3.0.apk");
        launch();
        settle(1000);
        String offer = dialogText();
        assertTrue(offer.contains("Version 0.3.0 is available"));
        assertTrue(offer.contains("Skip this version"));
        dialog().dismiss();
        launch();
        settle(1000);
        // Only the releases endpoint counts requests, so a count of 1 means the second launch did
        // not ask again.
        assertEquals(1, server.releaseRequests());
    }
}
