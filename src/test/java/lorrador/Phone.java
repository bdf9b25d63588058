package lorrador;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Test helper: starts lorrador in MicroEmulator's headless host, presses the phone's keys and
 * waits for the game to reach a state.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    /** Starts MyMIDlet as the host does, with an RMS in memory, and waits for the title. */
    static GameScreen2 start() {
        return start("--rms", "memory");
    }

    static GameScreen2 start(String... options) {
        stop();
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = "lorrador.MyMIDlet";
        Headless.main(args);
        GameScreen2 screen = (GameScreen2) MyMIDlet.instance.canvas;
        waitFor(() -> screen.state == screen.STATE_TITLE);
        return screen;
    }

    /** What the test's own sms connector sent, as "address text". */
    static final List<String> sent = new ArrayList<String>();

    /**
     * Registers the test's own sms connector in place of the host's: its send records each
     * message, and throws on the message numbered failAt (0: never).
     */
    static Object registerSms(int failAt) {
        sent.clear();
        String[] message = new String[2];
        Object connector = Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[]{
                ConnectorDelegate.class, MessageConnection.class, TextMessage.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "setAddress":
                            message[0] = (String) args[0];
                            return null;
                        case "setPayloadText":
                            message[1] = (String) args[0];
                            return null;
                        case "send":
                            if (sent.size() + 1 == failAt) {
                                throw new IOException("network");
                            }
                            sent.add(message[0] + " " + message[1]);
                            return null;
                        case "close":
                            return null;
                        default:
                            return proxy;
                    }
                });
        ImplFactory.registerGCF("sms", connector);
        return connector;
    }

    /** Chooses the buy entry of the main menu and sends the purchase; waits for the result. */
    static void buy(GameScreen2 screen) {
        while (screen.menuIndex != screen.mainMenuItemsNoSave.length - 1) {
            press(LEFT);
        }
        press(SELECT);
        press(SOFT_LEFT);
        awaitResult(screen);
    }

    /** Waits for the purchase result and for the sender, which builds its text after, to end. */
    static void awaitResult(GameScreen2 screen) {
        waitFor(() -> screen.state == screen.STATE_RESULT && Thread.getAllStackTraces().keySet()
                .stream().noneMatch(thread -> thread instanceof SmsSender));
    }

    /** Buys the game from the main menu through the test's own connector. */
    static void purchase(GameScreen2 screen) {
        Object connector = registerSms(0);
        try {
            buy(screen);
            press(SELECT);
        } finally {
            ImplFactory.unregistedGCF("sms", connector);
        }
    }

    /** Ends the loop of the game a test left running. */
    static void stop() {
        if (MyMIDlet.instance != null && MyMIDlet.instance.canvas.running) {
            MyMIDlet.instance.canvas.running = false;
            MyMIDlet.instance.canvas.stopMusic();
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then waits until the host has handled both events. */
    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        sync();
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds a key down until the condition holds, as a player holds a direction. */
    static void hold(int key, Condition until) {
        display().keyPressed(key);
        waitFor(until);
        display().keyReleased(key);
        sync();
    }

    /** Waits for the host's event queue to run everything queued before this call. */
    static void sync() {
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(MyMIDlet.instance).callSerially(() -> done.set(true));
        waitFor(done::get);
    }

    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
