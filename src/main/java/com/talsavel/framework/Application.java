/*
 * Runs a frame loop for a full-screen MIDP canvas. A worker thread calls frame, then render into
 * an off-screen image, then repaint, and paint copies that image to the screen, turned 90 degrees
 * while rotated. Key, pointer, size and hide events are converted and passed to the abstract hooks
 * while holding the same monitor as frame and render, so input handling and drawing never overlap.
 */
package com.talsavel.framework;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public abstract class Application extends Canvas implements Runnable {

    /**
     * Set by the constructor, so it refers to the most recently constructed instance.
     */
    private static Application instance;

    private final MIDlet midlet;
    private Thread thread;
    private Image buffer;
    private boolean rotated;
    private int delay;

    protected Application(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public static Application getInstance() {
        return instance;
    }

    public MIDlet getMidlet() {
        return this.midlet;
    }

    public Canvas getCanvas() {
        return this;
    }

    public int getViewWidth() {
        return this.rotated ? getHeight() : getWidth();
    }

    public int getViewHeight() {
        return this.rotated ? getWidth() : getHeight();
    }

    public void updateSize() {
        this.rotated = !this.rotated;
    }

    /**
     * Only a call made while no loop thread exists starts one; later calls just change the sleep
     * between frames.
     */
    public void startTimer(int ms) {
        this.delay = ms;
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public void exit() {
        this.thread = null;
        this.midlet.notifyDestroyed();
    }

    public void run() {
        while (this.thread == Thread.currentThread()) {
            synchronized (this) {
                // Rebuilt whenever the view size differs from the buffer, such as after rotation
                // swaps width and height.
                if (this.buffer == null || this.buffer.getWidth() != getViewWidth() || this.buffer.getHeight() != getViewHeight()) {
                    this.buffer = Image.createImage(getViewWidth(), getViewHeight());
                }
                frame();
                render(new GraphicsContext(this.buffer.getGraphics()));
            }
            repaint();
            try {
                Thread.sleep(this.delay);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        Image image = this.buffer;
        if (image != null) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                    this.rotated ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Codes -6, -7 and -8 and the pound and star keys map to fixed values first. Digit keys come
     * back as their own codes, even when the device also gives them a game action. Otherwise UP,
     * DOWN, LEFT, RIGHT and FIRE map to -1, -2, -4, -8 and -16, and any other key returns its raw
     * code.
     */
    public static int mapKey(int code, int action) {
        switch (code) {
        case -6: return -32;
        case -7: return -64;
        case -8: return -256;
        case KEY_POUND: return -1048576;
        case KEY_STAR: return -2097152;
        }
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return code;
        }
        switch (action) {
        case UP: return -1;
        case DOWN: return -2;
        case LEFT: return -4;
        case RIGHT: return -8;
        case FIRE: return -16;
        }
        return code;
    }

    protected void keyPressed(int code) {
        int action = 0;
        // An invalid code makes getGameAction throw, and action stays 0, which matches no game
        // action.
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        synchronized (this) {
            key(mapKey(code, action));
        }
    }

    protected void pointerPressed(int x, int y) {
        pointer(0, x, y);
    }

    protected void pointerDragged(int x, int y) {
        pointer(1, x, y);
    }

    protected void pointerReleased(int x, int y) {
        pointer(2, x, y);
    }

    private synchronized void pointer(int kind, int x, int y) {
        // Maps a physical point into rotated view coordinates: with physical width 240, a touch at
        // (10, 50) becomes (50, 229).
        if (this.rotated) {
            int t = x;
            x = y;
            y = getWidth() - 1 - t;
        }
        touch(kind, x, y);
    }

    protected synchronized void sizeChanged(int w, int h) {
        resized(w, h);
    }

    protected synchronized void hideNotify() {
        hidden();
    }

    protected abstract void frame();

    protected abstract void render(GraphicsContext g);

    protected abstract void key(int key);

    protected abstract void touch(int kind, int x, int y);

    protected abstract void resized(int w, int h);

    protected abstract void hidden();
}
