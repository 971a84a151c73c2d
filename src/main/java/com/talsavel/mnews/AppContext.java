/*
 * Concrete application that owns the shared fonts and an image cache, and routes every frame,
 * paint and input hook to BaseScreen.current. The constructor sets the bar height and registers
 * itself as BaseScreen.resources before preparing screen 0, because screen layout reads both. It
 * starts the 50 ms timer last, so frame never runs before a screen is current.
 */
package com.talsavel.mnews;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import com.talsavel.framework.Application;
import com.talsavel.framework.GraphicsContext;
import com.talsavel.framework.TextFont;

public final class AppContext extends Application {

    private static final Hashtable images = new Hashtable();

    public final TextFont font = new TextFont(Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public final TextFont boldFont = new TextFont(Font.STYLE_BOLD, Font.SIZE_SMALL);
    public final TextFont listFont = new TextFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    AppContext(MainMidlet midlet) {
        super(midlet);
        Layout.barHeight = this.boldFont.getHeight() + 4;
        BaseScreen.resources = this;
        BaseScreen.prepareScreen(0);
        startTimer(50);
    }

    /**
     * Caches each image by name for good; a failed load is not cached and returns null, so the
     * next call tries again.
     */
    public static Image loadImage(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name);
                images.put(name, image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    BaseScreen createScreen(int id) {
        switch (id) {
        case 0: return new NewsScreen(this);
        case 1: return new HelpScreen(this);
        case 2: return new NewsItemView(this);
        // Ids 4 and 5 build separate ArticleScreen instances, because BaseScreen caches one screen
        // per id.
        case 4:
        case 5: return new ArticleScreen(this);
        case 6: return new ArticleView(this);
        case 7: return new NewsListScreen(this);
        }
        return null;
    }

    synchronized void suspend() {
        BaseScreen.current.suspend();
    }

    protected void frame() {
        BaseScreen.current.tick();
        BaseScreen.slide();
    }

    protected void render(GraphicsContext g) {
        BaseScreen.current.paint(g);
    }

    protected void key(int key) {
        BaseScreen.current.keyPressed(key);
    }

    protected void touch(int kind, int x, int y) {
        // Kind 0 is press, 1 is drag and 2 is release, as passed by Application's pointer
        // handlers.
        if (kind == 0) {
            BaseScreen.current.setDragOrigin(x, y);
        } else if (kind == 1) {
            BaseScreen.current.pointerDragged(x, y);
        } else {
            BaseScreen.current.pointerReleased(x, y);
        }
    }

    protected void resized(int w, int h) {
        if (BaseScreen.current != null) {
            BaseScreen.current.updateTitle(w, h);
        }
    }

    protected void hidden() {
        BaseScreen.current.pauseRequest();
    }
}
