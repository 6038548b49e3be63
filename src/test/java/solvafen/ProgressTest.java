/*
 * Plays level ends with the keys on one shared emulator: a won level 0 that saves level 1 and
 * loads it again, a lost level that retries from its briefing, and the closing briefing of level
 * 9. Tests run in @Order and share the record store, so the level saved by the first test is still
 * stored after it.
 */
package solvafen;

import static org.junit.jupiter.api.Assertions.*;
import static solvafen.Handset.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Level end and saved progress. Stages 1 and 2 of the pay prompt are stored as paid here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgressTest {
    @BeforeAll
    static void paid() {
        start();
        waitForMenu();
        SolvafenCanvas.savePayStage((byte) 2);
    }

    /**
     * Works only from turn 0: SOFT_LEFT twice opens and confirms the end-turn dialog, the wait
     * ends at turn 1, and one event-thread round trip follows.
     */
    static void endTurn() {
        cursorTo(13, 0);
        press(SOFT_LEFT, SOFT_LEFT);
        waitFor(() -> canvas.turn == 1, 30000);
        on(() -> {});
    }

    @Test
    @Order(1)
    void winningLevel0LeadsToLevel1WhichIsSavedAndLoadable() {
        newGame();
        on(() -> {
            // Only the enemy at (9, 3) stays, with one soldier.
            canvas.units[147 + 4] = 1;
            // i takes 154 and 161, slots 22 and 23; each is taken off the board before its state
            // byte is cleared.
            for (int i = 154; i < 168; i += 7) {
                canvas.board[cell(canvas.units[i + 2], canvas.units[i + 3])] = -1;
                canvas.units[i] = 0;
            }
            canvas.enemyUnitCount = 1;
        });
        cursorTo(13, 3);
        press(SOFT_LEFT, SOFT_LEFT);
        cursorTo(10, 3);
        press(SOFT_LEFT);
        waitFor(() -> canvas.screen == 4, 5000);
        press(SOFT_LEFT, SOFT_LEFT);
        waitFor(() -> canvas.screen == 0, 10000);
        assertEquals(0, canvas.enemyUnitCount);
        // The win is found at the end of the turn. Its message leads to the closing briefing on
        // screen 18, which ignores SOFT_LEFT for its first second.
        endTurn();
        assertEquals(7, canvas.screen);
        assertEquals("   \u7ee7\u7eed\u4efb\u52a1", canvas.messageText);
        press(SOFT_LEFT);
        assertEquals(18, canvas.screen, "closing briefing");
        press(SOFT_LEFT);
        assertEquals(18, canvas.screen, "guarded for a second");
        confirmBriefing();
        assertEquals(17, canvas.screen);
        assertEquals(1, canvas.level);
        enterLevel();
        assertEquals(15, canvas.levelData.width, "level 1 map");
        assertEquals(1, ProgressStore.getLevel());
        // Key 55 pauses, and the fourth option goes to the main menu, whose first item changes
        // once a level is saved; choosing that item opens the saved level's briefing.
        press(55, DOWN, DOWN, DOWN, SOFT_LEFT);
        assertEquals("\u8f7d\u5165\u6e38\u620f", canvas.menuItems[0]);
        press(SOFT_LEFT);
        assertEquals(17, canvas.screen);
        assertEquals(1, canvas.level);
        enterLevel();
        press(55, DOWN, DOWN, DOWN, SOFT_LEFT);
        newGame();
        assertEquals(0, canvas.level);
        assertEquals(1, ProgressStore.getLevel(), "replaying level 0 keeps 1");
    }

    @Test
    @Order(2)
    void losingOffersToRetryFromTheBriefing() {
        playLevel(0);
        on(() -> {
            // Only player slot 3 at (13, 3) stays, with one soldier, in reach of the enemy at (9, 3).
            for (int i = 0; i < 21; i += 7) {
                canvas.board[cell(canvas.units[i + 2], canvas.units[i + 3])] = -1;
                canvas.units[i] = 0;
            }
            canvas.units[3 * 7 + 4] = 1;
            canvas.playerUnitCount = 1;
        });
        endTurn();
        assertEquals(0, canvas.playerUnitCount);
        assertEquals("\u5931\u8d25\u4e86", canvas.dialogTitle);
        press(SOFT_LEFT);
        assertEquals(17, canvas.screen, "briefing again");
        enterLevel();
        assertEquals(4, canvas.playerUnitCount);
    }

    @Test
    @Order(3)
    void theLastClosingBriefingLeadsToTheMenu() {
        on(() -> {
            canvas.level = 9;
            canvas.setScreen((byte) 18);
        });
        confirmBriefing();
        waitFor(() -> canvas.screen == 16, 5000);
    }
}
