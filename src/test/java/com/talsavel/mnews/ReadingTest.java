/*
 * Walks the app from the category list into an item list, an article and its detail view, checking
 * which screen is current and the fields of its view. It ends with a direct check of Category
 * parsing. The methods run in name order on one app started once. Test b leaves the first
 * category's item list open for c, c leaves an article open for d, and the other tests up to e
 * return to the category list. Test f ends the app, so g uses no screen.
 */
package com.talsavel.mnews;

import static com.talsavel.mnews.CatalogTest.*;
import static com.talsavel.mnews.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.talsavel.framework.Application;

import unnamed.Category;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadingTest {

    @BeforeClass
    public static void startApp() throws Exception {
        start();
        key('1');
        waitForList();
    }

    static <T> T waitForScreen(int id) throws Exception {
        // Waits for both the screen switch and the end of its slide, since a transitionOffset
        // other than 0 means the screen is still moving. The tests use id 2 for the item list, 4
        // and 5 for the two article screens and 6 for the detail view. The cast is unchecked, so a
        // wrong type fails only where the caller assigns the result.
        waitFor("screen " + id, () -> BaseScreen.current == BaseScreen.getScreen(id) && BaseScreen.transitionOffset == 0);
        return (T) BaseScreen.current;
    }

    static Category category(int index) {
        // Returns the live Category object held by the list singleton, so a test can both read and
        // change its loadedAt.
        return (Category) unnamed.CategoryList.getInstance().getCategories().elementAt(index);
    }

    /**
     * The checks expect pound to widen the view from 176 to 220 and star to bring its y to 0.
     * Pressing star and pound once more must bring the width back to 176, so callers continue with
     * the first layout.
     */
    static void turnsAndHidesBars(Object view) throws Exception {
        key(POUND);
        assertEquals(220, field(view, "width"));
        key(STAR);
        assertEquals(0, field(view, "y"));
        key(STAR, POUND);
        assertEquals(176, field(view, "width"));
    }

    @Test
    public void aCategoryThenArticleThenBackWithItSelected() throws Exception {
        // Key 1 opens the first category and key 2 its second article. After coming back, selected
        // must be 1, the zero-based index of that article, so the one just read stays highlighted.
        key('1');
        NewsItemView items = waitForScreen(2);
        assertEquals("Thời sự", title());
        assertTrue(field(field(items, "list"), "items").toString().startsWith("[1. Hà Nội đón đợt không khí lạnh mới, 2. Thành phố"));
        turnsAndHidesBars(field(items, "list"));
        key('2');
        ArticleScreen article = waitForScreen(4);
        assertTrue(field(article.menu, "head").toString().matches("\\[\\$Thành phố mở.*, \\(15/12/2026\\)\\]"));
        assertTrue(field(article.menu, "body").toString().contains("Hai tuyến mới"));
        turnsAndHidesBars(article.menu);
        key(RIGHT_SOFT);
        waitForScreen(2);
        assertEquals(1, field(field(items, "list"), "selected"));
        key(RIGHT_SOFT);
        waitForList();
    }

    @Test
    public void bACategoryLoadedWithinHalfAnHourOpensWithoutRequest() throws Exception {
        // Reopening right away must keep loadedAt, which shows no new request was made. Moving
        // loadedAt back by 1800001 ms, half an hour plus 1 ms, makes the list too old, so the next
        // open loads it again and stores a later time.
        long loadedAt = category(0).loadedAt;
        key('1');
        waitForScreen(2);
        assertEquals(loadedAt, category(0).loadedAt);
        key(RIGHT_SOFT);
        waitForList();
        category(0).loadedAt -= 1800001L;
        key('1');
        waitForScreen(2);
        assertTrue(category(0).loadedAt > loadedAt);
    }

    @Test
    public void cLeftAndRightSwitchArticlesUpToTheEnds() throws Exception {
        // LEFT on the first article changes nothing. Articles alternate between screens 4 and 5,
        // so moving on from 102 shows 103 on screen 4 again, in the same object as first. Pointer
        // events from x 150 to 50 act like RIGHT, and from 50 to 150 like LEFT. RIGHT on 103, the
        // last article, stays put, and the test ends on screen 4 for d.
        key('1');
        ArticleScreen first = waitForScreen(4);
        key(LEFT);
        assertSame(first, BaseScreen.current);
        key(RIGHT);
        assertEquals(102, ((ArticleScreen) waitForScreen(5)).currentArticle.id);
        pointer(0, 150, 100);
        pointer(2, 50, 100);
        assertEquals(103, ((ArticleScreen) waitForScreen(4)).currentArticle.id);
        key(RIGHT);
        assertEquals(103, first.currentArticle.id);
        assertSame(first, BaseScreen.current);
        pointer(0, 50, 100);
        pointer(2, 150, 100);
        assertEquals(102, ((ArticleScreen) waitForScreen(5)).currentArticle.id);
        key(LEFT);
        waitForScreen(4);
    }

    @Test
    public void dDetailShowsTheWholeArticleWithItsPicture() throws Exception {
        // The picture arrives after the detail view opens, hence the wait. NewsServer scales it to
        // fit the width and height in the request path while keeping its shape, and the test
        // expects 156 pixels wide. DOWN must move the scroll target above 0.
        key(FIRE);
        ArticleView view = waitForScreen(6);
        waitFor("the picture", () -> view.view.image != null);
        assertEquals(156, view.view.image.getWidth());
        assertTrue(field(view.view, "body").toString().contains("Người dân được khuyên giữ ấm"));
        key(DOWN);
        assertTrue((Integer) field(view.view, "target") > 0);
        turnsAndHidesBars(view.view);
        key(RIGHT_SOFT);
        waitForScreen(4);
        // With the server stopped, FIRE must still open screen 6. The server is started again
        // before going back through the screens to the list.
        server.stop(0);
        key(FIRE);
        waitForScreen(6);
        startServer();
        key(RIGHT_SOFT);
        waitForScreen(4);
        key(RIGHT_SOFT);
        waitForScreen(2);
        key(RIGHT_SOFT);
        waitForList();
    }

    @Test
    public void eServerDownOrAnEmptyAnswerGivesTheRetryPage() throws Exception {
        // State 3 is the retry page, and the right soft key must take it to state 2. The extra
        // context covers a longer path, which the JDK server prefers over the general one. So
        // getnews gets a 200 with no body (length -1), and the app must treat that empty answer as
        // a failure too. After the context is removed, the left soft key retries and the second
        // category, Thể thao, loads.
        server.stop(0);
        key('2');
        waitFor("the retry page", () -> field(categories(), "state").equals(3));
        key(RIGHT_SOFT);
        assertEquals(2, field(categories(), "state"));
        key('2');
        waitFor("the retry page", () -> field(categories(), "state").equals(3));
        startServer();
        server.createContext("/bamservice/index.php/data/getnews/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        key(LEFT_SOFT);
        waitFor("the retry page", () -> field(categories(), "state").equals(3));
        server.removeContext("/bamservice/index.php/data/getnews/");
        key(LEFT_SOFT);
        waitForScreen(2);
        assertEquals("Thể thao", title());
        key(RIGHT_SOFT);
        waitForList();
    }

    @Test
    public void fAnUnknownCopyIsRefusedAndTheAppEnds() throws Exception {
        // A new Session replaces the one the app was using, and opening the third category must
        // then bring the refusal text. After the right soft key, the application's thread field
        // must turn null, which is how the test sees that the app ended.
        Session.instance = new Session();
        key('3');
        waitFor("the refusal", () -> field(categories(), "lines").toString().contains("Bản sao không hợp lệ"));
        key(RIGHT_SOFT);
        waitFor("the end", () -> field(Application.getInstance(), "thread") == null);
    }

    @Test
    public void gCategoryParsesEntitiesAndFindsNeighbours() throws Exception {
        // Runs without the app. getAdjacent with true gives the article after the given id and
        // with false the one before, so (2, false) gives article 1 and (1, true) gives article 2.
        // The first article has no previous and the last has no next, so both give null. The
        // escaped &amp; and &lt;t&gt; must come back as & and <t>.
        Category category = new Category(9, "x");
        category.parse(("<news><article><id>1</id><title>A &amp; B</title><summary>s</summary><date>d</date><images>0</images></article>"
                + "<article><id>2</id><title>C</title><summary>&lt;t&gt;</summary><date>d</date><images>1</images></article></news>").getBytes("UTF-8"));
        assertEquals("A & B", category.getAdjacent(2, false).title);
        assertEquals("<t>", category.getAdjacent(1, true).summary);
        assertNull(category.getAdjacent(1, false));
        assertNull(category.getAdjacent(2, true));
    }
}
