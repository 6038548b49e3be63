package solvafen;

import static org.junit.jupiter.api.Assertions.*;
import static solvafen.Handset.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The SMS pay prompt: the emulator has no SMS, so every send fails and play ends at the menu.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PayTest {
    /**
     * From the idle map of a new game: end the turn through the "回合结束" dialog.
     */
    static void endTurn() {
        cursorTo(13, 0);
        press(SOFT_LEFT);
        assertEquals(6, canvas.screen);
        assertEquals("\u8bbe\u7f6e", canvas.dialogOption2);
        assertEquals("\u5e2e\u52a9", canvas.dialogOption3);
        sleep(100);
        // The box spans x from (176 - w) / 2 - 57 for label width w, so x = 40 lies inside for any w;
        // the labels are centred right of x = 75.
        assertEquals(0x009999, pixel(40, 130), "dialog drawn");
        press(SOFT_LEFT);
    }

    /**
     * Answers the prompt with key; play ends at a main menu from which a new game starts.
     */
    static void answerAndStartAgain(int key) {
        press(key);
        assertFalse(SolvafenCanvas.payPopup);
        assertEquals(16, canvas.screen);
        sleep(200);
        assertFalse(SolvafenCanvas.payPopup, "not asked again on the menu");
        newGame();
        assertEquals(14, canvas.gameState);
    }

    @Test
    @Order(1)
    void stageOnePromptsOnTheFirstEnemyTurnAndRefusingEndsAtTheMenu() {
        start();
        newGame();
        endTurn();
        waitFor(() -> SolvafenCanvas.payPopup, 5000);
        assertEquals(1, SolvafenCanvas.payStage);
        sleep(100);
        assertEquals(0, pixel(4, 60), "prompt box");
        answerAndStartAgain(SOFT_LEFT);
    }

    @Test
    @Order(2)
    void sendingStageTwoFailsAndEndsAtTheMenu() {
        SolvafenCanvas.savePayStage((byte) 1);
        endTurn();
        waitFor(() -> canvas.turn == 1, 30000);
        waitFor(() -> SolvafenCanvas.payPopup, 5000);
        assertEquals(2, SolvafenCanvas.payStage);
        answerAndStartAgain(SOFT_RIGHT);
        assertFalse(canvas.isPaid(2));
    }

    @Test
    @Order(3)
    void laterStagesComeAtTheirTurnsUnlessPaid() {
        playLevel(3);
        on(() -> canvas.turn = 4);
        waitFor(() -> SolvafenCanvas.payPopup, 2000);
        assertEquals(3, SolvafenCanvas.payStage);
        on(() -> {
            SolvafenCanvas.payPopup = false;
            canvas.turn = 8;
        });
        waitFor(() -> SolvafenCanvas.payPopup, 2000);
        assertEquals(4, SolvafenCanvas.payStage);
        SolvafenCanvas.savePayStage((byte) 4);
        on(() -> {
            SolvafenCanvas.payPopup = false;
            SolvafenCanvas.payStage = 0;
        });
        sleep(200);
        assertFalse(SolvafenCanvas.payPopup, "paid stage 4");
    }
}
