/*
 * Thin wrapper that forwards clip, colour, rectangle and image calls to a MIDP Graphics; the field
 * is package-private so TextFont can set the font and draw strings on the same Graphics.
 */
package com.talsavel.framework;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsContext {

    final Graphics graphics;

    public GraphicsContext(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setClip(int x, int y, int w, int h) {
        this.graphics.setClip(x, y, w, h);
    }

    public void setColor(int rgb) {
        this.graphics.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        this.graphics.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        this.graphics.drawRect(x, y, w, h);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        this.graphics.drawImage(image, x, y, anchor);
    }
}
