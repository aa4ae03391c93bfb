package com.vellevo.jak1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small helpers every screen uses to build its views in code. */
final class UiKit {
    /** Edge bits for clearOfCutout. */
    static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8;

    private UiKit() {}

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static TextView label(Context context, String text, int sp, int color, boolean bold) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(sp);
        label.setTextColor(color);
        if (bold) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return label;
    }

    static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /** Adds the child across the parent's width, {@code topDp} below the previous one. */
    static void margin(Context context, ViewGroup parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, topDp);
        parent.addView(child, params);
    }

    static GradientDrawable shape(Context context, int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }

    static Button button(Context context, String text, int background, int textColor) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(textColor);
        button.setBackground(shape(context, background, 16));
        return button;
    }

    /** Hides the system bars; a swipe shows them for a moment. */
    static void immersive(Activity activity) {
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        if (controller == null) return;
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
    }

    /**
     * Adds the display cutout and system bar insets to the view's current padding on the edges
     * in {@code edges} (LEFT, TOP, RIGHT, BOTTOM).
     */
    static void clearOfCutout(View view, int edges) {
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets clear = insets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.displayCutout() | WindowInsets.Type.systemBars());
            v.setPadding(left + ((edges & LEFT) != 0 ? clear.left : 0),
                    top + ((edges & TOP) != 0 ? clear.top : 0),
                    right + ((edges & RIGHT) != 0 ? clear.right : 0),
                    bottom + ((edges & BOTTOM) != 0 ? clear.bottom : 0));
            return insets;
        });
        view.requestApplyInsets();
    }

    /** The level's name in the app's language, for a save's 1-based level index. */
    static String levelName(Context context, String game, int save) {
        int level = GameSaves.jak1Level(game, save);
        if (level >= 0) return context.getResources().getStringArray(R.array.jak1_levels)[level];
        return save > 0 ? context.getString(R.string.level_number, save)
                : context.getString(R.string.new_game);
    }
}
