/*
 * Turns one-based row type codes into zero-based list indexes.
 */
package query;

/** Settings row types 1..4 (group title, button, info, switch) as list indexes 0..3. */
public final class RowTypes {
    private RowTypes() {
    }

    public static int toIndex(int rowType) {
        if (rowType < 1 || rowType > 4) {
            throw new IllegalArgumentException("unknown rowType:" + rowType);
        }
        // Example: type 4, a switch row, becomes index 3.
        return rowType - 1;
    }
}
