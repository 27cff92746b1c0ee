/*
 * A selectable list screen. create builds a list with every item enabled and makes it the current
 * one, so the static setSelected and setItemEnabled always act on the newest list. prepare sets
 * the first visible item, draw paints the items from there down, and handleKey moves the selection
 * or gives an answer. Answers go into static active, done and result fields that all lists share.
 * setActive(true) must therefore come before keys count, and callers poll isDone and then read
 * getResult.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of items, one selected, with the command labels at the bottom corners. UP and DOWN move
 * the selection and skip disabled items; the left soft key or FIRE answers the selected index,
 * the right soft key -1 where there is a second label. The static members work on the list that
 * was created last.
 */
public final class ListMenu {

    /**
     * The list that the static setters change; each create replaces it, and it is null until the
     * first create.
     */
    private static ListMenu current;
    /**
     * Shared by every list: handleKey ignores keys while this is false, and answer clears it so
     * only one answer is given.
     */
    private static boolean active;
    private static boolean done;
    private static int result;
    private final Font font = Font.getDefaultFont();
    private String[] items;
    /**
     * Runs parallel to items: a disabled item is drawn grey, skipped by UP and DOWN, and cannot be
     * answered with FIRE.
     */
    private boolean[] enabled;
    private String[] commands;
    private int width;
    private int height;
    /**
     * Starts at 0, and setItemEnabled does not move it off an item it disables.
     */
    private int selected;
    private int top;
    /**
     * A one-element array so that Dialog.newPress can update it in place.
     */
    private final boolean[] keyUsed = new boolean[1];

    public static ListMenu create(String[] items, String[] commands, int type, int width, int height) {
        if (items == null || items.length == 0 || commands == null || commands.length == 0) {
            return null;
        }
        ListMenu list = new ListMenu();
        list.items = items;
        list.enabled = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            list.enabled[i] = true;
        }
        list.commands = commands;
        list.width = width;
        list.height = height;
        // Recorded here so that the static setters reach this list.
        current = list;
        return list;
    }

    /**
     * Starts a new answer.
     */
    public static void setActive(boolean on) {
        active = on;
        done = false;
    }

    public static boolean setSelected(int index) {
        if (current == null || index < 0 || index >= current.items.length) {
            return false;
        }
        current.selected = index;
        return true;
    }

    public static boolean setItemEnabled(int index, boolean on) {
        if (current == null || index < 0 || index >= current.items.length) {
            return false;
        }
        current.enabled[index] = on;
        return true;
    }

    public static boolean isDone() {
        return done;
    }

    public static int getResult() {
        return result;
    }

    /**
     * firstItem is the item shown at the top.
     */
    public boolean prepare(int firstItem) {
        if (firstItem < 0 || firstItem >= items.length) {
            return false;
        }
        top = firstItem;
        return true;
    }

    public boolean draw(Graphics g) {
        g.setFont(font);
        // Each row is the font height plus 4 pixels. The text sits 2 pixels below the row top and
        // the highlight starts 2 pixels above the text; with a 16-pixel font, the text of row 1 is
        // at y 22 and its highlight covers 20 to 39.
        int lineHeight = font.getHeight() + 4;
        for (int i = top; i < items.length; i++) {
            int y = (i - top) * lineHeight + 2;
            if (i == selected) {
                g.setColor(0x0000a0);
                g.fillRect(0, y - 2, width, lineHeight);
            }
            g.setColor(enabled[i] ? 0xffffff : 0x808080);
            g.drawString(items[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        Dialog.drawCommands(g, font, commands, width, height);
        return true;
    }

    /**
     * Acts once per key press.
     */
    public void handleKey(boolean held, int keyCode, int gameAction) {
        if (!Dialog.newPress(held, keyUsed) || !active) {
            return;
        }
        if (keyCode == -6 || gameAction == Canvas.FIRE) {
            // FIRE on a disabled item leaves the list active, so a later press can still answer.
            if (enabled[selected]) {
                answer(selected);
            }
        } else if (keyCode == -7 && Dialog.hasSecondCommand(commands)) {
            answer(-1);
        } else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            int step = gameAction == Canvas.UP ? -1 : 1;
            // Walks from the neighbour in the key's direction to the first enabled item; with
            // items 0 to 3, item 2 disabled and 1 selected, DOWN selects 3. If no item before the
            // end is enabled, the selection stays.
            for (int i = selected + step; i >= 0 && i < items.length; i += step) {
                if (enabled[i]) {
                    selected = i;
                    break;
                }
            }
        }
    }

    private static void answer(int value) {
        result = value;
        active = false;
        done = true;
    }
}
