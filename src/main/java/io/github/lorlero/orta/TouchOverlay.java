/*
 * Draws the game's pad controls as circles over the game and turns touches on them into a bitmask
 * of held buttons and four stick axes; send passes these to nativeTouchState whenever a touch
 * changes them. Each control's centre and radius are kept as fractions of the view, so radius(),
 * hit() and onDraw turn them into pixels on each use, with the global scale applied to radii.
 * Every setter calls save, which writes all settings and the whole layout to SharedPreferences and
 * redraws; the constructor reads them back with LAYOUT as defaults. In edit mode touches go to
 * edit(), which moves and resizes controls instead of pressing them.
 */
package io.github.lorlero.orta;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

/**
 * The touch controls over the game: the buttons and sticks of the game's pad
 * as plain shapes. What they hold goes to the game through nativeTouchState();
 * their settings and layout are kept in SharedPreferences.
 */
public class TouchOverlay extends View {

    /** The controls, indexed as the Hide page lists them: the buttons first (bit i of the
        held buttons), the two sticks last. */
    static final String[] NAMES = {"A", "B", "X", "Y", "Black", "White", "Left trigger",
            "Right trigger", "Start", "Back", "D-pad up", "D-pad down", "D-pad left",
            "D-pad right", "Left stick click", "Right stick click", "Left stick", "Right stick"};
    /**
     * Controls below this index set button bits; the sticks at 16 and 17 write the axis pairs at 2
     * * (i - STICK) and 2 * (i - STICK) + 1.
     */
    private static final int STICK = 16;   // NAMES[16] and NAMES[17] are the sticks

    /** The default place and size of each control: its centre in fractions of the view's width
        and height, its radius in fractions of the height. */
    private static final float[] LAYOUT = {
            0.88f, 0.72f, 0.07f,   0.95f, 0.55f, 0.07f,   0.81f, 0.55f, 0.07f,   // A B X
            0.88f, 0.38f, 0.07f,   0.95f, 0.22f, 0.05f,   0.81f, 0.22f, 0.05f,   // Y Black White
            0.06f, 0.10f, 0.06f,   0.94f, 0.08f, 0.06f,                          // triggers
            0.56f, 0.08f, 0.05f,   0.44f, 0.08f, 0.05f,                          // Start Back
            0.30f, 0.60f, 0.05f,   0.30f, 0.90f, 0.05f,                          // D-pad up down
            0.25f, 0.75f, 0.05f,   0.35f, 0.75f, 0.05f,                          // D-pad left right
            0.06f, 0.35f, 0.05f,   0.70f, 0.42f, 0.05f,                          // stick clicks
            0.12f, 0.70f, 0.16f,   0.62f, 0.75f, 0.12f};                         // sticks

    /**
     * Centres as fractions of width and height, radii as fractions of height; LAYOUT holds three
     * floats per control in NAMES order.
     */
    private final float[] mX = new float[NAMES.length], mY = new float[NAMES.length],
            mR = new float[NAMES.length];
    private final int[] mFinger = new int[NAMES.length];   // pointer id holding it, -1 when free
    int mButtons;                                           // held buttons, bit i = NAMES[i]
    final float[] mAxes = new float[4];                     // left x, y, right x, y: -1..1
    /**
     * mHidden is a bitmask, bit i hiding NAMES[i] from hit() and drawing; 18 controls fit in an
     * int.
     */
    private int mMode, mOpacity, mHidden;
    private float mScale, mSensitivity;
    private boolean mEditing, mGameRunning;
    private long mWakeDown = -1;        // the touch that brought the controls back
    private int mEdited = -1;           // edit mode: the control under the finger
    /**
     * mGrabX/Y is the finger's last point for relative dragging; mPinch is the pointers' spread
     * when a pinch began, 0 when none is under way, and mPinchR the radius at that moment.
     */
    private float mGrabX, mGrabY, mPinch, mPinchR;
    private final SharedPreferences mPrefs;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TouchOverlay(Context context) {
        super(context);
        mPrefs = context.getSharedPreferences("touch", Context.MODE_PRIVATE);
        mMode = mPrefs.getInt("mode", 0);
        mScale = mPrefs.getFloat("scale", 1.0f);
        mOpacity = mPrefs.getInt("opacity", 75);
        mSensitivity = mPrefs.getFloat("sensitivity", 1.0f);
        mHidden = mPrefs.getInt("hidden", 0);
        for (int i = 0; i < NAMES.length; i++) {
            // Keys are built from the control's index, so saved layouts follow NAMES' order.
            mX[i] = mPrefs.getFloat("x" + i, LAYOUT[3 * i]);
            mY[i] = mPrefs.getFloat("y" + i, LAYOUT[3 * i + 1]);
            mR[i] = mPrefs.getFloat("r" + i, LAYOUT[3 * i + 2]);
        }
        // Every control starts free.
        Arrays.fill(mFinger, -1);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Applies the loaded mode so Off starts hidden.
        showByMode();
    }

    private static native void nativeTouchState(int buttons, float lx, float ly, float rx, float ry);

    /** Tells the game what is held now and redraws. */
    private void send() {
        // The native side may lack this symbol. The error is ignored so the Java side still
        // works on its own.
        try { nativeTouchState(mButtons, mAxes[0], mAxes[1], mAxes[2], mAxes[3]); }
        catch (UnsatisfiedLinkError ignored) { }
        // Redraws after every send so held highlights and stick knobs follow the state.
        invalidate();
    }

    /** Keeps the settings and the layout, and redraws. */
    private void save() {
        SharedPreferences.Editor e = mPrefs.edit().putInt("mode", mMode).putFloat("scale", mScale)
                .putInt("opacity", mOpacity).putFloat("sensitivity", mSensitivity)
                .putInt("hidden", mHidden);
        for (int i = 0; i < NAMES.length; i++)
            e.putFloat("x" + i, mX[i]).putFloat("y" + i, mY[i]).putFloat("r" + i, mR[i]);
        // apply() writes in the background; the fields already hold the new values.
        e.apply();
        invalidate();
    }

    /** Off hides the controls, except while they are edited. */
    private void showByMode() { setVisibility(mEditing || mMode != 2 ? VISIBLE : INVISIBLE); }

    /**
     * Touch handling and drawing both wait for this; nothing here sets it back to false.
     */
    void setGameRunning() { mGameRunning = true; invalidate(); }
    boolean isGameRunning() { return mGameRunning; }

    /** 0 Automatic, 1 Always, 2 Off. */
    int getMode() { return mMode; }
    /**
     * Visibility is updated before saving, so the view reflects the new mode at once.
     */
    void setMode(int mode) { mMode = mode; showByMode(); save(); }

    /** Automatic mode: a gamepad was used, so the controls hide until the next touch. */
    void onGamepadInput() { release(); setVisibility(INVISIBLE); }

    boolean isEditing() { return mEditing; }
    /**
     * Either way no control stays marked as the one under an editing finger.
     */
    void setEditing(boolean editing) { mEditing = editing; mEdited = -1; showByMode(); save(); }

    float getScale() { return mScale; }
    void setScale(float scale) { mScale = scale; save(); }

    int getOpacity() { return mOpacity; }
    void setOpacity(int percent) { mOpacity = percent; save(); }

    float getSensitivity() { return mSensitivity; }
    void setSensitivity(float sensitivity) { mSensitivity = sensitivity; save(); }

    boolean isHidden(int i) { return (mHidden & 1 << i) != 0; }
    /**
     * Sets or clears bit i and saves at once.
     */
    void setHidden(int i, boolean hidden) { mHidden = hidden ? mHidden | 1 << i : mHidden & ~(1 << i); save(); }

    /** The default places and sizes; the other settings stay. */
    void resetLayout() {
        for (int i = 0; i < NAMES.length; i++) {
            mX[i] = LAYOUT[3 * i]; mY[i] = LAYOUT[3 * i + 1]; mR[i] = LAYOUT[3 * i + 2];
        }
        save();
    }

    /** Lets go of everything held and tells the game. */
    void release() {
        Arrays.fill(mFinger, -1);
        mButtons = 0;
        Arrays.fill(mAxes, 0);
        send();
    }

    /**
     * E.g. 0.07 on a 1080 px tall view at scale 1.25 gives 0.07 * 1080 * 1.25 = 94.5 px.
     */
    private float radius(int i) { return mR[i] * getHeight() * mScale; }

    /** The shown control under a point, or -1. */
    private int hit(float x, float y) {
        // Where circles overlap, the first control in NAMES order wins.
        for (int i = 0; i < NAMES.length; i++)
            if (!isHidden(i) && Math.hypot(x - mX[i] * getWidth(), y - mY[i] * getHeight()) <= radius(i))
                return i;
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only Automatic mode wakes on a touch; Off stays hidden. Returning false lets the waking
        // touch go on to the views below.
        if (getVisibility() != VISIBLE) {
            // Automatic mode after gamepad input: a touch brings the controls back, pressing nothing.
            if (mMode == 0) { setVisibility(VISIBLE); mWakeDown = e.getDownTime(); }
            return false;
        }
        // Until the game runs its own screens are touched directly.
        if (!mGameRunning || e.getDownTime() == mWakeDown) return false;
        if (mEditing) return edit(e);
        int act = e.getActionMasked(), idx = e.getActionIndex(), id = e.getPointerId(idx);
        int buttons = mButtons;
        // Snapshots of the state before this event, so the game is told only of changes.
        float[] axes = mAxes.clone();
        switch (act) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                int c = hit(e.getX(idx), e.getY(idx));
                // A first finger on no control is not taken, so it reaches the game below.
                if (c < 0 || mFinger[c] >= 0) return act != MotionEvent.ACTION_DOWN;
                mFinger[c] = id;
                // A stick takes the finger without a button bit; its axes are set below.
                if (c < STICK) mButtons |= 1 << c;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Releases every control held by the lifted pointer, and a released stick springs
                // back to centre.
                for (int i = 0; i < NAMES.length; i++) {
                    if (mFinger[i] != id) continue;
                    mFinger[i] = -1;
                    if (i < STICK) mButtons &= ~(1 << i);
                    else { mAxes[2 * (i - STICK)] = 0; mAxes[2 * (i - STICK) + 1] = 0; }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture lets go of everything and sends at once, skipping the stick
                // update.
                release();
                return true;
        }
        // A stick follows its finger: the deflection times the sensitivity, within -1..1.
        for (int s = STICK; s < NAMES.length; s++) {
            // findPointerIndex gives -1 when this event no longer carries the holding pointer.
            int p = mFinger[s] < 0 ? -1 : e.findPointerIndex(mFinger[s]);
            if (p < 0) continue;
            float r = radius(s);
            // E.g. a finger half a radius right of centre gives 0.5 at sensitivity 1 and 1.0 at
            // sensitivity 2; past the rim it is clamped to 1. Down on screen is positive y.
            mAxes[2 * (s - STICK)] = Math.max(-1, Math.min(1, (e.getX(p) - mX[s] * getWidth()) / r * mSensitivity));
            mAxes[2 * (s - STICK) + 1] = Math.max(-1, Math.min(1, (e.getY(p) - mY[s] * getHeight()) / r * mSensitivity));
        }
        // A move over held buttons alone changes nothing and sends nothing.
        if (buttons != mButtons || !Arrays.equals(axes, mAxes)) send();
        return true;
    }

    /** Edit mode: one finger drags a control, a second one resizes it; nothing goes to the game. */
    private boolean edit(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down on empty space gives -1, so the rest of that gesture edits nothing.
                mEdited = hit(e.getX(), e.getY());
                mGrabX = e.getX();
                mGrabY = e.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch begins only with exactly two pointers and only on a control grabbed by
                // the first finger.
                if (mEdited >= 0 && e.getPointerCount() == 2) { mPinch = spread(e); mPinchR = mR[mEdited]; }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mEdited < 0) break;
                if (e.getPointerCount() >= 2 && mPinch > 0) {
                    // The radius scales with the spread's ratio, clamped to 0.03..0.3 of the
                    // height: e.g. 0.07 with spread 100 growing to 200 gives 0.14.
                    mR[mEdited] = Math.max(0.03f, Math.min(0.3f, mPinchR * spread(e) / mPinch));
                } else {
                    // Moves by the finger's travel since the last event, so the control keeps its
                    // offset to the finger; the position isn't clamped to the view.
                    mX[mEdited] += (e.getX() - mGrabX) / getWidth();
                    mY[mEdited] += (e.getY() - mGrabY) / getHeight();
                    mGrabX = e.getX();
                    mGrabY = e.getY();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays drags on from where it is.
                int rest = e.getActionIndex() == 0 ? 1 : 0;
                // Ends the pinch, so later moves drag again from the remaining finger's point.
                mPinch = 0;
                mGrabX = e.getX(rest);
                mGrabY = e.getY(rest);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Saved only when a control was edited; save writes the whole layout.
                if (mEdited >= 0) save();
                mEdited = -1;
                break;
        }
        return true;
    }

    private static float spread(MotionEvent e) {
        // The distance between the first two pointers of the event.
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until the game runs, matching the touch handler.
        if (!mGameRunning) return;
        // Opacity percent to 0..255, e.g. 75 gives 191.
        int alpha = mOpacity * 255 / 100;
        for (int i = 0; i < NAMES.length; i++) {
            if (isHidden(i)) continue;
            boolean held = mFinger[i] >= 0;
            float x = mX[i] * getWidth(), y = mY[i] * getHeight(), r = radius(i);
            // Free: dark with a white rim; held: amber; while edited: a cyan rim.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(held ? 0xFFFFB300 : 0xFF303840);
            // setColor replaces the alpha too, so the alpha is set again after each colour.
            mPaint.setAlpha(alpha);
            canvas.drawCircle(x, y, r, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            // Rim width scales with the radius but is never under 2 px.
            mPaint.setStrokeWidth(Math.max(2, r / 12));
            mPaint.setColor(mEditing ? 0xFF00E5FF : 0xFFFFFFFF);
            mPaint.setAlpha(alpha);
            canvas.drawCircle(x, y, r, mPaint);
            if (i >= STICK) {
                // The knob shows where the stick is pushed.
                int k = 2 * (i - STICK);
                // At full deflection the knob's centre sits half a radius from the centre; it is
                // drawn with the rim's stroke paint.
                canvas.drawCircle(x + mAxes[k] * r / 2, y + mAxes[k + 1] * r / 2, r / 2, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(held ? 0xFF101010 : 0xFFFFFFFF);
            mPaint.setAlpha(alpha);
            mPaint.setTextSize(r * 0.5f);
            float w = mPaint.measureText(NAMES[i]);
            // Shrinks the label so its width fits 1.7 radii: e.g. r 100 and a 250 px label at size
            // 50 become size 50 * 170 / 250 = 34.
            if (w > 1.7f * r) mPaint.setTextSize(r * 0.5f * 1.7f * r / w);
            // Shifts by half of ascent plus descent so the text is centred vertically on the
            // control.
            canvas.drawText(NAMES[i], x, y - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }
}
