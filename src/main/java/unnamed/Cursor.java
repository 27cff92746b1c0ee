package unnamed;

/**
 * count slots of width x height cells, each a block copied from a map, and which slot each
 * cursor position shows.
 */
public final class Cursor {

    /**
     * The slot that place filled last.
     */
    public int lane;
    private int width;
    private int height;
    private int used;
    private byte[][] slots;
    private int[] tiles;

    public static Cursor create(int count, int width, int height, Grid grid, Viewport view) {
        if (count <= 0 || width <= 0 || height <= 0 || grid == null || view == null) {
            return null;
        }
        Cursor cursor = new Cursor();
        cursor.width = width;
        cursor.height = height;
        cursor.slots = new byte[count][];
        cursor.tiles = new int[count];
        return cursor;
    }

    /**
     * Copies the w x h block of the map at (x, y) into the next free slot.
     */
    public static boolean place(Cursor cursor, Map map, int x, int y, int w, int h) {
        if (cursor.used >= cursor.slots.length || w != cursor.width || h != cursor.height
                || x < 0 || y < 0 || x + w > map.width || y + h > map.height) {
            return false;
        }
        byte[] slot = new byte[w * h];
        for (int row = 0; row < h; row++) {
            System.arraycopy(map.cells, (y + row) * map.width + x, slot, row * w, w);
        }
        cursor.slots[cursor.used] = slot;
        cursor.lane = cursor.used;
        cursor.used++;
        return true;
    }

    public static boolean setTile(Cursor cursor, int index, int slot) {
        if (index < 0 || index >= cursor.tiles.length || slot < 0 || slot >= cursor.used) {
            return false;
        }
        cursor.tiles[index] = slot;
        return true;
    }
}
