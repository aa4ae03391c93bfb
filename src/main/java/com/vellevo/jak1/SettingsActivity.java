/*
 * Hosts the launcher's settings screen as five sections switched inside one scrolling column.
 * build() creates either a landscape sidebar or a portrait header with a tab strip, and stores
 * each tab view and the shared content column in fields. showTab() then clears that column and
 * refills it through one section builder, which adds its views with the building-block helpers at
 * the end. Touch, gamepad keys and onResume all go through showTab. Backup, restore and log export
 * run on worker threads and post their toasts, errors and re-renders back with runOnUiThread.
 */
package com.vellevo.jak1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Tabbed settings: language, updates, backups, install log and about. Tabs live in a
 * sidebar in landscape and a scrolling strip in portrait.
 */
public final class SettingsActivity extends Activity {
    /**
     * Result code the About section sets before finishing, so the caller can show the welcome
     * screen again; 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    static final int RESULT_WELCOME = 2;

    /** Tab order. The selected index is kept in the saved instance state. */
    private static final int TAB_LANGUAGE = 0, TAB_UPDATES = 1, TAB_BACKUPS = 2, TAB_LOG = 3;
    /**
     * Request code for the document picker started by exportLog; onActivityResult acts only on
     * results that carry it.
     */
    private static final int EXPORT_LOG = 40;
    /**
     * Index order must match the TAB_ constants; index 4 has no constant and is reached through
     * the else branch of showTab, which builds About.
     */
    private static final int[] TABS = {R.string.tab_language, R.string.tab_updates,
            R.string.tab_backups, R.string.tab_log, R.string.tab_about};
    /**
     * Filled by tabView while build runs and indexed by tab position; slots are null before that,
     * which showTab and dispatchKeyEvent check for.
     */
    private final TextView[] tabViews = new TextView[TABS.length];
    /**
     * Index of the shown section, restored in onCreate and saved in onSaveInstanceState, so it
     * survives rotation and the recreate() after a language change.
     */
    private int tab;
    /**
     * Column that every section builder appends to; null until build() runs, which onResume checks
     * before re-rendering.
     */
    private LinearLayout content;

    @Override
    protected void attachBaseContext(Context base) {
        // Resources this activity resolves come from the context Language.wrap returns, and
        // recreate() runs this again after a language change.
        super.attachBaseContext(Language.wrap(base));
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so every exit gets this transition, whether from the back
        // arrow, the gamepad BACK action or the welcome button.
        overridePendingTransition(R.anim.shelf_enter, R.anim.options_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before build(), because tabView marks the restored tab as default focus and
        // build ends with showTab(tab).
        if (savedInstanceState != null) tab = savedInstanceState.getInt("tab", TAB_LANGUAGE);
        setContentView(build());
        UiKit.immersive(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putInt("tab", tab);
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-render on return so the shown state is current.
        if (content != null) showTab(tab);
        UpdateFlow.resume(this);
    }

    /**
     * Landscape picks the sidebar layout in build and the 12dp tab corners in showTab; any other
     * orientation gets the strip and 99dp pill corners.
     */
    private boolean wide() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private int dp(int v) { return UiKit.dp(this, v); }

    private TextView label(String text, int sp, int color, boolean bold) {
        return UiKit.label(this, text, sp, color, bold);
    }

    private View build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff101820);

        content = UiKit.column(this);
        // Portrait padding; in landscape this is replaced further down with 24dp on every side and
        // 48dp at the bottom.
        content.setPadding(dp(wide() ? 24 : 18), dp(8), dp(wide() ? 24 : 18), dp(48));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);

        if (wide()) {
            LinearLayout split = new LinearLayout(this);

            LinearLayout side = UiKit.column(this);
            side.setPadding(dp(24), dp(20), dp(16), dp(20));
            side.setBackgroundColor(0xff0c1319);
            // Let focus rings draw outside the sidebar's bounds.
            side.setClipChildren(false);
            // Together with the unclipped children, lets a focused tab's ring draw over the
            // sidebar's padding.
            side.setClipToPadding(false);
            side.addView(backButton());
            TextView brand = label("PRECURSOR", 11, 0xffa9b8c4, true);
            brand.setLetterSpacing(0.12f);
            UiKit.margin(this, side, brand, 14);
            TextView title = label(getString(R.string.settings), 22, 0xfff1f5ee, true);
            title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            side.addView(title);
            for (int i = 0; i < TABS.length; i++) {
                // The first tab sits 18dp below the title and the rest 8dp apart.
                UiKit.margin(this, side, tabView(i, false), i == 0 ? 18 : 8);
            }

            ScrollView sideScroll = new ScrollView(this);
            sideScroll.setVerticalScrollBarEnabled(false);
            sideScroll.addView(side);
            sideScroll.setBackgroundColor(0xff0c1319);
            // The sidebar has a fixed 250dp width and the content scroll takes the rest.
            split.addView(sideScroll, new LinearLayout.LayoutParams(
                    dp(250), ViewGroup.LayoutParams.MATCH_PARENT));

            content.setPadding(dp(24), dp(24), dp(24), dp(48));
            // Each pane keeps clear of a cutout only on the screen edges it touches: content on
            // top, right and bottom, the sidebar on left, top and bottom.
            UiKit.clearOfCutout(content, UiKit.TOP | UiKit.RIGHT | UiKit.BOTTOM);
            UiKit.clearOfCutout(side, UiKit.LEFT | UiKit.TOP | UiKit.BOTTOM);
            // Zero width with weight 1 makes the scroll fill whatever width the 250dp sidebar
            // leaves.
            split.addView(scroll, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            root.addView(split, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            LinearLayout col = UiKit.column(this);

            // Header: the title over a radial glow, with the orb behind it.
            FrameLayout header = new FrameLayout(this);
            GradientDrawable glow = new GradientDrawable();
            glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            glow.setColors(new int[] {0xff1b4550, 0xff101820});
            // Puts the glow's centre 85% across and 40% down the header, roughly behind the orb
            // anchored at the right edge.
            glow.setGradientCenter(0.85f, 0.4f);
            glow.setGradientRadius(dp(260));
            header.setBackground(glow);
            OrbView orb = new OrbView(this, OrbView.Mode.MARK);
            orb.setAlpha(0.35f);
            FrameLayout.LayoutParams orbParams = new FrameLayout.LayoutParams(
                    dp(170), dp(170), Gravity.CENTER_VERTICAL | Gravity.END);
            // Negative margin pushes the 170dp orb 30dp past the right edge, so part of it is cut
            // off.
            orbParams.rightMargin = -dp(30);
            header.addView(orb, orbParams);
            LinearLayout titleRow = new LinearLayout(this);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.setPadding(dp(18), 0, dp(18), dp(12));
            UiKit.clearOfCutout(titleRow, UiKit.LEFT | UiKit.TOP | UiKit.RIGHT);
            titleRow.addView(backButton());
            LinearLayout titles = UiKit.column(this);
            titles.setPadding(dp(12), 0, 0, 0);
            TextView brand = label("PRECURSOR", 11, 0xffa9b8c4, true);
            brand.setLetterSpacing(0.12f);
            titles.addView(brand);
            TextView title = label(getString(R.string.settings), 24, 0xfff1f5ee, true);
            title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            titles.addView(title);
            titleRow.addView(titles);
            // Pinned to the bottom of the 150dp header, so the title sits low with the glow above
            // it.
            header.addView(titleRow, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));
            col.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(150)));

            HorizontalScrollView strip = new HorizontalScrollView(this);
            strip.setHorizontalScrollBarEnabled(false);
            // Both clipping flags are off so focus rings on the first and last pill can extend
            // past the strip's padding.
            strip.setClipToPadding(false);
            strip.setClipChildren(false);
            LinearLayout row = new LinearLayout(this);
            row.setPadding(dp(18), dp(6), dp(18), dp(10));
            UiKit.clearOfCutout(row, UiKit.LEFT | UiKit.RIGHT);
            for (int i = 0; i < TABS.length; i++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // 8dp gap between pills, none before the first.
                if (i > 0) lp.leftMargin = dp(8);
                row.addView(tabView(i, true), lp);
            }
            strip.addView(row);
            col.addView(strip);
            // Zero height with weight 1 lets the scroll take all height left under the header and
            // the strip.
            col.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            root.addView(col, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        View hints = Gamepad.hintBar(this,
                Gamepad.Action.CONFIRM, getString(R.string.hint_open),
                Gamepad.Action.BACK, getString(R.string.back),
                Gamepad.Action.PREV, "",
                Gamepad.Action.NEXT, getString(R.string.hint_section));
        // hintBar can return null, in which case no bar is added.
        if (hints != null) {
            hints.setPadding(dp(16), dp(6), dp(20), dp(10));
            UiKit.clearOfCutout(hints, UiKit.LEFT | UiKit.RIGHT | UiKit.BOTTOM);
            hints.setBackgroundColor(0xcc0b1116);
            // Drawn over the bottom of the scroll area; the 48dp bottom padding on content sits
            // under it.
            root.addView(hints, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));
        }

        // Has to run after either branch, since it needs content and the filled tabViews.
        showTab(tab);
        // Touching nothing, the cursor should still sit somewhere a pad can find it.
        if (!root.isInTouchMode()) root.post(root::restoreDefaultFocus);
        return root;
    }

    private View backButton() {
        // 44dp square with radius 99 gives a round target, and the description gives screen
        // readers a name for the arrow.
        TextView back = label("←", 20, 0xfff1f5ee, true);
        back.setGravity(Gravity.CENTER);
        back.setBackground(UiKit.shape(this, 0x73000000, 99));
        back.setContentDescription(getString(R.string.back));
        back.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        back.setMinWidth(dp(44));
        back.setMinHeight(dp(44));
        Gamepad.focusable(back, 99);
        back.setOnClickListener(v -> finish());
        return back;
    }

    private TextView tabView(int index, boolean horizontal) {
        // Sidebar tabs get 12dp vertical padding and 12dp corners, strip pills 8dp and 99dp,
        // matching the radius showTab picks through wide().
        TextView t = label(getString(TABS[index]), 14, 0xffa9b8c4, true);
        int pad = dp(14);
        t.setPadding(pad, dp(horizontal ? 8 : 12), pad, dp(horizontal ? 8 : 12));
        t.setContentDescription(getString(R.string.section, getString(TABS[index])));
        Gamepad.focusable(t, horizontal ? 99 : 12);
        t.setOnClickListener(v -> showTab(index));
        // Lets restoreDefaultFocus in build land on the restored tab rather than the first
        // focusable view.
        if (index == tab) t.setFocusedByDefault(true);
        // Overwrites the slot on every build, so after recreate() the array holds only the new
        // views.
        tabViews[index] = t;
        return t;
    }

    private void showTab(int index) {
        // Records the index first, so onSaveInstanceState and the PREV/NEXT arithmetic see the new
        // section even while it is being built.
        tab = index;
        for (int i = 0; i < TABS.length; i++) {
            if (tabViews[i] == null) continue;
            boolean active = i == index;
            tabViews[i].setTextColor(active ? 0xff4ee878 : 0xffa9b8c4);
            tabViews[i].setBackground(UiKit.shape(this, active ? 0x294ee878 : 0x12ffffff,
                    wide() ? 12 : 99));
        }
        // The section is rebuilt from scratch on every call, so builders may read current
        // preferences directly; for example, after a channel change the cards show the new
        // selection.
        content.removeAllViews();
        if (index == TAB_LANGUAGE) buildLanguage();
        else if (index == TAB_UPDATES) buildUpdates();
        else if (index == TAB_BACKUPS) buildBackups();
        else if (index == TAB_LOG) buildLog();
        else buildAbout();
    }

    /**
     * Controller input: confirm clicks the focused view, back leaves, prev/next cycle the
     * sections. In touch mode, confirm first moves focus onto the current tab.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys that map to no action go to the normal dispatch, so plain keyboard and focus
        // navigation still work.
        Gamepad.Action action = Gamepad.action(event);
        if (action == Gamepad.Action.NONE) return super.dispatchKeyEvent(event);
        // Down and repeat events are consumed without acting, so one press fires once, on release.
        if (event.getAction() != KeyEvent.ACTION_UP) return true;

        // In touch mode nothing visibly holds focus, so the first CONFIRM or START only moves
        // focus onto the current tab; the next press clicks it.
        if (getWindow().getDecorView().isInTouchMode()
                && (action == Gamepad.Action.CONFIRM || action == Gamepad.Action.START)) {
            TextView cur = tabViews[tab];
            if (cur != null) cur.requestFocusFromTouch();
            return true;
        }
        switch (action) {
            case CONFIRM:
            case START: {
                View focused = getCurrentFocus();
                if (focused != null) focused.performClick();
                return true;
            }
            case BACK:
                finish();
                return true;
            case PREV:
            case NEXT: {
                // Adding TABS.length - 1 instead of subtracting 1 keeps the sum non-negative: from
                // tab 0, PREV gives (0 + 4) % 5 = 4 (About); from tab 4, NEXT gives (4 + 1) % 5 =
                // 0.
                int next = (tab + (action == Gamepad.Action.NEXT ? 1 : TABS.length - 1)) % TABS.length;
                showTab(next);
                TextView t = tabViews[next];
                // requestFocusFromTouch also leaves touch mode, so the ring shows on the newly
                // chosen tab.
                if (t != null) t.requestFocusFromTouch();
                return true;
            }
            default:
                // Remaining gamepad actions are consumed with no effect, so they never reach the
                // views.
                return true;
        }
    }

    // ---- Language --------------------------------------------------------

    private void buildLanguage() {
        heading(getString(R.string.tab_language), getString(R.string.language_note));
        // An empty tag means no explicit choice, which marks the system card as selected; its
        // label names the language that Language.system() resolves to.
        String current = Language.chosen(this);
        choiceCard(getString(R.string.language_system,
                        Language.NAMES[Language.index(Language.system())]), null,
                current.isEmpty(), true, () -> setLanguage(""));
        // SUPPORTED and NAMES are read at the same index, so the two arrays must stay aligned.
        for (int i = 0; i < Language.SUPPORTED.length; i++) {
            final String tag = Language.SUPPORTED[i];
            choiceCard(Language.NAMES[i], null, tag.equals(current), true, () -> setLanguage(tag));
        }
    }

    private void setLanguage(String tag) {
        // Picking the language already chosen returns early and skips recreate(); after a change,
        // the recreated activity shows this tab again through the saved state.
        if (tag.equals(Language.chosen(this))) return;
        Language.choose(this, tag);
        // Recreate so the new language takes effect.
        recreate();
    }

    // ---- Updates ---------------------------------------------------------

    private void buildUpdates() {
        heading(getString(R.string.tab_updates), getString(R.string.current_version, BuildConfig.VERSION_NAME));

        // A manual check; the true argument tells UpdateFlow.check that a user started it.
        UiKit.margin(this, content, wrapLeft(smallButton(getString(R.string.update_check_now),
                0xff4ee878, v -> UpdateFlow.check(this, true))), 12);

        subheading(getString(R.string.update_channel_title));
        // Read once per render; each card writes the preference and then calls showTab so the
        // marks match the stored value.
        boolean alpha = Updater.alphaChannel(this);
        choiceCard(getString(R.string.update_channel_stable),
                capitalized(getString(R.string.update_stable_desc)), !alpha, true,
                () -> { Updater.setAlphaChannel(this, false); showTab(TAB_UPDATES); });
        choiceCard(getString(R.string.update_channel_alpha),
                capitalized(getString(R.string.update_alpha_desc)), alpha, true,
                () -> { Updater.setAlphaChannel(this, true); showTab(TAB_UPDATES); });

        subheading(getString(R.string.other_title));
        // auto is captured when the card is built and the click writes its negation; the re-render
        // is what lets the next click see the new value, so a second tap turns it back rather than
        // writing the same value again.
        boolean auto = Updater.autoCheck(this);
        choiceCard(getString(R.string.update_auto_label), getString(R.string.update_auto_desc),
                auto, true,
                () -> { Updater.setAutoCheck(this, !auto); showTab(TAB_UPDATES); });
    }

    /** Upper-cases the first character. */
    private static String capitalized(String s) {
        // Returns an empty string unchanged, otherwise upper-cases only the first char in the
        // default locale, e.g. "beta builds" becomes "Beta builds".
        return s.isEmpty() ? s
                : s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    private void buildBackups() {
        heading(getString(R.string.tab_backups), getString(R.string.backups_hint));
        // Snapshot runs on a "Backup" thread; a null result means nothing was saved and gives the
        // "nothing" toast, otherwise the section is re-rendered so the new entry appears.
        UiKit.margin(this, content, wrapLeft(smallButton(getString(R.string.backups_create),
                0xff4ee878, v -> new Thread(() -> {
                    try {
                        File made = Backups.snapshot(this, "manual");
                        runOnUiThread(() -> {
                            Toast.makeText(this, made == null ? R.string.backups_nothing
                                    : R.string.backups_created, Toast.LENGTH_SHORT).show();
                            showTab(TAB_BACKUPS);
                        });
                    } catch (IOException e) {
                        // String.valueOf turns a null exception message into the text "null"
                        // rather than passing null to the dialog.
                        runOnUiThread(() -> showError(String.valueOf(e.getMessage())));
                    }
                }, "Backup").start())), 12);

        // An empty list shows one note in place of the cards.
        List<Backups.Backup> all = Backups.list(this);
        if (all.isEmpty()) {
            UiKit.margin(this, content, label(getString(R.string.backups_none), 14, 0xffa9b8c4, false), 16);
        }
        for (Backups.Backup b : all) {
            // b.time is passed to DateUtils as epoch milliseconds and shown with date, time and a
            // short month name; the same string is reused in the restore dialog.
            String when = DateUtils.formatDateTime(this, b.time,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
            LinearLayout card = UiKit.column(this);
            card.setBackground(UiKit.shape(this, 0xff1b2833, 16));
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            card.addView(label(when, 15, 0xfff1f5ee, true));
            UiKit.margin(this, card, label(backupReason(b.reason), 13, 0xffa9b8c4, false), 4);
            Button restore = smallButton(getString(R.string.restore), 0xff4ee878,
                    v -> confirmRestore(b, when));
            UiKit.margin(this, card, wrapLeft(restore), 12);
            UiKit.margin(this, content, card, 12);
        }
    }

    /**
     * Maps the stored reason to display text; any value other than the four listed falls back to
     * the manual text.
     */
    private String backupReason(String reason) {
        switch (reason) {
            case Backups.UPDATE: return getString(R.string.backup_reason_update);
            case Backups.RESTORE: return getString(R.string.backup_reason_restore);
            case Backups.PREPARE: return getString(R.string.backup_reason_prepare);
            case Backups.REMOVE: return getString(R.string.backup_reason_remove);
            default: return getString(R.string.backup_reason_manual);
        }
    }

    /**
     * Nothing is restored until the positive button is pressed, and then only if
     * UpdateFlow.gameRunning reports no running game; the restore itself runs on a separate
     * thread.
     */
    private void confirmRestore(Backups.Backup backup, String when) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.restore_title)
                .setMessage(getString(R.string.restore_body, when))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.restore, (d, w) -> {
                    if (UpdateFlow.gameRunning(this)) {
                        showError(getString(R.string.restore_close_game));
                        return;
                    }
                    new Thread(() -> {
                        try {
                            Backups.restore(this, backup);
                            runOnUiThread(() -> {
                                Toast.makeText(this, R.string.restored, Toast.LENGTH_SHORT).show();
                                // Re-rendered after restoring so the list shows the current
                                // backups.
                                showTab(TAB_BACKUPS);
                            });
                        } catch (IOException e) {
                            runOnUiThread(() -> showError(String.valueOf(e.getMessage())));
                        }
                    }, "Restore backup").start();
                })
                .show();
    }

    private void buildLog() {
        heading(getString(R.string.tab_log), getString(R.string.log_hint));
        UiKit.margin(this, content, wrapLeft(smallButton(getString(R.string.save_log),
                0xff4ee878, v -> exportLog())), 12);

        // Only the last 24000 bytes of the log are shown, in monospace, and the text can be
        // selected and copied.
        TextView tail = label(readLogTail(24000), 11, 0xfff1f5ee, false);
        tail.setTypeface(Typeface.MONOSPACE);
        tail.setTextIsSelectable(true);
        tail.setPadding(dp(14), dp(12), dp(14), dp(12));
        tail.setBackground(UiKit.shape(this, 0xff0c1319, 14));
        UiKit.margin(this, content, tail, 12);
    }

    /** The last {@code max} bytes of the install log. */
    private String readLogTail(int max) {
        // Seeks to length minus n and reads n bytes: a 100000-byte log with max 24000 reads bytes
        // 76000 to 99999, while a 500-byte log is read whole from 0. A missing file throws
        // IOException and gives the "missing" text; an empty one gives the "empty" text.
        try (RandomAccessFile raf = new RandomAccessFile(LauncherStore.log(this), "r")) {
            long len = raf.length();
            int n = (int) Math.min(len, max);
            byte[] data = new byte[n];
            raf.seek(len - n);
            raf.readFully(data);
            return n == 0 ? getString(R.string.log_empty)
                    : new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return getString(R.string.log_missing);
        }
    }

    private void exportLog() {
        // Checked before opening the picker so the user is not asked for a destination when there
        // is nothing to copy.
        if (!LauncherStore.log(this).isFile()) {
            showError(getString(R.string.log_missing));
            return;
        }
        // The user picks where the copy goes.
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType("text/plain")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, "precursor-install.log");
        try {
            // Devices with no app handling ACTION_CREATE_DOCUMENT throw here, and that is reported
            // as a dialog.
            startActivityForResult(create, EXPORT_LOG);
        } catch (ActivityNotFoundException e) {
            showError(getString(R.string.no_file_picker));
        }
    }

    @Override
    protected void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        // Ignores other request codes, cancelled pickers and results with no target URI.
        if (request == EXPORT_LOG && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri target = data.getData();
            new Thread(() -> {
                try (InputStream in = new FileInputStream(LauncherStore.log(this));
                        OutputStream out = getContentResolver().openOutputStream(target, "wt")) {
                    // openOutputStream can return null; it is turned into an IOException so the
                    // single catch below reports it.
                    if (out == null) throw new IOException(getString(R.string.cannot_open_destination));
                    InstallFiles.copy(in, out);
                    runOnUiThread(() -> Toast.makeText(this, R.string.log_saved, Toast.LENGTH_SHORT).show());
                } catch (Exception e) {
                    runOnUiThread(() -> showError(String.valueOf(e.getMessage())));
                }
            }, "Export log").start();
        }
    }

    // ---- About -----------------------------------------------------------

    private void buildAbout() {
        // About has no note line under its heading; the body is filled with the version name and
        // GIT_COMMIT.
        heading(getString(R.string.about_title), null);
        TextView body = label(getString(R.string.about_body, BuildConfig.VERSION_NAME,
                BuildConfig.GIT_COMMIT), 14, 0xffc3cfd8, false);
        body.setLineSpacing(dp(2), 1f);
        LinearLayout card = UiKit.column(this);
        card.setBackground(UiKit.shape(this, 0xff1b2833, 16));
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.addView(body);
        UiKit.margin(this, content, card, 12);

        // Reports back to the caller, which shows the welcome screen again.
        UiKit.margin(this, content, wrapLeft(smallButton(getString(R.string.settings_welcome),
                0xff4ee878, v -> { setResult(RESULT_WELCOME); finish(); })), 12);
    }

    // ---- Building blocks -------------------------------------------------

    private void heading(String title, String note) {
        // Every section starts here; content must already be cleared, which showTab does before
        // calling a builder.
        TextView t = label(title, 22, 0xfff1f5ee, true);
        t.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        content.addView(t);
        if (note != null) {
            UiKit.margin(this, content, label(note, 13, 0xffa9b8c4, false), 4);
        }
    }

    private void subheading(String title) {
        // 22dp above each subheading separates groups of cards.
        UiKit.margin(this, content, label(title, 16, 0xfff1f5ee, true), 22);
    }

    private void choiceCard(String title, String desc, boolean selected, boolean enabled,
                            Runnable action) {
        LinearLayout row = UiKit.column(this);
        // The selected card gets a tinted fill, a filled dot and green title text; others get a
        // plain fill and a hollow dot.
        row.setBackground(UiKit.shape(this, selected ? 0x294ee878 : 0xff1b2833, 16));
        row.setPadding(dp(16), dp(14), dp(16), dp(14));
        row.addView(label((selected ? "●  " : "○  ") + title, 15,
                selected ? 0xff4ee878 : 0xfff1f5ee, true));
        if (desc != null) {
            UiKit.margin(this, row, label(desc, 13, 0xffa9b8c4, false), 4);
        }
        // A disabled card is dimmed to half opacity and gets no focus handling or click listener,
        // so its action never runs.
        if (enabled) {
            Gamepad.focusable(row, 16);
            row.setOnClickListener(v -> action.run());
        } else {
            row.setAlpha(0.5f);
        }
        UiKit.margin(this, content, row, 10);
    }

    private Button smallButton(String text, int color, View.OnClickListener click) {
        // The fill UiKit.button applies is replaced by a pill of the same color with 99dp corners.
        Button b = UiKit.button(this, text, 0x1fffffff, color);
        b.setBackground(UiKit.shape(this, 0x1fffffff, 99));
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setPadding(dp(16), dp(8), dp(16), dp(8));
        b.setOnClickListener(click);
        // Returned through Gamepad.focusable so every small button is reachable by controller with
        // a 99dp focus shape.
        return Gamepad.focusable(b, 99);
    }

    private View wrapLeft(View v) {
        // The view is added at its wrap_content size inside its own row, and the row, not the
        // view, becomes the column's child.
        LinearLayout row = new LinearLayout(this);
        row.addView(v, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void showError(String message) {
        // A single OK dialog titled with the app name, used by every failure path in this screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied again each time the window regains focus, for example after a dialog or the file
        // picker closes.
        if (hasFocus) UiKit.immersive(this);
    }
}
