/*
 * Sends the session's copy id and a phone number to the server on a background thread, then
 * reports the outcome through NewsScreen.showAlertFrom. Only a reply of exactly the single byte
 * '1' counts as accepted; any other reply, or any exception, shows an error alert.
 */
package com.talsavel.mnews;

import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.talsavel.framework.Application;

final class PhoneSubmitTask extends Thread {

    private static final String HTTP_REQ_PHONE = "http://203.0.113.10/bamservice/index.php/data/sendphone";

    private final NewsScreen screen;
    private final String phone;

    PhoneSubmitTask(NewsScreen screen, String phone) {
        this.screen = screen;
        this.phone = phone;
    }

    public void run() {
        // Captured before the request so error alerts go back to whatever was on screen when the
        // task began; success goes to the application canvas instead.
        Displayable box = Display.getDisplay(Application.getInstance().getMidlet()).getCurrent();
        try {
            Hashtable params = new Hashtable();
            params.put("copy_id", Session.getInstance().getCopyId());
            params.put("phone", this.phone);
            byte[] answer = HttpRequest.post(HTTP_REQ_PHONE, "POST", params);
            if (answer.length == 1 && answer[0] == '1') {
                NewsScreen.showAlertFrom(this.screen, "Thanh cong", "Da gui so dien thoai " + this.phone,
                        AlertType.CONFIRMATION, Application.getInstance().getCanvas());
            } else {
                NewsScreen.showAlertFrom(this.screen, "Loi", "May chu tu choi so dien thoai " + this.phone, AlertType.ERROR, box);
            }
        } catch (Exception e) {
            NewsScreen.showAlertFrom(this.screen, "Loi", "Khong ket noi duoc may chu", AlertType.ERROR, box);
        }
    }
}
