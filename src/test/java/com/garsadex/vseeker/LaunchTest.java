/*
 * Checks the board each launch builds from the difficulty extra and the screen qualifiers. It
 * verifies the row and column counts, the starting counter and a zeroed timer, how large a tablet
 * draws the cells, and that landscape swaps rows with columns.
 */
package com.garsadex.vseeker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class LaunchTest extends GameTestBase {

    private void assertBoard(int rows, int columns, String counter) {
        // The layout holds one child per row, so it and the buttons array must agree on the row
        // count.
        assertEquals(rows, activity.boardLayout.getChildCount());
        assertEquals(rows, activity.buttons.length);
        assertEquals(columns, activity.buttons[0].length);
        assertEquals(counter, counter());
        assertEquals("00:00", timer());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void theLauncherShowsTheBeginnerBoard() {
        // With no extra, the board takes level 1's size and counter, matching the landscape test's
        // start(1) turned on its side.
        start((Integer) null);
        assertBoard(14, 9, "015");
        // The far corner shows cell1, which Play's legend prints as a closed cell.
        assertEquals(R.drawable.cell1, shown(13, 8));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void intermediateAndExpertBoards() {
        start(2);
        assertBoard(20, 15, "040");
        start(3);
        assertBoard(26, 19, "099");
    }

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp-port")
    public void aTabletSizesTheCellsOfEachLevel() {
        start(2);
        assertEquals(MainActivity.dpToPx(45), activity.buttons[0][0].getLayoutParams().width);
        start(3);
        assertEquals(MainActivity.dpToPx(50), activity.buttons[0][0].getLayoutParams().width);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeSwapsRowsAndColumns() {
        start(1);
        assertBoard(9, 14, "015");
        start(3);
        assertBoard(19, 26, "099");
    }
}
