/*
 * Checks movement, attack reach, battle losses, target choice, troop regain, level ends, shop
 * refusals and level layouts. Each test sets up its own position through the canvas's fields and
 * calls the canvas's methods on the event thread with on(). Before all tests, pay stage 4 is
 * stored as paid; before each one, gameState 15 and screen 16 put the canvas back on the main
 * menu.
 */
package solvafen;

import static org.junit.jupiter.api.Assertions.*;
import static solvafen.Handset.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on, computed by the running canvas on boards set up for each case.
 */
class RulesTest {
    /**
     * Terrain codes as stored in a map cell: the bytes that LevelData reads and terrainAt returns.
     */
    static final int PLAIN = 0, FOREST = 1, WATER = 4, CASTLE = 5, VILLAGE = 6;

    @BeforeAll
    static void paid() {
        start();
        waitForMenu();
        SolvafenCanvas.savePayStage((byte) 4);
    }

    @BeforeEach
    void menu() {
        on(() -> {
            canvas.gameState = 15;
            canvas.screen = 16;
        });
    }

    /**
     * An empty board on a map of the given width and terrain cells.
     */
    static void board(int width, int... terrain) {
        // Writes what LevelData.load reads: the tileset name, the width, the height terrain.length
        // / width, then one byte per cell, so the length must be a multiple of width. After that,
        // board is all -1 (no unit), reachMap all 0, and every unit slot is cleared.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF("tiles.png");
            out.write(width);
            out.write(terrain.length / width);
            for (int t : terrain) {
                out.write(t);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        canvas.levelData = LevelData.load(new ByteArrayInputStream(bytes.toByteArray()));
        canvas.mapWidth = width;
        canvas.mapHeight = terrain.length / width;
        canvas.board = new byte[terrain.length];
        Arrays.fill(canvas.board, (byte) -1);
        canvas.reachMap = new byte[terrain.length];
        Arrays.fill(canvas.units, (byte) 0);
    }

    /**
     * Sets up a level's board as confirming its briefing does, without leaving the menu.
     */
    static void load(int level) {
        canvas.level = level;
        canvas.loadLevel();
    }

    /**
     * A unit is seven bytes at slot * 7: state 1, type, x, y, count, then two zero bytes, which
     * other tests read as experience and as the advance flag. board holds the slot number at the
     * unit's cell.
     */
    static void put(int slot, int type, int x, int y, int count) {
        byte[] unit = {1, (byte) type, (byte) x, (byte) y, (byte) count, 0, 0};
        System.arraycopy(unit, 0, canvas.units, slot * 7, 7);
        canvas.board[cell(x, y)] = (byte) slot;
    }

    static void move(int slot, int x, int y) {
        // The old cell is cleared first, so board never names the slot twice.
        canvas.board[cell(canvas.units[slot * 7 + 2], canvas.units[slot * 7 + 3])] = -1;
        canvas.units[slot * 7 + 2] = (byte) x;
        canvas.units[slot * 7 + 3] = (byte) y;
        canvas.board[cell(x, y)] = (byte) slot;
    }

    @Test
    void movementCostDependsOnTypeAndTerrain() {
        // Cells reached along a corridor of one terrain: 60 points over the cost of a cell.
        int[][] reach = {{3, 2, 4, 1, 0, 3, 3}, {4, 3, 5, 0, 0, 4, 4}, {3, 1, 4, 0, 0, 3, 3}};
        // Rows of reach are types 0 to 2 and columns are terrains 0 to 6. Terrain 4 gives 0 for
        // every type, and the largest count is 5, for type 1 on terrain 2. The unit stands on
        // plain at x 0 and cells 1 to 11 hold the terrain, so the corridor is longer than any
        // count.
        for (int type = 0; type < 3; type++) {
            for (int terrain = 0; terrain < 7; terrain++) {
                int[] cells = new int[12];
                Arrays.fill(cells, 1, 12, terrain);
                // t and cells are effectively final for the lambda, and count carries the result
                // out of it.
                int t = type;
                int[] count = new int[1];
                on(() -> {
                    board(12, cells);
                    put(0, t, 0, 0, 10);
                    count[0] = canvas.computeMoveRange(canvas.reachMap, 0, true);
                });
                assertEquals(reach[type][terrain], count[0], "type " + type + " on terrain " + terrain);
            }
        }
    }

    @Test
    void artilleryReachesThreeStepsOthersTheFourNeighbours() {
        int[][] marks = new int[3][];
        for (int type = 0; type < 3; type++) {
            int t = type;
            on(() -> {
                // Filling board with 21 puts an enemy slot on every cell, and then put claims (3,
                // 3) for slot 0. markAttackTargets marks each target with -2 in reachMap and
                // returns how many it marked. For artillery, (0, 3) is three steps away and
                // marked, while (1, 1) is four away and not.
                board(7, new int[49]);
                Arrays.fill(canvas.board, (byte) 21);
                put(0, t, 3, 3, 10);
                int count = canvas.markAttackTargets(0, 3, 3, true);
                marks[t] = new int[] {count, canvas.reachMap[cell(0, 3)], canvas.reachMap[cell(1, 1)], canvas.reachMap[cell(3, 2)]};
            });
        }
        // Types 0 and 1 reach only (3, 2) and the three other neighbours.
        assertArrayEquals(new int[] {4, 0, 0, -2}, marks[0]);
        assertArrayEquals(new int[] {4, 0, 0, -2}, marks[1]);
        assertArrayEquals(new int[] {24, -2, 0, -2}, marks[2], "the diamond of 25 cells less its own");
    }

    /**
     * Losses {player, enemy} of a battle between player slot 0 and enemy slot 21 with every random
     * draw equal to draw.
     */
    static int[] battle(int playerType, int playerCount, int enemyX, int enemyTerrain, int enemyCount, boolean enemyAttacks,
            int draw) {
        int[] losses = new int[2];
        on(() -> {
            // The map is a 1 by 4 strip of plain with the player at x 0; enemyTerrain replaces the
            // cell under the enemy, which is always type 0 in slot 21.
            board(4, PLAIN, PLAIN, PLAIN, PLAIN);
            canvas.levelData.cells[enemyX] = (byte) enemyTerrain;
            put(0, playerType, 0, 0, playerCount);
            put(21, 0, enemyX, 0, enemyCount);
            canvas.random = new Random() {
                public int nextInt() {
                    return draw;
                }
            };
            // The losses are read in the same event-thread call, so startBattle must set them
            // before it returns.
            canvas.startBattle(0, 21, enemyAttacks);
            losses[0] = canvas.playerLosses;
            losses[1] = canvas.enemyLosses;
        });
        return losses;
    }

    @Test
    void battleLossesFollowStrength() {
        assertArrayEquals(new int[] {2, 4}, battle(0, 10, 1, PLAIN, 5, false, 0), "stronger side inflicts (10 + 2) / 3");
        assertArrayEquals(new int[] {3, 6}, battle(0, 10, 1, PLAIN, 6, false, 1), "draw adds 1, attacker 1 more");
        assertArrayEquals(new int[] {3, 5}, battle(0, 10, 1, PLAIN, 6, true, 1), "no bonus for a weaker attacker");
        assertArrayEquals(new int[] {3, 5}, battle(0, 10, 1, FOREST, 5, true, 1), "forest defence: 60000 / 100000 of 5");
        assertArrayEquals(new int[] {0, 2}, battle(0, 10, 1, PLAIN, 2, false, 0), "capped at the count");
        assertArrayEquals(new int[] {3, 0}, battle(0, 3, 1, PLAIN, 10, false, 0), "stronger enemy, capped at 3");
        // enemyX 3 puts the enemy three cells from the artillery at (0, 0): inside its reach but
        // outside a neighbour's.
        assertArrayEquals(new int[] {0, 4}, battle(2, 10, 3, PLAIN, 10, false, 0), "no return fire on distant artillery");
    }

    @Test
    void targetsAreChosenByTypeThenCount() {
        byte[] chosen = new byte[2];
        on(() -> {
            // All four enemies stand two steps from the artillery at (3, 3), inside its reach. The
            // strongest pick is slot 22, type 2 with only 3 soldiers, and the weakest is slot 24,
            // type 0 with 9, so type decides before count.
            board(7, new int[49]);
            put(0, 2, 3, 3, 10);
            put(21, 1, 3, 1, 4);
            put(22, 2, 1, 3, 3);
            put(23, 1, 5, 3, 8);
            put(24, 0, 3, 5, 9);
            canvas.markAttackTargets(0, 3, 3, true);
            chosen[0] = canvas.findStrongestTarget();
            chosen[1] = canvas.findWeakestTarget();
        });
        assertEquals(22, chosen[0], "the artillery");
        assertEquals(24, chosen[1], "the type 0 unit");
    }

    /**
     * Runs one enemy phase with every enemy already done, so that a new turn starts.
     */
    static void newTurn() {
        int turn = canvas.turn;
        // Every live enemy is set to state 2 (done) and screen 8 starts the enemy phase in
        // gameState 14. With no enemy left to act, the phase ends and turn rises by one; the last
        // round trip lets that frame finish.
        on(() -> {
            for (int i = 147; i < 294; i += 7) {
                if (canvas.units[i] != 0) {
                    canvas.units[i] = 2;
                }
            }
            canvas.gameState = 14;
            canvas.screen = 8;
        });
        waitFor(() -> canvas.turn == turn + 1, 5000);
        on(() -> {});
    }

    static int count(int slot) {
        return canvas.units[slot * 7 + 4];
    }

    @Test
    void townsRegainTroopsUpToTen() {
        on(() -> {
            load(0);
            // Slot 1 goes to the village at (14, 1) and slot 2 to the castle at (12, 7). Worked
            // numbers: castle 8 + 8 / 2 = 12 is capped at 10, village 8 + 8 / 4 = 10, and castle 1
            // + 1 / 2 = 1 is raised to 2.
            move(1, 14, 1);
            move(2, 12, 7);
            assertEquals(VILLAGE, canvas.levelData.terrainAt(14, 1));
            assertEquals(CASTLE, canvas.levelData.terrainAt(12, 7));
            canvas.units[0 * 7 + 4] = 5;
            canvas.units[1 * 7 + 4] = 3;
            canvas.units[2 * 7 + 4] = 8;
        });
        newTurn();
        assertEquals(5, count(0), "plain");
        assertEquals(4, count(1), "village below 4 adds one");
        assertEquals(10, count(2), "castle adds half, capped at 10");
        on(() -> {
            canvas.units[1 * 7 + 4] = 8;
            canvas.units[2 * 7 + 4] = 1;
        });
        newTurn();
        assertEquals(10, count(1), "village adds a quarter");
        assertEquals(2, count(2), "castle adds at least one");
        on(() -> {
            // Slot 1 leaves the village so that enemy slot 21 can stand on it.
            move(1, 16, 1);
            move(21, 14, 1);
            canvas.units[21 * 7 + 4] = 4;
        });
        newTurn();
        assertEquals(4, count(21), "enemies do not regain");
    }

    /**
     * 1 for a win, 0 for a loss and -1 when the level goes on.
     */
    static int end(int level, Consumer<SolvafenCanvas> setup) {
        int[] result = new int[1];
        on(() -> {
            load(level);
            setup.accept(canvas);
            // end maps screen 7 (the message) to a win and any other ending screen to a loss; the
            // last case shows that a loss leaves screen 6.
            result[0] = !canvas.checkLevelEnd() ? -1 : canvas.screen == 7 ? 1 : 0;
        });
        return result[0];
    }

    static void killAll(SolvafenCanvas game, int from, int type) {
        // from 147 covers the 21 enemy slots and from 0 the 21 player slots; a negative type
        // clears every slot.
        for (int i = from; i < from + 147; i += 7) {
            if (type < 0 || game.units[i + 1] == type) {
                game.units[i] = 0;
            }
        }
    }

    @Test
    void eachLevelEndsOnItsOwnRule() {
        assertEquals(-1, end(0, g -> {}));
        assertEquals(1, end(0, g -> g.enemyUnitCount = 0), "no enemies left");
        assertEquals(0, end(0, g -> g.playerUnitCount = 0), "no units left");
        assertEquals(-1, end(1, g -> {}));
        // units[2] and units[3] are slot 0's x and y, and units[147 + 2] and units[147 + 3] are
        // those of enemy slot 21.
        assertEquals(1, end(1, g -> g.units[3] = 4), "a unit above the goal row");
        assertEquals(-1, end(2, g -> g.turn = 6));
        assertEquals(0, end(2, g -> g.turn = 7), "enemies left at turn 7");
        assertEquals(1, end(3, g -> {
            g.units[2] = 2;
            g.units[3] = 2;
        }), "a unit at (2, 2)");
        assertEquals(-1, end(4, g -> killAll(g, 147, 0)));
        assertEquals(1, end(4, g -> killAll(g, 147, 1)), "every type 1 enemy gone");
        assertEquals(0, end(4, g -> {
            killAll(g, 147, 1);
            g.playerUnitCount = 0;
        }), "a loss stays a loss");
        assertEquals(1, end(5, g -> g.turn = 9), "held until turn 9");
        assertEquals(0, end(5, g -> {
            g.units[147 + 2] = 4;
            g.units[147 + 3] = 8;
        }), "an enemy at (4, 8)");
        assertEquals('R', canvas.fortressFlag);
        assertEquals(-1, end(6, g -> g.gold = 99));
        assertEquals(1, end(6, g -> g.gold = 100), "100 gold");
        assertEquals(-1, end(7, g -> {}));
        assertEquals(0, end(7, g -> g.units[147 + 3] = 4), "an enemy at row 4");
        assertEquals(-1, end(8, g -> g.turn = 7));
        assertEquals(1, end(8, g -> g.turn = 8), "held until turn 8");
        assertEquals(0, end(9, g -> g.turn = 12), "goal never taken");
        // On the 18-wide level 9 map, cell 52 is 2 * 18 + 16, the goal (16, 2); slot 0 standing on
        // it turns fortressFlag from 'R' to 'B'.
        assertEquals(-1, end(9, g -> g.board[52] = 0));
        assertEquals('B', canvas.fortressFlag, "goal (16, 2) taken");
        int[] result = new int[2];
        // Reuses the level 9 state left by the last end call. With the goal held, turn 12 wins; at
        // turn 5, with enemy slot 21 on the goal, the level is lost.
        on(() -> {
            canvas.turn = 12;
            result[0] = canvas.checkLevelEnd() && canvas.screen == 7 ? 1 : 0;
            canvas.turn = 5;
            canvas.board[52] = 21;
            result[1] = canvas.checkLevelEnd() && canvas.screen == 6 ? 0 : 1;
        });
        assertArrayEquals(new int[] {1, 0}, result, "won at turn 12 holding it; lost when an enemy takes it back");
    }

    @Test
    void shopRefusesWhenFullOffOrCrowded() {
        String[] messages = new String[3];
        on(() -> {
            load(0);
            // Each openShop call starts from screen 0, because a refusal leaves the message
            // screen. The three refusals are 21 player units, canBuy false, and no player unit
            // left once every player slot is cleared.
            canvas.screen = 0;
            canvas.playerUnitCount = 21;
            canvas.openShop();
            messages[0] = canvas.messageText;
            canvas.playerUnitCount = 4;
            canvas.canBuy = false;
            canvas.screen = 0;
            canvas.openShop();
            messages[1] = canvas.messageText;
            canvas.canBuy = true;
            killAll(canvas, 0, -1);
            canvas.screen = 0;
            canvas.openShop();
            messages[2] = canvas.messageText;
        });
        assertArrayEquals(new String[] {" \u5df2\u8fbe\u4e0a\u9650 ", "\u4e0d\u53ef\u8d2d\u4e70", " \u6ca1\u5730\u65b9\u4e86  "},
                messages);
    }

    @Test
    void loadLevelPlacesTheLayout() {
        on(() -> {
            load(0);
        });
        assertEquals(0, canvas.board[cell(13, 1)], "'6' player type 0 at (D, 1)");
        assertEquals(0, canvas.units[1]);
        assertEquals(21, canvas.board[cell(9, 3)], "'0' enemy type 0 at (9, 3)");
        assertEquals(0, canvas.units[147 + 6], "stays put");
        assertEquals(23, canvas.board[cell(5, 2)], "'1' enemy type 1");
        assertEquals(1, canvas.units[23 * 7 + 1]);
        assertEquals(4, canvas.playerUnitCount);
        assertEquals(3, canvas.enemyUnitCount);
        assertEquals(8, canvas.cameraX, "centred on (13, 1), clamped");
        on(() -> {
            load(1);
        });
        // targetCell is y * width + x: 5 * 15 + 10 = 85 on the 15-wide level 1 map.
        assertEquals(5 * 15 + 10, canvas.targetCell, "'9' goal at (A, 5)");
        assertEquals(1, canvas.units[147 + 6], "'4' advances");
        on(() -> {
            load(9);
        });
        assertEquals(-3, canvas.board[cell(17, 1)], "'F' fortress at (H, 1)");
        assertEquals('R', canvas.fortressFlag);
        assertEquals(52, canvas.targetCell, "goal (16, 2) on the 18 wide map");
    }

    @Test
    void mapsHoldEveryLayoutWithinTheMoveLimits() {
        for (int level = 0; level < 10; level++) {
            int l = level;
            on(() -> {
                load(l);
                // Every advancing enemy finds its way toward the goal; the search would not end
                // otherwise.
                for (int i = 147; i < 294; i += 7) {
                    // Offset 6 equal to 1 marks an advancing enemy; moveTowardTarget runs with
                    // selectedUnit set to that enemy's slot.
                    if (canvas.units[i] != 0 && canvas.units[i + 6] == 1) {
                        canvas.selectedUnit = (byte) (i / 7);
                        canvas.moveTowardTarget(canvas.units[i + 2], canvas.units[i + 3]);
                    }
                }
                // No unit reaches more than the 60 cells that computeMoveRange can queue.
                for (int c = 0; c < canvas.board.length; c++) {
                    // Every unit is taken off the board and only fortress cells (-3) stay, so each
                    // open cell that is not water can be tried as a start.
                    if (canvas.board[c] != -3) {
                        canvas.board[c] = -1;
                    }
                }
                for (int c = 0; c < canvas.board.length; c++) {
                    if (canvas.levelData.terrainAt(c % canvas.mapWidth, c / canvas.mapWidth) != WATER && canvas.board[c] == -1) {
                        for (int type = 0; type < 3; type++) {
                            // Each type is tried on the cell as slot 0, and the cell is reset to
                            // -1 afterwards; the test passes when no call throws.
                            put(0, type, c % canvas.mapWidth, c / canvas.mapWidth, 10);
                            canvas.computeMoveRange(canvas.reachMap, 0, true);
                        }
                        canvas.board[c] = -1;
                    }
                }
            });
        }
    }
}
