/*
 * Holds the single shared list of categories, parsed from a server document that also carries the
 * session config.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import com.talsavel.mnews.Session;

public final class CategoryList {

    private static CategoryList instance;

    private final Vector categories = new Vector();

    public static CategoryList getInstance() {
        if (instance == null) {
            instance = new CategoryList();
        }
        return instance;
    }

    public Vector getCategories() {
        return this.categories;
    }

    public void parse(byte[] data) {
        // Cleared first, so a failed parse leaves only the categories read before the error.
        this.categories.removeAllElements();
        try {
            Vector items = XmlParser.parse(new ByteArrayInputStream(data), "UTF-8").getChildren();
            for (int i = 0; i < items.size(); i++) {
                XmlParser item = (XmlParser) items.elementAt(i);
                // Only children named category become entries; Session.loadConfig reads the config
                // elements from the same bytes.
                if ("category".equals(item.name)) {
                    this.categories.addElement(new Category(Integer.parseInt(item.getChild("id").getText()), item.getChild("title").getText()));
                }
            }
            Session.getInstance().loadConfig(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
