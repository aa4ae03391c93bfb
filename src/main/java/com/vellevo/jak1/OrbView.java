/*
 * Draws an animated brass ring with four triangular notches and a teal core inside a 76-unit
 * square, scaled to fit the smaller side of the view. The constructor's mode fixes the starting
 * lit state through applyModeState. Attaching to a window starts that mode's looping and intro
 * animators, and detaching cancels them. setProgress and setStagesDone animate the progress,
 * tipLit and coreLit fields, and every animator listener invalidates the view so that onDraw
 * repaints from those shared fields. onDraw reads assemble to stagger the intro of the ring, the
 * notches and the core.
 */
package com.vellevo.jak1;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Vector orb drawn in a 76-unit design space, with four quadrant notches
 * (one per stage) and a gem core.
 */
final class OrbView extends View {

  /**
   * The mode field is assigned only in the constructor, so an orb never changes mode after it is
   * created.
   */
  enum Mode { STATIC, ASSEMBLE, IDLE, SCAN, PROGRESS, DONE, ERROR, LOADING, MARK }

  private static final int BRASS_A = 0xFFF3CF7A;
  private static final int BRASS_B = 0xFFD39A35;
  private static final int BRASS_C = 0xFF9A6516;
  private static final int MOTES = 14;
  /**
   * Colour of the off paint, drawn under notches that are not fully lit.
   */
  private static final int TIP_OFF = 0xFF4A3A20;

  private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint off = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint mote = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint scan = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path notch = new Path();
  /**
   * Bounds of a radius-25 circle centred on (54, 54) in artwork units, which the 5-unit ring
   * stroke follows.
   */
  private final RectF arc = new RectF(29, 29, 79, 79);

  private Mode mode;
  /**
   * Intro progress from 0 to 1; the value 1 means the ring, notches and core are fully built.
   */
  private float assemble = 1f;
  private float pulse = 0f;
  /**
   * Pulse is in radians and spin is in degrees, both driven by the looping animators.
   */
  private float spin = 0f;
  /**
   * Burst runs from 0 to 1, and onDraw skips the burst entirely once it equals 1.
   */
  private float burst = 1f;
  private float progress = 0f;
  /**
   * coreLit and each tipLit entry blend between unlit (0) and lit (1).
   */
  private float coreLit = 1f;
  private final float[] tipLit = new float[] { 1f, 1f, 1f, 1f };

  private ValueAnimator assembleAnim, pulseAnim, spinAnim, burstAnim,
      progressAnim, coreAnim;
  private final ValueAnimator[] tipAnims = new ValueAnimator[4];

  OrbView(Context context, Mode mode) {
    super(context);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    ring.setStyle(Paint.Style.STROKE);
    ring.setStrokeCap(Paint.Cap.BUTT);
    line.setStyle(Paint.Style.STROKE);
    off.setColor(TIP_OFF);
    shine.setColor(0xB3FFFFFF);
    dim.setColor(0xFF06121A);
    fill.setShader(new LinearGradient(
        22, 22, 86, 86, new int[] { BRASS_A, BRASS_B, BRASS_C },
        new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
    ring.setShader(new LinearGradient(
        29, 29, 79, 79, new int[] { BRASS_A, BRASS_B, BRASS_C },
        new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
    core.setShader(new RadialGradient(
        50, 48, 24, new int[] { 0xFFB9FFF4, 0xFF3FD6CF, 0xFF0F6F78 },
        new float[] { 0f, 0.45f, 1f }, Shader.TileMode.CLAMP));
    // The first two stops have zero alpha, so the sweep stays invisible for 82% of the turn and
    // then rises to alpha 0x73 at its trailing edge.
    scan.setShader(new SweepGradient(
        54, 54, new int[] { 0x7CF3E6, 0x7CF3E6, 0x737CF3E6 },
        new float[] { 0f, 0.82f, 1f }));
    this.mode = mode;
    applyModeState(mode);
  }

  /**
   * IDLE, SCAN and PROGRESS start with every notch and the core unlit so that setStagesDone can
   * light them; every other mode starts fully lit. ASSEMBLE and DONE zero their intro values here
   * so startAnimations plays them.
   */
  private void applyModeState(Mode mode) {
    boolean idle = mode == Mode.IDLE || mode == Mode.SCAN
        || mode == Mode.PROGRESS;
    for (int i = 0; i < 4; i++) {
      tipLit[i] = idle ? 0f : 1f;
    }
    coreLit = idle ? 0f : 1f;
    if (mode == Mode.ASSEMBLE) {
      assemble = 0f;
    }
    if (mode == Mode.DONE) {
      burst = 0f;
    }
    if (mode == Mode.ERROR) {
      // Error overlay: desaturate the whole seal to 35%.
      ColorMatrix saturation = new ColorMatrix();
      saturation.setSaturation(0.35f);
      Paint grey = new Paint();
      grey.setColorFilter(new ColorMatrixColorFilter(saturation));
      // A hardware layer with this paint applies the desaturation filter to everything the view
      // draws, and setAlpha then fades the whole view.
      setLayerType(LAYER_TYPE_HARDWARE, grey);
      setAlpha(0.55f);
    }
  }

  void setProgress(int percent) {
    // The percent is clamped and turned into a fraction: 42 gives 0.42, 150 gives 1 and -5 gives
    // 0.
    float target = Math.max(0, Math.min(100, percent)) / 100f;
    if (progressAnim != null) {
      progressAnim.cancel();
    }
    // The animation starts from the current progress value, so an interrupted animation continues
    // from where it stopped without jumping.
    progressAnim = ValueAnimator.ofFloat(progress, target).setDuration(500);
    progressAnim.setInterpolator(Motion.OUT);
    progressAnim.addUpdateListener(r -> {
      progress = (float) r.getAnimatedValue();
      invalidate();
    });
    progressAnim.start();
  }

  /**
   * Notches 0 to done-1 light up and the rest go dark. The core lights only when done is 5 or
   * more, so done=4 lights all four notches but leaves the core dim.
   */
  void setStagesDone(int done) {
    for (int i = 0; i < 4; i++) {
      float target = i < done ? 1f : 0f;
      animateTip(i, target);
    }
    float coreTarget = done >= 5 ? 1f : 0f;
    // Cancelled first, so a change reverted before the animation's first frame stays reverted.
    if (coreAnim != null) {
      coreAnim.cancel();
    }
    if (coreLit != coreTarget) {
      coreAnim = ValueAnimator.ofFloat(coreLit, coreTarget).setDuration(500);
      coreAnim.addUpdateListener(r -> {
        coreLit = (float) r.getAnimatedValue();
        invalidate();
      });
      coreAnim.start();
    }
  }

  private void animateTip(final int index, float target) {
    // Cancelled first, so a change reverted before the animation's first frame stays reverted.
    if (tipAnims[index] != null) {
      tipAnims[index].cancel();
    }
    if (tipLit[index] == target) {
      return;
    }
    tipAnims[index] = ValueAnimator.ofFloat(tipLit[index], target).setDuration(400);
    tipAnims[index].setInterpolator(Motion.OUT);
    tipAnims[index].addUpdateListener(r -> {
      tipLit[index] = (float) r.getAnimatedValue();
      invalidate();
    });
    tipAnims[index].start();
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    startAnimations();
  }

  @Override protected void onDetachedFromWindow() {
    stopAnimations();
    super.onDetachedFromWindow();
  }

  /**
   * Runs linearly from 0 to the given value, repeats forever and starts at once; the caller keeps
   * the result so stopAnimations can cancel it.
   */
  private ValueAnimator loop(float to, long duration,
                             ValueAnimator.AnimatorUpdateListener listener) {
    ValueAnimator a = ValueAnimator.ofFloat(0f, to).setDuration(duration);
    a.setRepeatCount(ValueAnimator.INFINITE);
    a.setInterpolator(new LinearInterpolator());
    a.addUpdateListener(listener);
    a.start();
    return a;
  }

  private void startAnimations() {
    // Returning here leaves every looping field null, so onDraw sees constant values.
    if (mode == Mode.MARK || mode == Mode.STATIC) {
      return; // static mark/seal: no motion
    }
    // After a detach assemble is 1, so reattaching does not replay the intro.
    if (mode == Mode.ASSEMBLE && assemble < 1f) {
      assembleAnim = ValueAnimator.ofFloat(0f, 1f).setDuration(1600);
      assembleAnim.setStartDelay(150);
      assembleAnim.addUpdateListener(r -> {
        assemble = (float) r.getAnimatedValue();
        invalidate();
      });
      assembleAnim.start();
    }
    // Error mode gets no pulse, so pulse keeps its last value and the bloom stays steady.
    if (mode != Mode.ERROR) {
      pulseAnim = loop((float) (2 * Math.PI), 2600, r -> {
        pulse = (float) r.getAnimatedValue();
        invalidate();
      });
    }
    if (mode == Mode.SCAN) {
      spinAnim = loop(360f, 1600, r -> {
        spin = (float) r.getAnimatedValue();
        invalidate();
      });
    }
    if (mode == Mode.LOADING) {
      spinAnim = loop(360f, 1400, r -> {
        spin = (float) r.getAnimatedValue();
        invalidate();
      });
    }
    // A 300 ms pop to 1.06 scale and back runs alongside the burst; as with assemble, a reattached
    // orb does not replay it.
    if (mode == Mode.DONE && burst < 1f) {
      burstAnim = ValueAnimator.ofFloat(0f, 1f).setDuration(1600);
      burstAnim.setInterpolator(Motion.OUT);
      burstAnim.addUpdateListener(r -> {
        burst = (float) r.getAnimatedValue();
        invalidate();
      });
      burstAnim.start();
      animate().scaleX(1.06f).scaleY(1.06f).setDuration(300)
          .withEndAction(() -> animate().scaleX(1f).scaleY(1f).setDuration(300).start())
          .start();
    }
    if (mode == Mode.ERROR) {
      Motion.shake(this);
    }
  }

  private void stopAnimations() {
    for (ValueAnimator a : new ValueAnimator[] { assembleAnim, pulseAnim,
        spinAnim, burstAnim }) {
      if (a != null) {
        a.cancel();
      }
    }
    // Running progress, core and tip animations jump to their targets, so a reattached orb shows
    // the latest state.
    for (ValueAnimator a : new ValueAnimator[] { progressAnim, coreAnim, tipAnims[0],
        tipAnims[1], tipAnims[2], tipAnims[3] }) {
      // Calling end() sets the final value, and the listener then invalidates the view.
      if (a != null && a.isStarted()) {
        a.end();
      }
    }
    // Only the looping and intro animators are cleared.
    assembleAnim = pulseAnim = spinAnim = burstAnim = null;
    // Resetting the intro values marks them complete. For example, an ASSEMBLE orb detached
    // halfway reattaches fully built.
    assemble = 1f;
    burst = 1f;
  }

  /**
   * Maps p from the range [from, to] onto 0 to 1, then applies the ease-out 1-(1-t)^3. For
   * example, ease(0.5, 0.3, 0.75) gives t≈0.444 and a result of about 0.83.
   */
  private static float ease(float p, float from, float to) {
    float t = Math.max(0f, Math.min(1f, (p - from) / (to - from)));
    float c = 1f - t;
    return 1f - c * c * c;
  }

  @Override protected void onDraw(Canvas canvas) {
    // The view is 0 pixels before layout, so nothing is drawn then.
    float scale = Math.min(getWidth(), getHeight());
    if (scale <= 0) {
      return;
    }
    canvas.save();
    // For a 152-pixel square the factor is 2, and artwork centre 54 lands at (54-16)*2 = 76
    // pixels, the middle.
    canvas.translate((getWidth() - scale) / 2f, (getHeight() - scale) / 2f);
    canvas.scale(scale / 76f, scale / 76f);
    canvas.translate(-16, -16); // show artwork units 16..92, centred on 54

    // MARK mode draws outlines only and ignores every animated field.
    if (mode == Mode.MARK) {
      // Outline mark: solid ring, dashed outer ring and notches.
      line.setColor(0xFFE2B25A);
      line.setStrokeWidth(1.6f);
      line.setPathEffect(null);
      canvas.drawCircle(54, 54, 25, line);
      line.setColor(0xFF3FD6CF);
      line.setStrokeWidth(0.8f);
      line.setPathEffect(new DashPathEffect(new float[] { 3, 4 }, 0));
      canvas.drawCircle(54, 54, 31, line);
      Paint notchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      notchPaint.setColor(0xFFE2B25A);
      for (int i = 0; i < 4; i++) {
        drawNotch(canvas, i, 1f, notchPaint);
      }
      canvas.restore();
      return;
    }

    // Outer bloom.
    float bloomA = 0.35f + 0.25f * coreLit + 0.2f * (float) Math.sin(pulse);
    glow.setShader(new RadialGradient(54, 54, 36,
        new int[] { Color.argb(
            Math.round(255 * Math.max(0f, bloomA)),
            0x7C, 0xF3, 0xE6), 0x007CF3E6 },
        null, Shader.TileMode.CLAMP));
    canvas.drawCircle(54, 54, 36, glow);

    if (mode == Mode.DONE && burst < 1f) {
      drawBurst(canvas);
    }
    if (mode == Mode.SCAN) {
      canvas.save();
      canvas.rotate(spin, 54, 54);
      canvas.drawCircle(54, 54, 37, scan);
      canvas.restore();
    }

    ring.setStrokeWidth(5f);
    // A faint full circle drawn as a track behind the arc in these modes.
    if (mode == Mode.IDLE || mode == Mode.SCAN || mode == Mode.PROGRESS
        || mode == Mode.ERROR || mode == Mode.LOADING) {
      Paint track = new Paint(ring);
      track.setShader(null);
      track.setColor(0x2EE2B25A);
      canvas.drawArc(arc, 0, 360, false, track);
    }
    // The arc starts at 12 o'clock, and ERROR keeps showing the last progress.
    if (mode == Mode.PROGRESS || mode == Mode.ERROR) {
      if (progress > 0) {
        canvas.drawArc(arc, -90, progress * 360f, false, ring);
      }
    } else if (mode == Mode.LOADING) {
      // Rotating arc with round caps.
      ring.setStrokeCap(Paint.Cap.ROUND);
      canvas.drawArc(arc, -90 + spin, 120, false, ring);
      ring.setStrokeCap(Paint.Cap.BUTT);
    } else if (mode != Mode.IDLE && mode != Mode.SCAN) {
      float ringProgress = ease(assemble, 0f, 0.65f);
      canvas.drawArc(arc, -90, ringProgress * 360f, false, ring);
    }

    // Notch i grows between tipStart[i] and tipEnd[i], so notch 0 starts at 0.55 and the last
    // notch finishes at 0.9.
    float[] tipStart = new float[] { 0.55f, 0.6f, 0.65f, 0.7f };
    float[] tipEnd = new float[] { 0.75f, 0.8f, 0.85f, 0.9f };
    for (int i = 0; i < 4; i++) {
      float scaleTip = ease(assemble, tipStart[i], tipEnd[i]);
      if (scaleTip <= 0) {
        continue;
      }
      // A partly lit notch draws fill over off; tipLit 0.5 gives fill alpha 128 as a cross-fade.
      if (tipLit[i] < 1f) {
        drawNotch(canvas, i, scaleTip, off);
      }
      if (tipLit[i] > 0f) {
        fill.setAlpha(Math.round(255 * tipLit[i]));
        drawNotch(canvas, i, scaleTip, fill);
        // The alpha is restored because fill is a shared paint.
        fill.setAlpha(255);
      }
    }

    float coreStart = 0.3f;
    // The core grows while assemble runs from 0.3 to 0.75, overlapping the ring's growth.
    float coreP = ease(assemble, coreStart, coreStart + 0.45f);
    if (coreP > 0) {
      canvas.save();
      canvas.scale(coreP, coreP, 54, 54);
      canvas.drawCircle(54, 54, 17, core);
      if (coreLit < 1f) {
        // The dark overlay reaches alpha 150 when the core is fully unlit.
        dim.setAlpha(Math.round(150 * (1f - coreLit)));
        canvas.drawCircle(54, 54, 17, dim);
      }
      canvas.save();
      canvas.rotate(-30, 48, 47);
      // The highlight alpha runs from 110 when unlit to 179 when lit.
      shine.setAlpha(Math.round(69 * coreLit + 110));
      canvas.drawOval(new RectF(43, 43.8f, 53, 50.2f), shine);
      canvas.restore();
      canvas.restore();
    }
    canvas.restore();
  }

  private void drawBurst(Canvas canvas) {
    line.setPathEffect(null);
    // As burst runs from 0 to 1, the ring radius grows from 24 to 38, its stroke thins from 2.8 to
    // 0.4 and its alpha falls from 230 to 0.
    line.setStrokeWidth(2.4f * (1f - burst) + 0.4f);
    line.setColor(Color.argb(
        Math.round(230 * (1f - burst)), 0x7C, 0xF3, 0xE6));
    canvas.drawCircle(54, 54, 24 + 14 * burst, line);
    for (int i = 0; i < MOTES; i++) {
      // Each mote is delayed by (i%4)*0.04 and spread over 0.9 of the burst. For example, i=3 at
      // burst 0.5 gives local≈0.42; motes at 0 or 1 are skipped.
      float local = Math.max(0f, Math.min(1f, (burst - (i % 4) * 0.04f) / 0.9f));
      if (local <= 0f || local >= 1f) {
        continue;
      }
      double angle = (Math.PI * 2 * i) / MOTES;
      // Distance grows from 8 out to 34, 38 or 42 depending on i%3, and each mote drifts up by 4
      // units.
      float distance = 8 + ((i % 3) * 4 + 26) * local;
      float x = 54 + (float) Math.cos(angle) * distance;
      float y = 54 + (float) Math.sin(angle) * distance - 4 * local;
      float radius = 0.8f + 1.4f * local;
      // Alpha fades in over the first 20% of local and then fades out. For example, local 0.1 and
      // local 0.6 both give 128.
      int alpha = Math.round(255 * (local < 0.2f ? local / 0.2f : 1f - (local - 0.2f) / 0.8f));
      mote.setShader(new RadialGradient(x, y, radius,
          new int[] { 0xFFB9FFF4, 0xFF3FD6CF, 0x003FD6CF },
          new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
      mote.setAlpha(alpha);
      canvas.drawCircle(x, y, radius, mote);
    }
  }

  /**
   * A triangle with its apex at (54, 22) and a 10-unit base at y=29, rotated by index*90 degrees
   * about the centre. Index 0 sits at the top, and it is scaled about its own middle so it grows
   * in place.
   */
  private void drawNotch(Canvas canvas, int index, float scale, Paint paint) {
    canvas.save();
    canvas.rotate(index * 90, 54, 54);
    canvas.scale(scale, scale, 54, 25.5f);
    notch.reset();
    notch.moveTo(54, 22);
    notch.lineTo(59, 29);
    notch.lineTo(49, 29);
    notch.close();
    canvas.drawPath(notch, paint);
    canvas.restore();
  }
}
