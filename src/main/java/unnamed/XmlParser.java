/*
 * Parses a small XML subset into a tree of nodes, each with a name, children and accumulated text.
 * The recursive read walks the input through the static fields source and position, so parse is
 * synchronized. Attributes are ignored, '?' and '!' tags are skipped, and closing tags are not
 * matched by name.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class XmlParser {

    private static final String[] ENTITIES = {"lt", "gt", "amp", "quot", "apos"};
    private static String source;
    private static int position;

    public final String name;
    private final Vector children = new Vector();
    private final StringBuffer text = new StringBuffer();

    private XmlParser(String name) {
        this.name = name;
    }

    public static synchronized XmlParser parse(InputStream in, String encoding) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            data.write(b);
        }
        source = new String(data.toByteArray(), encoding);
        position = 0;
        // An unnamed root collects the top-level elements and only its first child is returned;
        // input with no element, such as "2", fails.
        XmlParser document = new XmlParser(null);
        read(document);
        if (document.children.isEmpty()) {
            throw new IOException("no element");
        }
        return (XmlParser) document.children.elementAt(0);
    }

    private static void read(XmlParser parent) throws IOException {
        while (position < source.length()) {
            int open = source.indexOf('<', position);
            if (open < 0) {
                open = source.length();
            }
            // Every text segment between tags is decoded and appended, so "<a>x<b/>y</a>" gives a
            // the text "xy".
            parent.text.append(decode(source.substring(position, open)));
            int close = source.indexOf('>', open);
            if (open == source.length()) {
                position = open;
            } else if (close < 0) {
                throw new IOException("unclosed tag");
            } else {
                String tag = source.substring(open + 1, close);
                position = close + 1;
                if (tag.startsWith("/")) {
                    // Any closing tag ends the current element; in "<a><b></a>" it closes b, and a
                    // then runs to the end of input.
                    return;
                }
                if (!tag.startsWith("?") && !tag.startsWith("!")) {
                    int end = 0;
                    // The name stops at the first whitespace or '/', so "e/" yields e.
                    while (end < tag.length() && " \t\r\n/".indexOf(tag.charAt(end)) < 0) {
                        end++;
                    }
                    XmlParser child = new XmlParser(tag.substring(0, end));
                    parent.children.addElement(child);
                    // A tag ending in '/' is self-closing, so nothing is read into it.
                    if (!tag.endsWith("/")) {
                        read(child);
                    }
                }
            }
        }
        // Only the unnamed root may reach the end of input; a named element left open there fails.
        if (parent.name != null) {
            throw new IOException("unclosed element " + parent.name);
        }
    }

    private static String decode(String s) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        for (int amp = s.indexOf('&'); amp >= 0; amp = s.indexOf('&', i)) {
            int semi = s.indexOf(';', amp);
            if (semi < 0) {
                // An '&' with no later ';' stops decoding, and the rest is appended unchanged.
                break;
            }
            out.append(s.substring(i, amp));
            String entity = s.substring(amp + 1, semi);
            int k = 0;
            while (k < ENTITIES.length && !ENTITIES[k].equals(entity)) {
                k++;
            }
            if (k < ENTITIES.length) {
                // The match index picks the character, so this string must follow the order of
                // ENTITIES: amp is index 2, giving '&'.
                out.append("<>&\"'".charAt(k));
            } else if (entity.startsWith("#x")) {
                // "&#x42;" and "&#65;" give B and A; a non-number here throws
                // NumberFormatException, not IOException.
                out.append((char) Integer.parseInt(entity.substring(2), 16));
            } else if (entity.startsWith("#")) {
                out.append((char) Integer.parseInt(entity.substring(1)));
            } else {
                out.append(s.substring(amp, semi + 1));
            }
            i = semi + 1;
        }
        return out.append(s.substring(i)).toString();
    }

    public XmlParser getChild(String name) {
        for (int i = 0; i < this.children.size(); i++) {
            XmlParser child = (XmlParser) this.children.elementAt(i);
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public Vector getChildren() {
        return this.children;
    }

    public String getText() {
        return this.text.toString();
    }
}
