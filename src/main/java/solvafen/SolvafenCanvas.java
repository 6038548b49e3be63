/*
 * Runs a turn-based tactics game on a 176×208 MIDP canvas. It loads sprite sheets and one of ten
 * text-encoded level layouts, then draws and drives the menus, briefings, map, shop, dialogs,
 * animated moves, battle scenes and an SMS payment prompt. Game state lives in flat byte arrays:
 * units holds seven bytes per slot, board maps each cell to a unit index, a fortress marker or -1,
 * and reachMap is reused by move-range search, attack marking and enemy pathing. The worker thread
 * in run calls update and repaint, then waits until paint ends with notify, so one logic step runs
 * per drawn frame. Much of the game logic, including the whole enemy turn, movement and battle
 * resolution, runs inside paint keyed on screen, while the key handlers turn keys into screen
 * changes and inputAction codes for handleInput.
 */
package solvafen;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Serves as both the canvas and the body of the frame thread; paint, update, keyPressed and
 * keyReleased are synchronized on this object, so game state is not changed by a key event while a
 * frame is being drawn.
 */
public final class SolvafenCanvas extends Canvas implements Runnable {
    /**
     * When set, drawHud repaints the bottom strip (terrain icon, experience, gold, turn) and
     * clears the flag; cursor moves and battle frames set it because they draw over or change what
     * the strip shows.
     */
    boolean hudDirty;
    // 7 bytes per unit: state, type, x, y, count, experience, advances.
    // Player units occupy 0..146, enemy units 147..293.
    byte[] units;
    /**
     * One byte per map cell in row-major order (index y * mapWidth + x): 0..20 is a player unit,
     * 21..41 an enemy unit, -1 is empty and -3 is the fortress; a unit index times 7 gives its
     * offset in units.
     */
    byte[] board;
    /**
     * Shared scratch map: computeMoveRange writes 1 on free reachable cells (or step numbers for
     * path tracing), markAttackTargets writes -2 on attackable cells, and moveTowardTarget writes
     * distances from targetCell.
     */
    byte[] reachMap;
    /**
     * Union of the free cells that ready player units can reach, built by openShop; it becomes
     * highlightMap while the player places a bought unit, and only cells holding 1 accept it.
     */
    byte[] buyMap;
    /**
     * Path of a move, set by moveUnit: the first half holds x coordinates and the second half y
     * coordinates, so entry i is (pathBuf[i], pathBuf[i + length/2]) and the last entry is the
     * destination.
     */
    byte[] pathBuf;
    int mapWidth;
    int mapHeight;
    /**
     * Icon codes for the option panel, indexes into optionImages; handleInput treats 4 as move, 1
     * as attack and 3 as end or cancel, while drawOptions also uses 0 and 2 as single hints.
     */
    byte[] optionIcons;
    String[] menuItems;
    /**
     * Index of the main-menu label currently shown; left and right wrap it around menuItems.
     */
    int menuIndex;
    /**
     * Number of rows shown in the option panel; only the first optionCount entries of optionIcons
     * are drawn.
     */
    int optionCount;
    int optionCursor;
    /**
     * 14 while a level is being played and 15 for the menus, briefings and info pages; paint and
     * both key handlers branch on it first.
     */
    byte gameState;
    /**
     * Sub-screen code. In play: 0 browse map, 1 choose attack target, 2 choose move destination, 3
     * place a bought unit, 4 option panel, 5 shop, 6 dialog, 7 message, 8 enemy turn, 9 move
     * animation, 10 battle, 23 enemy attack pause, 31 sound setting, 32 help page. Out of play: 16
     * main menu, 17 briefing before a level, 18 briefing after it, 19 loading, 20 about, 21 help,
     * 22 settings, 24 how-to-play.
     */
    byte screen;
    /**
     * Screen taken when the dialog's fourth row is confirmed; the value 22 there is treated as a
     * request to leave for the main menu.
     */
    byte altReturnScreen;
    /**
     * Screen taken when a message is dismissed or the dialog's first row is confirmed; 11 and 12
     * are special codes that lead to the after-level briefing and to restarting the level.
     */
    byte returnScreen;
    /**
     * Screen to return to when the shop is closed or a bought unit has been placed; openShop
     * records it.
     */
    byte shopReturnScreen;
    /**
     * Cap on player units, compared with playerUnitCount in openShop; loadLevel sets it to 21, the
     * number of player slots.
     */
    int maxPlayerUnits;
    /**
     * Live player and enemy unit counts; loadLevel counts them, battles and purchases adjust them,
     * and checkLevelEnd treats zero as defeat or victory.
     */
    int playerUnitCount;
    int enemyUnitCount;
    /**
     * -10 shows the splash image for about one second and 2 shows logoImage; run switches either
     * to 100, the state in which paint draws the game and menus.
     */
    int splashState = -10;
    /**
     * Set by loadLevel; openShop refuses to open the shop when it is false.
     */
    boolean canBuy;
    String messageText;
    String dialogTitle;
    String dialogOption1;
    String dialogOption4;
    String dialogOption2;
    String dialogOption3;
    /**
     * Battle and shop sprite for each unit type 0..2.
     */
    static byte[] unitIcons = {18, 14, 15};
    /**
     * Price of each unit type in gold, indexed by shopCursor; gold comes from enemy troops lost in
     * battle.
     */
    static byte[] unitCosts = {20, 35, 40};
    /**
     * When non-null, drawMap marks every visible cell whose entry is non-zero; it points at
     * reachMap while moving or attacking and at buyMap while placing a purchase.
     */
    static byte[] highlightMap = null;
    /**
     * Shop row 0..2 selects a unit type and row 3 is the exit row.
     */
    int shopCursor;
    /**
     * Dirty flags for the shop, message and dialog; each of those screens draws only once per flag
     * and clears it, so any change must set the flag again.
     */
    boolean shopDirty;
    boolean messageDirty;
    boolean dialogDirty;
    /**
     * Dialog row 0..3; the key handler clamps it to 3 at the bottom and lifts a negative value
     * back to 0 on the next key.
     */
    int dialogCursor;
    /**
     * When set, paint redraws the whole map once and clears it; the browse and option screens also
     * redraw the map each frame on their own.
     */
    boolean mapDirty;
    /**
     * Gold to spend in the shop; every battle adds the enemy troops lost, and level index 6 is won
     * at 100.
     */
    int gold;
    /**
     * Completed rounds in the current level; it grows when every enemy has acted, and both the
     * level goals and the payment stages read it.
     */
    int turn;
    /**
     * Index of the acting unit (0..20 player, 21..41 enemy), not its byte offset.
     */
    byte selectedUnit;
    /**
     * Animation sub-step within one cell, 0..3; each step shifts the moving unit 5 pixels, so four
     * steps cross a 20-pixel cell.
     */
    static byte moveStep;
    /**
     * Current entry in pathBuf during a move animation; moveUnit starts it at -2 and the unit
     * arrives when it reaches the last entry.
     */
    static byte pathIndex;
    /**
     * Ticks of the pause before an enemy attack; it starts at -1 and the battle begins when it
     * reaches 6, about 700 ms at one tick per 100 ms.
     */
    static int attackDelay;
    /**
     * Toggled every 100 ms of gameTime in paint; drawMap lifts the selected unit by one pixel
     * while it is set, giving a bobbing effect.
     */
    static boolean blink;
    /**
     * Cell direction of the current path step, -1, 0 or 1 on each axis, multiplied by the sub-step
     * offset when the moving unit is drawn.
     */
    int moveDx;
    int moveDy;
    public long lastBattleFrameTime;
    /**
     * Unit indexes of the two sides in the current battle; playerFighter is always the player's
     * unit, whoever attacked.
     */
    int playerFighter;
    int enemyFighter;
    /**
     * Troops each side loses in the current battle, fixed by startBattle before the scene plays
     * and applied one at a time by drawBattle.
     */
    int playerLosses;
    int enemyLosses;
    /**
     * True when an enemy started the battle; it decides which side fires first, which side takes
     * the first losses and which screen follows the battle.
     */
    boolean enemyInitiated;
    /**
     * Shuffled orders of the ten soldier positions in the battle scene; soldier i of a side is
     * drawn at position slots[i], so the soldiers that fall are spread out.
     */
    static byte[] playerSlots = new byte[10];
    static byte[] enemySlots = new byte[10];
    /**
     * Battle phase 0..4: opening volley, second volley, first losses, second losses, closing
     * pause; battleFrame counts 50 ms frames within it.
     */
    int battlePhase;
    int battleFrame;
    /**
     * Troops to remove in the phase being entered; the phase lasts three frames per troop.
     */
    int phaseHits;
    /**
     * Frames per battle phase; entries 2 and 3 are overwritten for each battle with three frames
     * per lost troop, so the array is shared state.
     */
    static int[] phaseLengths = {8, 8, 0, 0, 16};
    /**
     * Goal cell index read from the layout's '9' code; level index 1 compares unit rows with its
     * row, and moveTowardTarget spreads distances from it.
     */
    int targetCell;
    /**
     * Holds the character stored after a fortress entry. checkLevelEnd may overwrite it with 'B' or
     * 'R', and drawMap picks the fortress sprite by whether it equals 'R'.
     */
    int fortressFlag;
    /**
     * Player unit the enemy chose to attack after moving, set by findBestMove together with the
     * move destination.
     */
    int aiTarget;
    /**
     * Moved by up and down on the main menu and kept within 0..9.
     */
    int menuOffset;
    /**
     * Set when a player unit has moved and can still attack; cancelling or attacking then marks
     * the unit as having acted.
     */
    boolean attackAfterMove;
    /**
     * Set when an enemy moves in order to attack; the move animation starts the battle with
     * aiTarget on arrival instead of ending the enemy's move.
     */
    boolean aiAttackAfterMove;
    /**
     * Strength multiplier for each terrain code 0..6, used by startBattle and findBestMove; a unit
     * on code 3 counts 150 against 100 on code 0.
     */
    static int[] terrainDefense = {100, 120, 90, 150, 0, 200, 120};
    /**
     * Spacing constants for menu text; drawMainMenu adds menuTextOffsetY to the label's y
     * position.
     */
    static int textIndent = 8;
    static int menuTextOffsetY = 10;
    /**
     * Sprite rectangles by sprite id in ingame.png, filled by the renderer in init; every
     * drawSprite call looks its id up here.
     */
    static SpriteFrame[] frames;
    static Image spriteSheet;
    static Image digitImage;
    static Image hudImage;
    Image splashImage = null;
    Image logoImage = null;
    /**
     * Icons drawn in the option panel, indexed by the values in optionIcons.
     */
    Image[] optionImages = new Image[5];
    /**
     * First line shown on the help and story pages.
     */
    int helpScroll;
    /**
     * First line shown on a briefing page; drawBriefing clamps it so ten lines stay filled where
     * the page is long enough.
     */
    int briefingScroll;
    /**
     * Thread running run; running keeps its loop going.
     */
    public volatile Thread gameThread;
    public boolean running;
    /**
     * Milliseconds of play advanced by updateClock; every animation and input timer compares
     * against it rather than the system clock.
     */
    public static long gameTime = 0L;
    public static long startTime;
    /**
     * gameTime of the last setScreen call; briefing keys are ignored for one second after it so a
     * held confirm key does not skip the page.
     */
    private long lastScreenChangeTime;
    /**
     * Tileset image, tiles and layout used by the renderer to draw the map; releaseResources drops
     * them between levels.
     */
    private GameBuffers gameBuffers;
    /**
     * Map of the current level, read through terrainAt for move costs, defence and the HUD icon.
     */
    LevelData levelData;
    public static long lastElapsed;
    /**
     * Loaded images by resource path; getImage fills it on first use and releaseResources removes
     * the large screens.
     */
    public Hashtable imageCache;
    /**
     * Chooses between the controls page and the story page on the help screens; the up and down
     * keys toggle it.
     */
    boolean showControls = true;
    public Random random;
    /**
     * Current view size in pixels; drawMap sets the height to 150 while the map is drawn and paint
     * sets it back to 182.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Index of the level being played, 0..9, into levelLayouts; the briefing pages are indexed by
     * twice this value.
     */
    int level;
    /**
     * Top-left visible cell; the view shows 9 columns and 8 rows of 20-pixel cells.
     */
    int cameraX;
    int cameraY;
    /**
     * Cursor position within the view, column 0..8 and row 0..7; add the camera to get the map
     * cell.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Direction or command from the last released key: 1 up, 2 down, 3 left, 4 right, 5 up-left, 6
     * up-right, 7 down-left, 8 down-right, 9 confirm, 0 nothing.
     */
    public byte inputAction;
    /**
     * gameTime of the last handled input; handleInput ignores calls less than 150 ms later, and
     * keyReleased resets it to 0 so a key press gets through.
     */
    public long lastInputTime;
    public long lastAnimTime;
    public long lastBlinkTime;
    /**
     * Raw key codes for confirm and menu, outside the standard number keys; keyMenuCode also opens
     * the pause dialog and leaves info pages.
     */
    public int keyFireCode = 21;
    public int keyMenuCode = 22;
    /**
     * Text pages filled by initStrings: about, help, story, how-to-play, settings and two briefing
     * pages per level.
     */
    private static String[] aboutLines;
    private static String[] helpLines;
    private static String[] storyLines;
    private static String[] howToPlayLines;
    private static String[] settingsLines;
    private static String[][] briefings;
    // First char: map file; then unit groups, goal cell (9), fortress (F); X ends the layout.
    private static String[] levelLayouts = {"1_09385_152_6D1G1E2D3_X", "2_44080C0_373B3_093_6A9C7D5E6_79BBAE9_9A5_X",
            "3_272_13252_0416181_797A6C6_68696B5C5_8E4E1_X",
            "2_21022_03133546561_114133563_692B2A6B6B4C3_7C9C7D8_8D5E4E3_F12R_X",
            "1_021326384_244_11040B3_46192_65878B9_7597968E8F9_839_969_X",
            "4_36474847585_402212040_50C1E4D7C9C_6071848_72569_82746_948_F38B_X",
            "3_0658494A3B2B5D4F6F2G2G1_5315372_63B4C5E6B_79A9CBBCDE9GA_81C2D_94B_X",
            "2_3A9BADBD7E8_47C8BB7C9E9_693A1B1_76770_854C2_994_X",
            "4_012205B7C7E_14274_26A5D_3080765767778_4334315_50D3D79_628394847_729_838_938_X",
            "3_0D4G5_2G3D308_37281_4011221324143061826_5345565_66C7B7A_797B7D7_84CF9_9G2_FH1R_X"};
    /**
     * Sprite tables read by loadSpriteTables: key "/name.png", value a Hashtable of Integer frame
     * id to SpriteFrame.
     */
    public Hashtable spriteTables;
    SRenderer renderer;
    /**
     * Sound switch shown on the settings and pause screens; stopMusic only stops the player while
     * it is on.
     */
    boolean soundOn = true;
    /**
     * MIDI player prepared in initMusic; it may stay null if the resource or format cannot be
     * loaded.
     */
    Player musicPlayer;
    /**
     * While true, paint draws only the payment prompt and keyPressed passes every key to
     * handlePayKey.
     */
    static boolean payPopup = false;
    /**
     * Payment stage 1..4 last reached; paint moves it forward when turn and level reach the
     * trigger points, and isPaid compares it with the stored stage.
     */
    static byte payStage = 0;
    /**
     * Characters per line when the prompt text is wrapped.
     */
    static int payCharsPerLine = 9;
    /**
     * Highest stage known to be paid in this run, set by isPaid and sendSms so the record store is
     * read only while it is too low.
     */
    static int payPaid = 0;
    /**
     * Prompt area size and the y position of its text band.
     */
    int payWidth = 176;
    int payHeight = 208;
    int payTop = 40;
    /**
     * Prompt text for each stage; stage n uses entry n - 1.
     */
    String[] payMessages = {"\u6b32\u77e5\u84dd\u5929\u519b\u600e\u4e48\u63a8\u7ffb\u66b4\u541b\u864e\u7259\u738b\u7684\u7edf\u6cbb\uff1f\u70b9\u51fb\u786e\u5b9a1.5\u5143\u5373\u53ef\u7ee7\u7eed\u6e38\u620f",
            "\u597d\u6837\u7684\uff0c\u4f60\u8fc7\u4e86\u7b2c\u4e00\u5173\uff01\u60f3\u7a81\u7834\u7b2c\u4e8c\u5173\u8bf7\u70b9\u51fb\u786e\u5b9a1.5\u5143\u5373\u53ef\u7ee7\u7eed\u6e38\u620f",
            "\u597d\u6837\u7684\uff0c\u4f60\u8fc7\u4e86\u8fd9\u5173\uff01\u60f3\u7a81\u7834\u7b2c5\u5173\u8bf7\u70b9\u51fb\u786e\u5b9a1.5\u5143\u5373\u53ef\u7ee7\u7eed\u6e38\u620f",
            "\u6b32\u77e5\u84dd\u5929\u519b\u600e\u4e48\u63a8\u7ffb\u66b4\u541b\u864e\u7259\u738b\u7684\u7edf\u6cbb\uff0c\u70b9\u51fb\u786e\u5b9a1.5\u5143\u5373\u53ef\u901a\u5173"};
    /**
     * Connection used by sendSms; it is opened and closed for each message.
     */
    private static MessageConnection smsConnection;

    /**
     * Prepares music first, then allocates 294 bytes of unit data (42 slots of 7 bytes) and sets
     * defaults; the board and maps stay null until loadLevel knows the map size.
     */
    public SolvafenCanvas() {
        initMusic();
        hudDirty = true;
        units = new byte[294];
        board = null;
        reachMap = null;
        buyMap = null;
        pathBuf = null;
        mapWidth = 0;
        mapHeight = 0;
        optionIcons = new byte[3];
        optionCount = 1;
        optionCursor = 0;
        altReturnScreen = 0;
        returnScreen = 0;
        shopReturnScreen = 0;
        maxPlayerUnits = 0;
        canBuy = false;
        messageText = null;
        dialogTitle = null;
        // Default texts for dialog rows two and three; the five-argument showDialog leaves these
        // rows as they were.
        dialogOption2 = "\u8bbe\u7f6e";
        dialogOption3 = "\u5e2e\u52a9";
        mapDirty = false;
        selectedUnit = 0;
        lastBattleFrameTime = 0L;
        menuOffset = 0;
        attackAfterMove = false;
        aiAttackAfterMove = false;
        gameThread = null;
        gameBuffers = new GameBuffers();
        levelData = null;
        // Seeded from the clock, so battle losses and soldier placement differ from run to run.
        random = new Random(System.currentTimeMillis());
        viewWidth = 176;
        viewHeight = 208;
        level = 0;
        cameraX = 0;
        cameraY = 0;
        cursorX = 0;
        cursorY = 0;
        inputAction = 0;
        lastInputTime = 0L;
        lastAnimTime = 0L;
        lastBlinkTime = 0L;
        renderer = new SRenderer();
    }

    /**
     * Order matters: SRenderer.canvas and both hashtables must exist before loadSpriteTables and
     * getImage run, and frames must be filled before the first paint in play.
     */
    public final void init() {
        setFullScreenMode(true);
        SRenderer.canvas = this;
        imageCache = new Hashtable();
        spriteTables = new Hashtable();
        loadSpriteTables("/gfx.obj");
        frames = new SpriteFrame[128];
        renderer.loadFrames("/ingame.png", frames);
        spriteSheet = getImage("/ingame.png");
        digitImage = getImage("/digits.png");
        hudImage = getImage("/dtdty.png");
        splashImage = getImage("/m.png");
        // Preloads the about image into the cache; the return value is not needed.
        getImage("/about.png");
        // Option icons are loaded directly instead of through the cache; a failed load leaves its
        // entry null.
        try {
            optionImages[0] = Image.createImage("/00.png");
            optionImages[1] = Image.createImage("/01.png");
            optionImages[2] = Image.createImage("/02.png");
            optionImages[3] = Image.createImage("/03.png");
            optionImages[4] = Image.createImage("/04.png");
        } catch (IOException e) {}
        // Leaves the game on the main menu, out of play, after the text arrays and menu labels are
        // built.
        gameState = 15;
        screen = 16;
        initStrings();
        buildMenu();
    }

    /**
     * Adds the wall-clock time since the last call to gameTime; since start resets lastElapsed,
     * gameTime follows the real time since start and also advances after the blocking sleeps in
     * the loading screens.
     */
    private final void updateClock() {
        long elapsed = System.currentTimeMillis() - startTime;
        if (lastElapsed != elapsed) {
            long delta = elapsed - lastElapsed;
            gameTime += delta;
            lastElapsed = elapsed;
        }
    }

    /**
     * Both splash states sleep one second, request a paint and switch to state 100; after that
     * each pass runs update, advances the clock, requests a paint and waits until paint calls
     * notify, so logic and drawing alternate one for one.
     */
    public final void run() {
        while (running) {
            if (splashState == -10) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {}
                repaint();
                splashState = 100;
                continue;
            }
            if (splashState == 2) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {}
                repaint();
                splashState = 100;
                continue;
            }
            update();
            updateClock();
            // repaint and wait happen inside the same lock that paint takes, so paint cannot run
            // and call notify before this thread is waiting.
            synchronized (this) {
                repaint();
                try {
                    wait();
                } catch (Throwable e) {}
            }
        }
    }

    /**
     * Runs the per-frame input pass only in play; keyReleased clears inputAction after its own
     * call, so this pass usually sees no action and only advances the 150 ms gate.
     */
    public final synchronized void update() {
        if (gameState == 14) {
            handleInput();
        }
    }

    /**
     * Draws tiles from the camera's pixel position, then for each of the 9×8 visible cells the
     * highlight mark and any unit or fortress, then the cursor and the option panel; the camera
     * must leave 9 columns and 8 rows inside the map or the board lookups run past it.
     */
    final void drawMap(Graphics graphics) {
        viewHeight = 150;
        renderer.drawMap(gameBuffers, cameraX * 20, cameraY * 20, 0, 0, 176, 208, graphics);
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 9; col++) {
                // The highlight is drawn before the unit, so a marked target cell shows the mark
                // under the enemy sprite.
                if (null != highlightMap && 0 != highlightMap[(cameraY + row) * mapWidth + cameraX + col]) {
                    drawSpriteCentered(graphics, 31, col * 20, row * 20, 20, 20);
                }
                byte unit = board[(cameraY + row) * mapWidth + cameraX + col];
                if (-1 != unit) {
                    int bob = 0;
                    // The selected unit is lifted one pixel every other 100 ms while it is being
                    // moved, aimed, given orders or making its enemy attack.
                    if (unit == selectedUnit && (screen == 23 || screen == 2 || screen == 1 || screen == 4) && blink) {
                        bob++;
                    }
                    // Offset of the unit's seven bytes; for a fortress cell (-3) it is negative
                    // but only used in the other branch.
                    int base = unit * 7;
                    int sprite = 117;
                    if (-3 == unit) {
                        // The fortress shows sprite 117 once fortressFlag is 'R' and sprite 116
                        // otherwise; loadLevel and checkLevelEnd set the flag.
                        if ('R' != fortressFlag) {
                            sprite = 116;
                        }
                        drawSpriteCentered(graphics, sprite, col * 20, row * 20 + bob, 20, 20);
                    } else {
                        // Units that have acted (state 2) get the tired sprite; an index of 21 or
                        // more selects the enemy sprites and puts the troop number on the left.
                        drawUnit(graphics, unitSprite(units[base + 1], units[base + 0] != 2, unit >= 21), col * 20,
                                row * 20 + bob, 20, 20, units[base + 4], unit >= 21);
                    }
                }
            }
        }
        // The cursor is hidden while a unit moves, while the option panel is open and during the
        // enemy turn.
        if (screen != 9 && screen != 4 && screen != 8) {
            int cursorSprite = 30;
            // Sprite 125 marks the cursor while a target is being chosen.
            if (screen == 1) {
                cursorSprite = 125;
            }
            drawSpriteCentered(graphics, cursorSprite, cursorX * 20, cursorY * 20, 20, 20);
        }
        drawOptions(graphics);
    }

    /**
     * The payment checks come first: the frame that raises a stage draws nothing else, and while
     * the prompt is up nothing but the prompt is drawn.
     */
    public final synchronized void paint(Graphics graphics) {
        if (payPopup) {
            drawPayPrompt(graphics, payStage);
        } else if (payStage != 1 && turn == 0 && screen == 8 && level == 0) {
            payStage = 1;
            if (!isPaid(payStage)) {
                payPopup = true;
            }
        } else if (payStage != 2 && turn == 1) {
            payStage = 2;
            if (!isPaid(payStage)) {
                payPopup = true;
            }
        } else if (payStage != 3 && turn == 4) {
            payStage = 3;
            if (!isPaid(payStage)) {
                payPopup = true;
            }
        } else if (payStage != 4 && turn == 8) {
            payStage = 4;
            if (!isPaid(payStage)) {
                payPopup = true;
            }
        } else {
            switch (splashState) {
                case -10:
                    graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.setColor(0);
                    break;
                case 2:
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.setColor(0);
                    break;
                case 100:
                    {
                        graphics.setClip(0, 0, 176, 208);
                        // Blinking is tied to paint calls, so its rate depends on how often frames
                        // are drawn, with at most one toggle per 100 ms.
                        if (gameTime - lastBlinkTime >= 100L) {
                            lastBlinkTime = gameTime;
                            blink = !blink;
                        }
                        if (gameState == 14) {
                            if (mapDirty) {
                                mapDirty = false;
                                drawMap(graphics);
                                viewHeight = 182;
                            }
                            // The enemy turn runs one decision per frame: findNextEnemy picks the
                            // highest-ranked ready enemy, and -1 means every enemy has acted and a
                            // new round begins.
                            if (screen == 8) {
                                selectedUnit = findNextEnemy();
                                if (-1 == selectedUnit) {
                                    // New turn: every unit is ready again, player units on towns regain troops
                                    for (int i = 0; i < 294; i += 7) {
                                        if (units[i] != 0) {
                                            units[i] = 1;
                                            if (i < 147) {
                                                int terrain = levelData.terrainAt(units[i + 2], units[i + 3]);
                                                byte count = units[i + 4];
                                                // Terrain 5 adds half the troops, at least one: 1
                                                // becomes 2, 4 becomes 6. Terrain 6 adds one below 4
                                                // and a quarter above: 3 becomes 4, 8 becomes 10.
                                                if (terrain == 5) {
                                                    if (1 == count) {
                                                        count++;
                                                    } else {
                                                        count += count >> 1;
                                                    }
                                                }
                                                if (terrain == 6) {
                                                    if (count < 4) {
                                                        count++;
                                                    } else {
                                                        count += count >> 2;
                                                    }
                                                }
                                                // Troops are capped at 10, the count every unit
                                                // starts with.
                                                if (10 < count) {
                                                    count = 10;
                                                }
                                                units[i + 4] = count;
                                            }
                                        }
                                    }
                                    turn++;
                                    // Level goals are checked only here, once per round; when a
                                    // goal decides the level, checkLevelEnd has already switched
                                    // the screen, so the round message is skipped.
                                    if (!checkLevelEnd()) {
                                        mapDirty = true;
                                        clampCursor();
                                        showMessage((byte) 0, "   \u56de\u5408" + turn);
                                    }
                                } else {
                                    int base = selectedUnit * 7;
                                    byte x = units[base + 2];
                                    byte y = units[base + 3];
                                    // Clearing reachMap here leaves only this unit's targets
                                    // marked -2, which findWeakestTarget reads when the pause at
                                    // screen 23 ends.
                                    if (0 != markAttackTargets(selectedUnit, x, y, true)) {
                                        attackDelay = -1;
                                        screen = 23;
                                        centerCamera(x, y);
                                    } else {
                                        // No target in reach: the enemy moves to the free cell
                                        // that gives the best attack score, then attacks from
                                        // there on arrival.
                                        int cell = findBestMove();
                                        if (-1 != cell) {
                                            moveUnit(selectedUnit, cell % mapWidth, cell / mapWidth);
                                            aiAttackAfterMove = true;
                                        } else if (0 == units[base + 6]) {
                                            units[base + 0] = 2;
                                        } else if (!moveTowardTarget(x, y)) {
                                            units[base + 0] = 2;
                                        }
                                    }
                                }
                            } else if (screen == 10) {
                                // One battle frame per 50 ms; hudDirty makes the strip under the
                                // scene be redrawn after each frame.
                                if (gameTime - lastBattleFrameTime >= 50L) {
                                    lastBattleFrameTime = gameTime;
                                    drawBattle(graphics);
                                    hudDirty = true;
                                }
                            } else if (screen == 23) {
                                if (gameTime - lastAnimTime >= 100L) {
                                    lastAnimTime = gameTime;
                                    // The pause shows the marked target for six 100 ms ticks, then
                                    // the selected enemy attacks the weakest marked player unit.
                                    attackDelay++;
                                    drawMap(graphics);
                                    if (attackDelay == 6) {
                                        // startBattle takes the player unit first and the enemy
                                        // second, whoever attacks.
                                        startBattle(findWeakestTarget(), selectedUnit, true);
                                    }
                                }
                            } else if (screen == 9) {
                                // Move animation at one sub-step per 100 ms. moveUnit starts with
                                // moveStep 3 and pathIndex -2, so the first tick rolls over at
                                // once and sets the direction toward the first path cell without
                                // moving the unit.
                                if (gameTime - lastAnimTime >= 100L) {
                                    lastAnimTime = gameTime;
                                    moveStep++;
                                    int base = selectedUnit * 7;
                                    byte x = units[base + 2];
                                    byte y = units[base + 3];
                                    // While pathIndex is negative the unit is still drawn from its
                                    // stored start cell; after that, from the path cell it is
                                    // leaving.
                                    if (pathIndex >= 0) {
                                        x = pathBuf[pathIndex];
                                        y = pathBuf[pathIndex + (pathBuf.length >> 1)];
                                    }
                                    if (4 == moveStep) {
                                        moveStep = 0;
                                        pathIndex++;
                                        if (-1 != pathIndex) {
                                            x = pathBuf[pathIndex];
                                            y = pathBuf[pathIndex + (pathBuf.length >> 1)];
                                        }
                                        // Arrival: the unit is written back into board and units
                                        // only now, since moveUnit cleared its old cell so that
                                        // drawMap would not draw it twice.
                                        if (pathIndex == (pathBuf.length >> 1) - 1) {
                                            board[y * mapWidth + x] = selectedUnit;
                                            units[base + 2] = x;
                                            units[base + 3] = y;
                                            // base below 147 means a player unit: with a target in
                                            // reach it gets a two-row panel (attack or end) and
                                            // must act before anything else; without one it is
                                            // marked as having acted.
                                            if (base < 147) {
                                                if (0 != markAttackTargets(selectedUnit, x, y, true)) {
                                                    optionIcons[0] = 1;
                                                    optionIcons[1] = 3;
                                                    setOptionCount(2);
                                                    highlightMap = reachMap;
                                                    mapDirty = true;
                                                    attackAfterMove = true;
                                                    screen = 4;
                                                } else {
                                                    units[base + 0] = 2;
                                                    screen = 0;
                                                }
                                            } else if (aiAttackAfterMove) {
                                                aiAttackAfterMove = false;
                                                startBattle(aiTarget, selectedUnit, true);
                                            } else {
                                                screen = 8;
                                                units[base + 0] = 2;
                                            }
                                        } else {
                                            byte nextX = pathBuf[pathIndex + 1];
                                            byte nextY = pathBuf[pathIndex + 1 + (pathBuf.length >> 1)];
                                            moveDx = nextX - x;
                                            moveDy = nextY - y;
                                            // The camera follows the unit one cell at a time when
                                            // the next cell would leave the 9×8 view.
                                            if (nextX < cameraX) {
                                                cameraX--;
                                            }
                                            if (nextY < cameraY) {
                                                cameraY--;
                                            }
                                            if (nextX >= cameraX + 9) {
                                                cameraX++;
                                            }
                                            if (nextY >= cameraY + 8) {
                                                cameraY++;
                                            }
                                        }
                                    }
                                    // The whole map is redrawn, then the moving unit on top,
                                    // offset by 5 pixels per sub-step toward the next cell.
                                    drawMap(graphics);
                                    drawUnit(graphics, unitSprite(units[base + 1], true, base >= 147),
                                            (x - cameraX) * 20 + moveDx * (moveStep * 20 / 4),
                                            (y - cameraY) * 20 + moveDy * (moveStep * 20 / 4), 20, 20, units[base + 4],
                                            base >= 147);
                                }
                            } else if (screen != 0 && screen != 2 && screen != 1 && screen != 3) {
                                // Shop, dialog and message draw only when their dirty flags are
                                // set, so the map drawn behind them stays on screen.
                                if (screen == 5) {
                                    drawShop(graphics);
                                } else if (screen == 6) {
                                    drawDialog(graphics);
                                } else if (screen == 7) {
                                    drawMessage(graphics);
                                } else if (screen == 4) {
                                    drawMap(graphics);
                                    drawOptions(graphics);
                                }
                            } else {
                                drawMap(graphics);
                            }
                            // The sound and help screens are drawn over the map inside play;
                            // keyPressed handles their keys.
                            if (screen == 31) {
                                graphics.setColor(39321);
                                graphics.fillRect(17, 42, 145, 99);
                                graphics.setColor(255, 255, 100);
                                if (soundOn) {
                                    graphics.drawString("\u58f0\u97f3      \u5f00", 50, 85, 0);
                                } else {
                                    graphics.drawString("\u58f0\u97f3      \u5173", 50, 85, 0);
                                }
                            }
                            if (screen == 32) {
                                if (showControls) {
                                    drawCenteredPage(graphics, helpLines, helpScroll);
                                } else {
                                    drawCenteredPage(graphics, storyLines, helpScroll);
                                }
                            }
                            // The HUD is drawn last for every in-play screen, but redraws only
                            // when hudDirty is set.
                            viewHeight = 182;
                            drawHud(graphics);
                            break;
                        }
                        viewHeight = 182;
                        // Out of play: 17 and 18 fall through to the briefing page; the other
                        // screens draw a full page and end the case.
                        if (screen != 18 && screen != 17) {
                            if (screen == 16) {
                                drawMainMenu(graphics);
                                break;
                            }
                            if (screen == 19) {
                                drawLoading(graphics);
                                break;
                            }
                            if (screen == 20) {
                                drawTextPage(graphics, aboutLines, 0);
                                break;
                            }
                            if (screen == 21) {
                                if (showControls) {
                                    drawCenteredPage(graphics, helpLines, helpScroll);
                                    break;
                                }
                                drawCenteredPage(graphics, storyLines, helpScroll);
                                break;
                            }
                            if (screen == 24) {
                                drawCenteredPage(graphics, howToPlayLines, helpScroll);
                                break;
                            }
                            // The settings page is the shared frame with the sound state and the
                            // confirm label drawn on top.
                            if (screen == 22) {
                                drawPageFrame(graphics, settingsLines, 0);
                                graphics.setColor(255, 255, 0);
                                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                                if (soundOn) {
                                    graphics.drawString("\u58f0\u97f3      \u5f00", 58, 80, 0);
                                } else {
                                    graphics.drawString("\u58f0\u97f3      \u5173", 58, 80, 0);
                                }
                                graphics.drawString("\u786e\u5b9a", 146, 180, 0);
                            }
                            break;
                        }
                        drawBriefing(graphics);
                        break;
                    }
                default:
                    break;
            }
        }
        // Wakes the frame thread waiting in run; this runs even on frames that only handle the
        // payment prompt.
        notify();
    }

    /**
     * running must be true before the thread starts or run exits at once; clock fields are reset
     * after the start, which the thread's first one-second sleep covers.
     */
    final synchronized void start() {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
        startTime = System.currentTimeMillis();
        gameTime = 0L;
        lastElapsed = 0L;
    }

    /**
     * Caches each path on first request, so a later call returns the same Image until
     * releaseResources removes the entry.
     */
    public final Image getImage(String path) {
        Image image = (Image) imageCache.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
            } catch (IOException e) {}
            imageCache.put(path, image);
        }
        return image;
    }

    /**
     * Stream layout: a header string that is read and dropped, a table count, then for each table
     * a name, a frame count and five ints per frame (id, x, y, width, height).
     */
    public final void loadSpriteTables(String path) {
        try {
            spriteTables.clear();
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            renderer.readString(stream);
            int tableCount = renderer.readInt(stream);
            for (int i = 0; i != tableCount; i++) {
                Hashtable table = new Hashtable();
                String name = renderer.readString(stream);
                int frameCount = renderer.readInt(stream);
                for (int j = 0; j != frameCount; j++) {
                    int id = renderer.readInt(stream);
                    int x = renderer.readInt(stream);
                    int y = renderer.readInt(stream);
                    int width = renderer.readInt(stream);
                    int height = renderer.readInt(stream);
                    table.put(new Integer(id), new SpriteFrame(x, y, width, height));
                }
                // The key swaps the name's last four characters for ".png" and adds a leading
                // slash, so "abcd.xml" is stored under "/abcd.png".
                String key = "/" + name.substring(0, name.length() - 4) + ".png";
                spriteTables.put(key, table);
            }
        } catch (IOException e) {
            System.err.println(e.toString());
        }
    }

    /**
     * Confirm keys: codes 9 and 10, '5', keyFireCode, and the FIRE game action.
     */
    final boolean isConfirmKey(int keyCode, int gameAction) {
        if (keyCode != 10 && keyCode != 9 && gameAction != FIRE && keyCode != KEY_NUM5 && keyCode != keyFireCode) {
            return false;
        }
        return true;
    }

    /**
     * While the payment prompt is up every key goes to handlePayKey and nothing else reacts.
     */
    protected final synchronized void keyPressed(int keyCode) {
        if (payPopup) {
            handlePayKey(keyCode);
            return;
        }
        // Time since the last setScreen call, used below to ignore briefing keys during the first
        // second.
        int sinceScreenChange = (int) Math.abs(gameTime - lastScreenChangeTime);
        int action = 0;
        // getGameAction throws IllegalArgumentException for codes that are not keys; the action
        // then stays 0 and the raw code is still checked.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            System.err.println(e.toString());
        }
        if (gameState == 14) {
            // In play, '*' opens the shop from the browse screen; openShop itself refuses unless a
            // purchase is possible.
            if (keyCode == KEY_STAR && screen == 0) {
                openShop();
            }
            // Key 7 or the menu key pauses from the map screens: the dialog returns to the current
            // screen on row 0, and alt screen 22 makes row 3 go to the main menu.
            if ((keyCode == KEY_NUM7 || keyCode == keyMenuCode) && (0 == screen || 2 == screen || 1 == screen || 3 == screen)) {
                stopMusic();
                showDialog((byte) 22, screen, "\u6682\u505c", "\u56de\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9",
                        "\u56de\u83dc\u5355");
                mapDirty = true;
                return;
            }
            // On the sound overlay raw codes 2 and 5 toggle sound, and the menu key returns to the
            // pause dialog it came from.
            if (screen == 31) {
                if (keyCode == 2 || keyCode == 5) {
                    soundOn = !soundOn;
                }
                if (keyCode == keyMenuCode) {
                    screen = 6;
                    dialogDirty = true;
                    return;
                }
            }
            // On the help overlay the menu key returns to the pause dialog, and up or down
            // switches between the controls and story pages.
            if (screen == 32) {
                if (keyCode == keyMenuCode) {
                    screen = 6;
                    dialogDirty = true;
                    return;
                }
                if (keyCode == 1 || keyCode == 6 || keyCode == KEY_NUM2 || keyCode == KEY_NUM8) {
                    showControls = !showControls;
                }
            }
        } else if (screen == 20) {
            if (keyCode == keyMenuCode) {
                setScreen((byte) 16);
                return;
            }
        } else if (screen == 22) {
            if (keyCode == keyMenuCode) {
                setScreen((byte) 16);
                return;
            }
        } else if (screen == 24) {
            if (keyCode == keyMenuCode) {
                setScreen((byte) 16);
                return;
            }
        } else if (screen == 21) {
            if (keyCode == keyMenuCode) {
                setScreen((byte) 16);
                return;
            }
            if (keyCode == 1 || keyCode == 6 || keyCode == KEY_NUM2 || keyCode == KEY_NUM8) {
                showControls = !showControls;
            }
        } else if (screen != 17 && screen != 18 || sinceScreenChange <= 1000) {
            if (screen == 16) {
                // Left and right cycle through the labels with wrap-around; only the selected
                // label is shown.
                if (LEFT == action) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = menuItems.length - 1;
                    }
                } else if (RIGHT == action) {
                    menuIndex++;
                    if (menuIndex >= menuItems.length) {
                        menuIndex = 0;
                    }
                } else if (DOWN == action) {
                    if (9 != menuOffset) {
                        menuOffset++;
                    }
                } else if (UP == action && 0 != menuOffset) {
                    menuOffset--;
                }
                // Confirm picks the action by the label text, so the order of menuItems can change
                // without breaking it.
                if (isConfirmKey(keyCode, action)) {
                    if (menuItems[menuIndex].equals("\u5f00\u59cb\u6e38\u620f")) {
                        // Both start and load reset the level index, free cached screens and show
                        // the loading screen, then open the before-level briefing; load starts
                        // from the saved level.
                        level = 0;
                        releaseResources();
                        showLoadingScreen();
                        screen = 17;
                        return;
                    }
                    if (menuItems[menuIndex].equals("\u8f7d\u5165\u6e38\u620f")) {
                        level = ProgressStore.getLevel();
                        releaseResources();
                        showLoadingScreen();
                        screen = 17;
                        return;
                    }
                    if (menuItems[menuIndex].equals("\u5173\u4e8e")) {
                        setScreen((byte) 20);
                        return;
                    }
                    if (menuItems[menuIndex].equals("\u5e2e\u52a9\u4fe1\u606f")) {
                        setScreen((byte) 21);
                        return;
                    }
                    if (menuItems[menuIndex].equals("\u6e38\u620f\u73a9\u6cd5")) {
                        setScreen((byte) 24);
                        return;
                    }
                    if (menuItems[menuIndex].equals("\u8bbe\u7f6e")) {
                        setScreen((byte) 22);
                        return;
                    }
                    if (menuItems[menuIndex].equals("\u9000\u51fa")) {
                        // Exceptions from the application instance are ignored, so a failed exit
                        // leaves the menu as it was.
                        try {
                            Solvafen.getInstance().notifyDestroyed();
                            return;
                        } catch (Exception e) {}
                    }
                }
            }
        } else {
            // Briefing scrolling; drawBriefing clamps the upper end.
            if (action == UP && 0 != briefingScroll) {
                briefingScroll--;
            }
            if (action == DOWN) {
                briefingScroll++;
            }
            // Confirm on the before-level briefing loads the level and enters play on the browse
            // screen; the header image is dropped from the cache first.
            if (isConfirmKey(keyCode, action) && screen == 17) {
                loadLevel();
                if (imageCache.containsKey("/briefing.png")) {
                    imageCache.remove("/briefing.png");
                }
                gameState = 14;
                screen = 0;
                return;
            }
            if (isConfirmKey(keyCode, action) && screen == 18) {
                // After the last layout (index 9) the game returns to the menu with the cover
                // reloaded; otherwise the next level's briefing opens.
                if (9 == level) {
                    releaseResources();
                    loadCoverScreen();
                    setScreen((byte) 16);
                    return;
                }
                level++;
                setScreen((byte) 17);
                return;
            }
        }
        // Settings screen sound toggle with the same raw codes 2 and 5 as the in-play overlay.
        if (screen == 22 && (keyCode == 2 || keyCode == 5)) {
            soundOn = !soundOn;
        }
    }

    /**
     * In-play moves and confirms act on key release: the game action is mapped first, number keys
     * then override it, and confirm overrides both.
     */
    protected final synchronized void keyReleased(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            System.err.println(e.toString());
        }
        if (gameState == 14) {
            switch (action) {
                case UP:
                    inputAction = 1;
                    break;
                case LEFT:
                    inputAction = 3;
                    break;
                case RIGHT:
                    inputAction = 4;
                    break;
                case DOWN:
                    inputAction = 2;
                    break;
                default:
                    break;
            }
            switch (keyCode) {
                case KEY_NUM1:
                    inputAction = 5;
                    break;
                case KEY_NUM2:
                    inputAction = 1;
                    break;
                case KEY_NUM3:
                    inputAction = 6;
                    break;
                case KEY_NUM4:
                    inputAction = 3;
                    break;
                case KEY_NUM6:
                    inputAction = 4;
                    break;
                case KEY_NUM8:
                    inputAction = 2;
                    break;
                case KEY_NUM9:
                    inputAction = 8;
                    break;
                default:
                    break;
            }
            // Confirm is checked last so it wins over a direction mapped from the same key, such
            // as key 5.
            if (isConfirmKey(keyCode, action)) {
                inputAction = 9;
            }
            // Clearing the timestamp lets this call pass the 150 ms gate; clearing inputAction
            // afterwards stops the per-frame pass in update from repeating it.
            lastInputTime = 0L;
            handleInput();
        }
        inputAction = 0;
    }

    /**
     * With a saved level above 0, the load label is placed first so it is the default choice;
     * menuIndex always returns to the first entry.
     */
    final void buildMenu() {
        if (ProgressStore.getLevel() != 0) {
            menuItems = new String[]{"\u8f7d\u5165\u6e38\u620f", "\u5f00\u59cb\u6e38\u620f", "\u8bbe\u7f6e",
                    "\u5e2e\u52a9\u4fe1\u606f", "\u6e38\u620f\u73a9\u6cd5", "\u5173\u4e8e", "\u9000\u51fa"};
        } else {
            menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9\u4fe1\u606f",
                    "\u6e38\u620f\u73a9\u6cd5", "\u5173\u4e8e", "\u9000\u51fa"};
        }
        menuIndex = 0;
    }

    /**
     * Always leaves play (gameState 15), so it is used only for menu, info and briefing screens;
     * it also resets briefing scrolling and restarts the one-second key gate.
     */
    final synchronized void setScreen(byte newScreen) {
        lastScreenChangeTime = gameTime;
        if (newScreen == 16) {
            buildMenu();
        }
        gameState = 15;
        briefingScroll = 0;
        screen = newScreen;
    }

    /**
     * Shows only the selected label, centred at x 88 and y 176 over the cover, because drawText
     * treats its last two arguments as offsets.
     */
    final void drawMainMenu(Graphics graphics) {
        graphics.drawImage(getImage("/cover.png"), 0, 0, 0);
        drawText(graphics, menuItems[menuIndex], 0, 166, 88, menuTextOffsetY);
    }

    /**
     * Drops the cover, settings and briefing images and the tileset buffers, then asks for garbage
     * collection; getImage and loadLevel load them again when needed.
     */
    private final synchronized void releaseResources() {
        if (imageCache.containsKey("/cover.png")) {
            imageCache.remove("/cover.png");
        }
        if (imageCache.containsKey("/set.png")) {
            imageCache.remove("/set.png");
        }
        if (imageCache.containsKey("/briefing.png")) {
            imageCache.remove("/briefing.png");
        }
        gameBuffers.image = null;
        gameBuffers.tiles = null;
        gameBuffers.layout = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Forces the loading screen to paint at once, waits a second, preloads the cover and restores
     * the previous screen; updateClock afterwards moves gameTime past the sleep.
     */
    private final void loadCoverScreen() {
        byte previous = screen;
        screen = 19;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {}
        getImage("/cover.png");
        updateClock();
        screen = previous;
    }

    /**
     * Same as loadCoverScreen, but frees resources during the pause instead of loading the cover.
     */
    private final void showLoadingScreen() {
        byte previous = screen;
        screen = 19;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {}
        releaseResources();
        updateClock();
        screen = previous;
    }

    /**
     * Digits give 0..9 and capital letters continue the count past F, so 'D' gives 13 and 'G'
     * gives 16; the layouts use this for columns beyond 15.
     */
    static final int hexDigit(int c) {
        if (c < 'A') {
            return c - '0';
        }
        return c - 'A' + 10;
    }

    /**
     * Saves progress only when this level is further than the stored one, clears every unit slot,
     * loads the map named by the layout's first character and rebuilds board from the layout
     * codes.
     */
    final void loadLevel() {
        if (level > ProgressStore.getLevel()) {
            ProgressStore.saveLevel((byte) level);
        }
        updateClock();
        // Setting each state byte to 0 frees all 21 player and 21 enemy slots for spawnUnit.
        for (int i = 0; i < 21; i++) {
            units[i * 7] = 0;
            units[147 + i * 7] = 0;
        }
        String layout = levelLayouts[level];
        // The first character of the layout names the map resource, so a layout starting with '3'
        // loads "/3.psm".
        levelData = LevelData.load(getClass().getResourceAsStream("/" + layout.charAt(0) + ".psm"));
        renderer.loadTileset("/" + levelData.tilesetName, gameBuffers);
        mapWidth = levelData.width;
        mapHeight = levelData.height;
        board = new byte[mapWidth * mapHeight];
        for (int i = 0; i < board.length; i++) {
            // -1 marks an empty cell everywhere before the fortress and units are placed.
            board[i] = -1;
        }
        // Parsing starts after the map character and its separator; underscores met as codes are
        // skipped, and 'X' stops the loop.
        int pos = 2;
        int code = 0;
        while ('X' != code) {
            code = layout.charAt(pos++);
            // Codes '0'..'8' start a group: type is code % 3, codes 6..8 are player units and 0..5
            // enemy units, and codes 3..5 are enemies that advance. Example "09385_" spawns enemy
            // type 0 units at (9,3) and (8,5).
            if (code < '9') {
                // Unit group: digit encodes type, side and whether the units advance
                code -= '0';
                int type = code % 3;
                int side = code >= 6 ? 0 : 1;
                int advances = code >= 3 ? 1 : 0;
                char colChar = layout.charAt(pos++);
                char rowChar = layout.charAt(pos++);
                // Column and row pairs repeat until a column character is '_'; pos-- then steps
                // back one character so the character after '_' is read as the next code.
                do {
                    spawnUnit(1, type, hexDigit(colChar), hexDigit(rowChar), advances, side);
                    colChar = layout.charAt(pos++);
                    rowChar = layout.charAt(pos++);
                } while ('_' != colChar);
                pos--;
                continue;
            }
            // '9' sets the goal cell from the next column and row characters; "_9A5_" gives column
            // 10, row 5.
            if ('9' == code) {
                char colChar = layout.charAt(pos++);
                char rowChar = layout.charAt(pos++);
                int col = hexDigit(colChar);
                targetCell = hexDigit(rowChar) * mapWidth + col;
                continue;
            }
            // 'F' reads column, row and a flag character; the cell gets the fortress marker -3,
            // which blocks movement and pathing.
            if ('F' == code) {
                char colChar = layout.charAt(pos++);
                char rowChar = layout.charAt(pos++);
                fortressFlag = layout.charAt(pos++);
                int col = hexDigit(colChar);
                int row = hexDigit(rowChar);
                board[row * mapWidth + col] = -3;
            }
        }
        // Every player slot can be filled by purchases, and buying is allowed from the start.
        maxPlayerUnits = 21;
        canBuy = true;
        reachMap = new byte[mapWidth * mapHeight];
        playerUnitCount = 0;
        enemyUnitCount = 0;
        // Player slot i goes on board as index i and enemy slot i as index i + 21, which matches
        // the byte offsets i * 7 and 147 + i * 7.
        for (int i = 0; i < 21; i++) {
            int player = i * 7;
            if (units[player] != 0) {
                board[units[player + 3] * mapWidth + units[player + 2]] = (byte) i;
                playerUnitCount++;
            }
            int enemy = player + 147;
            if (units[enemy] != 0) {
                board[units[enemy + 3] * mapWidth + units[enemy + 2]] = (byte) (i + 21);
                enemyUnitCount++;
            }
        }
        // The view starts around player slot 0, the first player unit spawned from the layout.
        byte startX = units[2];
        byte startY = units[3];
        cameraX = 0;
        cameraY = 0;
        centerCamera(startX, startY);
        cursorX = startX - cameraX;
        cursorY = startY - cameraY;
        clampCursor();
        gold = 0;
        turn = 0;
        // highlightMap is static, so it is reset here to drop marks left from a previous level.
        highlightMap = null;
    }

    /**
     * Result -1 means play on, 1 victory and 0 defeat. The base rules come first (no player units
     * loses, no enemy units wins, and the second overrides the first), then the rules for the
     * level index can replace that result.
     */
    final boolean checkLevelEnd() {
        int result = -1;
        if (0 == playerUnitCount) {
            result = 0;
        }
        if (0 == enemyUnitCount) {
            result = 1;
        }
        // Level index 1 is won when any live player unit stands on a row above the goal cell's
        // row.
        if (1 == level) {
            for (int i = 0; i < 147; i += 7) {
                if (units[i + 3] < targetCell / mapWidth && units[i] != 0) {
                    result = 1;
                }
            }
        } else if (2 == level) {
            result = 1;
            for (int i = 147; i < 294; i += 7) {
                if (units[i] != 0) {
                    result = 0;
                }
            }
            if (7 != turn && 0 == result) {
                result = -1;
            }
        } else if (3 == level) {
            for (int i = 0; i < 147; i += 7) {
                if (units[i + 3] == 2 && units[i + 2] == 2 && units[i + 0] != 0) {
                    result = 1;
                }
            }
        } else if (4 == level && 0 != result) {
            result = 1;
            for (int j = 147; j < 294; j += 7) {
                if (units[j + 1] == 1 && units[j] != 0) {
                    result = -1;
                }
            }
        } else if (5 == level) {
            if (9 == turn) {
                result = 1;
            }
            for (int j = 147; j < 294; j += 7) {
                if (units[j + 3] == 8 && units[j + 2] == 4) {
                    result = 0;
                    fortressFlag = 'R';
                }
            }
        } else if (6 == level) {
            if (100 <= gold) {
                result = 1;
            }
        } else if (7 == level) {
            for (int j = 147; j < 294; j += 7) {
                if (units[j + 3] <= 4 && units[j] != 0) {
                    result = 0;
                }
            }
        } else if (8 == level) {
            if (8 <= turn) {
                result = 1;
            }
        } else if (9 == level) {
            if (12 <= turn) {
                if (fortressFlag == 'B') {
                    result = 1;
                } else {
                    result = 0;
                }
            }
            byte unit = board[52];
            if (unit >= 0 && unit < 21) {
                fortressFlag = 'B';
            } else if (unit >= 21 && fortressFlag == 'B') {
                result = 0;
            }
        }
        // Victory shows a message with return code 11, which leads to the after-level briefing;
        // defeat opens a dialog whose row 0 restarts the level (code 12) and whose row 3 goes to
        // the menu (22).
        if (-1 != result) {
            if (1 == result) {
                showMessage((byte) 11, "   \u7ee7\u7eed\u4efb\u52a1");
            } else {
                showDialog((byte) 22, (byte) 12, "\u5931\u8d25\u4e86", "\u91cd\u73a9", "\u56de\u83dc\u5355");
            }
            mapDirty = true;
            return true;
        }
        return false;
    }

    /**
     * Each level has two pages: index level * 2 before it and the next index after it. The scroll
     * is clamped to the line count minus 10; the first page has 17 lines, so at most 7, and
     * shorter pages clamp to 0.
     */
    private final void drawBriefing(Graphics graphics) {
        int page = level << 1;
        if (screen == 18) {
            page++;
        }
        if (briefingScroll > briefings[page].length - 10) {
            briefingScroll = briefings[page].length - 10;
        }
        if (briefingScroll < 0) {
            briefingScroll = 0;
        }
        drawTextPage(graphics, briefings[page], briefingScroll);
    }

    /**
     * Black screen with one centred label at (88, 104).
     */
    private final void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        drawText(graphics, "\u52a0\u8f7d\u4e2d...", 0, 0, 88, 104);
    }

    /**
     * A 32-pixel header with the briefing image, a framed body and up to ten lines spaced 18
     * pixels from y 39, starting at line offset.
     */
    private final void drawTextPage(Graphics graphics, String[] lines, int offset) {
        graphics.setColor(39321);
        graphics.fillRect(0, 0, 176, 32);
        graphics.drawImage(getImage("/briefing.png"), 0, 0, 0);
        graphics.setColor(39321);
        graphics.fillRect(0, 32, 176, 208);
        drawFrame(graphics, 0, 32, 176, 208, true, true, true);
        for (int line = 0; line < 10; line++) {
            if (line + offset < lines.length) {
                graphics.setColor(255, 255, 0);
                graphics.drawString(lines[line + offset], 8, 39 + line * 18, 0);
            }
        }
    }

    /**
     * Same layout as drawTextPage, with each line drawn bold and centred at x 88.
     */
    private final void drawCenteredPage(Graphics graphics, String[] lines, int offset) {
        graphics.setColor(39321);
        graphics.fillRect(0, 0, 176, 32);
        graphics.drawImage(getImage("/briefing.png"), 0, 0, 0);
        graphics.setColor(39321);
        graphics.fillRect(0, 32, 176, 208);
        drawFrame(graphics, 0, 32, 176, 208, true, true, true);
        for (int line = 0; line < 10; line++) {
            if (line + offset < lines.length) {
                graphics.setColor(255, 255, 0);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                graphics.drawString(lines[line], 88, 39 + line * 18, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws only the header and framed body; the settings screen draws its own text on top.
     */
    private final void drawPageFrame(Graphics graphics, String[] lines, int offset) {
        graphics.setColor(39321);
        graphics.fillRect(0, 0, 176, 32);
        graphics.drawImage(getImage("/briefing.png"), 0, 0, 0);
        graphics.setColor(39321);
        graphics.fillRect(0, 32, 176, 208);
        drawFrame(graphics, 0, 32, 176, 208, true, true, true);
    }

    /**
     * Fills the static text arrays; briefings holds twenty pages, two per level in before and
     * after order, matching drawBriefing's indexing.
     */
    final void initStrings() {
        helpLines = new String[]{"\u5e2e\u52a9\u4fe1\u606f",
                " \u53f3\u8f6f\u4ef6:\u83dc\u5355  \u5de6\u8f6f\u952e:\u786e\u5b9a",
                "\u4e0a\u65b9\u5411\u952e/2\u53f7\u952e:\u5411\u4e0a\u79fb",
                " \u4e0b\u65b9\u5411\u952e/8\u53f7\u952e:\u5411\u4e0b\u79fb",
                "\u5de6\u65b9\u5411\u952e/4\u53f7\u952e:\u5411\u5de6\u79fb",
                "\u53f3\u65b9\u5411\u952e/6\u53f7\u952e:\u5411\u53f3\u79fb", "\uff0a\u952e:\u8d2d\u4e70\u961f\u4f0d",
                "", "", "", ""};
        storyLines = new String[]{"\u5267\u60c5\u4ecb\u7ecd", "\u864e\u7259\u738b\u6b8b\u66b4\u4e0d\u4ec1 ",
                "\u738b\u56fd\u56db\u9677\u5165\u5206\u4e94\u88c2", " \u6c11\u4e0d\u804a\u751f",
                "\u4e00\u652f\u4ee5\u84dd\u8863\u95fb\u540d\u7684", "\u519b\u961f\u4e3a\u4e86\u751f\u5b58",
                "\u5c55\u5f00\u4e86\u548c\u4ed6\u7684\u6218\u6597", "", "", "", ""};
        howToPlayLines = new String[]{"\u6e38\u620f\u73a9\u6cd5:", "\u968f\u7740\u5173\u5361\u63a8\u8fdb\u73a9\u5bb6\u53ef\u63a7",
                "\u52363\u79cd\u4e0d\u540c\u7684\u90e8\u961f\u6e38\u620f", "\u53ea\u6709\u5927\u70ae",
                "\u624d\u80fd\u8fdb\u884c1~3\u683c\u7684\u653b\u51fb",
                "\u6309*\u952e\u6253\u5f00\u8d2d\u4e70\u754c\u9762 \u53ef",
                "\u5229\u7528\u94b1\u5e01\u8d2d\u4e70\u65b0\u7684\u90e8\u961f",
                "PS \u5728\u80fd\u653b\u51fb\u654c\u90e8\u961f\u65f6", "\u53ef\u5168\u5c4f\u5e55\u653b\u51fb", ""};
        aboutLines = new String[]{"Example Studio", "STUDIO.EXAMPLE", "\u7535\u8bdd\uff1a",
                "00-0000-00000000", "QQ\uff1a", "10000000", "10000001", "Email\uff1a", "service@studio.example"};
        settingsLines = new String[]{"          \u8bbe\u7f6e", "    \u58f0\u97f3     \u5f00", "    \u58f0\u97f3     \u5173"};
        briefings = new String[][]{{"\u7b2c\u4e00\u5173\uff1a\u8d77\u4e49", "\u963f\u7c73\u6d1b\u4e9a\u738b\u56fd\u7684\u864e",
                "\u7259\u738b\u6b8b\u66b4\u4e0d\u4ec1\uff0c\u4efb", "\u4eba\u552f\u4eb2\uff0c\u738b\u56fd\u9677\u4e8e",
                "\u56db\u5206\u4e94\u88c2\u7684\u8fb9\u7f18\uff0c", "\u6c11\u4e0d\u804a\u751f\u3002\u4e8e\u662f\u4e49",
                "\u519b\u56db\u8d77\uff0c\u5176\u4e2d\u4e00\u652f", "\u4ee5\u84dd\u8863\u95fb\u540d\uff0c\u4e16\u4eba",
                "\u79f0\u4e4b\u4e3a\u201c\u84dd\u5929\u519b\u201d\u3002", "", "", "", "", "", "", "", ""},
                {"\u527f\u706d\u4e86\u51e0\u80a1\u5371\u5bb3\u5730\u65b9",
                "\u7684\u738b\u56fd\u519b\u52bf\u5229\u540e\uff0c", "\u84dd\u5929\u519b\u7684\u52bf\u529b\u8fc5\u901f",
                "\u6269\u5f20\uff0c\u53ef\u662f\uff0c\u610f\u60f3\u4e0d",
                "\u5230\u7684\u56f0\u96be\u6b63\u5728\u7b49\u7740", "\u4ed6\u4eec\u2026\u2026"},
                {"\u7b2c\u4e8c\u5173\uff1a\u5077\u88ad", "\u662f\u5e74\u5927\u8352\uff0c\u56db\u65b9\u4e49\u519b",
                "\u591a\u56e0\u519b\u65e0\u7cae\u9977\u800c\u9677\u4e8e",
                "\u5206\u88c2\u3002\u6709\u9274\u4e8e\u6b64\uff0c\u84dd\u5929",
                "\u519b\u4e3b\u5e05\u51b3\u5b9a\u5077\u88ad\u738b\u56fd",
                "\u519b\u7684\u7cae\u4ed3\uff0c\u519b\u7cae\u5f97\u5145",
                "\u7684\u540c\u65f6\u5f00\u4ed3\u6d4e\u6c11\u3002", "", "", "", "", "", "", ""},
                {"\u4e49\u519b\u51ed\u501f\u51fa\u5176\u4e0d\u610f\u7684",
                "\u6218\u672f\u5360\u9886\u4e86\u7cae\u4ed3\uff0c",
                "\u4f46\u540c\u65f6\u4e5f\u5c06\u738b\u56fd\u519b\u6240",
                "\u6709\u7684\u6ce8\u610f\u529b\u90fd\u5438\u5f15", "\u4e86\u8fc7\u6765\u2026\u2026", "", ""},
                {"\u7b2c\u4e09\u5173\uff1a\u62b5\u6297", "\u7cae\u4ed3\u5931\u9677\uff0c\u864e\u7259\u738b",
                "\u9707\u6012\uff0c\u6d3e\u51fa\u6700\u5f3a\u7684\u864e",
                "\u7259\u70ae\u5175\u961f\u731b\u653b\u4e49\u519b\u3002", "", "", "", "", "", "", "", "", " ", "", "",
                "", "", "", "", "", ""},
                {"\u521d\u9047\u70ae\u5175\u961f\uff0c\u4e49\u519b\u51e0",
                "\u4e4e\u4e0d\u77e5\u6240\u63aa\uff0c\u597d\u5728\u53ca",
                "\u65f6\u7a33\u5b9a\u9635\u811a\u4ee5\u540e\uff0c\u7ec8",
                "\u4e8e\u8fd8\u662f\u6253\u9000\u4e86\u738b\u56fd", "\u519b\u7684\u8fdb\u653b\u3002"},
                {"\u7b2c\u56db\u5173\uff1a\u5f3a\u653b", "\u6253\u9000\u4e86\u738b\u56fd\u519b\u7684\u731b\u653b",
                "\u4e4b\u540e\uff0c\u4e49\u519b\u51b3\u5b9a\u5175",
                "\u884c\u9669\u62db\uff0c\u8d81\u7740\u80dc\u52bf\u4e00",
                "\u4e3e\u653b\u4e0b\u738b\u56fd\u519b\u7684\u8425\u5be8\uff0c",
                "\u4ee5\u6c42\u5f7b\u5e95\u89e3\u56f0\u3002", "", "", "", "", "", "", "", "", "", "", ""},
                {"\u4e49\u519b\u53d6\u5f97\u4e86\u6218\u6597\u7684\u80dc",
                "\u5229\uff0c\u4f46\u662f\u8fd9\u573a\u6218\u6597\u5374",
                "\u88ab\u8ba4\u4e3a\u662f\u4e00\u573a\u5931\u8d25\u7684",
                "\u6218\u6597\uff0c\u4e49\u519b\u4e3a\u6b64\u4ed8\u51fa",
                "\u4e86\u60e8\u91cd\u7684\u4ee3\u4ef7\uff0c\u4f7f\u5f97",
                "\u4ed6\u4eec\u65e0\u529b\u7ee7\u7eed\u6269\u5927",
                "\u80dc\u679c\uff0c\u63a5\u4e0b\u6765\uff0c\u8be5\u600e", "\u4e48\u8d70\u5462\uff1f"},
                {"\u7b2c\u4e94\u5173\uff1a\u9000\u5374", "\u4e49\u519b\u653b\u4e0b\u738b\u56fd\u519b\u8425",
                "\u5be8\uff0c\u540c\u65f6\u5374\u8499\u53d7\u4e86\u5de8",
                "\u5927\u7684\u4eba\u5458\u635f\u5931\uff0c\u4e3b\u5e05",
                "\u51b3\u5b9a\u9000\u5b88\u81ea\u5df1\u7684\u4e3b\u57ce\u3002",
                "\u64a4\u9000\u9014\u4e2d\u5374\u906d\u5230\u4e86\u53e6",
                "\u4e00\u961f\u738b\u56fd\u519b\u7684\u963b\u622a\u3002", "", "", "", "", "", "", "", "", "", "", "",
                ""},
                {"\u5728\u738b\u56fd\u519b\u4f18\u52bf\u5175\u529b\u7684",
                "\u6253\u51fb\u4e0b\uff0c\u4e49\u519b\u7684\u4e3b\u529b",
                "\u51e0\u4e4e\u6d88\u8017\u6b86\u5c3d\uff0c\u5e78\u597d\u5269",
                "\u4f59\u7684\u90e8\u5c06\u51fa\u529b\u6b7b\u6218\uff0c\u6700",
                "\u7ec8\u62a4\u7740\u4e3b\u5e05\u5b89\u5168\u8131\u79bb", "\u6218\u573a\u3002", ""},
                {"\u7b2c\u516d\u5173\uff1a\u5305\u56f4", "\u5728\u4e3b\u5e05\u9000\u5b88\u7684\u540c\u65f6\uff0c",
                "\u7cae\u4ed3\u65b9\u9762\u4e5f\u906d\u5230\u4e86\u738b\u56fd",
                "\u519b\u7684\u731b\u70c8\u88ad\u51fb\uff0c\u575a\u5b88\u7cae",
                "\u4ed3\u7684\u4e49\u519b\u53ea\u80fd\u9760\u81ea\u5df1",
                "\u7684\u529b\u91cf\u4e89\u53d6\u80dc\u5229\u4e86\u3002", "", "", "", "", "", "", ""},
                {"\u524d\u7ebf\u5931\u5229\u7684\u540c\u65f6\uff0c\u7cae",
                "\u4ed3\u82e5\u518d\u5931\u5b88\u7684\u8bdd\uff0c\u4e49",
                "\u519b\u52bf\u5c06\u4e00\u65e0\u6240\u5f97\u3002\u4e49",
                "\u519b\u5c06\u662f\u4e07\u4f17\u4e00\u5fc3\uff0c\u62b5",
                "\u6297\u4f4f\u4e86\u738b\u56fd\u519b\u7684\u4e09\u9762",
                "\u56f4\u653b\uff0c\u4fdd\u4f4f\u4e86\u8fd9\u6700\u540e", "\u7684\u4e00\u4e1d\u5e0c\u671b\u3002", "",
                ""},
                {"\u7b2c\u4e03\u5173\uff1a\u6269\u5f20", "\u4e49\u519b\u9000\u56de\u4e3b\u57ce\uff0c\u867d",
                "\u7136\u519b\u961f\u635f\u5931\u8fc7\u534a\uff0c", "\u4f46\u662f\u6210\u529f\u89e3\u51b3\u4e86\u519b",
                "\u7cae\u95ee\u9898\u4f7f\u5f97\u4e3b\u57ce\u5f97", "\u4ee5\u8fc5\u901f\u53d1\u5c55\u3002\u4f11\u517b",
                "\u4e86\u4e00\u5e74\u4e4b\u540e\uff0c\u4e3b\u5e05\u51b3",
                "\u5b9a\u518d\u5ea6\u51fa\u51fb\uff0c\u9010\u6b65",
                "\u8695\u98df\u738b\u56fd\u519b\u7684\u52bf\u529b\u8303",
                "\u56f4\uff0c\u9996\u5f53\u5176\u51b2\u7684\u5f53\u7136", "\u662f\u9644\u8fd1\u7684\u57ce\u6c60\u3002",
                "", "", "", ""},
                {"\u4e49\u519b\u4ee5\u8fc5\u96f7\u4e0d\u53ca\u63a9\u8033",
                "\u4e4b\u52bf\u8fde\u593a\u6570\u57ce\uff0c\u540c", "\u65f6\u65bd\u4ee5\u4ec1\u653f\uff0c\u4f7f\u5f97",
                "\u6d41\u843d\u5728\u5916\u7684\u96be\u6c11\u7eb7\u7eb7",
                "\u6765\u9644\uff0c\u961f\u4f0d\u4e0d\u65ad\u5730\u58ee", "\u5927\u2026\u2026", ""},
                {"\u7b2c\u516b\u5173\uff1a\u8ffd\u51fb", "\u4e49\u519b\u8fdb\u5c55\u8fc5\u901f\uff0c\u6240",
                "\u5230\u4e4b\u5904\u4e07\u6c11\u7686\u670d\uff0c\u4e0d",
                "\u4e45\u5373\u653b\u9677\u4e86\u738b\u57ce\u5916",
                "\u56f4\u7684\u536b\u661f\u57ce\u3002\u738b\u56fd\u519b\u6b8b",
                "\u5b58\u519b\u961f\u56db\u6563\u9003\u7a9c\uff0c", "\u4e49\u519b\u4e58\u80dc\u8ffd\u51fb\u3002", "",
                "", "", "", "", "", "", ""},
                {"\u4e49\u519b\u52bf\u5982\u7834\u7af9\u822c\u5360\u9886",
                "\u4e86\u6240\u6709\u536b\u661f\u57ce\uff0c\u738b\u57ce",
                "\u8fd1\u5728\u773c\u524d\uff0c\u80fd\u5426\u4e00\u9f13",
                "\u4f5c\u6c14\u653b\u4e0b\u8fd9\u575a\u56fa\u7684", "\u5821\u5792\u5462\uff1f", "", "", "", "", "", "",
                "", ""},
                {"\u7b2c\u4e5d\u5173\uff1a\u56f0\u517d", "\u864e\u7259\u738b\u4f7f\u51fa\u6700\u540e\u4e00",
                "\u62db\uff0c\u53ec\u96c6\u6b8b\u5b58\u7684\u5404\u90e8",
                "\u519b\u961f\uff0c\u731b\u653b\u4e49\u519b\u540e\u65b9\u7684",
                "\u4e3b\u57ce\uff0c\u8fd9\u5c06\u662f\u8270\u82e6\u5353\u7edd",
                "\u7684\u4e00\u6218\uff0c\u4f46\u662f\u6b64\u6218\u8fc7", "\u540e\uff0c\u5927\u5c40\u5c06\u5b9a\u3002"},
                {"\u6700\u540e\u7684\u56f0\u517d\u72b9\u6597\u4e5f", "\u6ca1\u80fd\u5f15\u53d1\u5947\u8ff9\uff0c\u864e",
                "\u7259\u738b\u7684\u9000\u4f4d\u53ea\u662f\u65f6\u95f4", "\u95ee\u9898\u4e86\u3002", "", "", "", "",
                "", ""},
                {"\u6700\u7ec8\u5173\uff1a\u51b3\u6218", "\u7c89\u788e\u4e86\u738b\u56fd\u519b\u6240\u6709\u7684",
                "\u8fdb\u653b\u4e4b\u540e\uff0c\u4e49\u519b\u5df2\u7ecf",
                "\u76f4\u903c\u738b\u57ce\uff0c\u864e\u7259\u738b\u6700\u540e",
                "\u7684\u90e8\u961f\u503e\u5de2\u800c\u51fa\uff0c", "\u8fd9\u662f\u771f\u6b63\u610f\u4e49\u4e0a\u7684",
                "\u201c\u6700\u540e\u4e00\u51fb\u201d\uff0c\u963f\u7c73",
                "\u6d1b\u4e9a\u738b\u56fd\u5c06\u63ed\u5f00\u5d2d", "\u65b0\u7684\u4e00\u9875\u3002"},
                {"\u84dd\u5929\u519b\u7ec8\u4e8e\u628a\u864e\u7259", "\u738b\u8d76\u4e0b\u62c9\u4ed6\u7684\u7687\u5e1d",
                "\u5b9d\u5ea7\uff0c\u6c38\u8fdc\u7684\u653e\u9010\u4e86", "\u4ed6......", "", "", "", "", ""}};
    }

    /**
     * Centres the unit sprite in its cell and writes the troop count near the bottom edge: on the
     * right for player units and on the left for enemies, one 5×7 digit per glyph from digitImage.
     */
    final void drawUnit(Graphics graphics, int sprite, int x, int y, int width, int height, int count, boolean enemy) {
        SpriteFrame frame = frames[sprite];
        drawSprite(graphics, sprite, x + (width - frame.width >> 1), y + (height - frame.height >> 1));
        if (!enemy) {
            if (count < 10) {
                x += 13;
            } else {
                x += 8;
            }
        } else if (count < 10) {
            x += 2;
        } else {
            x++;
        }
        y += 11;
        // Ten is the only two-digit count: the strip's glyph at x 5 is drawn first, then the ones
        // digit 5 pixels to the right.
        if (count == 10) {
            renderer.drawRegion(graphics, digitImage, x, y, 5, 0, 5, 7);
            x += 5;
        }
        // The glyph for digit d starts at x 5 * d in digitImage, so a count of 7 reads the strip
        // at x 35.
        renderer.drawRegion(graphics, digitImage, x, y, 5 * (count % 10), 0, 5, 7);
    }

    /**
     * The strip is redrawn only when hudDirty is set; it shows the terrain icon under the cursor,
     * the experience of the unit there, gold and turn.
     */
    final void drawHud(Graphics graphics) {
        int terrain = levelData.terrainAt(cameraX + cursorX, cameraY + cursorY);
        if (hudDirty) {
            hudDirty = false;
            drawSprite(graphics, 0, 0, 150);
            graphics.drawImage(hudImage, 0, 180, 0);
            // Maps terrain codes 0..6 to icon sprites; codes 5 and 6 share one icon.
            drawSprite(graphics, (new byte[]{5, 3, 7, 4, 6, 2, 2})[terrain], 87, 159);
            byte unit = board[cursorIndex()];
            // Negative board values (empty or fortress) skip the experience number.
            if (unit >= 0) {
                drawNumber(units[unit * 7 + 5], 26, 165, graphics);
            }
            drawNumber(gold, 64, 170, graphics);
            drawNumber(turn, 159, 165, graphics);
        }
    }

    /**
     * Gated to one pass per 150 ms of gameTime. Panel, shop, message and dialog screens move a
     * cursor and act on confirm; the four map screens move the map cursor and act on the cell
     * under it.
     */
    private final void handleInput() {
        if (gameTime - lastInputTime >= 150L) {
            lastInputTime = gameTime;
            if (0 != screen && 2 != screen && 1 != screen && 3 != screen) {
                if (4 == screen) {
                    // Option panel: up and down move within 0..optionCount-1, and confirm acts on
                    // the icon code of the selected row.
                    if ((inputAction == 1 || inputAction == 5 || inputAction == 6) && 0 != optionCursor) {
                        optionCursor--;
                    }
                    if ((inputAction == 2 || inputAction == 7 || inputAction == 8) && optionCount - 1 != optionCursor) {
                        optionCursor++;
                    }
                    if (inputAction == 9) {
                        byte option = optionIcons[optionCursor];
                        // End or cancel returns to browsing; after a move it also marks the unit
                        // as having acted, so it cannot move again this round.
                        if (option == 3) {
                            screen = 0;
                            highlightMap = null;
                            if (attackAfterMove) {
                                attackAfterMove = false;
                                units[selectedUnit * 7 + 0] = 2;
                                return;
                            }
                        } else {
                            if (option == 4) {
                                // Move fills reachMap with this unit's free reachable cells only,
                                // replacing the mixed move and attack marks used by the panel.
                                computeMoveRange(reachMap, selectedUnit, true);
                                mapDirty = true;
                                screen = 2;
                                return;
                            }
                            if (option == 1) {
                                // Attack jumps the cursor to the strongest marked target and marks
                                // the targets again with a cleared map, so only enemy cells are
                                // highlighted.
                                byte target = findStrongestTarget();
                                byte targetX = units[target * 7 + 2];
                                byte targetY = units[target * 7 + 3];
                                centerCamera(targetX, targetY);
                                cursorX = targetX - cameraX;
                                cursorY = targetY - cameraY;
                                clampCursor();
                                markAttackTargets(selectedUnit, units[selectedUnit * 7 + 2], units[selectedUnit * 7 + 3], true);
                                screen = 1;
                            }
                        }
                        return;
                    }
                } else if (5 == screen) {
                    // Shop: rows 0..3, where row 3 is the exit.
                    if (inputAction == 1 || inputAction == 5 || inputAction == 6) {
                        if (0 != shopCursor) {
                            shopCursor--;
                        }
                        shopDirty = true;
                    }
                    if (inputAction == 2 || inputAction == 7 || inputAction == 8) {
                        if (3 != shopCursor) {
                            shopCursor++;
                        }
                        shopDirty = true;
                    }
                    if (inputAction == 9) {
                        if (3 == shopCursor) {
                            screen = shopReturnScreen;
                            return;
                        }
                        // Too little gold shows a message that returns to the shop; otherwise a
                        // yes/no dialog returns to placement (3) on yes and to the shop (5) on its
                        // fourth row.
                        if (gold < unitCosts[shopCursor]) {
                            showMessage((byte) 5, " \u4e0d\u591f$\u4e70 ");
                            return;
                        }
                        showDialog((byte) 5, (byte) 3, "\u786e\u5b9a?", null, null);
                        return;
                    }
                } else if (7 == screen) {
                    // Message: confirm returns to returnScreen; a return to the shop redraws it
                    // and the map, and code 11 opens the after-level briefing.
                    if (inputAction == 9) {
                        if (returnScreen == 5) {
                            shopDirty = true;
                            mapDirty = true;
                        } else if (returnScreen == 11) {
                            releaseResources();
                            setScreen((byte) 18);
                            return;
                        }
                        screen = returnScreen;
                        return;
                    }
                } else if (6 == screen) {
                    // Up moves the cursor below 0 without a check; the next key lifts it back to 0
                    // before acting.
                    if (dialogCursor < 0) {
                        dialogCursor = 0;
                    }
                    if (inputAction == 1 || inputAction == 5 || inputAction == 6) {
                        dialogCursor--;
                        dialogDirty = true;
                        return;
                    }
                    if (inputAction == 2 || inputAction == 7 || inputAction == 8) {
                        dialogCursor++;
                        if (dialogCursor == 4) {
                            dialogCursor = 3;
                        }
                        dialogDirty = true;
                        return;
                    }
                    if (inputAction == 9) {
                        // Row 0 returns to returnScreen; for placement (3) it highlights buyMap
                        // first, and code 12 restarts the level through its briefing.
                        if (0 == dialogCursor) {
                            if (returnScreen == 3) {
                                highlightMap = buyMap;
                            } else if (returnScreen == 12) {
                                releaseResources();
                                setScreen((byte) 17);
                                return;
                            }
                            screen = returnScreen;
                            System.out.println(returnScreen);
                            return;
                        }
                        // Rows 1 and 2 always open the sound and help overlays, whatever the
                        // dialog is.
                        if (1 == dialogCursor) {
                            screen = 31;
                            return;
                        }
                        if (2 == dialogCursor) {
                            screen = 32;
                            return;
                        }
                        // Row 3 goes to the main menu when the alt screen is 22; otherwise it
                        // switches to the alt screen with the shop and map redrawn.
                        if (3 == dialogCursor && altReturnScreen == 22) {
                            releaseResources();
                            setScreen((byte) 16);
                            return;
                        }
                        screen = altReturnScreen;
                        shopDirty = true;
                        mapDirty = true;
                    }
                }
            } else {
                // Map cursor: it moves freely inside the view but stops one cell short of each
                // edge while more map lies beyond, scrolling the camera instead. Example: moving
                // down from row 6 scrolls the map until its last row is shown, after which the
                // cursor can reach row 7.
                if (inputAction == 1 || inputAction == 5 || inputAction == 6) {
                    if (cursorY > 1) {
                        cursorY--;
                    } else if (cursorY == 1 && cameraY != 0) {
                        cameraY--;
                    } else {
                        cursorY = 0;
                    }
                }
                if (inputAction == 2 || inputAction == 7 || inputAction == 8) {
                    if (cursorY < 6) {
                        cursorY++;
                    } else if (cursorY == 6 && cameraY + 8 != mapHeight) {
                        cameraY++;
                    } else {
                        cursorY = 7;
                    }
                }
                if (inputAction == 3 || inputAction == 7 || inputAction == 5) {
                    if (cursorX > 1) {
                        cursorX--;
                    } else if (cursorX == 1 && cameraX != 0) {
                        cameraX--;
                    } else {
                        cursorX = 0;
                    }
                }
                if (inputAction == 4 || inputAction == 8 || inputAction == 6) {
                    if (cursorX < 7) {
                        cursorX++;
                    } else if (cursorX == 7 && cameraX + 9 != mapWidth) {
                        cameraX++;
                    } else {
                        cursorX = 8;
                    }
                }
                // Any input may change the cell under the cursor, so the strip is refreshed.
                hudDirty = true;
                if (inputAction == 9) {
                    if (screen == 3) {
                        // Placement accepts only cells holding 1 in buyMap, charges the price and
                        // spawns with state 3, which openShop does not count as a ready unit until
                        // the next round resets it to 1.
                        if (1 == highlightMap[cursorIndex()]) {
                            gold -= unitCosts[shopCursor];
                            board[cursorIndex()] = spawnUnit(3, shopCursor, cameraX + cursorX, cameraY + cursorY, 0, 0);
                            highlightMap = null;
                            screen = shopReturnScreen;
                            playerUnitCount++;
                            return;
                        }
                    } else {
                        if (screen == 0) {
                            // Confirm on an empty cell, enemy, fortress or spent unit opens the
                            // end-of-round dialog, whose row 0 starts the enemy turn (screen 8).
                            byte unit = unitAtCursor();
                            if (unit == -1) {
                                showDialog((byte) 0, (byte) 8, "\u56de\u5408\u7ed3\u675f", null, null);
                                return;
                            }
                            selectedUnit = unit;
                            int count = 0;
                            // reachMap first receives the move range, then the attack marks
                            // without clearing, so the highlight shows both; move, attack and end
                            // are offered in that order, and end is always present.
                            if (0 != computeMoveRange(reachMap, unit, true)) {
                                count++;
                                optionIcons[0] = 4;
                            }
                            if (0 != markAttackTargets(unit, units[unit * 7 + 2], units[unit * 7 + 3], false)) {
                                optionIcons[count++] = 1;
                            }
                            optionIcons[count++] = 3;
                            setOptionCount(count);
                            highlightMap = reachMap;
                            mapDirty = true;
                            screen = 4;
                            return;
                        }
                        if (2 == screen) {
                            int cell = cursorIndex();
                            // Confirm on an unmarked cell cancels the move.
                            if (0 == highlightMap[cell]) {
                                screen = 0;
                                highlightMap = null;
                                return;
                            }
                            moveUnit(selectedUnit, cameraX + cursorX, cameraY + cursorY);
                            return;
                        }
                        if (1 == screen) {
                            // A unit that moved is marked as having acted whether it attacks or
                            // cancels here.
                            if (attackAfterMove) {
                                attackAfterMove = false;
                                units[selectedUnit * 7 + 0] = 2;
                            }
                            byte target = board[cursorIndex()];
                            // Any enemy cell starts a battle with the player as the initiator; any
                            // other cell cancels.
                            if (target >= 21) {
                                startBattle(selectedUnit, target, false);
                            } else {
                                screen = 0;
                            }
                            highlightMap = null;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Changing the panel size always puts the cursor back on the first row.
     */
    final void setOptionCount(int count) {
        this.optionCount = count;
        optionCursor = 0;
    }

    /**
     * Outside the option panel it shows one hint icon for the cell under the cursor: 0 or 2 while
     * browsing, 4 over a reachable cell, 1 over a target. Other screens, including placement, draw
     * nothing.
     */
    final void drawOptions(Graphics graphics) {
        if (4 != screen) {
            optionIcons[0] = 3;
            optionCount = 1;
            int cell = cursorIndex();
            byte unit = board[cell];
            if (screen == 0) {
                if (unit >= 0 && unit < 21 && units[unit * 7 + 0] != 2) {
                    optionIcons[0] = 0;
                } else {
                    optionIcons[0] = 2;
                }
            } else if (screen == 2) {
                if (1 == reachMap[cell]) {
                    optionIcons[0] = 4;
                }
            } else {
                if (screen != 1) {
                    return;
                }
                if (-2 == reachMap[cell]) {
                    optionIcons[0] = 1;
                }
            }
        }
        SpriteFrame frame = frames[1];
        // Rows stack upward from y 150 at the right edge; the panel rises 20 pixels when the
        // cursor is in the bottom row's right half so it does not cover it.
        int top = 150 - frame.height * optionCount;
        if (cursorY == 7 && cursorX > 4) {
            top -= 20;
        }
        int left = 176 - frame.width;
        for (int i = 0; i < optionCount; i++) {
            int y = top + i * frame.height;
            drawSprite(graphics, 1, left, y);
            graphics.drawImage(optionImages[optionIcons[i]], left, y + 1, 0);
        }
        // The row cursor sprite is drawn only when there is a choice to make.
        if (1 != optionCount) {
            drawSprite(graphics, 8, left + 1, top + frame.height * optionCursor + 1);
        }
    }

    /**
     * Map cell index under the cursor, adding the camera to the view position.
     */
    final int cursorIndex() {
        return (cameraY + cursorY) * mapWidth + cameraX + cursorX;
    }

    /**
     * Table index is type + 3 for a unit that has acted + 6 for an enemy; an acted enemy of type 2
     * uses index 11, sprite 120.
     */
    private final int unitSprite(int type, boolean ready, boolean enemy) {
        byte[] sprites = {115, 113, 114, 124, 121, 122, 118, 111, 112, 123, 119, 120};
        if (enemy) {
            type += 6;
        }
        if (!ready) {
            type += 3;
        }
        return sprites[type];
    }

    /**
     * Always draws two digits with the tens capped at 9: 5 shows as "05" and 123 as "93".
     */
    final void drawNumber(int value, int x, int y, Graphics graphics) {
        int tens = value / 10;
        if (tens > 9) {
            tens = 9;
        }
        int next = x + drawDigit(graphics, tens, x, y);
        drawDigit(graphics, value % 10, next + 1, y);
    }

    /**
     * Returns the digit sprite's width so the caller can place the next digit.
     */
    private final int drawDigit(Graphics graphics, int digit, int x, int y) {
        return drawSprite(graphics, (new byte[]{99, 90, 91, 92, 93, 94, 95, 96, 97, 98})[digit], x, y);
    }

    /**
     * Omits a leading zero. For 35 at x 59 with digit width w, it draws 3 at 59 and 5 at 60 + w,
     * and returns 59 + 2w, the x just past the number.
     */
    final int drawSmallNumber(Graphics graphics, int value, int x, int y) {
        int tens = value / 10;
        if (tens != 0) {
            x += drawSmallDigit(graphics, tens, x, y);
        }
        return x + drawSmallDigit(graphics, value % 10, x + 1, y);
    }

    final int drawSmallDigit(Graphics graphics, int digit, int x, int y) {
        byte[] sprites = {89, 80, 81, 82, 83, 84, 85, 86, 87, 88};
        SpriteFrame frame = frames[sprites[digit]];
        drawSprite(graphics, sprites[digit], x, y);
        return frame.width;
    }

    /**
     * Redraws only when shopDirty is set: three 38-pixel rows and the exit row, the selected row
     * in the lighter colour, each row with its icon and price followed by sprite 101.
     */
    private final void drawShop(Graphics graphics) {
        if (shopDirty) {
            shopDirty = false;
            for (int i = 0; i < 3; i++) {
                graphics.setColor(39321);
                if (i == shopCursor) {
                    graphics.setColor(120791);
                }
                graphics.fillRect(9, 10 + i * 38, 90, 38);
            }
            graphics.setColor(39321);
            if (3 == shopCursor) {
                graphics.setColor(120791);
            }
            graphics.fillRect(9, 124, 90, 23);
            for (int i = 0; i < 3; i++) {
                int lift = 0;
                if (0 != i) {
                    lift = 2;
                }
                drawFrame(graphics, 24, 10 + i * 38 - lift, 20, 38 + lift, false, true, true);
                drawFrame(graphics, 72, 10 + i * 38 - lift, 12, 38 + lift, false, true, true);
                drawSpriteCentered(graphics, unitIcons[i], 9, 10 + i * 38, 50, 38);
                SpriteFrame digit = frames[81];
                // The price box is sized for two digits plus a gap; every price in unitCosts has
                // two digits.
                int priceWidth = digit.width + digit.width + 2;
                int digitHeight = digit.height;
                int priceX = 59 + (40 - (priceWidth + frames[101].width) >> 1);
                int priceY = 10 + i * 38 + (38 - digitHeight >> 1);
                drawSprite(graphics, 101, drawSmallNumber(graphics, unitCosts[i], priceX, priceY) + 4, priceY);
            }
            drawFrame(graphics, 24, 122, 60, 25, false, true, true);
            drawSpriteCentered(graphics, 100, 9, 124, 90, 23);
            drawFrame(graphics, 24, 10, 60, 137, true, false, false);
        }
    }

    /**
     * Every rectangle is widened beyond the given box, from 17 pixels left of x to 18 pixels right
     * of x + width; the light highlight sits 1 pixel inside the black outline and the inset 2
     * pixels inside.
     */
    final void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean outline, boolean highlight,
            boolean inset) {
        graphics.setColor(120791);
        if (highlight) {
            graphics.drawRect(x + 1 - 15 - 2, y + 1, width - 2 + 30 + 5, height - 2);
        }
        graphics.setColor(0);
        if (outline) {
            graphics.drawRect(x - 15 - 2, y, width + 30 + 5, height);
        }
        if (inset) {
            graphics.drawRect(x + 2 - 15 - 2, y + 2, width - 4 + 30 + 5, height - 4);
        }
    }

    /**
     * Draws a light middle line with black lines one pixel above and below, each part switched by
     * its flag.
     */
    final void drawLines(Graphics graphics, int x0, int y0, int x1, int y1, boolean above, boolean middle,
            boolean below) {
        graphics.setColor(120791);
        if (middle) {
            graphics.drawLine(x0, y0, x1, y1);
        }
        graphics.setColor(0);
        if (above) {
            graphics.drawLine(x0, y0 - 1, x1, y1 - 1);
        }
        if (below) {
            graphics.drawLine(x0, y0 + 1, x1, y1 + 1);
        }
    }

    /**
     * Anchors the text's top centre at (x + width, y + height), so callers pass offsets there: the
     * main menu passes 88 and 10 to centre at x 88.
     */
    final void drawText(Graphics graphics, String text, int x, int y, int width, int height) {
        graphics.setColor(255, 255, 100);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString(text, x + width, y + height, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Centres the sprite in the box; subtraction binds before the shift, so a 16-pixel sprite in a
     * 20-pixel box is offset by 2.
     */
    final void drawSpriteCentered(Graphics graphics, int sprite, int x, int y, int width, int height) {
        SpriteFrame frame = frames[sprite];
        drawSprite(graphics, sprite, x + (width - frame.width >> 1), y + (height - frame.height >> 1));
    }

    /**
     * Clips to the sprite's size so only its rectangle of the sheet shows, then restores the
     * full-screen clip; returns the width for layout.
     */
    final int drawSprite(Graphics graphics, int sprite, int x, int y) {
        SpriteFrame frame = frames[sprite];
        graphics.setClip(x, y, frame.width, frame.height);
        renderer.drawRegion(graphics, spriteSheet, x, y, frame.x, frame.y, frame.width, frame.height);
        graphics.setClip(0, 0, 176, 208);
        return frame.width;
    }

    /**
     * Two-choice form: null texts get the default labels, and the choices go to rows one and four,
     * leaving rows two and three as they were. It resets the cursor and switches to the dialog
     * screen.
     */
    final void showDialog(byte altScreen, byte nextScreen, String title, String yes, String no) {
        if (null == yes) {
            yes = "\u662f";
        }
        if (null == no) {
            no = "\u5426";
        }
        System.out.println(title);
        this.altReturnScreen = altScreen;
        this.returnScreen = nextScreen;
        this.dialogTitle = title;
        this.dialogOption1 = yes;
        dialogOption4 = no;
        dialogDirty = true;
        dialogCursor = 0;
        screen = 6;
    }

    /**
     * Four-choice form; rows map top to bottom to option1, option2, option3 and option4, matching
     * dialogCursor 0..3.
     */
    final void showDialog(byte altScreen, byte nextScreen, String title, String option1, String option2,
            String option3, String option4) {
        if (null == option1) {
            option1 = "\u662f";
        }
        if (null == option2) {
            option2 = "\u5426";
        }
        System.out.println(title);
        this.altReturnScreen = altScreen;
        this.returnScreen = nextScreen;
        this.dialogTitle = title;
        this.dialogOption1 = option1;
        dialogOption2 = option2;
        dialogOption3 = option3;
        dialogOption4 = option4;
        dialogDirty = true;
        dialogCursor = 0;
        screen = 6;
    }

    /**
     * Sized to the widest of the five texts plus 8 and centred; the highlighted 20-pixel row is at
     * y 61, 81, 101 or 121 for cursor 0..3.
     */
    private final void drawDialog(Graphics graphics) {
        if (dialogDirty) {
            dialogDirty = false;
            int width = renderer.stringWidth(dialogTitle);
            int option1Width = renderer.stringWidth(dialogOption1);
            int option4Width = renderer.stringWidth(dialogOption4);
            int option2Width = renderer.stringWidth(dialogOption2);
            int option3Width = renderer.stringWidth(dialogOption3);
            if (width < option1Width) {
                width = option1Width;
            }
            if (width < option4Width) {
                width = option4Width;
            }
            if (width < option2Width) {
                width = option2Width;
            }
            if (width < option3Width) {
                width = option3Width;
            }
            width += 8;
            int left = 176 - width >> 1;
            graphics.setColor(39321);
            graphics.fillRect(left - 15 - 2 - 40, 41, width + 30 + 5 + 80, 100);
            int highlightY = 61;
            if (1 == dialogCursor) {
                highlightY = 81;
            }
            if (2 == dialogCursor) {
                highlightY = 101;
            }
            if (3 == dialogCursor) {
                highlightY = 121;
            }
            graphics.setColor(120791);
            graphics.fillRect(left - 15 - 2 - 40, highlightY, width + 30 + 5 + 80, 20);
            drawFrame(graphics, left - 40, 41, width + 80, 20, true, true, true);
            drawFrame(graphics, left - 40, 59, width + 80, 22, true, true, true);
            drawFrame(graphics, left - 40, 79, width + 80, 22, true, true, true);
            drawFrame(graphics, left - 40, 99, width + 80, 22, true, true, true);
            drawFrame(graphics, left - 40, 119, width + 80, 22, true, true, true);
            drawFrame(graphics, left - 40, 41, width + 80, 100, true, true, false);
            drawText(graphics, dialogTitle, left - 17, 23, width, 20);
            drawText(graphics, dialogOption1, left - 17, 41, width, 20);
            drawText(graphics, dialogOption2, left - 17, 63, width, 20);
            drawText(graphics, dialogOption3, left - 17, 83, width, 20);
            drawText(graphics, dialogOption4, left - 17, 103, width, 20);
        }
    }

    /**
     * Shows one line of text with a single confirm row; returnScreen decides where confirming
     * goes.
     */
    final void showMessage(byte nextScreen, String text) {
        this.returnScreen = nextScreen;
        this.messageText = text;
        messageDirty = true;
        screen = 7;
    }

    /**
     * Draws the text row and the highlighted confirm row once per messageDirty.
     */
    private final void drawMessage(Graphics graphics) {
        if (messageDirty) {
            messageDirty = false;
            int width = renderer.stringWidth(messageText) + 8;
            int left = 176 - width >> 1;
            graphics.setColor(39321);
            graphics.fillRect(left - 15, 71, width + 30 + 5, 20);
            graphics.setColor(120791);
            graphics.fillRect(left - 15, 91, width + 30 + 5, 20);
            drawFrame(graphics, left, 71, width, 20, false, true, true);
            drawFrame(graphics, left, 89, width, 22, false, false, true);
            drawFrame(graphics, left, 71, width, 40, true, false, false);
            drawText(graphics, messageText, left - 30, 53, width, 20);
            drawText(graphics, "\u597d", 176 - width >> 1, 72, width - 30, 20);
        }
    }

    // Breadth-first step: remaining movement points are kept in range, the queue holds x, y and step
    final boolean expandMove(int x, int y, int type, byte[] range, byte[] queue, byte step, int slot, boolean enemy) {
        // Outside the map, on the fortress, on terrain 4 or on an already visited cell the step
        // fails.
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            int cell = y * mapWidth + x;
            if (board[cell] == -3) {
                return false;
            }
            int terrain = levelData.terrainAt(x, y);
            if (terrain != 4 && 0 == range[cell]) {
                // Terrain 5 and 6 cost the same as terrain 0, so the cost table needs only four
                // columns per type.
                if (terrain == 5 || terrain == 6) {
                    terrain = 0;
                }
                // Cells held by the other side block; a unit can pass through its own side, and
                // computeMoveRange later drops occupied cells as destinations.
                if (!enemy && board[cell] >= 21) {
                    return false;
                }
                if (enemy && board[cell] < 21 && board[cell] >= 0) {
                    return false;
                }
                // Points left after entering are the best remaining among the four neighbours
                // minus the cost.
                byte best = 0;
                if (y > 0 && range[cell - mapWidth] > 0) {
                    best = range[cell - mapWidth];
                }
                if (x != mapWidth - 1 && range[cell + 1] > best) {
                    best = range[cell + 1];
                }
                if (y != mapHeight - 1 && range[cell + mapWidth] > best) {
                    best = range[cell + mapWidth];
                }
                if (x > 0 && range[cell - 1] > best) {
                    best = range[cell - 1];
                }
                // Example: a type 0 unit starts with 61 and pays 20 on terrain 0, leaving 41, 21,
                // then 1, so it crosses three open cells; terrain 3 costs it 60, so it can enter
                // only as the first step, while types 1 and 2 (cost 65) never can.
                byte cost = (new byte[]{20, 30, 15, 60, 15, 20, 12, 65, 20, 60, 15, 65})[type * 4 + terrain];
                if (cost > best) {
                    return false;
                }
                range[cell] = (byte) (best - cost);
                // The queue has three 60-byte columns: x at slot, y at slot + 60 and the ring
                // number at slot + 120.
                queue[slot] = (byte) x;
                queue[slot + 60] = (byte) y;
                queue[slot + 120] = step;
                return true;
            }
            return false;
        }
        return false;
    }

    final void clearArray(byte[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }

    /**
     * Marks with -2 the cells of the opposite side within reach and returns how many there are;
     * clear decides whether earlier marks in reachMap are kept.
     */
    final int markAttackTargets(int unit, int x, int y, boolean clear) {
        int minTarget = 21;
        int maxTarget = 42;
        if (unit >= 21) {
            minTarget = 0;
            maxTarget = 21;
        }
        if (clear) {
            clearArray(reachMap);
        }
        int count = 0;
        int cell = y * mapWidth + x;
        // Types 0 and 1 reach only the four adjacent cells.
        if (units[unit * 7 + 1] != 2) {
            if (y > 0 && board[cell - mapWidth] >= minTarget && board[cell - mapWidth] < maxTarget) {
                reachMap[cell - mapWidth] = -2;
                count++;
            }
            if (x != mapWidth - 1 && board[cell + 1] >= minTarget && board[cell + 1] < maxTarget) {
                reachMap[cell + 1] = -2;
                count++;
            }
            if (y != mapHeight - 1 && board[cell + mapWidth] >= minTarget && board[cell + mapWidth] < maxTarget) {
                reachMap[cell + mapWidth] = -2;
                count++;
            }
            if (x > 0 && board[cell - 1] >= minTarget && board[cell - 1] < maxTarget) {
                reachMap[cell - 1] = -2;
                count++;
            }
        } else {
            // Artillery reaches every cell within three steps
            int span = 0;
            int row;
            // Rows y-3..y-1 widen the span 0, 1, 2, and the loop below runs rows y..y+3 with span
            // 3, 2, 1, 0, covering every cell within three steps counted along rows plus columns.
            for (row = y - 3; row != y; row++) {
                for (int col = x - span; col < x + span + 1; col++) {
                    if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && board[row * mapWidth + col] >= minTarget
                            && board[row * mapWidth + col] < maxTarget) {
                        reachMap[row * mapWidth + col] = -2;
                        count++;
                    }
                }
                span++;
            }
            for (; row < y + 3 + 1; row++) {
                for (int col = x - span; col < x + span + 1; col++) {
                    if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && board[row * mapWidth + col] >= minTarget
                            && board[row * mapWidth + col] < maxTarget) {
                        reachMap[row * mapWidth + col] = -2;
                        count++;
                    }
                }
                span--;
            }
        }
        return count;
    }

    /**
     * Tries every free reachable cell, from the highest index down, as a place to attack from, and
     * returns the best one (or -1), leaving the chosen target in aiTarget.
     */
    final int findBestMove() {
        int bestScore = -1;
        int bestCell = -1;
        if (0 == computeMoveRange(reachMap, selectedUnit, true)) {
            return -1;
        }
        int base = selectedUnit * 7;
        byte count = units[base + 4];
        byte experience = units[base + 5];
        byte type = units[base + 1];
        for (int cell = mapWidth * mapHeight - 1; cell >= 0; cell--) {
            if (1 == reachMap[cell]) {
                int defense = terrainDefense[levelData.terrainAt(cell % mapWidth, cell / mapWidth)];
                // Marks are added without clearing, then each is reset to 0 as it is scored so
                // they do not carry over to the next candidate cell.
                if (0 != markAttackTargets(selectedUnit, cell % mapWidth, cell / mapWidth, false)) {
                    for (int other = mapWidth * mapHeight - 1; other >= 0; other--) {
                        if (-2 == reachMap[other]) {
                            reachMap[other] = 0;
                            int otherBase = board[other] * 7;
                            byte otherType = units[otherBase + 1];
                            byte otherCount = units[otherBase + 4];
                            byte otherExperience = units[otherBase + 5];
                            int otherDefense = terrainDefense[levelData.terrainAt(other % mapWidth, other / mapWidth)];
                            // Score is the mover's strength at the candidate cell ×1000 over the
                            // target's strength at its own cell, where strength is troops × type
                            // modifier × terrain defence + experience × 10000. Example: 10×100×100
                            // = 100000 against 5×100×120 = 60000 gives 1666.
                            int score = (count * attackModifier(type, cell, otherType, other) * defense + experience * 10000) * 1000
                                    / (otherCount * attackModifier(otherType, other, type, cell) * otherDefense + otherExperience * 10000);
                            // Strictly greater, so among equal scores the first found in the
                            // downward scan is kept.
                            if (bestScore < score) {
                                bestScore = score;
                                bestCell = cell;
                                aiTarget = board[other];
                            }
                        }
                    }
                }
            }
        }
        return bestCell;
    }

    /**
     * Looks up type * 4 + target type; the fourth column is used only against type 2 when the
     * attacker is not in an adjacent cell. Example: type 0 against type 2 gives 75 when adjacent
     * and 1 from range, and type 2 against type 2 gives 100 either way.
     */
    final int attackModifier(int type, int cell, int otherType, int otherCell) {
        byte[] modifiers = {100, 75, 75, 1, 125, 100, 100, 1, 125, 100, 100, 100};
        int index = type * 4 + otherType;
        if (otherType == 2 && cell != otherCell - mapWidth && cell != otherCell + 1 && cell != otherCell + mapWidth
                && cell != otherCell - 1) {
            index++;
        }
        return modifiers[index];
    }

    /**
     * Breadth-first search in rings from the unit's cell with 61 points. With onlyFree it writes 1
     * on empty reached cells and 0 on occupied ones and returns the count of empty ones; otherwise
     * it writes each reached cell's ring number (start 1) for moveUnit and returns 0.
     */
    final int computeMoveRange(byte[] range, int unit, boolean onlyFree) {
        // With a null array the result lives in a local array that the caller never sees; only the
        // count is returned.
        if (null == range) {
            range = new byte[mapWidth * mapHeight];
        }
        clearArray(range);
        int base = unit * 7;
        byte type = units[base + 1];
        boolean enemy = unit >= 21;
        byte x = units[base + 2];
        byte y = units[base + 3];
        range[y * mapWidth + x] = 61;
        byte[] queue = new byte[180];
        queue[0] = x;
        queue[60] = y;
        queue[120] = 1;
        byte step = 2;
        int start = 0;
        int end = 1;
        int ringEnd = 0;
        // Stops when a whole ring adds nothing; each pass expands the entries added by the
        // previous one.
        while (ringEnd != end) {
            ringEnd = end;
            for (int i = start; i < ringEnd; i++) {
                byte qx = queue[i];
                byte qy = queue[60 + i];
                if (expandMove(qx, qy - 1, type, range, queue, step, end, enemy)) {
                    end++;
                }
                if (expandMove(qx + 1, qy, type, range, queue, step, end, enemy)) {
                    end++;
                }
                if (expandMove(qx, qy + 1, type, range, queue, step, end, enemy)) {
                    end++;
                }
                if (expandMove(qx - 1, qy, type, range, queue, step, end, enemy)) {
                    end++;
                }
            }
            start = ringEnd;
            step++;
        }
        int reachable = end;
        // Ring numbers overwrite the remaining points here, which is what moveUnit follows back
        // from the destination.
        if (!onlyFree) {
            for (int i = 0; i < end; i++) {
                range[queue[60 + i] * mapWidth + queue[i]] = queue[120 + i];
            }
            return 0;
        }
        // The start cell is always occupied by the unit itself, so it is always subtracted from
        // the count.
        for (int i = 0; i < end; i++) {
            int cell = queue[60 + i] * mapWidth + queue[i];
            if (board[cell] == -1) {
                range[cell] = 1;
            } else {
                range[cell] = 0;
                reachable--;
            }
        }
        return reachable;
    }

    /**
     * Only from the browse, attack and move screens; it refuses with a message at the unit cap,
     * when buying is off, or when no ready unit can reach a free cell.
     */
    final void openShop() {
        if (screen == 0 || screen == 2 || screen == 1) {
            returnScreen = screen;
            messageDirty = true;
            if (maxPlayerUnits == playerUnitCount) {
                showMessage(screen, " \u5df2\u8fbe\u4e0a\u9650 ");
                return;
            }
            if (!canBuy) {
                showMessage(screen, "\u4e0d\u53ef\u8d2d\u4e70");
                return;
            }
            int total = 0;
            buyMap = new byte[mapWidth * mapHeight];
            byte[] range = new byte[mapWidth * mapHeight];
            // Purchases may be placed only where a ready player unit (state 1) could move this
            // round; the count adds each unit's cells, so shared cells count more than once.
            for (int unit = 0; unit < 21; unit++) {
                if (units[unit * 7 + 0] == 1) {
                    int count = computeMoveRange(range, unit, true);
                    if (0 != count) {
                        for (int i = 0; i < buyMap.length; i++) {
                            buyMap[i] |= range[i];
                        }
                        total += count;
                    }
                }
            }
            if (0 == total) {
                showMessage(screen, " \u6ca1\u5730\u65b9\u4e86  ");
                return;
            }
            // The shop closes back to the screen it was opened from.
            shopReturnScreen = screen;
            screen = 5;
            shopCursor = 0;
            shopDirty = true;
        }
    }

    /**
     * Returns a player unit index only if it has not acted this round; empty cells, the fortress,
     * enemies and spent units all give -1.
     */
    final byte unitAtCursor() {
        byte unit = board[cursorIndex()];
        if (unit != -1 && unit != -3 && unit < 21) {
            if (units[unit * 7 + 0] == 2) {
                return -1;
            }
            return unit;
        }
        return -1;
    }

    /**
     * Returns the magnitude of the next random int so callers can take % n for a range 0..n-1.
     */
    final int nextRandom() {
        int value = random.nextInt();
        if (0 < value) {
            return value;
        }
        return -value;
    }

    /**
     * Decides both sides' losses before the scene starts, and shuffles the soldier positions with
     * ten random swaps per side; drawBattle then plays the result.
     */
    final void startBattle(int player, int enemy, boolean enemyInitiated) {
        playerFighter = player;
        enemyFighter = enemy;
        this.enemyInitiated = enemyInitiated;
        battlePhase = 0;
        battleFrame = 0;
        for (byte i = 0; i < 10; i++) {
            playerSlots[i] = i;
            enemySlots[i] = i;
        }
        for (byte i = 0; i < 10; i++) {
            byte playerSwap = (byte) (nextRandom() % 10);
            byte playerTemp = playerSlots[playerSwap];
            playerSlots[playerSwap] = playerSlots[i];
            playerSlots[i] = playerTemp;
            byte enemySwap = (byte) (nextRandom() % 10);
            byte enemyTemp = enemySlots[enemySwap];
            enemySlots[enemySwap] = enemySlots[i];
            enemySlots[i] = enemyTemp;
        }
        int playerBase = player * 7;
        byte playerType = units[playerBase + 1];
        byte playerCount = units[playerBase + 4];
        byte playerX = units[playerBase + 2];
        byte playerY = units[playerBase + 3];
        byte playerExperience = units[playerBase + 5];
        int enemyBase = enemy * 7;
        byte enemyType = units[enemyBase + 1];
        byte enemyCount = units[enemyBase + 4];
        byte enemyX = units[enemyBase + 2];
        byte enemyY = units[enemyBase + 3];
        byte enemyExperience = units[enemyBase + 5];
        int playerDefense = terrainDefense[levelData.terrainAt(playerX, playerY)];
        int enemyDefense = terrainDefense[levelData.terrainAt(enemyX, enemyY)];
        int enemyModifier = attackModifier(enemyType, enemyX + enemyY * mapWidth, playerType, playerX + playerY * mapWidth);
        int playerModifier = attackModifier(playerType, playerX + playerY * mapWidth, enemyType, enemyX + enemyY * mapWidth);
        // Same strength formula as findBestMove: troops × modifier × terrain defence + experience
        // × 10000, each side using its own cell.
        int enemyStrength = enemyCount * enemyModifier * enemyDefense + enemyExperience * 10000;
        int playerStrength = playerCount * playerModifier * playerDefense + playerExperience * 10000;
        // The stronger side's target loses a third of the stronger side's troops rounded up plus
        // 0..2, and the other side loses that many scaled by the strength ratio. Example: enemy 9
        // troops at 150000 against player 100000: player loses 3 + r, say 4, and the enemy loses 4
        // × 100000 / 150000 = 2.
        if (enemyStrength > playerStrength) {
            playerLosses = (enemyCount + 2) / 3 + nextRandom() % 3;
            if (playerLosses > playerCount) {
                playerLosses = playerCount;
            }
            enemyLosses = playerLosses * playerStrength / enemyStrength;
            // When the stronger side also started the fight, its target loses up to one more
            // troop.
            if (enemyInitiated) {
                playerLosses += nextRandom() % 2;
                if (playerLosses > playerCount) {
                    playerLosses = playerCount;
                }
            }
            if (enemyLosses > enemyCount) {
                enemyLosses = enemyCount;
            }
        } else {
            enemyLosses = (playerCount + 2) / 3 + nextRandom() % 3;
            if (enemyLosses > enemyCount) {
                enemyLosses = enemyCount;
            }
            playerLosses = enemyLosses * enemyStrength / playerStrength;
            if (!enemyInitiated) {
                enemyLosses += nextRandom() % 2;
                if (enemyLosses > enemyCount) {
                    enemyLosses = enemyCount;
                }
            }
            if (playerLosses > playerCount) {
                playerLosses = playerCount;
            }
        }
        // Switches to the battle scene; paint advances it one frame every 50 ms.
        screen = 10;
    }

    /**
     * Builds the path to (x, y) by following ring numbers back from the destination, then starts
     * the move animation with the unit lifted off the board.
     */
    final void moveUnit(byte unit, int x, int y) {
        byte[] range = new byte[mapWidth * mapHeight];
        computeMoveRange(range, unit, false);
        // The destination's ring number minus 1 is the number of moves; a cell two steps right of
        // the start has ring 3 and gives a two-entry path: x+1, x+2 for x, with y twice for y.
        byte length = (byte) (range[y * mapWidth + x] - 1);
        pathBuf = new byte[length * 2];
        // Walk back from the destination along decreasing step numbers
        for (int i = length - 1; i >= 0; i--) {
            pathBuf[i] = (byte) x;
            pathBuf[i + length] = (byte) y;
            int cell = y * mapWidth + x;
            // Each step goes to a neighbour one ring lower, trying up, right, down and left in
            // that order, so that order decides between equal paths.
            if (y > 0 && range[cell - mapWidth] == i + 1) {
                y--;
            } else if (x != mapWidth - 1 && range[cell + 1] == i + 1) {
                x++;
            } else if (y != mapHeight - 1 && range[cell + mapWidth] == i + 1) {
                y++;
            } else if (x > 0 && range[cell - 1] == i + 1) {
                x--;
            }
        }
        // The animation state makes its first tick roll over at once and point toward pathBuf[0].
        moveStep = 3;
        pathIndex = -2;
        byte startX = units[unit * 7 + 2];
        byte startY = units[unit * 7 + 3];
        centerCamera(startX, startY);
        // The unit is removed from board while it moves; the animation draws it and puts it back
        // on arrival.
        board[startY * mapWidth + startX] = -1;
        highlightMap = null;
        screen = 9;
    }

    /**
     * Keeps the cursor off an edge row or column while more map lies beyond it, moving the camera
     * one cell. Example: cursorX 8 with cameraX 0 on a 12-wide map becomes cursorX 7 with cameraX
     * 1.
     */
    final void clampCursor() {
        if (cursorX == 8 && mapWidth != cameraX + 9) {
            cursorX--;
            cameraX++;
        }
        if (cursorX == 0 && 0 != cameraX) {
            cursorX++;
            cameraX--;
        }
        if (cursorY == 7 && mapHeight != cameraY + 8) {
            cursorY--;
            cameraY++;
        }
        if (cursorY == 0 && 0 != cameraY) {
            cursorY++;
            cameraY--;
        }
    }

    /**
     * Does nothing when the cell is already visible; otherwise puts it four cells from the view's
     * top-left corner, clamped to the map. Example: x 10 on a 12-wide map gives 6, clamped to
     * cameraX 3.
     */
    final void centerCamera(int x, int y) {
        if (x < this.cameraX || y < this.cameraY || y >= this.cameraY + 8 || x >= this.cameraX + 9) {
            x -= 4;
            y -= 4;
            if (x < 0) {
                x = 0;
            } else if (x > mapWidth - 9) {
                x = mapWidth - 9;
            }
            if (y < 0) {
                y = 0;
            } else if (y > mapHeight - 8) {
                y = mapHeight - 8;
            }
            this.cameraX = x;
            this.cameraY = y;
        }
    }

    /**
     * Among cells marked -2, prefers the lowest type, then the fewest troops; with <= the last
     * match in the downward scan wins, which is the lowest cell index. Returns -1 when nothing is
     * marked.
     */
    final byte findWeakestTarget() {
        byte best = -1;
        byte bestType = 3;
        byte bestCount = 11;
        for (int i = reachMap.length - 1; i >= 0; i--) {
            if (-2 == reachMap[i]) {
                byte unit = board[i];
                byte type = units[unit * 7 + 1];
                byte count = units[unit * 7 + 4];
                if (type < bestType || type == bestType && count <= bestCount) {
                    bestType = type;
                    bestCount = count;
                    best = unit;
                }
            }
        }
        return best;
    }

    /**
     * Among cells marked -2, prefers the highest type, then the most troops, with ties going to
     * the lowest cell index; when nothing is marked the result stays 0.
     */
    final byte findStrongestTarget() {
        byte bestType = -1;
        byte bestCount = 0;
        byte best = 0;
        for (int i = reachMap.length - 1; i >= 0; i--) {
            if (-2 == reachMap[i]) {
                byte unit = board[i];
                byte type = units[unit * 7 + 1];
                byte count = units[unit * 7 + 4];
                if (type > bestType || type == bestType && count >= bestCount) {
                    bestType = type;
                    bestCount = count;
                    best = unit;
                }
            }
        }
        return best;
    }

    /**
     * Picks the ready enemy (state 1) with the highest type, then most troops, then most
     * experience, with ties going to the later slot; returns its unit index 21..41, or -1 once all
     * have acted.
     */
    final byte findNextEnemy() {
        byte bestType = -1;
        byte bestCount = 0;
        byte bestExperience = 0;
        byte best = -1;
        for (int i = 147; i < 294; i += 7) {
            if (units[i + 0] == 1) {
                byte type = units[i + 1];
                byte count = units[i + 4];
                byte experience = units[i + 5];
                if (type > bestType || type == bestType && (count > bestCount || count == bestCount && experience >= bestExperience)) {
                    bestType = type;
                    bestCount = count;
                    bestExperience = experience;
                    best = (byte) (i / 7);
                }
            }
        }
        return best;
    }

    /**
     * Fills the side's first free slot with 10 troops and no experience and returns the slot
     * number within that side, 0..20, or -1 when full; for player units that number is also the
     * board index.
     */
    final byte spawnUnit(int state, int type, int x, int y, int advances, int side) {
        int base = 0;
        if (1 == side) {
            base = 147;
        }
        byte slot = 0;
        while (slot < 21) {
            if (units[base + 0] == 0) {
                units[base + 0] = (byte) state;
                units[base + 1] = (byte) type;
                units[base + 2] = (byte) x;
                units[base + 3] = (byte) y;
                units[base + 4] = 10;
                units[base + 5] = 0;
                units[base + 6] = (byte) advances;
                return slot;
            }
            slot++;
            base += 7;
        }
        return -1;
    }

    /**
     * Draws one battle frame: ground split diagonally between the two terrains, both squads,
     * random muzzle flashes in the firing phases, one falling soldier per three frames in the loss
     * phases, and both troop counts, then advances the phase.
     */
    final void drawBattle(Graphics graphics) {
        byte[] groundSprites = {21, 20, 24, 23, 0, 22, 22, 26, 25, 29, 28, 0, 27, 27};
        int playerBase = playerFighter * 7;
        int enemyBase = enemyFighter * 7;
        byte playerType = units[playerBase + 1];
        byte enemyType = units[enemyBase + 1];
        byte playerCount = units[playerBase + 4];
        byte enemyCount = units[enemyBase + 4];
        byte playerX = units[playerBase + 2];
        byte enemyX = units[enemyBase + 2];
        byte playerY = units[playerBase + 3];
        byte enemyY = units[enemyBase + 3];
        int playerTerrain = levelData.terrainAt(playerX, playerY);
        int enemyTerrain = levelData.terrainAt(enemyX, enemyY);
        int diagonal = 0;
        int tileY = -21;
        // Rows of 32-pixel tiles; cells left of the diagonal use the player's terrain, and the
        // diagonal cell gets an edge tile from the table's second half, index terrain + 7.
        while (tileY < 150) {
            int column = 0;
            int tileX = -8;
            while (tileX < 176) {
                int terrain = enemyTerrain;
                if (column < diagonal) {
                    terrain = playerTerrain;
                }
                drawSprite(graphics, groundSprites[terrain], tileX, tileY);
                if (column == diagonal) {
                    drawSprite(graphics, groundSprites[playerTerrain + 7], tileX, tileY);
                }
                tileX += 32;
                column++;
            }
            tileY += 32;
            diagonal++;
        }
        graphics.fillRect(11, 0, 27, 27);
        drawFrame(graphics, 26, 0, -3, 27, true, true, true);
        drawLines(graphics, 13, 0, 163, 150, true, true, true);
        byte[] fireSprites = {107, 106, 105, 110, 109, 108};
        byte[] fireOffsetX = {19, 26, 28, -4, -4, 3};
        byte[] fireOffsetY = {-3, -7, -9, 13, 11, 5};
        byte[] enemySprites = {19, 17, 16};
        // Positions follow a diagonal line; positions 6..9 start a second, lower line.
        for (int i = 0; i < enemyCount; i++) {
            byte slot = enemySlots[i];
            int x = 40 + slot * 18;
            int y = 3 + slot * 18;
            if (slot >= 6) {
                x = 90 + (slot - 6) * 18;
                y = 4 + (slot - 6) * 18;
            }
            drawSprite(graphics, enemySprites[enemyType], x, y);
        }
        for (int i = 0; i < playerCount; i++) {
            byte slot = playerSlots[i];
            int x = 12 + slot * 18;
            int y = 32 + slot * 18;
            if (slot >= 6) {
                x = 0 + (slot - 6) * 18;
                y = 68 + (slot - 6) * 18;
            }
            drawSprite(graphics, unitIcons[playerType], x, y);
        }
        // Phase 0 is the initiator's volley and phase 1 the answer; each soldier flashes with a
        // one-in-four chance per frame.
        if (battlePhase == 0 && enemyInitiated || battlePhase == 1 && !enemyInitiated) {
            for (int i = 0; i < enemyCount; i++) {
                byte slot = enemySlots[i];
                int x = 40 + slot * 18;
                int y = 3 + slot * 18;
                if (slot >= 6) {
                    x = 90 + (slot - 6) * 18;
                    y = 4 + (slot - 6) * 18;
                }
                if (0 == (nextRandom() & 3)) {
                    // Enemy flashes use table entries 3..5, and player flashes entries 0..2 by
                    // type.
                    drawSprite(graphics, fireSprites[enemyType + 3], x + fireOffsetX[enemyType + 3], y + fireOffsetY[enemyType + 3]);
                }
            }
        }
        if (battlePhase == 0 && !enemyInitiated || battlePhase == 1 && enemyInitiated) {
            for (int i = 0; i < playerCount; i++) {
                byte slot = playerSlots[i];
                int x = 12 + slot * 18;
                int y = 32 + slot * 18;
                if (slot >= 6) {
                    x = 0 + (slot - 6) * 18;
                    y = 68 + (slot - 6) * 18;
                }
                if (0 == (nextRandom() & 3)) {
                    drawSprite(graphics, fireSprites[playerType], x + fireOffsetX[playerType], y + fireOffsetY[playerType]);
                }
            }
        }
        // Phase 2 removes troops from the initiator's target and phase 3 from the initiator; the
        // last drawn soldier plays three hit frames and the troop byte in units drops on the
        // third, so the squad shrinks as the phase runs.
        if (2 == battlePhase || 3 == battlePhase) {
            byte[] hitSprites = {104, 102, 103};
            if (2 == battlePhase && !enemyInitiated || 3 == battlePhase && enemyInitiated) {
                if (0 != enemyCount) {
                    byte slot = enemySlots[enemyCount - 1];
                    int x = 40 + slot * 18;
                    int y = 3 + slot * 18;
                    if (slot >= 6) {
                        x = 90 + (slot - 6) * 18;
                        y = 4 + (slot - 6) * 18;
                    }
                    drawSprite(graphics, hitSprites[battleFrame % 3], x, y);
                    if (2 == battleFrame % 3) {
                        units[enemyBase + 4]--;
                    }
                }
            } else if (0 != playerCount) {
                byte slot = playerSlots[playerCount - 1];
                int x = 12 + slot * 18;
                int y = 32 + slot * 18;
                if (slot >= 6) {
                    x = 0 + (slot - 6) * 18;
                    y = 68 + (slot - 6) * 18;
                }
                drawSprite(graphics, hitSprites[battleFrame % 3], x, y);
                if (2 == battleFrame % 3) {
                    units[playerBase + 4]--;
                }
            }
        }
        int playerNumberX = 14;
        if (playerCount < 10) {
            playerNumberX += 2;
        }
        drawSmallNumber(graphics, playerCount, playerNumberX, 16);
        int enemyNumberX = 25;
        if (enemyCount < 10) {
            enemyNumberX += 2;
        }
        drawSmallNumber(graphics, enemyCount, enemyNumberX, 5);
        // Phase change: phases 0 and 3 simply advance; leaving phase 1 or 2 sets the next phase's
        // length to three frames per loss, and a phase with no losses is skipped.
        drawFrame(graphics, 0, 0, 176, 150, true, true, true);
        // Phases: opening fire, first volley, first losses, second losses, closing pause
        if (++battleFrame == phaseLengths[battlePhase]) {
            battleFrame = 0;
            // End of the pause: both units gain experience, wiped-out units leave board and the
            // counts, gold grows by the enemy's losses, and the initiator's survivor is marked as
            // having acted.
            if (phaseLengths.length - 1 == battlePhase) {
                units[playerBase + 5]++;
                units[enemyBase + 5]++;
                if (0 == playerCount) {
                    units[playerBase + 0] = 0;
                    board[playerY * mapWidth + playerX] = -1;
                    playerUnitCount--;
                }
                if (0 == enemyCount) {
                    units[enemyBase + 0] = 0;
                    board[enemyY * mapWidth + enemyX] = -1;
                    enemyUnitCount--;
                }
                gold += enemyLosses;
                // An enemy-started battle returns to the enemy turn; a player-started one returns
                // to browsing.
                if (enemyInitiated) {
                    if (0 != enemyCount) {
                        units[enemyBase + 0] = 2;
                    }
                    screen = 8;
                    return;
                }
                if (0 != playerCount) {
                    units[playerBase + 0] = 2;
                }
                screen = 0;
                return;
            }
            if (1 != battlePhase && 2 != battlePhase) {
                if (0 == battlePhase || 3 == battlePhase) {
                    battlePhase++;
                }
            } else {
                if (enemyInitiated && 1 == battlePhase || !enemyInitiated && 2 == battlePhase) {
                    phaseHits = playerLosses;
                } else {
                    phaseHits = enemyLosses;
                }
                battlePhase++;
                phaseLengths[battlePhase] = phaseHits * 3;
                if (0 == phaseHits) {
                    battlePhase++;
                    // Skipping an empty phase 2 lands on phase 3, whose length must be set from
                    // the other side's losses before it starts.
                    if (3 == battlePhase) {
                        if (enemyInitiated) {
                            phaseHits = enemyLosses;
                        } else {
                            phaseHits = playerLosses;
                        }
                        phaseLengths[battlePhase] = phaseHits * 3;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Unweighted step for moveTowardTarget: it ignores units and move costs, blocks the fortress
     * and terrain 4, and lets only type 0 cross terrain 3; the queue holds x at slot and y at slot
     * + cell count.
     */
    final boolean expandPath(int x, int y, int type, byte[] steps, byte[] queue, byte step, int slot) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            int cell = y * mapWidth + x;
            if (board[cell] == -3) {
                return false;
            }
            int terrain = levelData.terrainAt(x, y);
            if (terrain != 4 && 0 == steps[cell]) {
                if (terrain == 3 && type != 0) {
                    return false;
                }
                steps[cell] = step;
                queue[slot] = (byte) x;
                queue[slot + mapWidth * mapHeight] = (byte) y;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Spreads distance numbers from the goal cell (1 at the goal) until the unit's cell gets one,
     * then moves to the free cell in its move range with the smallest number below the last ring.
     * Returns false if no such cell exists.
     */
    final boolean moveTowardTarget(byte x, byte y) {
        clearArray(reachMap);
        byte type = units[selectedUnit * 7 + 1];
        int cellCount = mapWidth * mapHeight;
        byte[] queue = new byte[cellCount * 2];
        queue[0] = (byte) (targetCell % mapWidth);
        queue[cellCount] = (byte) (targetCell / mapWidth);
        byte step = 1;
        int unitCell = y * mapWidth + x;
        reachMap[targetCell] = 1;
        int end = 1;
        int ringEnd = 0;
        int found = 0;
        // Spread step numbers out from the target until the unit's cell is reached
        while (found == 0) {
            int ringStart = ringEnd;
            ringEnd = end;
            step++;
            for (int i = ringStart; i < ringEnd; i++) {
                byte qx = queue[i];
                byte qy = queue[cellCount + i];
                if (expandPath(qx, qy - 1, type, reachMap, queue, step, end)) {
                    end++;
                }
                if (expandPath(qx + 1, qy, type, reachMap, queue, step, end)) {
                    end++;
                }
                if (expandPath(qx, qy + 1, type, reachMap, queue, step, end)) {
                    end++;
                }
                if (expandPath(qx - 1, qy, type, reachMap, queue, step, end)) {
                    end++;
                }
                if (0 != reachMap[unitCell]) {
                    found = 1;
                    break;
                }
            }
        }
        // Candidates must be free reachable cells, and strictly closer than the ring that reached
        // the unit; ties keep the first cell found in the downward scan.
        byte[] range = new byte[mapWidth * mapHeight];
        computeMoveRange(range, selectedUnit, true);
        byte bestStep = step;
        int bestCell = -1;
        for (int cell = mapWidth * mapHeight - 1; cell >= 0; cell--) {
            if (1 == range[cell] && reachMap[cell] != 0 && bestStep > reachMap[cell]) {
                bestStep = reachMap[cell];
                bestCell = cell;
            }
        }
        if (-1 == bestCell) {
            return false;
        }
        moveUnit(selectedUnit, bestCell % mapWidth, bestCell / mapWidth);
        return true;
    }

    /**
     * Prepares the MIDI player from a resource at full volume; media and I/O errors are ignored
     * and leave the player as it is.
     */
    private void initMusic() {
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/1.mid"), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            VolumeControl control = (VolumeControl) musicPlayer.getControl("VolumeControl");
            control.setLevel(100);
        } catch (MediaException e) {} catch (IOException e) {}
    }

    /**
     * With sound off the player is not touched; any exception while stopping is ignored.
     */
    public final void stopMusic() {
        if (soundOn) {
            try {
                musicPlayer.stop();
            } catch (Exception e) {}
        }
    }

    /**
     * Called when the canvas is hidden; on the four map screens it pauses with the same dialog as
     * key 7, in its two-choice form.
     */
    public final void hideNotify() {
        if (gameState == 14 && (0 == screen || 2 == screen || 1 == screen || 3 == screen)) {
            stopMusic();
            showDialog((byte) 22, screen, "\u6682\u505c", "\u56de\u6e38\u620f", "\u56de\u83dc\u5355");
            mapDirty = true;
        }
    }

    /**
     * Wraps the stage's text nine characters per line, 20 pixels per line, over a black band sized
     * for the line count: a 30-character text gives 30 / 9 + 1 = 4 lines, an 80-pixel band. The
     * bottom bar shows confirm at the left and decline at the right.
     */
    public final void drawPayPrompt(Graphics graphics, int stage) {
        graphics.setClip(0, 0, payWidth, payHeight);
        if (stage - 1 < payMessages.length) {
            int length = payMessages[stage - 1].length();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, payTop, 176, 20 * (length / payCharsPerLine + 1));
            graphics.setColor(255, 255, 255);
            int pos = 0;
            int line = 0;
            while (pos < length) {
                int chunk;
                if (length - pos > payCharsPerLine) {
                    chunk = payCharsPerLine;
                } else {
                    chunk = length - pos;
                }
                // Anchor 17 is TOP | HCENTER; 36 and 40 below are BOTTOM | LEFT and BOTTOM |
                // RIGHT.
                graphics.drawString(payMessages[stage - 1].substring(pos, pos + chunk), payWidth >> 1, payTop + 4 + line * 20, 17);
                pos += payCharsPerLine;
                line++;
            }
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 188, 176, 20);
        graphics.setColor(255, 255, 255);
        graphics.drawString("\u786e\u5b9a\u53d1\u9001", 0, payHeight, 36);
        graphics.drawString("\u4e0d\u53d1\u9001", payWidth, payHeight, 40);
    }

    /**
     * Answers from payPaid when it already reaches the stage; otherwise it reads the first byte of
     * record 1 in the "paypoint" store and caches the stage when that byte is high enough.
     */
    public final boolean isPaid(int stage) {
        try {
            if (payPaid >= stage) {
                return true;
            }
            RecordStore store;
            byte[] record;
            if ((store = RecordStore.openRecordStore("paypoint", true)).getNumRecords() > 0
                    && (record = store.getRecord(1)) != null && record[0] >= stage) {
                payPaid = stage;
                return true;
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {}
        return false;
    }

    /**
     * Stores the stage as one byte in record 1, adding the record the first time and overwriting
     * it afterwards; store errors are ignored.
     */
    public static final void savePayStage(byte stage) {
        try {
            RecordStore store = RecordStore.openRecordStore("paypoint", true);
            byte[] record = new byte[1];
            record[0] = stage;
            if (store.getNumRecords() <= 0) {
                store.addRecord(record, 0, 1);
            } else {
                store.setRecord(1, record, 0, 1);
            }
            store.closeRecordStore();
            return;
        } catch (RecordStoreException e) {
            return;
        }
    }

    public static final int sendSms(String number, String text) {
        try {
            smsConnection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(number).toString());
            TextMessage message = (TextMessage) smsConnection.newMessage("text");
            message.setPayloadText(text);
            smsConnection.send(message);
            smsConnection.close();
        } catch (IOException e) {
            return 0;
        }
        payPaid = payStage;
        return 1;
    }

    /**
     * Keys 20 and 22 send the message. On success the popup closes and the stage is stored; on
     * failure, or on key 21, play ends at the main menu. Resetting payStage and turn to 0 lets the
     * same prompt appear again later, in a level.
     */
    public final void handlePayKey(int keyCode) {
        switch (keyCode) {
            case 20:
            case 22:
                // Saving the stage lets isPaid find it in the record store on a later run.
                if (sendSms("00000", "<PAYMENT_CODE>") == 1) {
                    payPopup = false;
                    savePayStage(payStage);
                    return;
                }
                // A failed send is handled the same way as declining.
                payStage = 0;
                turn = 0;
                payPopup = false;
                releaseResources();
                setScreen((byte) 16);
                return;
            case 21:
                payStage = 0;
                turn = 0;
                payPopup = false;
                releaseResources();
                setScreen((byte) 16);
                break;
            default:
                break;
        }
    }
}
