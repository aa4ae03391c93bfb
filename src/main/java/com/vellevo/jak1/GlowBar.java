package com.vellevo.jak1;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A lightweight animated progress bar: a dark track and green fill, plus a
 * soft highlight sweeping across the fill so determinate bars feel alive even
 * between progress ticks. Indeterminate bars get a gold segment drifting along
 * the track instead.
 */
final class GlowBar extends View {
    private final boolean indeterminate;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Fraction 0..1 currently drawn. It lags the target while fillAnim runs.
     */
    private float shown;
    /**
     * Loop position 0..1, driving both the sweep and the indeterminate segment.
     */
    private float phase;
    private ValueAnimator fillAnim;
    private ValueAnimator loop;

    GlowBar(Context ctx, boolean indeterminate) {
        super(ctx);
        this.indeterminate = indeterminate;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        track.setColor(indeterminate ? 0x2EE2B25A : 0x1AFFFFFF);
        fill.setColor(indeterminate ? 0xFFE2B25A : 0xFF4EE878);
    }

    /** Ease the fill to `percent` (0-100) and keep sweeping. */
    void setProgress(int percent) {
        // Out-of-range input is clamped. For example, 150 gives 1.0 and -5 gives 0.
        float target = Math.max(0, Math.min(100, percent)) / 100f;
        if (fillAnim != null) fillAnim.cancel();
        // Starts from the drawn value rather than the last target, so an interrupted ease
        // continues without a jump.
        fillAnim = ValueAnimator.ofFloat(shown, target).setDuration(500);
        fillAnim.setInterpolator(Motion.OUT);
        fillAnim.addUpdateListener(a -> {
            shown = (float) a.getAnimatedValue();
            invalidate();
        });
        fillAnim.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh loop is created on every attach and cancelled on detach, so nothing animates
        // while off-window.
        loop = ValueAnimator.ofFloat(0f, 1f).setDuration(indeterminate ? 1300 : 1600);
        loop.setRepeatCount(ValueAnimator.INFINITE);
        loop.setInterpolator(indeterminate ? Motion.OUT : new LinearInterpolator());
        loop.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        loop.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (loop != null) loop.cancel();
        if (fillAnim != null) fillAnim.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of half the height gives fully rounded ends.
        float w = getWidth(), h = getHeight(), r = h / 2f;
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, track);
        if (indeterminate) {
            float seg = w * 0.3f;
            // The segment travels from fully off the left to fully off the right. For example,
            // with w=100 and seg=30, left goes from -30 at phase 0 to 100 at phase 1.
            float left = -seg + (w + seg) * phase;
            // The segment is clipped to the track. At the extremes its width is zero and nothing
            // is drawn.
            rect.set(Math.max(0, left), 0, Math.min(w, left + seg), h);
            if (rect.width() > 0) canvas.drawRoundRect(rect, r, r, fill);
            return;
        }
        float fillW = w * shown;
        if (fillW <= 0) return;
        rect.set(0, 0, fillW, h);
        canvas.drawRoundRect(rect, r, r, fill);
        // Soft sweep across the filled portion, clipped to the bar's rounded
        // shape; anchored at the left end of the fill.
        float sw = Math.max(h * 6f, fillW * 0.35f);
        float sx = -sw + (fillW + sw) * phase;
        shine.setShader(new LinearGradient(sx, 0, sx + sw, 0,
                new int[]{0x00FFFFFF, 0x73FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        canvas.save();
        // The clip keeps the gradient inside the filled part.
        canvas.clipRect(0, 0, fillW, h);
        canvas.drawRoundRect(rect, r, r, shine);
        canvas.restore();
    }
}
