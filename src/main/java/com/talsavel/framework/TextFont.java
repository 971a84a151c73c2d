/*
 * Wraps a system-face MIDP font at a given style and size, measuring text and drawing it through a
 * GraphicsContext.
 */
package com.talsavel.framework;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {

    private final Font font;

    public TextFont(int style, int size) {
        this.font = Font.getFont(Font.FACE_SYSTEM, style, size);
    }

    public int getHeight() {
        return this.font.getHeight();
    }

    public int stringWidth(String text) {
        return this.font.stringWidth(text);
    }

    public void drawString(GraphicsContext g, String text, int x, int y, int anchor) {
        // Graphics.drawString rejects VCENTER, so it becomes TOP with y raised by half the height:
        // y 100 at height 14 becomes 93.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor - Graphics.VCENTER + Graphics.TOP;
            y -= getHeight() / 2;
        }
        g.graphics.setFont(this.font);
        g.graphics.drawString(text, x, y, anchor);
    }
}
