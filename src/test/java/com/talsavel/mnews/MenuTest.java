/*
 * Checks the menu, help and about pages, key mapping, rotation, touch and exit in an emulator
 * started without a stub server. Methods run in name order: thanksPage ends the app, and only the
 * wrapText test, which needs fonts but no input, runs after it.
 */
package com.talsavel.mnews;

import static com.talsavel.mnews.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.talsavel.framework.Application;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startApp() throws Exception {
        start((String[]) null);
    }

    private static NewsScreen menu() {
        return (NewsScreen) BaseScreen.getScreen(0);
    }

    private static Theme openPage(int item, String title) throws Exception {
        key(item);
        waitFor(title, () -> BaseScreen.current instanceof HelpScreen && BaseScreen.transitionOffset == 0);
        assertEquals(title, title());
        // The help and about pages are HelpScreens, and their Theme gives access to the wrapped
        // lines and the scroll target.
        return ((HelpScreen) BaseScreen.current).view;
    }

    private static void backToMenu() throws Exception {
        key(RIGHT_SOFT);
        waitFor("the menu", () -> BaseScreen.current == menu() && BaseScreen.transitionOffset == 0);
    }

    @Test
    public void aboutPageShowsTheAboutText() throws Exception {
        assertTrue(field(openPage('4', "Giới thiệu"), "body").toString().contains("Talsavel"));
        backToMenu();
    }

    @Test
    public void helpPageHasBoldHeadingsAndScrolls() throws Exception {
        Theme view = openPage('3', "Hướng dẫn");
        assertEquals("$Di chuyển", ((Vector) field(view, "body")).elementAt(0));
        key(DOWN);
        // Down raises the target by half a page within the content; up then brings it back to
        // exactly 0.
        assertTrue((Integer) field(view, "target") > 0);
        key(UP);
        assertEquals(0, field(view, "target"));
        backToMenu();
    }

    @Test
    public void keysMapToTheScreensCodes() {
        // Each row holds a raw key, its game action and the code mapKey must return: a digit keeps
        // its code even with the FIRE action, LEFT -3 becomes -4 and RIGHT -4 becomes -8.
        int[][] map = {{-6, 0, -32}, {-7, 0, -64}, {-8, 0, -256}, {35, 0, -1048576}, {42, 0, -2097152},
                {'5', Canvas.FIRE, '5'}, {-1, Canvas.UP, -1}, {-2, Canvas.DOWN, -2}, {-3, Canvas.LEFT, -4},
                {-4, Canvas.RIGHT, -8}, {-5, Canvas.FIRE, -16}};
        for (int[] m : map) {
            assertEquals(m[2], Application.mapKey(m[0], m[1]));
        }
    }

    @Test
    public void menuListsFourItemsAndMovesWithKeys() throws Exception {
        assertEquals("Tin tức", title());
        assertEquals("[1. Đọc tin, 2. Gửi số điện thoại, 3. Hướng dẫn, 4. Giới thiệu]", field(field(menu(), "menu"), "items").toString());
        Object list = field(menu(), "menu");
        // Steps down from the current selection, wrapping after 4 items, until the third item is
        // selected.
        for (int i = (Integer) field(list, "selected"); i != 2; i = (i + 1) % 4) {
            key(DOWN);
        }
        key(UP, DOWN);
        assertEquals(2, field(list, "selected"));
        key(LEFT_SOFT);
        // LEFT_SOFT opens the selected third item; openPage then presses -100 and waits for that
        // page.
        openPage(-100, "Hướng dẫn");
        backToMenu();
    }

    @Test
    public void rotationAndBarsLayTheScreensOutAgain() throws Exception {
        Object list = field(menu(), "menu");
        // POUND turns the layout to 220 by 176, and the list width follows.
        key(POUND);
        assertEquals(220, BaseScreen.current.getWidth());
        assertEquals(176, BaseScreen.current.getHeight());
        assertEquals(220, field(list, "width"));
        pointer(0, 10, 30);
        assertEquals(30, field(menu(), "touchX"));
        // Device point (10, 30) becomes touch (30, 165): x takes the device y, and 165 is 175
        // minus the device x.
        assertEquals(165, field(menu(), "touchY"));
        key(STAR);
        // After STAR the list starts at y 0, and the help page below gets the full 176 px height.
        assertEquals(0, field(list, "y"));
        Theme view = openPage('3', "Hướng dẫn");
        assertEquals(176, field(view, "height"));
        // Pressing both again restores width 176 and the bar offset.
        key(POUND, STAR);
        assertEquals(176, field(view, "width"));
        assertEquals(Layout.barHeight, field(view, "y"));
        backToMenu();
        assertEquals(176, field(list, "width"));
    }

    @Test
    public void tapsOpenItemsDragsScrollAndTheBarActsAsSoftKeys() throws Exception {
        int row = Math.max(BaseScreen.resources.boldFont.getHeight(), BaseScreen.resources.listFont.getHeight()) + 4;
        // barHeight plus 2.5 rows hits the middle of the third row, which opens the help page.
        tap(50, Layout.barHeight + row * 5 / 2);
        Theme view = openPage(-100, "Hướng dẫn");
        pointer(0, 50, 150);
        // Dragging up by 50 px scrolls the page, raising the target.
        pointer(1, 50, 100);
        assertTrue((Integer) field(view, "target") > 0);
        // A tap near the bottom edge on the right half acts as the right soft key.
        tap(150, 215);
        waitFor("the menu", () -> BaseScreen.current == menu());
    }

    @Test
    public void thanksPageAfterConfirmedExitThenTheAppEnds() throws Exception {
        key(RIGHT_SOFT);
        assertEquals(true, field(menu(), "exitConfirm"));
        key(LEFT_SOFT);
        assertEquals(false, field(menu(), "exitConfirm"));
        key(RIGHT_SOFT, FIRE);
        // The thanks text reports the downloaded size, 0kb here.
        assertTrue(field(menu(), "lines").toString().contains("Đã tải: 0kb"));
        Thread.sleep(2000);
        // Two seconds after the confirmation the app thread is still running; only later does it
        // end.
        assertNotNull(field(Application.getInstance(), "thread"));
        waitFor("the end", () -> field(Application.getInstance(), "thread") == null);
    }

    @Test
    public void wrapTextWrapsToTheWidthAndMarksHeadings() {
        Vector lines = BaseScreen.wrapText("$Một tiêu đề khá dài\nmột hai ba bốn năm sáu bảy tám\n \nchín",
                BaseScreen.resources.boldFont, BaseScreen.resources.font, 60);
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Only the two lines of the '$' paragraph carry the bold marker, and each line fits
            // the 60 px width in its own font.
            assertEquals(line, i < 2, line.startsWith("$"));
            assertTrue(line, (i < 2 ? BaseScreen.resources.boldFont.stringWidth(line.substring(1)) : BaseScreen.resources.font.stringWidth(line)) <= 60);
            words.append(line).append('|');
        }
        assertTrue(words.toString(), lines.size() > 6);
        // Joining the lines with the later markers removed gives back every word, and the ' '
        // paragraph adds an extra space.
        assertEquals("$Một tiêu đề khá dài một hai ba bốn năm sáu bảy tám  chín ", words.toString().replace("|$", " ").replace('|', ' '));
    }
}
