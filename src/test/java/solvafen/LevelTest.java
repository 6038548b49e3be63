/*
 * Drives level 0 with the keys a player presses, on one shared emulator, and checks canvas fields
 * and sampled screen colours. Tests run in @Order: the first calls start and plays in from the
 * main menu, and each later one calls playLevel(0) to reset the board instead of restarting. The
 * sixth stores pay stage 2 before its enemy turn, and the last one leaves the canvas on the main
 * menu.
 */
package solvafen;

import static org.junit.jupiter.api.Assertions.*;
import static solvafen.Handset.*;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Play on level 0, in one emulator: new game, map, commands, battle, shop, turns and pause.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LevelTest {
    /**
     * units holds seven bytes per slot, so slot 21 begins at 21 * 7 = 147; the tests read offsets
     * 2 and 3 as x and y and offset 4 as the count.
     */
    static final int ENEMY_0 = 147; // slot 21, the enemy at (9, 3)

    /**
     * Walks player slot 3 from (13, 3) to (10, 3), next to the enemy at (9, 3).
     */
    static void walkUnit3NextToEnemy() {
        // After playLevel(0), slot 3 stands at (13, 3); the first SOFT_LEFT opens its option
        // column and the second takes the first option, move.
        cursorTo(13, 3);
        press(SOFT_LEFT);
        assertEquals(4, canvas.screen, "option column");
        assertEquals(4, canvas.optionIcons[0], "move first");
        press(SOFT_LEFT);
        assertEquals(2, canvas.screen, "move range");
        assertEquals(1, canvas.reachMap[cell(10, 3)]);
        assertEquals(0, canvas.reachMap[cell(9, 3)], "enemy cell");
        cursorTo(10, 3);
        press(SOFT_LEFT);
        assertEquals(9, canvas.screen, "walking");
        // The walk plays without key presses while screen is 9. Once it ends, board holds slot 3
        // at (10, 3), and the column reopens with the enemy next to it.
        waitFor(() -> canvas.screen != 9, 5000);
        assertEquals(3, canvas.board[cell(10, 3)]);
        assertEquals(4, canvas.screen, "attack offered");
        assertEquals(1, canvas.optionIcons[0]);
    }

    @Test
    @Order(1)
    void newGameShowsLoadingThenBriefingThenMap() {
        start();
        waitForMenu();
        // The key goes straight to DisplayAccess rather than through press, which would also wait
        // for a serial call on the event thread; the test must then see screen 19 within one
        // second.
        DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        keys.keyPressed(SOFT_LEFT);
        keys.keyReleased(SOFT_LEFT);
        waitFor(() -> canvas.screen == 19, 1000);
        sleep(300);
        assertEquals(0, pixel(88, 50), "loading screen");
        waitFor(() -> canvas.screen == 17, 5000);
        sleep(100);
        assertEquals(0x305080, pixel(88, 10), "briefing");
        press(DOWN);
        assertEquals(1, canvas.briefingScroll);
        press(UP);
        assertEquals(0, canvas.briefingScroll);
        sleep(1100);
        press(SOFT_LEFT);
        assertEquals(14, canvas.gameState);
        assertEquals(17, canvas.levelData.width);
        assertEquals(4, canvas.playerUnitCount);
        assertEquals(3, canvas.enemyUnitCount);
        sleep(100);
        // With cameraX at 8, the top-left 20-pixel tile on screen is map cell (8, 0).
        assertEquals(0x90c060, pixel(2, 2), "plain at cell (8, 0)");
    }

    @Test
    @Order(2)
    void cursorScrollsTheCameraAndHudShowsTheCell() {
        playLevel(0);
        // playLevel(0) centres the camera on (13, 1), clamped to x 8, so cursorX starts at 5. Four
        // LEFT presses bring it to 1, and the fifth scrolls the camera to 7 instead.
        assertEquals(8, canvas.cameraX);
        press(LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(1, canvas.cursorX);
        assertEquals(7, canvas.cameraX, "scrolled at the edge");
        // 54, 56, 51 and 50 are the MIDP codes of number keys 6, 8, 3 and 2, which also move the
        // cursor; from map cell (8, 1) they end at (10, 0).
        press(54, 56, 51, 50);
        assertEquals(10, canvas.cameraX + canvas.cursorX);
        assertEquals(0, canvas.cameraY + canvas.cursorY);
        cursorTo(13, 3);
        // Gold 35 has two different digits to sample, and hudDirty makes the HUD redraw with the
        // new value.
        on(() -> {
            canvas.gold = 35;
            canvas.hudDirty = true;
        });
        sleep(100);
        assertEquals(0x307830, pixel(95, 167), "forest icon");
        assertEquals(0xf0f0f0, pixel(27, 168), "experience 0");
        assertEquals(0xc6c6c6, pixel(65, 173), "gold tens 3");
        assertEquals(0xaaaaaa, pixel(72, 173), "gold ones 5");
    }

    @Test
    @Order(3)
    void aUnitMovesAndIsThenDone() {
        playLevel(0);
        walkUnit3NextToEnemy();
        // DOWN then SOFT_LEFT takes the second option, which ends the unit's turn; state byte 2 at
        // offset 0 marks it done.
        press(DOWN, SOFT_LEFT);
        assertEquals(0, canvas.screen);
        assertEquals(2, canvas.units[3 * 7], "done");
        sleep(100);
        // On screen, a cell's centre is at ((x - cameraX) * 20 + 10, (y - cameraY) * 20 + 10).
        assertEquals(0x506080, pixel((10 - canvas.cameraX) * 20 + 10, (3 - canvas.cameraY) * 20 + 10), "dimmed");
    }

    @Test
    @Order(4)
    void attackPlaysTheBattleAndRemovesTheBeatenUnit() {
        playLevel(0);
        on(() -> canvas.units[ENEMY_0 + 4] = 1);
        walkUnit3NextToEnemy();
        // SOFT_LEFT takes the attack option, and target picking puts the cursor on the only enemy
        // in reach, at x 9.
        press(SOFT_LEFT);
        assertEquals(1, canvas.screen, "picking a target");
        assertEquals(9, canvas.cameraX + canvas.cursorX);
        press(SOFT_LEFT);
        assertEquals(10, canvas.screen, "battle");
        waitFor(() -> canvas.screen == 0, 10000);
        assertEquals(-1, canvas.board[cell(9, 3)]);
        assertEquals(2, canvas.enemyUnitCount);
        assertEquals(1, canvas.gold);
        assertEquals(10, canvas.units[3 * 7 + 4]);
        assertEquals(1, canvas.units[3 * 7 + 5], "experience");
        assertEquals(2, canvas.units[3 * 7]);
    }

    @Test
    @Order(5)
    void shopSellsAUnitPlacedOnAHighlightedCell() {
        playLevel(0);
        // STAR opens the shop on screen 5; with the gold that playLevel leaves, the first item is
        // refused with a message on screen 7.
        press(STAR);
        assertEquals(5, canvas.screen);
        press(SOFT_LEFT);
        assertEquals(7, canvas.screen);
        assertEquals(" \u4e0d\u591f$\u4e70 ", canvas.messageText);
        press(SOFT_LEFT);
        assertEquals(5, canvas.screen);
        // With 50 gold, the second item costs 35 and leaves 15; buying it goes through a confirm
        // dialog and then placing on screen 3.
        on(() -> canvas.gold = 50);
        press(DOWN, SOFT_LEFT);
        assertEquals("\u786e\u5b9a?", canvas.dialogTitle);
        press(SOFT_LEFT);
        assertEquals(3, canvas.screen, "placing");
        cursorTo(12, 1);
        assertEquals(1, SolvafenCanvas.highlightMap[cell(12, 1)]);
        press(SOFT_LEFT);
        assertEquals(0, canvas.screen);
        assertEquals(15, canvas.gold);
        assertEquals(5, canvas.playerUnitCount);
        assertEquals(4, canvas.board[cell(12, 1)]);
        assertEquals(1, canvas.units[4 * 7 + 1], "type");
    }

    @Test
    @Order(6)
    void endingTheTurnRunsTheEnemyTurnThenANewTurn() {
        // Stage 2 stored as paid keeps the pay prompt from opening on this enemy turn.
        SolvafenCanvas.savePayStage((byte) 2);
        playLevel(0);
        cursorTo(13, 0);
        press(SOFT_LEFT);
        assertEquals("\u56de\u5408\u7ed3\u675f", canvas.dialogTitle);
        press(SOFT_LEFT);
        assertEquals(8, canvas.screen, "enemy turn");
        waitFor(() -> canvas.turn == 1, 30000);
        // One more round trip on the event thread lets the frame that raised the turn finish
        // before its screen and message are read.
        on(() -> {});
        assertEquals(7, canvas.screen);
        assertEquals("   \u56de\u54081", canvas.messageText);
        assertFalse(canvas.units[ENEMY_0 + 2] == 9 && canvas.units[ENEMY_0 + 3] == 3, "the enemy at (9, 3) went to attack");
        // i steps through all 42 slots (294 / 7); after the new turn, every state byte is 0 or 1.
        for (int i = 0; i < 294; i += 7) {
            assertTrue(canvas.units[i] == 0 || canvas.units[i] == 1, "ready again");
        }
    }

    @Test
    @Order(7)
    void pauseStopsTheMusicAndLeadsToSoundAndTheMenu() {
        playLevel(0);
        assertEquals(Player.STARTED, canvas.musicPlayer.getState());
        // Key code 55, number key 7, opens the pause dialog and stops the music.
        press(55);
        assertEquals("\u6682\u505c", canvas.dialogTitle);
        assertNotEquals(Player.STARTED, canvas.musicPlayer.getState());
        press(DOWN, SOFT_LEFT);
        assertEquals(31, canvas.screen, "sound page");
        press(LEFT);
        assertFalse(canvas.soundOn);
        press(RIGHT);
        assertTrue(canvas.soundOn);
        press(SOFT_RIGHT);
        assertEquals(6, canvas.screen);
        press(UP, SOFT_LEFT);
        assertEquals(0, canvas.screen, "back to the game");
        // Showing another Displayable hides the canvas, and its hideNotify pauses the game into
        // the same dialog.
        display.setCurrent(new Form("call"));
        waitFor(() -> canvas.screen == 6, 5000);
        assertEquals("\u6682\u505c", canvas.dialogTitle);
        display.setCurrent(canvas);
        waitFor(() -> canvas.isShown(), 5000);
        press(SOFT_LEFT, SOFT_RIGHT);
        assertEquals(6, canvas.screen, "right soft key pauses");
        press(DOWN, DOWN, DOWN, SOFT_LEFT);
        assertEquals(16, canvas.screen);
        assertEquals(15, canvas.gameState);
    }
}
