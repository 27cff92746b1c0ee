package unnamed;

/**
 * rows x cols cells, held in cells at row * cols + col.
 */
public final class Grid {

    public int rows;
    public int cols;
    public int[] cells;

    public static Grid create(int rows, int cols) {
        if (rows <= 0 || cols <= 0) {
            return null;
        }
        Grid grid = new Grid();
        grid.rows = rows;
        grid.cols = cols;
        grid.cells = new int[rows * cols];
        return grid;
    }

    /**
     * Copies values into the cells; false unless it holds exactly one value per cell.
     */
    public static boolean setCells(Grid grid, int[] values) {
        if (values == null || values.length != grid.cells.length) {
            return false;
        }
        System.arraycopy(values, 0, grid.cells, 0, values.length);
        return true;
    }
}
