/*
 * MIDlet entry point: builds the AppContext once, shows it on every start or resume, and forwards
 * pause to its suspend.
 */
package com.talsavel.mnews;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    private AppContext app;

    protected void startApp() {
        if (this.app == null) {
            this.app = new AppContext(this);
        }
        Display.getDisplay(this).setCurrent(this.app);
    }

    protected void pauseApp() {
        this.app.suspend();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
