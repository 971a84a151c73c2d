/*
 * Turns a document whose children each hold type and value elements into a static list of
 * instances, one pair per child.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ResponseParser {

    private static Vector items;
    private static XmlParser document;

    private final int type;
    private final String value;

    private ResponseParser(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public static void parse(byte[] data) throws IOException {
        // Each call makes a new list, so a list fetched earlier through items() keeps the old
        // pairs.
        items = new Vector();
        document = XmlParser.parse(new ByteArrayInputStream(data), "UTF-8");
        Vector messages = document.getChildren();
        for (int i = 0; i < messages.size(); i++) {
            XmlParser message = (XmlParser) messages.elementAt(i);
            items.addElement(new ResponseParser(Integer.parseInt(message.getChild("type").getText()), message.getChild("value").getText()));
        }
    }

    /**
     * Only the stored document is cleared; items() stays readable afterwards, as the parser test
     * checks.
     */
    public static void reset() {
        document = null;
    }

    public static Vector items() {
        return items;
    }

    public int type() {
        return this.type;
    }

    public String value() {
        return this.value;
    }
}
