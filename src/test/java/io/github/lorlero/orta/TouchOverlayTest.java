/*
 * Exercises the touch controls through the whole activity. Helpers shared from OrtaActivityTest
 * start an activity, find its overlay, send touches at fractions of the screen and step the side
 * menu with keys. The tests then read the overlay's button bits and stick axes. Some state set in
 * one activity is checked from a second one, so settings must persist between them.
 */
package io.github.lorlero.orta;

import static io.github.lorlero.orta.OrtaActivityTest.back;
import static io.github.lorlero.orta.OrtaActivityTest.keys;
import static io.github.lorlero.orta.OrtaActivityTest.menu;
import static io.github.lorlero.orta.OrtaActivityTest.overlay;
import static io.github.lorlero.orta.OrtaActivityTest.start;
import static io.github.lorlero.orta.OrtaActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchOverlayTest {

    // Default places in fractions of the screen: button A, the left stick, and a point beside all.
    private static final float AX = 0.88f, AY = 0.72f, LX = 0.12f, LY = 0.70f, FREE = 0.5f;

    /**
     * deviceId 1 and SOURCE_GAMEPAD make this a gamepad key-down of button A, the input that
     * automatic mode reacts to. No key-up is sent.
     */
    private static void gamepadKey(OrtaActivity a) {
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A,
                0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    @Test
    public void controlsHoldWhileTouchedAndLetOtherTouchesThrough() {
        OrtaActivity a = start();
        TouchOverlay o = overlay(a);
        // touch reports whether the overlay took the event. A touch on a control is taken, and one
        // at FREE is not, so it goes on past the overlay.
        assertTrue(touch(a, MotionEvent.ACTION_DOWN, AX, AY));
        assertEquals(1, o.mButtons);
        touch(a, MotionEvent.ACTION_UP, AX, AY);
        assertEquals(0, o.mButtons);
        assertFalse(touch(a, MotionEvent.ACTION_DOWN, FREE, FREE));

        // The left stick (radius 0.16 of the height) follows the finger, clamped to -1..1.
        touch(a, MotionEvent.ACTION_DOWN, LX, LY);
        // 0.08 of the height below the centre, against a radius of 0.16 of the height, gives 0.08
        // / 0.16 = 0.5 on axis 1.
        touch(a, MotionEvent.ACTION_MOVE, LX, LY + 0.08f);
        assertEquals(0.5f, o.mAxes[1], 0.01f);
        // 0.5 of the width to the right lies far beyond the radius, so axis 0 clamps to exactly 1.
        touch(a, MotionEvent.ACTION_MOVE, LX + 0.5f, LY);
        assertEquals(1f, o.mAxes[0], 0);
        touch(a, MotionEvent.ACTION_UP, LX + 0.5f, LY);
        assertEquals(0f, o.mAxes[0], 0);
    }

    @Test
    public void automaticModeHidesForAGamepadAndATouchBringsTheControlsBack() {
        OrtaActivity a = start();
        TouchOverlay o = overlay(a);
        // Once a gamepad key has hidden the overlay, the next touch only shows it again: mButtons
        // stays 0 even though that touch lands on A. Only the following press counts.
        gamepadKey(a);
        assertEquals(View.INVISIBLE, o.getVisibility());
        touch(a, MotionEvent.ACTION_DOWN, AX, AY);
        assertEquals(View.VISIBLE, o.getVisibility());
        assertEquals(0, o.mButtons);
        touch(a, MotionEvent.ACTION_UP, AX, AY);
        touch(a, MotionEvent.ACTION_DOWN, AX, AY);
        assertEquals(1, o.mButtons);
        touch(a, MotionEvent.ACTION_UP, AX, AY);

        // In this mode the same gamepad key no longer hides the overlay.
        o.setMode(1);   // Always
        gamepadKey(a);
        assertEquals(View.VISIBLE, o.getVisibility());
    }

    @Test
    public void hiddenControlsTakeNoTouch() {
        OrtaActivity a = start();
        // Controls > Hide single touch buttons: A.
        back(a);
        // Down and enter open the second root entry. Four downs and enter open its fifth entry,
        // and right then steps the first listed item's value.
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("hidden", menu(a).mItems.get(0).value());
        // The three backs close the open levels of the menu in turn, so the following touch
        // reaches the overlay.
        back(a);
        back(a);
        back(a);
        assertFalse(touch(a, MotionEvent.ACTION_DOWN, AX, AY));
        assertEquals(0, overlay(a).mButtons);
    }

    @Test
    public void editedLayoutSendsNothingSurvivesANewActivityAndResets() {
        OrtaActivity a = start();
        TouchOverlay o = overlay(a);
        // Controls > Move and resize touch buttons, then drag A to the free point.
        back(a);
        // The same path with only two downs opens the third Controls entry, which puts the overlay
        // in edit mode.
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        assertTrue(o.isEditing());
        touch(a, MotionEvent.ACTION_DOWN, AX, AY);
        touch(a, MotionEvent.ACTION_MOVE, FREE, FREE);
        touch(a, MotionEvent.ACTION_UP, FREE, FREE);
        // In edit mode a drag moves A and presses nothing.
        assertEquals(0, o.mButtons);
        back(a);   // leaves edit mode
        assertFalse(o.isEditing() || menu(a).isOpen());
        o.setOpacity(50);

        // A fresh activity reads back the opacity and layout set on the first one. A now answers
        // only at its new place.
        OrtaActivity b = start();
        TouchOverlay p = overlay(b);
        assertEquals(50, p.getOpacity());
        assertFalse(touch(b, MotionEvent.ACTION_DOWN, AX, AY));
        touch(b, MotionEvent.ACTION_DOWN, FREE, FREE);
        assertEquals(1, p.mButtons);
        touch(b, MotionEvent.ACTION_UP, FREE, FREE);

        // Resetting the layout puts A back at its default place and leaves opacity at 50.
        p.resetLayout();
        assertFalse(touch(b, MotionEvent.ACTION_DOWN, FREE, FREE));
        touch(b, MotionEvent.ACTION_DOWN, AX, AY);
        assertEquals(1, p.mButtons);
        assertEquals(50, p.getOpacity());
    }
}
