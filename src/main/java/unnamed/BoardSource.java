package unnamed;

/**
 * Reads the board through a viewport: pixel edges to cell indexes, and cells into cellValue.
 */
public final class BoardSource {

    public static boolean decode(int[] out, int value, int base) {
        if (out == null || value < 0 || base <= 0) {
            return false;
        }
        out[0] = value / base;
        return true;
    }

    public static boolean readCell(Viewport view, int row, int col) {
        Grid grid = view.grid;
        if (row < 0 || row >= grid.rows || col < 0 || col >= grid.cols) {
            return false;
        }
        view.cellValue = grid.cells[row * grid.cols + col];
        return true;
    }
}
