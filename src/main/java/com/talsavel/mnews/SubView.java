/*
 * Shows a centred dialog with the session message and a yes/no prompt. Yes posts copy id and token
 * to the extend endpoint through the shared HttpRequest instance. While that request is set, paint
 * overlays it and keys go to it. onRequestComplete clears it, then either reports action 0 to the
 * listener or rewrites the dialog text. Declining reports action 1.
 */
package com.talsavel.mnews;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.talsavel.framework.GraphicsContext;
import com.talsavel.framework.Listener;
import com.talsavel.framework.Messages;

final class SubView implements Listener {

    private static final String HTTP_REQ_EXTEND = "http://203.0.113.10/bamservice/index.php/data/extend";

    private final AppContext app;
    private final Listener listener;
    private Vector lines;
    private HttpRequest request;

    SubView(AppContext app, Listener listener) {
        this.app = app;
        this.listener = listener;
    }

    void show() {
        setText(Session.getInstance().getMessage() + "\n \nGia hạn ngay?");
    }

    private void setText(String text) {
        this.lines = BaseScreen.wrapText(text, this.app.boldFont, this.app.font, this.app.getViewWidth() - 30);
    }

    void paint(GraphicsContext g) {
        int width = this.app.getViewWidth();
        int lineHeight = this.app.font.getHeight();
        // One row more than the text, for the yes/no labels, plus 12 px; with 3 lines of 14 px the
        // box is 68 px high and, in a 200 px view, starts at y 66.
        int height = (this.lines.size() + 1) * lineHeight + 12;
        int top = (this.app.getViewHeight() - height) / 2;
        g.setClip(0, 0, width, this.app.getViewHeight());
        g.setColor(0xffffff);
        g.fillRect(8, top, width - 16, height);
        g.setColor(0x1e5aa8);
        g.drawRect(8, top, width - 16, height);
        g.setColor(0);
        for (int i = 0; i < this.lines.size(); i++) {
            this.app.font.drawString(g, (String) this.lines.elementAt(i), width / 2, top + 4 + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        // Labels sit on that extra row: 66 + 68 - 4 - 14 = 116, just below the third text line,
        // which starts at 98.
        int bottom = top + height - 4 - lineHeight;
        this.app.boldFont.drawString(g, Messages.get("SFK_YES"), 14, bottom, Graphics.LEFT | Graphics.TOP);
        this.app.boldFont.drawString(g, Messages.get("SFK_NO"), width - 14, bottom, Graphics.RIGHT | Graphics.TOP);
        if (this.request != null) {
            this.request.paint(g);
        }
    }

    void keyPressed(int key) {
        if (this.request != null) {
            this.request.keyPressed(key);
        } else if (key == -16 || key == -32 || key == -4194304) {
            this.request = HttpRequest.instance;
            this.request.listener = this;
            this.request.setMode(1);
            Hashtable params = new Hashtable();
            params.put("copy_id", Session.getInstance().getCopyId());
            params.put("token", Session.getInstance().getToken());
            this.request.send(HTTP_REQ_EXTEND, "POST", true, params);
        } else if (key == -64 || key == -256) {
            this.listener.onDialogResult(1, 0, this);
        }
    }

    void pointerReleased(int x, int y) {
        // A tap on the left half acts like the left soft key under the yes label; a tap on the
        // right half acts like the right one under no.
        keyPressed(x < this.app.getViewWidth() / 2 ? -32 : -64);
    }

    public void onRequestComplete() {
        byte[] response = this.request.getResponse();
        // The request is cleared before the listener is told, so later keys reach the dialog
        // again.
        boolean paid = !this.request.cancelled && response != null && response.length == 1 && response[0] == '1';
        this.request = null;
        if (paid) {
            this.listener.onDialogResult(0, 0, this);
        } else {
            // On failure the dialog stays open with new text, and another yes sends a fresh
            // request.
            setText("Chưa thanh toán: chưa gia hạn được.");
        }
    }

    public void onDialogResult(int action, int index, Object source) {
    }
}
