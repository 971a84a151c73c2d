/*
 * Holds the bar height that AppContext sets from the bold font.
 */
package com.talsavel.mnews;

public final class Layout {

    public static int barHeight;
}
