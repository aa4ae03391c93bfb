/*
 * Builds a full-screen pause overlay: a dimming scrim that closes on tap, and a centred panel with
 * a title header, a warning line, two choice buttons and, when one is supplied, a gamepad hint
 * bar. open() and close() flip the open flag at once, tell the listener, and animate the scrim,
 * panel and buttons. The buttons take no system focus, so the selected field alone tracks which
 * one is highlighted. handleKey() moves that selection, confirms it through performClick(), and
 * closes on back keys, which makes touch and key input run the same click handlers.
 */
package com.vellevo.jak1;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * In-game pause panel: Keep playing (resume) or leave, with touch buttons and
 * gamepad/keyboard navigation.
 */
final class GameMenuView extends FrameLayout {
    /** Notified when the menu opens or closes. */
    interface Listener {
        void onMenuShown(boolean open);
    }

    private final View scrim;
    private final LinearLayout panel;
    private final Button keep;
    private final Button leave;
    private final Runnable onLeave;
    private final Listener listener;
    /**
     * Index of the highlighted choice, 0 for Keep playing and 1 for leave; select() restyles from
     * it and confirm keys click the matching button.
     */
    private int selected;
    /**
     * Changes at once, before any animation ends, so it guards against double open/close and
     * against a leave click while the panel is fading out.
     */
    private boolean open;

    /**
     * The leave button shows titleBackToHome and runs onLeave; the listener hears every open and
     * close.
     */
    GameMenuView(Activity activity, String game, String titleBackToHome, Runnable onLeave,
            Listener listener) {
        super(activity);
        this.onLeave = onLeave;
        this.listener = listener;

        // Hidden until open() makes it visible.
        setVisibility(GONE);
        setClipChildren(false);

        // Scrim dims the activity and closes on outside tap.
        scrim = new View(activity);
        scrim.setBackgroundColor(0x9E060A0E);
        scrim.setOnClickListener(v -> close());
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        panel = UiKit.column(activity);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xFF213241, 0xFF16222C });
        background.setCornerRadius(dp(24));
        background.setStroke(dp(1), 0x59E2B25A);
        panel.setBackground(background);
        panel.setElevation(dp(24));
        panel.setPadding(dp(24), dp(22), dp(24), dp(18));
        panel.setClickable(true); // taps inside the panel don't reach the scrim

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(new OrbView(activity, OrbView.Mode.STATIC), new LinearLayout.LayoutParams(dp(52), dp(52)));
        LinearLayout titles = UiKit.column(activity);
        TextView title = UiKit.label(activity, game, 22, 0xFFF1F5EE, true);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        titles.addView(title);
        TextView powered = UiKit.label(activity, "PRECURSOR · POWERED BY OPENGOAL", 11, 0xFFA9B8C4, false);
        powered.setLetterSpacing(0.08f);
        titles.addView(powered);
        LinearLayout.LayoutParams textColumn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textColumn.leftMargin = dp(14);
        header.addView(titles, textColumn);
        panel.addView(header);

        TextView warning = UiKit.label(activity, activity.getString(R.string.menu_warning), 14, 0xFFA9B8C4, false);
        LinearLayout.LayoutParams warningParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        warningParams.topMargin = dp(14);
        panel.addView(warning, warningParams);

        keep = choice(activity, activity.getString(R.string.keep_playing), true);
        keep.setOnClickListener(v -> close());
        leave = choice(activity, titleBackToHome, false);
        leave.setOnClickListener(v -> {
            // During the close animation the button is still on screen, so this check stops a late
            // tap from leaving after the menu has closed.
            if (open) {
                this.onLeave.run();
            }
        });
        panel.addView(keep, choiceParams(16));
        panel.addView(leave, choiceParams(10));

        View hints = Gamepad.hintBar(activity, Gamepad.Action.CONFIRM, activity.getString(R.string.choose),
                Gamepad.Action.BACK, activity.getString(R.string.keep_playing));
        // A null hint bar just leaves that row out.
        if (hints != null) {
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            hintParams.topMargin = dp(14);
            panel.addView(hints, hintParams);
        }

        // The panel is 46% of the screen width, capped at 440dp. For example, a 2400 px wide
        // screen at density 3 gives min(1320, 1104) = 1104 px.
        int panelWidth = Math.min(dp(440), Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.46f));
        addView(panel, new LayoutParams(panelWidth, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Buttons get their backgrounds only through style(), so this initial selection is what
        // first paints them.
        select(0);
    }

    boolean isOpen() {
        return open;
    }

    /**
     * A second call while open does nothing. Each real open resets the highlight to Keep playing
     * and tells the listener before the animations start.
     */
    void open() {
        if (open) {
            return;
        }
        open = true;
        listener.onMenuShown(true);
        select(0);
        setVisibility(VISIBLE);
        scrim.setAlpha(0f);
        scrim.animate().alpha(1f).setDuration(180L).setStartDelay(0L).setInterpolator(Motion.OUT)
                .withEndAction(null).start();
        panel.setAlpha(0f);
        panel.setTranslationY(dp(24));
        panel.setScaleX(0.96f);
        panel.setScaleY(0.96f);
        panel.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                .setDuration(260L).setStartDelay(0L).setInterpolator(Motion.OUT).withEndAction(null).start();
        // Staggered entry: Keep playing starts after 60 ms and leave after 100 ms, each fading and
        // sliding up 8dp over 240 ms.
        int index = 0;
        for (Button item : new Button[] { keep, leave }) {
            item.setAlpha(0f);
            item.setTranslationY(dp(8));
            item.animate().alpha(1f).translationY(0f).setDuration(240).setStartDelay(60 + index * 40)
                    .setInterpolator(Motion.OUT).start();
            index++;
        }
    }

    /**
     * Clears open and tells the listener at once; the view stays VISIBLE until the 160 ms fade
     * ends.
     */
    void close() {
        if (!open) {
            return;
        }
        open = false;
        scrim.animate().alpha(0f).setDuration(160).setStartDelay(0L).setInterpolator(Motion.IN).start();
        panel.animate().alpha(0f).translationY(dp(16)).scaleX(0.96f).scaleY(0.96f)
                .setDuration(160).setStartDelay(0L).setInterpolator(Motion.IN)
                .withEndAction(() -> {
                    // If open() ran again during the fade, the flag is true and the view is not
                    // hidden under the reopened menu.
                    if (!open) {
                        setVisibility(GONE);
                    }
                })
                .start();
        listener.onMenuShown(false);
    }

    /**
     * Returns true for every key except the three volume keys, so the caller can pass volume
     * through and treat everything else as owned by the menu. Back and confirm act on key release,
     * and up/down act on key press, so each key-repeat down event moves the highlight again.
     */
    boolean handleKey(KeyEvent event) {
        int key = event.getKeyCode();
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        switch (key) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                if (up) {
                    close();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return false;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!up) {
                    // With only two choices, up and down both toggle between 0 and 1.
                    select(selected == 0 ? 1 : 0);
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Goes through performClick() so the key path runs the same guarded listeners as a
                // tap.
                if (up) {
                    (selected == 0 ? keep : leave).performClick();
                }
                return true;
            default:
                return true; // swallow everything else while the menu owns input
        }
    }

    private void select(int index) {
        selected = index;
        style(keep, true, selected == 0);
        style(leave, false, selected == 1);
    }

    /**
     * Non-focusable so system focus navigation never competes with the manual selected highlight.
     */
    private Button choice(Activity activity, String text, boolean primary) {
        Button button = UiKit.button(activity, text, 0, primary ? 0xFF0B1116 : 0xFFF1F5EE);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextSize(16);
        button.setFocusable(false);
        button.setMinHeight(dp(52));
        return Motion.pressable(button);
    }

    /**
     * Builds a new drawable on every call. Only the selected item gets the 2dp white stroke, and
     * the primary button keeps dark text in both states.
     */
    private void style(Button button, boolean primary, boolean selectedItem) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(16));
        background.setColor(primary ? (selectedItem ? 0xFF4EE878 : 0xFF2E8F4D)
                : (selectedItem ? 0x29FFFFFF : 0x14FFFFFF));
        if (selectedItem) {
            background.setStroke(dp(2), 0xFFFFFFFF);
        }
        button.setBackground(background);
        button.setTextColor(primary ? 0xFF0B1116 : 0xFFF1F5EE);
    }

    private LinearLayout.LayoutParams choiceParams(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topMargin);
        return params;
    }

    /**
     * Converts dp to pixels with rounding; for example, 24dp at density 2.75 is 66 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
