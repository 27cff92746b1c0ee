package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box with a label and a text. While editable, a printable key code adds its character up to
 * maxLength and the clear key (-8) removes the last one. The left soft key confirms with result
 * 0, the right one with -1.
 */
public final class TextField {

    public int backgroundColor;
    public int textColor;
    public int selectedBackgroundColor;
    public int selectedTextColor;
    public int borderColor;
    public boolean editable;
    public boolean confirmed;
    public int result;
    private final Font font = Font.getDefaultFont();
    private String label;
    private String text = "";
    private int maxLength;
    private String[] commands;
    private int width;
    private int height;
    private int top;
    private boolean active;
    private final boolean[] keyUsed = new boolean[1];

    public static TextField create(String label, int maxLength, String[] commands, int width, int height) {
        if (label == null || maxLength <= 0 || commands == null || commands.length == 0) {
            return null;
        }
        TextField field = new TextField();
        field.label = label;
        field.maxLength = maxLength;
        field.commands = commands;
        field.width = width;
        field.height = height;
        return field;
    }

    /**
     * firstLine is the line shown at the top of the box.
     */
    public boolean prepare(int firstLine) {
        if (firstLine < 0) {
            return false;
        }
        top = firstLine;
        return true;
    }

    public void setActive(boolean on) {
        active = on;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    /**
     * Draws the box at (x, y), in the selected colours while active, with the command labels at
     * its bottom corners while editable.
     */
    public boolean draw(int x, int y, Graphics g) {
        g.setColor(active ? selectedBackgroundColor : backgroundColor);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(active ? selectedTextColor : textColor);
        g.setFont(font);
        Vector lines = Dialog.wrap(label.length() == 0 ? text : label + "\n" + text, font, width - 4);
        for (int i = top; i < lines.size() && (i - top + 1) * font.getHeight() <= height; i++) {
            g.drawString((String) lines.elementAt(i), x + 2, y + (i - top) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (editable) {
            g.translate(x, y);
            Dialog.drawCommands(g, font, commands, width, height);
            g.translate(-x, -y);
        }
        return true;
    }

    /**
     * Acts once per key press.
     */
    public void handleKey(boolean held, int keyCode, int gameAction) {
        if (!Dialog.newPress(held, keyUsed) || !active) {
            return;
        }
        if (keyCode == -6 || keyCode == -7) {
            result = keyCode == -6 ? 0 : -1;
            confirmed = true;
        } else if (editable && keyCode == -8 && text.length() > 0) {
            text = text.substring(0, text.length() - 1);
        } else if (editable && keyCode >= 32 && keyCode < 127 && text.length() < maxLength) {
            text = text + (char) keyCode;
        }
    }
}
