/*
 * Base for the app's screens and home of their shared static state: eight screen slots filled on
 * demand by AppContext, the current and previous screen, and a horizontal slide. Callers switch
 * screens with prepareScreen, which hides the old screen and lays out the new one, then
 * showScreen, which starts the slide. Each frame, slide moves the offset toward 0, and paint draws
 * both screens shifted until it arrives. Subclasses override the empty hooks and draw through
 * paintWithOffset, so the same code serves still and sliding frames.
 */
package com.talsavel.mnews;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.talsavel.framework.GraphicsContext;
import com.talsavel.framework.TextFont;

public class BaseScreen {

    public static AppContext resources;
    public static boolean barsVisible = true;
    public static int redrawCount;
    public static int transitionOffset;

    static BaseScreen current;
    static BaseScreen previous;
    private static int direction;
    /**
     * Indexed by screen id from 0 to 7; an id that createScreen does not handle yields null.
     */
    private static final BaseScreen[] screens = new BaseScreen[8];

    private String title = "";
    private String leftKey = "";
    private String rightKey = "";

    public BaseScreen(AppContext context) {
        resources = context;
    }

    public static BaseScreen getScreen(int id) {
        if (screens[id] == null) {
            screens[id] = resources.createScreen(id);
        }
        return screens[id];
    }

    public static void prepareScreen(int id) {
        BaseScreen screen = getScreen(id);
        if (current != null && current != screen) {
            current.onHide();
        }
        previous = current;
        current = screen;
        screen.layoutScreen();
    }

    public void showScreen(int id, BaseScreen from, int dir) {
        current = getScreen(id);
        previous = from;
        direction = dir;
        // With width 240 and dir 1, the new screen starts 240 px to the right; with dir -1 it
        // starts to the left.
        transitionOffset = dir * getWidth();
    }

    static void slide() {
        if (transitionOffset != 0) {
            // Each frame moves a quarter of the width, at least 1 px: 240 goes to 180, 120, 60 and
            // 0 over four frames. Then the new screen's resetTimer is told whether the slide went
            // backward.
            int step = direction * Math.max(1, resources.getViewWidth() / 4);
            transitionOffset = direction > 0 ? Math.max(0, transitionOffset - step) : Math.min(0, transitionOffset - step);
            if (transitionOffset == 0) {
                current.resetTimer(direction < 0);
            }
        }
    }

    /**
     * Splits text at newlines into paragraphs and greedily packs space-separated words into lines
     * no wider than width; a word wider than width still gets its own line. A paragraph starting
     * with '$' is measured in the bold font, and each of its lines keeps the '$' prefix. Empty
     * paragraphs give empty lines, so "a" followed by a newline yields "a" and "".
     */
    public static Vector wrapText(String text, TextFont bold, TextFont font, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            String mark = paragraph.startsWith("$") ? "$" : "";
            TextFont f = mark.length() > 0 ? bold : font;
            StringBuffer line = new StringBuffer();
            // The bound includes the length so the last word, ended by the paragraph end rather
            // than a space, is added.
            for (int i = mark.length(); i <= paragraph.length(); ) {
                int space = paragraph.indexOf(' ', i);
                if (space < 0) {
                    space = paragraph.length();
                }
                String word = paragraph.substring(i, space);
                if (line.length() > 0 && f.stringWidth(line + " " + word) > width) {
                    lines.addElement(mark + line);
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
                i = space + 1;
            }
            lines.addElement(mark + line);
            start = end + 1;
        }
        return lines;
    }

    int barSpace() {
        return barsVisible ? Layout.barHeight : 0;
    }

    /**
     * Pound (-1048576) toggles rotation and star (-2097152) toggles the bars; returning true tells
     * the caller to lay out again.
     */
    boolean turnKey(int key) {
        if (key == -1048576) {
            resources.updateSize();
        } else if (key == -2097152) {
            barsVisible = !barsVisible;
        } else {
            return false;
        }
        return true;
    }

    boolean softKeyTap(int x, int y) {
        if (barsVisible && y > getHeight() - Layout.barHeight) {
            // A tap on the bottom bar becomes key -32 on its left half or -64 on its right, the
            // values mapKey gives codes -6 and -7.
            keyPressed(x < getWidth() / 2 ? -32 : -64);
            return true;
        }
        return false;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSoftKeys(String left, String right) {
        this.leftKey = left;
        this.rightKey = right;
    }

    public int getWidth() {
        return resources.getViewWidth();
    }

    public int getHeight() {
        return resources.getViewHeight();
    }

    public int getScreenWidth() {
        return getWidth();
    }

    public int getScreenHeight() {
        return getHeight();
    }

    public void paintBackground(GraphicsContext g, int offset, int colour) {
        g.setClip(offset, 0, getWidth(), getHeight());
        g.setColor(colour);
        g.fillRect(offset, 0, getWidth(), getHeight());
    }

    private void paintBar(GraphicsContext g, int offset, int y) {
        g.setClip(offset, 0, getWidth(), getHeight());
        g.setColor(0x1e5aa8);
        g.fillRect(offset, y, getWidth(), Layout.barHeight);
        // Leaves white selected for the caption drawn next.
        g.setColor(0xffffff);
    }

    public void paintHeader(GraphicsContext g, int offset) {
        if (barsVisible) {
            paintBar(g, offset, 0);
            resources.boldFont.drawString(g, this.title, offset + getWidth() / 2, 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void paintFooter(GraphicsContext g, int offset) {
        if (barsVisible) {
            int y = getHeight() - Layout.barHeight;
            paintBar(g, offset, y);
            resources.boldFont.drawString(g, this.leftKey, offset + 3, y + 2, Graphics.LEFT | Graphics.TOP);
            resources.boldFont.drawString(g, this.rightKey, offset + getWidth() - 3, y + 2, Graphics.RIGHT | Graphics.TOP);
        }
    }

    public void paintFrame(GraphicsContext g, int offset) {
        paintBackground(g, offset, 0xffffff);
        paintHeader(g, offset);
        paintFooter(g, offset);
    }

    public void paintShade(GraphicsContext g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x808080);
        for (int y = 0; y < getHeight(); y += 2) {
            g.fillRect(0, y, getWidth(), 1);
        }
    }

    public void paintTransition(GraphicsContext g) {
        // The old screen sits one width behind the new one: for dir 1 and offset 180 it is drawn
        // at -60.
        previous.paintWithOffset(g, transitionOffset - direction * getWidth());
        paintWithOffset(g, transitionOffset);
    }

    public void layoutScreen() {
    }

    public void onHide() {
    }

    public void paint(GraphicsContext g) {
        if (transitionOffset != 0) {
            paintTransition(g);
        } else {
            paintWithOffset(g, 0);
        }
    }

    public void paintWithOffset(GraphicsContext g, int offset) {
    }

    public void keyPressed(int keyCode) {
    }

    public void setDragOrigin(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    public void resetTimer(boolean release) {
    }

    public void suspend() {
    }

    public void pauseRequest() {
    }

    public void tick() {
    }

    public void updateTitle(int width, int height) {
    }
}
