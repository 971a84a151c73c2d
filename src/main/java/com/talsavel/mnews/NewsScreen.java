/*
 * Runs the app's main screen: a splash image that gives way to a four-entry menu after 2.5
 * seconds, an exit confirmation that shows transfer totals before quitting, and a network sequence
 * started from the first menu entry. That sequence chains posts through one shared HttpRequest: an
 * id request when the session has no copy id, whose result is saved to a record store, then a
 * message request, then either an update prompt or a catalog request whose bytes go to the news
 * list screen. The state field picks what paint and keyPressed do, while requestType records which
 * response onRequestComplete will handle next. tick advances timers and the live request, and the
 * menu is fully repainted only while redrawCount stays positive.
 */
package com.talsavel.mnews;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import com.talsavel.framework.Application;
import com.talsavel.framework.GraphicsContext;
import com.talsavel.framework.ListView;
import com.talsavel.framework.Listener;
import com.talsavel.framework.Texts;

import unnamed.AboutText;
import unnamed.ResponseParser;
import unnamed.TransferStats;

/**
 * Implements Listener so it can be set as the shared request's listener and receive
 * onRequestComplete, and CommandListener for the phone TextBox and alert commands.
 */
public final class NewsScreen extends BaseScreen implements Listener, CommandListener {

    /**
     * Values of state; each selects a branch in paint, keyPressed and setState.
     */
    private static final int STATE_SPLASH = 1;
    private static final int STATE_MENU = 2;
    private static final int STATE_MESSAGE = 3;
    private static final int STATE_CANCELLED = 4;
    /**
     * Closing screen shown after the exit is confirmed; tick exits the application 3000 ms after
     * it starts.
     */
    private static final int STATE_THK = 6;

    /**
     * Values of requestType, telling onRequestComplete which response has arrived; REQUEST_UPDATE
     * is never sent but marks the update prompt, which then takes over key handling and painting.
     */
    private static final int REQUEST_NONE = 0;
    private static final int REQUEST_LIST = 1;
    private static final int REQUEST_ID = 3;
    private static final int REQUEST_MESSAGE = 4;
    private static final int REQUEST_UPDATE = 5;

    /**
     * Key codes compared with what keyPressed receives; pointerReleased also synthesizes the two
     * soft key codes from taps on the bottom bar.
     */
    private static final int KEY_FIRE = -16;
    private static final int KEY_LEFT_SOFT = -32;
    private static final int KEY_RIGHT_SOFT = -64;
    private static final int KEY_CLEAR = -256;
    private static final int KEY_ROTATE = -1048576;
    private static final int KEY_FULLSCREEN = -2097152;

    /**
     * Values for redrawCount, the number of paint passes that still redraw the full menu.
     */
    private static final int MENU_DELAY = 3;
    private static final int FULL_MENU_DELAY = 5;
    private static final int BACKGROUND_DELAY = 2;

    /**
     * Screen ids passed to getScreen, prepareScreen and showScreen.
     */
    private static final int SCREEN_HELP = 1;
    private static final int SCREEN_NEWSLIST = 7;

    /**
     * Type codes of the items parsed from a message response.
     */
    private static final int MESSAGE_TYPE_UPDATE = 1;
    private static final int MESSAGE_TYPE_INFO = 2;

    /**
     * Endpoints posted to in the order id, message, catalog.
     */
    private static final String HTTP_REQ_ID = "http://203.0.113.10/bamservice/index.php/data/getid";
    private static final String HTTP_REQ_MESSAGE = "http://203.0.113.10/bamservice/index.php/data/getmessage";
    private static final String HTTP_REQ_CATALOG = "http://203.0.113.10/bamservice/index.php/data/getcatalog";

    /**
     * Time the thanks screen started; tick compares against it.
     */
    private long thanksStart;
    /**
     * True while the exit question is shown; paint gives it priority over everything but splash,
     * and keyPressed handles it after rotate and fullscreen.
     */
    private boolean exitConfirm = false;
    /**
     * Set when a catalog arrives together with info text; the menu then paints the info lines
     * instead until clear or right soft.
     */
    private boolean infoShown;
    /**
     * True from the start of a sequence until a response succeeds; a failure while it is set shows
     * MENU_CHECK_CONF instead of MENU_RETRY.
     */
    private boolean configPending = false;
    private Image logo;
    private long splashStart;
    private int state = STATE_SPLASH;
    
    /**
     * Wrapped text painted by paintLines; replaced for each message, update prompt, info and
     * thanks screen.
     */
    private Vector lines = new Vector(10);
    private ListView menu; 
    /**
     * Shared request while a sequence runs, null otherwise; while set, paint draws it and
     * keyPressed forwards keys to it.
     */
    private HttpRequest request;
    /**
     * Set from a type 1 message item; when present after the message response the user is asked to
     * open it via platformRequest.
     */
    private String updateUrl = null;
    private String infoText = null;
    
    private int requestType = REQUEST_NONE;
    /**
     * Starts at -1 and becomes 1 once requestCatalog runs, after which each return to STATE_MENU
     * refreshes the menu.
     */
    private int catalogRequested = -1;
    
    private Command okCommand;
    private Command backCommand = new Command("Quay lai", Command.CANCEL, 1);
    private Command phoneBackCommand;
    private Alert alert;
    /**
     * Displayable restored when the alert's back command is chosen.
     */
    private Displayable returnTo;
    private TextBox phoneBox;
    private String phone;
    /**
     * Pointer-down position recorded by setDragOrigin; pointerReleased measures the drag from it.
     */
    private int touchX;
    private int touchY;
    
    public NewsScreen(AppContext context) {
        super(context);
    }

    /**
     * Entering while still in splash loads the splash image through setState; then the request is
     * dropped, the menu is built once and sized to the space between the bars or the whole screen.
     */
    public final void layoutScreen() {
        if (state == STATE_SPLASH) {
            setState(STATE_SPLASH);
            setSoftKeys(Texts.get("SFK_SELECT"), Texts.get("SFK_EXIT"));
        }
        
        // Clearing the request means any sequence in flight is no longer painted or fed keys by
        // this screen.
        request = null;
        redrawCount = FULL_MENU_DELAY;
        setTitle(Texts.get("MENU_TITLE"));
        
        // Built only once so the selection survives later layouts; item ids 1 to 4 are the index
        // values onDialogResult handles.
        if (menu == null) {
            menu  = new ListView(this, BaseScreen.resources.boldFont, BaseScreen.resources.listFont);
            menu.addItem(1, "1. " + Texts.get("CHANEL_TITLE"));
            menu.addItem(2, "2. " + Texts.get("MENU_SEND"));
            menu.addItem(3, "3. " + Texts.get("MENU_HELP"));
            menu.addItem(4, "4. " + Texts.get("MENU_ABOUT"));
        }
        
        // With bars shown the list loses one bar at top and one at bottom, e.g. a 320-pixel screen
        // with 30-pixel bars gives a 260-pixel list starting at y 30.
        if (barsVisible) {
            menu.setBounds(0, Layout.barHeight, getScreenWidth(), getScreenHeight() - Layout.barHeight - Layout.barHeight);
        } else {
            menu.setBounds(0, 0, getScreenWidth(), getScreenHeight());
        }
        
        setSoftKeys(Texts.get("SFK_SELECT"), Texts.get("SFK_EXIT"));

    }


    /**
     * Releases the splash image; setState reloads it whenever STATE_SPLASH is entered.
     */
    public final void onHide() {
        logo = null;
    }
    
    /**
     * Timer step: advances the menu and request, then ends the two timed states.
     */
    public final void tick() {
        if (menu != null) {
            menu.update();
        }
        
        if (request != null) {
            request.update();
        }

        // Splash ends after 2500 ms, or sooner on any key through keyPressed.
        if (state == STATE_SPLASH && System.currentTimeMillis() - splashStart > 2500) {
          setState(STATE_MENU);
        } else if (state == STATE_THK) {
          if (System.currentTimeMillis() - thanksStart > 3000) {
            Application.getInstance().exit();
          }
        }
    }

    /**
     * Draws header, menu and footer at a horizontal offset, with the clip shifted by the same
     * amount.
     */
    public final void paintWithOffset(GraphicsContext graphics, int offset) {
        graphics.setClip(offset, 0, getScreenWidth(), getScreenHeight());
        
        this.paintHeader(graphics, offset);
        menu.paint(graphics, offset);

        this.paintFooter(graphics, offset);
    }

    /**
     * The order of checks sets priority: transition, splash, exit question, update prompt, message
     * and cancel screens, thanks, then the menu.
     */
    public final void paint(GraphicsContext graphics) {
        if (transitionOffset != 0) {
            paintTransition(graphics);
          return;
        }
    
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
    
        if (state == STATE_SPLASH) {
            graphics.setColor(0x00ffffff);
            graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
    
          graphics.drawImage(logo, getScreenWidth() / 2, getScreenHeight() / 2,
                     Graphics.HCENTER | Graphics.VCENTER);
          
          return;
        }
        
        if (exitConfirm) {
            graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
            graphics.setColor(-1);
            graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            paintHeader(graphics, 0);
            graphics.setColor(0);
            resources.font.drawString(graphics, Texts.get("MENU_EXIT_CONF"), getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            paintFooter(graphics, 0);
            return;
        }
        
        // Checked apart from state because the update prompt changes only requestType and leaves
        // state as it was.
        if (requestType == REQUEST_UPDATE) {
            paintLines(graphics);
            return;
        }
        
        if (state == STATE_MESSAGE || state == STATE_CANCELLED) {
            paintLines(graphics);
            return;
        }
        
        if (state == STATE_THK) {
            paintLines(graphics);
            return;
        }
        
        // Each full pass decrements redrawCount, so MENU_DELAY gives three full redraws after
        // input; once it reaches zero only the request, if any, is painted over what is already on
        // screen.
        if (redrawCount > 0) {
            if (state == STATE_MENU) {
                if (redrawCount > 0) {
                    graphics.setColor(0x00ffffff);
                    graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                }

                if (infoShown) {
                    paintLines(graphics);
                    return;
                }
                
                menu.paint(graphics, 0);
                paintHeader(graphics, 0);
                paintFooter(graphics, 0);
                
                // The menu is shaded first so the request's own drawing stands out on top of it.
                if (request != null) {
                    if (redrawCount > 0) {
                        paintShade(graphics);
                    }
                    request.paint(graphics);
                }
            }
            
            redrawCount--;
            return;
        }
    
        if (request != null) {
          request.paint(graphics);
        }
    }
    
    // Draws the wrapped text lines vertically centred between the bars.
    private final void paintLines(GraphicsContext graphics) {
        // Fills the screen white and draws the header before the text so old content never shows
        // through.
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
        graphics.setColor(0x00ffffff);
        graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        this.paintHeader(graphics, 0);
        graphics.setColor(0);
        // Lines that fit between the bars less a 10-pixel margin, e.g. (320 - 30 - 30 - 10) / 20 =
        // 12 for a 20-pixel font.
        int visibleLines = (getScreenHeight() - Layout.barHeight - Layout.barHeight - 10) / resources.font.getHeight();
        
        // Centres the block in whole lines: 12 visible and 4 lines gives (12 - 4) / 2 * 20 = 80;
        // more lines than fit gives a negative start.
        int start = (visibleLines - this.lines.size()) / 2 * resources.font.getHeight();
        // Clamps the first line below the top bar so text never starts inside the header.
        if (start < Layout.barHeight) start = Layout.barHeight + 1;
        
        for (int k = 0; k < this.lines.size(); k++) {
            resources.font.drawString(graphics, (String)this.lines.elementAt(k), getScreenWidth() / 2, start, Graphics.HCENTER | Graphics.TOP);
            start += resources.font.getHeight();
        }
        paintFooter(graphics, 0);
    }

    /**
     * Checks run in priority order and each branch returns, so one key triggers at most one
     * action.
     */
    public final void keyPressed(int key) {
        if (transitionOffset != 0) {
            return;
        }
        
        // On the update prompt left soft or clear skips the update and fetches the catalog, right
        // soft opens updateUrl and exits; if the platform call throws, the prompt stays, and other
        // keys are ignored.
        if (requestType == REQUEST_UPDATE) {
            if (key == KEY_CLEAR || key == KEY_LEFT_SOFT) {
                requestCatalog();
                // Cleared after requestCatalog has set REQUEST_LIST, so the prompt is no longer
                // painted.
                lines.removeAllElements();
            } else if (key == KEY_RIGHT_SOFT) {
                try {
                    Application.getInstance().getMidlet().platformRequest(updateUrl);
                    Application.getInstance().exit();
                } catch (Throwable ex) {
                    return;
                }
            }
            return;
        }
        
        // Closing the info text sets redrawCount to -1 to stop full menu redraws, restores menu
        // title and soft keys and prepares the news list screen.
        if (infoShown && (key == KEY_CLEAR || key == KEY_RIGHT_SOFT)) {
            redrawCount = -1;
            infoShown = false;
            setTitle(Texts.get("MENU_TITLE"));
            setSoftKeys(Texts.get("SFK_SELECT"), Texts.get("SFK_EXIT"));
            prepareScreen(SCREEN_NEWSLIST);
            return;
        }
        
        // While a request is active every key goes to it, including rotate and fullscreen.
        if (request != null) {
            request.keyPressed(key);
            return;
        }
        
        // Any key handled below grants three full redraws.
        redrawCount = MENU_DELAY;
        
        // Rotation resizes the application, then refits the menu exactly as layoutScreen does.
        if (key == KEY_ROTATE) {
            Application.getInstance().updateSize();
            if (this.barsVisible) {
                this.menu.setBounds(0, Layout.barHeight, getScreenWidth(), getScreenHeight() - Layout.barHeight - Layout.barHeight);
            } else {
                this.menu.setBounds(0, 0, getScreenWidth(), getScreenHeight());
            }
            return;
        }

        // Toggles the header and footer bars and refits the menu to the new area.
        if (key == KEY_FULLSCREEN) {
          barsVisible = !barsVisible;
          if (barsVisible) {
              this.menu.setBounds(0, Layout.barHeight, getScreenWidth(), getScreenHeight() - Layout.barHeight - Layout.barHeight);
          } else {
              this.menu.setBounds(0, 0, getScreenWidth(), getScreenHeight());
          }
          return;
        }

        if (exitConfirm) {
            if (key == KEY_RIGHT_SOFT || key == KEY_FIRE) {
                
                // Whole seconds, at least 1 so the division below cannot be by zero; kb and speed
                // round up to 1 when nonzero, e.g. 2560 bytes in 4500 ms gives time 4, kb 2, speed
                // 0 raised to 1.
                int time = TransferStats.elapsedMillis / 1000;
                if (time == 0) { time = 1; }
                int kb = TransferStats.totalBytes / 1024;
                if (kb <= 0 && TransferStats.totalBytes != 0) { kb = 1; }
                int speed = kb / time;
                if (speed <= 0 && kb != 0) { speed = 1; }
                StringBuffer sb = new StringBuffer(Texts.get("MENU_THK_1"));
                sb.append("\n \n");
                sb.append(Texts.get("MENU_THK_2"));
                sb.append(kb);
                sb.append("kb\n ");
                sb.append(Texts.get("MENU_THK_3"));
                sb.append(speed);
                sb.append("kbps");
                // Wrapped to the screen width less a 10-pixel margin, as for every text screen
                // here.
                lines = BaseScreen.wrapText(sb.toString(), resources.boldFont, resources.font, getScreenWidth() - 10);
                thanksStart = System.currentTimeMillis();
                exitConfirm = false;
                
                state = STATE_THK;
                
                // Blank soft labels because in the thanks state only rotate and fullscreen keys
                // still act until tick exits.
                setSoftKeys(" ", " ");
                return;
            } else if (key == KEY_LEFT_SOFT) {
                exitConfirm = false;
                setTitle(Texts.get("MENU_TITLE"));
                setSoftKeys(Texts.get("SFK_SELECT"), Texts.get("SFK_EXIT"));
            }
            return;
        }
        
        if (request != null) {
            if (request.failed) { request = null; }
            return;
        }
        
        // Any key skips the rest of the splash delay.
        if (state == STATE_SPLASH) {
            setState(STATE_MENU);
            return;
        }
        
        // Left soft acts as fire on the selected item, right soft asks for exit confirmation,
        // other keys move through the list.
        if (state == STATE_MENU) {
          if (key == KEY_LEFT_SOFT) {
              menu.keyPressed(KEY_FIRE);
          } else if (key == KEY_RIGHT_SOFT) {
            exitConfirm = true;
            setTitle("");
            setSoftKeys(Texts.get("SFK_NO"), Texts.get("SFK_EXIT"));
          } else {
              menu.keyPressed(key);
          }
          
          return;
        }
        
        // Left soft (shown as yes) reruns the first menu entry, starting a new sequence; right
        // soft just dismisses; both then return to the menu and clear the text, other keys do
        // nothing.
        if (state == STATE_MESSAGE || state == STATE_CANCELLED) {
          switch (key) {
          case KEY_RIGHT_SOFT:
            break;
          case KEY_LEFT_SOFT:
              onDialogResult(-1, 1, menu);
            break;
    
          default:
            return;
          }

          setState(STATE_MENU);
          infoShown = false;
          lines.removeAllElements();
        }
    }

    /**
     * Records the pointer-down position used by pointerReleased and grants three full redraws.
     */
    public final void setDragOrigin(int x, int y) {
        redrawCount = MENU_DELAY;
        touchX = x;
        touchY = y;
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Taps on the footer become soft keys by screen half; in the menu a vertical move under 20
     * pixels selects the item at the origin, a longer one scrolls, e.g. press at y 100 and release
     * at y 160 scrolls by 60.
     */
    public final void pointerReleased(int x, int y) {
        if (barsVisible && y > getScreenHeight() - Layout.barHeight) {
            if (x < getScreenWidth() / 2) {
                keyPressed(KEY_LEFT_SOFT);
                
            } else {
                keyPressed(KEY_RIGHT_SOFT);
            }
            return;
        }
        
        int dx = x - touchX;
        int dy = y - touchY;
        
        if (state == STATE_MENU) {
            redrawCount = MENU_DELAY;
            
            if (Math.abs(dy) < 20) {
                menu.selectAt(touchX, touchY);                
            } else {
                menu.scrollBy(dy);
            }
        }
    }

    /**
     * Sets soft keys and resources for the new state before storing it, and always grants three
     * full redraws.
     */
    private final void setState(int state) {
        this.redrawCount = MENU_DELAY;
        
         switch (state) {
         case STATE_SPLASH:
           logo = AppContext.loadImage("logo.png");
           AppContext.loadImage("bgr.png");
           // Starts the 2500 ms splash countdown checked in tick.
           splashStart = System.currentTimeMillis();
        
           break;
         
         case STATE_MENU:
            setSoftKeys(Texts.get("SFK_SELECT"), Texts.get("SFK_EXIT"));
            // Once a catalog has been requested, returning to the menu refreshes it.
            if (catalogRequested == 1) {
                menu.refresh();
            }
            break;
        
         case STATE_MESSAGE:
         case STATE_CANCELLED:
            // Message and cancel screens use yes on the left, which retries, and no on the right.
            setSoftKeys(Texts.get("SFK_YES"), Texts.get("SFK_NO"));
            break;
         }

        this.state = state;
    }


    /**
     * Reacts to a menu choice; index is the item id given in layoutScreen.
     */
    public final void onDialogResult(int id, int index, Object obj) {
        if (obj == menu) { // main menu
          if (index == 1) {
            NewsListScreen screen = (NewsListScreen)getScreen(SCREEN_NEWSLIST);
            // A list already held by the news list screen is shown directly without any network
            // request.
            if (screen.list != null) {
              prepareScreen(SCREEN_NEWSLIST);
              showScreen(SCREEN_NEWSLIST, this, 1);
              return;
            }
            
            // Otherwise the shared request is taken and this screen becomes its listener so
            // onRequestComplete gets the result.
            request = HttpRequest.instance;
            request.listener = this;
            
            // With a stored copy id the id request is skipped and messages are fetched directly;
            // retries starts at 1 and each chained request adds one.
            if (!"".equals(Session.getInstance().getCopyId())) {
                requestType = REQUEST_MESSAGE;
                Hashtable params = new Hashtable();
                params.put("copy_id", Session.getInstance().getCopyId());
                params.put("rid", Session.getInstance().getToken());
                configPending = true;
                request.retries = 1;
                request.setMode(2);
                request.send(HTTP_REQ_MESSAGE, "POST", false, params);
            } else {
                Hashtable params = new Hashtable();
                MainMidlet midlet = (MainMidlet)Application.getInstance().getMidlet();
                String buildId = midlet.getAppProperty("Build-id");
                // The build id comes from the application property, trimmed, falling back to a
                // fixed name when absent or blank; the MIDlet version is sent alongside.
                if(buildId != null && !"".equals(buildId.trim())) {
                    buildId = buildId.trim();
                } else {
                    buildId = "generic_notjad_baomoi";
                }
                params.put("build_id", buildId);
                params.put("version", midlet.getAppProperty("MIDlet-Version"));
                requestType = REQUEST_ID;
                configPending = true;
                request.retries = 1;
                request.setMode(3);
                request.send(HTTP_REQ_ID, "POST", false, params);
            }
          } else if (index == 2) {
              // Opens a numeric TextBox of up to 15 characters whose OK and back commands are
              // handled in commandAction.
              okCommand = new Command("Dong y", Command.OK, 2);
              phoneBackCommand = new Command("Quay lai", Command.CANCEL, 1);
              phoneBox = new TextBox("", "", 15, TextField.NUMERIC);
              phoneBox.setCommandListener(this);
              phoneBox.addCommand(okCommand);
              phoneBox.addCommand(phoneBackCommand);
              phoneBox.setTitle("Nhap so dien thoai");
              Display.getDisplay(Application.getInstance().getMidlet()).setCurrent(phoneBox);
          } else if (index == 3) {
              // Help text is fixed here; the help screen is sized to this screen before its
              // content is set.
              HelpScreen help = (HelpScreen)getScreen(SCREEN_HELP);
              help.setSize(getScreenWidth(), getScreenHeight());
              help.setContent(Texts.get("MENU_HELP"), "$Di chuyển\nDi chuyển theo chiều dọc bằng phím lên xuống\n \n" +
                    "$Chọn\nẤn OK hoặc phím số tắt tương ứng\n \n" +
                    "$Ẩn/hiện tiêu đề\nẨn phím *\n \n" +
                    "$Xoay màn hình\nẤn phím #\n \n" +
                    "$Chuyển bài\nTrong màn hình đọc tin ấn phím trái/phải để xem tin trước/sau");
            prepareScreen(SCREEN_HELP);
            showScreen(SCREEN_HELP, this, 1);
          } else if (index == 4) {
            // The about entry reuses the help screen with the about title and text.
            HelpScreen help = (HelpScreen)getScreen(SCREEN_HELP);
            help.setSize(getScreenWidth(), getScreenHeight());
            help.setContent(Texts.get("MENU_ABOUT"), AboutText.text);
            
            prepareScreen(SCREEN_HELP);
            showScreen(SCREEN_HELP, this, 1);
            return;
          }
          
        }
    
      }

    /**
     * Reuses the request left from the message step, adding one retry, posts copy id and token,
     * and marks REQUEST_LIST so the response goes to the news list.
     */
    private final void requestCatalog() {
        request.retries += 1;
        Hashtable params = new Hashtable();
        params.put("copy_id", Session.getInstance().getCopyId());
        params.put("rid", Session.getInstance().getToken());
        request.send(HTTP_REQ_CATALOG, "POST", true, params);
        requestType = REQUEST_LIST;
        catalogRequested = 1;
    }

    /**
     * Listener callback: failure or timeout is checked first, then cancellation, then success by
     * requestType.
     */
    public final void onRequestComplete() {
        if (request == null) return;
        if (request.failed || request.timedOut) {
            // Failure during a started sequence shows MENU_CHECK_CONF and clears the flag;
            // otherwise MENU_RETRY; both screens offer a retry on left soft.
            if (configPending) {
                request = null;
                lines = BaseScreen.wrapText(Texts.get("MENU_CHECK_CONF"), resources.boldFont, resources.font, getScreenWidth() - 10);
                configPending = false;
                setState(STATE_MESSAGE);
                
            } else {
                request = null;
                lines = BaseScreen.wrapText(Texts.get("MENU_RETRY"), resources.boldFont, resources.font, getScreenWidth() - 10);
                setState(STATE_MESSAGE);
            }
            
        } else if (request.cancelled) {
            // A cancelled request shows its own screen with the same retry choice.
            request = null;
            lines = BaseScreen.wrapText(Texts.get("MENU_CANCEL"), resources.boldFont, resources.font, getScreenWidth() - 10);
            setState(STATE_CANCELLED);
        } else {
            //handle response
            configPending = false;
            // The catalog bytes go to the news list screen; info text from the message step is
            // shown first, otherwise the list opens at once.
            if (requestType == REQUEST_LIST) {
                byte[] data = request.getResponse();
                NewsListScreen screen = (NewsListScreen)getScreen(SCREEN_NEWSLIST);
                screen.onListLoaded(data);
                if (infoText != null) {
                    infoShown = true;
                    lines = BaseScreen.wrapText(infoText, resources.boldFont, resources.font, getScreenWidth() - 10);
                    setTitle(Texts.get("MENU_TITLE_INFO"));
                    setSoftKeys("", Texts.get("SFK_BACK"));
                } else {
                    prepareScreen(SCREEN_NEWSLIST);
                    showScreen(SCREEN_NEWSLIST, this, 1);
                }
            } else if (requestType == REQUEST_ID) {
                // Session parses the id response, then copy id and token are written as two
                // records, in that order, to a freshly recreated store; a failed delete is only
                // printed, any other exception shows MENU_CONF_INVALID and ends the chain.
                try {
                    Session.getInstance().loadConfig(request.getResponse());
                    Session session = Session.getInstance();
                    byte[][] data = new byte[][] {
                            session.getCopyId().getBytes(), 
                            session.getToken().getBytes()};
                    try {
                        RecordStore.deleteRecordStore("bamoi_config");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } 
                        RecordStore store = RecordStore.openRecordStore("bamoi_config", true);
                    
                    try {
                        for (int k = 0; k < data.length; k++) {
                            store.addRecord(data[k], 0, data[k].length);
                        }
                    } finally {
                        // Closed in finally so the store is released even when adding a record
                        // throws.
                        store.closeRecordStore();
                    }
                } catch (Exception ex) {
                    request = null;
                    lines = BaseScreen.wrapText(Texts.get("MENU_CONF_INVALID"), resources.boldFont, resources.font, getScreenWidth() - 10);
                    setState(STATE_MESSAGE);
                    return;
                }
                
                // After saving the config the chain continues with the message request.
                requestType = REQUEST_MESSAGE;
                Hashtable params = new Hashtable();
                params.put("copy_id", Session.getInstance().getCopyId());
                params.put("rid", Session.getInstance().getToken());
                request.retries += 1;
                request.send(HTTP_REQ_MESSAGE, "POST", false, params);
            } else if (requestType == REQUEST_MESSAGE) {
                // Parse errors are ignored; the loop below uses whatever items are available.
                try {
                    ResponseParser.reset();
                    ResponseParser.parse(request.getResponse());
                }catch(Exception ex) {
                    
                }
                
                ResponseParser.reset();
                if(ResponseParser.items() != null) {
                    ResponseParser.reset();
                    if(ResponseParser.items().size() > 0) {
                        // Walks every item: type 1 sets updateUrl, type 2 sets infoText, and a
                        // later item of the same type overwrites an earlier one.
                        int idx = 0;
                        while (true) {
                            ResponseParser.reset();
                            if (idx >= ResponseParser.items().size()) {
                                break;
                            }
                            ResponseParser.reset();
                            ResponseParser message = (ResponseParser)ResponseParser.items().elementAt(idx);
                            switch(message.type()) {
                                case MESSAGE_TYPE_UPDATE:
                                    updateUrl = message.value();
                                    break;
                                case MESSAGE_TYPE_INFO:
                                    infoText = message.value();
                                    break;
                            }
                            idx++;
                        }
                    }
                }
                
                // Without an update URL the catalog is fetched at once; otherwise the update
                // prompt appears with REQUEST_UPDATE, which paint and keyPressed check first.
                if(updateUrl == null) {
                    requestCatalog();
                }else {
                    requestType = REQUEST_UPDATE;
                    setTitle(Texts.get("MENU_TITLE_UPDATE"));
                    setSoftKeys(Texts.get("SFK_NO"), Texts.get("SFK_YES"));
                    lines = BaseScreen.wrapText(Texts.get("MENU_UPDATE"), resources.boldFont, resources.font, getScreenWidth() - 10);
                }
            }
        }
        
        // Every outcome grants three full redraws so the new screen is drawn.
        redrawCount = MENU_DELAY;
    }


    /**
     * Restarts the application timer at 50 ms whether focus was gained or lost.
     */
    public final void resetTimer(boolean gain) {
        Application.getInstance().startTimer(50);
    }

    /**
     * Cancels any request in flight and grants two full redraws.
     */
    public final void suspend() {
        if (request != null) {
            request.cancel();
        }
        redrawCount = BACKGROUND_DELAY;
    }

    /**
     * An empty number shows an error alert that returns to the phone box, otherwise the number is
     * submitted; phone back returns to the canvas and alert back to the stored returnTo.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == okCommand) {
          phone = phoneBox.getString();
          if ("".equals(phone)) {
            showAlert("Loi", "Vui long nhap so dien thoai hop le",
                      AlertType.ERROR, phoneBox);
          } else {
        //Submit phone number
        sendPhone(phone);
          }
        } else if (cmd == phoneBackCommand) {
          Display.getDisplay(Application.getInstance().getMidlet()).setCurrent(Application.getInstance().getCanvas());
        } else if (cmd == backCommand) {
          Display.getDisplay(Application.getInstance().getMidlet()).setCurrent(returnTo);
        }
    }
    /**
     * Submits the number through a PhoneSubmitTask given this screen.
     */
    private void sendPhone(String p) {
        PhoneSubmitTask task = new PhoneSubmitTask(this, p);

        task.start();
    }
    /**
     * A new alert is built each time and its back command is routed to commandAction, which
     * returns to returnTo.
     */
    private void showAlert(String title, String msg, AlertType atype,
                Displayable returnTo) {
        alert = new Alert(title, msg, null, atype);
        alert.addCommand(backCommand);
        alert.setCommandListener(this);
        this.returnTo = returnTo;
        Display.getDisplay(Application.getInstance().getMidlet()).setCurrent(alert);
    }
    
    /**
     * Static entry point that shows an alert on the given screen.
     */
    static void showAlertFrom(NewsScreen s, String title, String msg,
              AlertType atype, Displayable returnTo) {
      s.showAlert(title, msg, atype, returnTo);
    }
}
