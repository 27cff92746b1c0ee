package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut into numbered regions. The canvas swaps image every frame to animate, so each
 * region is drawn from the current image.
 */
public final class TileSheet {

    public Image image;
    /**
     * x, y, width and height of each region; null until cutTile has cut it.
     */
    private int[][] regions;

    public static TileSheet create(int count, Image image) {
        if (count <= 0 || image == null) {
            return null;
        }
        TileSheet sheet = new TileSheet();
        sheet.image = image;
        sheet.regions = new int[count][];
        return sheet;
    }

    public static boolean cutTile(TileSheet sheet, int index, int x, int y, int w, int h) {
        if (index < 0 || index >= sheet.regions.length || x < 0 || y < 0 || w <= 0 || h <= 0
                || x + w > sheet.image.getWidth() || y + h > sheet.image.getHeight()) {
            return false;
        }
        sheet.regions[index] = new int[] {x, y, w, h};
        return true;
    }

    /**
     * Draws one region with its top left corner at (x, y). False for a frame that is out of range
     * or was never cut.
     */
    public static boolean drawFrame(TileSheet sheet, int frame, int x, int y, boolean mirror, Graphics g) {
        if (frame < 0 || frame >= sheet.regions.length || sheet.regions[frame] == null) {
            return false;
        }
        int[] region = sheet.regions[frame];
        g.drawRegion(sheet.image, region[0], region[1], region[2], region[3],
                mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        return true;
    }
}
