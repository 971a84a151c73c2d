/*
 * Callbacks for a chosen dialog or list item and a finished request.
 */
package com.talsavel.framework;

public interface Listener {

    void onDialogResult(int action, int index, Object source);

    void onRequestComplete();
}
