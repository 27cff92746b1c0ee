package unnamed;

/**
 * A window of width x height pixels on a grid whose cells are the blank tile's size. The range
 * bounds the window's top edge, and the window rests at the bottom of the grid inside it.
 */
public final class Viewport {

    /**
     * The window's pixel edges on the grid, both ends included.
     */
    public static final class Bounds {
        public int minCol;
        public int minRow;
        public int maxCol;
        public int maxRow;
    }

    public final Bounds bounds = new Bounds();
    public int colBase;
    public int rowBase;
    /**
     * The cell that BoardSource.readCell read last.
     */
    public int cellValue;
    Grid grid;
    private int width;
    private int height;
    private int rangeMin;
    private int rangeMax;

    public static Viewport create(Grid grid, int width, int height, TileSheet blankTiles, TileSheet fallbackTiles) {
        if (grid == null || blankTiles == null) {
            return null;
        }
        Viewport view = new Viewport();
        view.grid = grid;
        view.width = width;
        view.height = height;
        view.colBase = blankTiles.image.getWidth();
        view.rowBase = blankTiles.image.getHeight();
        view.rangeMax = grid.rows * view.rowBase - height;
        if (view.rangeMax < 0) {
            return null;
        }
        place(view);
        return view;
    }

    public static boolean setRangeMin(Viewport view, int y) {
        if (y < 0 || y > view.rangeMax) {
            return false;
        }
        view.rangeMin = y;
        place(view);
        return true;
    }

    public static boolean setRangeMax(Viewport view, int y) {
        if (y < view.rangeMin || y > view.grid.rows * view.rowBase - view.height) {
            return false;
        }
        view.rangeMax = y;
        place(view);
        return true;
    }

    private static void place(Viewport view) {
        view.bounds.minCol = 0;
        view.bounds.maxCol = Math.min(view.width, view.grid.cols * view.colBase) - 1;
        view.bounds.minRow = view.rangeMax;
        view.bounds.maxRow = view.rangeMax + view.height - 1;
    }
}
