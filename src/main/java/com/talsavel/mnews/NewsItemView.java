/*
 * Lists a category's articles as numbered rows and opens the chosen one in article screen 4,
 * sliding forward; back keys slide back to screen 7. Each row's id is its position in the
 * category's article vector, so the index passed to onDialogResult addresses that vector directly.
 */
package com.talsavel.mnews;

import java.util.Vector;

import com.talsavel.framework.GraphicsContext;
import com.talsavel.framework.ListView;
import com.talsavel.framework.Listener;
import com.talsavel.framework.Messages;

import unnamed.Article;
import unnamed.Category;

public final class NewsItemView extends BaseScreen implements Listener {

    public Category category;
    /**
     * A pending selection by category-specific id; it is turned into a row at the next paint and
     * then reset to -1, meaning none.
     */
    public int selectedId = -1;
    private final ListView list;
    private int dragX;
    private int dragY;

    public NewsItemView(AppContext context) {
        super(context);
        this.list = new ListView(this, resources.font, resources.listFont);
    }

    public void layoutScreen() {
        setTitle(this.category.getTitle());
        setSoftKeys(Messages.get("SFK_SELECT"), Messages.get("SFK_BACK"));
        this.list.clear();
        Vector articles = this.category.getArticles();
        for (int i = 0; i < articles.size(); i++) {
            this.list.addItem(i, (i + 1) + ". " + ((Article) articles.elementAt(i)).title);
        }
        layoutList();
    }

    private void layoutList() {
        this.list.setBounds(0, barSpace(), getWidth(), getHeight() - 2 * barSpace());
    }

    public void tick() {
        this.list.update();
    }

    public void paintWithOffset(GraphicsContext g, int offset) {
        if (this.selectedId >= 0) {
            this.list.setSelectedId(this.category.indexOf(this.selectedId));
            this.selectedId = -1;
        }
        paintFrame(g, offset);
        this.list.paint(g, offset);
    }

    public void keyPressed(int key) {
        if (transitionOffset != 0) {
            return;
        }
        if (key == -64 || key == -256) {
            prepareScreen(7);
            showScreen(7, this, -1);
        } else if (key == -32) {
            // Key -32, from code -6 or a tap on the left half of the bottom bar, acts like fire.
            this.list.keyPressed(-16);
        } else if (turnKey(key)) {
            layoutList();
        } else {
            this.list.keyPressed(key);
        }
    }

    public void onDialogResult(int action, int index, Object source) {
        ArticleScreen screen = (ArticleScreen) getScreen(4);
        screen.currentItem = this.category;
        screen.currentArticle = (Article) this.category.getArticles().elementAt(index);
        prepareScreen(4);
        showScreen(4, this, 1);
    }

    public void onRequestComplete() {
    }

    public void setDragOrigin(int x, int y) {
        this.dragX = x;
        this.dragY = y;
    }

    public void pointerReleased(int x, int y) {
        if (!softKeyTap(x, y)) {
            // A release within 20 px vertically of the press counts as a tap at the press point.
            // Longer drags scroll once by the whole distance, so pressing at y 100 and releasing
            // at 160 lowers top by 60.
            if (Math.abs(y - this.dragY) < 20) {
                this.list.selectAt(this.dragX, this.dragY);
            } else {
                this.list.scrollBy(y - this.dragY);
            }
        }
    }
}
