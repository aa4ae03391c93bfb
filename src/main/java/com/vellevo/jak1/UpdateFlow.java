package com.vellevo.jak1;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

// The UI half of self-update. Updater.java is pure mechanism (discover a release,
// fetch the APK, install it, remember user intent); this file is what the user
// actually sees: the availability sheet, the download dialog with a progress bar,
// and the "keep data" disclaimer.

/// Update UI and the install callback follow the activity that the user can see.
/// Worker threads only discover or download. A discovery which finishes while the
/// activity is finishing or destroyed is kept and shown on the visible activity.
final class UpdateFlow {

    /// The one thing this flow has been asked to install but cannot install yet.
    private static Versions.Release waiting;
    /**
     * Kept until the user answers the offer dialog, so resume can show it again on another
     * activity. offeredManually decides whether that dialog has a Skip button.
     */
    private static Versions.Release offered;
    private static boolean offeredManually;
    private static AlertDialog offerDialog;
    /**
     * Weak so this static field never keeps a destroyed activity alive; get() may return null.
     */
    private static WeakReference<Activity> front = new WeakReference<>(null);

    private UpdateFlow() {}

    /// A surface became visible: remember it and show whatever the user was waiting on.
    /// Returning from the install-permission settings is the main case: the pending
    /// update then starts on this activity.
    static void resume(Activity activity) {
        front = new WeakReference<>(activity);
        if (waiting != null && activity.getPackageManager().canRequestPackageInstalls()) {
            // Cleared before start so a later resume cannot start the same download again.
            var release = waiting;
            waiting = null;
            start(activity, release);
        } else if (offered != null && (offerDialog == null || !offerDialog.isShowing())) {
            // Shown again only when no offer dialog is up, for example after the one it was on
            // went away with its activity.
            offer(activity, offered, offeredManually);
        }
    }

    /// Check GitHub for a newer APK.
    ///
    /// `manual` is true for the button: it then reports every result, including
    /// "nothing new" and a skipped version. The automatic check only speaks up when
    /// there is an update worth offering.
    static void check(Activity activity, boolean manual) {
        if (manual) Toast.makeText(activity, R.string.update_checking, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                var release = Updater.check(activity);
                activity.runOnUiThread(() -> {
                    // This activity can no longer show a dialog. The result goes into offered,
                    // using the same skip rule as below, and to the visible activity if that is
                    // another live one. Otherwise it waits for the next resume.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        if (release == null || !manual && Updater.skipped(activity, release)) return;
                        offered = release; offeredManually = manual;
                        var visible = front.get();
                        if (visible != null && visible != activity && !visible.isFinishing() && !visible.isDestroyed())
                            resume(visible);
                        return;
                    }
                    if (release == null) {
                        // With nothing newer, a manual check says so and names the version string
                        // it compared against.
                        if (manual) error(activity, activity.getString(R.string.update_none,
                                BuildConfig.VERSION_NAME));
                    } else if (manual || !Updater.skipped(activity, release)) {
                        offer(activity, release, manual);
                    }
                });
            } catch (Exception e) {
                // A failed automatic check is only logged; only a manual check reports it.
                Log.w("OpenGOAL", "Update check failed", e);
                if (manual) activity.runOnUiThread(() ->
                        error(activity, activity.getString(Updater.isNetworkError(e)
                                ? R.string.update_offline : R.string.update_check_failed, String.valueOf(e.getMessage()))));
            }
        }, "Update check").start();
    }

    private static void offer(Activity activity, Versions.Release release, boolean manual) {
        String notes = Updater.notes(release);
        // Notes come first, and the keep-data text is always appended. There is no blank gap when
        // there are no notes.
        String body = (notes.isEmpty() ? "" : notes + "\n\n") + activity.getString(R.string.update_keeps_data);
        // Set here too, so resume can show the offer again if this dialog is lost before an
        // answer.
        offered = release;
        offeredManually = manual;
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(release.prerelease ? R.string.update_available_alpha : R.string.update_available, release.version))
                .setMessage(body)
                .setPositiveButton(R.string.update_now, (d, w) -> { offered = null; start(activity, release); })
                .setNegativeButton(R.string.not_now, (d, w) -> offered = null)
                .setOnCancelListener(d -> offered = null);
        // A manual check ignores skipped versions, so only the automatic offer can skip one.
        if (!manual) dialog.setNeutralButton(R.string.update_skip,
                (d, w) -> { offered = null; Updater.skip(activity, release.version); });
        // Kept so resume can tell whether the offer is still on screen.
        offerDialog = dialog.show();
    }

    private static void start(Activity activity, Versions.Release release) {
        // These checks run in this order before anything is downloaded; each refusal only shows a
        // message.
        if (LauncherStore.installing(activity)) {
            // Another install is already in progress.
            error(activity, activity.getString(R.string.already_preparing));
            return;
        }
        if (gameRunning(activity)) {
            // The game runs in its own process; installing now would kill it.
            error(activity, activity.getString(R.string.update_close_game));
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.update_permission_title)
                    .setMessage(R.string.update_permission_body)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.update_open_settings, (d, w) -> {
                        // Set before leaving for settings, so that on return resume starts this
                        // release once the permission is granted.
                        waiting = release;
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No settings screen could be opened, so nothing will come back for
                            // this release.
                            waiting = null;
                            error(activity, activity.getString(R.string.update_permission_body));
                        }
                    })
                    .show();
            return;
        }

        var bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is counted per mille: 30 MB of 60 MB gives 500.
        bar.setMax(1000);
        var status = UiKit.label(activity, activity.getString(R.string.update_backing_up), 13, 0xFFA9B8C4, false);
        var body = UiKit.column(activity);
        body.setPadding(UiKit.dp(activity, 24), UiKit.dp(activity, 12), UiKit.dp(activity, 24), 0);
        body.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        UiKit.margin(activity, body, status, 8);

        var cancelled = new AtomicBoolean();
        int previousOrientation = activity.getRequestedOrientation();
        // Locked for the whole download so a rotation cannot recreate the activity that the dialog
        // and callbacks hold. Every exit path below restores it.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        Runnable restoreOrientation = () -> activity.setRequestedOrientation(previousOrientation);
        // Back and outside touches do nothing. Only the Cancel button sets the flag, and the
        // download polls that flag once per chunk.
        var dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_downloading, release.version))
                .setView(body).setCancelable(false)
                .setNegativeButton(R.string.cancel, (d, w) -> cancelled.set(true))
                .show();

        new Thread(() -> {
            try {
                // Back up before anything is replaced.
                Backups.snapshot(activity, Backups.UPDATE);
                var apk = Updater.download(activity, release, (done, total) ->
                        activity.runOnUiThread(() -> {
                            // An unknown length (total <= 0) switches the bar to indeterminate.
                            if (total > 0) bar.setProgress((int) (done * 1000 / total));
                            else bar.setIndeterminate(true);
                            // Shown in whole megabytes, rounded down: 2,500,000 bytes shows as 2,
                            // and an unknown total shows as 0.
                            status.setText(activity.getString(R.string.update_progress,
                                    done / 1_000_000, Math.max(0, total) / 1_000_000));
                        }), cancelled);
                activity.runOnUiThread(() -> {
                    // The dialog closes and the orientation is restored before the system
                    // installer takes over.
                    close(dialog);
                    restoreOrientation.run();
                    try {
                        Updater.install(activity, apk);
                    } catch (Exception e) {
                        error(activity, activity.getString(R.string.update_failed, String.valueOf(e.getMessage())));
                    }
                });
            } catch (InterruptedIOException cancel) {
                // Cancelled by the user, so no message is shown and the partial file is removed.
                activity.runOnUiThread(() -> {
                    close(dialog);
                    restoreOrientation.run();
                });
                Updater.discardDownloads(activity);
            } catch (Exception e) {
                Log.w("OpenGOAL", "Update failed", e);
                // Partial or rejected files are removed before the failure is reported.
                Updater.discardDownloads(activity);
                activity.runOnUiThread(() -> {
                    close(dialog);
                    restoreOrientation.run();
                    // Nothing is shown on a destroyed activity, but the dialog is still dismissed
                    // and the orientation restored first.
                    if (activity.isDestroyed()) return;
                    error(activity, activity.getString(Updater.isNetworkError(e)
                            ? R.string.update_offline : R.string.update_failed, String.valueOf(e.getMessage())));
                });
            }
        }, "Download update").start();
    }

    /// The installer's answer. A commit may first need the user's confirmation; a
    /// failure must not be swallowed, because otherwise the user asked for an
    /// update, agreed to it, and the phone quietly did nothing.
    static void handleInstallStatus(Activity activity, Intent intent) {
        if (intent == null || !Updater.ACTION_INSTALL_STATUS.equals(intent.getAction())) return;
        // A missing status reads as Integer.MIN_VALUE and is reported as a failure with that
        // number.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
        // Clearing the action makes a repeat call with this same intent return at the first check.
        intent.setAction(null);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // This is the system's own confirmation screen; its result comes back through the same
            // status intent.
            if (confirm != null) activity.startActivity(confirm);
        } else if (status != PackageInstaller.STATUS_SUCCESS && status != PackageInstaller.STATUS_FAILURE_ABORTED) {
            // Success needs no message and an abort is not reported, so only other statuses reach
            // the user.
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            error(activity, activity.getString(R.string.update_failed, message != null ? message : String.valueOf(status)));
        }
    }

    /// Is the game's separate process alive?
    static boolean gameRunning(Activity activity) {
        var processes = activity.getSystemService(ActivityManager.class).getRunningAppProcesses();
        // A null list is treated as the game not running.
        if (processes == null) return false;
        for (var process : processes)
            if ((activity.getPackageName() + ":game").equals(process.processName)) return true;
        return false;
    }

    private static void close(AlertDialog dialog) {
        // A dialog whose window is already gone throws here. That is ignored so the callback can
        // carry on.
        try { dialog.dismiss(); } catch (IllegalArgumentException ignored) {}
    }

    private static void error(Activity activity, String message) {
        new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }
}
