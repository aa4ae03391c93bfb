package com.vellevo.jak1;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

/** Small shared view animations. */
final class Motion {
    /**
     * Shared easing: OUT for elements arriving and settling, IN for ones accelerating away.
     */
    static final DecelerateInterpolator OUT = new DecelerateInterpolator(2f);
    static final AccelerateInterpolator IN = new AccelerateInterpolator(1.5f);

    private Motion() {
    }

    /** True when the user wants animations at all. */
    static boolean enabled() {
        // False when the system animator duration scale is zero.
        return ValueAnimator.areAnimatorsEnabled();
    }

    /** A delay that collapses to zero when animations are disabled. */
    static long delay(long ms) {
        return enabled() ? ms : 0L;
    }

    /** Intro: children fade and rise in one after another. */
    static void stagger(ViewGroup page, long stepDelay, long startDelay) {
        // 16 dp: at density 2 the children start 32 px lower.
        float rise = 16f * page.getResources().getDisplayMetrics().density;
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            child.setAlpha(0f);
            child.setTranslationY(rise);
            child.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(320)
                    .setStartDelay(i * stepDelay + startDelay)
                    .setInterpolator(OUT)
                    .start();
        }
    }

    /** Children fade in while sliding sideways; the sign of direction picks the side they come from. */
    static void slideIn(ViewGroup page, int direction, long stepDelay) {
        // Only the sign of direction matters; 0 gives a plain fade. At density 3, -5 gives -60 px.
        float distance = 20f
                * page.getResources().getDisplayMetrics().density * Math.signum(direction);
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            child.setAlpha(0f);
            child.setTranslationX(distance);
            child.animate()
                    .alpha(1f)
                    .setDuration(260)
                    .setStartDelay(i * stepDelay)
                    .setInterpolator(OUT)
                    .translationX(0f)
                    .start();
        }
    }

    /** Press feedback for any view: dip on touch, spring back on release. The touch
        is not consumed, so clicks still work. Focused views other than buttons rest
        at a slightly larger scale. */
    static <T extends View> T pressable(T view) {
        view.setOnTouchListener((target, event) -> {
            // Focused non-buttons rest at 1.05, so a press dips them to 0.95 * 1.05 = 0.9975.
            float focused = target.isFocused() && !(target instanceof Button) ? 1.05f : 1f;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    target.animate()
                            .scaleX(0.95f * focused)
                            .scaleY(0.95f * focused)
                            .setDuration(90)
                            .setStartDelay(0)
                            .start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    target.animate()
                            .scaleX(focused)
                            .scaleY(focused)
                            .setDuration(140)
                            .setStartDelay(0)
                            .start();
                    break;
                default:
                    break;
            }
            // False leaves the event to the view, so its click handling still runs.
            return false;
        });
        return view;
    }

    /** A slow, repeating fade-only pulse. */
    static void pulse(View view) {
        ObjectAnimator pulse = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.45f);
        pulse.setDuration(600);
        // One full cycle takes 1.2 s, 600 ms each way.
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        // Repeats forever, so it must stop when the view leaves the window.
        cancelOnDetach(view, pulse);
        pulse.start();
    }

    /** A quick lateral shake, then settle. */
    static void shake(View view) {
        float shaken = 10f * view.getResources().getDisplayMetrics().density;
        ObjectAnimator shake = ObjectAnimator.ofFloat(
                view, View.TRANSLATION_X, 0f, -shaken, shaken, -shaken, shaken, 0f);
        shake.setDuration(320);
        shake.start();
    }

    /** A barely-there repeating breath in scale, starting after a short pause. */
    static void beat(View view) {
        ObjectAnimator beat = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.97f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.94f));
        beat.setDuration(1000);
        beat.setRepeatCount(ValueAnimator.INFINITE);
        beat.setRepeatMode(ValueAnimator.REVERSE);
        // The delay applies to the first start only, not to each repeat.
        beat.setStartDelay(900);
        cancelOnDetach(view, beat);
        beat.start();
    }

    /** Cancels a repeating animator once its view leaves the window. */
    static void cancelOnDetach(View view, Animator infinite) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
                // The listener stays registered; attaching again does not restart the animator.
                infinite.cancel();
            }
        });
    }

    /** Runs `then` once, when the animator ends or is cancelled. */
    static void after(Animator animator, Runnable then) {
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean done;

            @Override
            public void onAnimationEnd(Animator finished) {
                // Cancel reports a cancel and then an end, so the flag keeps `then` from running
                // twice.
                if (!done) {
                    done = true;
                    then.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator cancelled) {
                onAnimationEnd(cancelled);
            }
        });
    }
}
