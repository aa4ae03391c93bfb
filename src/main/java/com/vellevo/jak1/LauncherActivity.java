/*
 * Runs the launcher's home screen: a scrollable column with a header, a hidden install-job panel
 * and a horizontal shelf with one card per game, rebuilt on every resume. Installing a game goes
 * through a confirm dialog and the system document picker, and the picked document starts
 * InstallService as a foreground service. From then on showJob reads the job's state file, draws
 * its progress, re-posts itself every POLL_MS while the job runs, and shows one dialog per end
 * state. The fields pendingGame, requested and jobRunning carry state between these lifecycle
 * callbacks, and gamepad keys are mapped onto the cards.
 */
package com.vellevo.jak1;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The home screen: a card per game with its state and latest save, the install of a game from
 * an ISO with its progress, the problem report, and the update notices.
 */
public final class LauncherActivity extends Activity {
    /**
     * Fixed order of the shelf cards. Gamepad PREV and NEXT step through the cards by their index
     * in this order.
     */
    private static final String[] GAMES = {"jak1", "jak2", "jak3"};
    /**
     * Request codes for startActivityForResult; onActivityResult tells the two results apart by
     * them.
     */
    private static final int SETTINGS = 10;
    private static final int PICK_ISO = 11;
    /** How often the running install's state file is read. */
    private static final long POLL_MS = 500;

    /**
     * Runs the poll on the main looper, so showJob can touch views. onPause removes any pending
     * poll.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks(poll) finds and cancels exactly the
     * callback that was posted.
     */
    private final Runnable poll = this::showJob;
    /**
     * Read once in onCreate and passed to staleness and discardUnusedTools. Empty when the asset
     * could not be read.
     */
    private String tools;
    /** The game whose ISO the picker is choosing; saved with the instance state. */
    private String pendingGame;
    private LinearLayout shelf;
    private LinearLayout jobPanel;
    private TextView jobTitle, jobMessage, jobStage;
    private GlowBar jobBar;
    private Button jobCancel;
    private OrbView jobOrb;
    /**
     * Set by showProgress and cleared by showJob once the job no longer runs, so the shelf is
     * rebuilt once when a job ends rather than on every poll.
     */
    private boolean jobRunning;
    /** The game of the job the panel shows. */
    private String jobGame;
    /** When this screen asked for an install that the state file does not show yet; else 0. */
    private long requested;
    /**
     * The game the "starting" panel names while requested is non-zero.
     */
    private String requestedGame;

    @Override
    protected void attachBaseContext(Context base) {
        // Resources in this activity resolve against the context returned by Language.wrap rather
        // than the plain base context.
        super.attachBaseContext(Language.wrap(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The picker may still be in front when the activity is recreated, and onActivityResult
        // needs pendingGame to know which game the chosen ISO belongs to.
        if (state != null) pendingGame = state.getString("pendingGame");
        // Must be read before build(), because build calls fillShelf, whose cards compare each
        // game against this hash.
        tools = toolchainHash();
        setContentView(build());
        UiKit.immersive(this);
        // What follows belongs to the start, not to a recreation after a rotation.
        if (state == null) {
            // Leftovers of earlier installs are cleared only while no install runs.
            if (!LauncherStore.installing(this)) {
                LauncherStore.discardStaleWork(this);
                LauncherStore.discardUnusedTools(this, tools);
            }
            checkAbnormalExit();
            // No recorded run (0) means a first start and shows the welcome. Any other stored code
            // that differs from VERSION_CODE means the app was updated since its last start.
            int lastRun = Updater.lastRun(this);
            if (lastRun == 0) showWelcome();
            else if (lastRun != BuildConfig.VERSION_CODE) showUpdated();
            // Recorded only after the comparison; marking earlier would make the stored value
            // always equal the current code.
            Updater.markRun(this);
            if (Updater.dueForCheck(this)) UpdateFlow.check(this, false);
        }
        // Runs on every creation, recreations included, so a launchGame extra on the starting
        // intent is acted on.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent, so later getIntent() calls, including the one made after a
        // recreation, see it instead of the first one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        UpdateFlow.handleInstallStatus(this, intent);
        String launch = intent == null ? null : intent.getStringExtra("launchGame");
        if (launch != null) {
            // The extra is removed before playing, so a recreation that passes getIntent() through
            // handleIntent again does not start the game twice.
            intent.removeExtra("launchGame");
            play(launch);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putString("pendingGame", pendingGame);
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateFlow.resume(this);
        // The installed state may have changed while another screen was in front, so the cards are
        // rebuilt. showJob then restarts polling if a job runs.
        fillShelf();
        showJob();
    }

    @Override
    protected void onPause() {
        // Stops polling while the screen is not visible; onResume calls showJob again.
        handler.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) UiKit.immersive(this);
    }

    /** The toolchain shipped in the assets, by its SHA-256; empty when it cannot be read. */
    private String toolchainHash() {
        try (InputStream in = getAssets().open("toolchain.sha256");
             ByteArrayOutputStream text = new ByteArrayOutputStream()) {
            InstallFiles.copy(in, text);
            // The asset holds the hash as text. trim() drops a trailing newline or spaces, so the
            // value compares equal to the stored hash.
            return text.toString("UTF-8").trim();
        } catch (Exception unreadable) {
            // Any failure, a missing asset included, yields the empty string instead of an
            // exception.
            return "";
        }
    }

    private int dp(int v) {
        return UiKit.dp(this, v);
    }

    private TextView label(String s, int sp, int color, boolean bold) {
        return UiKit.label(this, s, sp, color, bold);
    }

    /**
     * Builds the view tree once. The root FrameLayout holds the scrolling content and, when the
     * gamepad hint bar exists, pins that bar over the bottom of it.
     */
    private View build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101820);
        LinearLayout content = UiKit.column(this);
        content.setPadding(dp(24), dp(20), dp(24), dp(48));
        UiKit.clearOfCutout(content, UiKit.LEFT | UiKit.TOP | UiKit.RIGHT | UiKit.BOTTOM);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        root.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(new OrbView(this, OrbView.Mode.MARK), new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout titles = UiKit.column(this);
        titles.setPadding(dp(12), 0, 0, 0);
        TextView brand = label(getString(R.string.app_name), 24, 0xFFF1F5EE, true);
        brand.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        titles.addView(brand);
        titles.addView(label(getString(R.string.brand_tagline), 13, 0xFFA9B8C4, false));
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(smallButton(getString(R.string.report), 0xFFA9B8C4, v -> showReport(null)));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gap.leftMargin = dp(8);
        header.addView(smallButton(getString(R.string.settings), 0xFF4EE878, v -> openSettings()), gap);
        content.addView(header);

        jobPanel = UiKit.column(this);
        jobPanel.setBackground(UiKit.shape(this, 0xFF1B2833, 16));
        jobPanel.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout jobRow = new LinearLayout(this);
        jobRow.setGravity(Gravity.CENTER_VERTICAL);
        jobOrb = new OrbView(this, OrbView.Mode.PROGRESS);
        jobRow.addView(jobOrb, new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout jobTexts = UiKit.column(this);
        jobTexts.setPadding(dp(12), 0, 0, 0);
        jobTitle = label("", 16, 0xFFF1F5EE, true);
        jobTexts.addView(jobTitle);
        jobMessage = label("", 13, 0xFFA9B8C4, false);
        jobTexts.addView(jobMessage);
        jobStage = label("", 12, 0xFF4EE878, true);
        jobTexts.addView(jobStage);
        jobRow.addView(jobTexts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        jobCancel = smallButton(getString(R.string.cancel), 0xFFFF9A80, v -> confirmCancel());
        jobRow.addView(jobCancel);
        jobPanel.addView(jobRow);
        jobBar = new GlowBar(this, false);
        LinearLayout.LayoutParams bar = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(6));
        bar.topMargin = dp(12);
        jobPanel.addView(jobBar, bar);
        // Stays hidden until showProgress finds a running or starting job.
        jobPanel.setVisibility(View.GONE);
        UiKit.margin(this, content, jobPanel, 18);

        TextView games = label(getString(R.string.your_games), 11, 0xFFA9B8C4, true);
        games.setLetterSpacing(0.12f);
        UiKit.margin(this, content, games, 22);
        HorizontalScrollView shelfScroll = new HorizontalScrollView(this);
        shelfScroll.setHorizontalScrollBarEnabled(false);
        shelfScroll.setClipChildren(false);
        shelf = new LinearLayout(this);
        shelf.setPadding(0, dp(10), 0, dp(10));
        shelfScroll.addView(shelf);
        UiKit.margin(this, content, shelfScroll, 4);

        View hints = Gamepad.hintBar(this,
                Gamepad.Action.CONFIRM, getString(R.string.hint_play),
                Gamepad.Action.OPTIONS, getString(R.string.hint_options),
                Gamepad.Action.ADD, getString(R.string.hint_add),
                Gamepad.Action.PREV, "", Gamepad.Action.NEXT, getString(R.string.hint_switch_game));
        // When Gamepad.hintBar returns null, no hint bar is added at all.
        if (hints != null) {
            hints.setPadding(dp(16), dp(6), dp(20), dp(10));
            UiKit.clearOfCutout(hints, UiKit.LEFT | UiKit.RIGHT | UiKit.BOTTOM);
            hints.setBackgroundColor(0xCC0B1116);
            root.addView(hints, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));
        }
        // Fills the cards once the shelf exists; onResume refills it later.
        fillShelf();
        return root;
    }

    /** One card per game, rebuilt whenever the installed state may have changed. */
    private void fillShelf() {
        // Clears the old cards first, so each call replaces them rather than appending a second
        // set.
        shelf.removeAllViews();
        for (String game : GAMES) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    dp(200), ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margin goes only between cards. For the three games the left margins are 0, 14
            // and 14 dp.
            if (shelf.getChildCount() > 0) lp.leftMargin = dp(14);
            shelf.addView(card(game), lp);
        }
    }

    private View card(String game) {
        boolean installed = LauncherStore.installed(this, game) != null;
        LinearLayout card = UiKit.column(this);
        // The game id rides on the card; dispatchKeyEvent reads it back to learn which game the
        // focused card stands for.
        card.setTag(game);
        card.setBackground(UiKit.shape(this, 0xFF1B2833, 18));
        card.setPadding(dp(12), dp(12), dp(12), dp(14));
        ImageView cover = new ImageView(this);
        // jak1 and jak2 are matched explicitly; any other id, here jak3, falls through to the jak3
        // cover.
        cover.setImageResource("jak1".equals(game) ? R.drawable.cover_jak1
                : "jak2".equals(game) ? R.drawable.cover_jak2_playstation : R.drawable.cover_jak3);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(110)));
        UiKit.margin(this, card, label(InstallService.title(game), 17, 0xFFF1F5EE, true), 10);
        TextView state = label(getString(installed ? R.string.pill_installed : R.string.pill_not_installed),
                10, installed ? 0xFF4EE878 : 0xFFA9B8C4, true);
        UiKit.margin(this, card, state, 6);
        if (installed) {
            int stale = LauncherStore.staleness(this, game, tools, BuildConfig.GAME_DATA_VERSION);
            // Only a non-current state adds a line. INCOMPATIBLE gives the "required" pill, and
            // any other non-current value gives the "recommended" pill.
            if (stale != LauncherStore.CURRENT) {
                UiKit.margin(this, card, label(getString(stale == LauncherStore.INCOMPATIBLE
                        ? R.string.stale_required_pill : R.string.stale_recommended_pill),
                        10, 0xFFFFD36B, true), 4);
            }
            GameSaves.Slot latest = GameSaves.latest(this, game);
            if (latest != null) {
                UiKit.margin(this, card, label(UiKit.levelName(this, game, latest.levelIndex)
                        + " · " + (int) latest.completionPercent + "%", 13, 0xFFA9B8C4, false), 6);
            }
            UiKit.margin(this, card, smallButton(getString(R.string.play), 0xFF4EE878, v -> play(game)), 12);
            UiKit.margin(this, card, smallButton(getString(R.string.saves_and_options), 0xFFF1F5EE,
                    v -> openOptions(game)), 8);
            UiKit.margin(this, card, smallButton(getString(R.string.prepare_again), 0xFFA9B8C4,
                    v -> addIso(game)), 8);
            // Tapping the card body plays an installed game; for a missing game it starts the ISO
            // flow instead.
            card.setOnClickListener(v -> play(game));
        } else {
            UiKit.margin(this, card, smallButton(getString(R.string.add_iso), 0xFF4EE878, v -> addIso(game)), 12);
            card.setOnClickListener(v -> addIso(game));
        }
        // The card is returned through Gamepad.focusable, so the gamepad can focus it.
        return Gamepad.focusable(card, 18);
    }

    private Button smallButton(String text, int color, View.OnClickListener click) {
        Button b = UiKit.button(this, text, 0x1FFFFFFF, color);
        b.setBackground(UiKit.shape(this, 0x1FFFFFFF, 99));
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setPadding(dp(14), dp(6), dp(14), dp(6));
        b.setOnClickListener(click);
        return Gamepad.focusable(b, 99);
    }

    // ---- Play, options, settings -------------------------------------------

    private void play(String game) {
        // Starting a game is refused while an install runs. A game that is not installed is sent
        // into the ISO flow instead.
        if (LauncherStore.installing(this)) {
            message(null, getString(R.string.already_preparing));
            return;
        }
        if (LauncherStore.installed(this, game) == null) {
            addIso(game);
            return;
        }
        startActivity(new Intent(this, Jak1Activity.class).putExtra("game", game),
                ActivityOptions.makeCustomAnimation(this, R.anim.game_enter, R.anim.hold).toBundle());
    }

    private void openOptions(String game) {
        startActivity(new Intent(this, GameOptionsActivity.class).putExtra("game", game));
        overridePendingTransition(R.anim.options_enter, R.anim.shelf_exit);
    }

    private void openSettings() {
        // Opened for a result, so a RESULT_WELCOME from settings brings the welcome dialog back.
        startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS);
        overridePendingTransition(R.anim.options_enter, R.anim.shelf_exit);
    }

    private void showWelcome() {
        new AlertDialog.Builder(this).setTitle(R.string.welcome_title)
                .setMessage(R.string.welcome_body).setPositiveButton(R.string.got_it, null).show();
    }

    /** After an app update: whether the installed games need preparing again. */
    private void showUpdated() {
        // Math.max keeps the highest staleness value among the installed games; games that are not
        // installed are skipped. With none installed, worst stays CURRENT and the "nothing to do"
        // text shows.
        int worst = LauncherStore.CURRENT;
        for (String game : GAMES) {
            if (LauncherStore.installed(this, game) != null) {
                worst = Math.max(worst, LauncherStore.staleness(this, game, tools,
                        BuildConfig.GAME_DATA_VERSION));
            }
        }
        message(getString(R.string.updated_title, BuildConfig.VERSION_NAME), getString(
                worst == LauncherStore.INCOMPATIBLE ? R.string.updated_required
                        : worst == LauncherStore.OUTDATED ? R.string.updated_recommended
                        : R.string.updated_nothing));
    }

    private void message(String title, String body) {
        // A null title falls back to the app name.
        new AlertDialog.Builder(this).setTitle(title == null ? getString(R.string.app_name) : title)
                .setMessage(body).setPositiveButton(R.string.ok, null).show();
    }

    // ---- Install from an ISO -----------------------------------------------

    private void addIso(String game) {
        if (LauncherStore.installing(this)) {
            message(null, getString(R.string.already_preparing));
            return;
        }
        String title = InstallService.title(game);
        // An already installed game gets the "prepare again" title and body instead of the ISO
        // size and space notes.
        boolean again = LauncherStore.installed(this, game) != null;
        new AlertDialog.Builder(this)
                .setTitle(getString(again ? R.string.prepare_again_title : R.string.iso_title, title))
                .setMessage(again ? getString(R.string.prepare_again_keeps)
                        : getString(R.string.iso_body, title) + "\n\n" + getString(R.string.iso_size)
                        + " " + getString(R.string.iso_space))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.iso_choose, (d, w) -> pickIso(game))
                .show();
    }

    private void pickIso(String game) {
        // Set before the picker opens, so onActivityResult knows the game. onSaveInstanceState
        // keeps it if the activity is recreated meanwhile.
        pendingGame = game;
        // Any MIME type is accepted, whatever type the provider reports for the file. The
        // persistable grant flag lets startInstall keep read access beyond this session.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(pick, PICK_ISO);
        } catch (ActivityNotFoundException e) {
            message(null, getString(R.string.no_file_picker));
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only these two results are handled. A cancelled or empty pick leaves pendingGame as it
        // was.
        if (request == SETTINGS && result == SettingsActivity.RESULT_WELCOME) {
            showWelcome();
        } else if (request == PICK_ISO && result == RESULT_OK && data != null
                && data.getData() != null && pendingGame != null) {
            startInstall(data.getData(), pendingGame);
            // Cleared after starting, so a later stray result cannot start a second install for
            // the same game.
            pendingGame = null;
        }
    }

    private void startInstall(Uri iso, String game) {
        // Checked again because an install may have begun while the picker was open.
        if (LauncherStore.installing(this)) {
            message(null, getString(R.string.already_preparing));
            return;
        }
        // Kept across restarts; InstallService releases it when the install ends.
        try {
            getContentResolver().takePersistableUriPermission(iso, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException notPersistable) {
            // A provider that grants no persistable access still serves this session.
        }
        // The ISO travels as the intent's data and the game as an extra.
        startForegroundService(new Intent(this, InstallService.class).setData(iso).putExtra("game", game));
        // The request time lets showJob tell this job from an older one still in the state file.
        // If the file's updated value is 900 and requested is 1000, the panel shows "starting";
        // once the file reaches 1000 or more, requested is reset to 0.
        requested = System.currentTimeMillis();
        requestedGame = game;
        // Shows the starting panel at once; showProgress also schedules the next poll.
        showJob();
    }

    private void confirmCancel() {
        // Cancelling only sends the CANCEL action to InstallService. The panel then follows
        // whatever state the service writes next.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cancel_prepare_title, InstallService.title(jobGame)))
                .setMessage(R.string.cancel_prepare_body)
                .setNegativeButton(R.string.keep_preparing, null)
                .setPositiveButton(R.string.cancel, (d, w) ->
                        startService(new Intent(this, InstallService.class).setAction(InstallService.CANCEL)))
                .show();
    }

    /**
     * Shows the install job from its state file: the progress while it runs, then its end once.
     * Polls while the job runs and this screen is resumed.
     */
    private void showJob() {
        // Removes any queued poll first, so at most one is pending; only showProgress posts the
        // next one.
        handler.removeCallbacks(poll);
        JSONObject job = LauncherStore.read(LauncherStore.job(this));
        // optString returns "" for a missing key, so an empty or absent file gives an empty state,
        // meaning no job.
        String state = job.optString("state");
        String game = job.optString("game");
        if (requested > 0 && job.optLong("updated") < requested) {
            // The service has not taken the new job yet; the file still holds an older one.
            showProgress(requestedGame, false, getString(R.string.install_starting), -1, 0);
            return;
        }
        requested = 0;
        boolean running = "running".equals(state);
        // The file still says running, but no install process is active, so the installer ended
        // without writing its end state.
        if (running && !LauncherStore.installing(this)) {
            // The installer process is gone without writing an end state.
            jobPanel.setVisibility(View.GONE);
            // firstShown keeps this dialog from reappearing on every resume for the same
            // interrupted job.
            if (firstShown(job)) {
                // A low-memory exit gets its own message; every other reason shows the generic
                // "interrupted" text.
                int reason = ReportBuilder.noteInstallerExit(this);
                endDialog(getString(R.string.error_title), getString(
                        reason == ApplicationExitInfo.REASON_LOW_MEMORY ? R.string.prepare_low_memory
                                : R.string.prepare_interrupted), true);
            }
            return;
        }
        if (running) {
            // A "remove" operation changes the title and hides the cancel button in showProgress.
            showProgress(game, "remove".equals(job.optString("operation")), job.optString("message"),
                    InstallProgress.stage(job), InstallProgress.overall(job));
            return;
        }
        jobPanel.setVisibility(View.GONE);
        // The previous pass showed a running job and this one does not, so the installed state
        // changed: the cards are rebuilt once.
        if (jobRunning) {
            jobRunning = false;
            fillShelf();
        }
        // Nothing to show when there is no job, or when this end state was already shown.
        if (state.isEmpty() || !firstShown(job)) return;
        String text = job.optString("message");
        switch (state) {
            case "ready":
                new AlertDialog.Builder(this).setTitle(R.string.done_title)
                        .setMessage(getString(R.string.done_body, InstallService.title(game)))
                        .setNegativeButton(R.string.close, null)
                        .setPositiveButton(R.string.play_now, (d, w) -> play(game)).show();
                break;
            case "error":
                endDialog(getString(R.string.error_title), text, true);
                break;
            case "cancelled":
                endDialog(getString(R.string.error_stopped), text, false);
                break;
            // Any other end state appears only as a short toast of its message.
            default:
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    private void showProgress(String game, boolean removing, String message, int stage, int percent) {
        jobGame = game;
        jobPanel.setVisibility(View.VISIBLE);
        // A removal cannot be cancelled.
        jobCancel.setVisibility(removing ? View.GONE : View.VISIBLE);
        jobTitle.setText(getString(removing ? R.string.removing_game : R.string.prepare_title,
                InstallService.title(game)));
        jobMessage.setText(message);
        // Stage is zero-based: stage 2 shows as "3 of STAGE_COUNT", followed by the overall
        // percent.
        jobStage.setText(stage < 0 ? "" : getString(R.string.stage_of, stage + 1,
                InstallProgress.STAGE_COUNT) + " · " + getString(R.string.prepare_progress, percent));
        jobBar.setProgress(percent);
        jobOrb.setProgress(percent);
        // Clamps the starting value -1 to zero stages done.
        jobOrb.setStagesDone(Math.max(0, stage));
        jobRunning = true;
        // Re-posted on every call, so polling continues as long as the job runs; showJob or
        // onPause removes it.
        handler.postDelayed(poll, POLL_MS);
    }

    /** Whether this end of the job has not been shown yet; marks it shown. */
    private boolean firstShown(JSONObject job) {
        // The key joins the end state and its update time, for example "error" plus that time. A
        // later job ends with another time and is shown again, while the same end stays silent
        // across resumes and restarts.
        String key = job.optString("state") + job.optLong("updated");
        SharedPreferences prefs = getSharedPreferences("precursor", MODE_PRIVATE);
        if (key.equals(prefs.getString("jobShown", ""))) return false;
        prefs.edit().putString("jobShown", key).apply();
        return true;
    }

    private void endDialog(String title, String body, boolean withLog) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(body)
                .setPositiveButton(R.string.ok, null);
        // The log button leads to settings.
        if (withLog) dialog.setNeutralButton(R.string.view_log, (d, w) -> openSettings());
        dialog.show();
    }

    // ---- Problem report ----------------------------------------------------

    /** A session marker left behind means the game did not leave through its menu. */
    private void checkAbnormalExit() {
        File session = LauncherStore.session(this);
        String reason = null;
        // A session file left while no game runs means the game ended without removing it.
        if (session.isFile() && !UpdateFlow.gameRunning(this)) {
            reason = ReportBuilder.captureAbnormalSession(this, LauncherStore.read(session));
            // Deleted after capturing, so the same session is not reported again on the next
            // start. AtomicFile.delete also removes its backup file.
            new AtomicFile(session).delete();
        }
        // The prompt also appears for a pending crash recorded without a session file.
        if (reason == null && !ReportBuilder.hasPendingCrash(this)) return;
        new AlertDialog.Builder(this).setTitle(R.string.crash_title)
                .setMessage((reason == null ? "" : reason + "\n\n") + getString(R.string.crash_body))
                .setNegativeButton(R.string.not_now, null)
                .setPositiveButton(R.string.send_report, (d, w) -> showReport(null))
                .show();
    }

    private void showReport(String note) {
        EditText field = new EditText(this);
        field.setHint(R.string.report_hint);
        if (note != null) field.setText(note);
        FrameLayout box = new FrameLayout(this);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(field, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this).setTitle(R.string.report_title)
                .setMessage(R.string.report_body).setView(box)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.create_and_share, (d, w) -> sendReport(field.getText().toString()))
                .show();
    }

    private void sendReport(String note) {
        // The wait dialog cannot be dismissed by the user; both outcomes of the background thread
        // dismiss it on the UI thread.
        AlertDialog wait = new AlertDialog.Builder(this).setMessage(R.string.preparing_report)
                .setCancelable(false).show();
        new Thread(() -> {
            try {
                // Built off the main thread; any exception from it ends in the failure message.
                File report = ReportBuilder.build(this, note);
                runOnUiThread(() -> {
                    wait.dismiss();
                    Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
                            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_subject))
                            .putExtra(Intent.EXTRA_STREAM, ReportProvider.uriFor(this, report))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(send, getString(R.string.send_report)));
                    // The pending crash is cleared only once sharing has been offered; after a
                    // failure it stays, so the crash prompt can come back.
                    ReportBuilder.clearPending(this);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    wait.dismiss();
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of leaving the argument null.
                    message(null, getString(R.string.report_failed, String.valueOf(e.getMessage())));
                });
            }
        }, "Report").start();
    }

    // ---- Gamepad -----------------------------------------------------------

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Gamepad.Action a = Gamepad.action(event);
        // Unmapped keys and BACK keep the default handling. Every other mapped key is consumed on
        // both down and up, so each press acts once.
        if (a == Gamepad.Action.NONE || a == Gamepad.Action.BACK) return super.dispatchKeyEvent(event);
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        View focus = getCurrentFocus();
        // The card that holds the focus, or the first one.
        View card = shelf.getFocusedChild();
        // Without a focused card the first card is used, so gamepad actions always have a game.
        if (card == null) card = shelf.getChildAt(0);
        String game = (String) card.getTag();
        switch (a) {
            case CONFIRM:
                // In touch mode, or with nothing focused, a CONFIRM press only moves the focus to
                // the card; the next press clicks the focused view.
                if (getWindow().getDecorView().isInTouchMode() || focus == null) card.requestFocusFromTouch();
                else focus.performClick();
                return true;
            case OPTIONS:
                // Options exist only for installed games, so the key does nothing for the others.
                if (LauncherStore.installed(this, game) != null) openOptions(game);
                return true;
            case ADD:
                addIso(game);
                return true;
            case START:
            case SELECT:
                openSettings();
                return true;
            case PREV:
            case NEXT: {
                int at = shelf.indexOfChild(card);
                // Clamped instead of wrapped: PREV on the first card gives max(0, -1) = 0, and
                // NEXT on the third gives min(2, 3) = 2.
                int next = Math.max(0, Math.min(shelf.getChildCount() - 1,
                        at + (a == Gamepad.Action.NEXT ? 1 : -1)));
                shelf.getChildAt(next).requestFocusFromTouch();
                return true;
            }
            default:
                return true;
        }
    }
}
