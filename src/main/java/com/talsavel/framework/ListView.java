/*
 * Draws a vertically scrolling, single-selection text list inside a rectangle and reports the
 * chosen item's id to a Listener. Parallel vectors hold ids and texts; top is the scroll offset in
 * pixels, and shift scrolls the selected text sideways when it is too wide. update, called per
 * tick, advances that shift; paint takes a horizontal offset for slides.
 */
package com.talsavel.framework;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListView {

    private final Listener listener;
    private final TextFont font;
    private final TextFont selectedFont;
    private final Vector ids = new Vector();
    private final Vector items = new Vector();
    private int x;
    private int y;
    private int width;
    private int height;
    private int selected;
    private int top;
    private int shift;

    public ListView(Listener listener, TextFont font, TextFont selectedFont) {
        this.listener = listener;
        this.font = font;
        this.selectedFont = selectedFont;
    }

    public void addItem(int id, String text) {
        this.ids.addElement(new Integer(id));
        this.items.addElement(text);
    }

    public void clear() {
        this.ids.removeAllElements();
        this.items.removeAllElements();
        this.selected = 0;
        this.top = 0;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        refresh();
    }

    private int rowHeight() {
        return Math.max(this.font.getHeight(), this.selectedFont.getHeight()) + 4;
    }

    /**
     * Scrolls just enough to keep the selected row visible, then clamps. With row 20, height 100
     * and selected 6, the row's bottom 140 is past 0 + 100, so top becomes 40.
     */
    public void refresh() {
        int row = rowHeight();
        if (this.selected * row < this.top) {
            this.top = this.selected * row;
        }
        if ((this.selected + 1) * row > this.top + this.height) {
            this.top = (this.selected + 1) * row - this.height;
        }
        scrollBy(0);
    }

    public void scrollBy(int dy) {
        // A positive dy lowers top. When all rows fit, the upper bound is negative and the outer
        // max pins top at 0.
        this.top = Math.max(0, Math.min(this.top - dy, this.items.size() * rowHeight() - this.height));
    }

    public void paint(GraphicsContext g, int offset) {
        int row = rowHeight();
        g.setClip(this.x + offset, this.y, this.width, this.height);
        g.setColor(0xffffff);
        g.fillRect(this.x + offset, this.y, this.width, this.height);
        for (int i = 0; i < this.items.size(); i++) {
            int rowY = this.y + i * row - this.top;
            boolean current = i == this.selected;
            if (current) {
                g.setColor(0x1e5aa8);
                g.fillRect(this.x + offset, rowY, this.width, row);
            }
            g.setColor(current ? 0xffffff : 0);
            (current ? this.selectedFont : this.font).drawString(g, (String) this.items.elementAt(i),
                    this.x + offset + 4 - (current ? this.shift : 0), rowY + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void keyPressed(int key) {
        int count = this.items.size();
        if (count == 0) {
            return;
        }
        if (key == -1) {
            select((this.selected + count - 1) % count);
        } else if (key == -2) {
            select((this.selected + 1) % count);
        } else if (key == -16 || key == -4194304) {
            choose();
        } else if (key >= '1' && key <= '9' && key - '1' < count) {
            select(key - '1');
            choose();
        }
    }

    public void selectAt(int px, int py) {
        int index = (py - this.y + this.top) / rowHeight();
        // The py check stops taps above the list from rounding to row 0, since integer division
        // truncates toward zero.
        if (py >= this.y && index < this.items.size()) {
            select(index);
            choose();
        }
    }

    public void setSelectedId(int id) {
        int index = this.ids.indexOf(new Integer(id));
        if (index >= 0) {
            select(index);
        }
    }

    private void select(int index) {
        this.selected = index;
        this.shift = 0;
        refresh();
    }

    private void choose() {
        // Passes the stored id, not the row position, with a fixed action value.
        this.listener.onDialogResult(5551, ((Integer) this.ids.elementAt(this.selected)).intValue(), this);
    }

    public void update() {
        if (this.selected < this.items.size()) {
            // Marquee for the selected text: a 300 px string in a 240 px list gives overflow 68,
            // so shift steps 0, 2, ... 86 and restarts. The extra 20 px act as a pause.
            int overflow = this.selectedFont.stringWidth((String) this.items.elementAt(this.selected)) - this.width + 8;
            this.shift = overflow > 0 ? (this.shift + 2) % (overflow + 20) : 0;
        }
    }

    public void pause() {
        this.shift = 0;
    }
}
