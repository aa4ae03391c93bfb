/*
 * Draws an on-screen gamepad and feeds it to SDL as a virtual joystick, registered in the
 * constructor with a button mask and four axes. onSizeChanged derives every area from a unit of
 * one tenth of the shorter side. onTouchEvent assigns each pointer the control under its first
 * touch through controlAt and keeps that mapping in pointers until the pointer lifts, sending pad
 * down/up events and axis values along the way. onDraw redraws from pressed, axes and hidden. The
 * top pills act on release, and hiding first releases every held input.
 */
package com.vellevo.jak1;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.libsdl.app.SDLControllerManager;

/**
 * On-screen gamepad drawn in code: a left stick to move, the right-hand side of the screen to
 * turn the camera, the PlayStation 2 face and shoulder buttons, and top buttons for the pause
 * menu and for hiding the controls. Its input reaches the engine as a virtual gamepad through
 * SDL's controller layer. Each pointer keeps the control it went down on.
 */
final class TouchControlsView extends View {
    /** Device id of the virtual gamepad, apart from the ids Android gives real devices. */
    static final int DEVICE_ID = 0x7A3D;
    /**
     * Axis numbers passed to onNativeJoy and also indices into axes: 0 and 1 are the move stick, 2
     * and 3 the camera.
     */
    private static final int AXIS_LEFT_X = 0, AXIS_LEFT_Y = 1, AXIS_RIGHT_X = 2, AXIS_RIGHT_Y = 3;
    /**
     * Negative codes, so they never collide with the button indices 0 to 7; code tests control >=
     * 0 to recognise a button.
     */
    private static final int STICK = -1, CAMERA = -2, MENU = -3, HIDE = -4;

    /** Face and shoulder buttons: key code, label, colour. */
    private static final Object[][] BUTTONS = {
            {KeyEvent.KEYCODE_BUTTON_A, "\u2715", 0xFF6AA8FF},
            {KeyEvent.KEYCODE_BUTTON_B, "\u25CB", 0xFFFF7B6B},
            {KeyEvent.KEYCODE_BUTTON_X, "\u25A1", 0xFFFF8AD8},
            {KeyEvent.KEYCODE_BUTTON_Y, "\u25B3", 0xFF6FDC8C},
            {KeyEvent.KEYCODE_BUTTON_L1, "L1", 0xFFC6D2DA},
            {KeyEvent.KEYCODE_BUTTON_L2, "L2", 0xFFC6D2DA},
            {KeyEvent.KEYCODE_BUTTON_R1, "R1", 0xFFC6D2DA},
            {KeyEvent.KEYCODE_BUTTON_R2, "R2", 0xFFC6D2DA},
    };

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled in onSizeChanged in the order of BUTTONS. The first four are the round face buttons,
     * the rest the shoulder pills.
     */
    private final RectF[] buttonAreas = new RectF[BUTTONS.length];
    /**
     * Tracks held buttons, so releaseAll sends an up event only for buttons that are down.
     */
    private final boolean[] pressed = new boolean[BUTTONS.length];
    private final RectF menuArea = new RectF();
    private final RectF hideArea = new RectF();
    /** The control each pointer went down on: a button index, or STICK, CAMERA, MENU, HIDE. */
    private final Map<Integer, Integer> pointers = new HashMap<>();
    /**
     * The point where each camera pointer first touched; the camera axes measure the drag from it.
     */
    private final Map<Integer, float[]> cameraStart = new HashMap<>();
    /**
     * The last value sent for each axis, which onDraw uses to place the knob.
     */
    private final float[] axes = new float[4];
    private float stickX, stickY, stickRadius;
    private Runnable onMenu;
    private boolean topButtons = true;
    private boolean hidden;
    private boolean showFps;
    private int fps;
    private int framesThisSecond;
    /** Counts the frames drawn each second while the FPS text shows. */
    private ValueAnimator fpsCounter;

    TouchControlsView(Context context) {
        super(context);
        setContentDescription(context.getString(R.string.touch_description));
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        for (int i = 0; i < BUTTONS.length; i++) buttonAreas[i] = new RectF();
        int mask = 0;
        // One bit per button, at its offset from KEYCODE_BUTTON_A, so BUTTON_A sets bit 0.
        for (Object[] button : BUTTONS) mask |= 1 << buttonBit((int) button[0]);
        SDLControllerManager.nativeAddJoystick(DEVICE_ID, "Precursor touch controls",
                context.getString(R.string.touch_description), mask, 4);
    }

    private static int buttonBit(int keycode) {
        return keycode - KeyEvent.KEYCODE_BUTTON_A;
    }

    void setOnMenu(Runnable onMenu) {
        this.onMenu = onMenu;
    }

    void setTopButtonsVisible(boolean visible) {
        topButtons = visible;
        invalidate();
    }

    void setControlsVisible(boolean visible) {
        // Releasing before hiding leaves no button held or stick tilted in the engine.
        if (!visible) releaseAll();
        setVisibility(visible ? VISIBLE : GONE);
    }

    void setShowFps(boolean show) {
        showFps = show;
        // Starts counting only when attached; otherwise onAttachedToWindow starts it.
        if (isAttachedToWindow()) countFrames(show);
        invalidate();
    }

    private void countFrames(boolean on) {
        // Cancels any earlier animator, so at most one counts frames.
        if (fpsCounter != null) fpsCounter.cancel();
        fpsCounter = null;
        if (!on) return;
        // Each update tick during a one-second cycle adds one, and every repeat publishes the
        // count: 60 ticks in a cycle show as "60 FPS".
        fpsCounter = ValueAnimator.ofFloat(0f, 1f).setDuration(1000);
        fpsCounter.setRepeatCount(ValueAnimator.INFINITE);
        fpsCounter.addUpdateListener(a -> framesThisSecond++);
        fpsCounter.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                fps = framesThisSecond;
                framesThisSecond = 0;
                invalidate();
            }
        });
        fpsCounter.start();
    }

    /** Releases every held button and centres both sticks. */
    void releaseAll() {
        for (int i = 0; i < BUTTONS.length; i++) {
            if (pressed[i]) {
                pressed[i] = false;
                SDLControllerManager.onNativePadUp(DEVICE_ID, (int) BUTTONS[i][0]);
            }
        }
        // setAxis also sends the zero to SDL, not just to the local array.
        for (int axis = 0; axis < axes.length; axis++) setAxis(axis, 0f);
        pointers.clear();
        cameraStart.clear();
        invalidate();
    }

    private void setAxis(int axis, float value) {
        axes[axis] = value;
        SDLControllerManager.onNativeJoy(DEVICE_ID, axis, value);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        countFrames(showFps);
    }

    @Override
    protected void onDetachedFromWindow() {
        countFrames(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For a 1080 by 2400 view the unit is 108, so the stick radius is 151.2 and the stick
        // centre sits 237.6 from the left and bottom edges.
        float unit = Math.min(w, h) / 10f;
        stickRadius = unit * 1.4f;
        stickX = unit * 2.2f;
        stickY = h - unit * 2.2f;
        // Face buttons in a diamond at the bottom right: cross below, circle right, square left,
        // triangle above.
        float cx = w - unit * 2.4f, cy = h - unit * 2.4f, r = unit * 0.62f, d = unit * 1.2f;
        // The order matches BUTTONS, A, B, X and Y, so each index draws and triggers the matching
        // key.
        float[][] face = {{cx, cy + d}, {cx + d, cy}, {cx - d, cy}, {cx, cy - d}};
        for (int i = 0; i < 4; i++) {
            buttonAreas[i].set(face[i][0] - r, face[i][1] - r, face[i][0] + r, face[i][1] + r);
        }
        float top = unit * 1.3f, bw = unit * 1.6f, bh = unit * 0.8f, gap = unit * 0.2f;
        // L1 sits below L2 on the left and R1 below R2 on the right, matching indices 4 to 7.
        buttonAreas[4].set(unit * 0.4f, top + bh + gap, unit * 0.4f + bw, top + 2 * bh + gap);
        buttonAreas[5].set(unit * 0.4f, top, unit * 0.4f + bw, top + bh);
        buttonAreas[6].set(w - unit * 0.4f - bw, top + bh + gap, w - unit * 0.4f, top + 2 * bh + gap);
        buttonAreas[7].set(w - unit * 0.4f - bw, top, w - unit * 0.4f, top + bh);
        text.setTextSize(unit * 0.42f);
        // The top pills fit the longest of their labels.
        float pill = unit * 0.8f;
        for (int label : new int[] {R.string.touch_menu, R.string.touch_hide, R.string.touch_show}) {
            // Each pill is as wide as the widest of the three labels plus 0.8 unit, and never
            // narrower than 0.8 unit, so the hide pill keeps its size when its label toggles.
            pill = Math.max(pill, text.measureText(getContext().getString(label)) + unit * 0.8f);
        }
        float mid = w / 2f;
        // Both pills sit side by side, 0.2 unit apart, around the horizontal centre.
        menuArea.set(mid - unit * 0.1f - pill, unit * 0.2f, mid - unit * 0.1f, unit * 0.9f);
        hideArea.set(mid + unit * 0.1f, unit * 0.2f, mid + unit * 0.1f + pill, unit * 0.9f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (topButtons) {
            drawPill(canvas, menuArea, getContext().getString(R.string.touch_menu), false);
            drawPill(canvas, hideArea, getContext().getString(
                    hidden ? R.string.touch_show : R.string.touch_hide), false);
            if (showFps) {
                text.setColor(0xFFF1F5EE);
                text.setTextAlign(Paint.Align.LEFT);
                // Drawn left-aligned at the left edge, on the pill's baseline; the alignment is
                // reset afterwards because all other text is centred.
                canvas.drawText(fps + " FPS", menuArea.height() * 0.5f, menuArea.bottom, text);
                text.setTextAlign(Paint.Align.CENTER);
            }
        }
        // While hidden, only the top pills and the FPS text are drawn.
        if (hidden) return;
        // Faint captions name the stick and the camera area.
        text.setColor(0x80F1F5EE);
        canvas.drawText(getContext().getString(R.string.touch_move), stickX, stickY - stickRadius * 1.15f, text);
        canvas.drawText(getContext().getString(R.string.touch_camera), getWidth() * 0.72f, getHeight() * 0.42f, text);
        fill.setColor(0x33FFFFFF);
        canvas.drawCircle(stickX, stickY, stickRadius, fill);
        // The knob is highlighted while a pointer holds the stick, and offset from the centre by
        // the axis value times the radius.
        fill.setColor(pointers.containsValue(STICK) ? 0xCC4EE878 : 0x99F1F5EE);
        canvas.drawCircle(stickX + axes[AXIS_LEFT_X] * stickRadius,
                stickY + axes[AXIS_LEFT_Y] * stickRadius, stickRadius * 0.45f, fill);
        for (int i = 0; i < BUTTONS.length; i++) {
            RectF area = buttonAreas[i];
            int color = (int) BUTTONS[i][2];
            // A held button is filled in its colour; a free one only tinted.
            fill.setColor(pressed[i] ? color : (color & 0x00FFFFFF) | 0x40000000);
            if (i < 4) canvas.drawCircle(area.centerX(), area.centerY(), area.width() / 2, fill);
            else canvas.drawRoundRect(area, area.height() / 2, area.height() / 2, fill);
            text.setColor(pressed[i] ? 0xFF0B1116 : 0xFFF1F5EE);
            canvas.drawText((String) BUTTONS[i][1], area.centerX(),
                    area.centerY() - (text.ascent() + text.descent()) / 2, text);
        }
    }

    private void drawPill(Canvas canvas, RectF area, String label, boolean held) {
        fill.setColor(held ? 0xCC4EE878 : 0x66000000);
        canvas.drawRoundRect(area, area.height() / 2, area.height() / 2, fill);
        text.setColor(0xFFF1F5EE);
        canvas.drawText(label, area.centerX(),
                area.centerY() - (text.ascent() + text.descent()) / 2, text);
    }

    /** The control under a point, or null when nothing there takes touches. */
    private Integer controlAt(float x, float y) {
        // The pills are tested first, so they still respond while the controls are hidden.
        if (topButtons && menuArea.contains(x, y)) return MENU;
        if (topButtons && hideArea.contains(x, y)) return HIDE;
        if (hidden) return null;
        for (int i = 0; i < BUTTONS.length; i++) {
            RectF area = buttonAreas[i];
            // Round buttons take a slightly larger circle than they draw.
            if (area.contains(x, y) || (i < 4 && Math.hypot(x - area.centerX(), y - area.centerY())
                    < area.width() * 0.7f)) {
                return i;
            }
        }
        if (Math.hypot(x - stickX, y - stickY) < stickRadius * 1.5f) return STICK;
        // Outside every control, only the right half turns the camera; the rest of the left half
        // takes no touch.
        return x > getWidth() / 2f ? CAMERA : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                Integer control = controlAt(event.getX(index), event.getY(index));
                // Returning false for a first touch on empty space gives up the whole gesture; a
                // later pointer returns true because the gesture is already taken.
                if (control == null) return action == MotionEvent.ACTION_POINTER_DOWN;
                // The mapping holds for the pointer's lifetime, even if the finger slides onto
                // another control.
                pointers.put(id, control);
                if (control >= 0) {
                    pressed[control] = true;
                    SDLControllerManager.onNativePadDown(DEVICE_ID, (int) BUTTONS[control][0]);
                } else if (control == STICK) {
                    moveStick(event.getX(index), event.getY(index));
                } else if (control == CAMERA) {
                    cameraStart.put(id, new float[]{event.getX(index), event.getY(index)});
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer; each updates its own control, while buttons
                // and pills ignore movement.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    Integer control = pointers.get(event.getPointerId(i));
                    if (control == null) continue;
                    if (control == STICK) moveStick(event.getX(i), event.getY(i));
                    else if (control == CAMERA) moveCamera(event.getPointerId(i), event.getX(i), event.getY(i));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                release(id);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops all pointers and releases every input.
                releaseAll();
                return true;
            default:
                return true;
        }
    }

    private void moveStick(float x, float y) {
        // Offsets are in stick radii: a drag two radii to the right gives dx 2, length 2, and thus
        // dx 1 after scaling.
        float dx = (x - stickX) / stickRadius, dy = (y - stickY) / stickRadius;
        float length = (float) Math.hypot(dx, dy);
        // The knob stays inside the base: a longer drag keeps its direction at full tilt.
        if (length > 1f) {
            dx /= length;
            dy /= length;
        }
        setAxis(AXIS_LEFT_X, dx);
        setAxis(AXIS_LEFT_Y, dy);
    }

    private void moveCamera(int id, float x, float y) {
        float[] start = cameraStart.get(id);
        if (start == null) return;
        // The drag from the touch point is clamped to [-1, 1], so one stick radius of drag is full
        // deflection, held for as long as the finger stays there.
        setAxis(AXIS_RIGHT_X, Math.max(-1f, Math.min(1f, (x - start[0]) / stickRadius)));
        setAxis(AXIS_RIGHT_Y, Math.max(-1f, Math.min(1f, (y - start[1]) / stickRadius)));
    }

    /** Ends a pointer's control; a lifted top button acts. */
    private void release(int id) {
        Integer control = pointers.remove(id);
        if (control == null) return;
        if (control >= 0) {
            pressed[control] = false;
            SDLControllerManager.onNativePadUp(DEVICE_ID, (int) BUTTONS[control][0]);
        } else if (control == STICK) {
            setAxis(AXIS_LEFT_X, 0f);
            setAxis(AXIS_LEFT_Y, 0f);
        } else if (control == CAMERA) {
            cameraStart.remove(id);
            setAxis(AXIS_RIGHT_X, 0f);
            setAxis(AXIS_RIGHT_Y, 0f);
        } else if (control == MENU && onMenu != null) {
            onMenu.run();
        } else if (control == HIDE) {
            // Releases everything before hiding. When showing again, nothing is held, so no
            // release is needed.
            if (!hidden) releaseAll();
            hidden = !hidden;
        }
        invalidate();
    }
}
