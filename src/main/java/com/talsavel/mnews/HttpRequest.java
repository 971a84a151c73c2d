/*
 * Runs one HTTP request at a time on a background thread and reports to a single Listener; the UI
 * polls it for timeouts and paints a progress box. Each send takes a new serial number. complete,
 * close and a timeout advance the serial, so a worker that finishes later finds its id stale and
 * its data is dropped. The listener must be set before a request completes, since complete calls
 * it unconditionally.
 */
package com.talsavel.mnews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import com.talsavel.framework.Application;
import com.talsavel.framework.GraphicsContext;
import com.talsavel.framework.Listener;

import unnamed.TransferStats;

public final class HttpRequest {

    public static final HttpRequest instance = new HttpRequest();

    /**
     * Indexed by mode; mode 0 shows no caption.
     */
    private static final String[] CAPTIONS = {"", "Đang tải tin...", "Đang kiểm tra...", "Đang đăng ký..."};
    private static final int TIMEOUT = 30000;

    public Listener listener;
    public int retries;
    public boolean failed;
    public boolean timedOut;
    public boolean cancelled;
    private boolean running;
    private boolean cancellable;
    private int mode;
    private int serial;
    private int step;
    private long started;
    private byte[] response;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void send(final String url, final String method, boolean cancellable, final Hashtable params) {
        this.cancellable = cancellable;
        this.failed = false;
        this.timedOut = false;
        this.cancelled = false;
        this.response = null;
        this.running = true;
        this.started = System.currentTimeMillis();
        final int id = ++this.serial;
        // The id and retry count are captured now; with retries 2 the worker tries at most three
        // times, stopping at the first success.
        final int tries = this.retries;
        new Thread() {
            public void run() {
                byte[] data = null;
                for (int i = 0; data == null && i <= tries; i++) {
                    try {
                        data = post(url, method, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Publishes under the application's monitor, the same lock as the frame loop and
                // input handlers; elapsed time is added to the stats even when the result is
                // stale.
                synchronized (Application.getInstance()) {
                    TransferStats.elapsedMillis += (int) (System.currentTimeMillis() - HttpRequest.this.started);
                    if (id == HttpRequest.this.serial) {
                        HttpRequest.this.response = data;
                        HttpRequest.this.failed = data == null;
                        complete();
                    }
                }
            }
        }.start();
    }

    private void complete() {
        this.serial++;
        this.running = false;
        this.listener.onRequestComplete();
    }

    static byte[] post(String url, String method, Hashtable params) throws IOException {
        String server = Application.getInstance().getMidlet().getAppProperty("Server-Url");
        if (server != null) {
            // When the Server-Url application property is set, the scheme and host are dropped and
            // the path that follows is appended to it.
            url = server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
        }
        StringBuffer form = new StringBuffer();
        // Keys go in unencoded and values percent-encoded; Hashtable enumeration order is
        // unspecified, so parameter order can vary.
        for (Enumeration keys = params.keys(); keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            form.append(form.length() == 0 ? "" : "&").append(key).append('=').append(encode((String) params.get(key)));
        }
        byte[] body = form.toString().getBytes("UTF-8");
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200 throws, which the worker counts as a failed try.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                data.write(buffer, 0, n);
            }
            in.close();
            // Counts request body plus response bytes.
            TransferStats.totalBytes += body.length + data.size();
            return data.toByteArray();
        } finally {
            connection.close();
        }
    }

    /**
     * Keeps ASCII letters and digits and writes every other UTF-8 byte as %XX in upper-case hex:
     * "a b" gives "a%20b" and "é" gives "%C3%A9".
     */
    private static String encode(String value) throws IOException {
        byte[] bytes = value.getBytes("UTF-8");
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                out.append((char) c);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }

    public byte[] getResponse() {
        return this.response;
    }

    public void update() {
        // After 30 s without completion, the request is marked timed out and finished, so a late
        // response is ignored.
        if (this.running && System.currentTimeMillis() - this.started > TIMEOUT) {
            this.timedOut = true;
            complete();
        }
    }

    public void keyPressed(int key) {
        // Key -64 cancels only requests sent as cancellable.
        if (key == -64 && this.cancellable) {
            cancel();
        }
    }

    public void cancel() {
        if (this.running) {
            this.cancelled = true;
            complete();
        }
    }

    public void pause() {
        if (this.cancellable) {
            cancel();
        }
    }

    /**
     * Drops any pending result as complete does, but without notifying the listener.
     */
    public void close() {
        this.serial++;
        this.running = false;
    }

    public void paint(GraphicsContext g) {
        int width = Application.getInstance().getViewWidth();
        int height = BaseScreen.resources.font.getHeight() * 2 + 14;
        int top = (Application.getInstance().getViewHeight() - height) / 2;
        g.setClip(0, 0, width, Application.getInstance().getViewHeight());
        g.setColor(0xffffff);
        g.fillRect(10, top, width - 20, height);
        g.setColor(0x1e5aa8);
        g.drawRect(10, top, width - 20, height);
        // The bar grows by a twentieth per paint and wraps: with width 240 the track is 212 px,
        // and step 9 fills 106.
        this.step = (this.step + 1) % 20;
        g.fillRect(14, top + height - 10, (width - 28) * (this.step + 1) / 20, 6);
        g.setColor(0);
        BaseScreen.resources.font.drawString(g, CAPTIONS[this.mode], width / 2, top + 4, Graphics.HCENTER | Graphics.TOP);
    }
}
