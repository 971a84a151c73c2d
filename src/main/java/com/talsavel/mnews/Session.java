/*
 * Keeps session state in one lazily created instance: copy id and token are restored from the
 * record store on first access, while status, limit and message come from server XML through
 * loadConfig.
 */
package com.talsavel.mnews;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import unnamed.XmlParser;

public final class Session {

    /**
     * Package-visible so tests can null it and force a fresh read from the record store.
     */
    static Session instance;

    private String copyId = "";
    private String token = "";
    private String message = "";
    private int status;
    private int limit;

    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
            // Records 1 and 2 hold copy id and token; if the store or a record is missing, the
            // exception is swallowed and fields not yet read keep their empty defaults.
            try {
                RecordStore store = RecordStore.openRecordStore("bamoi_config", false);
                instance.copyId = new String(store.getRecord(1));
                instance.token = new String(store.getRecord(2));
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return instance;
    }

    public void loadConfig(byte[] data) throws Exception {
        XmlParser config = XmlParser.parse(new ByteArrayInputStream(data), "UTF-8");
        int status = Integer.parseInt(config.getChild("status").getText());
        int limit = Integer.parseInt(config.getChild("limit").getText());
        String message = config.getChild("message").getText();
        XmlParser copyId = config.getChild("copy_id");
        if (copyId != null) {
            this.token = config.getChild("rid").getText();
            this.copyId = copyId.getText();
        }
        // Status, limit and message are assigned only after this check, so a document without any
        // copy id leaves their previous values untouched.
        if (this.copyId.length() == 0) {
            throw new Exception("no copy id");
        }
        this.status = status;
        this.limit = limit;
        this.message = message;
    }

    public String getCopyId() {
        return this.copyId;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * Limit is a bit set: bit 0 answers here, bit 1 in isContentLimited, so a limit of 3 makes
     * both true.
     */
    public boolean isNewsLimited() {
        return (this.limit & 1) != 0;
    }

    public boolean isContentLimited() {
        return (this.limit & 2) != 0;
    }

    public int getStatus() {
        return this.status;
    }

    public String getMessage() {
        return this.message;
    }

    public void setCode(String code) {
        this.status = Integer.parseInt(code);
    }
}
