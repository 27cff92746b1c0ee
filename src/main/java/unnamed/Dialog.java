package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped to the width, scrolled with UP and DOWN where it is longer than the screen, with
 * the command labels at the bottom corners. The left soft key or FIRE answers 0, the right soft
 * key -1 where the second label is not empty. The answer is read through the static isDone and
 * getResult.
 */
public final class Dialog {

    private static boolean active;
    private static boolean done;
    private static int result;
    private final Font font = Font.getDefaultFont();
    private String text;
    private String[] commands;
    private int width;
    private int height;
    private Vector lines;
    private int top;
    private final boolean[] keyUsed = new boolean[1];

    public static Dialog create(String text, String[] commands, int type, int width, int height) {
        if (text == null || commands == null || commands.length == 0) {
            return null;
        }
        Dialog dialog = new Dialog();
        dialog.text = text;
        dialog.commands = commands;
        dialog.width = width;
        dialog.height = height;
        return dialog;
    }

    /**
     * Starts a new answer.
     */
    public static void setActive(boolean on) {
        active = on;
        done = false;
    }

    public static boolean isDone() {
        return done;
    }

    public static int getResult() {
        return result;
    }

    /**
     * Wraps the text; firstLine is the line shown at the top.
     */
    public boolean prepare(int firstLine) {
        lines = wrap(text, font, width - 4);
        if (firstLine < 0 || firstLine >= lines.size()) {
            return false;
        }
        top = firstLine;
        return true;
    }

    public boolean draw(Graphics g) {
        if (lines == null) {
            return false;
        }
        g.setFont(font);
        g.setColor(0xffffff);
        for (int i = top; i < top + visibleLines() && i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 2, (i - top) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        drawCommands(g, font, commands, width, height);
        return true;
    }

    /**
     * Acts once per key press.
     */
    public void handleKey(boolean held, int keyCode, int gameAction) {
        if (!newPress(held, keyUsed) || !active) {
            return;
        }
        if (keyCode == -6 || gameAction == Canvas.FIRE) {
            answer(0);
        } else if (keyCode == -7 && hasSecondCommand(commands)) {
            answer(-1);
        } else if (gameAction == Canvas.UP && top > 0) {
            top--;
        } else if (gameAction == Canvas.DOWN && top + visibleLines() < lines.size()) {
            top++;
        }
    }

    private int visibleLines() {
        return (height - font.getHeight()) / font.getHeight();
    }

    private static void answer(int value) {
        result = value;
        active = false;
        done = true;
    }

    /**
     * True once for each key press: used[0] remembers that the held key has been acted on.
     */
    static boolean newPress(boolean held, boolean[] used) {
        if (!held || used[0]) {
            used[0] = held;
            return false;
        }
        used[0] = true;
        return true;
    }

    static boolean hasSecondCommand(String[] commands) {
        return commands.length > 1 && commands[1].length() > 0;
    }

    static void drawCommands(Graphics g, Font font, String[] commands, int width, int height) {
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(commands[0], 2, height - font.getHeight(), Graphics.TOP | Graphics.LEFT);
        if (hasSecondCommand(commands)) {
            g.drawString(commands[1], width - 2, height - font.getHeight(), Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Splits text at its line breaks and between words so that each line fits the width.
     */
    static Vector wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = "";
            int word = start;
            while (word < end) {
                int space = text.indexOf(' ', word);
                if (space == -1 || space > end) {
                    space = end;
                }
                String next = line.length() == 0 ? text.substring(word, space) : line + " " + text.substring(word, space);
                if (font.stringWidth(next) > width && line.length() > 0) {
                    lines.addElement(line);
                    line = text.substring(word, space);
                } else {
                    line = next;
                }
                word = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }
}
