/*
 * Shared harness for the UI tests: start launches the app headless in this JVM, key, pointer and
 * tap feed raw device input with a pause after every event, and waitFor polls app state under the
 * lock the app's resources object provides. field reads private fields by reflection, so tests
 * check state without accessors.
 */
package com.talsavel.mnews;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import stubs.NewsServer;

/** Starts the stub server and the app in MicroEmulator in this JVM, and presses its keys. */
final class Emulator {

    static final int PORT = 18181;
    /**
     * Raw device codes; Application.mapKey turns them into screen codes, e.g. LEFT_SOFT -6 into
     * -32.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35, STAR = 42;
    static HttpServer server;

    static void start(String... serverArgs) throws Exception {
        // A null array skips the stub server, as MenuTest does.
        if (serverArgs != null) {
            startServer(serverArgs);
        }
        // Cleared so the new launch does not reuse a Session left over from an earlier class in
        // this JVM.
        Session.instance = null;
        File jad = File.createTempFile("mnews", ".jad");
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Version: 1.0.0\nBuild-id: test\nServer-Url: http://localhost:" + PORT + "\n");
        }
        // The system class loader makes the app share its classes and statics with the test, which
        // field and the Session.instance reset rely on; record stores are kept in memory.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(),
                "com.talsavel.mnews.MainMidlet"});
        // State 2 is what the tests treat as the menu being ready.
        waitFor("the menu", () -> field(BaseScreen.getScreen(0), "state").equals(2));
    }

    static void startServer(String... args) throws Exception {
        String[] all = new String[args.length + 2];
        all[0] = "--port";
        all[1] = String.valueOf(PORT);
        // The result reads "--port", "18181", then the caller's arguments, such as "--info" and
        // its text.
        System.arraycopy(args, 0, all, 2, args.length);
        server = NewsServer.start(all);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int... codes) throws InterruptedException {
        for (int code : codes) {
            display().keyPressed(code);
            // 300 ms after every event gives the app time to handle it before the next one.
            Thread.sleep(300);
        }
    }

    static void pointer(int kind, int x, int y) throws InterruptedException {
        if (kind == 0) {
            display().pointerPressed(x, y);
        } else if (kind == 1) {
            display().pointerDragged(x, y);
        } else {
            display().pointerReleased(x, y);
        }
        Thread.sleep(300);
    }

    static void tap(int x, int y) throws InterruptedException {
        pointer(0, x, y);
        pointer(2, x, y);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls 100 ms apart, about 10 seconds, before failing with the description.
        for (int i = 0; i < 100; i++) {
            // Before BaseScreen.resources exists, the class object serves as the lock.
            synchronized (BaseScreen.resources == null ? Emulator.class : BaseScreen.resources) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("waited in vain for " + what);
    }

    static Object field(Object object, String name) {
        return field(object, object.getClass(), name);
    }

    static Object field(Object object, Class<?> type, String name) {
        try {
            // Walks up from type until the field is found; reaching Object without it rethrows,
            // and any failure becomes an AssertionError.
            for (Class<?> c = type; ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(object);
                } catch (NoSuchFieldException e) {
                    if (c == Object.class) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String title() {
        return (String) field(BaseScreen.current, BaseScreen.class, "title");
    }
}
