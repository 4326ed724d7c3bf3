/*
 * Mutable state of one board square, read and changed in place by MainActivity, the codec and the
 * tests.
 */
package unnamed;

/** One square of the board: value 0 to 8 counts the neighbouring mines, 9 is a mine. */
public class Cell {
    public int value;
    public boolean opened, flagged;
}
