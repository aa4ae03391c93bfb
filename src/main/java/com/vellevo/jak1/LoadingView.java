/*
 * Shows a full-screen overlay while a game starts. Once attached, a self-rescheduling check polls
 * the supplied frame counter every 150 ms. After 20 rendered frames the view fades out over 350 ms
 * and removes itself from its parent. If 20 seconds pass first, the status text swaps once to a
 * slow-loading message. Detaching cancels the pending check.
 */
package com.vellevo.jak1;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.LongSupplier;

/**
 * Fullscreen loading screen shown while the game starts. It fades away once enough game frames
 * have been rendered and switches its status text when loading takes long.
 */
final class LoadingView extends FrameLayout {
    /** Rendered game frames after which the screen fades away. */
    private static final long FRAMES_TO_SHOW = 20;
    /** Delay before the status switches to the slow-loading message. */
    private static final long SLOW_MS = 20_000;

    /**
     * Taken at construction, not at attach, so the slow-loading timer counts from when the view
     * was created. elapsedRealtime keeps counting while the device sleeps.
     */
    private final long started = SystemClock.elapsedRealtime();
    /**
     * Read on the thread that runs this view's posted callbacks, once per check.
     */
    private final LongSupplier gameFrames;
    private final TextView status;
    /**
     * Ensures the slow-loading text swap happens only once.
     */
    private boolean slowShown;
    /**
     * Set once the fade-out starts; checks that run afterwards return immediately.
     */
    private boolean leaving;

    LoadingView(Activity host, String gameName, LongSupplier gameFrames) {
        super(host);
        this.gameFrames = gameFrames;
        setClickable(true); // swallow taps while the loading screen is shown
        GradientDrawable bg = new GradientDrawable();
        bg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        bg.setColors(new int[]{0xFF14222C, 0xFF070B0F});
        // The radius is 55% of the screen width, for example 594 px on a 1080 px wide display.
        bg.setGradientRadius(host.getResources().getDisplayMetrics().widthPixels * 0.55f);
        setBackground(bg);

        LinearLayout center = UiKit.column(host);
        center.setGravity(Gravity.CENTER_HORIZONTAL);

        final int badge = dp(150);
        OrbView orb = new OrbView(host, OrbView.Mode.LOADING);
        center.addView(orb, new LinearLayout.LayoutParams(badge, badge));
        // The orb starts invisible at 60% scale and grows to full size over 600 ms.
        orb.setAlpha(0f);
        orb.setScaleX(0.6f);
        orb.setScaleY(0.6f);
        orb.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(600).setInterpolator(Motion.OUT).start();

        TextView title = UiKit.label(host, gameName, 30, 0xFFF1F5EE, true);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.topMargin = dp(18);
        center.addView(title, tp);

        GlowBar fill = new GlowBar(host, true);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(dp(220), dp(4));
        fp.topMargin = dp(16);
        center.addView(fill, fp);

        status = UiKit.label(host, host.getString(R.string.loading_engine), 13, 0xFFA9B8C4, false);
        status.setTypeface(Typeface.MONOSPACE);
        status.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.topMargin = dp(14);
        center.addView(status, sp);

        addView(center, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView credit = UiKit.label(host, host.getString(R.string.loading_credit),
                11, 0x99A9B8C4, false);
        LayoutParams cp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cp.bottomMargin = dp(18);
        addView(credit, cp);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posting starts the polling chain after attachment; each run then reposts itself.
        post(check);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this the check would keep rescheduling itself after the view leaves the window.
        removeCallbacks(check);
        super.onDetachedFromWindow();
    }

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (leaving) return;
            // When the counter reaches 20 the view leaves; the runnable does not repost after
            // that.
            if (gameFrames.getAsLong() >= FRAMES_TO_SHOW) {
                leave();
                return;
            }
            long elapsed = SystemClock.elapsedRealtime() - started;
            if (!slowShown && elapsed > SLOW_MS) {
                slowShown = true;
                // The text is changed at the end of the 200 ms fade-out, while it is invisible,
                // then faded back in.
                status.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                    status.setText(R.string.loading_slow);
                    status.animate().alpha(1f).setDuration(200).start();
                }).start();
            }
            // At 150 ms intervals, about 133 checks pass before the 20-second slow message.
            postDelayed(this, 150);
        }
    };

    private void leave() {
        leaving = true;
        animate().alpha(0f).setDuration(350).withEndAction(() -> {
            // Removing the view from its parent triggers onDetachedFromWindow, which cancels any
            // pending check.
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        }).start();
    }

    private int dp(int v) {
        // Converts dp to pixels with rounding; for example 150 dp at density 2.75 gives 413 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
