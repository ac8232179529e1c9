/*
 * Robolectric tests of SideMenu inside a started OrtaActivity, using OrtaActivityTest's helpers
 * for back gestures, keys and touches. A throwaway page built over a live list checks that rows
 * are read again only on refresh, and a joystick event builder checks that stick pushes move the
 * selection once per push. One test walks the real menu from a back gesture to a setting and back
 * to the game, checking that the touch controls get no touches while the menu is open.
 */
package io.github.lorlero.orta;

import static io.github.lorlero.orta.OrtaActivityTest.back;
import static io.github.lorlero.orta.OrtaActivityTest.keys;
import static io.github.lorlero.orta.OrtaActivityTest.labels;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    /** A page whose rows are the current contents of a list. */
    private static SideMenu.Page page(List<String> rows) {
        return new SideMenu.Page() {
            public String title() { return "Test"; }
            // Builds new items from the list's contents at each call, so rows added later appear
            // only once the menu reads them again.
            public List<SideMenu.Item> items() {
                List<SideMenu.Item> it = new ArrayList<>();
                for (String r : rows) it.add(new SideMenu.Item(r));
                return it;
            }
        };
    }

    /** A gamepad's stick pushed to (x, y), as generic motion. */
    private static MotionEvent stick(float x, float y) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_X, x);
        c.setAxisValue(MotionEvent.AXIS_Y, y);
        // Only AXIS_X and AXIS_Y are set, so the hat axes read 0 and onMotion falls back to the
        // stick; the source is a joystick.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{p},
                new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void backOpensTheMenuWhichStepsValuesAndClosesBackToTheGame() {
        OrtaActivity a = start();
        SideMenu m = menu(a);
        // A back gesture during the game opens the menu at its root page.
        back(a);
        assertTrue(m.isOpen());
        assertEquals("Back to the game", labels(m).get(0));
        // While open no touch reaches the touch controls, even beside the panel on button A.
        touch(a, MotionEvent.ACTION_DOWN, 0.88f, 0.72f);
        assertEquals(0, overlay(a).mButtons);
        touch(a, MotionEvent.ACTION_UP, 0.88f, 0.72f);

        // A tap on the second row (under the title row) runs Controls.
        touch(a, MotionEvent.ACTION_DOWN, 0.1f, 0.25f);
        touch(a, MotionEvent.ACTION_UP, 0.1f, 0.25f);
        assertEquals("Controls", m.mPages.get(1).title());
        // Three downs select the fourth row of Controls; one right steps its value from the
        // default 100 % to 125 %.
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Button size", m.mItems.get(m.mSel).label);
        assertEquals("125 %", m.mItems.get(m.mSel).value());
        assertEquals(1.25f, overlay(a).getScale(), 0);

        // Back pops Controls and leaves the root page shown.
        back(a);
        assertEquals(1, m.mPages.size());
        keys(a, KeyEvent.KEYCODE_BUTTON_A);   // Back to the game
        assertFalse(m.isOpen());
        touch(a, MotionEvent.ACTION_DOWN, 0.88f, 0.72f);
        // With the menu closed, a touch at A's default centre in LAYOUT presses A, bit 0.
        assertEquals(1, overlay(a).mButtons);
    }

    @Test
    public void backFromTheRootClosesAndRefreshReadsTheItemsAgain() {
        SideMenu m = menu(start());
        // An array so the lambda can count the closed callbacks.
        int[] closed = {0};
        m.setOnClosed(() -> closed[0]++);
        List<String> rows = new ArrayList<>(Arrays.asList("one"));
        m.open(page(rows));
        rows.add("two");
        // open read the rows once, so the added row isn't shown yet.
        assertEquals(Arrays.asList("one"), labels(m));
        m.refresh();
        assertEquals(Arrays.asList("one", "two"), labels(m));

        m.push(page(Arrays.asList("deeper")));
        // Back from the pushed page returns to the first one without closing.
        m.back();
        assertTrue(m.isOpen());
        assertEquals(0, closed[0]);
        // Back from the root closes and fires the callback once.
        m.back();
        assertFalse(m.isOpen());
        assertEquals(1, closed[0]);
    }

    @Test
    public void keyAndStickNavigationStayOnThePage() {
        OrtaActivity a = start();
        SideMenu m = menu(a);
        m.open(page(Arrays.asList("one", "two", "three")));
        // Up from the first row stays at row 0.
        keys(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, m.mSel);
        // The third down is clamped at the last row, 2.
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(2, m.mSel);

        // One move per push of the stick: held up it moves once, back in the dead zone it may again.
        a.dispatchGenericMotionEvent(stick(0, -1));
        // Still pushed up, so the direction is unchanged and the selection moves only once, from 2
        // to 1.
        a.dispatchGenericMotionEvent(stick(0.1f, -0.9f));
        assertEquals(1, m.mSel);
        // Inside the 0.5 dead zone, which re-arms the stick.
        a.dispatchGenericMotionEvent(stick(0, -0.2f));
        a.dispatchGenericMotionEvent(stick(0, -1));
        a.dispatchGenericMotionEvent(stick(0, 0));
        a.dispatchGenericMotionEvent(stick(0, -1));
        // The second push moves 1 to 0; the third, after a return to centre, is clamped at row 0.
        assertEquals(0, m.mSel);
    }
}
