/*
 * Shows one article's title, summary and date in a Theme component and, when the article is
 * opened, fetches its full text over HTTP. It then hands the title, the summary joined to that
 * text, the date and an optional image URL to screen 6. Input goes first to an open SubView, then
 * to a pending request, and only then to the screen. The screen itself either shows a centred
 * wrapped message (mode 0, or contentState 6, 7 or 8) or the article view. Session status decides
 * whether the text may be fetched or a message is shown instead. Neighbouring articles open on
 * screens 4 and 5 in turn, and the static redraw counter inherited from BaseScreen decides how
 * long painting continues.
 */
package com.talsavel.mnews;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.talsavel.framework.Application;
import com.talsavel.framework.GraphicsContext;
import com.talsavel.framework.Listener;
import com.talsavel.framework.Messages;

import unnamed.Article;
import unnamed.Category;
import unnamed.XmlParser;

public class ArticleScreen extends BaseScreen implements Listener
{
    /**
     * Dialog opened from a session message; while non-null it receives all keys, pointer releases
     * and painting.
     */
    private SubView subView;
    /**
     * 6, 7 or 8 while a session message is shown (8 offers only exit), 0 otherwise.
     */
    private int contentState;
    /**
     * 0 while the retry prompt after a failed fetch is shown, -1 otherwise.
     */
    private int mode = -1;
    private String text;
    /**
     * Wrapped lines of text, drawn only in message mode; rebuilt by setContent and rebuildLines.
     */
    private Vector lines = new Vector(10);
    Category currentItem;
    Article currentArticle;
    private int dragStartX;
    private int dragStartY;
    Theme menu = null;
    HttpRequest request;
    /**
     * Set once the status 1 message has been shown, so the next open on this screen skips that
     * message and loads the text.
     */
    private boolean extended = false;

    public ArticleScreen(AppContext context)
    {
        super(context);
    }

    /**
     * Dereferences currentItem and currentArticle, so both must be set first, as switchArticle
     * does for screens 4 and 5.
     */
    public void layoutScreen()
    {
        if (this.menu == null) {
            this.menu = new Theme(this, BaseScreen.resources.font, BaseScreen.resources.boldFont);
        }
        // With bars shown, a bar's height is kept free at top and bottom: height 320 with
        // barHeight 30 gives a menu from y 30 with height 260.
        if (BaseScreen.barsVisible) {
            this.menu.setBounds(0, Layout.barHeight, this.getWidth(), this.getHeight() - Layout.barHeight - Layout.barHeight);
        }
        else {
            this.menu.setBounds(0, 0, this.getWidth(), this.getHeight());
        }
        this.setTitle(this.currentItem.getTitle());
        this.setSoftKeys(Messages.get("SFK_DETAIL"), Messages.get("SFK_BACK"));
        this.menu.setText(this.currentArticle.title, this.currentArticle.summary, new StringBuffer().append("(").append(this.currentArticle.date).append(")").toString());
    }

    public void onHide() {
    }

    public void paintWithOffset(GraphicsContext g, final int offset) {
        super.paintFrame(g, offset);
        this.menu.paint(g, offset);
    }

    /**
     * Restarts the 50 ms timer with one pending repaint.
     */
    public void resetTimer(boolean reset) {
        redrawCount = 1;
        Application.getInstance().startTimer(50);
    }

    public void pauseRequest() {
        if (this.request != null) {
            this.request.pause();
        }
    }

    /**
     * Priority order: a running transition draws both frames, then an open SubView, then a pending
     * request alone when the redraw counter is negative, then the message or the article view.
     */
    public void paint(final GraphicsContext g) {
        if (ArticleScreen.transitionOffset != 0) {
            super.paintTransition(g);
            super.paintFrame(g, BaseScreen.transitionOffset);
            this.menu.paint(g, BaseScreen.transitionOffset);
            return;
        }
        if (this.subView != null) {
            this.subView.paint(g);
            return;
        }
        if (ArticleScreen.redrawCount < 0) {
            if (this.request != null) {
                this.request.paint(g);
            }
            return;
        }
        super.paintBackground(g, 0, -1);
        // Message mode: the wrapped lines replace the article view.
        if (this.mode == 0 || this.contentState == 8 || this.contentState == 7 || this.contentState == 6) {
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(16777215);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            super.paintHeader(g, 0);
            g.setColor(0);
            // center the wrapped message lines vertically
            final int available = this.getHeight() - 2 * Layout.barHeight - 10;
            final int visibleLines = available / BaseScreen.resources.font.getHeight();
            // Integer division centres the block: height 320, barHeight 30 and font height 20 give
            // 250 px, 12 lines, and with 4 lines y = 20 * 4 = 80. More lines than fit gives a
            // negative y, which the next check clamps below the header.
            int y = BaseScreen.resources.font.getHeight() * ((visibleLines - this.lines.size()) / 2);
            if (y < Layout.barHeight) {
                y = Layout.barHeight + 2;
            }
            for (int j = 0; j < this.lines.size(); ++j) {
                BaseScreen.resources.font.drawString(g, (String)this.lines.elementAt(j), this.getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
                y += BaseScreen.resources.font.getHeight();
            }
            super.paintFooter(g, 0);
        }
        else {
            this.paintFrame(g, 0);
            this.menu.paint(g, 0);
            // A scrolling menu adds one before the decrement below, so the counter stays the same
            // and repainting goes on until scrolling stops.
            if (this.menu.isScrolling()) {
                ++ArticleScreen.redrawCount;
            }
            if (this.request != null) {
                super.paintShade(g);
                this.request.paint(g);
            }
            --ArticleScreen.redrawCount;
        }
    }

    /**
     * Recomputes the screen size and menu bounds, and rewraps the text only when it is on screen.
     */
    final void rebuildLines() {
        Application.getInstance().updateSize();
        if (BaseScreen.barsVisible) {
            this.menu.setBounds(0, Layout.barHeight, this.getWidth(), this.getHeight() - Layout.barHeight - Layout.barHeight);
        }
        else {
            this.menu.setBounds(0, 0, this.getWidth(), this.getHeight());
        }
        if (this.mode == 0 || this.contentState == 8 || this.contentState == 7 || this.contentState == 6) {
            this.lines = BaseScreen.wrapText(this.text, BaseScreen.resources.boldFont, BaseScreen.resources.font, this.getWidth() - 10);
        }
    }

    final void toggleFullScreen() {
        BaseScreen.barsVisible = !BaseScreen.barsVisible;
        if (BaseScreen.barsVisible) {
            this.menu.setBounds(0, Layout.barHeight, this.getWidth(), this.getHeight() - Layout.barHeight - Layout.barHeight);
        }
        else {
            this.menu.setBounds(0, 0, this.getWidth(), this.getHeight());
        }
    }

    public void keyPressed(int keyCode) {
        if (ArticleScreen.transitionOffset != 0) {
            return;
        }
        if (this.subView != null) {
            this.subView.keyPressed(keyCode);
            return;
        }
        if (this.request != null) {
            this.request.keyPressed(keyCode);
            return;
        }
        // Key code -1048576 relayouts for a new size and key code -2097152 flips full-screen mode;
        // neither reaches the article logic.
        if (keyCode == -1048576) {
            this.rebuildLines();
            ArticleScreen.redrawCount = 1;
            return;
        }
        ArticleScreen.redrawCount = 1;
        if (keyCode == -2097152) {
            this.toggleFullScreen();
            return;
        }
        // While a session message is shown, only key codes -16, -32, -4194304 and -64 act; other
        // keys are swallowed.
        if (this.contentState == 8 || this.contentState == 7 || this.contentState == 6) {
            switch (keyCode) {
                // These keys open the SubView; its result comes back through onDialogResult.
                case -16:
                case -4194304:
                case -32: {
                    (this.subView = new SubView(BaseScreen.resources, this)).show();
                    this.contentState = 0;
                    break;
                }
                case -64: {
                    // In state 8 key code -64 calls exit; the lines below still run.
                    if (this.contentState == 8) {
                        Application.getInstance().exit();
                    }
                    this.setSoftKeys(Messages.get("SFK_SELECT"), Messages.get("SFK_BACK"));
                    // After the status 1 message, re-sending key code -16 retries the open;
                    // extended is now true, so the session check lets loadContent run.
                    if (this.contentState == 7) {
                        this.contentState = 0;
                        this.keyPressed(-16);
                    }
                    this.contentState = 0;
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Retry prompt: key code -32 clears it and replays key code -16 to fetch again, key code
        // -64 just clears it; other keys are ignored.
        if (this.mode == 0) {
            if (keyCode == -32) {
                this.mode = -1;
                this.keyPressed(-16);
                return;
            }
            if (keyCode == -64) {
                this.mode = -1;
            }
            return;
        }
        else {
            // The menu sees every key first, so scrolling keys still work here.
            this.menu.keyPressed(keyCode);
            if (keyCode != -256 && keyCode != -64) {
                if (keyCode == -16 || keyCode == -32) {
                    final ArticleView articleView = (ArticleView)BaseScreen.getScreen(6);
                    // If screen 6 already holds this article, it is shown again without a new
                    // fetch.
                    if (this.currentArticle.id == ((articleView.article != null) ? articleView.article.id : -1)) {
                        BaseScreen.prepareScreen(6);
                        this.showScreen(6, this, 1);
                    }
                    else if (Session.getInstance().isContentLimited() && Session.getInstance().getStatus() != 0 && (Session.getInstance().getStatus() != 1 || !this.extended)) {
                        if (Session.getInstance().getStatus() == 2) {
                            this.setContent(6, Session.getInstance().getMessage());
                            this.setTitle(Messages.get("TITLE_EXTEND"));
                            this.setSoftKeys(Messages.get("SFK_SELECT"), Messages.get("SFK_NO"));
                        }
                        else if (Session.getInstance().getStatus() == 1) {
                            this.setContent(7, Session.getInstance().getMessage());
                            this.setTitle(Messages.get("TITLE_EXTEND"));
                            this.setSoftKeys(Messages.get("SFK_SELECT"), Messages.get("SFK_NO"));
                            this.extended = true;
                        }
                        else if (Session.getInstance().getStatus() == 3) {
                            this.setContent(8, Session.getInstance().getMessage());
                            this.setTitle(Messages.get("TITLE_ERROR"));
                            this.setSoftKeys("", Messages.get("SFK_EXIT"));
                        }
                    }
                    else {
                        this.loadContent();
                    }
                }
            }
            else {
                // Key codes -256 and -64 return to screen 2 with a backward transition and tell it
                // which article to mark as selected.
                BaseScreen.prepareScreen(2);
                this.showScreen(2, this, -1);
                ((NewsItemView)BaseScreen.getScreen(2)).selectedId = this.currentArticle.id;
            }
            // Key code -8 moves to the next article and -4 to the previous one; these keys reach
            // the menu first as well.
            if (keyCode == -4 || keyCode == -8) {
                this.switchArticle(keyCode == -8);
            }
        }
    }

    /**
     * Wraps the text to the screen width less 10 px and enters the given content state; -1 shows
     * the text without a session state.
     */
    private void setContent(final int contentState, final String text) {
        this.text = text;
        this.lines = BaseScreen.wrapText(this.text, BaseScreen.resources.boldFont, BaseScreen.resources.font, this.getWidth() - 10);
        this.contentState = contentState;
    }

    /**
     * Any earlier request is closed first, and errors from closing are ignored so the new fetch
     * still starts.
     */
    private void loadContent() {
        if (this.request != null) {
            try {
                this.request.close();
            }
            catch (Exception ex) {}
        }
        (this.request = HttpRequest.instance).setMode(1);
        // The request is the shared HttpRequest.instance; registering this screen as its listener
        // makes it call onRequestComplete, which reads the response.
        this.request.listener = this;
        final String url = new StringBuffer().append("http://203.0.113.10/bamservice/index.php/data/getcontent/").append(this.currentArticle.id).toString();
        final Hashtable hashtable = new Hashtable();
        // The session copy id and token go as POST fields, and the article id is the last path
        // segment of the URL.
        hashtable.put("copy_id", Session.getInstance().getCopyId());
        hashtable.put("token", Session.getInstance().getToken());
        this.request.send(url, "POST", true, hashtable);
    }

    /**
     * Records the press position that pointerReleased measures the drag from.
     */
    public void setDragOrigin(final int dragStartX, final int dragStartY) {
        this.dragStartX = dragStartX;
        this.dragStartY = dragStartY;
    }

    public void pointerDragged(final int x, final int y) {
    }

    public void pointerReleased(final int x, final int y) {
        // taps on the soft key bar act as the soft keys
        if (BaseScreen.barsVisible && y > this.getHeight() - Layout.barHeight) {
            if (x < this.getWidth() / 2) {
                this.keyPressed(-32);
            }
            else {
                this.keyPressed(-64);
            }
            return;
        }
        if (this.subView != null) {
            this.subView.pointerReleased(x, y);
            return;
        }
        // short drags count as a tap, longer ones as navigation keys
        final int dx = x - this.dragStartX;
        final int dy = y - this.dragStartY;
        // The larger axis wins, and under 20 px is a tap sent as key code -32. For example dx -35
        // and dy 10 is a horizontal drag, so it sends key code -8 (next article). A release at the
        // press point has dx and dy both 0 and falls to the vertical branch as a tap.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) < 20) {
                this.keyPressed(-32);
            }
            else if (dx < 0) {
                this.keyPressed(-8);
            }
            else if (dx > 0) {
                this.keyPressed(-4);
            }
        }
        else if (Math.abs(dy) < 20) {
            this.keyPressed(-32);
        }
        else if (dy < 0) {
            // Upward drags send key code -2 and downward drags key code -1.
            this.keyPressed(-2);
        }
        else {
            this.keyPressed(-1);
        }
    }

    /**
     * Does nothing when the category has no article in that direction.
     */
    final void switchArticle(final boolean next) {
        final Article article = this.currentItem.getAdjacent(this.currentArticle.id, next);
        if (article == null) {
            return;
        }
        final ArticleScreen articleScreen = (ArticleScreen)BaseScreen.getScreen(4);
        final ArticleScreen articleScreen2 = (ArticleScreen)BaseScreen.getScreen(5);
        // alternate between the two article screens so the transition can show both
        int target;
        ArticleScreen targetScreen;
        // The neighbour always opens on whichever of screens 4 and 5 this screen is not. It gets
        // the same category, and the transition direction is 1 for next and -1 for previous.
        if (this == articleScreen) {
            target = 5;
            targetScreen = articleScreen2;
        }
        else {
            target = 4;
            targetScreen = articleScreen;
        }
        targetScreen.currentItem = this.currentItem;
        targetScreen.currentArticle = article;
        BaseScreen.prepareScreen(target);
        this.showScreen(target, this, next ? 1 : -1);
    }

    /**
     * Failure or timeout clears the request and shows the retry prompt with yes and no keys.
     * Cancellation just drops the request.
     */
    public void onRequestComplete() {
        ArticleScreen.redrawCount = 2;
        this.mode = -1;
        if (this.request.failed || this.request.timedOut) {
            this.request = null;
            this.setContent(-1, Messages.get("MENU_RETRY"));
            this.setSoftKeys(Messages.get("SFK_YES"), Messages.get("SFK_NO"));
            this.mode = 0;
            return;
        }
        if (this.request.cancelled) {
            this.request = null;
            return;
        }
        String content = "";
        try {
            final byte[] response = this.request.getResponse();
            // Any error reading or parsing the response leaves content empty, so the body is the
            // summary alone.
            content = XmlParser.parse(new ByteArrayInputStream(response), "UTF-8").getChild("content").getText();
        }
        catch (Throwable ignored) {}
        final ArticleView articleView = (ArticleView)BaseScreen.getScreen(6);
        articleView.category = this.currentItem;
        articleView.article = this.currentArticle;
        String separator = "";
        // A newline is added only between a non-empty summary that does not end in one and content
        // that does not start with one: summary "Hi" and content "More" give "Hi\nMore".
        if (this.currentArticle.summary.length() > 0 && this.currentArticle.summary.charAt(this.currentArticle.summary.length() - 1) != '\n' && !content.startsWith("\n")) {
            separator = "\n";
        }
        final String title = this.currentArticle.title;
        final String body = new StringBuffer(this.currentArticle.summary).append(separator).append(content).toString();
        final String date = new StringBuffer().append("(").append(this.currentArticle.date).append(")").toString();
        articleView.title = title;
        articleView.body = body;
        articleView.date = date;
        // The image URL is set only when the first images entry is positive. It asks for image 0
        // at the screen width less 20 and the full screen height, and is cleared otherwise so
        // screen 6 loses the previous article's image.
        if (this.currentArticle.images[0] > 0) {
            articleView.imageUrl = new StringBuffer().append("http://203.0.113.10/bamservice/index.php/data/getimage/").append(this.currentArticle.id).append("/").append("0").append("/").append(this.getWidth() - 20).append("/").append(this.getHeight()).toString();
        }
        else {
            articleView.imageUrl = null;
        }
        BaseScreen.prepareScreen(6);
        this.showScreen(6, this, 1);
        // The request is released only after screen 6 has been filled from it.
        this.request = null;
        System.gc();
    }

    /**
     * Only results from this screen's SubView are handled. Action 0 sets the session code to "0"
     * and replays key code -16 to retry opening the article.
     */
    public void onDialogResult(final int action, final int index, final Object source) {
        if (source == this.subView) {
            this.subView = null;
            this.setSoftKeys(Messages.get("SFK_SELECT"), Messages.get("SFK_BACK"));
            switch (action) {
                case 0: {
                    Session.getInstance().setCode("0");
                    this.keyPressed(-16);
                    break;
                }
            }
        }
    }

    /**
     * Cancels any pending request and asks for two repaints.
     */
    public final void suspend() {
        if (this.request != null) {
            this.request.cancel();
        }
        ArticleScreen.redrawCount = 2;
    }

    /**
     * Refreshes the menu text from the current article when the menu exists; the size arguments
     * are not read.
     */
    public final void updateTitle(final int width, final int height) {
        if (this.menu != null) {
            this.menu.setText(this.currentArticle.title, this.currentArticle.summary, new StringBuffer().append("(").append(this.currentArticle.date).append(")").toString());
        }
    }
}
