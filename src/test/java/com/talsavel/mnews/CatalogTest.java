/*
 * Drives the news flow against the stub server in one emulator started once for the class. Methods
 * run in name order, so the a-to-g prefixes set the sequence: the earlier tests return to the menu
 * and the default server for the next, and g ends the app. The parser test sorts last and uses no
 * UI.
 */
package com.talsavel.mnews;

import static com.talsavel.mnews.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;
import com.talsavel.framework.Application;

import stubs.NewsServer;
import unnamed.ResponseParser;
import unnamed.XmlParser;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatalogTest {

    @BeforeClass
    public static void startApp() throws Exception {
        start();
    }

    static NewsScreen menu() {
        return (NewsScreen) BaseScreen.getScreen(0);
    }

    static NewsListScreen categories() {
        // Index 7 of BaseScreen is the category list; index 0 is the menu.
        return (NewsListScreen) BaseScreen.getScreen(7);
    }

    static void restartServer(String... args) throws Exception {
        server.stop(0);
        startServer(args);
    }

    static void waitForList() throws Exception {
        // Waiting until transitionOffset is 0 keeps the next key from reaching a screen that is
        // still moving in.
        waitFor("the categories", () -> BaseScreen.current == categories() && BaseScreen.transitionOffset == 0);
    }

    static void waitForMessage(int state, String text) throws Exception {
        // In these tests state 3 goes with the error texts and state 4 with the cancelled one; the
        // text is searched in the wrapped lines.
        waitFor(text, () -> field(menu(), "state").equals(state) && field(menu(), "lines").toString().contains(text));
    }

    static void openAnew() throws Exception {
        // Clearing the list before key '1' keeps the screen from reusing a list from an earlier
        // test.
        categories().list = null;
        key('1');
    }

    @Test
    public void aConfigTheAppCannotReadGivesConfInvalid() throws Exception {
        server.stop(0);
        // A bare server on the same port answers every path with the 4-byte body "oops", which
        // holds no element and so fails XML parsing.
        server = HttpServer.create(new InetSocketAddress(PORT), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        server.start();
        key('1');
        waitForMessage(3, "Cấu hình không hợp lệ");
        key(RIGHT_SOFT);
        // Puts the stub back for the following tests.
        restartServer();
    }

    @Test
    public void bFirstStartRegistersAndListsEveryCategory() throws Exception {
        key('1');
        waitForList();
        // The stub saw one registration; rebuilding Session from the record store shows the copy
        // id C1 was stored.
        assertEquals(1, NewsServer.copies.size());
        Session.instance = null;
        assertEquals("C1", Session.getInstance().getCopyId());
        assertEquals("[1. Thời sự, 2. Thể thao, 3. Công nghệ]", field(categories().list, "items").toString());
        // Row height is the larger font height plus 4, so barHeight + row / 2 is the middle of the
        // first row.
        int row = Math.max(BaseScreen.resources.font.getHeight(), BaseScreen.resources.listFont.getHeight()) + 4;
        // Down then fire opens the second category, key '3' the third, and a tap the first,
        // matching the titles below.
        int[][] choices = {{DOWN, FIRE}, {'3'}, {-1, Layout.barHeight + row / 2}};
        String[] titles = {"Thể thao", "Công nghệ", "Thời sự"};
        for (int i = 0; i < 3; i++) {
            if (choices[i][0] == -1) {
                tap(20, choices[i][1]);
            } else {
                key(choices[i]);
            }
            waitFor(titles[i], () -> BaseScreen.current instanceof NewsItemView && BaseScreen.transitionOffset == 0);
            assertEquals(titles[i], title());
            key(RIGHT_SOFT);
            waitForList();
        }
        key(RIGHT_SOFT);
        waitFor("the menu", () -> BaseScreen.current == menu());
    }

    @Test
    public void cSecondStartUsesTheStoredCopy() throws Exception {
        Session.instance = null;
        openAnew();
        waitForList();
        // Still one copy, because a start with a stored copy id registers nothing new.
        assertEquals(1, NewsServer.copies.size());
        key(RIGHT_SOFT);
    }

    @Test
    public void fInfoTextComesFirst() throws Exception {
        restartServer("--info", "Tin nóng hôm nay");
        openAnew();
        waitFor("the info", () -> field(menu(), "infoShown").equals(true));
        assertTrue(field(menu(), "lines").toString().contains("Tin nóng hôm nay"));
        key(RIGHT_SOFT);
        waitForList();
        key(RIGHT_SOFT);
        restartServer();
    }

    @Test
    public void dRetryPageWhileTheServerIsDown() throws Exception {
        server.stop(0);
        openAnew();
        waitForMessage(3, "Không kết nối được");
        startServer();
        key(LEFT_SOFT);
        waitForList();
        key(RIGHT_SOFT);
    }

    @Test
    public void ePausedWhileLoadingCancelsThenGoesOn() throws Exception {
        categories().list = null;
        // Both calls run while holding BaseScreen.resources, the lock waitFor also takes, so the
        // pause follows the key press at once; LEFT_SOFT then retries.
        synchronized (BaseScreen.resources) {
            BaseScreen.current.keyPressed('1');
            MIDletBridge.getMIDletAccess().pauseApp();
        }
        waitForMessage(4, "Đã hủy");
        MIDletBridge.getMIDletAccess().startApp();
        key(LEFT_SOFT);
        waitForList();
        key(RIGHT_SOFT);
    }

    @Test
    public void gUpdateOfferedCancelledRetriedThenDownloaded() throws Exception {
        // A newer version and an update URL from the stub make the app offer an update, seen as
        // requestType 5.
        restartServer("--version", "1.2.0", "--update-url", "http://localhost/new.jad");
        openAnew();
        waitFor("the update page", () -> field(menu(), "requestType").equals(5));
        assertEquals("Cập nhật", title());
        synchronized (BaseScreen.resources) {
            // The mapped left and right soft codes, sent back to back under the lock; the test
            // then expects the cancelled message.
            BaseScreen.current.keyPressed(-32);
            BaseScreen.current.keyPressed(-64);
        }
        waitForMessage(4, "Đã hủy");
        key(LEFT_SOFT);
        waitFor("the update page", () -> field(menu(), "requestType").equals(5));
        key(RIGHT_SOFT);
        // The final right soft key ends the app, which shows as its thread field becoming null.
        waitFor("the end", () -> field(Application.getInstance(), "thread") == null);
    }

    @Test
    public void parsersReadEntitiesNestingAndEmptyLists() throws Exception {
        XmlParser root = XmlParser.parse(new ByteArrayInputStream(
                "<?xml version=\"1.0\"?><a><b>x &amp; y &lt;z&gt; &#65;&#x42;</b><c><d>sâu</d></c><e/></a>".getBytes("UTF-8")), "UTF-8");
        assertEquals("x & y <z> AB", root.getChild("b").getText());
        assertEquals("sâu", root.getChild("c").getChild("d").getText());
        assertEquals(3, root.getChildren().size());
        // Each must throw IOException: no element, a closing tag that leaves a open, and a tag
        // with no '>'.
        for (String bad : new String[] {"2", "<a><b></a>", "<a"}) {
            try {
                XmlParser.parse(new ByteArrayInputStream(bad.getBytes()), "UTF-8");
                fail(bad);
            } catch (java.io.IOException expected) {
            }
        }
        ResponseParser.parse("<messages><message><type>2</type><value>v</value></message></messages>".getBytes());
        // The items must survive reset.
        ResponseParser.reset();
        assertEquals("v", ((ResponseParser) ResponseParser.items().elementAt(0)).value());
        ResponseParser.parse("<messages/>".getBytes());
        assertEquals(0, ResponseParser.items().size());
    }
}
