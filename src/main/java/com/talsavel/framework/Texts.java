/*
 * Adds nothing; calls resolve to the inherited Messages lookup.
 */
package com.talsavel.framework;

public class Texts extends Messages {
}
