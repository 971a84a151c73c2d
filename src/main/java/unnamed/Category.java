/*
 * Holds one category's raw XML and a lazily built list of its articles. parse stores new bytes and
 * rebuilds the list; release drops only the list, so a later open parses the kept bytes again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public final class Category {

    private final int id;
    private final String title;
    private byte[] data;
    private Vector articles;
    public long loadedAt;

    public Category(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public void parse(byte[] data) {
        this.data = data;
        this.articles = null;
        open();
    }

    public boolean isLoaded() {
        // Tells whether bytes were ever supplied, not whether articles are parsed right now.
        return this.data != null;
    }

    public void open() {
        if (this.articles != null) {
            return;
        }
        this.articles = new Vector();
        // Any parse or number error is printed and the articles read before it are kept, so a bad
        // item truncates the list rather than emptying it.
        try {
            Vector items = XmlParser.parse(new ByteArrayInputStream(this.data), "UTF-8").getChildren();
            for (int i = 0; i < items.size(); i++) {
                XmlParser item = (XmlParser) items.elementAt(i);
                Article article = new Article();
                article.id = Integer.parseInt(item.getChild("id").getText());
                article.title = item.getChild("title").getText();
                article.summary = item.getChild("summary").getText();
                article.date = item.getChild("date").getText();
                // Each article gets a one-element array holding the parsed images value.
                article.images = new int[] {Integer.parseInt(item.getChild("images").getText())};
                this.articles.addElement(article);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        this.articles = null;
    }

    public Vector getArticles() {
        return this.articles;
    }

    public int indexOf(int articleId) {
        for (int i = 0; i < this.articles.size(); i++) {
            if (((Article) this.articles.elementAt(i)).id == articleId) {
                return i;
            }
        }
        return -1;
    }

    public Article getAdjacent(int articleId, boolean next) {
        int index = indexOf(articleId);
        if (index < 0) {
            return null;
        }
        // For ids [5, 8, 9], getAdjacent(8, true) gives 9, getAdjacent(9, true) gives null, and an
        // unknown id gives null.
        index += next ? 1 : -1;
        return index >= 0 && index < this.articles.size() ? (Article) this.articles.elementAt(index) : null;
    }
}
