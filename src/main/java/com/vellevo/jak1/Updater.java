package com.vellevo.jak1;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONArray;

// In-app APK updates from GitHub Releases, plus the install through PackageInstaller
// that it needs.

final class Updater {
    /**
     * These are the preference file and keys; renaming any of them drops the stored value.
     */
    private static final String PREFS = "precursor";
    private static final String SKIPPED = "updateSkipped";
    private static final String AUTO = "updateAuto";
    private static final String ALPHA = "updateAlpha";
    private static final String LAST_CHECK = "updateLastCheck";
    private static final String LAST_RUN = "lastRunVersionCode";
    /** The release server's address, from which the releases URL is built. */
    private static final String SERVER = "updateServer";

    /// Automatic checks run at most once per 20 hours.
    private static final long CHECK_EVERY_MS = 20L * 60 * 60 * 1000;

    interface Progress { void update(long done, long total); }

    private Updater() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /// Prereleases are opt-in.
    static boolean alphaChannel(Context context) { return prefs(context).getBoolean(ALPHA, false); }
    static void setAlphaChannel(Context context, boolean enabled) { prefs(context).edit().putBoolean(ALPHA, enabled).apply(); }

    /// On by default, settable.
    static boolean autoCheck(Context context) { return prefs(context).getBoolean(AUTO, true); }
    static void setAutoCheck(Context context, boolean enabled) { prefs(context).edit().putBoolean(AUTO, enabled).apply(); }

    /// The player tapped "skip" on this exact version. A manual check ignores this.
    static void skip(Context context, String version) { prefs(context).edit().putString(SKIPPED, version).apply(); }
    static boolean skipped(Context context, Versions.Release release) {
        // Only the most recently skipped version is stored, so skipping a newer one brings the
        // older one back.
        return release.version.equals(prefs(context).getString(SKIPPED, ""));
    }

    /// Whether automatic checks are on and the last successful check is old enough.
    static boolean dueForCheck(Context context) {
        // LAST_CHECK defaults to 0, so the first call is always due. 20 hours is 72,000,000 ms.
        return autoCheck(context) && System.currentTimeMillis() - prefs(context).getLong(LAST_CHECK, 0) > CHECK_EVERY_MS;
    }

    /// The `versionCode` recorded by the last `markRun`. 0 on a fresh install.
    static int lastRun(Context context) { return prefs(context).getInt(LAST_RUN, 0); }
    /**
     * Stores the version code that download compares against in its downgrade check.
     */
    static void markRun(Context context) { prefs(context).edit().putInt(LAST_RUN, BuildConfig.VERSION_CODE).apply(); }

    /// Ask GitHub what the newest release is. Synchronous: callers run this on a thread.
    static Versions.Release check(Context context) throws Exception {
        // Only one page of 30 releases is read, so older releases are never considered.
        var connection = open(prefs(context).getString(SERVER, "https://api.github.com")
                + "/repos/" + BuildConfig.UPDATE_REPO + "/releases?per_page=30");
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("GitHub HTTP " + status);
            var body = new ByteArrayOutputStream();
            try (var in = connection.getInputStream()) { InstallFiles.copy(in, body); }
            // Stamped after the body is read but before parsing, so a malformed response still
            // counts as a check.
            prefs(context).edit().putLong(LAST_CHECK, System.currentTimeMillis()).apply();
            // Returns null when no release beats the current version string.
            return Versions.newest(new JSONArray(body.toString("UTF-8")), BuildConfig.VERSION_NAME, alphaChannel(context));
        } finally {
            connection.disconnect();
        }
    }

    /// Download the release's APK into the app's private cache and return the file.
    /// `cancelled` is polled per chunk: unlike an install, a download is safe to abandon.
    static File download(Context context, Versions.Release release, Progress progress, AtomicBoolean cancelled) throws Exception {
        // Only one downloaded release is ever kept.
        var cache = context.getCacheDir();
        var folder = new File(cache, "updates");
        InstallFiles.removeTree(cache, folder);
        InstallFiles.mkdir(folder);
        // The version is filtered down to letters, digits, dots and dashes, so the file name stays
        // inside the folder.
        var apk = new File(folder, "precursor-" + release.version.replaceAll("[^A-Za-z0-9.-]", "") + ".apk");

        var connection = open(release.apkUrl);
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("HTTP " + status);
            // The size the release lists wins. Otherwise the header is used, which is -1 when
            // unknown.
            long total = release.size > 0 ? release.size : connection.getContentLengthLong();
            try (var in = connection.getInputStream(); var out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[256 * 1024];
                long done = 0;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // Checked after each read, so a cancel takes effect within one 256 KiB chunk.
                    // The caller treats this InterruptedIOException as a cancel.
                    if (cancelled.get()) throw new InterruptedIOException("cancelled");
                    out.write(buffer, 0, read);
                    done += read;
                    progress.update(done, total);
                }
                // Flushed to disk before the length and package checks read the file.
                out.getFD().sync();
                // With an unknown total, a short file is caught only by the package check below.
                if (total > 0 && done != total) throw new IOException("incomplete download");
            }
        } finally {
            connection.disconnect();
        }

        // Check the downloaded package itself: it must be this application at a
        // higher version code - never a downgrade.
        var info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        if (info == null || !context.getPackageName().equals(info.packageName)
                || info.getLongVersionCode() <= BuildConfig.VERSION_CODE) {
            throw new IOException(context.getString(R.string.update_wrong_apk));
        }
        return apk;
    }

    /// Removes any downloaded update files; failures are ignored.
    static void discardDownloads(Context context) {
        try { InstallFiles.removeTree(context.getCacheDir(), new File(context.getCacheDir(), "updates")); }
        catch (IOException ignored) {}
    }

    static final String ACTION_INSTALL_STATUS = "io.github.examplemaker.precursor.INSTALL_STATUS";

    /// Hand the APK to the system installer. The user still has to confirm the replacement.
    static void install(Activity activity, File apk) throws IOException {
        var installer = activity.getPackageManager().getPackageInstaller();
        var parameters = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Limits the session to this app's own package.
        parameters.setAppPackageName(activity.getPackageName());
        parameters.setSize(apk.length());
        int sessionId = installer.createSession(parameters);
        try (var session = installer.openSession(sessionId)) {
            try (var in = new FileInputStream(apk);
                 var out = session.openWrite("precursor.apk", 0, apk.length())) {
                InstallFiles.copy(in, out);
                session.fsync(out);
            }

            // Using the session id as request code keeps each session's PendingIntent distinct. It
            // is mutable because the installer adds the status extras. The flags route the result
            // to the existing launcher activity.
            var status = PendingIntent.getActivity(activity, sessionId,
                    new Intent(activity, LauncherActivity.class)
                            .setAction(ACTION_INSTALL_STATUS)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(status.getIntentSender());
        } catch (IOException | RuntimeException e) {
            // A failed write would otherwise leave a live session behind.
            installer.abandonSession(sessionId);
            throw e;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        var connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s per read; the download as a whole has no time limit.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // Redirects are followed for when the asset URL answers with one.
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "Precursor/" + BuildConfig.VERSION_NAME + " (Android)");
        return connection;
    }

    /// Release notes are markdown; a dialog shows plain text.
    static String notes(Versions.Release release) {
        String text = release.notes == null ? "" : release.notes
                .replaceAll("(?m)^#+\\s*", "")
                .replaceAll("\\*\\*|__|`", "")
                .replace("\r", "").trim();
        // Capped at 1500 characters plus an ellipsis. Single * and _ markers are left in.
        return text.length() > 1500 ? text.substring(0, 1500).trim() + "…" : text;
    }

    /// Would retrying later plausibly succeed? Only a missing or broken network
    /// counts; anything else is reported as a real failure.
    static boolean isNetworkError(Throwable error) {
        // HTTP status failures are plain IOExceptions and so count as real failures.
        return error instanceof UnknownHostException
                || error instanceof SocketTimeoutException
                || error instanceof ConnectException
                || error instanceof SSLException;
    }
}
