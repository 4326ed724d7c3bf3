/*
 * Packs a cell's value and its two flags into one decimal token and unpacks it again. Multiplying
 * the value by 4 leaves the two low bits free for the flags, so the parts never overlap.
 */
package unnamed;

/** Turns a Cell into one token and back, for the boards that MainActivity joins with "/". */
public class CellCodec {

    public CellCodec(int version) {
    }

    // The token is value * 4, plus 2 when opened and 1 when flagged. For example, a flagged mine
    // is 9 * 4 + 1 = 37.
    public String encode(Cell cell) {
        return String.valueOf(cell.value * 4 + (cell.opened ? 2 : 0) + (cell.flagged ? 1 : 0));
    }

    /**
     * For example, token 38 gives value 9, opened and not flagged. A token that is not an integer
     * makes parseInt throw NumberFormatException.
     */
    public Cell decode(String token) {
        int code = Integer.parseInt(token);
        Cell cell = new Cell();
        cell.value = code / 4;
        cell.opened = (code & 2) != 0;
        cell.flagged = (code & 1) != 0;
        return cell;
    }
}
