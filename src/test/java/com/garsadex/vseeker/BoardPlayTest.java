/*
 * Plays beginner games through the real cell buttons and checks what the board shows afterwards.
 * Cells are chosen by reading activity.cells, so each test works whatever mine layout the game
 * drew. Drawables are compared as resource ids: cell1 is closed, cell2 opened and cell3 flagged.
 * The tests cover opening a number, the flood from a zero, losing on a mine, flagging by long
 * press and by vaccine mode, and the timer's first start.
 */
package com.garsadex.vseeker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import java.util.ArrayDeque;

public class BoardPlayTest extends GameTestBase {

    @Test
    public void aNumberCellOpensWithItsNumber() {
        start(1);
        int[] cell = find(v -> v > 0 && v < 9);
        tap(cell[0], cell[1]);
        assertEquals(R.drawable.cell2, shown(cell[0], cell[1]));
        // An opened number cell shows its value as text, and the single press has been counted.
        assertEquals("" + activity.cells[cell[0]][cell[1]].value, activity.buttons[cell[0]][cell[1]].getText().toString());
        assertEquals(1, activity.pressedCount);
    }

    @Test
    public void aZeroOpensItsRegionAndStopsAtNumbers() {
        start(1);
        int[] zero = find(v -> v == 0);
        // The expected region is built by breadth-first search. Every neighbour of a zero joins,
        // but only zeros are expanded, so the bordering numbers are included and the flood stops
        // there.
        boolean[][] region = new boolean[activity.rowCount][activity.columnCount];
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        todo.add(zero);
        region[zero[0]][zero[1]] = true;
        while (!todo.isEmpty()) {
            int[] at = todo.poll();
            for (int r = Math.max(0, at[0] - 1); r <= Math.min(activity.rowCount - 1, at[0] + 1); r++) {
                for (int c = Math.max(0, at[1] - 1); c <= Math.min(activity.columnCount - 1, at[1] + 1); c++) {
                    if (!region[r][c] && activity.cells[at[0]][at[1]].value == 0) {
                        region[r][c] = true;
                        todo.add(new int[]{r, c});
                    }
                }
            }
        }
        tap(zero[0], zero[1]);
        for (int r = 0; r < activity.rowCount; r++) {
            for (int c = 0; c < activity.columnCount; c++) {
                // Cells in the region must show opened (cell2), and every other cell must still be
                // closed (cell1).
                assertEquals(r + "," + c, region[r][c] ? R.drawable.cell2 : R.drawable.cell1, shown(r, c));
            }
        }
    }

    @Test
    public void aMineEndsTheGameWithTheOverlayUntilItIsTapped() {
        start(1);
        int[] mine = find(v -> v == 9);
        // performClick is used without idle, so the fade-in animator has not yet run when the
        // starting alpha is checked.
        activity.buttons[mine[0]][mine[1]].performClick();
        ViewGroup layout = activity.findViewById(R.id.rl);
        // The overlay is the last child added to the root layout.
        View overlay = layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(ImageView.class, overlay.getClass());
        // the fade-in starts from clear
        assertEquals(0f, overlay.getAlpha(), 0f);
        // One second of main-looper time runs the whole fade to full opacity.
        passSeconds(1);
        assertEquals(1f, overlay.getAlpha(), 0f);
        overlay.performClick();
        // idle runs anything the removal posted before the test checks that the overlay is gone.
        idle();
        assertEquals(-1, layout.indexOfChild(overlay));
        assertTrue(activity.gameEnded);
        int mines = 0;
        for (int r = 0; r < activity.rowCount; r++) {
            for (int c = 0; c < activity.columnCount; c++) {
                if (activity.cells[r][c].value == 9) {
                    mines++;
                    // The mine that was hit shows cell5, and every other mine is revealed as
                    // cell4. A beginner board has 15 mines.
                    assertEquals(r == mine[0] && c == mine[1] ? R.drawable.cell5 : R.drawable.cell4, shown(r, c));
                }
            }
        }
        assertEquals(15, mines);
        // The timer text must not change after the loss.
        String stopped = timer();
        passSeconds(3);
        assertEquals(stopped, timer());
    }

    @Test
    public void longPressFlagsAndUnflagsUpToTheMineCount() {
        start(1);
        // A first long press flags the cell (cell3), lowers the counter from 015 to 014 and
        // vibrates.
        longPress(0, 0);
        assertEquals(R.drawable.cell3, shown(0, 0));
        assertEquals("014", counter());
        assertTrue(shadowOf(activity.getSystemService(android.os.Vibrator.class)).isVibrating());
        longPress(0, 0);
        assertEquals(R.drawable.cell1, shown(0, 0));
        assertEquals("015", counter());
        // i runs from 0 to 15 over row i/9 and column i%9, so flags fill row 0 and row 1 up to
        // column 6. The first 15 bring the counter to 000, and the sixteenth, at (1,6), is
        // refused, so that cell stays closed.
        for (int i = 0; i < 16; i++) {
            longPress(i / 9, i % 9);
        }
        assertEquals("000", counter());
        assertEquals(R.drawable.cell1, shown(1, 6));
        assertFalse(activity.cells[1][6].flagged);
    }

    @Test
    public void theVirVacButtonMakesATapFlagUntilClickedAgain() {
        start(1);
        View virVac = activity.findViewById(R.id.vir_vac);
        // One click switches to vaccine mode and shows the vac image.
        virVac.performClick();
        assertEquals(R.drawable.vac_btn, shadowOf(activity.virVacButton.getDrawable()).getCreatedFromResId());
        int[] cell = find(v -> v > 0 && v < 9);
        tap(cell[0], cell[1]);
        assertEquals(R.drawable.cell3, shown(cell[0], cell[1]));
        assertEquals("014", counter());
        virVac.performClick();
        assertEquals(R.drawable.vir_btn, shadowOf(activity.virVacButton.getDrawable()).getCreatedFromResId());
        // Back in virus mode, a tap on a flagged cell leaves it flagged. find skips flagged cells,
        // so other is a different number cell, and that one opens.
        tap(cell[0], cell[1]);
        assertEquals(R.drawable.cell3, shown(cell[0], cell[1]));
        int[] other = find(v -> v > 0 && v < 9);
        tap(other[0], other[1]);
        assertEquals(R.drawable.cell2, shown(other[0], other[1]));
    }

    @Test
    public void theFirstTouchStartsTheTimer() {
        start(1);
        // Three seconds before any touch leave the timer at 00:00. After the tap it counts from
        // zero.
        passSeconds(3);
        assertEquals("00:00", timer());
        int[] cell = find(v -> v > 0 && v < 9);
        tap(cell[0], cell[1]);
        assertTrue(activity.gameStarted);
        passSeconds(3);
        assertEquals("00:03", timer());
    }
}
