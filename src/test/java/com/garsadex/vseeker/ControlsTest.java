/*
 * Drives the bar controls and the options dialog with real touch events, then checks the board,
 * counter, timer and the next started activity. Helpers check for a fully closed board and for the
 * loss overlay as the last child of the root layout. The options tests follow the restart by
 * starting the intent the activity passed to startActivity.
 */
package com.garsadex.vseeker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

public class ControlsTest extends GameTestBase {

    /**
     * Every cell is closed and has no text, as right after a reset.
     */
    private void assertClosedBoard() {
        for (int r = 0; r < activity.rowCount; r++) {
            for (int c = 0; c < activity.columnCount; c++) {
                assertEquals(R.drawable.cell1, shown(r, c));
                assertEquals("", activity.buttons[r][c].getText().toString());
            }
        }
    }

    private boolean overlayUp() {
        ViewGroup layout = activity.findViewById(R.id.rl);
        // The overlay is the only plain ImageView and is added last, so the exact class of the
        // last child tells whether it is up.
        return layout.getChildAt(layout.getChildCount() - 1).getClass() == ImageView.class;
    }

    @Test
    public void resetStartsANewGameAfterALostOne() {
        start(1);
        int[] mine = find(v -> v == 9);
        // The first mine is flagged, so find, which skips flagged cells, picks a second mine to
        // tap. The three seconds that follow let the loss play out.
        longPress(mine[0], mine[1]);
        int[] other = find(v -> v == 9);
        tap(other[0], other[1]);
        passSeconds(3);
        assertTrue(overlayUp());

        View reset = activity.findViewById(R.id.reset);
        long now = SystemClock.uptimeMillis();
        // Down alone shows the press without acting, and the reset happens on up.
        reset.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(reset.isPressed());
        reset.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertFalse(reset.isPressed());
        assertFalse(overlayUp());
        assertClosedBoard();
        // After the reset there is no overlay, all cells are closed, the counter is back to 015
        // and the timer is held at 00:00.
        assertEquals("015", counter());
        passSeconds(2);
        assertEquals("00:00", timer());
    }

    @Test
    public void minusFitsTheBoardAndMoreBringsItsSizeBack() {
        start(2);
        View minus = activity.findViewById(R.id.minus), more = activity.findViewById(R.id.more);
        // ownSize is the intermediate level's own cell width. Minus starts enabled and more starts
        // disabled.
        int ownSize = activity.buttons[0][0].getLayoutParams().width;
        assertTrue(minus.isEnabled());
        assertFalse(more.isEnabled());
        int[] cell = find(v -> v > 0 && v < 9);
        tap(cell[0], cell[1]);

        touch(R.id.minus);
        // Minus stretches the cells so 15 columns fill the screen width, which is smaller than
        // ownSize. The opened cell survives the rebuild.
        assertEquals(MainActivity.screenWidth / 15, activity.buttons[0][0].getLayoutParams().width);
        assertTrue(MainActivity.screenWidth / 15 < ownSize);
        assertEquals(R.drawable.cell2, shown(cell[0], cell[1]));
        assertEquals("" + activity.cells[cell[0]][cell[1]].value, activity.buttons[cell[0]][cell[1]].getText().toString());
        assertFalse(minus.isEnabled());
        assertTrue(more.isEnabled());

        touch(R.id.more);
        // More restores exactly the level's own width and swaps the enabled controls back.
        assertEquals(ownSize, activity.buttons[0][0].getLayoutParams().width);
        assertEquals(R.drawable.cell2, shown(cell[0], cell[1]));
        assertTrue(minus.isEnabled());
        assertFalse(more.isEnabled());
    }

    @Test
    public void beginnerLeavesBothSizeControlsDisabled() {
        start(1);
        int size = activity.buttons[0][0].getLayoutParams().width;
        // At beginner both controls are disabled, so the touches reach no listener and the cell
        // width stays the same.
        touch(R.id.minus);
        touch(R.id.more);
        assertFalse(activity.findViewById(R.id.minus).isEnabled());
        assertFalse(activity.findViewById(R.id.more).isEnabled());
        assertEquals(size, activity.buttons[0][0].getLayoutParams().width);
    }

    @Test
    public void optionsSwitchSoundsOffAndCancelChangesNothing() {
        start(1);
        touch(R.id.opt);
        // Cancel discards the vibration toggle, so vibrationOn stays true.
        dialogClick(R.id.vibration);
        dialogClick(R.id.cancel);
        assertTrue(MainActivity.vibrationOn);
        touch(R.id.opt);
        dialogClick(R.id.sounds);
        dialogClick(R.id.ok);
        // OK with only sounds changed stores that setting and keeps the same activity running.
        assertFalse(activity.prefs.getBoolean("sounds", true));
        assertFalse(activity.isFinishing());
        int[] mine = find(v -> v == 9);
        // Tapping a mine still ends the game, and the overlay check runs right after that tap.
        tap(mine[0], mine[1]);
        assertTrue(activity.gameEnded);
        assertFalse(overlayUp());
    }

    @Test
    public void optionsStartExpertThenACustomBoard() {
        start(1);
        touch(R.id.opt);
        dialogClick(R.id.level3);
        // A new level finishes this activity. Starting the intent it sent gives the expert board
        // of 26 rows by 19 columns with 99 mines.
        dialogClick(R.id.ok);
        assertTrue(activity.isFinishing());
        start(shadowOf(activity).getNextStartedActivity());
        assertEquals(26, activity.buttons.length);
        assertEquals(19, activity.buttons[0].length);
        assertEquals("099", counter());

        touch(R.id.opt);
        // Ticking custom restarts the game again. The custom board must fit the screen width, and
        // its mine count is the cell count divided by 4.7 and truncated, so 400 cells give 085.
        dialogClick(R.id.custom);
        dialogClick(R.id.ok);
        Intent next = shadowOf(activity).getNextStartedActivity();
        start(next);
        assertTrue(MainActivity.customGame);
        int cells = activity.buttons.length * activity.buttons[0].length;
        assertTrue(activity.buttons[0].length * activity.buttons[0][0].getLayoutParams().width <= MainActivity.screenWidth);
        assertEquals(String.format("%03d", (int) (cells / 4.7)), counter());
    }
}
