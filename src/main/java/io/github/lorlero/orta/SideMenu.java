/*
 * Keeps a stack of pages and draws the top one as a panel of rows under a title row, with one
 * selected row that keys, stick or hat motion and touches move or act on. open, push and back
 * change the stack and then call show, which resets scroll and selection and reads the page's
 * items; refresh reads them again without resetting. Selection, touch hit-testing, drag limits and
 * drawing share one geometry: row i's top is (i + 1) row heights minus mScroll, the first row
 * height being the title. close empties both the stack and the rows before it calls the closed
 * callback.
 */
package io.github.lorlero.orta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu: a stack of pages drawn as a panel at the left side of the
 * screen, moved through with D-pad keys, a gamepad's stick or hat, or touch.
 * Nothing shows while it is closed.
 */
public class SideMenu extends View {

    /** A page of the menu; its items are read each time it is shown. */
    interface Page {
        String title();
        /**
         * Called on every show and refresh, so a page may return different rows each time; the
         * result becomes mItems and is indexed by mSel.
         */
        List<Item> items();
    }

    /** A row of a page. A plain item shows its label and does nothing. */
    static class Item {
        final String label;

        Item(String label) { this.label = label; }

        /** Chosen with a click, Enter or a tap. */
        void run() { }

        /** Shown beside the label; null for none. */
        String value() { return null; }

        /** Left (d = -1) or right (d = +1) on the item. */
        void step(int d) { }
    }

    final ArrayList<Page> mPages = new ArrayList<>();   // the open pages, the shown one last
    List<Item> mItems = new ArrayList<>();              // the shown page's rows
    /**
     * Index into mItems; it stays 0 on an empty page, so selected() checks it against the size.
     */
    int mSel;
    private float mScroll;              // pixels the rows are scrolled up
    private int mStickDir;              // the stick's or hat's current push, 0 in the dead zone
    private float mDownY, mDownScroll;  // where a touch began
    /**
     * Set once a move passes 8 dp from the down point, and from then on the gesture can't end as a
     * tap.
     */
    private boolean mDragging;
    private Runnable mOnClosed;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDp;

    public SideMenu(Context context) {
        super(context);
        mDp = context.getResources().getDisplayMetrics().density;
    }

    void setOnClosed(Runnable r) { mOnClosed = r; }

    boolean isOpen() { return !mPages.isEmpty(); }

    /** Shows the menu at this page as its only page. */
    void open(Page page) {
        // Clearing first makes this page the root, so back from it closes the menu.
        mPages.clear();
        push(page);
    }

    /** Goes one page deeper. */
    void push(Page page) {
        mPages.add(page);
        show();
    }

    /** Goes back one page; from the root page the menu closes. */
    void back() {
        if (!isOpen()) return;
        mPages.remove(mPages.size() - 1);
        // Popping the root leaves the stack empty, which closes the menu and fires the callback.
        if (isOpen()) show(); else close();
    }

    void close() {
        mPages.clear();
        // Emptied so no rows of the closed page stay behind for selected() to reach.
        mItems = new ArrayList<>();
        invalidate();
        // Runs after the stack is empty, so the callback already sees isOpen() as false.
        if (mOnClosed != null) mOnClosed.run();
    }

    /** Reads the current page's items again, keeping the selection where it can. */
    void refresh() {
        if (!isOpen()) return;
        mItems = top().items();
        // Re-clamps the old index to the new rows, e.g. mSel 4 on a page that now has 3 rows
        // becomes 2.
        select(mSel);
    }

    private Page top() { return mPages.get(mPages.size() - 1); }

    private void show() {
        // Reset before refresh so a newly shown page starts at its first row, scrolled to the top.
        mScroll = 0;
        mSel = 0;
        refresh();
    }

    /** Selects row i, clamped to the page, and scrolls it into view. */
    private void select(int i) {
        mSel = Math.max(0, Math.min(mItems.size() - 1, i));
        // view is the height left for rows below the title row.
        float row = rowHeight(), view = getHeight() - row;   // the title takes one row
        if (mSel * row < mScroll) mScroll = mSel * row;
        // E.g. row 40 px and height 440 give view 400, ten rows; selecting row 12 from scroll 0
        // sets mScroll to 13 * 40 - 400 = 120, so row 12's bottom meets the view's bottom.
        if ((mSel + 1) * row > mScroll + view) mScroll = (mSel + 1) * row - view;
        // Keeps the first row from scrolling below the title.
        mScroll = Math.max(0, mScroll);
        invalidate();
    }

    /**
     * Null on an empty page, where mSel is 0 but there is no row 0.
     */
    private Item selected() { return mSel < mItems.size() ? mItems.get(mSel) : null; }

    private void run() {
        Item it = selected();
        if (it != null) it.run();
        invalidate();
    }

    private void step(int d) {
        Item it = selected();
        if (it != null) it.step(d);
        invalidate();
    }

    /** A key while the menu is open: acts once per press. */
    boolean onKey(KeyEvent event) {
        // Key-ups and auto-repeats of a held key are swallowed, so a held key moves once; every
        // key, listed or not, is reported as handled.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) return true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: select(mSel - 1); break;
            case KeyEvent.KEYCODE_DPAD_DOWN: select(mSel + 1); break;
            case KeyEvent.KEYCODE_DPAD_LEFT: step(-1); break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: step(1); break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A: run(); break;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BACK: back(); break;
        }
        return true;
    }

    /** A gamepad's stick or hat: one move per push past the dead zone. */
    boolean onMotion(MotionEvent event) {
        float hx = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // Per axis the hat wins when it is pushed at all; otherwise the stick's value is used.
        float x = hx != 0 ? hx : event.getAxisValue(MotionEvent.AXIS_X);
        float y = hy != 0 ? hy : event.getAxisValue(MotionEvent.AXIS_Y);
        // 1 up, 2 down, 3 left, 4 right; the stick must pass half of its way.
        int dir = Math.abs(y) > 0.5f ? (y < 0 ? 1 : 2) : Math.abs(x) > 0.5f ? (x < 0 ? 3 : 4) : 0;
        // Only a change of direction acts, so a held push moves once and a return to the dead zone
        // (0) re-arms it; the vertical axis is checked first, so a diagonal past 0.5 on both
        // counts as up or down.
        if (dir != mStickDir) {
            mStickDir = dir;
            if (dir == 1) select(mSel - 1);
            else if (dir == 2) select(mSel + 1);
            else if (dir != 0) step(dir == 3 ? -1 : 1);
        }
        return true;
    }

    /** While open the menu takes every touch: a tap runs a row, a drag scrolls. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While closed, touches are not taken and reach the views below.
        if (!isOpen()) return false;
        float row = rowHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDownScroll = mScroll;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mDownY;
                if (Math.abs(dy) > 8 * mDp) mDragging = true;
                if (mDragging) {
                    // Largest scroll, where the last row's bottom meets the view's bottom; 0 when
                    // all rows fit.
                    float max = Math.max(0, mItems.size() * row - (getHeight() - row));
                    // Scroll follows the finger from where it stood at the down event, clamped to
                    // 0..max.
                    mScroll = Math.max(0, Math.min(max, mDownScroll - dy));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // The row under the finger, title row taken off and scroll added: e.g. row 40,
                // mScroll 120 and y 100 give floor((100 - 40 + 120) / 40) = 4.
                int i = (int) Math.floor((event.getY() - row + mScroll) / row);
                // A drag, a touch beside the panel or on the title, or one below the last row does
                // nothing on release.
                if (mDragging || event.getX() > panelWidth() || event.getY() < row
                        || i >= mItems.size()) break;
                // The tapped row becomes the selection before it acts, so step() and run() apply
                // to it.
                mSel = i;
                // A row with a value steps: its left half down, its right half up.
                if (mItems.get(i).value() != null) step(event.getX() < panelWidth() / 2 ? -1 : 1);
                else run();
                break;
        }
        return true;
    }

    private float rowHeight() { return 40 * mDp; }

    /**
     * 45% of the view's width but at least 320 dp, never wider than the view: e.g. width 1000 px
     * at density 2 gives min(1000, max(450, 640)) = 640.
     */
    private float panelWidth() { return Math.min(getWidth(), Math.max(getWidth() * 0.45f, 320 * mDp)); }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isOpen()) return;
        float row = rowHeight(), w = panelWidth(), pad = 12 * mDp;
        canvas.save();
        // Clipped so long labels and values can't draw past the panel; restored at the end.
        canvas.clipRect(0, 0, w, getHeight());
        mPaint.setColor(0xE6101418);   // dark, nearly opaque, so text reads over the game
        canvas.drawRect(0, 0, w, getHeight(), mPaint);
        mPaint.setTextSize(16 * mDp);
        for (int i = 0; i < mItems.size(); i++) {
            // The same geometry as select() and the touch handler.
            float top = row + i * row - mScroll;
            // Rows wholly off screen are skipped; a row partly scrolled under the title is drawn
            // and then covered by the title bar.
            if (top + row < 0 || top > getHeight()) continue;   // the title covers a row above it
            if (i == mSel) {
                mPaint.setColor(0xFF1E5A96);
                canvas.drawRect(0, top, w, top + row, mPaint);
            }
            Item it = mItems.get(i);
            // Baseline a little below the row's middle so the text sits roughly centred.
            float base = top + row / 2 + 6 * mDp;
            mPaint.setColor(i == mSel ? 0xFFFFFFFF : 0xFFD0D4D8);
            canvas.drawText(it.label, pad, base, mPaint);
            String v = it.value();
            if (v != null) {
                v = "< " + v + " >";
                mPaint.setColor(0xFFFFD54F);
                // Right-aligned, ending pad from the panel's edge.
                canvas.drawText(v, w - pad - mPaint.measureText(v), base, mPaint);
            }
        }
        // The title stays on top while the rows scroll below it.
        mPaint.setColor(0xFF2A3440);
        canvas.drawRect(0, 0, w, row, mPaint);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setTextSize(18 * mDp);
        mPaint.setFakeBoldText(true);
        // top() is valid here because the closed case returned at the start.
        canvas.drawText(top().title(), pad, row / 2 + 7 * mDp, mPaint);
        // Reset so the next frame's rows aren't drawn bold.
        mPaint.setFakeBoldText(false);
        canvas.restore();
    }
}
