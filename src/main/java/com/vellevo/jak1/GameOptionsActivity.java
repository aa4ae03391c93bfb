/*
 * Builds a full-screen options page for the game id passed in the "game" extra, and rebuilds its
 * content column whenever a tab is picked. build() lays out either a landscape sidebar or a
 * portrait cover header with a tab strip, registering each tab view in tabViews, then calls
 * showTab. showTab recolours the tabs, empties the column and hands it to one of the build*
 * methods. Settings live in one shared preferences file under per-game keys, and static readers
 * let other classes read them. Save and mod file work goes through system document pickers, with
 * pendingSlot carrying the chosen slot to onActivityResult, and runs on background threads that
 * report back through runOnUiThread.
 */
package com.vellevo.jak1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Per-game options, one full screen: back, the game as title, and a tab bar
 * (Saves / Graphics / Mods / Controls / Remove). In portrait the tabs are a
 * horizontal strip under the header; in landscape a sidebar on the left
 * holds them.
 *
 * <p>Saves: lists the save slots and can export a slot as a zip of its bank
 * files, importing a zip or a raw save file back.
 */
public final class GameOptionsActivity extends Activity {
    /**
     * Name of the shared preferences file behind every setting on this screen. The per-game keys
     * append "_" and the game id, while TOUCH_MODE is a single key shared by all games.
     */
    static final String PREFS = "precursor";
    static final String TOUCH_MODE = "touchMode";
    /** Render scale choices as a percentage of native resolution, per game. */
    static final int[] RENDER_SCALES = {100, 75, 67, 50};

    /**
     * Game id read from the intent. It keys the preferences, the saves directory, the mod list and
     * the titles. onCreate finishes before building anything if InstallFiles.validGame rejects it.
     */
    private String game;

    /**
     * Request codes for startActivityForResult. onActivityResult handles IMPORT_MOD on its own,
     * and handles the two slot codes only when pendingSlot holds a slot.
     */
    private static final int EXPORT_SLOT = 20;
    private static final int IMPORT_SLOT = 21;
    private static final int IMPORT_MOD = 30;
    /**
     * Column inside the scroll view that each tab builder appends to. showTab empties it first. It
     * stays null when onCreate quits early, which is what onResume checks for.
     */
    private LinearLayout content;

    /**
     * Indices into TABS. The fifth tab (Remove, index 4) has no constant and is reached through
     * the final else in showTab.
     */
    private static final int TAB_SAVES = 0, TAB_GRAPHICS = 1, TAB_MODS = 2, TAB_CONTROLS = 3;
    /**
     * Tab label resources in display order. The array length sets how many tab views are created
     * and the modulus for wrapping in dispatchKeyEvent.
     */
    private static final int[] TABS = {
            R.string.tab_saves, R.string.tab_graphics, R.string.tab_mods, R.string.tab_controls, R.string.tab_remove
    };
    /**
     * Index of the tab now shown. It is saved and restored under "tab", so a recreated screen
     * reopens on the same tab.
     */
    private int tab;
    /**
     * Filled by tabView as build() creates each tab, and overwritten on each rebuild. Readers skip
     * null entries, because entries stay null until build() has run.
     */
    private final TextView[] tabViews = new TextView[TABS.length];

    /**
     * Returns the stored render scale percentage for this game, or 100 (native) when none has been
     * saved. buildGraphics only writes values taken from RENDER_SCALES.
     */
    static int renderScale(Context c, String game) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("renderScale_" + game, 100);
    }

    /**
     * The FPS display defaults to on when no value has been stored for this game.
     */
    static boolean showFps(Context c, String game) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("showFps_" + game, true);
    }

    /**
     * The touch buttons are shown by default, and are hidden only after the Controls tab toggle
     * stores true for this game.
     */
    static boolean hideTouchButtons(Context c, String game) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("hideTouchButtons_" + game, false);
    }

    /**
     * Returns only the stored choice. This reader does not check device support; buildGraphics
     * combines it with isSustainedPerformanceModeSupported before showing it as on.
     */
    static boolean sustainedPerformance(Context c, String game) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("sustained_" + game, false);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.shelf_enter, R.anim.options_exit);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Language.wrap(base));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        game = getIntent().getStringExtra("game");
        if (!InstallFiles.validGame(game)) {
            finish();
            return;
        }
        // state is non-null only when the activity is being recreated. On a fresh start the field
        // defaults apply: tab 0 (Saves) and pendingSlot -1.
        if (state != null) {
            tab = state.getInt("tab", TAB_SAVES);
            pendingSlot = state.getInt("pendingSlot", -1);
        }
        setContentView(build());
        UiKit.immersive(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Saving pendingSlot lets onActivityResult in a recreated instance send the picked
        // document to the slot the user chose.
        out.putInt("tab", tab);
        out.putInt("pendingSlot", pendingSlot);
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onResume() {
        // Rebuilding on every resume reflects changes made elsewhere, such as saves written by the
        // game. On the first resume this redraws the tab build() just filled. content is null only
        // when onCreate finished early for an invalid game.
        super.onResume();
        // Rebuild the active tab when returning to this screen.
        if (content != null) showTab(tab);
    }

    /**
     * Landscape selects the sidebar layout in build() and the 12dp tab corners in showTab. Any
     * other orientation gets the portrait layout and pill-shaped tabs.
     */
    private boolean wide() {
        return getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    private int dp(int v) {
        return UiKit.dp(this, v);
    }

    private TextView label(String s, int sp, int color, boolean bold) {
        return UiKit.label(this, s, sp, color, bold);
    }

    /**
     * Any game id other than "jak1" and "jak2" falls through to the third cover.
     */
    private int coverRes() {
        return "jak1".equals(game) ? R.drawable.cover_jak1
                : "jak2".equals(game) ? R.drawable.cover_jak2_playstation
                : R.drawable.cover_jak3;
    }

    /**
     * The layout branch is chosen from the orientation at the time build() runs. It must run
     * before showTab, because showTab needs both content and tabViews to exist.
     */
    private View build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101820);

        content = UiKit.column(this);
        // Portrait keeps these values: 18dp sides and 8dp top. Landscape replaces them further
        // down with 24dp on every side except the bottom. The 48dp bottom padding lets the last
        // card scroll clear of the hint bar laid over the bottom edge.
        content.setPadding(dp(wide() ? 24 : 18), dp(8), dp(wide() ? 24 : 18), dp(48));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);

        // Landscape: a fixed-width sidebar with back button, title and vertical tab list, beside
        // the scrolling content.
        if (wide()) {
            // Sidebar with title + tab list beside the content pane.
            LinearLayout split = new LinearLayout(this);
            LinearLayout side = UiKit.column(this);
            side.setPadding(dp(24), dp(20), dp(16), dp(20));
            side.setBackgroundColor(0xFF0C1319);
            side.setClipChildren(false);  // let children draw outside the column
            side.setClipToPadding(false);
            side.addView(backButton());

            TextView opts = label(getString(R.string.options_caps), 11, 0xFFA9B8C4, true);
            opts.setLetterSpacing(0.12f);
            UiKit.margin(this, side, opts, 14);
            TextView title = label(InstallService.title(game), 22, 0xFFF1F5EE, true);
            title.setTypeface(Typeface.create("sans-serif-condensed",
                    Typeface.BOLD));
            side.addView(title);
            // Sidebar tabs use the vertical style (taller padding, 12dp focus corners). The first
            // tab sits 18dp below the title and the others 8dp apart.
            for (int i = 0; i < TABS.length; i++) {
                UiKit.margin(this, side, tabView(i, false), i == 0 ? 18 : 8);
            }
            ScrollView sideScroll = new ScrollView(this);
            sideScroll.setVerticalScrollBarEnabled(false);
            sideScroll.addView(side);
            sideScroll.setBackgroundColor(0xFF0C1319);
            // The sidebar is fixed at 250dp. The content pane below gets zero width with weight 1,
            // so it takes all the remaining width.
            split.addView(sideScroll, new LinearLayout.LayoutParams(dp(250),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            content.setPadding(dp(24), dp(24), dp(24), dp(48));
            // Each pane clears the display cutout only on its outer edges: content on top, right
            // and bottom, the sidebar on left, top and bottom. Neither pads the seam they share.
            UiKit.clearOfCutout(content, UiKit.TOP | UiKit.RIGHT | UiKit.BOTTOM);
            UiKit.clearOfCutout(side, UiKit.LEFT | UiKit.TOP | UiKit.BOTTOM);
            split.addView(scroll, cp);
            root.addView(split, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // Portrait: a 150dp cover header with the back button and title laid over it, a
            // horizontal tab strip, then the scrolling content.
            LinearLayout col = UiKit.column(this);
            // Cover header with overlaid back button and game title.
            FrameLayout header = new FrameLayout(this);
            ImageView cover = new ImageView(this);
            cover.setImageResource(coverRes());
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            header.addView(cover, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The gradient runs from the screen background colour at alpha 0x26 at the top to
            // fully opaque at the bottom. The title row sits over its darkest part, and the header
            // blends into the page below.
            View scrim = new View(this);
            scrim.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x26101820, 0xFF101820}));
            header.addView(scrim, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout titleRow = new LinearLayout(this);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.setPadding(dp(18), 0, dp(18), dp(12));
            UiKit.clearOfCutout(titleRow, UiKit.LEFT | UiKit.TOP | UiKit.RIGHT);
            titleRow.addView(backButton());
            LinearLayout titles = UiKit.column(this);
            titles.setPadding(dp(12), 0, 0, 0);
            TextView opts = label(getString(R.string.options_caps), 11, 0xFFA9B8C4, true);
            opts.setLetterSpacing(0.12f);
            titles.addView(opts);
            TextView title = label(InstallService.title(game), 24, 0xFFF1F5EE, true);
            title.setTypeface(Typeface.create("sans-serif-condensed",
                    Typeface.BOLD));
            titles.addView(title);
            titleRow.addView(titles);
            // The title row sits at the header's bottom edge over the scrim.
            header.addView(titleRow, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));
            // The header has a fixed 150dp height, and the cover is centre-cropped to fill it.
            col.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(150)));

            // Tab strip below the header.
            HorizontalScrollView tabScroll = new HorizontalScrollView(this);
            tabScroll.setHorizontalScrollBarEnabled(false);
            tabScroll.setClipToPadding(false);
            tabScroll.setClipChildren(false);
            LinearLayout tabRow = new LinearLayout(this);
            tabRow.setPadding(dp(18), dp(6), dp(18), dp(10));
            UiKit.clearOfCutout(tabRow, UiKit.LEFT | UiKit.RIGHT);
            for (int i = 0; i < TABS.length; i++) {
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The gap goes only between tabs, so the first tab lines up with the row's 18dp
                // padding.
                if (i > 0) lp.leftMargin = dp(8);
                tabRow.addView(tabView(i, true), lp);
            }
            tabScroll.addView(tabRow);
            col.addView(tabScroll);
            // Height 0 with weight 1 lets the content scroll view fill whatever the header and tab
            // strip leave.
            col.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            root.addView(col, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Gamepad.hintBar may return null, and the bar is added only when it does not. PREV gets
        // an empty label, so the NEXT hint alone describes switching sections.
        View hints = Gamepad.hintBar(this,
                Gamepad.Action.CONFIRM, getString(R.string.hint_open),
                Gamepad.Action.BACK, getString(R.string.back),
                Gamepad.Action.PREV, "", Gamepad.Action.NEXT,
                getString(R.string.hint_section));
        if (hints != null) {
            hints.setPadding(dp(16), dp(6), dp(20), dp(10));
            UiKit.clearOfCutout(hints, UiKit.LEFT | UiKit.RIGHT | UiKit.BOTTOM);
            hints.setBackgroundColor(0xCC0B1116);
            root.addView(hints, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));
        }

        // Called after both layout branches have created every tab view, so showTab can colour all
        // of them and fill content.
        showTab(tab);
        // Keyboard/gamepad: restore default focus (the active tab) once the
        // tree has been laid out.
        if (!root.isInTouchMode())
            root.post(root::restoreDefaultFocus);
        return root;
    }

    /**
     * 44dp round back button. Click, like the gamepad BACK key, calls finish().
     */
    private View backButton() {
        TextView b = label("\u2190", 20, 0xFFF1F5EE, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(UiKit.shape(this, 0x73000000, 99));
        b.setContentDescription(getString(R.string.back));
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        b.setMinWidth(dp(44));
        b.setMinHeight(dp(44));
        Gamepad.focusable(b, 99);
        b.setOnClickListener(v -> finish());
        return b;
    }

    /**
     * The lambda captures which, so each tab opens its own pane. Only the tab matching the current
     * tab value is marked focused by default, which restoreDefaultFocus then uses. The view
     * replaces any earlier entry for the same index in tabViews.
     */
    private TextView tabView(int which, boolean horizontal) {
        TextView t = label(getString(TABS[which]), 14, 0xFFA9B8C4, true);
        t.setPadding(dp(14), dp(horizontal ? 8 : 12), dp(14),
                dp(horizontal ? 8 : 12));
        t.setContentDescription(
                getString(R.string.section, getString(TABS[which])));
        Gamepad.focusable(t, horizontal ? 99 : 12);
        t.setOnClickListener(v -> showTab(which));
        if (which == tab) t.setFocusedByDefault(true);
        tabViews[which] = t;
        return t;
    }

    /**
     * tab is set first, so a later onResume or onSaveInstanceState sees the new choice. Each
     * builder appends to content, so the removeAllViews call must come before the dispatch or
     * panes would pile up.
     */
    private void showTab(int which) {
        tab = which;
        for (int i = 0; i < TABS.length; i++) {
            if (tabViews[i] == null) continue;
            boolean active = i == which;
            tabViews[i].setTextColor(active ? 0xFF4EE878 : 0xFFA9B8C4);
            tabViews[i].setBackground(
                    UiKit.shape(this, active ? 0x294EE878 : 0x12FFFFFF, wide() ? 12 : 99));
        }
        content.removeAllViews();
        if (which == TAB_SAVES) buildSaves();
        else if (which == TAB_GRAPHICS) buildGraphics();
        else if (which == TAB_MODS) buildMods();
        else if (which == TAB_CONTROLS) buildControls();
        else buildRemove();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Gamepad.Action a = Gamepad.action(event);
        if (a == Gamepad.Action.NONE) return super.dispatchKeyEvent(event);
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        if (getWindow().getDecorView().isInTouchMode()
                && (a == Gamepad.Action.CONFIRM || a == Gamepad.Action.START)) {
            if (tabViews[tab] != null) tabViews[tab].requestFocusFromTouch();
            return true;
        }
        switch (a) {
            case CONFIRM: case START:
                View f = getCurrentFocus();
                if (f != null) f.performClick();
                return true;
            case BACK:
                finish();
                return true;
            case PREV: case NEXT:
                // Adding TABS.length - 1 steps back one tab without going negative. With five
                // tabs, PREV from 0 gives (0 + 4) % 5 = 4 (Remove), and NEXT from 4 gives 5 % 5 =
                // 0 (Saves).
                int t = (tab + (a == Gamepad.Action.NEXT ? 1
                        : TABS.length - 1)) % TABS.length;
                showTab(t);
                if (tabViews[t] != null) tabViews[t].requestFocusFromTouch();
                return true;
            default:
                return true;
        }
    }

    // ---- Saves ----------------------------------------------------------

    private void buildSaves() {
        // The profile supplies the stat icons and denominators used for filled slots.
        GameSaves.Profile profile = GameSaves.PROFILES.get(game);
        heading(getString(R.string.saves_title), getString(R.string.saves_hint));

        // One card per slot from GameSaves.readSlots. A filled slot gets a solid card with stats
        // and Export/Replace buttons. An empty slot gets a dashed outline and an Import button.
        for (GameSaves.Slot slot : GameSaves.readSlots(this, game)) {
            LinearLayout card = UiKit.column(this);
            card.setBackground(slot.present
                    ? UiKit.shape(this, 0xFF1B2833, 16) : dashed());
            card.setPadding(dp(16), dp(14), dp(16), dp(14));

            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            String title = slot.present
                    ? UiKit.levelName(this, game, slot.levelIndex)
                    : getString(R.string.slot_empty);
            // slot.index is zero-based, so the first slot shows as 1. The label takes all spare
            // width through weight 1, which pushes the percentage to the right edge.
            row.addView(label(getString(R.string.slot_title, slot.index + 1, title), 15,
                            0xFFF1F5EE, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (slot.present) {
                // The int cast truncates, so 99.9 completion shows as 99%.
                row.addView(label(((int) slot.completionPercent) + "%", 17, 0xFF4EE878, true));
            }
            card.addView(row);

            if (slot.present) {
                StringBuilder stats = new StringBuilder();
                // profile.statIcons, profile.statDenominators and slot.stats are read in parallel
                // by index, with five spaces between entries. A denominator of 0 or less prints
                // only the count. For example, stats 12 and 3 with denominators 101 and 0 give
                // "icon 12/101     icon 3".
                for (int i = 0; i < profile.statIcons.length; i++) {
                    int max = profile.statDenominators[i];
                    if (i > 0) stats.append("     ");
                    stats.append(profile.statIcons[i]).append(' ')
                            .append((int) slot.stats[i]);
                    if (max > 0) stats.append('/').append(max);
                }
                UiKit.margin(this, card, label(stats.toString(), 13, 0xFFA9B8C4, false), 8);

                LinearLayout actions = new LinearLayout(this);
                actions.addView(smallButton(getString(R.string.export), 0xFF4EE878, v -> exportSlot(slot)));
                LinearLayout.LayoutParams replaceLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                replaceLp.leftMargin = dp(10);
                actions.addView(smallButton(getString(R.string.replace), 0xFFFF9A80, v -> confirmReplace(slot)), replaceLp);
                UiKit.margin(this, card, actions, 12);
            } else {
                UiKit.margin(this, card, label(getString(R.string.no_saved_data), 13, 0xFFA9B8C4, false), 6);
                UiKit.margin(this, card,
                        smallButton(getString(R.string.import_save),
                                0xFF4EE878, v -> beginImport(slot.index)), 10);
            }
            UiKit.margin(this, content, card, 12);
        }
    }

    /**
     * Outline for empty slots: a 1dp translucent white stroke with 6dp dashes and 5dp gaps. It
     * uses the same 16dp corners as filled cards.
     */
    private GradientDrawable dashed() {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(16));
        d.setStroke(dp(1), 0x40FFFFFF, dp(6), dp(5));
        return d;
    }

    /**
     * Builds the suggested file name. It lowercases the level name, turns each run of other
     * characters into one hyphen and trims hyphens at either end. For slot index 0, "Example
     * Level!" gives "jak1-slot1-example-level.zip"; a name that cleans to nothing uses "save".
     */
    private void exportSlot(GameSaves.Slot slot) {
        String clean = GameSaves.levelName(game, slot.levelIndex)
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-|-$)", "");
        // The picker returns only a URI, so the slot is stored here for onActivityResult to pair
        // with it.
        pendingSlot = slot.index;
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType("application/zip")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE,
                        game + "-slot" + (slot.index + 1) + "-"
                                + (clean.isEmpty() ? "save" : clean) + ".zip");
        try { startActivityForResult(i, EXPORT_SLOT); }
        catch (ActivityNotFoundException e) { showError(getString(R.string.no_file_picker)); }
    }

    /**
     * Nothing is launched until the user confirms. Cancel closes the dialog and leaves pendingSlot
     * unchanged. Replacing a filled slot then follows the same import path as filling an empty
     * one.
     */
    private void confirmReplace(GameSaves.Slot slot) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.replace_title, slot.index + 1))
                .setMessage(R.string.replace_body)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.choose_file, (d, w) -> beginImport(slot.index))
                .show();
    }

    private void beginImport(int slotIndex) {
        pendingSlot = slotIndex;
        // Any MIME type is allowed because both zip archives and raw save files are accepted.
        // doImport tells them apart by content, not by type.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(i, IMPORT_SLOT); }
        catch (ActivityNotFoundException e) { showError(getString(R.string.no_file_picker)); }
    }

    /**
     * Slot index waiting for a picker result, or -1 when none is pending. onActivityResult clears
     * it before starting work, so one result is used at most once.
     */
    private int pendingSlot = -1;

    /**
     * Runs off the UI thread because it does file and content-provider I/O. Mode "wt" truncates an
     * existing document. Bank 0 and bank 1 of the slot become entries named after their files, and
     * a bank file that does not exist is skipped. The success toast posts only after the try block
     * has closed the zip and the stream.
     */
    private void doExport(Uri dest, int slotIndex) {
        new Thread(() -> {
            try {
                File dir = GameSaves.savesDir(this, game);
                try (OutputStream out = getContentResolver().openOutputStream(dest, "wt");
                     ZipOutputStream zip = new ZipOutputStream(
                             new BufferedOutputStream(out))) {
                    if (out == null) throw new IOException(getString(R.string.cannot_open_destination));
                    for (File f : new File[]{
                            GameSaves.bankFile(dir, slotIndex, 0),
                            GameSaves.bankFile(dir, slotIndex, 1)}) {
                        if (!f.isFile()) continue;
                        zip.putNextEntry(new ZipEntry(f.getName()));
                        try (InputStream in = new FileInputStream(f)) {
                            InstallFiles.copy(in, zip);
                        }
                        zip.closeEntry();
                    }
                }
                runOnUiThread(() -> Toast.makeText(this, R.string.save_exported,
                        Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                // Any exception, including the IOExceptions raised above, ends in an error dialog
                // that shows its message.
                runOnUiThread(() -> showError(getString(R.string.export_failed, e.getMessage())));
            }
        }, "Export save").start();
    }

    /**
     * Reads the whole document into memory, then checks the first two bytes. "PK" starts a zip,
     * and other data is treated as one raw bank. A raw file, or a zip entry, counts only if its
     * size equals profile.totalFileSize(); other entries are ignored. The loop keeps at most two
     * matching entries, and stops once it has them.
     */
    private void doImport(Uri source, int slotIndex) {
        new Thread(() -> {
            try {
                GameSaves.Profile profile = GameSaves.PROFILES.get(game);
                List<byte[]> banks = new ArrayList<>();
                try (InputStream in = getContentResolver().openInputStream(source)) {
                    if (in == null) throw new IOException(getString(R.string.cannot_open_file));
                    ByteArrayOutputStream raw = new ByteArrayOutputStream();
                    InstallFiles.copy(in, raw);
                    byte[] data = raw.toByteArray();
                    if (data.length >= 2 && data[0] == 'P' && data[1] == 'K') {
                        try (ZipInputStream zip = new ZipInputStream(
                                new ByteArrayInputStream(data))) {
                            while (zip.getNextEntry() != null && banks.size() < 2) {
                                ByteArrayOutputStream bank = new ByteArrayOutputStream();
                                InstallFiles.copy(zip, bank);
                                if (bank.size() == profile.totalFileSize()) {
                                    banks.add(bank.toByteArray());
                                }
                                zip.closeEntry();
                            }
                        }
                    } else if (data.length == profile.totalFileSize()) {
                        banks.add(data);
                    }
                }
                // Neither a matching raw file nor any matching zip entry was found. The error
                // names the game, and the slot is not touched.
                if (banks.isEmpty()) {
                    throw new IOException(getString(R.string.invalid_save_for, InstallService.title(game)));
                }
                // Passes the one or two accepted banks to GameSaves.importSlot. The saves list is
                // redrawn only after this returns without an exception.
                GameSaves.importSlot(GameSaves.savesDir(this, game), profile, slotIndex, banks);
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.save_imported, Toast.LENGTH_SHORT).show();
                    // Switches to and rebuilds the Saves tab so the replaced slot card shows its
                    // new contents.
                    showTab(TAB_SAVES);
                });
            } catch (Exception e) {
                runOnUiThread(() -> showError(getString(R.string.import_failed, e.getMessage())));
            }
        }, "Import save").start();
    }

    /**
     * The Import button always comes first. An empty list adds a note, and each mod gets a card
     * with its name, optional description, Enable/Disable and Delete buttons, and a state line.
     */
    private void buildMods() {
        heading(getString(R.string.tab_mods), getString(R.string.mods_hint));
        Button importButton = smallButton(getString(R.string.import_mod), 0xFF4EE878, v -> pickMod());
        UiKit.margin(this, content, importButton, 12);

        List<ModManager.Mod> mods = ModManager.listMods(this, game);
        if (mods.isEmpty()) {
            TextView none = label(getString(R.string.no_mods), 14, 0xFFA9B8C4, false);
            UiKit.margin(this, content, none, 16);
        }
        for (ModManager.Mod mod : mods) {
            LinearLayout card = UiKit.column(this);
            card.setBackground(UiKit.shape(this, 0xFF1B2833, 16));
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            card.addView(label(mod.name, 15, 0xFFF1F5EE, true));
            if (!mod.description.isEmpty()) {
                UiKit.margin(this, card, label(mod.description, 13, 0xFFA9B8C4, false), 4);
            }
            LinearLayout actions = new LinearLayout(this);
            // The label shows the action that fits the current state. An enabled mod shows Disable
            // in orange; a disabled one shows Enable in green.
            Button toggle = smallButton(getString(mod.enabled ? R.string.disable : R.string.enable),
                    mod.enabled ? 0xFFFF9A80 : 0xFF4EE878, v -> toggleMod(mod));
            actions.addView(toggle);
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            deleteParams.leftMargin = dp(10);
            Button deleteButton = smallButton(getString(R.string.delete),
                    0xFFA9B8C4, v -> confirmRemoveMod(mod));
            actions.addView(deleteButton, deleteParams);
            UiKit.margin(this, card, actions, 12);
            TextView stateLabel = label(getString(mod.enabled ? R.string.mod_state_enabled : R.string.mod_state_disabled), 12,
                    mod.enabled ? 0xFF4EE878 : 0xFFA9B8C4, true);
            UiKit.margin(this, card, stateLabel, 8);
            UiKit.margin(this, content, card, 12);
        }
    }

    /**
     * mod is the snapshot taken when the list was built, so !mod.enabled is the new state. The
     * toast reads the old value: a mod that was enabled is reported as now disabled. Rebuilding
     * the Mods tab afterwards reloads the real state from ModManager.listMods.
     */
    private void toggleMod(ModManager.Mod mod) {
        new Thread(() -> {
            try {
                ModManager.setEnabled(this, game, mod.id, !mod.enabled);
                runOnUiThread(() -> {
                    Toast.makeText(this,
                            getString(mod.enabled ? R.string.mod_now_disabled : R.string.mod_now_enabled, mod.name),
                            Toast.LENGTH_SHORT).show();
                    showTab(TAB_MODS);
                });
            } catch (Exception e) {
                runOnUiThread(() -> showError(getString(R.string.apply_failed, e.getMessage())));
            }
        }, "Toggle mod").start();
    }

    /**
     * An enabled mod gets its own warning text. Deletion runs on a background thread only after
     * confirmation, and the Mods tab is rebuilt when it succeeds.
     */
    private void confirmRemoveMod(ModManager.Mod mod) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_mod_title, mod.name))
                .setMessage(mod.enabled ? R.string.delete_mod_enabled_body : R.string.delete_mod_body)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (d, w) -> new Thread(() -> {
                    try {
                        ModManager.deletePackage(this, game, mod.id);
                        runOnUiThread(() -> showTab(TAB_MODS));
                    } catch (Exception e) {
                        runOnUiThread(() -> showError(
                                getString(R.string.delete_failed, e.getMessage())));
                    }
                }, "Delete mod").start())
                .show();
    }

    /**
     * Same picker as the save import, but with the IMPORT_MOD code. It does not use pendingSlot,
     * because onActivityResult handles mod results before reading it.
     */
    private void pickMod() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(i, IMPORT_MOD); }
        catch (ActivityNotFoundException e) { showError(getString(R.string.no_file_picker)); }
    }

    // ---- Controls (touch layer) -----------------------------------------

    private void buildControls() {
        // The touch mode is one setting for all games, stored as "auto", "always" or "never" with
        // "auto" as the default. The filled dot marks the card whose value matches the stored one.
        // Tapping a card stores its value and rebuilds the tab to move the dot.
        heading(getString(R.string.controls_title), getString(R.string.controls_hint));
        SharedPreferences prefs =
                getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String current = prefs.getString(TOUCH_MODE, "auto");
        String[][] options = {
                {"auto", getString(R.string.touch_auto), getString(R.string.touch_auto_desc)},
                {"always", getString(R.string.touch_always), getString(R.string.touch_always_desc)},
                {"never", getString(R.string.touch_never), getString(R.string.touch_never_desc)},
        };
        for (String[] o : options) {
            boolean active = o[0].equals(current);
            LinearLayout card = UiKit.column(this);
            card.setBackground(
                    UiKit.shape(this, active ? 0x294EE878 : 0xFF1B2833, 16));
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            card.addView(label((active ? "\u25cf  " : "\u25cb  ") + o[1], 15,
                    active ? 0xFF4EE878 : 0xFFF1F5EE, true));
            UiKit.margin(this, card, label(o[2], 13, 0xFFA9B8C4, false), 4);
            Gamepad.focusable(card, 16);
            card.setOnClickListener(v -> {
                prefs.edit().putString(TOUCH_MODE, o[0]).apply();
                showTab(TAB_CONTROLS);
            });
            UiKit.margin(this, content, card, 12);
        }

        // hidden is read once while building. The click stores its inverse and then rebuilds the
        // tab, so the next click reads the updated value.
        subheading(getString(R.string.overlay_title), null);
        boolean hidden = hideTouchButtons(this, game);
        choiceCard(getString(R.string.hide_touch_buttons), getString(R.string.hide_touch_buttons_desc), hidden, true,
                () -> { prefs.edit().putBoolean("hideTouchButtons_" + game, !hidden).apply(); showTab(TAB_CONTROLS); });
    }

    // ---- Graphics -------------------------------------------------------

    private void buildGraphics() {
        // Resolutions are computed from the real display size, with the long side as width, so the
        // labels read the same in either orientation.
        heading(getString(R.string.tab_graphics), getString(R.string.graphics_hint));
        SharedPreferences prefs =
                getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        subheading(getString(R.string.render_scale_title), getString(R.string.render_scale_desc));
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(display);
        int longSide = Math.max(display.widthPixels, display.heightPixels);
        int shortSide = Math.min(display.widthPixels, display.heightPixels);
        int current = renderScale(this, game);
        for (int scale : RENDER_SCALES) {
            // Round down to an even pixel count.
            int w = (longSide * scale / 100) & ~1;
            int h = (shortSide * scale / 100) & ~1;
            choiceCard(
                    getString(scale == 100 ? R.string.render_scale_native : R.string.render_scale_option, scale, w, h),
                    null, scale == current, true,
                    () -> { prefs.edit().putInt("renderScale_" + game, scale).apply();
                        showTab(TAB_GRAPHICS); });
        }

        subheading(getString(R.string.other_title), null);
        boolean enabled = showFps(this, game);
        choiceCard(getString(R.string.show_fps), getString(R.string.show_fps_desc), enabled, true,
                () -> { prefs.edit().putBoolean("showFps_" + game, !enabled).apply(); showTab(TAB_GRAPHICS); });
        // When the device does not support sustained performance, the card is shown off and
        // disabled whatever the stored value. on also decides what a click stores, so a click
        // always flips what is shown.
        boolean supported = getSystemService(PowerManager.class).isSustainedPerformanceModeSupported();
        boolean on = supported && sustainedPerformance(this, game);
        choiceCard(getString(R.string.sustained), getString(supported ? R.string.sustained_desc : R.string.sustained_unsupported), on, supported,
                () -> { prefs.edit().putBoolean("sustained_" + game, !on).apply(); showTab(TAB_GRAPHICS); });
    }

    /**
     * Builds one card for a choice group or toggle. selected fills in the dot and tints the card
     * green. A disabled card is drawn at half opacity and gets no focus and no click handler.
     * Every card is appended to content with a 10dp top margin.
     */
    private void choiceCard(String title, String desc, boolean selected,
                            boolean enabled, Runnable select) {
        LinearLayout card = UiKit.column(this);
        card.setBackground(UiKit.shape(this,
                selected ? 0x294EE878 : 0xFF1B2833, 16));
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.addView(label((selected ? "\u25cf  " : "\u25cb  ") + title, 15,
                selected ? 0xFF4EE878 : 0xFFF1F5EE, true));
        if (desc != null)
            UiKit.margin(this, card, label(desc, 13, 0xFFA9B8C4, false), 4);
        if (enabled) {
            Gamepad.focusable(card, 16);
            card.setOnClickListener(v -> select.run());
        } else {
            card.setAlpha(0.5f);
        }
        UiKit.margin(this, content, card, 10);
    }

    /**
     * The 22dp top margin separates groups within a tab. desc is optional and, when given, sits
     * 2dp under the title.
     */
    private void subheading(String title, String desc) {
        TextView t = label(title, 16, 0xFFF1F5EE, true);
        UiKit.margin(this, content, t, 22);
        if (desc != null)
            UiKit.margin(this, content, label(desc, 13, 0xFFA9B8C4, false), 2);
    }

    // ---- Remove ---------------------------------------------------------

    private void buildRemove() {
        // Removal is refused while LauncherStore.installing reports work in progress. Otherwise a
        // REMOVE action for this game is sent to InstallService, and the screen closes straight
        // away.
        String title = InstallService.title(game);
        heading(getString(R.string.remove_title), getString(R.string.remove_hint, title));
        Button remove = smallButton(getString(R.string.remove_button, title), 0xFFFF9A80, v ->
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.remove_confirm_title, title))
                        .setMessage(R.string.remove_confirm_body)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.remove, (d, w) -> {
                            if (LauncherStore.installing(this)) {
                                showError(getString(R.string.wait_for_preparation));
                                return;
                            }
                            // Removal runs in the foreground service, so it
                            // outlives this screen.
                            startForegroundService(new Intent(this, InstallService.class)
                                    .setAction(InstallService.REMOVE)
                                    .putExtra("game", game));
                            Toast.makeText(this,
                                    getString(R.string.removing_game, title),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        })
                        .show());
        UiKit.margin(this, content, remove, 16);
    }

    // ---- Shared ---------------------------------------------------------

    private void heading(String title, String desc) {
        // Unlike subheading, the description is always added, and every caller here passes one.
        TextView tv = label(title, 22, 0xFFF1F5EE, true);
        tv.setTypeface(Typeface.create("sans-serif-condensed",
                Typeface.BOLD));
        content.addView(tv);
        UiKit.margin(this, content, label(desc, 13, 0xFFA9B8C4, false), 4);
    }

    /**
     * The background that UiKit.button sets is replaced with a pill shape, and the click handler
     * is attached before Gamepad.focusable gets the button.
     */
    private Button smallButton(String text, int color, View.OnClickListener click) {
        Button b = UiKit.button(this, text, 0x1FFFFFFF, color);
        b.setBackground(UiKit.shape(this, 0x1FFFFFFF, 99));
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setPadding(dp(16), dp(8), dp(16), dp(8));
        b.setOnClickListener(click);
        return Gamepad.focusable(b, 99);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == IMPORT_MOD) {
            // Mod import runs on its own thread. The try-with-resources closes the stream after
            // ModManager.importPackage returns, and the Mods tab is rebuilt to list the new
            // package.
            new Thread(() -> {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new IOException(getString(R.string.cannot_open_file));
                    ModManager.Mod mod = ModManager.importPackage(this, game, in);
                    runOnUiThread(() -> { Toast.makeText(this, getString(R.string.mod_imported, mod.name),
                            Toast.LENGTH_SHORT).show(); showTab(TAB_MODS); });
                } catch (Exception e) {
                    runOnUiThread(() -> showError(getString(R.string.import_failed, e.getMessage())));
                }
            }, "Import mod").start();
            return;
        }
        // The slot is copied and cleared before dispatching, so a repeated result cannot reuse it.
        // A code other than EXPORT_SLOT or IMPORT_SLOT just drops it.
        int slot = pendingSlot;
        if (slot < 0) return;
        pendingSlot = -1;
        if (request == EXPORT_SLOT) doExport(uri, slot);
        else if (request == IMPORT_SLOT) doImport(uri, slot);
    }

    /**
     * Every error dialog on this screen is titled with the game's title and has a single OK
     * button.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(InstallService.title(game))
                .setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) UiKit.immersive(this);
    }
}
