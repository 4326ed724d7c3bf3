/*
 * Covers leaving and coming back. The back key opens a dialog: yes saves the game for the next
 * start of the same level, no drops it, and cancel goes on playing. The file also checks that
 * rotation rebuilds the same board, that time spent stopped is not counted, and that the system
 * bars are hidden again. board() turns each button's drawable id and text into one string, so two
 * moments of play can be compared with equals.
 */
package com.garsadex.vseeker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import unnamed.Cell;

public class LeaveTest extends GameTestBase {

    // what each cell's button shows, row by row
    private String board() {
        StringBuilder board = new StringBuilder();
        for (int r = 0; r < activity.rowCount; r++) {
            for (int c = 0; c < activity.columnCount; c++) {
                // The resource id stands for the closed, flagged or opened look, and the text
                // carries any number shown.
                board.append(shown(r, c)).append(activity.buttons[r][c].getText()).append(' ');
            }
            board.append('\n');
        }
        return board.toString();
    }

    // a game under way: one cell opened, one flagged, four seconds on the timer
    private void play() {
        // A value from 1 to 8 is a cell next to a mine, so the tap opens only that cell; rotate
        // relies on this when it expects exactly two opened cells.
        int[] cell = find(v -> v > 0 && v < 9);
        tap(cell[0], cell[1]);
        // Value 9 is a mine, as rotate's neighbour count treats it; the flag takes the counter one
        // below the level's start, 040 to 039 on level 2.
        int[] mine = find(v -> v == 9);
        longPress(mine[0], mine[1]);
        passSeconds(4);
    }

    @Test
    public void yesSavesTheGameForTheNextStartOfItsLevel() {
        start(2);
        play();
        String board = board();
        back();
        assertTrue(activity.dialog.isShowing());
        dialogClick(R.id.si);
        // Yes finishes the activity, so the next start(2) has to read the game back from the save.
        assertTrue(activity.isFinishing());
        start(2);
        assertEquals(board, board());
        assertEquals("039", counter());
        assertEquals("00:04", timer());
        // The restored timer runs on from 00:04 rather than from zero.
        passSeconds(2);
        assertEquals("00:06", timer());
        // Starting level 2 again without a new save gives the full 040 counter, and the board
        // differs because nothing on it is opened or flagged yet.
        start(2);
        assertEquals("040", counter());
        assertFalse(board.equals(board()));
    }

    @Test
    public void noLeavesWithoutSaving() {
        start(1);
        play();
        back();
        assertTrue(activity.dialog.isShowing());
        dialogClick(R.id.no);
        assertTrue(activity.isFinishing());
        start(1);
        assertEquals("015", counter());
        assertEquals("00:00", timer());
        // The first cell is closed again and gameStarted is false, so nothing of the played game
        // came back.
        assertEquals(R.drawable.cell1, shown(0, 0));
        assertFalse(activity.gameStarted);
    }

    @Test
    public void cancelGoesOnPlaying() {
        start(1);
        play();
        String board = board();
        back();
        assertTrue(activity.dialog.isShowing());
        dialogClick(R.id.cancel);
        assertFalse(activity.dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Pausing and resuming must not bring back a dialog that cancel dismissed.
        controller.pause().resume();
        idle();
        assertFalse(activity.dialog.isShowing());
        assertEquals(board, board());
    }

    /**
     * Even rotations are portrait and odd ones landscape; both the qualifier and the display
     * rotation are set before recreate so the new activity reads them. After the rebuild, every
     * non-mine value must still equal the mines around it, and the two opened cells and one flag
     * must survive, so the grid was turned as a whole.
     */
    private void rotate(int rotation) {
        RuntimeEnvironment.setQualifiers(rotation % 2 == 0 ? "+port" : "+land");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        controller.recreate();
        activity = controller.get();
        idle();
        int opened = 0, flagged = 0;
        for (int r = 0; r < activity.rowCount; r++) {
            for (int c = 0; c < activity.columnCount; c++) {
                Cell cell = activity.cells[r][c];
                opened += cell.opened ? 1 : 0;
                flagged += cell.flagged ? 1 : 0;
                int mines = 0;
                // The range is clamped at the edges: at r = 0, c = 0 only rows 0..1 and columns
                // 0..1 are read, three neighbours besides the cell itself.
                for (int i = Math.max(0, r - 1); i <= Math.min(activity.rowCount - 1, r + 1); i++) {
                    for (int j = Math.max(0, c - 1); j <= Math.min(activity.columnCount - 1, c + 1); j++) {
                        mines += activity.cells[i][j].value == 9 && (i != r || j != c) ? 1 : 0;
                    }
                }
                assertTrue(cell.value == 9 || cell.value == mines);
            }
        }
        assertEquals(2, opened);
        assertEquals(1, flagged);
    }

    @Test
    public void rotationTurnsTheBoardWithTheDisplay() {
        start(1);
        int[] cell = find(v -> v > 0 && v < 9);
        tap(cell[0], cell[1]);
        int[] other = find(v -> v > 0 && v < 9);
        tap(other[0], other[1]);
        int[] mine = find(v -> v == 9);
        longPress(mine[0], mine[1]);
        String upright = board();

        rotate(1);
        // In landscape the beginner board's 14 rows become its 14 columns.
        assertEquals(14, activity.buttons[0].length);
        String quarter = board();
        rotate(0);
        assertEquals(upright, board());
        // Reaching rotation 1 from 2 must give the same picture as reaching it from 0, so the
        // layout depends only on the display rotation and not on the path taken.
        rotate(2);
        rotate(1);
        assertEquals(quarter, board());
        rotate(2);
        rotate(0);
        assertEquals(upright, board());
        rotate(3);
        rotate(1);
        rotate(3);
        rotate(0);
        assertEquals(upright, board());
    }

    @Test
    public void theTimerSkipsTheTimeAway() {
        start(1);
        play();
        controller.pause().stop();
        // Thirty seconds pass while the activity is stopped, yet the timer resumes at 00:04 and
        // counts on from there.
        passSeconds(30);
        controller.restart().resume();
        idle();
        assertEquals("00:04", timer());
        passSeconds(2);
        assertEquals("00:06", timer());
    }

    @Test
    public void theSystemBarsAreHiddenAgainWhenTheyComeBack() {
        start(1);
        // After being told the bars are visible, the activity must set both the fullscreen and
        // hide-navigation flags again.
        activity.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        activity.decorView.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        assertTrue((activity.decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue((activity.decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }
}
