/*
 * Shows the news categories in a ListView and, when one is chosen, opens it on screen 2. A
 * category loaded under 30 minutes ago opens straight away; otherwise its items are fetched over
 * HTTP. onListLoaded fills the list from raw data through CategoryList, the list's selection
 * reaches onDialogResult, which may start the fetch, and onRequestComplete parses the reply or
 * turns the outcome into a message. state is 2 for the list and 3 or 4 for the retry and cancel
 * prompts. subState is 2 while a category fetch is pending and 6, 7 or 8 while a session message
 * is shown. Keys go to a pending request, then an open SubView, then the current state.
 */
package com.talsavel.mnews;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.talsavel.framework.Application;
import com.talsavel.framework.GraphicsContext;
import com.talsavel.framework.ListView;
import com.talsavel.framework.Listener;
import com.talsavel.framework.Messages;

import unnamed.Category;
import unnamed.CategoryList;

public final class NewsListScreen extends BaseScreen implements Listener
{
    /**
     * Category whose items are being fetched; onRequestComplete parses the reply into it.
     */
    private Category pendingItem;
    private String text;
    private CategoryList newsList;
    private Vector lines;
    /**
     * Set once onListLoaded has filled the list; it decides what the retry and cancel prompts do.
     */
    private boolean loaded;
    /**
     * Created in onListLoaded; painting, key handling and pointer handling assume it exists.
     */
    ListView list;
    private SubView subView;
    private Category currentItem;
    private int state;
    private int subState;
    private HttpRequest request;
    /**
     * -1 until the first setState(2), which makes it 0; the list is refreshed in setState only
     * when it is 1.
     */
    private int loadStage;
    /**
     * Set once the status 1 message has been shown, so the next selection skips that message and
     * fetches.
     */
    private boolean extended;
    private int dragStartX;
    private int dragStartY;
    
    public NewsListScreen(final AppContext appContext) {
        super(appContext);
        this.newsList = CategoryList.getInstance();
        this.subState = 0;
        this.loadStage = -1;
        this.currentItem = null;
        this.lines = new Vector(10);
        this.loaded = false;
        this.subView = null;
        this.extended = false;
    }
    
    /**
     * Forgets any request reference without cancelling it, returns to the list state and asks for
     * five repaints.
     */
    public final void layoutScreen() {
        this.request = null;
        NewsListScreen.redrawCount = 5;
        this.state = 2;
        if (this.list != null) {
            if (BaseScreen.barsVisible) {
                this.list.setBounds(0, Layout.barHeight, this.getWidth(), this.getHeight() - Layout.barHeight - Layout.barHeight);
            }
            else {
                this.list.setBounds(0, 0, this.getWidth(), this.getHeight());
            }
        }
    }
    
    public final void onHide() {
    }
    
    public final void pauseRequest() {
        if (this.list != null) {
            this.list.pause();
        }
        if (this.request != null) {
            this.request.pause();
        }
    }
    
    /**
     * Draws header, list and footer shifted by offset, clipped to the shifted screen, for use
     * during transitions.
     */
    public final void paintWithOffset(final GraphicsContext g, final int offset) {
        g.setClip(offset, 0, this.getWidth(), this.getHeight());
        super.paintHeader(g, offset);
        this.list.paint(g, offset);
        super.paintFooter(g, offset);
    }
    
    public final void paint(final GraphicsContext g) {
        if (NewsListScreen.transitionOffset != 0) {
            super.paintTransition(g);
            return;
        }
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        // The list is drawn only in state 2 with no session message. A pending request and then an
        // open SubView are drawn over it, each on a shade. Other states without a message draw
        // nothing but still use up a redraw.
        if (this.state != 3 && this.state != 4 && this.subState != 8 && this.subState != 7 && this.subState != 6) {
            if (this.state == 2) {
                g.setColor(16777215);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                super.paintHeader(g, 0);
                this.list.paint(g, 0);
                super.paintFooter(g, 0);
                if (this.request != null) {
                    super.paintShade(g);
                    this.request.paint(g);
                }
                if (this.subView != null) {
                    super.paintShade(g);
                    this.subView.paint(g);
                }
            }
        }
        else {
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(16777215);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            super.paintHeader(g, 0);
            g.setColor(0);
            // center the wrapped message lines vertically
            final int available = this.getHeight() - 2 * Layout.barHeight - 10;
            final int visibleLines = available / BaseScreen.resources.font.getHeight();
            // Same centring as the article screen: 250 px of room, font height 20 and 4 lines give
            // y = 20 * ((12 - 4) / 2) = 80. A negative result is clamped below the header.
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
        // Every paint uses up one requested redraw.
        --NewsListScreen.redrawCount;
    }
    
    public final void keyPressed(final int keyCode) {
        if (NewsListScreen.transitionOffset != 0) {
            return;
        }
        // A pending request is checked before the SubView, so it swallows keys even while a dialog
        // is open.
        if (this.request != null) {
            this.request.keyPressed(keyCode);
            return;
        }
        if (this.subView != null) {
            this.subView.keyPressed(keyCode);
            return;
        }
        if (keyCode == -1048576) {
            Application.getInstance().updateSize();
            if (BaseScreen.barsVisible) {
                this.list.setBounds(0, Layout.barHeight, this.getWidth(), this.getHeight() - Layout.barHeight - Layout.barHeight);
            }
            else {
                this.list.setBounds(0, 0, this.getWidth(), this.getHeight());
            }
            // Lines are rewrapped only in the states that draw them.
            if (this.state == 3 || this.state == 4 || this.subState == 8 || this.subState == 7 || this.subState == 6) {
                this.lines = BaseScreen.wrapText(this.text, BaseScreen.resources.boldFont, BaseScreen.resources.font, this.getWidth() - 10);
            }
            return;
        }
        if (keyCode == -2097152) {
            BaseScreen.barsVisible = !BaseScreen.barsVisible;
            if (BaseScreen.barsVisible) {
                this.list.setBounds(0, Layout.barHeight, this.getWidth(), this.getHeight() - Layout.barHeight - Layout.barHeight);
            }
            else {
                this.list.setBounds(0, 0, this.getWidth(), this.getHeight());
            }
            return;
        }
        // While a session message is shown, only key codes -64, -32, -16 and -4194304 act; other
        // keys are swallowed.
        if (this.subState == 8 || this.subState == 7 || this.subState == 6) {
            switch (keyCode) {
                case -64: {
                    // In state 8 key code -64 calls exit; the lines below still run.
                    if (this.subState == 8) {
                        Application.getInstance().exit();
                    }
                    this.setSoftKeys(Messages.get("SFK_SELECT"), Messages.get("SFK_BACK"));
                    // After the status 1 message, key code -16 is re-sent, and in state 2 it goes
                    // to the list; extended is now set, so the session check in onDialogResult
                    // lets the fetch start.
                    if (this.subState == 7) {
                        this.subState = 0;
                        this.keyPressed(-16);
                        return;
                    }
                    this.subState = 0;
                    return;
                }
                case -4194304:
                case -32:
                // These keys open the SubView; its result returns through onDialogResult.
                case -16: {
                    (this.subView = new SubView(BaseScreen.resources, this)).show();
                    this.subState = 0;
                    return;
                }
                default: {
                    return;
                }
            }
        }
        else if (this.state == 2) {
            // In the list, key code -64 goes back to screen 0 and key code -32 is passed to the
            // list as key code -16.
            if (keyCode == -64) {
                BaseScreen.prepareScreen(0);
                this.showScreen(0, this, -1);
                return;
            }
            if (keyCode == -32) {
                this.list.keyPressed(-16);
                return;
            }
            this.list.keyPressed(keyCode);
        }
        else {
            // Prompt states 3 and 4: key code -32 after a successful list load returns to the list
            // and replays key code -16 to try the selection again. Key code -32 before a load, or
            // key code -64 after one, just returns to the list. Key code -64 before a load goes
            // back to screen 0, and other keys are ignored.
            if (this.state == 3 || this.state == 4) {
                if (keyCode == -32) {
                    if (this.loaded) {
                        this.setSoftKeys(Messages.get("SFK_SELECT"), Messages.get("SFK_BACK"));
                        this.state = 2;
                        this.keyPressed(-16);
                        return;
                    }
                }
                else if (keyCode != -64) {
                    return;
                }
                else if (!this.loaded) {
                    BaseScreen.prepareScreen(0);
                    this.showScreen(0, this, -1);
                    return;
                }
                this.setState(2);
            }
        }
    }
    
    /**
     * Sets the soft keys for the new state and asks for three repaints; the state changes only
     * after the soft keys are set.
     */
    private void setState(final int newState) {
        NewsListScreen.redrawCount = 3;
        switch (newState) {
            case 2: {
                this.setSoftKeys(Messages.get("SFK_SELECT"), Messages.get("SFK_BACK"));
                if (this.loadStage == -1) {
                    this.loadStage = 0;
                }
                if (this.loadStage == 1) {
                    this.list.refresh();
                    break;
                }
                break;
            }
            case 3:
            case 4: {
                this.setSoftKeys(Messages.get("SFK_YES"), Messages.get("SFK_NO"));
                break;
            }
        }
        this.state = newState;
    }
    
    public final void onDialogResult(final int action, final int index, final Object source) {
        NewsListScreen.redrawCount = 3;
        if (source == this.list) {
            // Only action 5551 with an index inside the category vector is handled; anything else
            // is ignored.
            if (action != 5551 || index < 0 || index >= this.newsList.getCategories().size()) {
                return;
            }
            final Category selected = (Category)this.newsList.getCategories().elementAt(index);
            // items loaded within the last 30 minutes are shown without reloading
            if (selected.isLoaded() && System.currentTimeMillis() - selected.loadedAt < 1800000L) {
                final NewsItemView newsItemView = (NewsItemView)BaseScreen.getScreen(2);
                newsItemView.category = selected;
                selected.open();
                this.currentItem = selected;
                BaseScreen.prepareScreen(2);
                this.showScreen(2, this, 1);
            }
            else if (Session.getInstance().isNewsLimited() && Session.getInstance().getStatus() != 0 && (Session.getInstance().getStatus() != 1 || !this.extended)) {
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
                final Category item = (Category)this.newsList.getCategories().elementAt(index);
                (this.request = HttpRequest.instance).listener = this;
                // The shared request calls back onRequestComplete. subState 2 marks the reply as a
                // category fetch for pendingItem, and the URL ends with the category id.
                this.request.setMode(1);
                final Hashtable hashtable = new Hashtable();
                hashtable.put("copy_id", Session.getInstance().getCopyId());
                hashtable.put("token", Session.getInstance().getToken());
                final String url = new StringBuffer().append("http://203.0.113.10/bamservice/index.php/data/getnews/").append(item.getId()).toString();
                this.pendingItem = item;
                this.request.send(url, "POST", true, hashtable);
                this.subState = 2;
            }
        }
        else if (source == this.subView) {
            // Only results from this screen's SubView are handled here. Action 0 sets the session
            // code to "0" and replays key code -16.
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
    
    public final void onListLoaded(final byte[] data) {
        // The list is created on the first call only, with bounds for visible bars. Later calls
        // clear and refill the same list.
        if (this.list == null) {
            (this.list = new ListView(this, BaseScreen.resources.font, BaseScreen.resources.listFont)).setBounds(0, Layout.barHeight, this.getWidth(), this.getHeight() - Layout.barHeight - Layout.barHeight);
        }
        this.newsList.parse(data);
        this.subState = 0;
        this.setTitle(Messages.get("MENU_TITLE"));
        this.setSoftKeys(Messages.get("SFK_SELECT"), Messages.get("SFK_BACK"));
        this.list.clear();
        final Vector categories = this.newsList.getCategories();
        // Each category is added with its position as id and a title numbered from 1, such as "1.
        // " followed by the first title.
        for (int i = 0; i < categories.size(); ++i) {
            this.list.addItem(i, new StringBuffer().append(i + 1).append(". ").append(((Category)categories.elementAt(i)).getTitle()).toString());
        }
        this.loaded = true;
    }
    
    public final void onRequestComplete() {
        // A reply that arrives after the reference was dropped, for example by layoutScreen, is
        // ignored.
        if (this.request == null) {
            return;
        }
        // Failure or timeout leads to the retry prompt (state 3); cancellation leads to the cancel
        // prompt (state 4).
        if (this.request.failed || this.request.timedOut) {
            this.request = null;
            this.setContent(-1, Messages.get("MENU_RETRY"));
            this.setState(3);
        }
        else if (this.request.cancelled) {
            this.setContent(-1, Messages.get("MENU_CANCEL"));
            this.request = null;
            this.setState(4);
        }
        else if (this.subState == 2) {
            final byte[] response = this.request.getResponse();
            // A null or one-byte reply is not parsed. A single byte equal to 50 shows an error
            // message in state 8, and other short replies show the retry prompt. A null reply only
            // drops the request.
            if (response == null || response.length <= 1) {
                if (response != null) {
                    if (response.length == 1 && response[0] == 50) {
                        this.setTitle("Loi");
                        this.setSoftKeys("", "Thoat");
                        this.setContent(8, Messages.get("EPR_INVALID"));
                    }
                    else {
                        this.setContent(-1, Messages.get("MENU_RETRY"));
                        this.setState(3);
                    }
                }
                this.request = null;
            }
            else {
                final NewsItemView newsItemView = (NewsItemView)BaseScreen.getScreen(2);
                // The reply is parsed into the pending category, and its load time is stored so
                // reopening it within 30 minutes skips the fetch.
                this.pendingItem.parse(response);
                newsItemView.category = this.pendingItem;
                this.pendingItem.open();
                this.pendingItem.loadedAt = System.currentTimeMillis();
                this.currentItem = this.pendingItem;
                BaseScreen.prepareScreen(2);
                this.showScreen(2, this, 1);
                this.request = null;
            }
        }
        NewsListScreen.redrawCount = 3;
    }
    
    private void setContent(final int subState, final String text) {
        this.text = text;
        this.lines = BaseScreen.wrapText(this.text, BaseScreen.resources.boldFont, BaseScreen.resources.font, this.getWidth() - 10);
        this.subState = subState;
    }
    
    /**
     * When asked to release, frees the last opened category's data and forgets it, then restarts
     * the 50 ms timer.
     */
    public final void resetTimer(final boolean release) {
        if (release && this.currentItem != null) {
            this.currentItem.release();
            this.currentItem = null;
        }
        Application.getInstance().startTimer(50);
    }
    
    /**
     * Cancels any pending request and asks for two repaints.
     */
    public final void suspend() {
        if (this.request != null) {
            this.request.cancel();
        }
        NewsListScreen.redrawCount = 2;
    }
    
    public final void setDragOrigin(final int dragStartX, final int dragStartY) {
        NewsListScreen.redrawCount = 3;
        this.dragStartX = dragStartX;
        this.dragStartY = dragStartY;
    }
    
    public final void pointerDragged(final int x, final int y) {
    }
    
    /**
     * Taps on the bottom bar act as soft keys, and an open SubView takes other releases.
     */
    public final void pointerReleased(final int x, final int y) {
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
        NewsListScreen.redrawCount = 3;
        // short drags select the item under the pointer, longer ones scroll
        final int dy = y - this.dragStartY;
        if (Math.abs(dy) < 20) {
            this.list.selectAt(this.dragStartX, this.dragStartY);
        }
        else {
            this.list.scrollBy(dy);
        }
    }
    
}
