/*
 * Shows one article's title, body and date in the inherited text view, with an optional picture
 * fetched over HTTP on a background thread. Back returns to whichever article screen opened it.
 */
package com.talsavel.mnews;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import com.talsavel.framework.Messages;

import unnamed.Article;
import unnamed.Category;

public final class ArticleView extends HelpScreen {

    public Category category;
    public Article article;
    public String title;
    public String body;
    public String date;
    public String imageUrl;
    private String loadedUrl;
    private BaseScreen opener;

    public ArticleView(AppContext context) {
        super(context);
    }

    public void layoutScreen() {
        // The opener is updated only when arriving from an article screen; arriving from elsewhere
        // keeps the earlier one.
        if (previous instanceof ArticleScreen) {
            this.opener = previous;
        }
        setTitle(this.category.getTitle());
        setSoftKeys("", Messages.get("SFK_BACK"));
        setSize(getWidth(), getHeight());
        this.view.setText(this.title, this.body, this.date);
        // Null-aware comparison: the picture is cleared and fetched again only when the URL
        // differs from the last one requested.
        if (this.imageUrl == null ? this.loadedUrl != null : !this.imageUrl.equals(this.loadedUrl)) {
            this.loadedUrl = this.imageUrl;
            this.view.image = null;
            if (this.imageUrl != null) {
                loadImage(this.imageUrl);
            }
        }
    }

    private void loadImage(final String url) {
        new Thread() {
            public void run() {
                try {
                    byte[] data = HttpRequest.post(url, "POST", new Hashtable());
                    Image image = Image.createImage(data, 0, data.length);
                    // Locks the application, the same monitor as the frame loop, and drops the
                    // image if a different URL was requested meanwhile.
                    synchronized (resources) {
                        if (url.equals(ArticleView.this.loadedUrl)) {
                            ArticleView.this.view.image = image;
                            ArticleView.this.view.scrollBy(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    void back() {
        int id = this.opener == getScreen(5) ? 5 : 4;
        prepareScreen(id);
        showScreen(id, this, -1);
    }
}
