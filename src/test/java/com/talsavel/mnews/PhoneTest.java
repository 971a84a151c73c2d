/*
 * Drives the phone-number box: key 2 opens it, a number is typed, the box's commands are fired,
 * and the alert that comes back is read. Method names fix the run order from a to d, and all four
 * tests share one app started once. Each test must therefore leave the display on the box or the
 * menu for the next. Test a relies on running first, when NewsServer.phones holds only its number.
 */
package com.talsavel.mnews;

import static com.talsavel.mnews.CatalogTest.*;
import static com.talsavel.mnews.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.NewsServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneTest {

    @BeforeClass
    public static void startApp() throws Exception {
        // After pressing 1 and waiting for the list, the right soft key is pressed, so the tests
        // begin from the menu that test d checks the box returns to.
        start();
        key('1');
        waitForList();
        key(RIGHT_SOFT);
    }

    static TextBox openBox() throws Exception {
        key('2');
        waitFor("the phone box", () -> display().getCurrent() instanceof TextBox);
        return (TextBox) display().getCurrent();
    }

    static Alert send(TextBox box, String phone, String message) throws Exception {
        box.setString(phone);
        command("okCommand", box);
        waitFor(message, () -> display().getCurrent() instanceof Alert && ((Alert) display().getCurrent()).getString().startsWith(message));
        return (Alert) display().getCurrent();
    }

    /**
     * Looks up the Command by its field name on menu() and hands it to the display as if the user
     * picked it on the given screen. The 300 ms pause gives the app time to act before the caller
     * checks the display.
     */
    static void command(String name, Displayable on) throws Exception {
        display().commandAction((Command) field(menu(), name), on);
        Thread.sleep(300);
    }

    @Test
    public void aSentNumberReachesTheServerThenBackToTheMenu() throws Exception {
        command("backCommand", send(openBox(), "0912345678", "Da gui so dien thoai 0912345678"));
        assertEquals("[0912345678]", NewsServer.phones.toString());
        assertSame(BaseScreen.resources, display().getCurrent());
    }

    @Test
    public void bAnEmptyNumberIsAskedAgain() throws Exception {
        // An empty string must bring an error alert titled Loi. Its back command returns to the
        // same box, and phoneBackCommand closes the box before test c.
        TextBox box = openBox();
        Alert alert = send(box, "", "Vui long nhap so dien thoai hop le");
        assertEquals("Loi", alert.getTitle());
        command("backCommand", alert);
        assertSame(box, display().getCurrent());
        command("phoneBackCommand", box);
    }

    @Test
    public void cARefusedNumberOrNoServerGivesAnError() throws Exception {
        TextBox box = openBox();
        // NewsServer accepts a phone only when it has 9 to 15 digits and comes from a known copy,
        // so "123" is answered with 0. Stopping the server with no delay makes the next send fail
        // to connect. startServer runs last so later tests have a server again.
        command("backCommand", send(box, "123", "May chu tu choi so dien thoai 123"));
        server.stop(0);
        command("backCommand", send(box, "0987654321", "Khong ket noi duoc may chu"));
        assertSame(box, display().getCurrent());
        command("phoneBackCommand", box);
        startServer();
    }

    @Test
    public void dBackOnTheBoxReturnsToTheMenu() throws Exception {
        command("phoneBackCommand", openBox());
        assertSame(BaseScreen.resources, display().getCurrent());
        assertSame(menu(), BaseScreen.current);
    }
}
