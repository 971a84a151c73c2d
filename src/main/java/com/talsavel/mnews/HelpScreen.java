/*
 * Shows a titled text in the Theme view between the bars, scrolled by keys or drag, and slides
 * back to screen 0 on back keys.
 */
package com.talsavel.mnews;

import com.talsavel.framework.GraphicsContext;
import com.talsavel.framework.Messages;

public class HelpScreen extends BaseScreen {

    final Theme view;
    private int dragY;

    public HelpScreen(AppContext context) {
        super(context);
        this.view = new Theme(this, resources.font, resources.boldFont);
    }

    public void setSize(int width, int height) {
        // The view fills the space between the bars: height 320 with 18 px bars gives a 284 px
        // view at y 18.
        this.view.setBounds(0, barSpace(), width, height - 2 * barSpace());
    }

    public void setContent(String title, String text) {
        setTitle(title);
        this.view.setText(null, text, null);
    }

    public void layoutScreen() {
        setSoftKeys("", Messages.get("SFK_BACK"));
    }

    void back() {
        prepareScreen(0);
        showScreen(0, this, -1);
    }

    public void paintWithOffset(GraphicsContext g, int offset) {
        paintFrame(g, offset);
        this.view.paint(g, offset);
    }

    public void keyPressed(int key) {
        // Input is ignored while a slide runs.
        if (transitionOffset != 0) {
            return;
        }
        if (key == -64 || key == -256) {
            back();
        } else if (turnKey(key)) {
            setSize(getWidth(), getHeight());
        } else {
            this.view.keyPressed(key);
        }
    }

    public void setDragOrigin(int x, int y) {
        this.dragY = y;
    }

    public void pointerDragged(int x, int y) {
        // Scrolls by the distance since the previous drag event and then moves the origin, so
        // scrolling follows the finger.
        this.view.scrollBy(y - this.dragY);
        this.dragY = y;
    }

    public void pointerReleased(int x, int y) {
        softKeyTap(x, y);
    }
}
