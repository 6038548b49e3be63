/*
 * Checks the splash, the main menu, settings and the text pages through key presses, in @Order on
 * one shared emulator. The first test expects splashState -10 right after start, so no other class
 * may start the emulator earlier in the same JVM. The last test exits the MIDlet, so no test can
 * run after it.
 */
package solvafen;

import static org.junit.jupiter.api.Assertions.*;
import static solvafen.Handset.*;

import javax.microedition.media.Player;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/**
 * Start, main menu, settings and the text pages, in one emulator.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
    static String item() {
        return canvas.menuItems[canvas.menuIndex];
    }

    /**
     * RIGHT wraps around the items, so the loop ends only for a label that is in menuItems.
     */
    static void open(String item) {
        while (!item().equals(item)) {
            press(RIGHT);
        }
        press(SOFT_LEFT);
    }

    @Test
    @Order(1)
    void startShowsSplashThenMenuAndPlaysMusic() {
        SolvafenCanvas game = start();
        // splashState starts at -10 and reaches 100 when the splash ends; the splash and the cover
        // are each checked by one sampled colour.
        assertEquals(-10, game.splashState);
        sleep(300);
        assertEquals(0x203048, pixel(88, 20), "splash /m.png");
        waitFor(() -> game.splashState == 100, 5000);
        sleep(200);
        assertEquals(0x284070, pixel(88, 20), "cover /cover.png");
        assertEquals("\u5f00\u59cb\u6e38\u620f", item());
        assertEquals(Player.STARTED, game.musicPlayer.getState());
    }

    @Test
    @Order(2)
    void leftAndRightCycleTheItemsWithWraparound() {
        // LEFT on the first item wraps to the last one.
        press(LEFT);
        assertEquals("\u9000\u51fa", item());
        press(RIGHT);
        assertEquals("\u5f00\u59cb\u6e38\u620f", item());
        press(RIGHT);
        assertEquals("\u8bbe\u7f6e", item());
    }

    @Test
    @Order(3)
    void settingsToggleSoundAndGoBack() {
        open("\u8bbe\u7f6e");
        assertEquals(22, canvas.screen);
        press(LEFT);
        assertFalse(canvas.soundOn);
        press(RIGHT);
        assertTrue(canvas.soundOn);
        press(SOFT_RIGHT);
        assertEquals(16, canvas.screen);
    }

    @Test
    @Order(4)
    void pagesShowAndGoBackToTheMenu() {
        open("\u5e2e\u52a9\u4fe1\u606f");
        assertEquals(21, canvas.screen);
        sleep(100);
        assertEquals(0x305080, pixel(88, 10), "page header /briefing.png");
        // DOWN switches the page from controls to story, and UP switches it back.
        press(DOWN);
        assertFalse(canvas.showControls, "story");
        press(UP);
        assertTrue(canvas.showControls, "controls");
        press(SOFT_RIGHT);
        assertEquals(16, canvas.screen);
        open("\u6e38\u620f\u73a9\u6cd5");
        assertEquals(24, canvas.screen);
        press(SOFT_RIGHT);
        assertEquals(16, canvas.screen);
        open("\u5173\u4e8e");
        assertEquals(20, canvas.screen);
        press(SOFT_RIGHT);
        assertEquals(16, canvas.screen);
    }

    @Test
    @Order(5)
    void exitEndsTheMidlet() {
        while (!item().equals("\u9000\u51fa")) {
            press(LEFT);
        }
        // Only the key press is sent, with no release and no wait on the event thread; the MIDlet
        // has ended once MIDletBridge returns no context for it.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(SOFT_LEFT);
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 5000);
    }
}
