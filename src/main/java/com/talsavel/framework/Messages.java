/*
 * Looks up UI strings from the /messages.txt resource, read as UTF-8 into a static table on the
 * first call; a missing key returns the key itself.
 */
package com.talsavel.framework;

import java.io.InputStreamReader;
import java.util.Hashtable;

public class Messages {

    private static Hashtable texts;

    public static String get(String key) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                InputStreamReader in = new InputStreamReader(Messages.class.getResourceAsStream("/messages.txt"), "UTF-8");
                StringBuffer line = new StringBuffer();
                for (int c = in.read(); c != -1; c = in.read()) {
                    if (c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    String s = line.toString();
                    int eq = s.indexOf('=');
                    // Only lines ended by a newline, with '=' after at least one character, are
                    // stored; they are split at the first '='.
                    if (eq > 0) {
                        texts.put(s.substring(0, eq), s.substring(eq + 1));
                    }
                    line.setLength(0);
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String text = (String) texts.get(key);
        return text == null ? key : text;
    }
}
