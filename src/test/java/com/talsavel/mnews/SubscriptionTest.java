/*
 * Checks the renewal offers the app shows when the trial is over or on its last day. It starts the
 * app and server with a --trial length and presses through categories and articles. The tests run
 * in name order on one app. Tests c, d and e restart the server with a new length through
 * reloadCatalog, and e ends the app, so it must stay last.
 */
package com.talsavel.mnews;

import static com.talsavel.mnews.CatalogTest.*;
import static com.talsavel.mnews.Emulator.*;
import static com.talsavel.mnews.ReadingTest.waitForScreen;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.talsavel.framework.Application;

import stubs.NewsServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubscriptionTest {

    @BeforeClass
    public static void startApp() throws Exception {
        // With --trial 0, a copy registered moments ago has 0 days, which is neither below trial -
        // 1 = -1 nor below trial = 0, so NewsServer reports status 2, the expired trial. With
        // --trial 1 the second check passes and it reports 1, the last day.
        start("--trial", "0");
        key('1');
        waitForList();
    }

    /**
     * Keeps pressing the right soft key until the given screen is current, then waits for the
     * slide to end so the next key goes to that screen.
     */
    static void backTo(BaseScreen screen) throws Exception {
        while (BaseScreen.current != screen) {
            key(RIGHT_SOFT);
        }
        waitFor("the slide", () -> BaseScreen.transitionOffset == 0);
    }

    /**
     * Takes the app back to the menu before restarting the server, so openAnew fetches the catalog
     * and its status from the server started with the new arguments.
     */
    static void reloadCatalog(String... serverArgs) throws Exception {
        backTo(menu());
        restartServer(serverArgs);
        openAnew();
        waitForList();
    }

    static void waitForOffer(Object screen, String state, int value, String title) throws Exception {
        waitFor(title, () -> field(screen, state).equals(value));
        assertEquals(title, title());
        // Only the first 20 characters of the session message are compared, so the message must be
        // at least 20 characters long or substring throws.
        assertTrue(field(screen, "lines").toString().contains(Session.getInstance().getMessage().substring(0, 20)));
    }

    @Test
    public void aLimitedNewsOfferTheExtension() throws Exception {
        key('2');
        // subState 6 goes with status 2 here, and 7 with status 1 in test d. The right soft key
        // clears the offer back to 0.
        waitForOffer(categories(), "subState", 6, "Gia hạn");
        assertTrue(Session.getInstance().getMessage().startsWith("Thời gian dùng thử đã hết"));
        key(RIGHT_SOFT);
        assertEquals(0, field(categories(), "subState"));
    }

    @Test
    public void bTheBillingStandInAnswersUnpaid() throws Exception {
        // Key 2 with FIRE opens the offer view, and FIRE again asks for the extension.
        // NewsServer.paid is still false, so extend answers 0 and the view must report it unpaid
        // while the categories screen stays current.
        key('2', FIRE);
        Object offer = field(categories(), "subView");
        key(FIRE);
        waitFor("the answer", () -> field(offer, "lines").toString().contains("Chưa thanh toán"));
        assertSame(categories(), BaseScreen.current);
        key(RIGHT_SOFT);
        assertNull(field(categories(), "subView"));
    }

    @Test
    public void cTheCheckHoldsAfterARestart() throws Exception {
        // Clearing the Session and reloading must not lose the expired state, so the offer must
        // appear again.
        Session.instance = null;
        reloadCatalog("--trial", "0");
        key('2');
        waitForOffer(categories(), "subState", 6, "Gia hạn");
        key(RIGHT_SOFT);
    }

    @Test
    public void dOnTheLastDayNewsAndContentAskOnce() throws Exception {
        reloadCatalog("--trial", "1");
        key('2');
        // With one trial day left, the offer is state 7. After it is dismissed on the news list,
        // the article's detail asks once more, then opens screen 6. Opening category 3 afterwards
        // must go straight to its list with no offer.
        waitForOffer(categories(), "subState", 7, "Gia hạn");
        key(RIGHT_SOFT);
        waitForScreen(2);
        key('1');
        ArticleScreen article = waitForScreen(4);
        key(FIRE);
        waitForOffer(article, "contentState", 7, "Gia hạn");
        key(RIGHT_SOFT);
        waitForScreen(6);
        backTo(categories());
        key('3');
        waitForScreen(2);
    }

    @Test
    public void ePaidExtensionLoadsThenARefusedCopyEndsTheApp() throws Exception {
        reloadCatalog("--trial", "0");
        // With paid set, extend answers 1 and marks the copy paid, so status returns 0 and the
        // list opens after 1, FIRE, FIRE. Changing the code to "3" then makes the article's
        // content end in contentState 8 titled Lỗi, after which the app ends.
        NewsServer.paid = true;
        key('1', FIRE, FIRE);
        waitForScreen(2);
        assertEquals(0, Session.getInstance().getStatus());
        Session.getInstance().setCode("3");
        key('1');
        ArticleScreen article = waitForScreen(4);
        key(FIRE);
        waitForOffer(article, "contentState", 8, "Lỗi");
        key(RIGHT_SOFT);
        waitFor("the end", () -> field(Application.getInstance(), "thread") == null);
    }
}
