package com.vellevo.jak1;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Gamepad/TV support: detect a controller, name its buttons for the device in
 * hand (Xbox / PlayStation / Switch), and give Views a D-pad-focusable look.
 *
 * Focus movement itself is left to Android's D-pad navigation. All we add is
 * (a) a visible focus ring and (b) an on-screen hint naming the buttons.
 */
final class Gamepad {

    /** In-game action a button maps to. */
    enum Action { NONE, CONFIRM, BACK, OPTIONS, ADD, PREV, NEXT, START, SELECT }

    /** Which family of face buttons is attached. */
    enum Style { XBOX, PLAYSTATION, NINTENDO }

    private Gamepad() {}

    /** Translate a raw key event to the in-game action it represents. */
    static Action action(KeyEvent e) {
        // Only face, shoulder, Start and Select keys map to actions. D-pad keys fall through to
        // NONE, so Android's own focus navigation still handles them.
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A: return Action.CONFIRM;
            case KeyEvent.KEYCODE_BUTTON_B: return Action.BACK;
            case KeyEvent.KEYCODE_BUTTON_X: return Action.OPTIONS;
            case KeyEvent.KEYCODE_BUTTON_Y: return Action.ADD;
            case KeyEvent.KEYCODE_BUTTON_L1: return Action.PREV;
            case KeyEvent.KEYCODE_BUTTON_R1: return Action.NEXT;
            case KeyEvent.KEYCODE_BUTTON_START: return Action.START;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return Action.SELECT;
            default: return Action.NONE;
        }
    }

    /** The currently attached game controller, or null if none. */
    static InputDevice connected() {
        // Returns the first matching device in device-id order, so with several controllers the
        // hints follow whichever is listed first. Virtual devices are skipped.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            int src = d.getSources();
            // The whole source constant is compared, not just any overlapping bit. SOURCE_GAMEPAD
            // shares its class bit with keyboards, so a plain non-zero test would also match a
            // keyboard.
            if ((src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                return d;
            }
        }
        return null;
    }

    /**
     * Only these two vendor IDs get their own labels. Any other vendor, and a null device, falls
     * back to Xbox names.
     */
    static Style style(InputDevice d) {
        if (d == null) return Style.XBOX;
        switch (d.getVendorId()) {
            case 0x054C: return Style.PLAYSTATION;
            case 0x057E: return Style.NINTENDO;
            default: return Style.XBOX;
        }
    }

    /**
     * The Nintendo letters swap A/B and X/Y relative to Xbox, so the same action shows a different
     * letter. NONE yields an empty chip.
     */
    private static String glyph(Style s, Action a) {
        switch (a) {
            case CONFIRM:
                return s == Style.PLAYSTATION ? "✕" : s == Style.NINTENDO ? "B" : "A";
            case BACK:
                return s == Style.PLAYSTATION ? "○" : s == Style.NINTENDO ? "A" : "B";
            case OPTIONS:
                return s == Style.PLAYSTATION ? "□" : s == Style.NINTENDO ? "Y" : "X";
            case ADD:
                return s == Style.PLAYSTATION ? "△" : s == Style.NINTENDO ? "X" : "Y";
            case PREV:
                return s == Style.PLAYSTATION ? "L1" : s == Style.NINTENDO ? "L" : "LB";
            case NEXT:
                return s == Style.PLAYSTATION ? "R1" : s == Style.NINTENDO ? "R" : "RB";
            case START:
                return s == Style.PLAYSTATION ? "OPT" : s == Style.NINTENDO ? "+" : "☰";
            case SELECT:
                return s == Style.PLAYSTATION ? "SHARE" : s == Style.NINTENDO ? "−" : "⧉";
            default:
                return "";
        }
    }

    /**
     * Only the four face actions get distinct colours. Shoulder, Start and Select share one
     * neutral grey.
     */
    private static int glyphColor(Action a) {
        switch (a) {
            case CONFIRM: return 0xFF6FDC8C;
            case BACK: return 0xFFFF7B6B;
            case OPTIONS: return 0xFF6AA8FF;
            case ADD: return 0xFFFFD36B;
            default: return 0xFFC6D2DA;
        }
    }

    /**
     * A small row of glyph chips naming the attached controller's buttons for
     * the given (action, label) pairs, e.g. (CONFIRM, "accept"). Not added to the
     * accessibility tree. Returns null when nothing is connected.
     */
    static View hintBar(Context ctx, Object... pairs) {
        InputDevice d = connected();
        if (d == null) return null;
        Style s = style(d);
        // Pixels per dp. For example, at density 3.0 the 22dp chip height is 66px.
        float dp = ctx.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Pairs are read two at a time, and an odd trailing element is ignored. A wrong type
        // throws ClassCastException, and a null label fails at isEmpty().
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Action a = (Action) pairs[i];
            String label = (String) pairs[i + 1];
            TextView chip = new TextView(ctx);
            chip.setText(glyph(s, a));
            chip.setTextSize(11);
            chip.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            chip.setTextColor(0xFF0B1116);
            chip.setGravity(Gravity.CENTER);
            GradientDrawable chipBackground = new GradientDrawable();
            chipBackground.setColor(glyphColor(a));
            // Face-button chips are circles. The 99dp radius far exceeds half the 22dp height, and
            // GradientDrawable clamps it to a full half-round end.
            boolean round = (a == Action.CONFIRM || a == Action.BACK || a == Action.OPTIONS || a == Action.ADD);
            chipBackground.setCornerRadius(round ? 99 * dp : 5 * dp);
            chip.setBackground(chipBackground);
            // The minimum width equals the 22dp height, so a one-glyph face chip stays round. Text
            // chips such as "SHARE" grow wider, with 6dp side padding.
            chip.setMinWidth(Math.round(22 * dp));
            chip.setPadding(round ? 0 : Math.round(6 * dp), 0,
                    round ? 0 : Math.round(6 * dp), 0);
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(22 * dp));
            // Only the first chip sits flush. Each later action group is pushed 16dp away from the
            // previous one.
            lp.leftMargin = Math.round((i == 0 ? 0 : 16) * dp);
            row.addView(chip, lp);
            // An empty label shows the chip alone, without a trailing text view.
            if (!label.isEmpty()) {
                TextView caption = new TextView(ctx);
                caption.setText(label);
                caption.setTextSize(13);
                caption.setTextColor(0xFFA9B8C4);
                LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                captionParams.leftMargin = Math.round(6 * dp);
                row.addView(caption, captionParams);
            }
        }
        return row;
    }

    /**
     * Make a View D-pad-focusable with a visible focus ring, and (for custom
     * widgets that are not Buttons) gently scale up on focus. Buttons get a
     * white ring, everything else a green one.
     */
    static <T extends View> T focusable(T v, float radiusDp) {
        float dp = v.getResources().getDisplayMetrics().density;
        v.setFocusable(true);
        // Clickable as well, so a D-pad centre or Enter press on the view is delivered as a click.
        v.setClickable(true);
        // Suppress the default highlight so the ring below doesn't double up.
        v.setDefaultFocusHighlightEnabled(false);
        GradientDrawable ring = new GradientDrawable();
        // Transparent fill, so only the 3dp stroke covers the view's content.
        ring.setColor(0x00000000);
        ring.setCornerRadius(radiusDp * dp);
        ring.setStroke(Math.round(3 * dp), v instanceof Button ? 0xFFFFFFFF : 0xFF4EE878);
        StateListDrawable sl = new StateListDrawable();
        // StateListDrawable picks the first matching state. The focused entry must come before the
        // empty catch-all, or the ring would never show.
        sl.addState(new int[]{android.R.attr.state_focused}, ring);
        sl.addState(new int[]{}, new GradientDrawable());
        // Drawn as foreground, so the ring overlays the content and leaves the view's own
        // background in place.
        v.setForeground(sl);
        // Scale up on focus for custom (non-Button) focusable controls.
        final boolean popup = !(v instanceof Button);
        // Any listener set before this call keeps running. A plain setOnFocusChangeListener
        // afterwards would drop the scaling, so use alsoOnFocus instead.
        final View.OnFocusChangeListener prev = v.getOnFocusChangeListener();
        v.setOnFocusChangeListener((view, hasFocus) -> {
            if (popup) {
                // Grows by 5% over 120ms. The animation runs from the current scale, so quick
                // focus changes don't jump.
                view.animate().scaleX(hasFocus ? 1.05f : 1f)
                        .scaleY(hasFocus ? 1.05f : 1f).setDuration(120).start();
            }
            if (prev != null) prev.onFocusChange(view, hasFocus);
        });
        return v;
    }

    /** Append a focus listener without clobbering an existing one. */
    static void alsoOnFocus(View v, View.OnFocusChangeListener extra) {
        // The existing listener runs first and the extra one second.
        final View.OnFocusChangeListener prev = v.getOnFocusChangeListener();
        v.setOnFocusChangeListener((view, hasFocus) -> {
            if (prev != null) prev.onFocusChange(view, hasFocus);
            extra.onFocusChange(view, hasFocus);
        });
    }
}
