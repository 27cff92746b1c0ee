package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * width x height cell bytes read from a class-path resource.
 */
public final class Map {

    public int width;
    public int height;
    public byte[] cells;

    public static Map create(int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Map map = new Map();
        map.width = width;
        map.height = height;
        map.cells = new byte[width * height];
        return map;
    }

    /**
     * False when the resource is missing or shorter than the map.
     */
    public static boolean load(Map map, String path) {
        try {
            InputStream in = map.getClass().getResourceAsStream(path);
            if (in == null) {
                return false;
            }
            DataInputStream data = new DataInputStream(in);
            data.readFully(map.cells);
            data.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
