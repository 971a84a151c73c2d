/*
 * Lays out and paints a scrollable page: a bold title with its date, an optional centred image,
 * then the wrapped summary. wrap runs whenever the bounds or the text change. Keys and scrollBy
 * move a target offset, and each paint moves the drawn offset top halfway toward it, so callers
 * must keep repainting while isScrolling is true.
 */
package com.talsavel.mnews;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.talsavel.framework.GraphicsContext;
import com.talsavel.framework.TextFont;

final class Theme {

    private final TextFont font;
    private final TextFont bold;
    private String title;
    private String summary;
    private String date;
    /**
     * A leading '$' on a wrapped line makes paintLines draw it in bold.
     */
    private Vector head = new Vector();
    private Vector body = new Vector();
    /**
     * Set from outside; scrollBy counts its height plus 4 px when it is present.
     */
    Image image;
    private int x;
    private int y;
    private int width;
    private int height;
    private int top;
    private int target;

    Theme(BaseScreen screen, TextFont font, TextFont bold) {
        this.font = font;
        this.bold = bold;
    }

    void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        wrap();
    }

    void setText(String title, String summary, String date) {
        this.title = title;
        this.summary = summary;
        this.date = date;
        this.top = 0;
        this.target = 0;
        wrap();
    }

    private void wrap() {
        // Nothing is wrapped until a summary is set, so setBounds before setText only stores the
        // rectangle.
        if (this.summary != null) {
            // wrapText marks only the title paragraph as bold, so the date line after it is drawn
            // in the regular font.
            this.head = this.title == null ? new Vector()
                    : BaseScreen.wrapText("$" + this.title + "\n" + this.date, this.bold, this.font, this.width - 8);
            this.body = BaseScreen.wrapText(this.summary, this.bold, this.font, this.width - 8);
            scrollBy(0);
        }
    }

    private int lineHeight() {
        return Math.max(this.font.getHeight(), this.bold.getHeight());
    }

    void scrollBy(int dy) {
        int content = (this.head.size() + this.body.size()) * lineHeight() + (this.image == null ? 0 : this.image.getHeight() + 4) + 4;
        // Clamps between 0 and the content height minus the view height; content shorter than the
        // view keeps the target at 0.
        this.target = Math.max(0, Math.min(this.target - dy, content - this.height));
    }

    void keyPressed(int key) {
        if (key == -1) {
            // -1 and -2 are the mapped up and down codes: up lowers the target by half a page,
            // down raises it.
            scrollBy(this.height / 2);
        } else if (key == -2) {
            scrollBy(-this.height / 2);
        }
    }

    boolean isScrolling() {
        return this.top != this.target;
    }

    void paint(GraphicsContext g, int offset) {
        int step = (this.target - this.top) / 2;
        // Eases by halving the gap: from 0 toward 100 the top goes 50, 75, 87, 93, 96, 98, 99,
        // then snaps to 100 once the half-step rounds to 0.
        this.top = step == 0 ? this.target : this.top + step;
        g.setClip(this.x + offset, this.y, this.width, this.height);
        g.setColor(0xffffff);
        g.fillRect(this.x + offset, this.y, this.width, this.height);
        g.setColor(0);
        int lineY = paintLines(g, this.head, this.x + offset + 4, this.y + 2 - this.top);
        if (this.image != null) {
            g.drawImage(this.image, this.x + offset + this.width / 2, lineY + 2, Graphics.HCENTER | Graphics.TOP);
            lineY += this.image.getHeight() + 4;
        }
        paintLines(g, this.body, this.x + offset + 4, lineY);
    }

    private int paintLines(GraphicsContext g, Vector lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.startsWith("$")) {
                this.bold.drawString(g, line.substring(1), x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                this.font.drawString(g, line, x, y, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight();
        }
        return y;
    }
}
