package solvafen;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts the Solvafen MIDlet in MicroEmulator with the handset profile, once per JVM, and presses
 * its keys as a player does.
 */
final class Handset {
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, SELECT = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22, STAR = 42;
    static Solvafen midlet;
    static SolvafenCanvas canvas;
    static Display display;

    static SolvafenCanvas start() {
        if (canvas == null) {
            EventDispatcher.maxFps = 60;
            Thread emulator = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--device",
                    "solvafen/handset/device.xml", "solvafen.Solvafen"}));
            emulator.setDaemon(true);
            emulator.start();
            waitFor(() -> Solvafen.getInstance() != null
                    && Display.getDisplay(Solvafen.getInstance()).getCurrent() instanceof SolvafenCanvas, 20000);
            midlet = Solvafen.getInstance();
            display = Display.getDisplay(midlet);
            canvas = (SolvafenCanvas) display.getCurrent();
        }
        return canvas;
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    /**
     * Waits until the splash has ended on the main menu.
     */
    static void waitForMenu() {
        waitFor(() -> canvas.screen == 16 && canvas.splashState == 100, 10000);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the action on the emulator's event thread, between frames, and waits for it.
     */
    static void on(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        display.callSerially(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread stuck");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    static void press(int... keys) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int key : keys) {
            access.keyPressed(key);
            access.keyReleased(key);
            on(() -> {});
        }
    }

    /**
     * The colour the player sees at (x, y).
     */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static int cell(int x, int y) {
        return y * canvas.mapWidth + x;
    }

    /**
     * Moves the map cursor with the arrow keys to the map cell (x, y).
     */
    static void cursorTo(int x, int y) {
        while (canvas.cameraX + canvas.cursorX != x) {
            press(canvas.cameraX + canvas.cursorX < x ? RIGHT : LEFT);
        }
        while (canvas.cameraY + canvas.cursorY != y) {
            press(canvas.cameraY + canvas.cursorY < y ? DOWN : UP);
        }
    }

    /**
     * Loads a level the way confirming its briefing does, and shows its idle map.
     */
    static void playLevel(int level) {
        on(() -> {
            canvas.level = level;
            canvas.loadLevel();
            canvas.gameState = 14;
            canvas.screen = 0;
            canvas.hudDirty = true;
        });
    }

    /**
     * Confirms a briefing once its one-second guard has passed.
     */
    static void confirmBriefing() {
        sleep(1100);
        press(SOFT_LEFT);
    }

    /**
     * Confirms a level's briefing; the confirm's release opens the option column of the unit under
     * the cursor, which is then cancelled.
     */
    static void enterLevel() {
        confirmBriefing();
        waitFor(() -> canvas.gameState == 14, 5000);
        if (canvas.screen == 4) {
            press(DOWN, DOWN, SOFT_LEFT);
        }
    }

    /**
     * From the main menu: "开始游戏", then the level 0 briefing, to the idle map.
     */
    static void newGame() {
        waitForMenu();
        while (!canvas.menuItems[canvas.menuIndex].equals("\u5f00\u59cb\u6e38\u620f")) {
            press(RIGHT);
        }
        press(SOFT_LEFT);
        waitFor(() -> canvas.screen == 17, 5000);
        enterLevel();
    }
}
