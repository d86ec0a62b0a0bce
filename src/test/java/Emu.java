import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.fail;

/** Runs the MIDlet in MicroEmulator's headless host in this JVM and drives it with keys. */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    static MIDletAccess midlet;

    /** Starts the MIDlet; extra arguments follow the class name (e.g. --propertiesjad file). */
    static void start(String... extra) {
        String[] args = {"--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "StarWars"};
        String[] all = new String[args.length + extra.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        Headless.main(all);
        waitFor(() -> null != MIDletBridge.getCurrentMIDlet() && null != MIDletBridge.getMIDletAccess().getDisplayAccess(), 10000);
        midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet and goes to the main menu in English with sound off. */
    static GameScreen atMainMenu() {
        start();
        toMainMenu(0, SOFT_LEFT);
        return GameScreen.current;
    }

    static DisplayAccess display() {
        return midlet.getDisplayAccess();
    }

    static void press(int key) {
        display().keyPressed(key);
        sleep(60);
        display().keyReleased(key);
        sleep(90);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in " + ms + " ms");
            }
            sleep(20);
        }
    }

    static void waitState(int state) {
        waitFor(() -> null != GameScreen.current && state == GameScreen.currentState
                && GameScreen.current.pendingState == state, 15000);
    }

    /** The engine exists a moment before the language list is shown and takes keys. */
    static void waitLanguageList() {
        waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof LanguageCanvas, 10000);
    }

    /** Picks the language at index, then answers the sound prompt with the key given. */
    static void toMainMenu(int language, int soundKey) {
        waitLanguageList();
        press(DOWN, language);
        press(FIRE);
        waitState(24);
        press(soundKey);
        waitState(17);
    }

    /** Chooses the item of the open menu by moving the selection to it and pressing fire. */
    static void choose(int item) {
        int[] menu = (int[]) GameScreen.current.menuStack.peek();
        int at = 0;
        while (menu[at] != item) {
            at++;
        }
        press(UP, GameScreen.current.selection);
        press(DOWN, at);
        press(FIRE);
    }

    static int[] topMenu() {
        return (int[]) GameScreen.current.menuSourceStack.peek();
    }

    static void waitPending(int state) {
        waitFor(() -> GameScreen.current.pendingState == state, 5000);
    }

    static int pixel(int x, int y) {
        return DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getData()[y * 240 + x] & 0xffffff;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
