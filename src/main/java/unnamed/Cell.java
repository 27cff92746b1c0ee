package unnamed;

/**
 * One board cell as buildBoard lays it out: its type, grid row and column, drawing layer and
 * screen position.
 */
public final class Cell {

    public int type;
    public int row;
    public int col;
    public int layer;
    public int x;
    public int y;
}
