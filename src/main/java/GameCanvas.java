/*
 * Declares the state of a MIDP Canvas that also implements Runnable, as fields only. Instance
 * arrays given a size here are allocated when an object is constructed, and their elements start
 * as null, zero or false. Fields with no initializer, including every static table, stay null or
 * zero until code assigns them. Static fields belong to the class, so every GameCanvas object
 * shares one copy.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Being final, the class cannot be subclassed. Extending Canvas makes it an lcdui displayable, and
 * implementing Runnable lets an instance be handed to a Thread.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ===== Fields =====
    /**
     * Held by the canvas but never read by drawBackground.
     */
    private GGame game;
    /**
     * Holds a Thread and is null until assigned. The class being Runnable means a thread can be
     * built around this object.
     */
    /**
     * Worker created once by startThread; its run method is the canvas loop, and its repaint calls
     * lead into the Canvas paint cycle.
     */
    // Main game thread
    /** 游戏线程 */
    /* THREAD */
    private Thread thread;
    /**
     * Drawing context of backBuffer, taken once in the constructor, so everything drawn through it
     * lands off-screen.
     */
    // Graphics context
    /* GRAPHICS */
    private Graphics g;
    // Font to draw
    private Font font;
    /**
     * Sound switch: 1 is on, 0 is off. It is set by the two soft keys on screen 0 and cycled on
     * settings row 0, and soundPlayer is only restarted when it equals 1.
     */
    // 音乐
    // Game and player state
    private int soundMode;
    /**
     * Both margins are bytes, so they must stay within -128..127. The hex literal 0x19 on the next
     * line is 25.
     */
    /**
     * Horizontal inset, in pixels, of the right-aligned back label drawn on several screens.
     */
    /**
     * backMargin insets the right-hand soft-key label from the right edge, and bottomMargin puts
     * the soft-key labels above the bottom edge.
     */
    /**
     * Horizontal inset used to right-align the bottom-right label.
     */
    private byte backMargin = 5;
    /**
     * Distance from the bottom edge to the y position of the soft-key labels.
     */
    /**
     * Height of the bottom strip; the HUD key hints are drawn 3 pixels below screenHeight minus
     * this value.
     */
    /**
     * Distance from the screen bottom to the baseline row of the two bottom labels.
     */
    /**
     * Distance above the screen bottom for the confirm label drawn at the end of drawDialogScene, so it
     * sits at screenHeight - 25.
     */
    private byte bottomMargin = 0x19;

    /**
     * Shots left in a type 18 volley; it is one field, so all type 18 enemies share it.
     */
    /* INT */
    private int volleyShotsLeft;
    /**
     * Wall-clock milliseconds of the previous enemy hit that landed; a new hit within 1800 ms of
     * it extends player.hitStreak.
     */
    private long lastHitTime;

    /**
     * Canvas size read after full-screen mode is switched on, and used to size backBuffer.
     */
    /** 画布宽度 */
    /* INT */
    private int screenWidth;
    /** 画布高度 */
    private int screenHeight;
    /**
     * Map width in pixels; the player is kept between 20 and levelWidth - 20, and cameraX between 0 and
     * levelWidth - screenWidth.
     */
    private int levelWidth;
    /**
     * Map height; a player whose vertical position passes it gets hitPoints -1, and cameraY is capped at
     * mapHeight - screenHeight - 15.
     */
    private int mapHeight;
    // 主屏幕x拉伸距离
    /**
     * Left edge of the view in map coordinates; the activation and removal windows in updateEnemy
     * are measured from it and screenWidth.
     */
    /** 摄像机位置 */
    /**
     * Camera position in world pixels; tile world coordinates minus these give screen coordinates
     * in the direct g.drawImage calls.
     */
    /**
     * Left edge of the view in the coordinates drawImageAtCamera uses. Dialog 12 scrolls it,
     * dialog 17 anchors its actors to it, and dialog 21 pins the hero to cameraX + 40.
     */
    /**
     * Camera offset in world pixels. World coordinates minus this offset give screen coordinates
     * in every culling draw helper.
     */
    private int cameraX;
    // 主屏幕y拉伸距离
    private int cameraY;
    /**
     * Vertical jitter added to every tile row in scene 4, either 4, -4 or 0.
     */
    private int bounceOffset;
    /**
     * Counts down one per frame in scene 4; its parity picks the sign of bounceOffset.
     */
    private int bounceTicks;
    private byte stateBeforeHit;
    private byte frameBeforeHit;
    /**
     * Logged after loadGame; if it is zero there, the constructor applies first-run values for
     * gameSpeed, soundMode and stage.
     */
    private byte saveFlag;

    private byte cardCount;
    /**
     * Has 100 slots, all null at construction, so each slot must be filled before use.
     */
    /**
     * Fixed-capacity pools: their lengths are set here and never grow, so any index must stay
     * below 100 for projectiles and 76 for monsters.
     */
    /**
     * Sized to match the loading step, which clears exactly 100 slots.
     */
    /**
     * loadStage empties all 100 slots whenever a stage is loaded.
     */
    /**
     * Fixed pool where a null entry is free; spawnProjectile always takes the lowest free index.
     */
    /**
     * Fixed pool of 100 slots; scene 4 treats the pool as empty only when every slot is null.
     */
    private Sprite[] projectiles = new Sprite[100];
    /**
     * Created at construction. The 76 Bullet slots on the next line, by contrast, start null.
     */
    /** 角色控制 */
    /**
     * Only posX, posY, facesLeft and storyStep are read here: posX is used as the horizontal anchor,
     * posY as the baseline y in dialog 0, and facesLeft as a draw mode.
     */
    /* PLAYER */
    private GameState player = new GameState();
    /**
     * initMonsters replaces this with one Bullet per row of monsterSpawns, or with null when the stage has
     * no monsterSpawns table; single slots may later be set to null, so readers must check each entry.
     */
    /**
     * Slot i belongs to spawn row monsterSpawns[i]; once updateEnemy sets a slot to null, nothing in
     * updateEnemy fills it again.
     */
    /**
     * Up to 76 monster slots; index i also selects row i of monsterSpawns, and a null slot is
     * skipped by every loop here except the stage 15 spawner.
     */
    /**
     * Fixed pool of monster slots. A null slot is empty, actionState == -1 marks a slot that is
     * skipped, and actionState == 2 marks a defeated monster that takes no more hits.
     */
    private Bullet[] monsters = new Bullet[76];
    /**
     * These int[][] tables are never allocated here. Indexing one before it is assigned throws
     * NullPointerException.
     */
    // Level data
    /**
     * Each row is {x, topY, width}, and a point counts as over a platform when x lies in
     * x..x+width inclusive.
     */
    /** 平台数据 */
    /**
     * Each row is read as {left x, surface y, width} by updateFalling.
     */
    /**
     * Row 0, column 1 keeps the y of the stage-15 effect that follows the player, and is frozen
     * while the player is in certain action states.
     */
    /**
     * Each row holds {left x, top y, width}, and the sequences use it to find the ground height
     * under an x coordinate.
     */
    private int[][] platforms;
    // Animated props: x, y, first frame, frame count
    private int[][] animatedProps;
    /**
     * Each row is one monster: column 0 is x, 1 is y, 4 is the kind that indexes enemyTable, and
     * 5 is a drop code, or -1 for none.
     */
    /**
     * Row layout as read here: [0] start x for type 4 and the removal test point for types 3 and
     * 4, [1] start y, [2] and [3] the low and high patrol limits (x for most types, y for type 4),
     * [5] -1 for a roaming enemy or a wave code whose hundreds digit orders waves and whose tens
     * digit names the area.
     */
    /**
     * Rows run parallel to monsters: column 5 holds a group code whose tens digit names an areaBounds
     * entry, and columns 0, 2 and 3 are shifted along with the monster during auto-scroll.
     */
    private int[][] monsterSpawns;
    /**
     * areaBounds[area] holds {minX, maxX}; a roaming enemy whose x lies inside the current area's
     * range holds back that area's wave enemies.
     */
    /** 桥区域数据 */
    private int[][] areaBounds;
    /**
     * Each row is {x, y, width, height}; an enemy whose foot point falls strictly inside the
     * rectangle is pushed out sideways.
     */
    /**
     * Blocks given as x, y, width, height; the player is pushed out of their sides and kept 15
     * pixels below their bottom.
     */
    private int[][] walls;
    private int[][] stageItems;
    /**
     * Image caches with fixed slot counts; a slot stays null until an image is loaded into it, and
     * run nulls the references when the game shuts down.
     */
    // Images
    /** 对话图片 */
    /**
     * Slots 0 to 4 are refilled from "dialog" images right before screenId becomes 17.
     */
    /* IMAGE */
    private Image[] dialogImages = new Image[50];
    private Image[] backgroundImages = new Image[60];
    private Image[] boardImages;
    private Image[] heroImages = new Image[40];
    private Image[] effectImages = new Image[26];
    /**
     * Only the outer array of 23 rows is allocated, so each row is null until a row array is
     * assigned. The rows may differ in length.
     */
    /**
     * Jagged: 23 outer slots whose inner arrays are not created here, so each row stays null until
     * it is assigned.
     */
    /**
     * Indexed by monster number; each slot holds that monster's frames, and slots 18 to 22 take
     * the boss frames. Only the monsters the current stage needs are loaded, and freeStageResources sets
     * every slot back to null.
     */
    /**
     * One image array per enemy type, indexed by the sprite number stored in enemyFrameData; only
     * the image width is used here, for wall collision.
     */
    private Image[][] monsterFrames = new Image[23][];
    /**
     * Slot 0 comes from "logo" and slots 1 to 5 from entries 7 to 11 of "attri", all loaded once
     * during the first load.
     */
    private Image[] elementImages = new Image[6];
    /**
     * Eight outer slots whose inner frame arrays are also left null here.
     */
    /**
     * Shot frame groups; slot 0 is loaded from "shot" entry 0, slot 1 from entries 1 to 4, and
     * slot 2 from entries 5 to 7.
     */
    /**
     * Scene 4 replaces entries 3 to 7 with single-image arrays taken from "bg3".
     */
    private Image[][] projectileFrames = new Image[8][];
    private Image[] loadingImages;
    private Image[] skillImages;
    private Image[] levelUpImages;
    private Image[] itemImages = new Image[17];

    private Image[] sparkImages = new Image[4];
    private Image[] hudImages = new Image[31];
    /**
     * Menu image caches; every path here that leaves the menu for another screen through
     * statusMenuReturnScreen, a skill or items 15 to 18 releases both over their full range 0 to length -
     * 1.
     */
    private Image[] itemPackImages = new Image[100];
    /**
     * Slots 0 to 3 are filled during the first load and survive freeStageResources, which clears only from
     * slot 4 up.
     */
    private Image[] bubbleImages = new Image[16];
    /** 结束语图片 */
    private Image[] endImages = new Image[1];
    private Image[] popupImages = new Image[50];

    /**
     * Seeded from the system clock at construction, so objects created at different milliseconds
     * start with different values.
     */
    /**
     * State of the linear congruential generator in randomRange. It is seeded from the clock, so
     * sequences differ from run to run.
     */
    private long randomSeed = System.currentTimeMillis();
    /**
     * Current screen; the shown code gives meaning to 0 (set at startup), 8 and 9 (switched in
     * hideNotify) and 98 (faster loop, music stopped on hide).
     */
    /**
     * Selects which case of keyPressed takes the key; every transition in this handler is an
     * assignment to it.
     */
    /**
     * Selects the branch of paint; some branches rewrite it to move to another screen.
     */
    /**
     * Current screen mode: 22 to 29 freeze this update, 12 locks the camera until a monster group
     * is cleared, 10 shows the end image and 17 shows dialog.
     */
    /**
     * Selects screen-specific behaviour: drawPlayer draws nothing for 22 to 29, the HUD hints
     * appear only on 8 and 12, and 18 enables the shop discount and cursor freeze.
     */
    /**
     * Selects the current screen; this handler writes statusMenuReturnScreen back on exit, 21 for the
     * loading path, 23 to 26 for items 15 to 18 and 27 to 30 for skills.
     */
    /**
     * Selects which sequence branch drawSequence takes (27, 28, 29 or 30). It is replaced by screenBeforeLevelUp or
     * returnScreen when a sequence ends.
     */
    private byte screenId;
    // 下一屏幕标识
    private byte returnScreen;
    private byte screenBeforeLevelUp;
    private int mapMode;
    // 按下的按键标识
    private int keyCode;
    /**
     * Cleared together with keyCode when a key is released, so no key stays latched.
     */
    /* BYTE */
    private byte keyState;
    /**
     * Count of buffered entries in keyHistory; the newest entry is read at keyHistoryCount - 1, and combos
     * only read it while the count is 1 to 16.
     */
    /**
     * Used in drawPlayer as a 1-based index into keyHistory, and only when it is between 1 and 16.
     */
    /**
     * Counts the keys recorded since the last reset and is used as how far back handleKeys scans
     * keyHistory; the clamp at the end of handleKeys keeps it within 0..17.
     */
    private int keyHistoryCount;
    private int mapNode = 0;
    /**
     * Reset to zero when run starts.
     */
    // 动画帧数
    /**
     * Drives the text-band animations: values 11 to 22 grow a band, 23 and above show the full
     * band with text.
     */
    /**
     * Frame counter for the current timed step; steps reset it to 0 when they hand over, so every
     * timed sequence starts from frame 0.
     */
    private int animFrame = 0;
    /**
     * Scratch pair: across loadGame it keeps cardCount and gameSpeed, and on entering settings
     * from screen 13 it snapshots soundMode and gameSpeed.
     */
    private int[] savedValues = new int[5];

    private int fallFrame;
    private boolean animating;

    private boolean bossOnRight;
    private int newGameCursor;
    /**
     * Four stat values, each reset to 10 on screen 19 and raised by spending player.statPoints points,
     * so none can drop below 10.
     */
    /**
     * Combine slots hold item ids, with -1 meaning empty; the combine page uses entries 0 and 1 as
     * inputs and 2 as the output.
     */
    /**
     * Slots holding an item index or -1. Choosing an item for a slot subtracts one from
     * player.itemCounts, and every exit path adds slots 0 and 1 back; slot 2 is set to 38 by the equip
     * effect.
     */
    /**
     * Three slots are filled with 1 in order by confirm presses while effectOffset is positive;
     * entering screen 14 resets them to -1, -1 and 38.
     */
    private int[] inventory = new int[4];
    /**
     * A rectangular 4 by 4 block in which all 16 entries start at zero.
     */
    private byte[][] gridFlags = new byte[4][4];
    /**
     * Holds 0x14, which is 20 bytes, all zero at start.
     */
    /**
     * drawPlayer compares the entry at keyHistoryCount - 1 with a fixed set of six values to decide whether
     * the blackout overlay frames are shown.
     */
    /* ARREGLOS BYTE */
    private byte[] keyHistory = new byte[0x14];
    /**
     * Starts at -1, a value no array index can take, so it can mark that no slot is chosen.
     */
    /**
     * Selected slot on the map screen; -1 means none, and confirm does nothing until a slot is
     * chosen.
     */
    // 点击的行的标识
    /**
     * -1 means no slot is chosen. Otherwise drawBoard uses it to pick a triple in
     * nodeRoutes[mapNode].
     */
    private byte selectedRoute = -1;
    /**
     * The constructor sets it to -1 on a first run; a value of -1 after loading forces saveFlag
     * back to zero.
     */
    /**
     * One-based stage number; stageGoals is indexed with stage - 1.
     */
    /**
     * Only read by dialog 15, where a value of 1 moves the baseline to y 277.
     */
    /**
     * Selects which branch of handleKeys handles a key, and is stored in save byte 8.
     */
    private byte stage = 0;
    /**
     * actionAnimation and actionDuration are always written as a pair in this code: 16 and 2 for the light
     * reaction (player state 1), 15 and 15 for player state 9.
     */
    /**
     * Row of playerFrameData for the running action; actionDuration is its frame count, and player.actionFrame
     * counts up to it.
     */
    private int actionAnimation = 0;
    private int actionDuration = 0;
    // 主菜单子菜单
    /**
     * Current step of the active dialog. Dialogs 12 and 21 use -1 as a lead-in step before step 0.
     */
    private byte subState = 0;
    /**
     * Together with savedAnimFrame, copied back into subState and animFrame when the menu
     * closes while stage is 9.
     */
    private byte savedSubState;
    private int savedAnimFrame;

    // 文本索引，其他用处
    /**
     * Selected inventory item, counted row-major over 5 columns; it indexes itemLabels and
     * shopPrices and places the cursor.
     */
    /**
     * Its range depends on subState: 0 to 3 in the stat grid, 0 to 2 or 3 in the skill list, 0 to
     * 37 in the item grid, and 0 to 2 over equipment slots.
     */
    private int pageIndex = 0;
    private int creditsPage = 0;
    private int wipeCountdown = 0;
    /**
     * While positive, no melee hit from state 3 and no contact hit is applied.
     */
    private int invincibleTime = 0;
    /**
     * Shared frame counter for all scene animations; each scene wraps it at its own limit, so
     * animation periods only hold if that limit is a multiple of them.
     */
    /**
     * Free-running tick used as the parity or mod-3 selector for alternating sprite frames;
     * dialogs 19 and 21 advance it here and wrap it after 1000.
     */
    private int animTick = 0;
    /**
     * Set by confirming slot 2 on tab 3; while true, tab switching and left/right on tab 3 are
     * ignored, and a later confirm ends it once combineFrame passes 10.
     */
    /* BOOLEAN */
    private boolean combining;
    private int bonusTimer = 0;
    private int bonusLevel = 0;
    private int bonusMeter = 0;

    /**
     * Cleared when quitting from screen 99; while false, confirm on screen 10 goes back to the
     * main menu instead of resuming.
     */
    /**
     * Result for the end screen: true is set on stage completion, false on defeat.
     */
    private boolean canContinue = true;
    /**
     * Index into dialogBaselines when non-negative; scene 4 also uses the negative value -9.
     */
    // Dialog/Cutscene state
    private byte dialogId;
    private byte[] dropItems = new byte[6];

    /**
     * Slide counter for step 2 of dialog 12: reset to 0 in step 1, it rises to 12, and then the
     * step hands over to 3.
     */
    private int slideFrame;
    private int effectOffset = 0;

    /**
     * Counts paints since the combine page's dialog opened; the result is rolled at 5, and the
     * value is kept at 10 or above afterwards.
     */
    private int combineFrame;
    /**
     * Holds 0x3a, which is 58 bytes, zero-filled when the object is built.
     */
    /**
     * Layout: byte 0 save flag, 1 cardCount, 2-5 experience (big-endian), 6 level, 7 storyStep, 8 stage,
     * 9-12 strength, intelligence, constitution and luck, 13-16 money, 17 element, 18 gameSpeed, 19
     * statPoints, and from 20 on player.itemCounts, which must fit in the remaining 38 bytes.
     */
    private byte[] saveBuffer = new byte[0x3a];
    /**
     * Also serves as 4-byte scratch space for splitInt and readIntBytes during saving and loading.
     */
    private byte[] intBytes = new byte[10];

    /**
     * Off-screen image the size of the full screen; created in the constructor and nulled in run
     * after the loop.
     */
    private Image backBuffer;
    /**
     * Created in the constructor and released in every hideNotify call.
     */
    /* CLASES */
    private MusicPlayer soundPlayer;
    private int introPhase;
    /**
     * Only the first two soundPromptImages slots are filled in the constructor; the third stays null.
     */
    private Image[] thirdDigitImages = new Image[10];
    /**
     * firstDigitImages takes entries 0 to 9 of "d" and secondDigitImages takes entries 10 to 19, split from a
     * single load of 20 images.
     */
    private Image[] firstDigitImages = new Image[10];
    private Image[] secondDigitImages = new Image[10];
    /**
     * Only slots 0 to 6 are ever filled here, from the first seven "attri" images.
     */
    private Image[] attriIconImages = new Image[10];
    private Image[] soundPromptImages = new Image[3];
    /**
     * Three of these booleans are set explicitly, two of them to true. levelUpActive has no
     * initializer, so it defaults to false.
     */
    /**
     * Loop guard for run; while it stays false the loop can end only through the break after the
     * platform request.
     */
    private boolean exitRequested = false;
    /**
     * Starts true, so each pass of run continues after sleeping and never reaches the platform
     * request while it stays true.
     */
    private boolean linkOpened = true;
    private boolean levelUpActive;
    /**
     * Set to true on every hideNotify.
     */
    /**
     * Pause flag: while true every key except -5 is dropped, and -5 repaints the screen and clears
     * it.
     */
    /**
     * When set, paint skips the buffer and draws only a prompt to press confirm.
     */
    private boolean awaitingResume = false;
    /**
     * True until the three first-load steps of loadObjectsImages have run; after that, step 6
     * jumps straight to the stage images.
     */
    private boolean firstLoad = true;

    // Data arrays
    /**
     * Indexed by stage - 1; column 0 is the player's start x and column 1 the start y, which
     * loadMap also uses to derive mapHeight.
     */
    private int[][] stageTable;
    /**
     * 23 rows of five ints, the same count as dialogBaselines and enemyHitFrames.
     */
    /**
     * One row per monster kind: base max HP, base attack, defense, speed and move type, in that
     * order.
     */
    private int[][] enemyTable;
    /**
     * 46 ints in one flat list.
     */
    /**
     * Two entries per kind: at 2*kind the HP gain per player level, and at 2*kind+1 the attack
     * gain, which is applied as gain*level/100.
     */
    private int[] monsterGrowth;
    /**
     * Static, so this table and the other static fields keep their values across every GameCanvas
     * object. They are null until assigned.
     */
    /**
     * Three entries per enemy type: entry type*3 not -1 lets an idle enemy start a melee attack
     * when the player is ahead, entry type*3+2 not -1 lets it start one when the player is in
     * reach.
     */
    /**
     * Three limits per monster type, picked by rangeIndex; a value of -1 turns that check off.
     */
    private static int[] attackRanges;
    /**
     * Two rows of 15 bytes each.
     */
    private byte[][] itemWeights;
    private String[] messages;
    private static int[][] elementButtonPositions;
    // Miscellaneous
    /**
     * Number of monsters hit in the current tick, added to comboCount afterwards.
     */
    private byte hitsThisTick;
    private byte selectedSkill;
    private byte comboCount;
    /**
     * Tick for dialog 21; it times the lead-in (step -1 ends when it reaches 20) and alternates
     * frames, wrapping after 1000.
     */
    /**
     * Frame counter of the running sequence. drawSequence increments it once per call, and
     * drawCircleWipe resets it to 0 when it starts a new banner.
     */
    private int sequenceFrame;
    /**
     * Above zero it counts down while actors spawn, zero means spawning ended and the dialog is
     * pending, and -1 means the dialog was already started.
     */
    private int spawnCountdown;
    /**
     * 0 means no prompt shown, 1 means the prompt band is fading in or visible, and 2 makes the
     * next frame leave for scene 9.
     */
    private byte exitPromptState;
    private int savedSequenceFrame;
    private int rageCharmTimer;
    private int comboCharmTimer;
    /**
     * Each blocked hit decrements this count by one.
     */
    private byte shieldCount;
    /**
     * Pending confirmation on main menu entry 0. While true, list movement is ignored and the next
     * confirm or -7 clears it.
     */
    private boolean confirmingOverwrite;
    private String[] creditLines;
    private String[][] helpTexts;
    /**
     * Toggled on every paint of screens 4 and 18, making arrows and the selection highlight jitter
     * by one pixel.
     */
    /**
     * Toggles 0/1 on each combine-page paint so the cursor alternates between two images and a
     * one-pixel offset.
     */
    private byte blinkToggle;
    /**
     * -1 while the item grid is browsed normally; otherwise the equipment slot waiting for an
     * item. While it is set, tab switching is ignored.
     */
    private byte buyResult;
    /**
     * Shop message code, 0 for none: 1 at the 99 cap, 2 too expensive, 3 bought, 4 not buyable or
     * never owned, 5 sold, 7 cannot be returned. While it is nonzero, cursor moves are blocked.
     */
    // 购买的物品标识
    private byte shopMessage;
    /**
     * First visible row of the 5-column shop grid, kept so the selected row pageIndex / 5 stays
     * within firstVisibleRow..firstVisibleRow + 2.
     */
    /**
     * Subtracted from the row number of pageIndex when placing the shop message box.
     */
    /**
     * First visible inventory row; the up and down arrows allow it to range from 0 to 5.
     */
    /**
     * First visible row of the five-column item grid; the movement code keeps the cursor's row
     * within three rows of it.
     */
    private byte firstVisibleRow;
    /**
     * Set to 1 to ask scenes 10 to 14 to show the exit text band; cleared once handled.
     */
    private byte exitPromptRequest;
    /**
     * Index into areaBounds, compared with the tens digit of wave codes.
     */
    /**
     * Index of the areaBounds entry whose monster group holds screen 12.
     */
    private byte areaIndex;
    private byte bannerState;
    /**
     * Also sets the loop delay in run: the delay is 200 minus 60 times this value, in
     * milliseconds.
     */
    private byte gameSpeed;
    private static String[] mapNodeNames;
    /**
     * palaceBandLines[0] supplies three lines for scene 9 and palaceBandLines[1] two lines for the exit prompt.
     */
    private static String[][] palaceBandLines;
    /**
     * Flat x,y pairs: pairs 0-3 place the four stat buttons and pairs 4-7 place their value boxes;
     * both get the 29,23 offset when drawn.
     */
    private static int[] statButtonPositions;
    /**
     * Flat x,y pairs: pair 0 is the list origin, pair 2 the label column, and pairs 3-5 place
     * three extra images.
     */
    private static int[] skillPagePositions;
    /**
     * Flat x,y pairs, one per combine slot, indexed by slot or by pageIndex for the cursor.
     */
    private static int[] combineSlotPositions;
    // Frame triples (icon image index, x offset, y) for the animation of dialog 12
    private static int[] dialogHeroFrames;
    /**
     * Indexed by pageIndex; shopPrices is read only when pageIndex is below 25, and from 25 up a
     * dash is shown in place of a price.
     */
    /**
     * Indexed by item id to label a filled combine slot.
     */
    private static String[] itemLabels;
    /**
     * Counts down once per paint while a shop message is visible, so its value is the message's
     * lifetime in frames.
     */
    /**
     * Set to 8 whenever the cursor enters or moves in the item grid, and to 0 on entering any
     * other tab.
     */
    private byte itemPopupTimer;
    private static int[] mapNodePositions;
    private String[] itemEffectTexts;
    private int loadStep;
    /**
     * Prices indexed by the shop cursor; indices 25 and above are rejected for both buying and
     * selling.
     */
    private static int[] shopPrices;
    private static int[] levelTimes;
    /**
     * Per-dialog world Y values; the camera is placed 263 pixels above the chosen one.
     */
    /**
     * Indexed by dialogId to give each scene's baseline y, onto which sprites are bottom-aligned.
     */
    private int[] dialogBaselines;
    /**
     * Loading progress; the bar width is loadingProgress times 7, so the final value 20 fills the
     * 140-pixel track.
     */
    /**
     * Step counter for loadObjectsImages: 6 starts a load, 7 and 8 are first-load steps, 9 to 13
     * are stage steps, and 14 means done, since no branch matches 14.
     */
    private int loadingProgress;
    private byte helpReturnScreen;
    private byte settingsReturnScreen;
    private byte pauseMenuReturnScreen;
    /**
     * Holds the screenId that hideNotify switched away from; it receives 8 when screen 8 becomes
     * 9.
     */
    private byte pauseReturnScreen;
    private byte statusMenuReturnScreen;
    /**
     * Each row is a sequence of five-byte records, so every row length is a multiple of five.
     */
    /**
     * Five bytes per frame: byte 0 indexes heroImages, bytes 1 and 2 are x and y offsets, so a
     * 20-byte row holds 4 frames.
     */
    /**
     * Per-action byte rows with five bytes per frame; bytes 3 and 4 of each frame are the x and y
     * steps.
     */
    /**
     * playerFrameData[6] holds fall records with a stride of 5, and the fall step sits at offset 4 of
     * the record that fallFrame selects.
     */
    /**
     * Rows are indexed by actionAnimation and hold 5 bytes per animation frame, where frame n starts
     * at n * 5. Byte 0 is the heroImages index, byte 1 is the x anchor offset and byte 2 is the
     * y offset above the feet.
     */
    /**
     * Row 0 holds two five-byte groups chosen by animTick parity (offset 0 or 5): the byte at
     * the offset is a heroImages index and the next byte is the x offset of the anchor within
     * that image.
     */
    private byte[][] playerFrameData;
    /**
     * 23 rows of varying length, one of them empty.
     */
    /**
     * enemyHitFrames[type] lists the frame numbers of the attack animation on which the attack
     * can land.
     */
    private byte[][] enemyHitFrames;
    /**
     * 184 rows of five-byte records indexed by position (the inline markers count tens); many rows
     * are empty, and some records start with -1.
     */
    /**
     * Row (type << 3) + state allows up to eight states per type; for example type 2 in state 3
     * uses row 19. Each frame takes five bytes: sprite number (-1 for none), anchor x, foot y
     * offset, x step and y step.
     */
    /**
     * Rows are indexed by (enemyKind<<3)+actionState, giving each monster type eight rows; byte 0 indexes
     * monsterFrames[enemyKind].
     */
    private byte[][] enemyFrameData;
    /**
     * Per projectile type: width, height, speed, damage, lifetime.
     */
    private byte[][] projectileStats;
    /**
     * Per shot type: the animation frame on which the shot fires, the horizontal offset ahead of
     * the enemy and the height above the enemy's y.
     */
    private byte[][] shotOffsets;
    // Background layouts
    // Tile blocks: x, y, columns, rows, image index (negative = mirrored)
    private int[][] tileBlocks;
    /**
     * Alternative tile tables for scene 6; one of them is copied into tileBlocks each frame according
     * to cameraX.
     */
    private int[][] leftTileBlocks;
    private int[][] middleTileBlocks;
    private int[][] rightTileBlocks;

    /**
     * Further static tables, shared by all instances and null until set. The 2D ones need both an
     * outer and an inner array before any element can be read.
     */
    private static int[][] routeDots;
    /**
     * Per-map rows of three bytes per slot: length / 3 is the slot count, and byte s * 3 + 2 is
     * the map reached by confirming slot s.
     */
    private static byte[][] nodeRoutes;
    /* MATRICES INT */
    private static int[][] interactionZones;
    private static int[][] stageGoals;
    private static int scrollOffset;
    /**
     * Indexed [card][subState]; an entry is a dialogImages index, or -1 for no portrait.
     */
    // Portrait index table — [dialogId][subState]
    // Each value = dialogImages index of the portrait shown in top-left card during that sub-state
    // -1 = no portrait drawn
    private static byte[][] cardPortraits;
    /**
     * Page count per dialogId. Confirm advances subState until it reaches length - 1, and the next
     * confirm closes the dialog.
     */
    private static int[] dialogPageCounts;
    /**
     * Indexed [card][subState * 3 + line], so each subState owns a block of three lines.
     */
    // Dialog text table — [dialogId][subState * 3 + line]
    private static String[][] cardTexts;
    /**
     * Text for cards 14 and above, indexed from card 14 and laid out like cardTexts.
     */
    /**
     * Rows 5 and 6 supply the three text lines of dialog 19, chosen by player.storyStep.
     */
    private String[][] altDialogLines;
    /**
     * Each row is one moving cell: [0] image offset from backgroundImages[12], [1] x, [2] y, [3] speed
     * factor, [4] frame counter since the last reset.
     */
    private int[][] clouds;
    private int[][] stage1Areas;
    private static int[][] effectFrameData;
    /**
     * Shared slot table of short-lived effects. startX/startY hold the anchor, endX holds a value
     * or flip flag, effectType holds the effect type and effectFrame holds the current frame.
     */
    private static Position[] effectSlots;
    /**
     * Cached ground height per wipe column. It is used when no platform lies under a column and is
     * cleared to zeros when a sequence ends.
     */
    private int[] groundHeights;
    private static int[][] fallingMagicTable;
    private static int[][] waveMagicTable;
    private static int[][] alternatingMagicTable;
    /**
     * Sine and cosine tables for the circle wipe, scaled by 100000. They are loaded on first use
     * and released when the wipe finishes.
     */
    private int[] sineTable;
    private int[] cosineTable;
    private Image logoBackground;
    private Image[] logoImages;
    private Image[] logoCycleImages;
    /**
     * Set to 120 and 160 in the constructor.
     */
    private int logoCenterX;
    private int logoCenterY;
    /**
     * Both start at zero.
     */
    /**
     * Used on screen 98 as the frame counter of the countdown animation, not as a camera bound.
     */
    private int logoFrame;
    /**
     * On screen 98 this field, middleFrameIndex and rightFrameIndex each cycle 0, 1, 2 to pick countdown
     * effect frames.
     */
    private int leftFrameIndex;
    private int middleFrameIndex;
    private int rightFrameIndex;
    /**
     * Typed as the javax.microedition.media Player interface, separate from the MusicPlayer field
     * soundPlayer.
     */
    /**
     * Left null in the constructor and passed to stopMusic when screen 98 is hidden.
     */
    private Player musicPlayer;
    private Image[] softKeyImages;
    private int effectIndex;

    /*
     * Runs a full-screen MIDP canvas that draws each frame into an off-screen image and drives itself
     * from its own thread. The constructor builds the fixed lookup tables and strings, sizes the back
     * buffer to the full-screen size, restores saved progress through loadGame, applies first-run
     * defaults, loads the first images and starts the thread as its last step. run repaints in a loop
     * whose delay depends on gameSpeed and screenId, and releases every resource and destroys the
     * MIDlet when the loop ends. hideNotify stops or releases audio, and from screen 8 it draws one
     * frame and switches screenId to 9.
     */
    /**
     * Main game canvas (MIDP2).
     */
    // ===== Constructor =====
    public GameCanvas(GGame game) {
        // Sixteen coordinate pairs.
        this.stageTable = new int[][]{
                {30, 278}, {30, 225}, {50, 146}, {30, 195}, {30, 226}, {30, 200},
                {0, 200}, {30, 225}, {30, 191}, {30, 191}, {30, 191}, {30, 191},
                {30, 191}, {30, 191}, {88, 230}, {30, 183}
        };
        // Each row holds five ints; the last five rows have much larger values than the earlier
        // eighteen.
        this.enemyTable = new int[][]{
                {50, 6, 4, 10, 1},
                {60, 8, 4, 10, 4},
                {20, 5, 2, 5, 2},
                {60, 5, 4, 1, 1},
                {25, 5, 6, 15, 3},
                {40, 6, 2, 5, 2},
                {80, 8, 12, 10, 0},
                {200, 10, 4, 35, 0},
                {100, 10, 3, 25, 4},
                {100, 10, 5, 25, 4},
                {120, 12, 50, 20, 3},
                {80, 12, 10, 20, 1},
                {5, 5, 10, 2, 2},
                {100, 8, 10, 20, 3},
                {100, 8, 10, 20, 2},
                {300, 6, 10, 35, 4},
                {60, 12, 10, 30, 0},
                {60, 12, 10, 30, 3},
                {2000, 10, 10, 200, 10},
                {2200, 8, 10, 300, 10},
                {2500, 10, 10, 500, 10},
                {3000, 15, 10, 1000, 10},
                {2500, 12, 10, 800, 10}
        };
        // Values listed in one flat run with no row structure.
        this.monsterGrowth = new int[]{
                2, 20, 5, 10, 2, 20, 8, 5, 2, 5, 2, 5,
                5, 25, 8, 10, 8, 25, 5, 20,
                8, 25, 5, 10, 0, 10, 5, 20, 5, 10,
                2, 10, 5, 10, 5, 20, 5, 10, 5, 10,
                5, 10, 5, 10, 5, 10
        };
        // Rows are the same length, so one index can address either row.
        this.itemWeights = new byte[][]{
                {4, 4, 3, 3, 2, 2, 1, 1, 5, 5, 5, 4, 3, 2, 1},
                {5, 5, 5, 5, 5, 2, 8, 8, 2, 5, 3, 3, 3, 3, 3}
        };
        // Story text kept pre-split into short fixed-width pieces, so each string fits on one
        // display line without wrapping code.
        this.messages = new String[]{"在花果山看《西游记》", "的小悟空非常仰慕在书", "中的齐天大圣孙悟空，", "他希望自己也能成为书", "中那样的英雄！在西游", "记的世界中进行冒险．", "他的这个愿望被孙悟空", "知道了，不禁童心大起", "，他用神力开启了通往", "《西游记》书中世界的", "道路，让小悟空从通道", "中进入，这样就可以成", "为书中主角。", "孙悟空告诉小悟空，一", "旦进入书中世界那么通", "道就会关闭，在书中世", "界里所有的路也都需要", "他自己去完成，也只有", "将结局完成才能重新打", "开回到现实世界的道路", "一日，路途劳累的师徒", "四人来到郊外一处休息", "．．．．．"};
        // Credit text split into short lines, some breaking in the middle of a word or phrase, so
        // each piece fits one narrow display line.
        this.creditLines = new String[]{"开发商:", "示例游戏科技", "工作室", "网址:", "www.studio", ".example", "客服信箱:", "game@studio", ".example", "客服电话:", "000-", "55500100", "示例游戏科技", "工作室为梦", "梦Q西游的软", "件著作权人。", "示例游戏科技", "工作室在中", "国大陆从事本", "游戏的商业运", "营。示例游戏", "科技工作室", "同时负责处理", "本游戏运营的", "相关客户服务", "及技术支持。"};
        // Eight help pages of exactly ten lines each; short pages are padded with empty strings,
        // so every page has the same line count.
        this.helpTexts = new String[][]{
                {"本游戏是动作类游戏,是", "以流传广泛的《西游记》", "改编的游戏.此游戏并非", "单纯的动作类游戏.", "可根据级别来完成任务.", "游戏中可获得特殊的技", "能和物品等要素.", "再加上有关五行书的传", "说会使游戏进行的更加", "简单."},
                {"游戏中有一般攻击和必", "杀技,魔法攻击,召唤,连", "击等多样的攻击方式.", "游戏中还设计了简单而", "有趣的小游戏,使游戏通", "关更加灵活,有意思.", "", "", "", ""},
                {"        <怒值说明>", "主人公具有怒值属性(用", "画面下方'怒'字表示).当", "主人公怒值满的时候可", "以使用组合技能.", "        <五行学说>", "    东方甲乙木属青,", "    南方丙丁火属赤,", "    中央戊己土属黄,", "    西方庚辛金属白,"},
                {"    北方壬癸水属黑.", "       <五行相生>", "木生火,火生土,土生金,", "金生水,水生木.", "   <地下宫殿的道路>", "在地下宫殿里根据五行", "学说找到五行相生路线", "才可通过.", "       <五行相克>", "木克土,土克水,水克火,"},
                {"火克金,金克木.", "    <五行属性说明>", "主人公和敌人都具有五", "行属性(主人公的属性是", "'火'的话显示在屏幕左上", "角,敌人的属性显示在头", "上)当主人公的五行属性", "和敌人相克时主人公的", "攻击力和防御力都加倍.", "相反敌人与主人公相克"},
                {"时,敌人的攻击和防御力", "加倍.", "", "", "", "", "", "", "", ""},
                {"确定键和5键攻击", "方向键左/右或4/6移动", "2键跳跃", "1、3键斜跳", "组合键:", "[确定>确定>↓>确定>→]", "[ 5 > 5 > 8 > 5 > 6]", "[确定>确定>↓>确定>↑]", "[ 5 > 5 > 8 > 5 > 2]", "[确定>确定>↓>确定>←]"},
                {"[ 5 > 5 > 8 > 5 > 4]", "游戏中菜单: 左软键", "游戏中暂停: 右软键", "返回：右软键", "属性栏: *", "特技选择: 7", "特技使用: 9", "存档：在关卡结束后和", "剧情结束后会自动存档", ""}
        };
        // One description string per entry, indexed by position.
        this.itemEffectTexts = new String[]{"生命 10% 恢复", "技能 10% 恢复", "生命 20% 恢复", "技能 20% 恢复", "生命 35% 恢复", "技能 35% 恢复", "生命 50% 恢复  (合成)", "技能 50% 恢复  (合成)", "(合成)", "(合成)", "怒气 + 1   (合成)", "怒气 + 2   (合成)", "怒气 + 3   (合成)", "怒气 + 4   (合成)", "怒气 + 5   (合成)", "施放魔法 (合成)", "施放魔法 (合成)", "施放魔法 (合成)", "施放魔法 (合成)", "返回商店 (合成)", "生命和技能 60% 恢复", "(合成)", "(合成)", "复活, 生命 50% 恢复", "获得任意一个物品", "生命 100% 恢复", "技能 100% 恢复", "躲避敌人攻击10次", "按5键进行连续攻击", "不减少怒气值", "体质 + 20", "运气 + 20", "智力 + 20", "力量 + 20", "生命 + 100", "可以通过黑水河", "在地图上自由移动", "可以进入地下宫殿"};
        // 23 entries, two of which are -1.
        this.dialogBaselines = new int[]{277, 277, 225, 225, 225, 200, 225, 277, 225, 195, 226, 225, 183, 225, 170, 200, 183, 225, 195, -1, -1, 191, 183};
        // 17 rows; for example row 0 holds the two records 0,26,0,0,0 and 1,26,0,0,0.
        this.playerFrameData = new byte[][]{
                {0, 26, 0, 0, 0, 1, 26, 0, 0, 0},
                {3, 14, 0, -4, 0, 3, 14, 6, -3, 0, 4, 14, 0, -6, 0, 4, 14, 0, -4, -5, 4, 14, 0, -7, 0, 6, 14, 0, -5, 2, 6, 14, 0, -4, 4, 6, 14, 0, -4, 8, 6, 14, 0, -4, 16, 6, 14, 0, -4, 20, 6, 14, 0, -4, 30, 6, 14, 0, -4, 30, 6, 14, 0, -4, 30, 6, 14, 0, -4, 30, 6, 14, 0, -4, 30},
                {9, 12, 0, 8, 0, 10, 17, 0, 8, 0, 11, 12, 0, 8, 0, 12, 18, 0, 8, 0},
                {13, 14, 0, 0, -35, 14, 31, 0, 0, -20, 15, 20, 0, 0, -12, 16, 9, 0, 0, -7, 17, 21, 0, 0, -4, 15, 20, 0, 0, -2, 16, 9, 0, 0, -1},
                {13, 14, 0, 6, -35, 14, 31, 0, 6, -20, 15, 20, 0, 6, -12, 16, 9, 0, 6, -7, 17, 21, 0, 6, -4, 15, 20, 0, 6, -2, 16, 9, 0, 6, -1},
                {7, 10, 0, 0, 0, 18, 10, 0, 0, 0, 19, 10, 0, 0, 0, 20, 10, 0, 0, 0, 21, 10, 0, 0, 0},
                {13, 14, 0, 0, 0, 13, 14, 0, 0, 2, 13, 14, 0, 0, 4, 13, 14, 0, 0, 8, 13, 14, 0, 0, 16, 13, 14, 0, 0, 20, 13, 14, 0, 0, 30, 13, 14, 0, 0, 30, 13, 14, 0, 0, 30, 13, 14, 0, 0, 30, 13, 14, 0, 0, 30},
                {7, 10, 0, 0, 0, 18, 13, 0, 0, 0, 19, 12, 0, 0, 0, 20, 10, 0, 0, 0, 21, 10, 0, 0, 0, 22, 10, 0, 0, 0, 27, 10, 0, 0, 0, 27, 10, 0, 0, 0},
                {0, 22, 0, 0, 0, 1, 22, 0, 0, 0, 38, 8, 35, 0, 0},
                {29, 54, 0, 0, 0, 30, 76, 0, 0, 0, 31, 30, 0, 0, 0, 29, 54, 0, 0, 0, 30, 76, 0, 0, 0, 31, 30, 0, 0, 0, 29, 54, 0, 0, 0, 30, 76, 0, 0, 0, 31, 30, 0, 0, 0, 32, 38, 0, 0, 0, 33, 34, 0, 0, 0, 34, 16, 0, 0, 0, 35, 18, 0, 0, 0, 36, 48, 0, 0, 0, 37, 40, 0, 0, 0, 38, 20, 0, 0, 0},
                {7, 12, 0, 0, 0, 38, 18, 0, 0, 0, 33, 33, 0, 0, 0, 34, 8, 0, 0, 0, 35, 12, 0, 0, 0, 36, 62, 0, 0, 0, 37, 53, 0, 0, 0, 37, 53, 0, 0, 0, 7, 12, 0, 0, 0},
                {7, 10, 0, 0, 0, 21, 10, 0, 0, 0, 22, 10, 0, 0, 0, 27, 10, 0, 0, 0, 23, 10, 0, 0, 0, 23, 10, 0, 0, 0, 28, 10, 0, 0, 0, 28, 10, 0, 0, 0},
                {7, 5, 0, 0, 0, 24, 5, 0, 0, 0, 21, 3, 0, 0, 0, 22, 0, 0, 0, 0, 22, 10, 0, 0, 0, 22, 15, 0, 0, 0, 27, 65, 0, 0, 0, 23, 105, 0, 0, 0, 28, 127, 0, 0, 0, 28, 127, 0, 0, 0},
                {13, 14, 0, 6, 0, 13, 14, 0, 6, 2, 13, 14, 0, 6, 4, 13, 14, 0, 6, 8, 13, 14, 0, 6, 16, 13, 14, 0, 6, 20, 13, 14, 0, 6, 30, 13, 14, 0, 6, 30, 13, 14, 0, 6, 30, 13, 14, 0, 6, 30, 13, 14, 0, 6, 30},
                {6, 29, 0, 0, 0, 5, 29, 0, -4, -8, 6, 29, 0, -4, 8, 5, 29, 0, -2, -3, 6, 29, -2, -2, 3, 6, 29, -2, 0, 0, 6, 29, -2, 0, 0, 6, 29, -2, 0, 0},
                {3, 14, 0, 0, 0, 3, 14, 6, 0, 0, 5, 14, 0, -6, 0, 5, 14, 0, -4, -3, 5, 14, 0, -7, 0, 6, 14, 0, -5, 2, 6, 14, 0, -4, 4, 6, 14, 0, -4, 8, 6, 14, 0, -4, 16, 6, 14, 0, -4, 20, 6, 14, 0, -4, 30, 6, 14, 0, -4, 30, 6, 14, 0, -4, 30, 6, 14, 0, -4, 30, 6, 14, 0, -4, 30},
                {3, 18, 0, -4, 0, 3, 21, 6, -3, 0}
        };
        // Rows have different lengths, and row 3 is empty, so code that reads the first element of
        // a row must allow for length zero.
        this.enemyHitFrames = new byte[][]{{3}, {4}, {2}, new byte[0], {2}, {1}, {3, 9}, {1}, {1}, {1}, {1, 4}, {1, 3}, {1, 2, 3, 4, 5, 6, 7, 8}, {3, 7}, {3, 7}, {2}, {2, 5}, {2, 5}, {2}, {1, 4}, {2, 4}, {2}, {4, 5, 9, 10, 21, 22}};
        // Reading five bytes at a time is what keeps this data aligned: row 5 is the single record
        // 0,13,0,0,10, and an empty row holds no records.
        this.enemyFrameData = new byte[][]{
                /* 0 */ {0, 13, 0, 4, 0, 1, 13, -1, 4, 0},
                {6, 15, 0, 0, 0, 6, 15, 0, 0, 0, 6, 15, 0, 0, 0},
                {-1, 0, 0, 0, 0},
                {4, 13, 0, 6, 0, 5, 23, 0, 3, 0, 4, 13, 0, 6, 0, 5, 23, 0, 3, 0, 0, 13, 0, -4, 0, 1, 13, 0, -5, 0, 0, 13, -1, -4, 0, 1, 13, -1, -5, 0},
                {2, 14, 0, 0, 0, 3, 22, 0, 0, 0, 3, 22, 0, 0, 0, 3, 22, 0, 0, 0, 3, 22, 0, 0, 0, 3, 22, 0, 0, 0, 3, 22, 0, 0, 0},
                {0, 13, 0, 0, 10},
                {6, 15, -7, -13, 0, 6, 15, -11, -10, 0, 6, 15, -9, -3, 0, 6, 15, 0, -3, 0},
                {6, 15, 0, -2, 0, 6, 15, 0, 3, 0, 6, 15, 0, 2, 0},
                {0, 16, 0, 5, 0, 1, 17, 0, 5, 0, 2, 17, 0, 5, 0, 3, 17, -1, 5, 0},
                {7, 13, 0, 0, 0, 8, 13, 0, 0, 0, 7, 13, 0, 0, 0, 8, 13, 0, 0, 0},
                /* 10 */ {9, 15, 0, -7, -4, 9, 15, 0, -7, -8, 9, 15, 0, -7, 0, 10, 20, 0, -8, 12, -1, 20, 0, 0, 0, 10, 20, 0, 0, 0, 10, 20, 0, 0, 0, -1, 20, 0, 0, 0, 10, 20, 0, 0, 0, 10, 20, 0, 0, 0},
                {4, 16, 0, 2, 0, 5, 17, 0, 4, 0, 5, 17, -3, 6, 0, 6, 15, 0, 10, 0, 4, 16, 0, 4, 0, 3, 17, 0, -6, 0, 2, 17, 0, -6, 0, 1, 17, 0, -6, 0, 0, 16, -1, -6, 0, 3, 17, 0, -6, 0, 2, 17, 0, -6, 0, 1, 17, 0, -6, 0},
                new byte[0],
                {0, 13, 0, 0, 10},
                {9, 15, -4, -7, 0, 9, 15, -8, -7, 0, 9, 15, 0, -7, 0, 10, 20, 0, -8, 0},
                {7, 13, 0, -2, 0, 8, 13, 0, 3, 0, 7, 13, 0, 2, 0},
                {0, 14, 0, 3, 0, 1, 14, 0, 3, 0},
                {1, 13, 0, -3, 0, 2, 13, 0, 0, 0},
                {1, 13, 0, -3, 0, 2, 13, 0, 0, 0},
                {0, 14, 0, 7, 0, 1, 14, 0, 7, 0, 0, 14, 0, 7, 0, 1, 14, 0, 7, 0, 0, 14, 0, 6, 0, 1, 14, 0, 7, 0, 0, 14, 0, 6, 0, 1, 14, 0, 6, 0, 0, 14, 0, 6, 0, 1, 14, 0, 6, 0},
                /* 20 */ new byte[0],
                new byte[0],
                {1, 13, 0, -3, 0, 2, 13, 0, 0, 0},
                {1, 13, 0, -3, 0, 2, 13, 0, 0, 0},
                {0, 13, 0, 0, 0},
                {0, 13, 0, 0, 0},
                {0, 13, 0, 0, 0, 0, 13, 0, 0, 0},
                {0, 13, 0, 0, 0, 0, 13, 0, 0, 0, 0, 13, 0, 0, 0, 0, 13, 0, 0, 0, 0, 13, 0, 0, 0, 0, 13, 0, 0, 0},
                new byte[0],
                new byte[0],
                /* 30 */ {0, 13, 0, 0, 0, 0, 13, 0, 0, 0},
                {0, 13, 0, 0, 0, 0, 13, 0, 0, 0},
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                /* 40 */ {0, 9, 0, 2, 0, 1, 9, 0, 2, 0},
                {0, 9, 0, 0, 0, 0, 9, 0, 0, 0},
                {0, 9, 0, 0, 0, 0, 9, 0, 0, 0},
                {0, 9, 0, 10, 0, 1, 9, 0, 8, 0, 0, 9, 0, -8, 0, 1, 9, 0, -5, 0, 0, 9, 0, -3, 0, 1, 9, 0, -2, 0, 0, 9, 0, 0, 0, 1, 9, 0, 0, 0, 0, 9, 0, 0, 0, 1, 9, 0, 0, 0},
                new byte[0],
                {0, 9, 0, 0, 10},
                {0, 9, 0, 0, 0, 0, 9, 0, 0, 0},
                {0, 9, 0, 0, 0, 0, 9, 0, 0, 0},
                new byte[0],
                new byte[0],
                /* 50 */ new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                {0, 35, 0, 3, 0, 0, 35, 0, 0, 0, 1, 21, 0, 3, 0, 1, 21, 0, 0, 0},
                {4, 21, 0, 0, 0, 4, 21, 0, 0, 0},
                {4, 21, 0, 0, 0, 4, 21, 0, 0, 0},
                {2, 19, 0, 0, 0, 3, 54, 0, 0, 0, 0, 35, 0, -2, 0, 0, 35, 0, -1, 0, 0, 35, 0, 0, 0, 0, 35, 0, 0, 0, 0, 35, 0, 0, 0, 0, 35, 0, 0, 0, 0, 35, 0, 0, 0, 0, 35, 0, 0, 0},
                /* 60 */ new byte[0],
                {0, 13, 0, 0, 10},
                {4, 21, 0, 0, 0, 4, 21, 0, 0, 0},
                {4, 21, 0, 0, 0, 4, 21, 0, 0, 0},
                {0, 21, 0, 3, 0, 1, 21, 0, 3, 0},
                {5, 10, 0, 0, 0, 6, 10, 0, 0, 0},
                {7, 21, 0, -5, 0, 7, 21, 0, -5, -5, 7, 21, 0, -1, 0, 8, 21, 0, -3, 0, 8, 21, 0, 0, 0, 8, 21, 0, 0, 0, 8, 21, 0, 0, 0, 8, 21, 0, 0, 0, 8, 21, 0, 0, 0},
                {2, 9, 0, 0, 0, 3, 38, 0, 10, 0, 4, 12, 0, -5, 0, 0, 21, 0, -5, 0, 1, 21, 0, -5, 0, 0, 21, 0, 0, 0, 0, 21, 0, 0, 0, 0, 21, 0, 0, 0, 0, 21, 0, 0, 0, 0, 21, 0, 3, 0},
                new byte[0],
                {0, 21, 0, 0, 10},
                /* 70 */ {5, 10, 0, 0, 0, 6, 10, 0, 0, 0},
                {5, 10, 0, 0, 0, 6, 10, 0, 0, 0},
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                /* 80 */ new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                {2, 15, 0, 3, 0, 3, 15, 0, 3, 0, 4, 15, 0, 3, 0, 3, 15, 0, 3, 0},
                {7, 16, 0, 0, 0, 8, 16, 0, 0, 0},
                /* 90 */ {7, 16, 0, 0, 0, 7, 16, 0, -10, -8, 7, 16, 0, -5, 3, 9, 21, 0, -5, 5, -1, 21, 0, 0, 0, 9, 21, 0, 0, 0, -1, 21, 0, 0, 0, 9, 21, 0, 0, 0, -1, 21, 0, 0, 0, 9, 21, 0, 0, 0},
                {5, 13, 0, 0, 0, 6, 15, 0, 0, 0, 5, 13, 0, 0, 0, 6, 15, 0, 0, 0, 0, 15, 0, -4, 0, 1, 15, 0, -2, 0, 0, 15, 0, 0, 0, 1, 15, 0, 0, 0, 0, 15, 0, 0, 0, 1, 15, 0, 0, 0, 0, 15, 0, 0, 0, 1, 15, 0, 3, 0},
                new byte[0],
                {0, 12, 0, 0, 10},
                {7, 16, 0, 0, 0, 7, 16, 0, -10, -8, 7, 16, 0, -5, 3, 9, 21, 0, -5, 2},
                {7, 16, 0, 0, 0, 8, 16, 0, 0, 0},
                {0, 12, -4, 3, 0, 1, 17, -4, 3, 0, 2, 17, -2, 3, 0, 3, 9, 0, 3, 0},
                {3, 9, 0, 0, 0, 4, 9, 0, 0, 0},
                {3, 9, 0, 0, 0, 4, 9, 0, 0, 0, 3, 9, 0, 0, 0, 4, 9, 0, 0, 0, 3, 9, 0, 0, 0, 4, 9, 0, 0, 0, 3, 9, 0, 0, 0, 4, 9, 0, 0, 0},
                {0, 12, -4, 0, 0, 0, 12, -4, 8, 9, 0, 12, -4, 8, 9, 0, 12, -4, 8, 9, 0, 12, -4, 12, 9, 0, 12, -4, 16, 9, 1, 17, -4, 16, -9, 1, 17, -4, 12, -9, 1, 17, -4, 8, -9, 1, 17, -4, 8, -9, 1, 17, -4, 8, -9},
                /* 100 */ new byte[0],
                {3, 9, 0, 0, 10},
                {3, 9, 0, 0, 0, 4, 9, 0, 0, 0},
                {3, 9, 0, 0, 0, 4, 9, 0, 0, 0},
                {0, 19, 0, 0, 0, 1, 19, 0, 0, 0, 0, 19, 0, 0, 0, 1, 19, 0, 0, 0, 0, 19, 0, 0, 0, 1, 19, 0, 0, 0, 7, 19, 0, 3, 0, 7, 19, 0, 10, 0, 7, 19, 0, 16, 0},
                {1, 17, 0, -1, 0, 6, 17, -2, -3, 0, 5, 17, -5, 0, 0, 5, 17, 0, 0, 0},
                {5, 17, 0, -5, -3, 5, 18, 0, -5, -3, 5, 15, 0, -5, -3, 5, 18, 0, -2, 0, 5, 18, 0, -2, 0, 5, 15, 0, 2, -2, 6, 18, 0, -2, 0, 5, 15, 0, 2, -2, 6, 17, 0, -2, 0},
                {2, 16, 0, 0, 0, 3, 10, 0, 0, 0, 3, 10, 0, 0, 0, 4, 40, 0, 0, 0, 2, 16, 0, 0, 0, 3, 10, 0, 0, 0, 3, 10, 0, 0, 0, 4, 40, 0, 0, 0, 0, 19, 0, 0, 0, 1, 19, 0, 0, 0, 0, 19, 0, 0, 0, 1, 19, 0, 0, 0},
                new byte[0],
                {0, 19, 0, 0, 10},
                /* 110 */ {7, 16, 0, 0, 0, 7, 16, 0, -10, -8, 7, 16, 0, -5, 3, 9, 21, 0, -5, 2},
                {5, 17, 0, 0, 0, 6, 17, -2, 0, 0, 5, 17, 0, 0, 0},
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                /* 120 */ {0, 15, 0, 3, 0, 1, 12, 0, 3, 0, 2, 14, 0, 3, 0, 1, 12, 0, 3, 0},
                {3, 16, 0, 0, 0, 4, 16, 0, 0, 0, 2, 14, 0, 0, 0, 2, 14, 0, 0, 0},
                {3, 16, 0, -3, 0, 4, 16, 0, 0, 0, 5, 16, 0, 0, 0},
                {0, 15, 0, 1, 0, 1, 12, 0, 1, 0, 2, 14, 0, 1, 0, 1, 12, 0, 1, 0},
                new byte[0],
                {0, 15, 0, 0, 10},
                {3, 16, 0, 0, 0, 4, 16, 0, 0, 0},
                {3, 16, 0, 0, 0, 4, 16, 0, 0, 0},
                new byte[0],
                new byte[0],
                /* 130 */ new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                /* 140 */ new byte[0],
                new byte[0],
                new byte[0],
                new byte[0],
                {0, 17, 0, 0, 0, 1, 17, 0, 0, 0, 0, 17, 0, 0, 0, 1, 17, 0, 0, 0, 2, 17, 0, 0, 0, 2, 17, -15, 15, 0, 2, 17, -25, 9, 0, 2, 17, -15, 15, 0, 1, 17, 0, 9, 0},
                {1, 17, 0, 0, 0, 3, 17, 0, 0, 0},
                {5, 23, 0, 0, 0, 6, 21, 0, -25, -8, 6, 21, 0, -7, 5, 7, 21, 0, -7, 3, 7, 21, 0, 0, 0, 7, 21, 0, 0, 0, -1, 21, 0, 0, 0, 7, 21, 0, 0, 0},
                {1, 17, 0, 0, 0, 2, 17, 0, 0, 0, 2, 17, -10, 10, 0, 5, 17, -20, 6, 0, 5, 17, -10, 10, 0, 0, 17, 0, 3, 0},
                {3, 17, 0, 0, 0, 4, 18, 0, 0, 0, 4, 18, 0, 0, 0, 4, 18, 0, 0, 0, 5, 30, 0, 0, 0, 5, 30, 0, 0, 0, 5, 30, 0, 0, 0},
                new byte[0],
                /* 150 */ {1, 17, 0, 0, 0, 3, 17, 0, 0, 0},
                {1, 17, 0, 0, 0, 3, 17, 0, 0, 0},
                {0, 20, 0, 3, 0, 1, 20, 0, 3, 0, 0, 20, 0, 3, 0, 2, 20, 0, 3, 0},
                {8, 14, 0, 0, 0, 9, 14, 0, 0, 0},
                {10, 14, 0, -4, -8, 10, 14, 0, -14, -4, 10, 14, 0, -9, 5, 11, 14, 0, -5, 7, 11, 14, 0, 0, 0, 11, 14, 0, 0, 0, 11, 14, 0, 0, 0, 11, 14, 0, 0, 0},
                {3, 20, 0, 0, 0, 6, 33, 0, 0, 0, 7, 31, 0, 0, 0, 3, 20, 0, 0, 0, 6, 33, 0, -2, 0, 7, 31, 0, -2, 0, 1, 20, 0, -2, 0, 2, 20, 0, -2, 0, 1, 20, 0, 0, 0, 2, 20, 0, 0, 0, 1, 20, 0, 0, 0, 2, 20, 0, 0, 0},
                {3, 20, 0, 0, 0, 4, 20, 0, 0, 0, 4, 20, 0, 0, 0, 5, 20, 0, 0, 0, 5, 20, 0, -2, 0, 5, 20, 0, -2, 0},
                new byte[0],
                {8, 14, 0, 0, 0, 9, 14, 0, 0, 0},
                {8, 14, 0, 0, 0, 9, 14, 0, 0, 0},
                /* 160 */ {0, 44, 0, 3, 0, 1, 44, 0, 3, 0, 2, 44, 0, 3, 0, 2, 44, 0, 3, 0},
                {3, 37, 0, 0, 0, 4, 37, 0, 0, 0, 3, 37, 0, 0, 0, 4, 37, 0, 0, 0},
                {3, 37, 0, 0, 0, 4, 37, 0, 0, 0, 3, 37, 0, 0, 0, 4, 37, 0, 0, 0, 3, 37, 0, 0, 0, 4, 37, 0, 0, 0, 3, 37, 0, 0, 0, 4, 37, 0, 0, 0},
                {2, 33, 0, 0, 0, 2, 33, 0, 0, 0, 2, 33, 0, 0, 0, 2, 33, 0, 0, 0, 2, 33, 0, 0, 0},
                new byte[0],
                {3, 37, 0, 0, 5},
                {3, 37, 0, 0, 0, 4, 37, 0, 0, 0, 3, 37, 0, 0, 0, 4, 37, 0, 0, 0},
                {3, 37, 0, 0, 0, 4, 37, 0, 0, 0, 3, 37, 0, 0, 0, 4, 37, 0, 0, 0},
                {0, 30, 0, 3, 0, 1, 32, 0, 3, 0},
                {4, 29, 0, -9, 0, 5, 29, 0, 0, 0, 0, 33, 0, 0, 0},
                /* 170 */ {6, 25, 0, -27, -7, 6, 25, 0, -22, -6, 6, 25, 0, -17, 10, 7, 25, 0, -11, 3, 7, 25, 0, 0, 0, 7, 25, 0, 0, 0, 7, 25, 0, 0, 0},
                {2, 21, 0, 0, 0, 3, 53, 4, 0, 0, 3, 53, 4, 0, 0, 3, 53, 4, 0, 0, 3, 53, 4, 0, 0, 0, 30, 0, 1, 0, 1, 32, 0, 1, 0, 0, 30, 0, 1, 0, 1, 32, 0, 1, 0, 0, 30, 0, 1, 0, 1, 32, 0, 1, 0, 0, 30, 0, 1, 0, 1, 32, 0, 1, 0},
                new byte[0],
                new byte[0],
                {4, 29, 0, -9, 0, 5, 29, 0, 0, 0, 0, 33, 0, 0, 0},
                {4, 29, 0, -9, 0, 5, 29, 0, 0, 0, 0, 33, 0, 0, 0},
                {0, 24, 0, 0, 0, 1, 24, 0, 0, 0, 0, 24, 0, 0, 0, 1, 24, 0, 0, 0, 2, 29, 0, 8, 0, 3, 29, 0, 8, 0, 4, 29, 0, 8, 0, 4, 29, 0, 8, 0, 4, 29, 0, 8, 0, 2, 29, 0, 8, 0},
                {0, 24, 0, 0, 0, 1, 24, 0, 0, 0},
                {0, 24, 0, 0, 0, 1, 24, 0, 0, 0, 5, 25, 0, 0, 0, 5, 25, 0, 0, 0, 6, 30, 0, 0, 0, -1, 30, 0, 0, 0, 6, 30, 0, 0, 0, -1, 30, 0, 0, 0, 6, 30, 0, 0, 0, -1, 30, 0, 0, 0, 6, 30, 0, 0, 0},
                {2, 29, 0, 8, 0, 3, 29, 0, 8, 0, 4, 29, 0, 8, 0, 4, 29, 0, 8, 0, 4, 29, 0, 8, 0, 2, 29, 0, 8, 0},
                /* 180 */ new byte[0],
                new byte[0],
                {0, 24, 0, 0, 0, 1, 24, 0, 0, 0},
                {0, 24, 0, 0, 0, 1, 24, 0, 0, 0}
        };
        // Eight rows of five bytes.
        this.projectileStats = new byte[][]{{5, 19, 7, 0, 1}, {10, 22, 6, 0, 4}, {15, 22, 6, 0, 3}, {0, 60, 0, 5, 1}, {0, 60, 0, 5, 1}, {0, 60, 0, 5, 1}, {10, 60, 0, 5, 1}, {0, 60, 0, 5, 1}};
        // The first three rows hold three bytes and the last holds five, so rows cannot be read
        // with one fixed width.
        this.shotOffsets = new byte[][]{{2, 30, 13}, {2, 24, 10}, {1, 25, 16}, {10, 19, 7, 0, 1}};
        // Dialogue groups, each a flat list of short lines; empty strings appear between runs of
        // text.
        this.altDialogLines = new String[][]{{"什么人胆敢来天宫", "捣乱!", "", "这是什么!", "", "", "棉花糖!?", "", "", "你胆敢说我是棉花", "糖!", "我是无敌潇洒俊美", "知识渊博的天宫万", "事通,筋斗云大人!", "", "……好臭屁的一朵", "云.", "那好,问你个问题?", "你知道在下界桃花", "林作乱的妖怪现在", "在哪吗?", "哼哼!遇到问题想求", "我帮忙了吧!", "想知道那妖怪在哪", "可以,但是你要先把", "陈家庄郊外,通天崖", "的妖怪全部降伏,我", "才告诉你!", "", "", "好吧!", "", "", "希望你说话算话．", "", "", "我当然说话算数了!", "带上我一起走吧!", "我在天宫也待腻了,", "带上我还有个好处,", "从此以后你可以去", "你想去的地方,中途", "不需要战斗了!", "", ""}, {"其实桃花林的妖怪", "又回到原来的地方", "了.", "忙了一圈,又回到起", "点了!", ""}, {"总算结束了!", "", ""}, {"徒弟们!", "你们在此处等我,我", "去皇宫办理通关手", "续!", "", "", "救命啊!", "", "", "我怎么好象听到师", "傅呼救?", "", "不可能吧!?", "皇宫那么远……", "", "这不是幻觉!", "我也听到了!", "", "师傅的嗓子还真是", "……好!", "", "", "", "", "诸位!", "不好了!", "在皇宫中的大唐高", "僧不听劝告,非要到", "皇宫西面的地下旧", "宫降妖,结果被妖怪", "抓走了……", "", "", "这个师傅还真是…", "麻烦啊!", "", "没办法!", "还是快救师傅吧!", "", "等等!现在地下旧宫", "被妖怪用上古法宝", "封印了,必须用水帘", "珠才能打开!", "", "", "水帘珠!", "似乎花果山有,我们", "去花果山看看吧!", "那就走吧!", "", ""}, {"总算得到水帘珠了!", "", "", "现在就回女儿国救", "师傅吧!", ""}, {"这里就是可怕的地", "下宫殿吗?", ""}, {"这里的迷宫可真复", "杂呀!", "我得仔细想一下!"}, {"师傅!", "你没事吧!", "", "是徒弟们啊!", "你们总算来救我了!", "", "你们不在的时候这", "妖怪天天逼迫师傅", "和她成婚,可把师傅", "我害苦了!", "", ""}, {"徒弟们!", "离西天应该不远了,", "大家继续前进吧!", "师傅!", "我们快赶路吧!", "", "快走!快走!", "找个落脚的地方,我", "饿了!", "你这个呆子就知道", "吃!", ""}};
        // Five pairs; in four of them the second value is the first plus 200, and in the first
        // (270, 445) the gap is 175.
        this.stage1Areas = new int[][]{{270, 445}, {765, 965}, {1670, 1870}, {2550, 2750}, {2710, 2910}};
        (new int[1][])[0] = new int[]{2850, 278, 2610, 2860, 18, -1};
        int[][] pathRects = {{975, 252, 12, 50}, {983, 254, 12, 50}, {991, 256, 12, 50}, {999, 258, 12, 50},
                {1008, 259, 12, 50}, {1017, 259, 12, 50}, {1026, 260, 12, 50}, {1035, 261, 12, 50}, {1044, 261, 12, 50},
                {1053, 260, 12, 50}, {1062, 260, 12, 50}, {1071, 259, 12, 50}, {1080, 258, 12, 50}, {1089, 257, 12, 50},
                {1097, 255, 12, 50}, {1105, 253, 12, 50}};
        // Three limits per monster kind 0..22: melee gap, ranged gap, and not -1 for a melee start
        // on contact; -1 turns a check off.
        attackRanges = new int[]{
                20, 100, 1, 20, -1, 1, 20, -1, 1, -1, -1, -1, -1, -1, -1, 20, -1, 1, -1, -1, -1, 20, -1, 1,
                20, -1, 1, -1, -1, -1, -1, -1, -1, 20, -1, 1, 20, -1, -1, 20, -1, 1, -1, -1, -1, 20, -1, 1,
                -1, -1, -1, -1, -1, -1, 20, -1, -1, 20, 100, 1, 20, -1, -1, 20, -1, 1, 20, -1, 1
        };
        // Five element buttons {x, y} on screen 20, in one column on the left.
        elementButtonPositions = new int[][]{{20, 37}, {20, 63}, {20, 89}, {20, 115}, {20, 141}};
        // Map node names, nodes 0..10.
        mapNodeNames = new String[]{"陈家庄郊外", "陈家庄", "山谷", "花果山", "河边", "通天崖", "天宫", "试炼场", "女儿国", "桃花林", "地下宫殿"};
        // Hub intro band (three lines) and the rooms' wrong-way band (two lines).
        palaceBandLines = new String[][]{{"五道门各属五行,", "要按五行相生的", "顺序进门才能通过."}, {"走错路了!", "请回到入口重新选择."}};
        // Stats page: four stat buttons, then their four value boxes, as x,y pairs.
        statButtonPositions = new int[]{71, 134, 137, 134, 71, 157, 137, 157, 53, 134, 119, 134, 53, 157, 119, 157};
        // Skills page: list origin, an unused pair, the name column and three extra images.
        skillPagePositions = new int[]{18, 65, 0, 0, 91, 73, 141, 73, 141, 104, 141, 135};
        // Combine page: the two input slots and the output slot.
        combineSlotPositions = new int[]{26, 77, 74, 77, 122, 77};
        // Dialog 12, step 5: hero frames 8..21 as {icon image, x offset, baseline y}.
        dialogHeroFrames = new int[]{3, 14, 183, 3, 14, 183, 4, 14, 183, 4, 14, 183, 4, 14, 183, 6, 14, 183, 6, 14, 183,
                6, 14, 183, 6, 14, 183, 6, 14, 183, 6, 14, 183, 6, 14, 183, 0, 26, 183, 1, 26, 183};
        // Item names, ids 0..37, and 38 for the empty combine output.
        itemLabels = new String[]{"小生命药", "小技能药", "中生命药", "中技能药", "大生命药", "大技能药", "生命丹", "技能丹",
                "材料甲", "材料乙", "怒气丹一", "怒气丹二", "怒气丹三", "怒气丹四", "怒气丹五",
                "魔法卷一", "魔法卷二", "魔法卷三", "魔法卷四", "回城符", "双补丹", "材料丙", "材料丁",
                "复活丹", "百宝袋", "满生命药", "满技能药", "护身符", "连击符", "定怒符",
                "体质丹", "运气丹", "智力丹", "力量丹", "大生命丹", "渡河令", "云游令", "地宫钥匙", "合成品"};
        // Map node positions on the board, an x,y pair per node 0..10.
        mapNodePositions = new int[]{15, 180, 80, 180, 15, 130, 145, 180, 145, 130, 80, 130, 145, 30, 80, 30, 145, 80, 80, 80, 15, 80};
        // Shop prices of items 0..24; multiples of 50, so 80 percent still ends in 0.
        shopPrices = new int[]{50, 50, 100, 100, 150, 150, 200, 200, 50, 50, 50, 100, 150, 200, 250,
                300, 300, 300, 300, 100, 300, 100, 100, 500, 500};
        // Route dots, one row of x,y pairs per route, from its first node to its second: 0-1, 1-5,
        // 1-3, 3-4, 4-8, 8-9, 8-6, 0-2, 6-7, 9-10.
        routeDots = new int[][]{
                {72, 220, 84, 220, 96, 220}, {117, 202, 117, 192}, {137, 220, 149, 220, 161, 220},
                {182, 202, 182, 192}, {182, 152, 182, 142}, {162, 120, 150, 120, 138, 120},
                {182, 102, 182, 92}, {52, 202, 52, 192}, {162, 70, 150, 70, 138, 70}, {97, 120, 85, 120, 73, 120}
        };
        // Per node: {route, trace direction, destination} for each route slot; the first slots are
        // the ones the story offers first.
        nodeRoutes = new byte[][]{
                {0, 0, 1, 7, 0, 2}, {1, 0, 5, 0, 1, 0, 2, 0, 3}, {7, 1, 0}, {3, 0, 4, 2, 1, 1}, {4, 0, 8, 3, 1, 3},
                {1, 1, 1}, {6, 1, 8, 8, 0, 7}, {8, 1, 6}, {5, 0, 9, 6, 0, 6, 4, 1, 4}, {5, 1, 8, 9, 0, 10}, {9, 1, 9}
        };
        // {x, foot y, stage}: town 1 story villager, shop, chat villager; town 2 shop; hub doors W,
        // E, N, S and centre.
        interactionZones = new int[][]{{635, 225, 0}, {1019, 225, 0}, {1098, 225, 0}, {381, 163, 0},
                {78, 129, 10}, {258, 129, 11}, {170, 74, 12}, {170, 191, 13}, {170, 129, 14}};
        // Goal {x, y} of stages 1..16; only stage 3 uses y.
        stageGoals = new int[][]{{2990, 0}, {1190, 0}, {150, 1906}, {342, 0}, {1990, 0}, {3390, 0}, {0, 0}, {590, 0},
                {0, 0}, {1046, 0}, {1046, 0}, {1046, 0}, {1046, 0}, {1046, 0}, {3556, 0}, {2990, 0}};
        // Portrait slot per dialog page, -1 for none.
        cardPortraits = new byte[][]{
                {1, 4, 3, 4, 2, 1, 5, 3, 1, 4, 1, -1, 4}, {1, 1}, {-1}, {13}, {13, 5, 4}, {6, 5}, {13, 5}, {4, 3}, {1, 1},
                {1, 2, 4}, {6, 6, 1}, {3, 1, 2}, {-1}, {4, 1, 3}, {7, 4, 3, 7, 7, 4, 4, 7, 7, 7, 4, 5, 7, 7, 7}, {2, 1}, {1},
                {1, 1, -1, 4, 3, 5, 2, -1, 11, 11, 11, 3, 4, 11, 11, 4, 5}, {2, 1}, {-1}, {-1}, {4, 1, 1, 1}, {1, 4, 3, 4}
        };
        // Page count per dialog 0..22.
        dialogPageCounts = new int[]{13, 2, 1, 1, 3, 2, 2, 2, 2, 3, 3, 3, 8, 3, 15, 2, 1, 17, 2, 3, 1, 4, 4};
        // Dialog text, three lines per page, for dialogs 0..13; row 2 is the shop card.
        cardTexts = new String[][]{
                {"走了一天的路,", "大家在这里歇", "一会儿吧.", "这里就是书里的", "世界啊!", "", "你在那儿嘀咕", "什么呢?", "",
                        "没,没什么!", "", "", "师傅,先喝口水", "吧.", "", "好.", "", "", "肚子好饿啊……", "", "",
                        "刚吃过饭,", "怎么又饿了?", "", "这一带常有妖怪", "出没,大家要", "小心.", "有我在,", "师傅放心吧!", "",
                        "我到前面去看看.", "", "", "前面有妖怪!", "快去保护师傅!", ""},
                {"妖怪都赶跑了.", "", "", "师傅他们去了前面", "的村子,我也过去", "吧."},
                {"欢迎!买还是卖?", "", "", "这件东西已经带满", "了,不能再买.", "", "钱不够啊!", "", "",
                        "买好了,谢谢!", "", "", "这件东西不能", "在这里买卖.", "", "卖掉了,收好钱.", "", "",
                        "", "", "", "这件东西不能卖.", "", ""},
                {"村里有商店,", "可以买到药.", ""},
                {"通天崖上的妖怪", "常来村里捣乱,", "请帮帮我们!", "交给我吧!", "", "", "我们这就去", "通天崖.", ""},
                {"通天崖的妖怪被", "打跑了!", "", "回村里告诉大家", "吧.", ""},
                {"太感谢了!可是", "郊外还有一个", "大妖怪……", "我们再去郊外", "看看!", ""},
                {"郊外的大妖怪也", "被打败了!", "", "回村子找师傅吧.", "", ""},
                {"村里的妖怪都除掉", "了,辛苦大家了.", "", "我们继续往西走", "吧.", ""},
                {"刚才好大的地震!", "", "", "石头不再落下来了,", "大家没事吧?", "", "没事.前面的路", "能走了.", ""},
                {"多谢各位除妖!", "", "", "这块令牌送给你们,", "有了它就能渡过", "黑水河.", "过了黑水河,", "就是女儿国了.", ""},
                {"各位长老,城外的", "桃花林里有妖怪", "作乱!", "徒弟们,", "去把妖怪除掉吧.", "", "桃花林就在城外", "不远.", ""},
                {},
                {"桃花林的妖怪逃走", "了,不知躲在哪里.", "", "天上的神仙也许", "知道它的下落.", "", "那就去天宫", "问问吧!", ""}
        };
        // Effect frames per type 0..10 as {effect image or -1, dx, dy}; type 8 uses only the rise.
        effectFrameData = new int[][]{
                {0, 4, 0, 1, 8, 0, 2, 12, 0}, {5, 2, 0, 6, 4, 0, 7, 6, 0}, {4, -12, -20, 3, -12, -20, 4, -12, -20},
                {10, -12, 0, 11, -12, 0, 12, -12, 0, 13, -12, 0}, {}, {}, {}, {14, -12, -10, 15, -12, -10, 16, -12, -10},
                {0, 0, 0, 0, 0, 4, 0, 0, 8, 0, 0, 12, 0, 0, 16, 0, 0, 20, 0, 0, 24, 0, 0, 28},
                {17, 0, 0, -1, 0, 0, 17, 0, 0, -1, 0, 0, 17, 0, 0, -1, 0, 0, 17, 0, 0, 17, 0, 0},
                {18, 0, 0, -1, 0, 0, 18, 0, 0, -1, 0, 0, 18, 0, 0, -1, 0, 0, 18, 0, 0, 18, 0, 0}
        };
        // Shared pool of effect slots, filled by addEffect.
        effectSlots = new Position[20];
        // Item magic frames as {image, x, dy}: items 15/16 fall in four columns and land, item 17
        // sends a wave forward, item 18 alternates two images across the screen.
        fallingMagicTable = new int[19][];
        for (int r = 0; r < 19; r++) {
            int img = r < 9 ? r % 3 : 3 + r % 2;
            int dy = r < 9 ? -200 + 25 * r : 0;
            fallingMagicTable[r] = new int[]{img, 20, dy, img, 80, dy, img, 140, dy, img, 200, dy};
        }
        waveMagicTable = new int[10][];
        for (int r = 0; r < 10; r++) {
            waveMagicTable[r] = new int[]{0, 8, 0, 1, 20 + 16 * r, 0};
        }
        alternatingMagicTable = new int[11][];
        for (int r = 0; r < 11; r++) {
            alternatingMagicTable[r] = new int[]{r % 2, 30, -10, r % 2, 110, -10, r % 2, 190, -10};
        }
        // Eighteen entries, all zero at start.
        this.groundHeights = new int[18];
        // Left null here.
        this.sineTable = null;
        this.cosineTable = null;
        // Starting values for the size, limit, index and effect fields declared above.
        this.logoCenterX = 120;
        this.logoCenterY = 160;
        this.logoFrame = 0;
        this.leftFrameIndex = 0;
        this.middleFrameIndex = 1;
        this.rightFrameIndex = 2;
        this.musicPlayer = null;
        this.softKeyImages = null;
        this.effectIndex = 0;
        // Must come before getWidth and getHeight, because in MIDP the reported canvas size can
        // grow once full-screen mode is switched on.
        setFullScreenMode(true);
        this.game = game;
        // Every screen-sized buffer comes from these two values, so reading them after the mode
        // switch keeps the back buffer matching the full-screen area.
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        // All drawing goes to this mutable image through g; the visible screen is expected
        // to be painted from it.
        this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.g = this.backBuffer.getGraphics();
        // Created before loadGame and the thread start, so hideNotify always has a player to
        // release.
        this.soundPlayer = new MusicPlayer();
        // Must run before the checks below, which read saveFlag and stage as loadGame leaves
        // them.
        this.loadGame();
        // Prints the loaded flag to the console.
        System.out.println(new StringBuffer("save_flag========").append(this.saveFlag).toString());
        // A zero flag is treated as a first run: health and soundMode start at 1 and stage becomes -1.
        // With gameSpeed 1 the loop in run sleeps 200 - 60 = 140 ms.
        if (this.saveFlag == 0) {
            this.gameSpeed = 1;
            this.soundMode = 1;
            this.stage = -1;
        }
        // Runs after the first-run check, so it also catches a loaded stage of -1 with a nonzero
        // flag: saveFlag becomes 0 while the loaded health and soundMode are kept.
        if (this.stage == -1) {
            this.saveFlag = 0;
        }
        // Loads the first images into dialogImages before the thread starts.
        this.loadImages(this.dialogImages, 0, "menu", 0, 11);
        // If either image fails to load the exception is ignored, and the slot that failed, plus
        // any after it, stays null.
        try {
            this.soundPromptImages[0] = Image.createImage("/logo/s0.png");
            this.soundPromptImages[1] = Image.createImage("/logo/s1.png");
        } catch (IOException e) {
        }
        // Initial screen id, set just before the loop starts.
        this.screenId = 0;
        // Called last, so the new thread finds every field above already set.
        this.startThread();
    }

    // ===== Internal Methods =====
    private void saveSoundMode() {
        // Writes soundMode as one four-byte big-endian int and stores those bytes in the "SoundMode"
        // record store.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        RecordStore rs = null;
        try {
            dos.writeInt(this.soundMode);
            byte[] data = out.toByteArray();
            // The true argument creates the store if it does not exist yet.
            rs = RecordStore.openRecordStore("SoundMode", true);
            // Relies on the first record having id 1, which RMS gives to the first record added to
            // a new store; later saves overwrite it, so the store holds one record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            // The store is closed before the streams.
            rs.closeRecordStore();
            dos.close();
            out.close();
        } catch (Exception e) {
            // Any failure while writing, opening or storing is printed and dropped; no error
            // reaches the caller. A store left open by the failure is closed.
            e.printStackTrace();
            try { rs.closeRecordStore(); } catch (Exception e2) {}
        }
    }

    private void startThread() {
        // The null check makes repeat calls do nothing, so at most one loop thread is created from
        // here.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    // ===== Canvas Lifecycle =====
    protected final void showNotify() {}

    /**
     * Called when the canvas leaves the display.
     */
    protected final void hideNotify() {
        // On screen 98 the music is stopped before the sound player is released.
        if (this.screenId == 98) {
            this.stopMusic();
        }
        // Runs on every hide, whatever the screen.
        this.soundPlayer.release();
        // Screen 8 draws one more frame, records 8 in pauseReturnScreen and moves to screen 9.
        if (this.screenId == 8) {
            this.renderFrame();
            this.pauseReturnScreen = this.screenId;
            this.screenId = 9;
        }
        // Set on every hide, whatever screenId was.
        this.awaitingResume = true;
    }

    // ===== Thread Run =====
    public final void run() {
        // The frame counter starts at zero on every run.
        this.animFrame = 0;
        // Each pass requests a repaint, then sleeps, so screen updates happen once per delay.
        while (!this.exitRequested) {
            this.repaint();
            // The delay is worked out in int and then widened: gameSpeed 1 gives 140 ms and 2
            // gives 80 ms.
            long sleepTime = 200 - this.gameSpeed * 60;
            try {
                // Screen 98 overrides the health-based delay with a fixed 100 ms.
                if (this.screenId == 98) {
                    sleepTime = 100L;
                }
                // An exception from sleeping jumps to the outer catch, which starts the next pass
                // without reaching the platform request.
                Thread.sleep(sleepTime);
                // While linkOpened is true the loop goes straight to the next pass, so the code
                // below runs at most once.
                if (this.linkOpened) {
                    continue;
                }
                try {
                    // A failing request is ignored; linkOpened is set either way, and the break
                    // below ends the loop.
                    this.game.platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
                } catch (Exception e) {}
                this.linkOpened = true;
            } catch (Exception e2) {
                // Keeps the loop running after an exception in this block; the break after it is
                // reached only when the platform request path finishes.
                continue;
            }
            // After the link has been opened the game shuts down
            break;
        }
        // Runs after the loop ends; the references below are then nulled so the images, maps and
        // pools can be collected.
        this.freeStageResources();
        this.dialogImages = null;
        this.monsterFrames = null;
        this.boardImages = null;
        this.backBuffer = null;
        this.projectileFrames = null;
        this.soundPromptImages = null;
        this.thirdDigitImages = null;
        this.player = null;
        this.projectiles = null;
        this.bubbleImages = null;
        this.monsters = null;
        this.elementImages = null;
        this.endImages = null;
        this.effectImages = null;
        this.firstDigitImages = null;
        this.secondDigitImages = null;
        this.hudImages = null;
        this.heroImages = null;
        this.loadingImages = null;
        this.popupImages = null;
        this.skillImages = null;
        this.itemImages = null;
        this.attriIconImages = null;
        this.levelUpImages = null;
        this.backgroundImages = null;
        this.itemPackImages = null;
        this.monsterSpawns = null;
        this.walls = null;
        this.areaBounds = null;
        this.stageItems = null;
        this.sparkImages = null;
        this.platforms = null;
        // Asks for a collection after all references are cleared.
        System.gc();
        // Tells the MIDlet it is destroyed, which ends the application once the thread returns.
        this.game.notifyDestroyed();
    }

    /*
     * Handles key input for a phone game canvas, driven by one keyPressed switch on screenId that
     * advances a screen-state machine. Each branch moves cursor fields such as subState, pageIndex or
     * selectedRoute, chooses the next screenId, and loads or clears the image arrays that the next screen
     * needs. While awaitingResume is set, every key except -5 is ignored. Many fields are reused across
     * screens (subState, pageIndex, animFrame, savedValues), so a value left by one screen is the
     * starting value for the next. Screen changes that need resources call loadImages first and then
     * set screenId, or set screenId and load right after.
     */
    /**
     * All screen, menu, shop and dialog state lives in instance fields, so moving between screens only
     * means reassigning screenId and the cursor fields that the target screen reads.
     */
    /**
     * Records the key first (keyState, keyCode) so the branches below, and handleKeys or
     * handleStatusMenuKey, read it from fields rather than the parameter.
     */
	public final void keyPressed(int pressedKey) {
		keyState = 1;
		keyCode = pressedKey;
		if (awaitingResume) {
			// 暂停中只响应确定键
			if (keyCode == -5) {
				repaint(0, 0, screenWidth, screenHeight);
				serviceRepaints();
				// Music resumes only when sound is on and the screen is not 0, 9 or 98.
				if (screenId != 0 && screenId != 9 && screenId != 98 && soundMode == 1) {
					System.out.println("---------------开始播放声音----------------------");
					soundPlayer.load();
					soundPlayer.play(true);
				}
				// Zeroed so the press that ended the pause is not also treated as input.
				keyCode = 0;
				awaitingResume = false;
			}
		} else if (keyCode != 0) {
			switch (screenId) {
			// Both soft keys go to screen 98 and drop soundPromptImages; only the -6 path, which turns
			// sound on, also calls createMusicPlayer.
			case 0:
				switch (keyCode) {
				case -6: // 左软按键，开启声音
					soundMode = 1;
					screenId = 98;
					soundPromptImages = null;
					loadOpeningImages();
					createMusicPlayer();
					break;
				case -7: // 右软按键，关闭声音
					soundMode = 0;
					screenId = 98;
					soundPromptImages = null;
					loadOpeningImages();
					break;
				}
				break;
			case 1:
				if (keyCode == -5) {
					// The menu cursor starts on entry 0 when stage is -1 and on entry 1 otherwise;
					// buyResult mirrors the chosen entry.
					if (stage == -1) {
						subState = 0;
					} else {
						subState = 1;
					}
					screenId = 2;
					animating = false;
					animFrame = 0;
					buyResult = subState;
				}
				break;
			case 2:
				switch (keyCode) {
				case -2:
				case 56:
					if (!confirmingOverwrite) {
						// Wraps over entries 0..6, and when stage is -1 entry 1 is skipped.
						// Example: going forward from 0 gives 1, which is bumped to 2; going back
						// from 2 gives 1, which drops to 0.
						subState = (byte) (subState >= 6 ? 0 : subState + 1);
						if (stage == -1) {
							if (subState == 1) {
								subState++;
							}
						}
						animating = true;
						animTick = 0;
					}
					return;
				case -1:
				case 50:
					if (!confirmingOverwrite) {
						subState = (byte) (subState <= 0 ? 6 : subState - 1);
						if (stage == -1) {
							if (subState == 1) {
								subState--;
							}
						}
						animating = true;
						animTick = 0;
					}
					return;
				case -7:
					if (confirmingOverwrite) {
						confirmingOverwrite = false;
					}
					return;
				case -6:
				case -5:
				case 53:
					// When stage is not -1, the first confirm on entry 0 only arms confirmingOverwrite and
					// returns. The second press clears it and falls through to start; with stage -1
					// entry 0 starts at once.
					if (confirmingOverwrite) {
						confirmingOverwrite = false;
					} else if (stage != -1 && subState == 0) {
						// 已有存档时开始新游戏需先确认
						confirmingOverwrite = true;
						return;
					}
					buyResult = subState;
					animating = false;
					drawState();
					switch (subState) {
					case 0:
						clearImages(dialogImages, 0, dialogImages.length - 1);
						screenId = 19;
						// Loads 24 attri images and 20 d images. d 0-9 fill the left set and 10-19
						// the right set; attri 0-6 become attribute icons and 7-11 fill
						// elementImages 1-5 (i - 6), leaving slot 0 untouched.
						loadImages(dialogImages, 0, "attri", 0, 23);
						Image[] tempImgs = new Image[20];
						loadImages(tempImgs, 0, "d", 0, 19);
						for (int i = 0; i < 10; i++) {
							firstDigitImages[i] = tempImgs[i];
							secondDigitImages[i] = tempImgs[i + 10];
						}
						for (int i = 0; i <= 6; i++) {
							attriIconImages[i] = dialogImages[i];
						}

						for (int i = 7; i <= 11; i++) {
							elementImages[i - 6] = dialogImages[i];
						}

						animFrame = 0;
						newGameCursor = 0;
						// Twenty points to spend, with all four stats starting at 10; screen 19
						// only accepts once statPoints is back to 0.
						player.statPoints = 20;
						inventory[0] = inventory[1] = inventory[2] = inventory[3] = 10;
						break;
					case 1:
						clearImages(dialogImages, 0, dialogImages.length - 1);// 清空dialogImages[]图片资源
						// cardCount and gameSpeed are copied out before loadGame and written
						// back after, so whatever loadGame sets in those two fields is undone.
						savedValues[0] = cardCount;
						savedValues[1] = gameSpeed;
						loadGame();
						cardCount = (byte) savedValues[0];
						gameSpeed = (byte) savedValues[1];

						screenId = 21;
						loadingProgress = 0;
						// Picks the loading picture from stage, the reverse of the map-screen
						// mapping: 1..6 give stage - 1, 7 and 8 keep their value, 9 gives 10, 15
						// gives 6, 16 gives 9. Example: stage 4 loads loading1 picture 3.
						byte index = -1;
						if (stage <= 6) {
							index = (byte) (stage - 1);
						} else {
							if (stage <= 8) {
								index = stage;
							} else if (stage == 9) {
								index = 10;
							} else if (stage == 15) {
								index = 6;
							} else if (stage == 16) {
								index = 9;
							}
						}
						if (index != -1) {
							loadingImages = new Image[1];
							loadImages(loadingImages, 0, "loading1", index, index);
						} else {
							loadingImages = null;
						}
						break;
					case 2:
						linkOpened = false;
						break;
					case 3:
						settingsReturnScreen = 2;
						screenId = 4;
						if (popupImages[17] == null) {
							loadImages(popupImages, 0, "popup", 0, 15);
						}
						pageIndex = 0;
						break;
					case 4:
						if (popupImages[17] == null) {
							loadImages(popupImages, 0, "popup", 0, 15);
						}
						// The effect image goes into slot 16, after popup 0-15.
						loadImages(popupImages, 16, "effect", 25, 25);
						// helpReturnScreen, like returnScreen and settingsReturnScreen below, tells the popup screen
						// where -5 or -7 goes back to, here the main menu.
						helpReturnScreen = 2;
						screenId = 3;
						pageIndex = 0;
						break;
					case 5:
						if (popupImages[17] == null) {
							loadImages(popupImages, 0, "popup", 0, 15);
						}
						returnScreen = 2;
						screenId = 5;
						pageIndex = 0;
						break;
					case 6:
						settingsReturnScreen = 2;
						loadLogoImages();
						screenId = 6;
						break;
					}
					return;
				}
				break;
			case 3:
				switch (keyCode) {
				case -5:
				case -7:
					// Leaving resets pageIndex so the next visit opens on page 0; both key pairs
					// move through pages clamped to 0..7.
					screenId = helpReturnScreen;
					pageIndex = 0;
					return;
				case -4: // 右
				case 54:
					pageIndex++;
					if (pageIndex > 7) {
						pageIndex = 7;
					}
					return;
				case -3: // 左
				case 52:
					pageIndex--;
					if (pageIndex < 0) {
						pageIndex = 0;
						return;
					}
					return;
				case -2: // 上
				case 56:
					pageIndex++;
					if (pageIndex > 7) {
						pageIndex = 7;
					}
					return;
				case -1: // 下
				case 50:
					pageIndex--;
					if (pageIndex < 0) {
						pageIndex = 0;
						return;
					}
					return;
				}
				return;

			case 4:
				switch (keyCode) {
				case -5:
				case -7:
					// settingsReturnScreen is 2 when entered from the main menu and 13 when entered from the
					// pause menu.
					screenId = settingsReturnScreen;
					startThread();
					return;
				case -4: // 右
				case 54:
					// Row 0 toggles sound, and with only two values left and right behave the
					// same; row 1 cycles gameSpeed through 0..2.
					if (pageIndex == 0) {
						soundMode++;
						if (soundMode > 1) {
							soundMode = 0;
						}
						if (soundMode == 0) {
							soundPlayer.release();
						} else {
							soundPlayer.load();
							soundPlayer.play(true);
						}

					} else {
						gameSpeed++;
						if (gameSpeed > 2) {
							gameSpeed = 0;
						}
					}
					return;
				case -3: // 左
				case 52:
					if (pageIndex == 0) {
						soundMode--;
						if (soundMode < 0) {
							soundMode = 1;
						}
						if (soundMode == 0) {
							soundPlayer.release();
						} else {
							soundPlayer.load();
							soundPlayer.play(true);
						}
					} else {
						gameSpeed--;
						if (gameSpeed < 0) {
							gameSpeed = 2;
						}
					}
					return;
				case -2: // 上
				case -1: // 下
				case 50:
				case 56:
					if (pageIndex == 0) {
						pageIndex = 1;
					} else {
						pageIndex = 0;
					}
					return;
				}
				return;

			case 5:
				switch (keyCode) {
				case -5:
				case -7:
					screenId = returnScreen;
					creditsPage = 0;
					return;
				case -4: // 右
				case 54:
				case -2:
				case 56:
					// Cycles 0..3 in both directions; leaving resets it to 0.
					creditsPage++;
					if (creditsPage > 3) {
						creditsPage = 0;
					}
					return;
				case -3: // 左
				case 52:
				case -1:
				case 50:
					creditsPage--;
					if (creditsPage < 0) {
						creditsPage = 3;
					}
					return;
				}
				return;
			case 6:
				switch (keyCode) {
				case -7:
					screenId = settingsReturnScreen;
					return;
				case -6:
					// Exit is flagged and progress is saved in the same press.
					exitRequested = true;
					saveGame();
					return;
				}
				return;
			case 7:
				// mapNode holds the current map number here. Left or right switches to slot
				// picking; other keys only act once player.storyStep reaches 12, where confirm opens
				// the loading screen for this map.
				if (mapMode == 0) {// 关卡
					if ((keyCode != -3 && keyCode != -4) && keyCode != 52 && keyCode != 54) {
						if (player.storyStep >= 12) {
							if (keyCode == -5 || keyCode == 53) {
								loadingImages = new Image[1];
								loadImages(loadingImages, 0, "loading1", mapNode, mapNode);
								screenId = 21;
								loadingProgress = 0;
								// Maps the map number back to a stage: 7 and 8 keep their value, 10
								// gives 9, 6 gives 15, 9 gives 16, and any other gives mapNode +
								// 1. Example: map 2 gives stage 3.
								if (mapNode == 7 || mapNode == 8) {
									stage = (byte) mapNode;
								} else if (mapNode == 10) {
									stage = 9;
								} else if (mapNode == 6) {
									stage = 15;
								} else if (mapNode == 9) {
									stage = 16;
								} else {
									stage = (byte) (mapNode + 1);
								}
								boardImages = null;
								return;
							}
							break;
						}
					} else {
						// There is no return here, so the same left or right press also runs the
						// slot block below. Example with 3 slots: the right key sets selectedRoute 0,
						// then wraps it to 2.
						mapMode = 1;
						selectedRoute = 0;
						animFrame = 0;
					}
				}
				if (mapMode == 1) {
					// Slot count, limited by progress on maps 1, 5 and 9. Example: map 1 with
					// player.storyStep 5 shows 2 slots; with player.storyStep 8 or more it shows the full
					// count.
					byte routeCount = (byte) (nodeRoutes[mapNode].length / 3);// 改变关卡序号
					if (mapNode == 1) {
						if (player.storyStep == -1) {
							routeCount = 1;
						} else if (player.storyStep < 6) {
							routeCount = 2;
						} else if (player.storyStep < 8) {
							routeCount = 3;
						}
					}

					if (mapNode == 5 && player.storyStep < 11) {
						routeCount = 1;
					}
					if (mapNode == 9 && player.storyStep < 21) {
						routeCount = 1;
					}

					switch (keyCode) {
					case -7:
						mapMode = 0;
						break;
					case -5:
					case -6:
					case 53:
						if (selectedRoute != -1) {
							mapMode = 2;
							// The slot's third byte becomes both subState and the new map number.
							subState = nodeRoutes[mapNode][selectedRoute * 3 + 2];
							mapNode = subState;
						}
						break;
					case -4: // 右
					case 54:
						// The right pair moves toward lower indices and the left pair toward
						// higher ones, each wrapping at the ends.
						if (selectedRoute <= 0) {
							selectedRoute = (byte) (routeCount - 1);
						} else {
							selectedRoute--;
						}
						break;
					case -3: // 左
					case 52:
						if (selectedRoute >= routeCount - 1) {
							selectedRoute = 0;
						} else {
							selectedRoute++;
						}
						break;
					}
					// Every key in slot mode restarts the frame counter.
					animFrame = 0;
				}
				return;

			case 8:
			case 12:
			case 30:
				handleKeys();
				break;
			case 9:
				if (keyCode == -7) {
					// pauseReturnScreen was stored when screen 9 was opened from battle screens 22-29.
					screenId = pauseReturnScreen;
					if (soundMode == 1) {
						soundPlayer.load();
						soundPlayer.play(true);
					}
				}
				break;
			case 10:
				if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
					if (canContinue) {
						// Modes 1, 5 and 6 play a one-time dialog when player.storyStep is at a given
						// value, moving player.storyStep on so it will not repeat. Otherwise they open
						// the map with subState = stage - 1.
						if (stage == 1) {
							if (player.storyStep == 0) {
								player.storyStep = 1;
								dialogId = 1;
								subState = 0;
								loadImages(dialogImages, 0, "dialog", 0, 0);
								loadImages(dialogImages, 1, "dialog", 4, 4);
								screenId = 17;
							} else {
								if (player.storyStep == 4) {
									player.storyStep = 5;
									dialogId = 7;
									subState = 0;
									loadImages(dialogImages, 0, "dialog", 0, 10);
									loadImages(dialogImages, 4, "dialog", 4, 4);
									loadImages(dialogImages, 8, "dialog", 8, 8);
									loadImages(dialogImages, 10, "dialog", 10, 10);
									loadImages(dialogImages, 11, "npc", 2, 5);
									screenId = 17;
								} else {
									subState = (byte) (stage - 1);
									screenId = 7;
									animTick = 0;
									mapMode = 0;
									// Map screens always build a 13-slot board: bg0 0-11 plus
									// popup 7 in slot 12.
									boardImages = new Image[13];
									loadImages(boardImages, 0, "bg0", 0, 11);
									loadImages(boardImages, 12, "popup", 7, 7);
								}
							}
						} else if (stage == 2 || stage == 3) {
							subState = (byte) (stage - 1);
							mapNode = subState;
							screenId = 7;
							mapMode = 0;
							animTick = 0;
							boardImages = new Image[13];
							loadImages(boardImages, 0, "bg0", 0, 11);
							loadImages(boardImages, 12, "popup", 7, 7);

						} else if (stage == 4 || stage == 7 || stage == 8 || stage == 9 || stage == 17) {
							// 7 and 8 keep their value, 4 gives 3, 9 gives 10 and 17 gives 6; the
							// result is also the map number.
							subState = stage;
							if (stage == 4) {
								subState = 3;
							} else if (stage == 9) {
								subState = 10;
							} else if (stage == 17) {
								subState = 6;
							}
							mapNode = subState;
							screenId = 7;
							mapMode = 0;
							animTick = 0;
							boardImages = new Image[13];
							loadImages(boardImages, 0, "bg0", 0, 11);
							loadImages(boardImages, 12, "popup", 7, 7);
						} else {
							if (stage == 5) {
								if (player.storyStep == 7) {
									player.storyStep = 8;
									dialogId = 10;
									subState = 0;
									// saveBuffer also holds the shop counts, so this grants one of
									// item 35, which the shop will not take back because the index
									// is 25 or above.
									player.itemCounts[35] = 1;
									loadImages(dialogImages, 0, "dialog", 0, 10);
									loadImages(dialogImages, 11, "npc", 0, 5);
									screenId = 17;
								} else {
									subState = (byte) (stage - 1);
									screenId = 7;
									mapMode = 0;
									animTick = 0;
									boardImages = new Image[13];
									loadImages(boardImages, 0, "bg0", 0, 11);
									loadImages(boardImages, 12, "popup", 7, 7);

								}

							} else {
								if (stage == 6) {
									if (player.storyStep == 2) {
										player.storyStep = 3;
										dialogId = 5;
										subState = 0;
										screenId = 17;
										loadImages(dialogImages, 0, "dialog", 0,
												0);
										loadImages(dialogImages, 5, "dialog", 4,
												5);
										loadImages(dialogImages, 9, "dialog", 8,
												8);
										loadImages(dialogImages, 10, "npc", 2,
												3);
									} else {
										subState = (byte) (stage - 1);
										screenId = 7;
										animTick = 0;
										mapMode = 0;
										boardImages = new Image[13];
										loadImages(boardImages, 0, "bg0", 0, 11);
										loadImages(boardImages, 12, "popup", 7, 7);
									}
								} else if (stage == 10 || stage == 11 || stage == 14
										|| stage == 13) {
									// These modes are folded into stage 9 and go straight to screen
									// 8 with loadStage, after freeStageResources.
									stage = 9;
									screenId = 8;
									freeStageResources();
									loadStage();
								} else if (stage == 12) {
									loadImages(dialogImages, 0, "dialog", 0, 5);
									loadImages(dialogImages, 6, "npc", 0, 8);
									screenId = 17;
									// subState -1 holds dialog 21 on its first state, because
									// confirm does not advance it while subState is -1.
									subState = -1;
									sequenceFrame = 0;
									dialogId = 21;
								} else if (stage == 15) {
									subState = 6;
									mapNode = 6;
									screenId = 7;
									animTick = 0;
									mapMode = 0;
									boardImages = new Image[13];
									loadImages(boardImages, 0, "bg0", 0, 11);
									loadImages(boardImages, 12, "popup", 7, 7);

								} else if (stage == 16) {
									subState = 9;
									mapNode = subState;
									screenId = 7;
									mapMode = 0;
									animTick = 0;
									boardImages = new Image[13];
									loadImages(boardImages, 0, "bg0", 0, 11);
									loadImages(boardImages, 12, "popup", 7, 7);
								}
							}
						}
						canContinue = true;
					} else {
						// 不能继续时回到主菜单
						freeStageResources();
						loadImages(dialogImages, 0, "menu", 0, 12);
						screenId = 2;
						subState = 1;
						animFrame = 0;
						buyResult = subState;
					}
				}
				break;
			case 11:
				// Advances only once subState is already positive, so a press at 0 does nothing.
				if (subState > 0) {
					subState++;
				}
				break;
			case 13:
				switch (keyCode) {
				case -7:
					// Resuming with stage 9 restores subState and animFrame from savedSubState and
					// savedAnimFrame.
					if (stage == 9) {
						subState = savedSubState;
						animFrame = savedAnimFrame;
					}
					screenId = pauseMenuReturnScreen;
					clearImages(popupImages, 0, popupImages.length - 1);
					break;
				case -6:
				case -5:
				case 53:
					if (subState == 0) {
						if (stage == 9) {
							subState = savedSubState;
							animFrame = savedAnimFrame;
						}
						screenId = pauseMenuReturnScreen;
						clearImages(popupImages, 0, popupImages.length - 1);
					} else if (subState == 1) {
						if (popupImages[17] == null) {
							loadImages(popupImages, 0, "popup", 0, 15);
						}
						loadImages(popupImages, 16, "effect", 25, 25);
						helpReturnScreen = 13;
						screenId = 3;
						pageIndex = 0;
					} else if (subState == 2) {
						// Popup 0-7 were loaded on entering screen 13, so only 8-15 are added for
						// settings.
						settingsReturnScreen = 13;
						screenId = 4;
						loadImages(popupImages, 8, "popup", 8, 15);
						pageIndex = 0;
						savedValues[0] = soundMode;
						savedValues[1] = gameSpeed;
					} else if (subState == 3) {
						settingsReturnScreen = 13;
						screenId = 99;
					}
					break;
				case -2:
				case 56:
					// Pause entries 0..3 wrap in both directions.
					subState = (byte) (subState >= 3 ? 0 : subState + 1);
					break;
				case -1:
				case 50:
					subState = (byte) (subState <= 0 ? 3 : subState - 1);
					break;
				}
				break;
			case 14:
				handleStatusMenuKey();
				break;
			case 15:
				// Only key 35 starts. It resets progress: level 1, money 500 (the shop spends
				// this as money), storyStep -1, an all-zero itemCounts, and loading picture 0.
				if (keyCode == 35) {
					player.level = 1;
					player.money = 500;
					player.experience = 0;
					player.storyStep = -1;
					stage = 1;
					for (int i = 0; i < player.itemCounts.length; i++) {
						player.itemCounts[i] = 0;
					}

					loadingImages = new Image[1];
					loadImages(loadingImages, 0, "loading1", 0, 0);
					screenId = 21;
					loadingProgress = 0;
					return;
				}
				break;
			case 17:
				if (dialogId < 0) {
					// Of the negative dialog ids, only -9 reacts to confirm: it drops the dialog
					// images and returns to screen 8.
					if (dialogId == -9 && (keyCode == -5 || keyCode == 53 || keyCode == -6)) {
						clearImages(dialogImages, 0, dialogImages.length - 1);
						screenId = 8;
						player.storyStep = -7;
						bounceTicks = 10;
						subState = 0;
						animFrame = 0;
					}
				} else {
					if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
						if (subState < dialogPageCounts[dialogId] - 1) {
							// Some dialogs hold on certain pages: dialog 0 stops at page 11 and
							// resets animFrame on page 10, and dialog 17 holds at pages 2 and 7.
							if (dialogId == 0) {
								if (subState == 10) {
									animFrame = 0;
								}
								if (subState != 11) {
									subState++;
								}
							} else {
								if (dialogId == 12) {
									// Dialog 12 advances only from pages 0, 1, 3, 4, 6 and 7. On
									// page 5 each press cycles animFrame through 0..21, including
									// the press that reached page 5 from 4.
									if (subState == 0 || subState == 1 || subState == 3 || subState == 4
											|| subState == 6 || subState == 7) {
										subState++;
									}
									if (subState == 5) {
										if (animFrame < 21) {
											animFrame++;
										} else {
											animFrame = 0;
										}
									}
								} else {
									if (dialogId == 17) {
										if (subState == 0 || subState == 6) {
											animFrame = 0;
										}
										if (subState != 2 && subState != 7) {
											subState++;
										}
									} else {
										if (dialogId == 19) {
											subState++;
											if (subState == 1) {
												animTick = 0;
											} else if (subState == 2 && player.storyStep == 21) {
												player.storyStep = 22;
											}
										} else if (dialogId != 21 || subState != -1) {
											subState++;
										}
									}
								}
							}
						} else {
							clearImages(dialogImages, 0, dialogImages.length - 1);
							if (dialogId == 0 || dialogId == 3 || dialogId == 4 || dialogId == 6 || dialogId == 8
									|| dialogId == 9 || dialogId == 14 || dialogId == 15 || dialogId == 16
									|| dialogId == 18 || dialogId == 19) {
								// Dialog 9 sets player.storyStep 7, the value that makes stage 5 on
								// screen 10 open dialog 10.
								if (dialogId == 9) {
									player.storyStep = 7;
								}
								screenId = 8;
								subState = 0;
								animFrame = 0;
							} else {
								// Dialog 13 goes to the map only when player.storyStep is 11; otherwise
								// the branches below do not match either, and the dialog only
								// clears its images and saves.
								if (dialogId == 1 || dialogId == 5 || dialogId == 7 || dialogId == 10 || dialogId == 11
										|| dialogId == 12 || (dialogId == 13 && player.storyStep == 11) || dialogId == 17) {

									// Map number on close: dialog 11 uses stage, 12 uses 9, 13 and
									// 17 use 8, and the rest use stage - 1.
									if (dialogId == 11) {
										subState = stage;
									} else {
										if (dialogId == 12) {
											subState = 9;
										} else {
											if (dialogId == 13 || dialogId == 17) {
												subState = 8;
											} else {
												subState = (byte) (stage - 1);
											}
										}
									}
									screenId = 7;
									animTick = 0;
									mapMode = 0;
									mapNode = subState;
									boardImages = new Image[13];
									loadImages(boardImages, 0, "bg0", 0, 11);
									loadImages(boardImages, 12, "popup", 7, 7);

								} else if (dialogId == 21) {
									// Dialog 21 chains straight into dialog 22 in a new scene with
									// stage 16.
									fillRectColor(0, 0, 0, screenWidth, screenHeight);
									freeStageResources();
									stage = 16;
									screenId = 17;
									dialogId = 22;
									initMonsters();
									loadImages(backgroundImages, 0, "bg7", 0, 6);
									loadImages(backgroundImages, 14, "bg7", 14, 15);
									loadImages(backgroundImages, 20, "bg7", 20, 24);
									Image[] tileSet = new Image[15];
									// bg1 tiles 2-14 are loaded into tileSet and copied into
									// background slots 25-35 in a fixed order; tileSet 0, 1, 4 and
									// 8 are not used.
									loadImages(tileSet, 2, "bg1", 2, 14);
									backgroundImages[25] = tileSet[7];
									backgroundImages[26] = tileSet[2];
									backgroundImages[27] = tileSet[3];
									backgroundImages[28] = tileSet[5];
									backgroundImages[29] = tileSet[6];
									backgroundImages[30] = tileSet[11];
									backgroundImages[31] = tileSet[12];
									backgroundImages[32] = tileSet[9];
									backgroundImages[33] = tileSet[10];
									backgroundImages[34] = tileSet[13];
									backgroundImages[35] = tileSet[14];

									loadImages(dialogImages, 0, "dialog", 0, 10);
									loadImages(dialogImages, 11, "npc", 0, 5);
									player.posX = 1200;
									// The camera starts 40 left of the posX value, so 1160.
									cameraX = player.posX - 40;
									subState = 0;
									animTick = 0;
									// The room's own opening wipe used the counter up; dialog 22 opens with its own.
									wipeCountdown = 15;
								} else {
									if (dialogId == 22) {
										// Closing dialog 22 resets the state and shows end images
										// 2-3 on screen 11.
										resetStageState();
										screenId = 11;
										freeStageResources();
										loadImages(dialogImages, 0, "end", 2, 3);
										animFrame = 0;
									}
								}
							}
							// Every dialog that reaches its last page saves, whichever branch ran
							// above.
							saveGame();
						}
					}
				}
				break;
			case 18:
				// buyResult -1 means the two-way choice (subState 0 or 1). Confirm stores that
				// choice in buyResult, with 0 buying and anything else selling, and opens the grid
				// with the cursor on 0.
				if (buyResult == -1) {
					switch (keyCode) {
					case -5:
					case -6:
					case 53:// 小键盘中键
						loadImages(popupImages, 0, "popup", 0, 4);
						loadImages(itemPackImages, 23, "item", 23, 28);
						loadImages(itemPackImages, 34, "item", 34, 35);
						buyResult = subState;
						shopMessage = 0;
						subState = 2;

						pageIndex = 0;
						firstVisibleRow = 0;
						itemPopupTimer = 8;
						return;
					case -4: // 向右
					case -3: // 向左
					case 52:
					case 54:
						if (subState == 0) {
							subState = 1;
							return;
						} else {
							subState = 0;
							return;
						}
					case -7:
						screenId = 8;
						clearImages(itemPackImages, 0, itemPackImages.length - 1);
						clearImages(popupImages, 0, popupImages.length - 1);
						clearImages(dialogImages, 0, dialogImages.length - 1);
					}
				} else {
					switch (keyCode) {
					case -5:
					case -6:
					case 53:
						// While a message shows, confirm only dismisses it.
						if (shopMessage != 0) {
							shopMessage = 0;
							return;
						} else if (buyResult == 0) {
							// Checks run in order: cap of 99, index 25 or above, price above
							// money. Example: price 100 with money 500 leaves 400 and raises
							// the count by one.
							if (player.itemCounts[pageIndex] == 99) {
								// cant buy more
								shopMessage = 1;
								return;
							} else if (pageIndex >= 25) {
								// bad buy
								shopMessage = 4;
								return;
							} else if (shopPrices[pageIndex] > player.money) {
								// cant afford
								shopMessage = 2;
								return;
							} else {
								// buy
								player.money -= shopPrices[pageIndex];
								player.itemCounts[pageIndex]++;
								shopMessage = 3;
								return;
							}
						} else if (player.itemCounts[pageIndex] == 0) {
							// never bought
							shopMessage = 4;
							return;
						} else if (pageIndex >= 25) {
							// cant return it
							shopMessage = 7;
							return;
						} else if (player.itemCounts[pageIndex] > 0) {
							// sell it
							shopMessage = 5;
							player.money += shopPrices[pageIndex] * 80 / 100;
							player.itemCounts[pageIndex]--;
							return;
						}
						break;
					case -7:
						// Back to the two-way choice, with the cursor on the side that was chosen.
						subState = buyResult;
						buyResult = -1;
						return;
					case -4: // 右
					case 54:
						// Grid of 5 columns holding items 0..37. This pair adds 1 up to 37, and
						// the offset then follows the row. Example: pageIndex 15 is row 3, so with
						// offset 0 the offset becomes 1.
						if (pageIndex < 37 && shopMessage == 0) {
							pageIndex++;
							itemPopupTimer = 8;
						}
						if (pageIndex / 5 - firstVisibleRow >= 3) {
							firstVisibleRow = (byte) (pageIndex / 5 - 2);
						}
						break;
					case -3://左
					case 52:
						if (pageIndex > 0 && shopMessage == 0) {
							pageIndex--;
							itemPopupTimer = 8;
						}
						if (pageIndex / 5 < firstVisibleRow) {
							firstVisibleRow = (byte) (pageIndex / 5);
						}
						break;
					case -2: // 上
					case 56:
						// Steps one row, capped at 37. Example: from 34, adding 5 gives 39, which
						// becomes 37.
						if (pageIndex < 35 && shopMessage == 0) {
							pageIndex += 5;
							itemPopupTimer = 8;
						}
						if (pageIndex > 37) {
							pageIndex = 37;
						}
						if (pageIndex / 5 - firstVisibleRow >= 3) {
							firstVisibleRow = (byte) (pageIndex / 5 - 2);
						}
						break;
					case -1: // 下
					case 50:
						// Steps back a row only from index 5 or more, so row 0 stays put; the
						// offset is still rechecked even when a message blocks the move.
						if (pageIndex > 4 && shopMessage == 0) {
							pageIndex -= 5;
							itemPopupTimer = 8;
						}
						if (pageIndex / 5 < firstVisibleRow) {
							firstVisibleRow = (byte) (pageIndex / 5);
						}
						break;
					}
				}
				return;
			case 19:
				switch (keyCode) {
				case -5:
				case -6:
				case 53:// 小键盘中键
					// Accepted only with all points spent. The four stats are copied into the
					// player fields, and the next screen starts at choice 0.
					if (player.statPoints == 0) {
						player.strength = (byte) inventory[0];
						player.constitution = (byte) inventory[1];
						player.intelligence = (byte) inventory[2];
						player.luck = (byte) inventory[3];
						screenId = 20;
						newGameCursor = 0;
						return;
					} else {
						return;
					}

				case -4: // 向右
				case 54:
					// Refunds a point only while the stat is above its base of 10; the left pair
					// spends one only while points remain.
					if (inventory[newGameCursor] > 10) {
						inventory[newGameCursor]--;
						player.statPoints++;
					}
					return;
				case -3: // 向左
				case 52:
					if (player.statPoints > 0) {
						inventory[newGameCursor]++;
						player.statPoints--;
					}
					return;
				case -2:
				case 56:
					// newGameCursor doubles as the stat row, cycling 0..3.
					if (newGameCursor >= 3) {
						newGameCursor = 0;
					} else {
						newGameCursor++;
						return;
					}
					return;
				case -1:
				case 50:
					if (newGameCursor <= 0) {
						newGameCursor = 3;
					} else {
						newGameCursor--;
					}
					return;
				case -7:
					clearImages(dialogImages, 0, dialogImages.length - 1); // 清空dialogImages[]中的图片
					// Same return path as screen 1, reloading the 13 menu images.
					loadImages(dialogImages, 0, "menu", 0, 12);

					if (stage == -1) {
						subState = 0;
					} else {
						subState = 1;
						// Backing out keeps the saved game: it replaces the points and stats set
						// up on screens 19 and 20, which an exit save would otherwise store. The
						// speed in use stays, as on Continue.
						byte speed = gameSpeed;
						loadGame();
						gameSpeed = speed;
					}
					screenId = 2;
					animating = false;
					animFrame = 0;
					buyResult = subState;
					return;
				}
				break;
			case 20:
				switch (keyCode) {
				case -7:
					clearImages(dialogImages, 0, dialogImages.length - 1);
					// Going back repeats the whole screen 19 setup, so spent points and stats
					// reset to 20 and 10.
					screenId = 19;
					loadImages(dialogImages, 0, "attri", 0, 23);
					Image[] tempImgs = new Image[20];
					loadImages(tempImgs, 0, "d", 0, 19);
					for (int i = 0; i < 10; i++) {
						firstDigitImages[i] = tempImgs[i];
						secondDigitImages[i] = tempImgs[i + 10];
					}
					for (int i = 0; i <= 6; i++) {
						attriIconImages[i] = dialogImages[i];
					}

					for (int i = 7; i <= 11; i++) {
						elementImages[i - 6] = dialogImages[i];
					}

					animFrame = 0;
					newGameCursor = 0;
					player.statPoints = 20;
					inventory[0] = inventory[1] = inventory[2] = inventory[3] = 10;
					return;
				case -6:
				case -5:
				case 53:
					clearImages(dialogImages, 0, dialogImages.length - 1);
					loadImages(dialogImages, 0, "bg1", 0, 0);
					loadImages(dialogImages, 5, "bg3", 5, 7);
					loadImages(dialogImages, 8, "bg1", 14, 14);
					loadImages(dialogImages, 9, "loading", 0, 7);
					animFrame = 0;
					// Choice to element value: 0 gives 4, 1 gives 0, 2 gives 2, 3 gives 3, 4 gives
					// 1.
					if (newGameCursor == 0) {
						player.element = 4;
					} else if (newGameCursor == 1) {
						player.element = 0;
					} else if (newGameCursor == 2) {
						player.element = 2;
					} else if (newGameCursor == 3) {
						player.element = 3;
					} else if (newGameCursor == 4) {
						player.element = 1;
					}
					screenId = 15;
					return;
				case -4: // 向右
				case -2:
				case 54:
				case 56:
					// Five choices, 0..4, wrapping in both directions.
					if (newGameCursor >= 4) {
						newGameCursor = 0;
					} else {
						newGameCursor++;
					}
					return;
				case -3: // 向左
				case -1:
				case 50:
				case 52:
					if (newGameCursor <= 0) {
						newGameCursor = 4;
					} else {
						newGameCursor--;
					}
					return;
				}
				break;

			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				if (keyCode == -7) {
					// The battle screen is remembered so screen 9 and the pause menu can return to
					// it.
					pauseReturnScreen = screenId;
					screenId = 9;
				} else if (keyCode == -6) {
					// Only popup 0-7 are loaded for the pause menu; screen 13 clears the whole
					// array when it resumes.
					loadImages(popupImages, 0, "popup", 0, 7);
					pauseMenuReturnScreen = screenId;
					screenId = 13;
					subState = 0;
					pageIndex = 0;
				}
				break;
			case 55:
				System.out.println("KeyCode===============" + keyCode);
				switch (keyCode) {
				case -7:
					screenId = settingsReturnScreen;
					return;
				case -6:
					// Same effect as main menu entry 2.
					linkOpened = false;
					return;
				}
				break;
			case 99:
				switch (keyCode) {
				case -7:
					System.out.println("22222222222222222222222222222222");
					// settingsReturnScreen is 13 here, so this goes back to the pause menu.
					screenId = settingsReturnScreen;
					break;
				case -6:
					System.out.println("111111111111111111111111111111111111111111");
					// Quits to the main menu on entry 1. canContinue false makes the next confirm
					// on screen 10 return here, and progress is saved before the menu images load.
					subState = 1;
					pageIndex = 0;
					screenId = 2;
					animFrame = 0;
					buyResult = subState;
					canContinue = false;
					freeStageResources();
					saveGame();
					clearImages(dialogImages, 0, dialogImages.length - 1);
					loadImages(dialogImages, 0, "menu", 0, 12);
					break;
				}
			}
		}
	}

    /*
     * Draws one frame of a tile-based game for a fixed-resolution phone canvas by dispatching on
     * screenId to title, help, popup, scene, shop, loading, countdown and confirmation screens. Almost
     * everything is drawn into an off-screen buffer through helper methods, and paint copies that
     * buffer to the screen at the end. Several screens also advance game state while drawing: counters
     * tick, phases toggle and screenId changes. Because of this, each paint call is also one step of
     * the game's timing, and extra repaints speed up animations and loading.
     */
    /**
     * Runs as a Runnable canvas, and paint doubles as the per-frame state machine for every screen.
     */
    /**
     * Repeat events are ignored, so holding a key acts only through its initial press state.
     */
    public final void keyRepeated(int keyCode) {}

    /**
     * Resets both the latched key code and its state on any release, whichever key it was.
     */
    public final void keyReleased(int keyCode) {
        keyState = 0;
        this.keyCode = 0;
    }

    /**
     * Must run once per frame, because several branches change timers, phases and screenId as a
     * side effect of drawing.
     */
    public final void paint(Graphics graphics) {
        // This prompt is drawn straight to the screen graphics and returns early, so the back
        // buffer keeps its previous contents.
        if (awaitingResume) {
            // 提示按确认键继续游戏
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawString("按确认键", screenWidth / 2, (screenHeight / 2) - 15, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("继续游戏", screenWidth / 2, (screenHeight / 2) + 15, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // The font is fetched and set on the buffer every frame before any branch draws text.
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(this.font);

        // Marks that screen 8 has been painted at least once.
        if (screenId == 8 && introPhase == 0) {
            introPhase = 1;
        }

        switch (screenId) {
            case 0:
                // Black full screen first; fillRectColor takes the colour before the rectangle.
                fillRectColor(0, 0, 0, screenWidth, screenHeight);
                // The title image is centred horizontally and raised 30 pixels above vertical
                // centre.
                drawImageWithMode(dialogImages[5], (screenWidth - dialogImages[5].getWidth()) / 2, ((screenHeight - dialogImages[5].getHeight()) / 2) - 30, 0);
                drawImageWithMode(soundPromptImages[0], (screenWidth - soundPromptImages[0].getWidth()) / 2, screenHeight - soundPromptImages[0].getHeight(), 0);
                // Places soundPromptImages[1] directly on top of soundPromptImages[0], which sits flush with
                // the bottom edge.
                drawImageWithMode(soundPromptImages[1], (screenWidth - soundPromptImages[1].getWidth()) / 2, (screenHeight - soundPromptImages[0].getHeight()) - soundPromptImages[1].getHeight(), 0);
                break;
            case 1:
            case 2:
            case 15:
            case 19:
            case 20:
                drawState();
                break;
            case 3:
                drawPanel(0, 0, screenWidth, screenHeight, true, true);
                setColor(0xffffff);
                // Pages 0–1 share the first heading, pages 2–5 the second and later pages the
                // third; each line is 21 pixels below the last, starting at y 70.
                if (pageIndex < 2) {
                    drawText("[ 游戏介绍 ]", (screenWidth - measureText("[ 游戏介绍 ]")) / 2, 30);
                    for (int i = 0; i < helpTexts[pageIndex].length; i++) {
                        drawString(helpTexts[pageIndex][i], 25, 70 + i * 21);
                    }
                } else if (pageIndex < 6) {
                    drawText("[ 游戏说明 ]", (screenWidth - measureText("[ 游戏说明 ]")) / 2, 30);
                    for (int i = 0; i < helpTexts[pageIndex].length; i++) {
                        drawString(helpTexts[pageIndex][i], 25, 70 + i * 21);
                    }
                } else {
                    drawText("[ 游戏操作 ]", (screenWidth - measureText("[ 游戏操作 ]")) / 2, 30);
                    for (int i = 0; i < helpTexts[pageIndex].length; i++) {
                        drawString(helpTexts[pageIndex][i], 25, 70 + i * 21);
                    }
                }

                g.setColor(0xffffff);
                // Shows a one-based page number, for example page index 2 of 8 pages as 3/8,
                // centred at the fixed x of 120.
                g.drawString(new StringBuffer("<<<  ").append(pageIndex + 1).append("/").append(helpTexts.length).append("  >>>").toString(), 120, screenHeight - this.bottomMargin, Graphics.TOP | Graphics.HCENTER);
                // Right-aligns the label so its right edge sits backMargin pixels from the screen
                // edge.
                drawOutlinedText("返回", (screenWidth - this.backMargin) - measureText("返回"), screenHeight - this.bottomMargin);
                break;
            case 4:
                // In menu mode 2 a still image is the backdrop; otherwise the live game frame and
                // HUD show behind the popup.
                if (settingsReturnScreen == 2) {
                    drawImageWithMode(dialogImages[0], 0, 0, 0);
                } else {
                    renderFrame();
                    drawHud();
                }
                drawPanel((screenWidth - 120) / 2, (screenHeight - 150) / 2, 120, 150, true, true);
                drawImageWithMode(popupImages[8], (screenWidth - popupImages[8].getWidth()) / 2, 115, 0);
                drawImageWithMode(popupImages[9], (screenWidth - popupImages[9].getWidth()) / 2, 157, 0);
                // Draws three life icons 15 pixels apart; an icon is filled when gameSpeed is
                // at least its index, so gameSpeed 1 shows two filled and one empty.
                for (int i = 0; i < 3; i++) {
                    if (soundMode == 1) {
                        drawImageWithMode(popupImages[14], (screenWidth - popupImages[14].getWidth()) / 2, 135, 0);
                    } else {
                        drawImageWithMode(popupImages[15], (screenWidth - popupImages[15].getWidth()) / 2, 135, 0);
                    }
                    if (gameSpeed >= i) {
                        drawImageWithMode(popupImages[10], 102 + i * 15, 188, 0);
                    } else {
                        drawImageWithMode(popupImages[13], 102 + i * 15, 188, 0);
                    }
                }
                if (blinkToggle == 0) {
                    blinkToggle = 1;
                } else {
                    blinkToggle = 0;
                }
                // The arrow images load only the first time this popup is shown, when slot 2 is
                // still empty.
                if (bubbleImages[2] == null) {
                    loadImages(bubbleImages, 2, "case", 2, 3);
                }
                // pageIndex 0 puts the arrows on the upper row at y 137; any other value puts them
                // on the lower row at y 189.
                if (pageIndex == 0) {
                    drawImageWithMode(bubbleImages[2], 86 - blinkToggle, 137, 0);
                    drawImageWithMode(bubbleImages[3], (screenWidth - 92) + blinkToggle, 137, 0);
                } else {
                    drawImageWithMode(bubbleImages[2], 86 - blinkToggle, 189, 0);
                    drawImageWithMode(bubbleImages[3], (screenWidth - 92) + blinkToggle, 189, 0);
                }
                drawOutlinedText("返回", (screenWidth - this.backMargin) - measureText("返回"), screenHeight - this.bottomMargin);
                break;
            case 5:
                drawHelp();
                break;
            case 6:
                // Uses fixed 240x320 coordinates rather than the measured screen size.
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawString("确认退出", 120, 150, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(softKeyImages[1], 0, 298, 0);
                g.drawImage(softKeyImages[0], 191, 298, 0);
                break;
            case 7:
                renderFrame();
                drawBoard();
                break;
            case 8:
            case 12:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                updateAndRender();
                break;
            case 9:
                // Draws a black 55x35 box centred on the screen behind the pause label.
                fillRectColor(0, (screenWidth - 55) / 2, (screenHeight - 35) / 2, 55, 35);
                setColor(0xffffff);
                drawText("暂停", (screenWidth - measureText("暂停")) / 2, screenHeight / 2 - 10);
                break;
            case 10:
                drawEndScreen();
                break;
            case 11:
                fillRectColor(0, 0, 0, screenWidth, screenHeight);
                drawImageWithMode(dialogImages[0], 0, 120, 0);
                // The image slides right 3 pixels per frame and disappears after frame 59, by
                // which point it has reached x 177.
                if (animFrame < 60) {
                    drawImageWithMode(dialogImages[1], animFrame * 3, 155, 0);
                }
                setColor(0xffffff);
                drawText("师徒四人踏上了继", (screenWidth - measureText("师徒四人踏上了继")) / 2, 190);
                drawText("续前往西天的旅程.", (screenWidth - measureText("续前往西天的旅程.")) / 2, 210);
                // After 60 frames subState becomes 1; a key then makes it 2, which ends the scene
                // early below, so 2 is not set back.
                if (animFrame > 60 && subState != 2) {
                    subState = 1;
                }
                // The scene ends once animFrame passes 70 or subState reaches 2. Menu images
                // replace the dialog set before newGame runs, and then control moves to screen 2.
                if (animFrame > 70 || subState == 2) {
                    animTick = 0;
                    clearImages(dialogImages, 0, dialogImages.length - 1);
                    loadImages(dialogImages, 0, "menu", 0, 12);
                    newGame();
                    screenId = 2;
                    subState = 0;
                    buyResult = 0;
                    // Mode -1 together with buyResult 0 marks the fresh game started from this
                    // interlude.
                    stage = -1;
                }
                animFrame++;
                break;
            case 13:
                renderFrame();
                drawMenu();
                break;
            case 14:
                renderFrame();
                drawHud();
                drawStatusMenu();
                break;
            case 17:
                renderFrame();
                drawDialogScene();
                // The stage overlay is drawn only in stage 2.
                if (stage == 2) {
                    drawStageOverlay();
                }
                // Dialog 22 adds a circular wipe centred on player.posX and player.posY,
                // converted to screen space by subtracting the camera offset.
                if (dialogId == 22) {
                    drawCircleWipe(player.posX - cameraX, player.posY - cameraY, 1);
                }
                break;
            case 18:
                renderFrame();
                drawHud();
                // Repaints the frame and HUD clipped to the bottom 20-pixel strip, then restores
                // the full clip before the overlays.
                setClipRect(0, screenHeight - 20, screenWidth, 20);
                renderFrame();
                drawHud();
                setClipRect(0, 0, screenWidth, screenHeight);
                // buyResult -1 shows a two-choice card; subState 0 highlights the left choice at x
                // 70, and any other value the right one at x 140.
                if (buyResult == -1) {
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    drawImageWithMode(dialogImages[1], 6, 6, 0);
                    setColor(0xffffff);
                    drawString(cardTexts[2][0], 74, 13);
                    drawImageWithMode(dialogImages[2], 70, 130, 0);
                    drawImageWithMode(dialogImages[3], 140, 130, 0);
                    if (blinkToggle == 0) {
                        blinkToggle = 1;
                    } else {
                        blinkToggle = 0;
                    }
                    if (subState == 0) {
                        drawImageWithMode(popupImages[6 - blinkToggle], 70 - blinkToggle, 130 - blinkToggle, 0);
                    } else {
                        drawImageWithMode(popupImages[6 - blinkToggle], 140 - blinkToggle, 130 - blinkToggle, 0);
                    }
                } else {
                    renderFrame();
                    drawHud();
                    // Each purchase result owns three consecutive strings in cardTexts[2], of
                    // which the first two are shown; for example shopMessage 2 uses entries 6 and 7.
                    if (shopMessage != 0) {
                        drawImageWithMode(dialogImages[0], 65, 3, 0);
                        drawImageWithMode(dialogImages[1], 6, 6, 0);
                        setColor(0xffffff);
                        drawString(cardTexts[2][shopMessage * 3], 74, 13);
                        drawString(cardTexts[2][shopMessage * 3 + 1], 74, 29);
                    }
                    fillRectColor(0xfffba9, (screenWidth - 157) / 2, 81, 160, 145);
                    drawPanel((screenWidth - 157) / 2, 81, 160, 145, false, true);
                    drawInventory();
                }
                // The variable is seeded from buyResult but is overwritten before it is read.
                byte row = buyResult;
                drawOutlinedText("返回", (screenWidth - this.backMargin) - measureText("返回"), screenHeight - this.bottomMargin);
                if (itemPopupTimer > 0) {
                    int y = 130;
                    // Treats pageIndex as a grid of five columns and turns it into a visible row.
                    // For example, pageIndex 7 with firstVisibleRow 1 gives row 0 and y 159, row 1
                    // gives 188, and anything else gives 120.
                    row = (byte) ((pageIndex / 5) - firstVisibleRow);
                    if (row == 0) {
                        y += 29;
                    } else if (row == 1) {
                        y += 58;
                    } else {
                        y -= 10;
                    }
                    drawPanel((screenWidth - 176) / 2, y, 176, 50, true, true);
                    setColor(0xffffff);
                    drawString(itemEffectTexts[pageIndex], 40, y + 19);
                    itemPopupTimer--;
                }
                break;
            case 21:
                fillRectColor(0, 0, 0, screenWidth, screenHeight);
                // The loading picture is optional; loadingImages is cleared when loading
                // completes.
                if (loadingImages != null) {
                    int imageX = (screenWidth - loadingImages[0].getWidth()) / 2;
                    int imageY = ((screenWidth - loadingImages[0].getHeight()) / 2) + 5;
                    drawImageWithMode(loadingImages[0], imageX, imageY, 0);
                }
                // Dark bar track, 140x2; the green fill is drawn over it at the end of this
                // branch.
                fillRectColor(0x134504, 50, 230, 140, 2);

                // 分步加载，每帧执行一步并推进进度条
                if (loadingProgress == 0) {
                    // The first frame only shows the screen, so the heavy work starts on the next
                    // paint.
                    loadingProgress = 1;
                } else if (loadingProgress == 1) {
                    // Old resources are released and state is reset before the level is loaded.
                    freeStageResources();
                    resetStageState();
                    loadingProgress = 2;
                } else if (loadingProgress == 2) {
                    loadMap();
                    loadingProgress = 4;
                } else if (loadingProgress == 4) {
                    resetPlayer();
                    initMonsters();
                    // All 100 sprite slots are emptied so that nothing from the previous level is
                    // drawn.
                    for (int i = 0; i < 100; i++) {
                        projectiles[i] = null;
                    }
                    loadingProgress = 6;
                } else if (loadingProgress >= 6 && loadingProgress < 14) {
                    loadObjectsImages();
                } else if (loadingProgress == 14) {
                    // The game is saved once everything is loaded, before the next screen is
                    // chosen.
                    saveGame();
                    loadingProgress = 16;
                } else if (loadingProgress == 16) {
                    // Story checkpoints are chosen by the pair of stage and player.storyStep. Each one
                    // loads its own dialog and NPC images into dialogImages, moves player.storyStep
                    // forward so it will not fire again, and opens screen 17 at a set dialogId;
                    // every other case goes to screen 8.
                    if (stage == 1 && player.storyStep == -1) {
                        //对话框加载
                        loadImages(dialogImages, 0, "dialog", 0, 10);
                        loadImages(dialogImages, 11, "dialog", 17, 17);
                        loadImages(dialogImages, 12, "npc", 0, 8);
                        screenId = 17;
                        dialogId = 0;
                        player.storyStep = 0;
                        bannerState = 0;
                        subState = 0;
                        animFrame = 0;
                    } else if (stage == 2 && player.storyStep == 5) {
                        loadImages(dialogImages, 0, "dialog", 0, 10);
                        loadImages(dialogImages, 11, "npc", 0, 5);
                        player.storyStep = 6;
                        screenId = 17;
                        dialogId = 8;
                        subState = 0;
                    } else if (player.storyStep == 11 && stage == 15) {
                        subState = 0;
                        dialogId = 14;
                        player.storyStep = 12;
                        player.itemCounts[36] = 1;

                        loadImages(dialogImages, 0, "dialog", 0, 0);
                        loadImages(dialogImages, 3, "dialog", 3, 5);
                        loadImages(dialogImages, 7, "dialog", 14, 14);
                        screenId = 17;
                    } else if (stage == 8) {
                        if (player.storyStep == 8) {
                            //加载对话框、npc
                            player.storyStep = 9;
                            loadImages(dialogImages, 0, "dialog", 0, 2);
                            loadImages(dialogImages, 3, "dialog", 15, 15);
                            loadImages(dialogImages, 11, "npc", 0, 3);
                            screenId = 17;
                            dialogId = 11;
                            subState = 0;
                        } else if (player.storyStep == 10) {
                            // 加载对话框、npc
                            player.storyStep = 11;
                            loadImages(dialogImages, 0, "dialog", 0, 8);
                            loadImages(dialogImages, 11, "npc", 0, 5);
                            screenId = 17;
                            dialogId = 13;
                            subState = 0;
                        } else {
                            screenId = 8;
                        }
                    } else if (stage == 9) {
                        loadImages(dialogImages, 0, "bg8", 0, 1);
                        loadImages(dialogImages, 2, "dialog", 0, 0);
                        loadImages(dialogImages, 3, "dialog", 4, 4);
                        screenId = 17;
                        dialogId = 19;
                        subState = 0;
                        animTick = 0;
                    } else {
                        screenId = 8;
                    }

                    // Step 20 ends loading, and loadingImages is dropped so the picture is not
                    // drawn again.
                    mapMode = 0;
                    loadingProgress = 20;
                    loadingImages = null;
                }
                // Bar width grows by 7 pixels per step, for example step 6 gives 42.
                fillRectColor(0x35c808, 50, 230, loadingProgress * 7, 2);
                break;
            case 55:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                // The HCENTER | TOP anchor centres the image on x 120.
                g.drawImage(softKeyImages[4], 120, 115, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(softKeyImages[1], 0, 298, 0);
                g.drawImage(softKeyImages[0], 191, 298, 0);
                break;
            case 98:
                // 开场动画：按帧数分三段显示
                logoFrame++;
                // Music starts exactly once, on the twentieth frame of the countdown.
                if (logoFrame == 20) {
                    setMusicState(soundMode);
                }

                // The background is centred on logoCenterX and logoCenterY.
                g.drawImage(logoBackground, logoCenterX, logoCenterY, Graphics.VCENTER
                        | Graphics.HCENTER);

                // Frames 0–19 show three count images side by side, frames 20–39 cycle the effect
                // frames, and frames 40–59 show a second set of count images.
                if (logoFrame < 20) {
                    g.drawImage(logoImages[0], logoCenterX - logoImages[0].getWidth() - 2, logoCenterY + 12, Graphics.VCENTER
                            | Graphics.HCENTER);

                    g.drawImage(logoImages[1], logoCenterX + 2, logoCenterY + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                    g.drawImage(logoImages[2], logoCenterX + logoImages[2].getWidth() + 6, logoCenterY + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                } else if (logoFrame < 40) {
                    g.drawImage(logoCycleImages[leftFrameIndex], logoCenterX - logoCycleImages[0].getWidth() - 2, logoCenterY + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                    g.drawImage(logoCycleImages[middleFrameIndex], logoCenterX + 2, logoCenterY + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                    g.drawImage(logoCycleImages[rightFrameIndex], logoCenterX + logoCycleImages[0].getWidth() + 6, logoCenterY + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                    // Each index advances by one per frame and wraps after 2, so the three slots
                    // animate in step.
                    leftFrameIndex = (leftFrameIndex + 1) % 3;
                    if (leftFrameIndex == 0) {
                        leftFrameIndex = 0;
                    }
                    middleFrameIndex = (middleFrameIndex + 1) % 3;
                    if (middleFrameIndex == 0) {
                        middleFrameIndex = 0;
                    }
                    rightFrameIndex = (rightFrameIndex + 1) % 3;
                    if (rightFrameIndex == 0) {
                        rightFrameIndex = 0;
                    }
                } else if (logoFrame < 60) {
                    g.drawImage(logoImages[3], logoCenterX - logoImages[3].getWidth() - 20, logoCenterY + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                    g.drawImage(logoImages[0], logoCenterX + 2, logoCenterY + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                    g.drawImage(logoImages[4], logoCenterX + logoImages[4].getWidth() + 26, logoCenterY + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                } else if (logoFrame >= 60) {
                    screenId = 1;
                    logoBackground = null;
                    logoImages = null;
                    logoCycleImages = null;
                    musicPlayer = null;
                    animFrame = 0;
                    if (soundMode == 1) {
                        System.out.println("---------------开始播放声音----------------------");
                        soundPlayer.load();
                        soundPlayer.play(true);
                    }
                }
                break;
            case 99:
                fillRectColor(0, 0, 0, screenWidth, screenHeight);
                setColor(0xffffff);
                g.drawString("是否返回主菜单?", screenWidth / 2, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
                // The confirm label is left-aligned at backMargin, mirroring the right-aligned
                // back label.
                drawOutlinedText("确认", this.backMargin, screenHeight - this.bottomMargin);
                drawOutlinedText("返回", (screenWidth - this.backMargin) - measureText("返回"), screenHeight - this.bottomMargin);
                break;
        }
        // Copies the finished buffer to the screen in one draw at the end of every branch.
        graphics.drawImage(backBuffer, 0, 0, 0);
    }

    /*
     * Loads stage data and images for the canvas each time a stage starts. The field stage picks the
     * stage (1 to 16). loadStage resets the per-stage fields, then loadMap fills the map tables for
     * that stage, resetPlayer resets the player, and initMonsters builds monsters from the monsterSpawns table
     * that loadMap just read. loadObjectsImages is a step machine driven by loadingProgress: each
     * call loads one group of images and moves the counter on. freeStageResources frees the stage tables and
     * images, but keeps the images from the first load.
     */
    // Loads the images step by step, one step per call
	private void loadObjectsImages() {
		// Any exception ends the call quietly; if it is thrown before loadingProgress is
		// assigned, the counter keeps its value and the same step runs again on the next call.
		try {
			// The first load takes three calls: 6 to 7, 7 to 8, then 8 to 9. Each call returns at
			// once, so no stage images are loaded in the same call.
			if (firstLoad) {
				if (loadingProgress == 6) {
					loadImages(heroImages, 0, "monkey", 0, 38);
					loadingProgress = 7;
					return;
				}
				if (loadingProgress == 7) {
					loadImages(elementImages, 0, "logo", 0, 0);

					// The null check on firstDigitImages[0] keeps the shot and number images from being
					// loaded a second time if this step repeats.
					if (firstDigitImages[0] == null) {
						Image[] digitImages = new Image[20];
						loadImages(digitImages, 0, "d", 0, 19);
						for (int i = 0; i < 10; i++) {
							firstDigitImages[i] = digitImages[i];
							secondDigitImages[i] = digitImages[i + 10];
						}

						Image[] imgsTemp = new Image[12];
						loadImages(imgsTemp, 0, "attri", 0, 11);
						// Entries 0 to 6 of the temporary array become red numbers, and entries 7
						// to 11 go to elementImages slots 1 to 5 (i - 6), after the logo in slot
						// 0.
						for (int i = 0; i <= 6; i++) {
							attriIconImages[i] = imgsTemp[i];
						}
						for (int i = 7; i <= 11; i++) {
							elementImages[i - 6] = imgsTemp[i];
						}
					}

					loadingProgress = 8;
					return;
				}
				if (loadingProgress == 8) {
					loadImages(effectImages, 0, "effect", 0, 25);
					loadImages(hudImages, 0, "hp", 0, 12);
					loadImages(bubbleImages, 0, "case", 0, 3);
					// Entries 20 to 29 of "d" fill all ten tail slots, following the 0 to 19 used
					// for the shots.
					loadImages(thirdDigitImages, 0, "d", 20, 29);

					firstLoad = false;
					loadingProgress = 9;
					return;
				}
			} else if (loadingProgress == 6) {
				loadingProgress = 9;
				return;
			}

			// Each case loads the images for its stage over several calls. The counter may skip
			// values, as in 10 to 12 to 14, and every case ends at 14.
			switch (stage) {
			case 1:
				if (loadingProgress == 9) {
					loadImages(backgroundImages, 0, "bg1", 0, 14);
					loadingProgress = 10;
				} else if (loadingProgress == 10) {
					Image[] imgTemp = new Image[8];
					loadImages(imgTemp, 0, "monster0", 0, imgTemp.length - 1);
					monsterFrames[0] = imgTemp;

					imgTemp = new Image[1];
					loadImages(imgTemp, 0, "shot", 0, imgTemp.length - 1);
					projectileFrames[0] = imgTemp;

					imgTemp = new Image[11];
					loadImages(imgTemp, 0, "monster1", 0, imgTemp.length - 1);
					monsterFrames[1] = imgTemp;
					loadingProgress = 12;
				} else if (loadingProgress == 12) {
					Image[] imgTemp = new Image[1];
					loadImages(imgTemp, 0, "monster3", 0, imgTemp.length - 1);
					monsterFrames[3] = imgTemp;

					imgTemp = new Image[2];
					loadImages(imgTemp, 0, "monster5", 0, imgTemp.length - 1);
					monsterFrames[5] = imgTemp;

					imgTemp = new Image[5];
					loadImages(imgTemp, 0, "monster12", 0, imgTemp.length - 1);
					monsterFrames[12] = imgTemp;

					imgTemp = new Image[8];
					loadImages(imgTemp, 0, "boss0", 0, imgTemp.length - 1);
					monsterFrames[18] = imgTemp;

					imgTemp = new Image[4];
					loadImages(imgTemp, 0, "shot", 1, 4);
					projectileFrames[1] = imgTemp;
					loadingProgress = 14;
				}
				break;
			case 2:
				if (loadingProgress == 9) {
					loadImages(backgroundImages, 0, "bg7", 0, 29);
					loadImages(backgroundImages, 30, "npc", 11, 12);

					loadingProgress = 10;
				} else if (loadingProgress == 10) {
					loadImages(backgroundImages, 48, "bg1", 2, 3);
					loadImages(backgroundImages, 50, "bg1", 5, 6);
					loadImages(backgroundImages, 52, "bg1", 11, 12);

					loadingProgress = 14;
				}
				break;
			// No step check here: this case loads and sets 14 on every call, even when the counter
			// is already 14. Cases 7 and 9 do the same.
			case 3:
				loadImages(backgroundImages, 0, "bg2", 0, 8);
				loadingProgress = 14;
				break;
			case 4:
				if (loadingProgress == 9) {
					loadImages(backgroundImages, 0, "bg1", 0, 0);
					loadingProgress = 10;
				} else if (loadingProgress == 10) {
					loadImages(backgroundImages, 5, "bg3", 5, 7);
					loadImages(backgroundImages, 9, "bg1", 14, 14);

					loadingProgress = 14;
				}
				break;
			case 5:
				if (loadingProgress == 9) {
					loadImages(backgroundImages, 0, "bg4", 0, 13);
					loadingProgress = 10;
				} else if (loadingProgress == 10) {
					Image[] imgTemp = new Image[8];
					loadImages(imgTemp, 0, "monster0", 0, imgTemp.length - 1);
					monsterFrames[0] = imgTemp;

					imgTemp = new Image[1];
					loadImages(imgTemp, 0, "shot", 0, imgTemp.length - 1);
					projectileFrames[0] = imgTemp;
					loadingProgress = 12;
				} else if (loadingProgress == 12) {
					Image[] imgTemp = new Image[3];
					loadImages(imgTemp, 0, "monster2", 0, imgTemp.length - 1);
					monsterFrames[2] = imgTemp;

					imgTemp = new Image[1];
					loadImages(imgTemp, 0, "monster3", 0, imgTemp.length - 1);
					monsterFrames[3] = imgTemp;
					loadingProgress = 13;
				} else if (loadingProgress == 13) {
					Image[] imgTemp = new Image[6];
					loadImages(imgTemp, 0, "monster7", 0, imgTemp.length - 1);
					monsterFrames[7] = imgTemp;

					imgTemp = new Image[5];
					loadImages(imgTemp, 0, "boss2", 0, imgTemp.length - 1);
					monsterFrames[20] = imgTemp;
					loadingProgress = 14;
				}
				break;
			case 6:
				if (loadingProgress == 9) {
					loadImages(backgroundImages, 0, "bg5", 0, 23);
					loadingProgress = 10;
				} else if (loadingProgress == 10) {
					Image[] imgTemp = new Image[11];
					loadImages(imgTemp, 0, "monster1", 0, imgTemp.length - 1);
					monsterFrames[1] = imgTemp;
					loadingProgress = 11;
				} else if (loadingProgress == 11) {
					Image[] imgTemp = new Image[10];
					loadImages(imgTemp, 0, "monster11", 0, imgTemp.length - 1);
					monsterFrames[11] = imgTemp;
					loadingProgress = 12;
				} else if (loadingProgress == 12) {
					Image[] imgTemp = new Image[6];
					loadImages(imgTemp, 0, "monster15", 0, imgTemp.length - 1);
					monsterFrames[15] = imgTemp;
					loadingProgress = 13;
				} else if (loadingProgress == 13) {
					Image[] imgTemp = new Image[12];
					loadImages(imgTemp, 0, "boss1", 0, imgTemp.length - 1);
					monsterFrames[19] = imgTemp;

					imgTemp = new Image[3];
					loadImages(imgTemp, 0, "shot", 5, 7);
					projectileFrames[2] = imgTemp;
					loadingProgress = 14;
				}
				break;
			case 7:
				loadImages(backgroundImages, 0, "bg4", 0, 1);
				loadImages(backgroundImages, 2, "bg6", 0, 14);
				loadingProgress = 14;
				break;
			case 8:
				// This stage goes straight from 9 to 12, so its images take two calls.
				if (loadingProgress == 9) {
					loadImages(backgroundImages, 0, "bg7", 0, 29);
					loadImages(backgroundImages, 30, "npc", 11, 12);
					loadingProgress = 12;
				} else if (loadingProgress == 12) {
					loadImages(backgroundImages, 50, "bg1", 7, 7);
					loadImages(backgroundImages, 51, "bg1", 1, 1);
					loadImages(backgroundImages, 52, "bg1", 8, 8);
					loadImages(backgroundImages, 53, "bg1", 14, 14);
					loadingProgress = 14;
				}
				break;
			case 9:
				loadImages(backgroundImages, 0, "bg8", 2, 6);
				loadImages(backgroundImages, 9, "bg81", 0, 6);
				loadingProgress = 14;
				break;
			case 10:
				// Modes 10 to 14 share this first step: entry 2 of "bg8" goes to slot 0 and the
				// "bg81" images start at slot 1. They differ only in the monsters loaded after it.
				if (loadingProgress == 9) {
					loadImages(backgroundImages, 0, "bg8", 2, 2);
					loadImages(backgroundImages, 1, "bg81", 0, 6);

					loadingProgress = 10;
				} else if (loadingProgress == 10) {
					Image[] imgTemp = new Image[2];
					loadImages(imgTemp, 0, "monster5", 0, imgTemp.length - 1);
					monsterFrames[5] = imgTemp;

					imgTemp = new Image[8];
					loadImages(imgTemp, 0, "monster13", 0, imgTemp.length - 1);
					monsterFrames[13] = imgTemp;
					loadingProgress = 12;
				} else if (loadingProgress == 12) {
					Image[] imgTemp = new Image[5];
					loadImages(imgTemp, 0, "monster12", 0, imgTemp.length - 1);
					monsterFrames[12] = imgTemp;

					loadingProgress = 14;
				}
				break;
			case 11:
				if (loadingProgress == 9) {
					loadImages(backgroundImages, 0, "bg8", 2, 2);
					loadImages(backgroundImages, 1, "bg81", 0, 6);

					loadingProgress = 10;
				} else if (loadingProgress == 10) {
					Image[] imgTemp = new Image[6];
					loadImages(imgTemp, 0, "monster15", 0, imgTemp.length - 1);
					monsterFrames[15] = imgTemp;
					loadingProgress = 11;
				} else if (loadingProgress == 11) {
					Image[] imgTemp = new Image[8];
					loadImages(imgTemp, 0, "monster13", 0, imgTemp.length - 1);
					monsterFrames[13] = imgTemp;
					loadingProgress = 12;
				} else if (loadingProgress == 12) {
					Image[] imgTemp = new Image[10];
					loadImages(imgTemp, 0, "monster11", 0, imgTemp.length - 1);
					monsterFrames[11] = imgTemp;
					loadingProgress = 14;
				}
				break;
			case 12:
				if (loadingProgress == 9) {
					loadImages(backgroundImages, 0, "bg8", 2, 2);
					loadImages(backgroundImages, 1, "bg81", 0, 6);

					loadingProgress = 10;
				} else if (loadingProgress == 10) {
					Image[] imgTemp = new Image[2];
					loadImages(imgTemp, 0, "monster5", 0, imgTemp.length - 1);
					monsterFrames[5] = imgTemp;

					imgTemp = new Image[6];
					loadImages(imgTemp, 0, "monster15", 0, imgTemp.length - 1);
					monsterFrames[15] = imgTemp;
					loadingProgress = 11;
				}else if (loadingProgress == 11) {
					Image[] imgTemp = new Image[6];
					loadImages(imgTemp, 0, "monster7", 0, imgTemp.length - 1);
					monsterFrames[7] = imgTemp;
					loadingProgress = 12;
                }else if (loadingProgress == 12) {
                    Image[] imgTemp = new Image[8];
                    loadImages(imgTemp, 0, "boss3", 0, imgTemp.length - 1);
                    monsterFrames[21] = imgTemp;
					loadingProgress = 14;
                }
				break;
			case 13:
				if (loadingProgress == 9) {
					loadImages(backgroundImages, 0, "bg8", 2, 2);
					loadImages(backgroundImages, 1, "bg81", 0, 6);
					loadingProgress = 10;
				} else if (loadingProgress == 10) {
					Image[] imgTemp = new Image[8];
					loadImages(imgTemp, 0, "monster0", 0, imgTemp.length - 1);
					monsterFrames[0] = imgTemp;

					imgTemp = new Image[1];
					loadImages(imgTemp, 0, "shot", 0, imgTemp.length - 1);
					projectileFrames[0] = imgTemp;
					loadingProgress = 11;
				} else if (loadingProgress == 11) {
					Image[] imgTemp = new Image[1];
					loadImages(imgTemp, 0, "monster3", 0, imgTemp.length - 1);
					monsterFrames[3] = imgTemp;
					loadingProgress = 12;
				} else if (loadingProgress == 12) {
					Image[] imgTemp = new Image[10];
					loadImages(imgTemp, 0, "monster11", 0, imgTemp.length - 1);
					monsterFrames[11] = imgTemp;
					loadingProgress = 14;
				}
				break;
			case 14:
				if (loadingProgress == 9) {
					loadImages(backgroundImages, 0, "bg8", 2, 2);
					loadImages(backgroundImages, 1, "bg81", 0, 6);
					loadingProgress = 10;
				} else if (loadingProgress == 10) {
					Image[] imgTemp = new Image[11];
					loadImages(imgTemp, 0, "monster1", 0, imgTemp.length - 1);
					monsterFrames[1] = imgTemp;
					loadingProgress = 11;
				} else if (loadingProgress == 11) {
					Image[] imgTemp = new Image[9];
					loadImages(imgTemp, 0, "monster8", 0, 9);
					monsterFrames[8] = imgTemp;
					loadingProgress = 12;
				} else if (loadingProgress == 12) {
					Image[] imgTemp = new Image[6];
					loadImages(imgTemp, 0, "monster15", 0, imgTemp.length - 1);
					monsterFrames[15] = imgTemp;
					loadingProgress = 14;
				}
				break;
			case 15:
				if (loadingProgress == 9) {
					loadImages(backgroundImages, 0, "bg15", 0, 4);
					loadImages(backgroundImages, 6, "bg1", 9, 10);
					loadImages(backgroundImages, 8, "bg1", 13, 13);

					loadingProgress = 10;
				} else if (loadingProgress == 10) {
					Image[] imgTemp = new Image[5];
					loadImages(imgTemp, 0, "monster12", 0, imgTemp.length - 1);
					monsterFrames[12] = imgTemp;

					loadingProgress = 14;
				}
				break;
			case 16:
				if (loadingProgress == 9) {
					if (loadingProgress == 9) {
						loadImages(backgroundImages, 0, "bg7", 0, 6);

						loadImages(backgroundImages, 14, "bg7", 14, 15);

						loadImages(backgroundImages, 20, "bg7", 20, 24);

						// Slot 23, just filled by the load above, is emptied again.
						backgroundImages[23] = null;

						loadingProgress = 10;
					} else {
						loadingProgress = 10;
					}
				} else if (loadingProgress == 10) {
					Image[] tileSet = new Image[15];
					loadImages(tileSet, 2, "bg1", 2, 14);
					// Chosen slots of the temporary array are copied into backgroundImages 25 to 35 in a
					// fixed order; slots 0, 1, 4 and 8 are not copied.
					backgroundImages[25] = tileSet[7];
					backgroundImages[26] = tileSet[2];
					backgroundImages[27] = tileSet[3];
					backgroundImages[28] = tileSet[5];
					backgroundImages[29] = tileSet[6];
					backgroundImages[30] = tileSet[11];
					backgroundImages[31] = tileSet[12];
					backgroundImages[32] = tileSet[9];
					backgroundImages[33] = tileSet[10];
					backgroundImages[34] = tileSet[13];
					backgroundImages[35] = tileSet[14];

					loadingProgress = 11;
				} else if (loadingProgress == 11) {
					Image[] imgTemp = new Image[1];
					loadImages(imgTemp, 0, "monster3", 0, imgTemp.length - 1);
					monsterFrames[3] = imgTemp;

					imgTemp = new Image[2];
					loadImages(imgTemp, 0, "monster5", 0, imgTemp.length - 1);
					monsterFrames[5] = imgTemp;
					loadingProgress = 12;
				} else if (loadingProgress == 12) {
					Image[] imgTemp = new Image[6];
					loadImages(imgTemp, 0, "monster7", 0, imgTemp.length - 1);
					monsterFrames[7] = imgTemp;
					imgTemp = new Image[5];
					loadImages(imgTemp, 0, "monster12", 0, imgTemp.length - 1);
					monsterFrames[12] = imgTemp;
					imgTemp = new Image[8];
					loadImages(imgTemp, 0, "monster13", 0, imgTemp.length - 1);

					monsterFrames[13] = imgTemp;

					loadingProgress = 13;
				} else if (loadingProgress == 13) {
					Image[] imgTemp = new Image[7];
					loadImages(imgTemp, 0, "boss4", 0, imgTemp.length - 1);
					monsterFrames[22] = imgTemp;
					loadingProgress = 14;
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

    // Frees the images and data of the current stage
	private void freeStageResources() {
		// Unlike loadMap, which leaves tileBlocks alone, this clears it, so a stage without a layout
		// of its own does not reuse the old one.
		tileBlocks = null;

		clearImages(backgroundImages, 0, backgroundImages.length - 1);
		clearImages(dialogImages, 0, dialogImages.length - 1);
		clearImages(itemImages, 0, itemImages.length - 1);
		clearImages(sparkImages, 0, sparkImages.length - 1);
		clearImages(itemPackImages, 0, itemPackImages.length - 1);
		// Starting at slot 4 keeps the four "case" images loaded once during the first load.
		clearImages(bubbleImages, 4, bubbleImages.length - 1);
		clearImages(endImages, 0, endImages.length - 1);
		clearImages(popupImages, 0, popupImages.length - 1);
		// Dropping every group of frames forces loadObjectsImages to reload the monsters the next
		// stage needs. loadingProgress is not reset here.
		for (int i = 0; i < monsterFrames.length; i++) {
			monsterFrames[i] = null;
		}
		for (int i = 0; i < projectileFrames.length; i++) {
			projectileFrames[i] = null;
		}

		skillImages = null;
		clouds = null;
		// Images from the first load (icons, effects, HP, shots, tail, numbers, buttons) are not
		// cleared, so they stay in memory across stages.
		monsters = null;
		monsterSpawns = null;
		areaBounds = null;
		stageItems = null;
		walls = null;
		platforms = null;
		leftTileBlocks = null;
		middleTileBlocks = null;
		rightTileBlocks = null;
	}

    /**
     * Gives the per-stage effect, combo and camera fields their start values; the camera begins at
     * x 0, y -15.
     */
	private void resetStageState() {
		wipeCountdown = 15;
		invincibleTime = 0;
		bannerState = -1;
		hitsThisTick = 0;
		selectedSkill = 0;
		comboCount = 0;
		comboCharmTimer = 0;
		rageCharmTimer = 0;
		shieldCount = 0;
		areaIndex = 0;
		bonusTimer = 420;
		bonusLevel = 8;
		bonusMeter = 70;
		cameraX = 0;
		cameraY = -15;
		effectOffset = 0;
		for (int i = 0; i < 6; i++) {
			// Every slot of dropItems starts as -1 for each stage.
			dropItems[i] = -1;
		}
	}

	private void loadStage() {
		// Order matters: loadMap must fill monsterSpawns before initMonsters reads it, and resetPlayer must
		// set player.level before initMonsters scales monster stats by it.
		resetStageState();
		loadMap();
		// Progress bar while loading
		if (screenId == 21) {
			// When screenId is 21, a loading bar is drawn between the steps; only the fourth
			// argument changes, rising 5, 10, 15 and then 100.
			fillRectColor(3524616, 36, 166, 5, 2);
		}
		resetPlayer();
		if (screenId == 21) {
			fillRectColor(3524616, 36, 166, 10, 2);
		}
		initMonsters();
		for (int i = 0; i < 100; i++) {
			projectiles[i] = null;
		}
		if (screenId == 21) {
			fillRectColor(3524616, 36, 166, 15, 2);
		}
		// Only the step matching the current loadingProgress runs here, yet the bar is then drawn
		// at 100.
		loadObjectsImages();
		if (screenId == 21) {
			fillRectColor(3524616, 36, 166, 100, 2);
		}
	}

    /**
     * Resets the player for the start of a stage
     */
	private void resetPlayer() {
		player.actionState = 0;
		player.actionFrame = 0;
		// Max HP and MP grow by 5 per upgrade level; for example, constitution 4 gives 50 + 20 = 70.
		player.maxHitPoints = 50 + player.constitution * 5;
		player.hitPoints = player.maxHitPoints;
		player.maxMagicPoints = 50 + player.intelligence * 5;
		player.magicPoints = player.maxMagicPoints;
		// For example, level 3 needs 5 * 4 * 3 = 60 experience for the next level; level 0 gives
		// 0.
		player.experienceNeeded = 5 * (player.level + 1) * player.level;
		player.rage = 0;
		actionAnimation = 0;
		actionDuration = 2;

		// Start position of the stage
		player.posX = stageTable[stage - 1][0];
		player.posY = stageTable[stage - 1][1];
		player.facesLeft = 0;
	}

    // Creates the monsters of the stage from its monster table
	private void initMonsters() {
		// Stages without a monster table, such as modes 2, 3, 4, 8 and 9 in loadMap, end up with
		// no monster list at all.
		if (monsterSpawns == null) {
			monsters = null;
			return;
		}
		monsters = new Bullet[monsterSpawns.length];
		for (int i = 0; i < monsters.length; i++) {
			monsters[i] = new Bullet();
			if (monsterSpawns[i][5] != -1) {
				// Only the last digit of the drop code is kept; for example, 23 gives drop type 3,
				// and -1 gives 0.
				monsters[i].facesRight = (byte) (monsterSpawns[i][5] % 10);
			} else {
				monsters[i].facesRight = 0;
			}
			monsters[i].posX = monsterSpawns[i][0];
			monsters[i].posY = monsterSpawns[i][1];
			monsters[i].enemyKind = (byte) monsterSpawns[i][4];
			// In modes 10 to 14 only monster 0 starts in state 0 and the rest start at -1. In stage
			// 15 all of them start at 0, and every other stage starts them all at -1.
			if (stage <= 15 && stage >= 10) {
				monsters[i].actionState = 0;
				if (stage != 15 && i != 0) {
					monsters[i].actionState = -1;
				}
			} else {
				monsters[i].actionState = -1;
			}
			monsters[i].actionFrame = 0;
			// Stats grow with the player's level
			monsters[i].maxHitPoints = enemyTable[monsters[i].enemyKind][0] + monsterGrowth[monsters[i].enemyKind << 1] * player.level;
			monsters[i].attackPower = enemyTable[monsters[i].enemyKind][1] + monsterGrowth[(monsters[i].enemyKind << 1) + 1] * player.level / 100;
			monsters[i].experienceReward = enemyTable[monsters[i].enemyKind][2];
			monsters[i].moneyReward = enemyTable[monsters[i].enemyKind][3];
			monsters[i].element = (byte) enemyTable[monsters[i].enemyKind][4];
			monsters[i].hitPoints = monsters[i].maxHitPoints;
		}
		// In stage 1 the last row is kept only at story step 4, 12 or 14; steps 12 and 14 also
		// advance to 13 and 15. When it is kept, the two rows before it are removed instead, so
		// monsterSpawns needs at least three rows.
		if (stage == 1) {
			int keepLast = -1;
			if (player.storyStep == 4) {
				keepLast = 0;
			} else if (player.storyStep == 12 || player.storyStep == 14) {
				keepLast = 0;
				player.storyStep++;
			}
			if (keepLast == -1) {
				monsters[monsterSpawns.length - 1] = null;
				return;
			}
			monsters[monsterSpawns.length - 3] = null;
			monsters[monsterSpawns.length - 2] = null;
			return;
		}
		// Mode 6 keeps its last monster at story step 2, 12 or 13; steps 12 and 13 jump ahead by
		// 2, to 14 and 15. At any other step the last monster is removed.
		if (stage == 6) {
			int keepLast = 0;
			if (player.storyStep == 2) {
				keepLast = 1;
			} else if (player.storyStep == 12 || player.storyStep == 13) {
				keepLast = 1;
				player.storyStep += 2;
			}
			if (keepLast == 0) {
				monsters[monsterSpawns.length - 1] = null;
				return;
			}
		} else if (stage == 5) {
			// From story step 8 on, stage 5 drops its last monster.
			if (player.storyStep >= 8) {
				monsters[monsterSpawns.length - 1] = null;
				return;
			}
		} else if (stage == 16) {
			// Mode 16 keeps its last monster only at story step 9, or at 16, which then moves the
			// story to 17.
			int keepLast = 0;
			if (player.storyStep == 9) {
				keepLast = 1;
			} else if (player.storyStep == 16) {
				keepLast = 1;
				player.storyStep = 17;
			}
			if (keepLast == 0) {
				monsters[monsterSpawns.length - 1] = null;
			}
		}
	}

    /**
     * Sets up the map of the current stage
     */
	private void loadMap() {
		// These five tables are cleared first so a stage that sets only some of them does not keep
		// the previous stage's values. Mode 7 sets only the size and one floor.
		platforms = null;
		monsterSpawns = null;
		walls = null;
		areaBounds = null;
		stageItems = null;

		if (stage == 1) {
			levelWidth = 3000;
			// Map height is the start y minus 248 plus screenHeight; for example, a start y of 400 with screenHeight
			// 320 gives 472.
			mapHeight = stageTable[stage - 1][1] - 248 + screenHeight;
			tileBlocks = loadIntTable("bg01");

			// Create platform
			platforms = loadIntTable("r01");
			stageItems = loadIntTable("i01");
			areaBounds = stage1Areas;
			monsterSpawns = loadIntTable("m01");
		} else if (stage == 2) {
			tileBlocks = loadIntTable("bg02");
			levelWidth = 1200;
			mapHeight = stageTable[stage - 1][1] - 248 + screenHeight;

			MenuLayout map2 = new MenuLayout();

			// Create platform
			platforms = loadIntTable("r02");
			walls = map2.walls;
			animatedProps = map2.decorations;
		} else if (stage == 3) {
			tileBlocks = loadIntTable("bg03");

			levelWidth = 240;
			mapHeight = 2000;

			// Create platform
			platforms = loadIntTable("r03");
		} else if (stage == 4) {
			tileBlocks = loadIntTable("bg04");

			levelWidth = 352;
			mapHeight = stageTable[stage - 1][1] - 248 + screenHeight;
			spawnCountdown = -1;

			// Create platform
			platforms = new int[1][3];
			// A single platform row of x 0, y 195 and width 352 covers the whole 352-wide map.
			platforms[0][0] = 0;
			platforms[0][1] = 195;
			platforms[0][2] = 352;

			// At story step 19 only, one item is placed at x 250, y 195 with type 0.
			if (player.storyStep == 19) {
				stageItems = new int[1][3];
				stageItems[0][0] = 250;
				stageItems[0][1] = 195;
				stageItems[0][2] = 0;
			}
		} else if (stage == 5) {
			tileBlocks = loadIntTable("bg05");
			levelWidth = 2000;
			mapHeight = stageTable[stage - 1][1] - 248 + screenHeight;

			StageLayout map5 = new StageLayout();

			// Create platform
			platforms = map5.platforms;
			monsterSpawns = loadIntTable("m05");

			// Create cloud
			clouds = new int[100][5];
			for (int i = 0; i < clouds.length; i++) {
				clouds[i][0] = randomRange(0, 1);
				// The 100 cloud rows sit 30 apart in column 1, from 30 to 3000, all at 220 in
				// column 2. Their other three columns are random.
				clouds[i][1] = 30 + i * 30;
				clouds[i][2] = 220;
				clouds[i][3] = randomRange(1, 2);
				clouds[i][4] = randomRange(0, 30);
			}

			areaBounds = map5.ranges;
			walls = map5.walls;

			// The first three columns of each item spot are copied into new rows, so the type-10 pass
			// at the end changes only this copy and not map5.itemSpots.
			stageItems = new int[map5.itemSpots.length][3];
			for (int j = 0; j < stageItems.length; j++) {
				for (int k = 0; k < 3; k++) {
					stageItems[j][k] = map5.itemSpots[j][k];
				}
			}
		} else if (stage == 6) {
			leftTileBlocks = loadIntTable("bg06_0");
			middleTileBlocks = loadIntTable("bg06_1");
			rightTileBlocks = loadIntTable("bg06_2");

			levelWidth = 3400;
			mapHeight = stageTable[stage - 1][1] - 248 + screenHeight;

			LevelData map6 = new LevelData();

			// Create platform
			platforms = map6.floors;
			monsterSpawns = loadIntTable("m06");
			areaBounds = map6.zones;
			walls = map6.walls;
			stageItems = map6.itemSpots;
		} else if (stage == 7) {
			// The mini-game is one still screen; the hero stands on one floor the width of it.
			levelWidth = screenWidth;
			mapHeight = screenHeight;
			platforms = new int[][] {{0, stageTable[stage - 1][1], screenWidth}};
		} else if (stage == 8) {
			tileBlocks = loadIntTable("bg08");
			levelWidth = 600;
			mapHeight = stageTable[stage - 1][1] - 248 + screenHeight;

			SmallLevelData map8 = new SmallLevelData();

			// Create platform
			platforms = map8.floors;
			animatedProps = map8.props;
		} else if (stage == 9) {
			tileBlocks = loadIntTable("bg09");
			levelWidth = 352;
			mapHeight = screenHeight + 100;

			platforms = new SpawnTable().floors;
		} else if (stage >= 10 && stage <= 14) {
			// Modes 10 to 14 share one layout and width; they differ in the monster table and, for
			// stage 12, in the gate zones.
			exitPromptRequest = 1;
			tileBlocks = loadIntTable("bg10");
			levelWidth = 1056;
			mapHeight = screenHeight;

			ScreenLayout map10 = new ScreenLayout();

			// Create platform
			platforms = map10.floors;
			if (stage != 12) {
				areaBounds = map10.gates;
			} else {
				areaBounds = map10.gateZones;
			}

			if (stage == 10) {
				monsterSpawns = loadIntTable("m10");
			} else if (stage == 11) {
				monsterSpawns = loadIntTable("m11");
			} else if (stage == 12) {
				monsterSpawns = loadIntTable("m12");
			} else if (stage == 13) {
				monsterSpawns = loadIntTable("m13");
			} else if (stage == 14) {
				monsterSpawns = loadIntTable("m14");
			}

			stageItems = map10.itemSpots;
		} else if (stage == 15) {
			levelWidth = 3556;
			mapHeight = screenHeight;

			monsterSpawns = loadIntTable("m15");

			// Create platform
			platforms = new int[1][3];
			// A single platform at y 0 spans the full 3556 width.
			platforms[0][0] = 0;
			platforms[0][1] = 0;
			platforms[0][2] = levelWidth;
		} else if (stage == 16) {
			tileBlocks = loadIntTable("bg16");
			levelWidth = 3000;
			mapHeight = stageTable[stage - 1][1] - 248 + screenHeight;

			// The new object is not kept; after it is built, only Layout's static fields segments,
			// itemSpots and walls are read.
			new Layout();

			// Create platform
			platforms = loadIntTable("r16");
			monsterSpawns = loadIntTable("m16");
			areaBounds = Layout.segments;

			// As with stage 5, the rows are copied so the random type change below leaves
			// Layout.itemSpots unchanged.
			stageItems = new int[Layout.itemSpots.length][3];
			for (int j = 0; j < Layout.itemSpots.length; j++) {
				for (int k = 0; k < 3; k++) {
					stageItems[j][k] = Layout.itemSpots[j][k];
				}
			}
			walls = Layout.walls;
		}

		// Some items get type 10 at random
		if (stageItems != null) {
			for (int j = 0; j < stageItems.length; j++) {
				// The threshold is 21 plus a tenth of a percent of luck, in integer math:
				// luck 0 gives 21 and 30 gives 24, while values below 10 add nothing. Column
				// 2 is overwritten with 10 when the draw is below it.
				if (randomRange(0, 99) < 21 + player.luck * 10 / 100) {
					stageItems[j][2] = 10;
				}
			}
		}
	}

    /*
     * Runs the per-frame enemy logic of a scrolling action stage. Each call to updateEnemy handles one
     * slot of the monsters array together with the row of the same index in monsterSpawns, in a fixed
     * order: activation or removal as the camera moves, floor and wall handling, one step of
     * animation-driven movement, then that type's attack logic against the single player. Hits write
     * straight into the player's hp, rage, state and frame fields, while shieldCount, invincibleTime,
     * the hurt timers and the combo clock live on this canvas and are shared by every enemy. Ranged
     * attacks go through spawnProjectile, which fills the first empty slot of a fixed pool of 100
     * projectiles using the per-type row of projectileStats.
     */
    /** Puts a new projectile of the given type into the first free slot. */
    private void spawnProjectile(byte type, int x, int y, byte facing) {
        // Linear scan of the pool; when all 100 slots are taken the loop ends and the shot is
        // silently dropped.
        for (int slot = 0; slot < 100; slot++) {
            if (projectiles[slot] == null) {
                projectiles[slot] = new Sprite();
                projectiles[slot].kind = type;
                projectiles[slot].posX = x;
                projectiles[slot].posY = y;
                projectiles[slot].facing = facing;
                projectiles[slot].frame = 0;
                // The stats come from the projectileStats row for this type, so type must be a
                // valid row index.
                projectiles[slot].attackPower = projectileStats[type][0];
                projectiles[slot].lifetime = projectileStats[type][1];
                projectiles[slot].speedX = projectileStats[type][2];
                projectiles[slot].speedY = projectileStats[type][3];
                projectiles[slot].animationLength = projectileStats[type][4];
                return;
            }
        }
    }

    /** Per-frame update of one enemy: activation, floor and wall handling, animation and attacks. */
    private void updateEnemy(int index) {
        // Any exception inside, such as a table index out of range or a null slot, ends this
        // enemy's update for the frame and is not passed on.
        try {
            // Stage gate traced: screenId below 22 always continues; 22 always returns; 23 and
            // above, except 30, continue only for enemy states 1, 2, 6 or 7; stage 30 also lets
            // types 12 and 20 continue in state 5.
            if (screenId >= 22 && (screenId < 23 || monsters[index].actionState != 1 && monsters[index].actionState != 2 && monsters[index].actionState != 6 && monsters[index].actionState != 7)
                    && (screenId != 30 || monsters[index].enemyKind != 12 && monsters[index].enemyKind != 20 || monsters[index].actionState != 5)) {
                return;
            }
            // While the player is in state 11, no enemy moves or attacks.
            if (player.actionState == 11) {
                return;
            }
            // The whole update is skipped when stage is 10 to 14 and exitPromptRequest is 1 at the
            // same time.
            if (stage != 10 && stage != 11 && stage != 12 && stage != 13 && stage != 14 || exitPromptRequest != 1) {
                // Roaming enemies (wave code -1) wake and sleep with the camera; wave enemies take
                // the branch further down.
                if (monsterSpawns[index][5] == -1) {
                    if (monsters[index].actionState == -1) {
                        // wake up when the spawn point scrolls into view
                        if (cameraX - 25 <= monsterSpawns[index][2] && monsterSpawns[index][2] < cameraX - 17 && player.facesLeft == 1 && (player.actionState >= 2 || player.actionState <= 6)) {
                            // Type 4 starts at its own x [0] facing 0; other types start on their
                            // low limit facing 1, the direction in which x increases.
                            if (monsters[index].enemyKind == 4) {
                                monsters[index].posX = monsterSpawns[index][0];
                                monsters[index].facesRight = 0;
                            } else {
                                monsters[index].posX = monsterSpawns[index][2];
                                monsters[index].facesRight = 1;
                            }
                            monsters[index].posY = monsterSpawns[index][1];
                            // Woken enemies start idle on frame 0 with full hp, and the early
                            // return puts off their first movement step to the next update.
                            monsters[index].actionState = 0;
                            monsters[index].actionFrame = 0;
                            monsters[index].hitPoints = monsters[index].maxHitPoints;
                            return;
                        }
                        // Mirror window on the right: with cameraX 100 and screenWidth 176, the
                        // enemy wakes when 293 < [3] <= 301 and the player faces 0.
                        if (cameraX + screenWidth + 25 >= monsterSpawns[index][3] && monsterSpawns[index][3] > cameraX + screenWidth + 17 && player.facesLeft == 0 && (player.actionState >= 2 || player.actionState <= 6)) {
                            if (monsters[index].enemyKind == 4) {
                                monsters[index].posX = monsterSpawns[index][0];
                                monsters[index].facesRight = 0;
                            } else {
                                monsters[index].posX = monsterSpawns[index][3];
                                monsters[index].facesRight = 0;
                            }
                            monsters[index].posY = monsterSpawns[index][1];
                            monsters[index].actionState = 0;
                            monsters[index].actionFrame = 0;
                            monsters[index].hitPoints = monsters[index].maxHitPoints;
                            return;
                        }
                    } else if (monsters[index].enemyKind != 4 && monsters[index].enemyKind != 3) {
                        // A sleeping state of -1 is set once the whole patrol range [2]..[3] lies
                        // more than 25 px outside the view on either side.
                        if (monsterSpawns[index][2] > cameraX + screenWidth + 25 || monsterSpawns[index][3] < cameraX - 25) {
                            monsters[index].actionState = -1;
                            return;
                        }
                    } else if (monsterSpawns[index][0] > cameraX + screenWidth + 25 || monsterSpawns[index][0] < cameraX - 25) {
                        // Types 3 and 4 are measured by their spawn x [0] instead of the patrol
                        // range.
                        monsters[index].actionState = -1;
                        return;
                    }
                } else if (monsters[index].actionState == -1) {
                    // wave enemies appear only after the earlier waves of this area are gone
                    if (screenId != 12 || areaIndex != monsterSpawns[index][5] % 100 / 10) {
                        return;
                    }
                    // Any active roaming enemy inside the current area's bounds, or any active
                    // wave enemy with a lower wave number, holds this enemy back; the wave test
                    // does not look at the other enemy's area digit.
                    for (int other = 0; other < monsterSpawns.length; other++) {
                        if (monsters[other] != null && monsters[other].actionState != -1) {
                            if (monsterSpawns[other][5] == -1) {
                                if (monsters[other].posX >= areaBounds[areaIndex][0] && monsters[other].posX <= areaBounds[areaIndex][1]) {
                                    return;
                                }
                            } else if (monsterSpawns[other][5] / 100 < monsterSpawns[index][5] / 100) {
                                return;
                            }
                        }
                    }
                    // A released wave enemy becomes idle at the x and y already in its slot; this
                    // branch does not reset its position.
                    monsters[index].actionState = 0;
                }
                // Falling below the map removes a wave enemy for good, while a roaming one goes
                // back to sleep and can wake again from its spawn row.
                if (monsters[index].posY > mapHeight) {
                    if (monsterSpawns[index][5] != -1) {
                        monsters[index] = null;
                        return;
                    }
                    monsters[index].actionState = -1;
                }
                if (monsters[index].actionState == -1) {
                    return;
                }
                // Frame count of the current animation: a 40-byte row holds 8 frames.
                int frameCount = enemyFrameData[(monsters[index].enemyKind << 3) + monsters[index].actionState].length / 5;
                // snap to a platform close below the enemy's feet
                if (platforms != null && monsters[index] != null && monsters[index].actionState != -1
                        && (monsters[index].enemyKind != 4 && monsters[index].enemyKind != 12 && monsters[index].enemyKind != 20)) {
                    // Types other than 4, 12 and 20 snap onto the first platform, in array order,
                    // that covers their x and whose top lies within 4 px above or below their y.
                    int ex = monsters[index].posX;
                    int ey = monsters[index].posY;
                    for (int p = 0; p < platforms.length; p++) {
                        if (ex >= platforms[p][0] && ex <= platforms[p][0] + platforms[p][2] && abs(platforms[p][1] - ey) < 5) {
                            monsters[index].posY = platforms[p][1];
                            break;
                        }
                    }
                }
                // Floor checks run for every enemy in state 5 and, in state 0, for every type
                // except 2, 4, 12 and 20.
                int needsFloor = 0;
                if (monsters[index].enemyKind != 12 && monsters[index].enemyKind != 20 && monsters[index].enemyKind != 4 && monsters[index].enemyKind != 2 || monsters[index].actionState == 5) {
                    if (monsters[index].actionState == 0 || monsters[index].actionState == 5) {
                        needsFloor = 1;
                    }
                } else {
                    needsFloor = 0;
                }
                if (needsFloor != 0) {
                    int ey = monsters[index].posY;
                    int px = monsters[index].posX;
                    int found;
                    // nearest platform at or below the enemy
                    if (platforms != null) {
                        // Only platforms at or below the enemy and fewer than 1000 px down are
                        // considered; the closest top wins.
                        int bestDist = 1000;
                        int best = -1;
                        for (int p = 0; p < platforms.length; p++) {
                            int dist;
                            if (px >= platforms[p][0] && px <= platforms[p][0] + platforms[p][2]
                                    && (dist = platforms[p][1] - ey) >= 0 && dist < bestDist) {
                                best = p;
                                bestDist = dist;
                            }
                        }
                        found = best;
                    } else {
                        found = -1;
                    }
                    int floor = found;
                    // A floor counts only when its top is at most 10 px below the enemy; otherwise
                    // the enemy falls.
                    if (found != -1 && platforms[floor][1] - monsters[index].posY <= 10) {
                        if (monsters[index].actionState == 5) {
                            // Landing from state 5 makes most types idle on the platform top, but
                            // types 12 and 20 go into state 2 and pay out their money and exp at
                            // once.
                            if (monsters[index].enemyKind != 12 && monsters[index].enemyKind != 20) {
                                monsters[index].actionState = 0;
                                monsters[index].actionFrame = 0;
                                monsters[index].posY = platforms[floor][1];
                            } else {
                                monsters[index].actionState = 2;
                                monsters[index].actionFrame = 0;
                                player.money += monsters[index].moneyReward;
                                // Money is capped at 99999; exp has no cap here.
                                if (player.money >= 99999) {
                                    player.money = 99999;
                                }
                                player.experience += monsters[index].experienceReward;
                                monsters[index].actionFrame = 0;
                                // Landed 12 and 20 enemies are placed 5 px below the platform top.
                                monsters[index].posY = platforms[floor][1] + 5;
                            }
                        } else if (monsters[index].actionState == 0) {
                            monsters[index].posY = platforms[floor][1];
                        }
                    } else {
                        // This also catches an idle enemy that has walked past a platform edge,
                        // since it then has no floor within 10 px.
                        monsters[index].actionState = 5;
                        monsters[index].actionFrame = 0;
                    }
                }
                // End of the animation: a finished state 2 clears the enemy, and most other states
                // go back to idle on frame 0.
                if (monsters[index].actionFrame >= frameCount) {
                    monsters[index].actionFrame = 0;
                    if (monsters[index].actionState == 2) {
                        // Outside stage 12, a roaming enemy that has finished state 2 sleeps so it
                        // can wake again; wave enemies, and every enemy in stage 12, are removed.
                        if (monsterSpawns[index][5] == -1 && screenId != 12) {
                            monsters[index].actionState = -1;
                            return;
                        }
                        monsters[index] = null;
                        return;
                    }
                    if (monsters[index].enemyKind == 12 && (monsters[index].actionState == 1 || monsters[index].actionState == 6 || monsters[index].actionState == 7)) {
                        // For type 12 in stateBeforeHit 3, the next state 3 starts on frame 12 -
                        // frameBeforeHit when frameBeforeHit is 2 to 6 (frameBeforeHit 4 gives frame 8), and
                        // on frame frameBeforeHit otherwise.
                        if (stateBeforeHit == 3) {
                            if (frameBeforeHit - 1 < 6 && frameBeforeHit - 1 > 0) {
                                monsters[index].actionFrame = (byte) (12 - frameBeforeHit);
                            } else {
                                monsters[index].actionFrame = frameBeforeHit;
                            }
                            monsters[index].actionState = 3;
                        } else {
                            monsters[index].actionState = 0;
                        }
                    } else {
                        monsters[index].actionState = 0;
                    }
                }
                // Row and byte offset of the current frame; the steps at ofs+3 and ofs+4 move the
                // enemy once per update.
                int anim = (monsters[index].enemyKind << 3) + monsters[index].actionState;
                int ofs = monsters[index].actionFrame * 5;
                if (monsters[index].enemyKind == 4) {
                    // type 4 moves vertically between its spawn limits
                    if (monsters[index].facesRight == 0) {
                        // Type 4 moves only along y, adding the step while facing 0 and
                        // subtracting it while facing 1.
                        monsters[index].posY = monsters[index].posY + enemyFrameData[anim][ofs + 4];
                    } else {
                        monsters[index].posY = monsters[index].posY - enemyFrameData[anim][ofs + 4];
                    }
                    // [2] and [3] act as y limits for type 4: reaching [2] or less sets facing 0,
                    // reaching [3] or more sets facing 1.
                    if (monsterSpawns[index][2] >= monsters[index].posY) {
                        monsters[index].facesRight = 0;
                    } else if (monsterSpawns[index][3] <= monsters[index].posY) {
                        monsters[index].facesRight = 1;
                    }
                } else {
                    if (monsters[index].facesRight == 0) {
                        // Facing 0 moves toward smaller x; the vertical step always applies, for
                        // example to a falling enemy.
                        monsters[index].posX = monsters[index].posX - enemyFrameData[anim][ofs + 3];
                    } else {
                        monsters[index].posX = monsters[index].posX + enemyFrameData[anim][ofs + 3];
                    }
                    monsters[index].posY = monsters[index].posY + enemyFrameData[anim][ofs + 4];
                    // A dying enemy still moves but skips turning, wall handling and attacks.
                    if (monsters[index].actionState == 2) {
                        return;
                    }
                    // Patrol turns happen only while idle, so an attacking enemy can pass its
                    // limits.
                    if (monsterSpawns[index][2] >= monsters[index].posX && monsters[index].actionState == 0) {
                        monsters[index].facesRight = 1;
                    } else if (monsterSpawns[index][3] <= monsters[index].posX && monsters[index].actionState == 0) {
                        monsters[index].facesRight = 0;
                    }
                    byte enemyType = monsters[index].enemyKind;
                    byte sprite = enemyFrameData[anim][ofs];
                    // push the enemy out of any wall it overlaps
                    if (walls != null && sprite != -1) {
                        int width = monsterFrames[enemyType][enemyFrameData[anim][ofs]].getWidth();
                        int left;
                        if (monsters[index].facesRight == 0) {
                            left = monsters[index].posX - enemyFrameData[anim][ofs + 1];
                        } else {
                            // When facing 1 the sprite is mirrored, so the anchor is measured from
                            // the right edge instead of the left.
                            left = monsters[index].posX - (width - enemyFrameData[anim][ofs + 1]);
                        }
                        int right = left + width;
                        int footY = monsters[index].posY + enemyFrameData[anim][ofs + 2];
                        for (int wall = 0; wall < walls.length; wall++) {
                            if (left < walls[wall][0] + walls[wall][2] && right > walls[wall][0] && footY > walls[wall][1]
                                    && footY < walls[wall][1] + walls[wall][3]) {
                                // Push out on the shorter side: with a wall at x 200 and width 20
                                // and an enemy spanning 190 to 210, pushLeft is 10 and pushRight
                                // is 30, so x drops by 10 and the enemy faces 0.
                                int pushLeft = right - walls[wall][0];
                                int pushRight = walls[wall][0] + walls[wall][2] - left;
                                if (pushLeft < pushRight) {
                                    monsters[index].posX -= pushLeft;
                                    monsters[index].facesRight = 0;
                                } else {
                                    monsters[index].posX += pushRight;
                                    monsters[index].facesRight = 1;
                                }
                                // Being pushed also cancels any attack and restarts the idle
                                // animation.
                                monsters[index].actionState = 0;
                                monsters[index].actionFrame = 0;
                            }
                        }
                    }
                }
                // Falling enemies never attack, and in stage 30 no enemy attacks.
                if (monsters[index].actionState == 5) {
                    return;
                }
                if (screenId == 30) {
                    return;
                }
                // Types in this first group, and types 3 and 12, return inside their case; only
                // types 18 and 20 go on to the shared code after the switch.
                switch (monsters[index].enemyKind) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 19:
                    case 21:
                    case 22:
                        // Ranged attack: idle, player ahead (mode 1), and randomRange(0, 99) below
                        // 10.
                        if (monsters[index].actionState == 0 && isPlayerAhead((byte) index, (byte) 1) && randomRange(0, 99) < 10) {
                            monsters[index].actionState = 4;
                            monsters[index].actionFrame = 0;
                        }
                        if (monsters[index].actionState == 4) {
                            // Type 0 fires shot type 0 and type 19 fires type 2; every other type
                            // in this group keeps the default of 0.
                            int shotType = 0;
                            if (monsters[index].enemyKind == 0) {
                                shotType = 0;
                            } else if (monsters[index].enemyKind == 18) {
                                shotType = 1;
                            } else if (monsters[index].enemyKind == 19) {
                                shotType = 2;
                            }
                            // The shot is made on exactly one frame of the attack, placed ahead of
                            // the enemy in its facing direction and raised by the shot's height
                            // offset.
                            if (monsters[index].actionFrame == shotOffsets[shotType][0]) {
                                int shotX;
                                if (monsters[index].facesRight == 0) {
                                    shotX = monsters[index].posX - shotOffsets[shotType][1];
                                } else {
                                    shotX = monsters[index].posX + shotOffsets[shotType][1];
                                }
                                spawnProjectile((byte) shotType, shotX, monsters[index].posY - shotOffsets[shotType][2], monsters[index].facesRight);
                            }
                        }
                        // Melee start when entry type*3 of attackRanges allows it and the
                        // player is ahead (mode 0).
                        if (monsters[index].actionState == 0 && attackRanges[monsters[index].enemyKind * 3] != -1 && randomRange(0, 99) < 100 && isPlayerAhead((byte) index, (byte) 0)) {
                            monsters[index].actionState = 3;
                            monsters[index].actionFrame = 0;
                        }
                        // A second start condition from entry type*3+2; here the enemy also turns
                        // toward the player, facing 0 when the player is to its left.
                        if (monsters[index].actionState == 0 && attackRanges[monsters[index].enemyKind * 3 + 2] != -1 && collidesWithEntity((byte) index)) {
                            monsters[index].actionState = 3;
                            monsters[index].actionFrame = 0;
                            if (monsters[index].posX > player.posX) {
                                monsters[index].facesRight = 0;
                            } else {
                                monsters[index].facesRight = 1;
                            }
                        }
                        // The effect is spawned only on the first frame of the death animation.
                        if (monsters[index].actionState == 2 && monsters[index].actionFrame == 0) {
                            addEffect(monsters[index].posX, monsters[index].posY, monsters[index].facesRight, (byte) 3);
                        }
                        // The hit is checked on every update during state 3, but lands only on a
                        // frame listed in enemyHitFrames for this type.
                        if (monsters[index].actionState == 3 && invincibleTime <= 0) {
                            int canHit = 0;
                            // Player states below 12 can always be hit; from state 12 up, the hit
                            // is skipped when the enemy is to the right and the player faces 0, or
                            // to the left and the player faces 1.
                            if ((monsters[index].posX <= player.posX || player.facesLeft != 0) && (monsters[index].posX >= player.posX || player.facesLeft != 1) || player.actionState < 12) {
                                canHit = 1;
                            }
                            if (canHit != 0) {
                                for (int k = 0; k < enemyHitFrames[monsters[index].enemyKind].length; k++) {
                                    if (enemyHitFrames[monsters[index].enemyKind][k] == monsters[index].actionFrame && collidesWithEntity((byte) index)) {
                                        // A positive shieldCount, or player states 8 to 10,
                                        // absorbs the hit: shieldCount is decremented and nothing
                                        // else changes.
                                        if (shieldCount > 0 || player.actionState == 8 || player.actionState == 9 || player.actionState == 10) {
                                            shieldCount--;
                                            return;
                                        }
                                        // The player is turned to match the enemy's facing.
                                        if (monsters[index].facesRight != player.facesLeft) {
                                            player.facesLeft = monsters[index].facesRight;
                                        }
                                        // elements form a cycle of five: double or half damage
                                        int damage = monsters[index].attackPower;
                                        // With enemy element 2, player element 3 takes double
                                        // damage and player element 1 takes half, because (2 + 1)
                                        // % 5 = 3 and (1 + 1) % 5 = 2.
                                        if (player.element == (monsters[index].element + 1) % 5) {
                                            damage <<= 1;
                                        } else if ((player.element + 1) % 5 == monsters[index].element) {
                                            damage /= 2;
                                        }
                                        // Defense cuts damage by a tenth of its value with integer
                                        // division: attack 20 doubled to 40 against defense 57
                                        // costs 40 - 5 = 35 hp.
                                        player.hitPoints -= damage - player.constitution / 10;
                                        player.rage += 14;
                                        if (player.rage > 100) {
                                            player.rage = 100;
                                        }
                                        // Hits less than 1800 ms apart build a combo; a longer gap
                                        // restarts it at 1.
                                        long previousHit = lastHitTime;
                                        lastHitTime = System.currentTimeMillis();
                                        if (lastHitTime - previousHit < 1800L) {
                                            player.hitStreak++;
                                        } else {
                                            player.hitStreak = 1;
                                        }
                                        // The first two hits of a combo give the light reaction
                                        // unless the player is in state 3, 4 or 5; a third hit, or
                                        // any hit from type 7 or 15, gives state 9.
                                        if (player.hitStreak < 3 && monsters[index].enemyKind != 7 && monsters[index].enemyKind != 15) {
                                            if (player.actionState != 3 && player.actionState != 4 && player.actionState != 5) {
                                                player.actionState = 1;
                                                player.actionFrame = 0;
                                                actionAnimation = 16;
                                                actionDuration = 2;
                                            } else {
                                                player.actionState = 9;
                                                actionAnimation = 15;
                                                actionDuration = 15;
                                                player.actionFrame = 0;
                                            }
                                        } else {
                                            player.actionState = 9;
                                            actionAnimation = 15;
                                            actionDuration = 15;
                                            player.actionFrame = 0;
                                        }
                                    }
                                }
                                // Returning here after the loop keeps this group out of the shared
                                // code after the switch.
                                return;
                            }
                        }
                        return;
                    case 3:
                        // Type 3 starts its attack only from idle frame 0, when randomRange(0, 99)
                        // is below 20.
                        if (monsters[index].actionState == 0 && monsters[index].actionFrame == 0 && randomRange(0, 99) < 20) {
                            monsters[index].actionState = 3;
                            monsters[index].actionFrame = 0;
                        }
                        if (monsters[index].actionState == 2 && monsters[index].actionFrame == 0) {
                            // Type 3's death effect is placed 2 px above its y and always uses
                            // facing 0.
                            addEffect(monsters[index].posX, monsters[index].posY - 2, 0, (byte) 3);
                        }
                        // Type 3 checks on every frame of state 3, with no hit-frame table, and
                        // skips players in states 1 and 13 to 18.
                        if (monsters[index].actionState == 3 && invincibleTime <= 0 && player.actionState != 1 && player.actionState != 13 && player.actionState != 14 && player.actionState != 15 && player.actionState != 17
                                && player.actionState != 18 && player.actionState != 16) {
                            // test the hit with a fixed pose, then restore the animation
                            monsters[index].actionState = 0;
                            byte savedFrame = monsters[index].actionFrame;
                            monsters[index].actionFrame = 4;
                            if (collidesWithEntity((byte) index)) {
                                if (shieldCount > 0 || player.actionState == 8 || player.actionState == 9 || player.actionState == 10) {
                                    shieldCount--;
                                    return;
                                }
                                // player.facesLeft becomes 0 when the enemy is to its right and 1
                                // otherwise, and a type 3 hit always gives state 9.
                                if (monsters[index].posX > player.posX) {
                                    player.facesLeft = 0;
                                } else {
                                    player.facesLeft = 1;
                                }
                                int damage = monsters[index].attackPower;
                                if (player.element == (monsters[index].element + 1) % 5) {
                                    damage <<= 1;
                                } else if ((player.element + 1) % 5 == monsters[index].element) {
                                    damage /= 2;
                                }
                                player.hitPoints -= damage - player.constitution / 10;
                                player.rage += 14;
                                if (player.rage > 100) {
                                    player.rage = 100;
                                }
                                player.actionState = 9;
                                actionAnimation = 15;
                                actionDuration = 15;
                                player.actionFrame = 0;
                            }
                            monsters[index].actionState = 3;
                            monsters[index].actionFrame = savedFrame;
                            return;
                        }
                        return;
                    case 12:
                        // Counts down once per update; while positive, this type cannot deal
                        // damage.
                        if (monsters[index].attackCooldown > 0) {
                            monsters[index].attackCooldown--;
                        }
                        if (monsters[index].actionState == 0 && isPlayerAhead((byte) index, (byte) 0) && randomRange(0, 99) < 40) {
                            monsters[index].actionState = 3;
                            monsters[index].actionFrame = 0;
                        }
                        if (monsters[index].actionState == 2 && monsters[index].actionFrame == 0) {
                            addEffect(monsters[index].posX, monsters[index].posY, monsters[index].facesRight, (byte) 3);
                        }
                        // Type 12 can hurt the player while idle as well as while attacking, but
                        // only in reach, with the invincibleTime at zero and the player below state 12.
                        if (monsters[index].actionState != 3 && monsters[index].actionState != 0 || invincibleTime > 0 || player.actionState >= 12 || !collidesWithEntity((byte) index) || monsters[index].attackCooldown > 0) {
                            return;
                        }
                        if (shieldCount <= 0 && player.actionState != 8 && player.actionState != 9 && player.actionState != 10) {
                            if (monsters[index].facesRight != player.facesLeft) {
                                player.facesLeft = monsters[index].facesRight;
                            }
                            int damage = monsters[index].attackPower;
                            if (player.element == (monsters[index].element + 1) % 5) {
                                damage <<= 1;
                            } else if ((player.element + 1) % 5 == monsters[index].element) {
                                damage /= 2;
                            }
                            player.hitPoints -= damage - player.constitution / 10;
                            player.rage += 14;
                            if (player.rage > 100) {
                                player.rage = 100;
                            }
                            player.actionFrame = 0;
                            // After a hit, type 12 waits 30 updates before it can hit again.
                            monsters[index].attackCooldown = 30;
                            // Players in states 3 to 6 get state 9, and all others get the light
                            // reaction.
                            if (player.actionState != 3 && player.actionState != 4 && player.actionState != 5 && player.actionState != 6) {
                                player.actionState = 1;
                                actionAnimation = 16;
                                actionDuration = 2;
                                return;
                            }
                            player.actionState = 9;
                            actionAnimation = 15;
                            actionDuration = 15;
                            return;
                        }
                        // Reached when shieldCount is positive or the player is in state 8, 9 or
                        // 10; the hit is absorbed.
                        shieldCount--;
                        return;
                    case 18:
                        {
                            int distance;
                            // Gap along the player's facing: enemy x minus player x when facing 0,
                            // and the reverse when facing 1.
                            if (player.facesLeft == 0) {
                                distance = monsters[index].posX - player.posX;
                            } else {
                                distance = player.posX - monsters[index].posX;
                            }
                            // A volley can start from idle when the gap is 41 to 129 px, the
                            // player faces the same way as the enemy, and randomRange(0, 99) is
                            // below 30.
                            if (monsters[index].actionState == 0 && distance > 40 && distance < 130 && player.facesLeft == monsters[index].facesRight && randomRange(0, 99) < 30) {
                                monsters[index].actionState = 4;
                                monsters[index].actionFrame = 0;
                                volleyShotsLeft = 3;
                            }
                            if (monsters[index].actionState == 0 && volleyShotsLeft >= 0) {
                                monsters[index].actionState = 4;
                                monsters[index].actionFrame = 0;
                            } else {
                                volleyShotsLeft = -1;
                            }
                            // From states 1 or 6, type 18 switches to melee when randomRange(0,
                            // 99) is below 30.
                            if ((monsters[index].actionState == 1 || monsters[index].actionState == 6) && randomRange(0, 99) < 30) {
                                monsters[index].actionState = 3;
                                monsters[index].actionFrame = 0;
                                volleyShotsLeft = -1;
                            }
                            // Type 18 always fires projectile type 1, at the frame and offsets in
                            // shotOffsets row 1.
                            if (monsters[index].actionState == 4 && monsters[index].actionFrame == shotOffsets[1][0]) {
                                int shotX;
                                if (monsters[index].facesRight == 0) {
                                    shotX = monsters[index].posX - shotOffsets[1][1];
                                } else {
                                    shotX = monsters[index].posX + shotOffsets[1][1];
                                }
                                spawnProjectile((byte) 1, shotX, monsters[index].posY - shotOffsets[1][2], monsters[index].facesRight);
                                if (volleyShotsLeft >= 0) {
                                    volleyShotsLeft--;
                                }
                            }
                            // Type 18's melee lands only on frame 2 and ignores elements.
                            if (monsters[index].actionState == 3 && invincibleTime <= 0 && 2 == monsters[index].actionFrame && collidesWithEntity((byte) index)) {
                                if (shieldCount > 0 || player.actionState == 8 || player.actionState == 9 || player.actionState == 10) {
                                    shieldCount--;
                                    return;
                                }
                                if (monsters[index].facesRight != player.facesLeft) {
                                    player.facesLeft = monsters[index].facesRight;
                                }
                                int damage = monsters[index].attackPower;
                                player.hitPoints -= damage - player.constitution / 10;
                                player.rage += 14;
                                if (player.rage > 100) {
                                    player.rage = 100;
                                }
                                player.actionState = 9;
                                actionAnimation = 15;
                                actionDuration = 15;
                                player.actionFrame = 0;
                            }
                            if (monsters[index].actionState == 2 && monsters[index].actionFrame == 0) {
                                addEffect(monsters[index].posX, monsters[index].posY, monsters[index].facesRight, (byte) 3);
                            }
                            // Type 18 goes on into the shared code below.
                            break;
                        }
                    // Type 20 has no code of its own and uses only the shared code after the
                    // switch.
                    case 20:
                        break;
                    // Types outside 0 to 22 get no attack logic.
                    default:
                        return;
                }
                // Shared melee start for types 18 and 20: table entry allowed, player ahead (mode
                // 0), and randomRange(0, 99) below 20.
                if (monsters[index].actionState == 0 && attackRanges[monsters[index].enemyKind * 3] != -1 && isPlayerAhead((byte) index, (byte) 0) && randomRange(0, 99) < 20) {
                    monsters[index].actionState = 3;
                    monsters[index].actionFrame = 0;
                }
                // Contact damage: touching an idle enemy in reach hurts the player and gives state
                // 9, unless the hit is absorbed.
                if (monsters[index].actionState == 0 && collidesWithEntity((byte) index) && invincibleTime <= 0) {
                    if (shieldCount <= 0 && player.actionState != 8 && player.actionState != 9 && player.actionState != 10) {
                        if (monsters[index].facesRight != player.facesLeft) {
                            player.facesLeft = monsters[index].facesRight;
                        }
                        int damage = monsters[index].attackPower;
                        player.hitPoints -= damage - player.constitution / 10;
                        player.rage += 14;
                        if (player.rage > 100) {
                            player.rage = 100;
                        }
                        player.actionState = 9;
                        actionAnimation = 15;
                        actionDuration = 15;
                        player.actionFrame = 0;
                        return;
                    }
                    shieldCount--;
                    return;
                }
                if (monsters[index].actionState == 2 && monsters[index].actionFrame == 0) {
                    addEffect(monsters[index].posX, monsters[index].posY, monsters[index].facesRight, (byte) 3);
                }
                // A long-reach attack, checked on each listed hit frame with a fixed band instead
                // of collidesWithEntity.
                if (monsters[index].actionState == 3 && invincibleTime <= 0) {
                    for (int k = 0; k < enemyHitFrames[monsters[index].enemyKind].length; k++) {
                        if (enemyHitFrames[monsters[index].enemyKind][k] == monsters[index].actionFrame) {
                            // long-reach attack: the player must stand in a band in front of the enemy
                            int inReach = 0;
                            // The band is 10 to 50 px beyond a 44 px offset: for an enemy at x 300
                            // facing 0, player x must be between 206 and 246, both excluded.
                            if (monsters[index].facesRight == 0) {
                                if (player.posX > monsters[index].posX - 44 - 50 && player.posX < monsters[index].posX - 44 - 10) {
                                    inReach = 1;
                                }
                            } else if (player.posX < monsters[index].posX + 44 + 50 && player.posX > monsters[index].posX + 44 + 10) {
                                inReach = 1;
                            }
                            if (inReach != 0) {
                                if (shieldCount > 0 || player.actionState == 8 || player.actionState == 9 || player.actionState == 10) {
                                    shieldCount--;
                                    return;
                                }
                                if (monsters[index].facesRight != player.facesLeft) {
                                    player.facesLeft = monsters[index].facesRight;
                                }
                                int damage = monsters[index].attackPower;
                                player.hitPoints -= damage - player.constitution / 10;
                                player.rage += 14;
                                if (player.rage > 100) {
                                    player.rage = 100;
                                }
                                // Before the light reaction, fallFrame is set to 0 if the
                                // player was in state 3 or 4, keeps the player's frame if it was
                                // in state 5, and is left unchanged otherwise.
                                if (player.actionState != 3 && player.actionState != 4) {
                                    if (player.actionState == 5) {
                                        fallFrame = player.actionFrame;
                                    }
                                } else {
                                    fallFrame = 0;
                                }
                                // Long-reach hits always give the light reaction (state 1 with 16
                                // and 2), even after several hits in a row.
                                player.actionState = 1;
                                player.actionFrame = 0;
                                actionAnimation = 16;
                                actionDuration = 2;
                            }
                        }
                    }
                    return;
                }
                return;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /*
     * Holds the game screen's state and the per-frame geometry used to test the player against
     * monsters and to place the player back on a platform. Player and monster boxes are built the same
     * way: a frame table row picks an image whose width and height give the box size, and byte offsets
     * shift it from the position, mirrored when the facing flag is nonzero. actionAnimation, set by
     * setAnimation or respawnPlayer, chooses the player's row in playerFrameData, which both tests read.
     */
	private boolean collidesWithEntity(byte monsterIndex)
    {
		int  frameExcess=0;
		try
{
// Slots whose actionState is -1 or 2 never collide.
if (monsters[monsterIndex].actionState!=-1 && monsters[monsterIndex].actionState!=2)
{
	byte monsterType=monsters[monsterIndex].enemyKind;
	int  animRow=(monsters[monsterIndex].enemyKind<<3)+monsters[monsterIndex].actionState;
	int  animCol=monsters[monsterIndex].actionFrame*5;

	// A frame index past the row's end falls back to the last frame.
	if (monsters[monsterIndex].actionFrame>=enemyFrameData[animRow].length/5) animCol=(enemyFrameData[animRow].length/5-1)*5;

	// clamp the player's frame to the last one of the current animation while measuring
	if (player.actionFrame>=playerFrameData[actionAnimation].length/5)
	{
		// With a 20-byte row (4 frames) and actionFrame 6, frameExcess is 3, so actionFrame is measured as 3.
		frameExcess=player.actionFrame-(playerFrameData[actionAnimation].length/5-1);
		player.actionFrame-=frameExcess;
    }

	int  pw=heroImages[playerFrameData[actionAnimation][player.actionFrame*5]].getWidth(),
		 ph=heroImages[playerFrameData[actionAnimation][player.actionFrame*5]].getHeight();

	int  mw=monsterFrames[monsterType][enemyFrameData[animRow][animCol+0]].getWidth(),
		 mh=monsterFrames[monsterType][enemyFrameData[animRow][animCol+0]].getHeight();

	int  px=(player.facesLeft==0?player.posX-playerFrameData[actionAnimation][1+player.actionFrame*5]:player.posX-(pw-playerFrameData[actionAnimation][1+player.actionFrame*5])),
		 py=player.posY-ph-playerFrameData[actionAnimation][2+player.actionFrame*5];

	int  mx=(monsters[monsterIndex].facesRight==0?monsters[monsterIndex].posX-enemyFrameData[animRow][animCol+1]:monsters[monsterIndex].posX-(mw-enemyFrameData[animRow][animCol+1])),
		 my=monsters[monsterIndex].posY-mh+enemyFrameData[animRow][animCol+2];
	// Puts back the amount removed, so the clamp only affects measuring.
	player.actionFrame+=frameExcess;

	// Comparisons are inclusive, so boxes that only touch at an edge count as a hit.
	if ((py<=my+mh && py+ph>=my) && (px<=mx+mw && px+pw>=mx))
		return true;
}
} catch (Exception ee) { if (frameExcess!=0) player.actionFrame+=frameExcess; }
// Any exception, such as a null slot or an index outside a table, yields false, with the
// player's frame put back.
return false;
	}

	private boolean isPlayerAhead(byte monsterIndex, byte rangeIndex)
	{
	int  frameExcess=0;
// A monster with facesRight 0 only reacts to a player on its left, with 1 only to one on its right.
try { if (player.posX>monsters[monsterIndex].posX	&& monsters[monsterIndex].facesRight==0)  return false;
	if (player.posX<monsters[monsterIndex].posX	&& monsters[monsterIndex].facesRight==1)  return false;
	boolean inRange=false;
	byte monsterType=monsters[monsterIndex].enemyKind;
	if (attackRanges[monsterType*3+rangeIndex]==-1) return false;
	int  animRow=(monsters[monsterIndex].enemyKind<<3)+monsters[monsterIndex].actionState;
	int  animCol=monsters[monsterIndex].actionFrame*5;
	if (monsters[monsterIndex].actionFrame>=enemyFrameData[animRow].length/5) animCol=(enemyFrameData[animRow].length/5-1)*5;
	if (player.actionFrame>=playerFrameData[actionAnimation].length/5)
	{
		frameExcess=player.actionFrame-(playerFrameData[actionAnimation].length/5-1);
		player.actionFrame-=frameExcess;
	}
	int  pw=heroImages[playerFrameData[actionAnimation][player.actionFrame*5]].getWidth();
	int  mw=monsterFrames[monsterType][enemyFrameData[animRow][animCol+0]].getWidth();
	int  px=player.facesLeft==0?player.posX-playerFrameData[actionAnimation][1+player.actionFrame*5]:player.posX-(pw-playerFrameData[actionAnimation][1+player.actionFrame*5]);
	int  mx=monsters[monsterIndex].facesRight==0?monsters[monsterIndex].posX-enemyFrameData[animRow][animCol+1]:monsters[monsterIndex].posX-(mw-enemyFrameData[animRow][animCol+1]);
	// Only the horizontal gap is tested, and overlapping boxes give false; with mx 100, px 60, pw
	// 20 the gap is 20, true when the limit is 30.
	if (monsters[monsterIndex].facesRight==0 && px+pw<mx)
	{
		 if (mx-(px+pw)<attackRanges[monsterType*3+rangeIndex]) inRange=true;
	} else if (monsters[monsterIndex].facesRight==1 && px>mx+mw)
	{
		 if (px-(mx+mw)<attackRanges[monsterType*3+rangeIndex]) inRange=true;
	}
	player.actionFrame+=frameExcess;
	return inRange;
} catch (Exception ee) { if (frameExcess!=0) player.actionFrame+=frameExcess; return false; }
	}

	private void setAnimation(int animationId)
    {
		// Ids 7, 9, 10 and any unlisted id leave actionAnimation and actionDuration unchanged.
		switch (animationId)
        {
            case 0:
                actionAnimation = 0;
                actionDuration = 2;
                // Only the idle case also resets fallFrame.
                this.fallFrame = -1;
                break;
            case 1:
                actionAnimation = 16;
                actionDuration = 2;
                break;
            case 2:
                actionAnimation = 2;
                actionDuration = 4;
                break;
            case 3:
                actionAnimation = 3;
                actionDuration = 7;
                break;
            case 4:
                actionAnimation = 4;
                actionDuration = 7;
                break;
            case 5:
                actionAnimation = 6;
                actionDuration = 11;
                break;
            case 6:
                actionAnimation = 13;
                actionDuration = 11;
                break;
            case 8:
                actionAnimation = 1;
                actionDuration = 15;
                break;
            case 11:
                actionAnimation = 8;
                actionDuration = 2;
                break;
            // Both ids use row 5 and differ only in duration.
            case 12:
                actionAnimation = 5;
                actionDuration = 4;
                break;
            case 13:
                actionAnimation = 5;
                actionDuration = 5;
                break;
            case 14:
                actionAnimation = 7;
                actionDuration = 8;
                break;
            case 15:
                actionAnimation = 10;
                actionDuration = 9;
                break;
            case 16:
                actionAnimation = 11;
                actionDuration = 8;
                break;
            case 17:
                actionAnimation = 9;
                actionDuration = 15;
                break;
            case 18:
                actionAnimation = 12;
                actionDuration = 10;
                break;
        }
	}

	private void respawnPlayer()
	{
		// Sets the idle animation directly, so fallFrame is not reset here as it would be by
		// setAnimation(0).
		player.itemCounts[23]--;
		player.actionFrame=0;
		player.facesLeft=0;
		player.actionState=0;
		screenId = 8;
		actionAnimation = 0;
		actionDuration = 2;
		player.hitPoints   =player.maxHitPoints;
		player.magicPoints   =player.maxMagicPoints;
		invincibleTime = 50;
		int nearestGap=10000,nearestRow=0;
		// put the player on the platform below, or else on the nearest one to the left
		for (int p=0; p<platforms.length; p++)
		{
			// Each platform row is x, y, width; the x range is inclusive at both ends.
			if (platforms[p][0]+platforms[p][2]>=player.posX && platforms[p][0]<=player.posX)
			{
				player.posY = platforms[p][1];
				// Modes 2, 5, 8 and 16 keep cameraY; otherwise a platform y of 200 gives cameraY
				// 49.
				if (stage==2 || stage==8 || stage==16) ;
				else if (stage==5) ;
				else cameraY=player.posY-136-15;
				canContinue = true;
				return;
			} else if (platforms[p][0]+platforms[p][2]<player.posX)
			{
				int gap=player.posX-platforms[p][0]-platforms[p][2];
				// Keeps the platform whose right edge is closest to the left of the player; ties
				// keep the earlier row.
				if (nearestGap>gap) { nearestRow=p; nearestGap=gap; }
			}
		}
		// With rows [0,200,100] and [150,180,50] and posX 130, row 0 wins, giving posX 85 and
		// posY 200; if no platform lies to the left, nearestRow stays 0, and canContinue and cameraY are
		// left unchanged.
		player.posX = platforms[nearestRow][0]+platforms[nearestRow][2]-15;
		player.posY = platforms[nearestRow][1];
	}

    /*
     * Runs one game tick for a side-scrolling action stage drawn on a MIDP Canvas. The tick first
     * picks the player's next action from the held key, the buffered key list and the end of the
     * current action, then moves the player by that action's frame data. It then resolves walls and
     * platforms, locks or scrolls the camera, and applies damage to monsters the attack frame
     * overlaps. Last, it checks story triggers and the stage goal. All of this works on shared fields:
     * `player` fields, `screenId`, `stage`, and the parallel `monsters`/`monsterSpawns` arrays. Most
     * steps read values written by earlier steps in the same call.
     */
    /**
     * 游戏刷新
     */
	private void updateFrame() {
		// Any exception thrown during the tick ends it at once, keeping whatever fields were
		// already changed.
		try {
			if (!levelUpActive && (player.actionState != 13 || player.actionFrame != 1)
					&& (player.actionState != 14 || player.actionFrame != 1 && player.actionFrame != 4)
					&& (player.actionState != 15 || player.actionFrame != 1) && (player.actionState != 12 || player.actionFrame != 1)
					&& (player.actionState != 17 || player.actionFrame != 1 && player.actionFrame != 3 && player.actionFrame != 5)
					&& player.actionState == 10 && player.actionFrame != 1) {
				// nothing to do in this state
			}

			// Screen 22 is entered on level-up below with screenBeforeLevelUp saved, so the tick does
			// nothing until another screen is set.
			if (screenId >= 22 && screenId < 30) {
				return;
			}

			if (stage == 3) {
				// In stage 3, leaving the band from 50 to screenHeight + 20 pixels relative to cameraY either
				// ends the game (saveBuffer[23] at zero or below) or calls respawnPlayer.
				if (player.posY - cameraY >= screenHeight + 20 || player.posY - cameraY < 50) {
					if (player.itemCounts[23] <= 0) {
						player.hitPoints = 0;
						canContinue = false;
						screenId = 10;
						loadImages(endImages, 0, "end", 1, 1);
					} else {
						respawnPlayer();
					}
				}
			} else if (stage == 15 && keyState == 1) {
				// Stage 15 steering: -4/54 and -3/52 move x by 8 only while facesLeft already
				// matches, and -1/50 and -2/56 move y by 8 with a floor of 65.
				if ((keyCode == -4 || keyCode == 54) && player.facesLeft == 0) {
					player.posX += 8;
				} else if ((keyCode == -3 || keyCode == 52) && player.facesLeft == 1) {
					player.posX -= 8;
				} else if (keyCode == -1 || keyCode == 50) {
					player.posY -= 8;
					if (player.posY < 65)
						player.posY = 65;
				} else if (keyCode == -2 || keyCode == 56) {
					player.posY += 8;
				}

				if (player.actionState < 3 && player.actionState > 6 || player.actionState == 1 && fallFrame == -1) {
					platforms[0][1] = player.posY;
				}
			}

			// With hitPoints at zero or below, defeat is only resolved in actions 5, 6 and 12, or on
			// the last frame of action 10, so a knock-down finishes before the end screen or
			// reset.
			if (player.hitPoints <= 0 && (player.actionState == 5
					|| player.actionState == 6
					|| player.actionState == 12
					|| player.actionState == 10 && player.actionFrame == actionDuration - 1)) {
				if (player.itemCounts[23] <= 0) {
					canContinue = false;
					screenId = 10;
					loadImages(endImages, 0, "end", 1, 1);
					return;
				}
				respawnPlayer();
			}
			// A player defeated during action 1 is switched to action 8 from frame 0.
			if (player.hitPoints <= 0 && player.actionState == 1) {
				player.actionState = 8;
				player.actionFrame = 0;
			}

			// While actions 3 to 6 run, a held -4/54 or -3/52 sets facesLeft and moves x by 8 per
			// tick, on top of the frame step.
			if (keyState == 1
					&& (player.actionState == 3
							|| player.actionState == 4
							|| player.actionState == 5
							|| player.actionState == 6)) {
				if (keyCode == -4 || keyCode == 54) {
					player.facesLeft = 0;
					player.posX += 8;
				}
				if (keyCode == -3 || keyCode == 52) {
					player.facesLeft = 1;
					player.posX -= 8;
				}
			}
			if (keyState == 1 && player.actionState == 2) {
				if (keyCode == -4 || keyCode == 54) {
					player.facesLeft = 0;
				}
				if (keyCode == -3 || keyCode == 52) {
					player.facesLeft = 1;
				}
			}
			// 按键松开时切换到站立状态 并清空指针位置
			if (keyState == 0 && player.actionState == 2) {
				player.actionState = 0;
				player.actionFrame = 0;
				keyHistoryCount = 0;
			}
			// The running action has played all its frames, so the next action is chosen here.
			if (player.actionFrame >= actionDuration) {// 动作已执行完成
				// 升级
				if (player.experience >= player.experienceNeeded) {
					if (player.level < 99) {
						player.experience = 0;

						// 升级经验
						player.experienceNeeded = 5 * (player.level + 2) * (player.level + 1);
						player.statPoints += 2;
						levelUpImages = new Image[5];

						loadImages(levelUpImages, 0, "promotion", 0, 4);

						savedSequenceFrame = sequenceFrame;
						sequenceFrame = 0;
						int bestIdx = -1;
						int bestDist = 1000;// 计算距离的最小值
						// 找到脚下最近的平台
						for (int j2 = 0; j2 < platforms.length; j2++) {
							if (player.posX >= platforms[j2][0] && player.posX <= platforms[j2][0] + platforms[j2][2]) { // 判断x轴坐标
								int distance = platforms[j2][1] - player.posY;
								if (bestDist > distance && distance >= 0) {
									bestDist = distance;
									bestIdx = j2;
								}
							}
						}
						if (bestIdx != -1 && stage != 15 && stage != 5 && stage != 16) {
							player.posY = platforms[bestIdx][1];
							// cameraY = posY - 263 makes the later vertical camera difference (posY
							// - cameraY - 15 - 248) zero, so no jump follows.
							cameraY = player.posY - 248 - 15;
						}
						player.actionState = 0;
						setAnimation(player.actionState);
						screenBeforeLevelUp = screenId;
						screenId = 22;
						levelUpActive = true;
						return;
					} else {
						// At level 99 experience is held at the threshold instead of growing.
						player.experience = player.experienceNeeded;
					}
				}
				byte lastAction = player.actionState;
				// comboCount counts consecutive hits; it is cleared here but restored for moves
				// that chain from the current one.
				byte lastCombo = comboCount; // 备份
				comboCount = 0;
				player.actionFrame = 0;
				// Walking starts or continues from actions 0 or 2 on a horizontal key, except in
				// stage 9 with subState 0 and stages 10 to 14 with exitPromptRequest 1, which leave the
				// player in action 0.
				if (keyState == 1 && (lastAction == 2 || lastAction == 0)
						&& (keyCode == -4 || keyCode == 54 || keyCode == -3 || keyCode == 52)) {
					if (stage != 15) {
						if (stage == 9 && subState == 0) {
							return;
						}
						if (stage >= 10 && stage <= 14 && exitPromptRequest == 1) {
							return;
						}
						player.actionState = 2;
					}
					if (keyCode == -4 || keyCode == 54) {
						player.facesLeft = 0;
					}
					if (keyCode == -3 || keyCode == 52) {
						player.facesLeft = 1;
					}
					// Only starting from standing spawns effect type 1.
					if (lastAction == 0) {
						addEffect(player.posX, player.posY, player.facesLeft, (byte) 1);
					}
				} else if (lastAction == 13) {
					player.actionState = 0;
					if (keyHistoryCount > 0 && keyHistoryCount < 17
							&& (keyHistory[keyHistoryCount - 1] == -5 || keyHistory[keyHistoryCount - 1] == 53)) {
						player.actionState = 14;
						comboCount = lastCombo;
						keyHistoryCount--;
					}
				} else if (lastAction == 14) {
					player.actionState = 0;
					boolean noSpecialMove = true;
					// With comboCharmTimer running and rage above 80, the newest key picks move 18, 17
					// or 16, which costs 80 rage unless rageCharmTimer is nonzero.
					if (comboCharmTimer > 0) {
						if (keyHistoryCount > 0 && keyHistoryCount < 17
								&& player.rage > 80) {
							if (keyHistory[keyHistoryCount - 1] == -3
									|| keyHistory[keyHistoryCount - 1] == 52) {
								player.actionState = 18;
								keyHistoryCount--;
								comboCount = lastCombo;
								if (rageCharmTimer == 0) {
									player.rage -= 80;
								}
								noSpecialMove = false;
							} else if (keyHistory[keyHistoryCount - 1] == -1
									|| keyHistory[keyHistoryCount - 1] == 50) {
								player.actionState = 17;
								keyHistoryCount--;
								comboCount = lastCombo;
								if (rageCharmTimer == 0) {
									player.rage -= 80;
								}
								noSpecialMove = false;
							} else if (keyHistory[keyHistoryCount - 1] == -4
									|| keyHistory[keyHistoryCount - 1] == 54) {
								player.actionState = 16;
								keyHistoryCount--;
								comboCount = lastCombo;
								if (rageCharmTimer == 0) {
									player.rage -= 80;
								}
								noSpecialMove = false;

							}
						} else {
							keyHistoryCount = 0;
						}
					}
					// Otherwise a buffered pair of -5 then -2 (or 53 then 56) chains into action
					// 15 and consumes both entries.
					if (noSpecialMove && keyHistoryCount > 0 && keyHistoryCount < 17) {
						if (keyHistory[keyHistoryCount - 1] == -2 && keyHistory[keyHistoryCount - 2] == -5 || keyHistory[keyHistoryCount - 1] == 56 && keyHistory[keyHistoryCount - 2] == 53) {
							player.actionState = 15;
							keyHistoryCount -= 2;
							comboCount = lastCombo;
						} else {
							keyHistoryCount = 0;
						}
					}
				} else if (lastAction == 15) {
					player.actionState = 0;
					if (keyHistoryCount > 0 && keyHistoryCount < 17
							&& player.rage > 80) {
						if (keyHistory[keyHistoryCount - 1] == -3 || keyHistory[keyHistoryCount - 1] == 52) {
							// From action 15 the horizontal key is read relative to facesLeft: in
							// facesLeft 0, -3/52 gives 18 and -4/54 gives 16, and in facesLeft 1 the two
							// are swapped.
							if (player.facesLeft == 0) {
								player.actionState = 18;
							} else {
								player.actionState = 16;
							}

							keyHistoryCount--;
							comboCount = lastCombo;
							if (rageCharmTimer == 0) {
								player.rage -= 80;
							}
						} else if (keyHistory[keyHistoryCount - 1] == -1 || keyHistory[keyHistoryCount - 1] == 50) {
							player.actionState = 17;

							keyHistoryCount--;
							comboCount = lastCombo;
							if (rageCharmTimer == 0) {
								player.rage -= 80;
							}
						} else if (keyHistory[keyHistoryCount - 1] == -4 || keyHistory[keyHistoryCount - 1] == 54) {
							if (player.facesLeft == 0) {
								player.actionState = 16;
							} else {
								player.actionState = 18;
							}
							keyHistoryCount--;
							comboCount = lastCombo;
							if (rageCharmTimer == 0) {
								player.rage -= 80;
							}
						}
					} else {
						keyHistoryCount = 0;
					}
				} else if (lastAction == 3) {
					player.actionState = 5;
					keyHistoryCount = 0;
				} else if (lastAction == 4) {
					player.actionState = 6;
					keyHistoryCount = 0;
				} else if (lastAction == 12) {
					// Actions 12 and 1 resume action 5 at frame fallFrame; action 1 with fallFrame -1 goes
					// back to standing instead.
					player.actionFrame = (byte) fallFrame; // 切换动画
					player.actionState = 5;
					keyHistoryCount = 0;
				} else if (lastAction == 1) {
					if (fallFrame != -1) {
						player.actionFrame = (byte) fallFrame; // 切换动画
						player.actionState = 5;
					} else {
						player.actionState = 0;
					}
					keyHistoryCount = 0;
				} else {
					player.actionState = 0;
					keyHistoryCount = 0;
					if (lastAction == 10) {
						// Finishing action 10 starts a 25-tick invincibleTime, counted down once per
						// tick further below.
						invincibleTime = 25;
					}
				}
			}
			// effectOffset above zero forces action 11 every tick, overriding the choice just
			// made.
			if (effectOffset > 0) {
				player.actionState = 11;
			}
			setAnimation(player.actionState);
			int previousLives = player.posY;
			if (stage != 7) {
				// Example: frame 2 reads bytes 13 and 14 of the action's row.
				byte stepX = playerFrameData[actionAnimation][3 + player.actionFrame * 5];// 当前动画x方向偏移
				byte stepY = playerFrameData[actionAnimation][4 + player.actionFrame * 5];// 当前动画y方向偏移
				if (player.facesLeft == 0) {
					player.posX += stepX;
				} else {
					player.posX -= stepX;
				}
				// Example: a block at x 100 pushes a player at x 105 and inside its height back to
				// x 88 (100 - 12).
				if (walls != null) {
					try {
						for (int j3 = 0; j3 < walls.length; j3++) {
							if (player.posY > walls[j3][1] && player.posY < walls[j3][1] + walls[j3][3]) { // 判断y轴坐标

								if (player.posX > walls[j3][0] - 12 && player.posX < walls[j3][0] + 16 + 4) { // 判断x轴坐标
									player.posX = walls[j3][0] - 12;
								} else if (player.posX > walls[j3][0]+ walls[j3][2] - 16 - 4 && player.posX <walls[j3][0] + walls[j3][2] + 12) {
									player.posX = walls[j3][0] + walls[j3][2] + 12;
								}
							} else if (player.posY >= walls[j3][1] + walls[j3][3] && player.posY < walls[j3][1]+ walls[j3][3] + 15) {
								if (player.posX > walls[j3][0] && player.posX < walls[j3][0]+ walls[j3][2]) {
									player.posY = walls[j3][1] + walls[j3][3] + 15;
								}
							}
						}
					} catch (Exception e2){}
				}
				// Actions 5, 6, 8 and 9 fall with the y step and look for the nearest platform at
				// or below the player.
				if (player.actionState == 5
						|| player.actionState == 6
						|| player.actionState == 8
						|| player.actionState == 9) {
					int bestIdx = -1;
					int bestDist = 1000;// 计算距离的最小值
					for (int j2 = 0; j2 < platforms.length; j2++) {
						if (player.posX >= platforms[j2][0]
								&& player.posX <= platforms[j2][0]+ platforms[j2][2]) { // 判断x轴坐标
							int distance = platforms[j2][1] - player.posY;
							if (bestDist > distance && distance >= 0) {
								bestDist = distance;
								bestIdx = j2;
							}
						}
					}
					// Example: player at y 200 over a platform at y 210 (distance 10) with a y
					// step of 12 lands at 210 instead of passing through.
					if (bestIdx != -1 && stepY >= bestDist) { // 和平台碰撞
						if (player.actionState == 5
								|| player.actionState == 6) {
							player.posY = platforms[bestIdx][1];
							player.actionState = 0;
							actionAnimation = 0;
							actionDuration = 2;
							player.actionFrame = 0;
							addEffect(player.posX,player.posY,player.facesLeft ,(byte)0);
						}
						else if ( player.actionFrame >= 7) {
							player.posY = platforms[bestIdx][1];
							player.actionState = 10;
							actionAnimation = 14;
							actionDuration = 8;
							player.actionFrame = 0;
							addEffect(player.posX,player.posY,player.facesLeft ,(byte)0);
						
						}
					}

					// 未和平台碰撞

					else {
						player.posY += stepY;
					}
				} else {
					player.posY += stepY;
				}
			}
			// 检测边界
			if (player.posX >= levelWidth - 20) {
				player.posX = levelWidth - 20;
			} else if (player.posX < 20) {
				player.posX = 20;
			}

			if (stage == 3) {
				if (player.posX >= levelWidth - 86) {
					player.posX = levelWidth - 86;
				}
			}

			// Outside the listed stages a y above 40 is reset to 60; a fall past mapHeight sets hitPoints
			// to -1 so the defeat checks act on it.
			if (stage != 15) {
				if (player.posY < 40 
						&& stage != 17 
						&& stage != 2
						&& stage != 8 && stage != 16) {
					player.posY = 60;
				} else {
					if (player.posY > mapHeight) {
						player.hitPoints = -1;
					}
				}
			} else {
				if (player.posY > screenHeight - 24)
					player.posY = screenHeight - 24;

			}

			// --------------- 机关触发 --------------- *****
			if (areaBounds != null && screenId != 12 && screenId != 30) {
				boolean found = false;
				for (int i = 0; i < areaBounds.length; i++) {
					if (player.posX >= areaBounds[i][1] - (screenWidth - 80)) {
						for (int j2 = 0; j2 < monsters.length; j2++) {
							if (monsters[j2] != null && monsterSpawns[j2][5] != -1) {
								if ((monsterSpawns[j2][5] % 100 / 10) == i) {
									screenId = 12;
									areaIndex = (byte) i;
									found = true;
									addEffect(screenWidth / 2 - 5, screenHeight / 3, 0, (byte) 9);

									break;
								}
							}
						}
					}
					if (found)
						break;
				}

			}
			// Screen 12 stays while any monster of the locked group remains; once none remain the
			// screen returns to 8 and effect 10 is shown.
			if (screenId == 12) {
				screenId = 8;
				for (int i = 0; i < monsters.length; i++) {
					if (monsters[i] != null && monsterSpawns[i][5] != -1) {
						if ((monsterSpawns[i][5] % 100 / 10) == areaIndex) {
							screenId = 12;
							break;// 还有怪
						}
					}
				}
				if (screenId == 8) {
					addEffect(screenWidth - 30, screenHeight / 2 - 10, 0, (byte) 10);
				}
			}

			// ----------------- 摄像机移动 ------------------------------
			if (screenId != 30 && stage != 15) {
				// 摄像机跟随角色
				int targetX;
				if (player.facesLeft == 0) {
					targetX = 80;
				} else {
					targetX = screenWidth - 80;
				}

				int moveSpeed = 8;
				int diff;
				// Example: facesLeft 0, x 300 and cameraX 100 give a diff of 120, above 8, so cameraX moves
				// to 108; within 8 pixels it snaps to x - 80.
				if ((diff = (player.posX - cameraX) - targetX) > moveSpeed) {
					cameraX += moveSpeed;
				} else if (diff < -moveSpeed) {
					cameraX -= moveSpeed;
				} else {
					cameraX = player.posX - targetX;
				}

			} else if (stage == 15) {
				// Stage 15 scrolls by 10 per tick; inactive monsters (actionState -1) spawn 50 above
				// the player with a 30 percent chance, and the rest move with the view.
				cameraX += 10;
				player.posX += 10;

				for (int i = 0; i < monsters.length; i++) {
					if (monsters[i].actionState == -1) {
						if (randomRange(0, 100) < 30) { // 在窗口上部随机出现怪
							monsters[i].actionState = 0;
							monsters[i].posY = player.posY - 50;
							monsters[i].posX = monsterSpawns[i][0];
						} else {
							continue;
						}

					}

					monsters[i].posX += 10;
					monsterSpawns[i][0] += 10;
					monsterSpawns[i][2] += 10;
					monsterSpawns[i][3] += 10;
				}
			}

			if (stage != 3 && stage != 2 && stage != 8 && stage != 16) {
				if (stage >= 9 && stage <= 14) {
					cameraY = -45;
				} else if (stage == 5) {
					cameraY = -15;
				} else {
					// Example: y 400 with cameraY 130 gives deltaY 7; while falling cameraY jumps to 137,
					// and a negative deltaY only eases by 3 per tick.
					int deltaY = player.posY - cameraY - 15 - 248;
					if ((player.posY - previousLives) > 0) {
						if (deltaY < 0) {
							cameraY += 3;
						} else
							cameraY += deltaY;
					} else {
						if (deltaY < -3) {
							cameraY -= 3;
						} else
							cameraY += deltaY;
					}
				}
			}

			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX > levelWidth - screenWidth) {
				cameraX = levelWidth - screenWidth;
			}
			// Stage 3 is set after the clamp, so its fixed cameraX of -33 always wins.
			if (stage == 3) {
				cameraX = -33;
			}

			if (cameraY > mapHeight - screenHeight - 15) {
				cameraY = mapHeight - screenHeight - 15;
			}
			if (stage == 15) {
				cameraY = -15;
			}
			if (screenId == 12) {
				// While locked, the camera stays between areaBounds[areaIndex][0] and
				// areaBounds[areaIndex][1] - screenWidth.
				if (cameraX < areaBounds[areaIndex][0]) {
					cameraX = areaBounds[areaIndex][0];
				}
				if (cameraX > areaBounds[areaIndex][1] - screenWidth) {
					cameraX = areaBounds[areaIndex][1] - screenWidth;
				}

			}
			if (screenId == 12
					|| screenId == 30
					|| stage == 15
			) {
				// 约束人物移动范围
				if (player.posX < cameraX + 10) {
					player.posX = cameraX + 10;
				}
				if (player.posX > cameraX + screenWidth - 10) {
					player.posX = cameraX + screenWidth - 10;
				}
			}

			// 攻击碰撞检测
			if (monsters != null) {
				hitsThisTick = 0;
				for (int i = 0; i < monsters.length; i++) {
					// A monster can be hit only when it is in front of the player for the current
					// facesLeft, or from any side in actions above 15; states -1, 1, 2, 6 and 7 cannot
					// be hit.
					if (monsters[i] != null
							&& monsters[i].actionState != -1
							&& monsters[i].actionState != 2
							&& monsters[i].actionState != 1
							&& monsters[i].actionState != 6
							&& monsters[i].actionState != 7
							&& ((monsters[i].posX <= player.posX || player.facesLeft != 1)
									&& (monsters[i].posX >= player.posX || player.facesLeft != 0)
									|| player.actionState > 15)
							&& collidesWithEntity((byte) i)) {
						byte prevActive = monsters[i].actionState;// 备份
						byte prevTeam = monsters[i].actionFrame;
						// Each attack hits only on its listed frames, and hitPoints is lowered as the
						// monster's remaining hit points.
						if ((player.actionState == 13 || player.actionState == 12) && player.actionFrame == 2) {
							int power = player.strength;
							// Example: element 2 against element 1 matches (1 + 1) % 5, so power is
							// halved; against element 3 it matches (2 + 1) % 5, so power is
							// doubled.
							if (player.element == (monsters[i].element + 1) % 5) {
								power = power / 2;
							} else if ((player.element + 1) % 5 == monsters[i].element) {
								power = power << 1;
							}
							monsters[i].hitPoints = (monsters[i].hitPoints - power);
							monsters[i].actionState = 1;
							monsters[i].actionFrame = 0;
						} else if (player.actionState == 14 && player.actionFrame == 2) {
							int power = player.strength * 3 / 2 ;
							if (player.element == (monsters[i].element + 1) % 5) {
								power = power / 2;
							} else if ((player.element + 1) % 5 == monsters[i].element) {
								power = power << 1;
							}
							monsters[i].hitPoints = (monsters[i].hitPoints - power);
							monsters[i].actionState = 1;
							monsters[i].actionFrame = 0;
						} else if (player.actionState == 14 && player.actionFrame >= 4) {
							int power = player.strength << 1;
							if (player.element == (monsters[i].element + 1) % 5) {
								power = power / 2;
							} else if ((player.element + 1) % 5 == monsters[i].element) {
								power = power << 1;
							}
							// facesRight 0 marks a monster right of the player (set at the end of the
							// hit), so knockback pushes it away from the player.
							if (monsters[i].facesRight == 0)
								monsters[i].posX += 5;
							else
								monsters[i].posX -= 5;

							monsters[i].hitPoints = (monsters[i].hitPoints - power);
							monsters[i].actionState = 1;
							monsters[i].actionFrame = 0;
						} else if (player.actionState == 15
								&& player.actionFrame == 3
						) {
							int power = player.strength * 3;
							if (player.element == (monsters[i].element + 1) % 5) {
								power = power / 2;
							} else if ((player.element + 1) % 5 == monsters[i].element) {
								power = power << 1;
							}
							if (monsters[i].facesRight == 0)
								monsters[i].posX += 3;
							else
								monsters[i].posX -= 3;
							monsters[i].hitPoints = (monsters[i].hitPoints - power);
							monsters[i].actionState = 1;
							monsters[i].actionFrame = 0;
						} else if (player.actionState == 17) {
							int power = player.strength * 3;
							if (player.element == (monsters[i].element + 1) % 5) {
								power = power / 2;
							} else if ((player.element + 1) % 5 == monsters[i].element) {
								power = power << 1;
							}
							byte distanceX = (byte) abs(monsters[i].posX - player.posX);
							// Monsters closer than 20 are pushed to 20 on their side, and damage
							// only lands on every third frame.
							if (distanceX < 20) { // 把过近的敌人推到角色两侧
								if (monsters[i].facesRight == 0)
									monsters[i].posX = player.posX + 20;
								else
									monsters[i].posX = player.posX - 20;
							}
							if (player.actionFrame % 3 == 0) {
								monsters[i].hitPoints = monsters[i].hitPoints - power;
								monsters[i].actionFrame = 0;
								monsters[i].actionState = 7;
							}

						} else if (player.actionState == 16 && monsters[i].actionState != 6) {
							int power = player.strength << 2;
							if (player.element == (monsters[i].element + 1) % 5) {
								power = power / 2;
							} else if ((player.element + 1) % 5 == monsters[i].element) {
								power = power << 1;
							}
							monsters[i].hitPoints = monsters[i].hitPoints - power;
							monsters[i].actionFrame = 0;
							monsters[i].actionState = 6;
						} else if (player.actionState == 18 && monsters[i].actionState != 6) {
							int power = player.strength << 2;
							if (player.element == (monsters[i].element + 1) % 5) {
								power = power / 2;
							} else if ((player.element + 1) % 5 == monsters[i].element) {
								power = power << 1;
							}
							monsters[i].hitPoints = monsters[i].hitPoints - power;
							monsters[i].actionFrame = 0;
							monsters[i].actionState = 6;
						} else {
							// Frames outside an attack window skip the hit bookkeeping below.
							continue;
						}
						hitsThisTick++;
						// Each hit adds 10 rage, capped at 100; the special moves above need more
						// than 80.
						player.rage += 10;
						if (player.rage > 100) {
							player.rage = 100;
						}
						if (monsters[i].enemyKind == 12) {
							addEffect(monsters[i].posX,monsters[i].posY,monsters[i].facesRight,(byte)7);
						}
						// In story mode 9, knocking a kind 22 monster to 3500 or below removes it
						// and opens dialog 12 instead of a normal defeat.
						if (player.storyStep == 9 && monsters[i].enemyKind == 22 && monsters[i].hitPoints <= 3500) {
							if (player.posX < monsters[i].posX) {
								bossOnRight = true;
							} else {
								bossOnRight = false;
							}
							subState = -1;
							monsters[i] = null;
							player.storyStep = 10;
							dialogId = 12;
							screenId = 17;
							loadImages(dialogImages, 0, "dialog", 0, 5);
							loadImages(dialogImages, 6, "dialog", 16, 16);
							loadImages(dialogImages, 7, "npc", 0, 1);
							loadImages(dialogImages, 9, "npc", 6, 8);

							return;
						}
						// At zero or below the monster is defeated: kinds 12 and 20 go to state 5
						// (2 in stage 15), the rest go to state 2, and money (capped at 99999)
						// and experience gain its moneyReward and experienceReward.
						if (monsters[i].hitPoints <= 0) {
							if (player.facesLeft == 0) {
								addEffect(player.posX + 10,player.posY - 40,monsters[i].moneyReward,(byte)8);
							} else {
								addEffect(player.posX - 10,player.posY - 40,monsters[i].moneyReward,(byte)8);
							}

							if (monsters[i].enemyKind != 12 && monsters[i].enemyKind != 20) {
								monsters[i].actionState = 2;
							} else {
								monsters[i].actionState = 5;
								if (stage == 15) {
									monsters[i].actionState = 2;
								}
								monsters[i].actionFrame = 0;
								player.money += monsters[i].moneyReward;
								if (player.money >= 99999)
									player.money = 99999;
								player.experience += monsters[i].experienceReward;
							}
							monsters[i].actionFrame = 0;
							player.money += monsters[i].moneyReward;
							if (player.money >= 99999)
								player.money = 99999;
							player.experience += monsters[i].experienceReward;
						} else if (monsters[i].enemyKind == 12) {
							// A kind 12 monster that survives keeps its state before the hit in
							// stateBeforeHit and frameBeforeHit.
							stateBeforeHit = prevActive;
							frameBeforeHit = prevTeam;
						}
						addEffect(monsters[i].posX,monsters[i].posY,monsters[i].facesRight,(byte)2);

						if (monsters[i].posX > player.posX) {
							monsters[i].facesRight = 0;
						} else {
							monsters[i].facesRight = 1;
						}
					}

				}
				if (hitsThisTick == 0) {
					comboCount = 0;
				} else {
					// comboCount grows across consecutive hitting ticks and is cleared by a tick
					// with no hit.
					comboCount += hitsThisTick;
				}
			}
			if (player.actionState == 17 && (player.actionFrame % 4 == 0)) {
				addEffect(player.posX,player.posY,player.facesLeft,(byte)0);

			}
			if (invincibleTime > 0) {
				invincibleTime--;
			}

			// ------------------- 特殊剧情 ----------------------------*****
			if (player.storyStep == 6 && stage == 4 && player.posX > 255) {
				bounceTicks = 20;
				player.storyStep = -6;
				return;
			}
			// The stage is only finished once x reaches 30 short of stageGoals[stage - 1][0];
			// stage 3 also needs y within 10 of its second column.
			if (player.posX < stageGoals[stage - 1][0] - 30) { // 没到结尾
				return;
			}

			if (stage == 1
					|| stage == 2
					|| stage == 3
					|| stage == 4
					|| stage == 5
					|| stage == 6
					|| stage == 8
					|| stage == 10
					|| stage == 11
					|| stage == 13
					|| stage == 14
					|| stage == 16
					|| stage == 12
					|| stage == 17) {
				if (stage == 3) {
					if (abs(player.posY - stageGoals[stage - 1][1]) >= 10) {
						return;
					}
					canContinue = true;
					screenId = 10;
					loadImages(endImages, 0, "end", 0, 0);
				}
				// Stage 4 cannot finish before story mode 7, and the story modes below open a
				// dialog and advance the mode instead of finishing.
				if (player.storyStep < 7 && stage == 4) {
					return;
				}
				if (player.storyStep == 20 && stage == 4) {
					subState = 0;
					dialogId = 18;
					player.storyStep = 21;
					loadImages(dialogImages, 0, "dialog", 0, 0);
					loadImages(dialogImages, 1, "dialog", 3, 4);
					screenId = 17;
					return;
				}
				if (player.storyStep == 15 && (stage == 1 || stage == 6)) {
					player.storyStep = 16;
					subState = 0;
					dialogId = 15;
					loadImages(dialogImages, 0, "dialog", 0, 0);
					loadImages(dialogImages, 1, "dialog", 4, 4);
					loadImages(dialogImages, 2, "dialog", 14, 14);
					screenId = 17;
					return;
				}
				if (player.storyStep == 17 && stage == 16) {
					player.storyStep = 18;
					subState = 0;
					dialogId = 16;
					loadImages(dialogImages, 0, "dialog", 0, 0);
					loadImages(dialogImages, 1, "dialog", 3, 3);
					screenId = 17;
					return;
				}
				if (player.storyStep == 18 && stage == 8) {
					player.storyStep = 19;

					subState = 0;
					dialogId = 17;

					animFrame = 0;

					loadImages(dialogImages, 0, "dialog", 0, 10);
					loadImages(dialogImages, 11, "dialog", 15, 15);
					loadImages(dialogImages, 12, "npc", 0, 12);
					loadImages(dialogImages, 25, "dialog", 17, 17);
					screenId = 17;
					return;
				}

				canContinue = true; // 胜利
				screenId = 10;
				loadImages(endImages, 0, "end", 0, 0);
				return;
			}
			// Stages missing from the list above never finish here; stage 15 finishes on reaching
			// its goal.
			if (stage != 15) {
				return;
			}
			canContinue = true; // 胜利
			screenId = 10;
			loadImages(endImages, 0, "end", 0, 0);

		} catch (Exception e) {
		}
	}

    /*
     * Draws, and steps forward, several screens of a canvas game. These are a player fall-and-land
     * step, a weighted random pick, an intro sequence, a confirmation dialog, stat and selection
     * panels, a scrolling story screen that resets progress, a paged help text, a menu, an end image
     * and a stage board that traces routes between nodes. Fields such as animFrame, animTick,
     * newGameCursor, subState and screenId carry frame counters and selections between calls. Each draw
     * method therefore paints one frame and moves its counter on. Setting screenId to 21 with loadingProgress
     * 0 after filling a new loadingImages array hands over to another screen.
     */
    /**
     * Moves the player one vertical step. player.posX is the x coordinate and player.posY is the
     * y coordinate, which grows downward. Any exception ends the step silently.
     */
	private void updateFalling() {
		try {
			// Standing: stay snapped to a nearby platform, otherwise start falling
			if (player.actionState == 2 || player.actionState == 0) {
				for (int i = 0; i < platforms.length; i++) {
					// Snap tolerance is under 10 px either way. With a platform at y 100, a player
					// at 93 snaps to 100, but one at 89 does not.
					if (player.posX >= platforms[i][0] && player.posX <= platforms[i][0] + platforms[i][2] && abs(player.posY - platforms[i][1]) < 10) {
						player.posY = platforms[i][1];
						return;
					}
				}
				// No platform is under the player, so falling begins: state 6, counter reset, and
				// actionAnimation 13 with actionDuration 11.
				player.actionState = 6;
				player.actionFrame = 0;
				actionAnimation = 13;
				actionDuration = 11;
				return;
			}
			// Only states 12 and 1 can descend past this point.
			if (player.actionState != 12 && player.actionState != 1) {
				return;
			}
			if (player.actionState == 12 && player.actionFrame >= 4) {
				return;
			}
			// In state 1, fallFrame -1 means no fall sequence is running. When actionFrame reaches 2
			// during one, the state changes to 5 instead.
			if (player.actionState == 1 && fallFrame == -1) {
				return;
			}
			if (player.actionState == 1 && player.actionFrame >= 2 && fallFrame != -1) {
				player.actionState = 5;
				player.actionFrame = 0;
				actionAnimation = 6;
				return;
			}
			// Find the closest platform below the player within the current fall step
			int bestIndex = -1;
			int bestGap = 1000;
			for (int i = 0; i < platforms.length; i++) {
				if (player.posX >= platforms[i][0] && player.posX <= platforms[i][0] + platforms[i][2]) {
					int gap = platforms[i][1] - player.posY;
					// gap >= 0 keeps only platforms level with or below the player. With the
					// player at y 80 and platforms at 90 and 120, the gaps are 10 and 40, and
					// index of the 90 platform wins.
					if (bestGap > gap && gap >= 0) {
						bestGap = gap;
						bestIndex = i;
					}
				}
			}
			// If this tick's step is at least the gap, the player lands exactly on the surface
			// instead of passing it. With a step of 12 and a gap of 10, the player lands at the
			// platform's y.
			if (bestIndex != -1 && playerFrameData[6][fallFrame * 5 + 4] >= bestGap) {
				player.posY = platforms[bestIndex][1];
				player.actionState = 0;
				actionAnimation = 0;
				actionDuration = 2;
				player.actionFrame = 0;
				addEffect(player.posX, player.posY, player.facesLeft, (byte) 0);
				// -1 ends the fall sequence, which is the value the state 1 check above tests.
				fallFrame = -1;
				return;
			}
			// Not landing yet, so the player moves down by the step and moves on to the next
			// stride-5 record.
			player.posY += playerFrameData[6][fallFrame * 5 + 4];
			fallFrame++;
		} catch (Exception ex) {
			return;
		}
	}

    // Picks a random entry of the group, weighted by its 15 values
	private byte pickWeightedIndex(byte group) {
		int total = 0;
		byte result = 0;
		for (byte j = 0; j < 15; j++) {
			total += itemWeights[group][j];
		}
		// With weights 2, 0, 3 the total is 5. Rolls 0 to 1 pick entry 0 and rolls 2 to 4 pick
		// entry 2, so a zero weight is never chosen. The result is group*15+j, so group 2 entry 4
		// gives 34. If nothing matches, the result stays 0.
		int roll = randomRange(0, total);
		int running = 0;
		for (byte j = 0; j < 15; j++) {
			running += itemWeights[group][j];
			if (roll < running) {
				result = (byte) (group * 15 + j);
				break;
			}
		}
		return result;
	}

    /**
     * Paints one frame of the screen chosen by screenId (1, 2, 15, 19 or 20) and advances its
     * counter. Other ids draw nothing.
     */
	private void drawState() {
		if (screenId == 1) {
			// offsetX slides image 1 in by 3 px per frame and reaches 72 at frame 24. From frame
			// 25 it stays at the default 72.
			int offsetX = 72;
			drawImageWithMode(dialogImages[0], 0, 0, 0);
			if (animFrame < 25) {
				offsetX = animFrame * 3;
			}
			drawImageWithMode(dialogImages[1], offsetX, 262, 0);
			if (animFrame == 24) {
				drawImageWithMode(dialogImages[2], 73, 83, 0);
			} else if (animFrame == 25) {
				drawImageWithMode(dialogImages[2], 61, 77, 0);
			} else if (animFrame == 26) {
				drawImageWithMode(dialogImages[3], 7, 19, 0);
			} else if (animFrame == 27) {
				drawImageWithMode(dialogImages[3], 1, 10, 0);
			} else if (animFrame >= 28) {
				drawImageWithMode(dialogImages[4], 0, 0, 0);
			}
			// Image 5 blinks on even frames from 29 to 32, then stays visible from frame 33.
			if (animFrame >= 29 && animFrame <= 32 && animFrame % 2 == 0) {
				drawImageWithMode(dialogImages[5], (screenWidth - 193) / 2, 105, 0);
			}
			if (animFrame >= 33) {
				drawImageWithMode(dialogImages[5], (screenWidth - 193) / 2, 105, 0);
			}
			if (animFrame >= 33) {
				// animFrame % 2 adds a one-pixel bob on alternate frames.
				drawImageWithMode(dialogImages[7], (screenWidth - 101) / 2, screenHeight - 48 + animFrame % 2, 0);
			}
			animFrame++;
			return;
		}
		if (screenId == 2) {
			drawImageWithMode(dialogImages[0], 0, 0, 0);
			// When a save exists, a confirmation box replaces the normal screen. Popup images 0 to
			// 15 are loaded the first time, and index 15 serves as the loaded marker.
			if (confirmingOverwrite) {
				int boxX = (screenWidth - 150) / 2;
				int boxY = (screenHeight - 100) / 2;
				if (popupImages[15] == null) {
					loadImages(popupImages, 0, "popup", 0, 15);
				}
				drawPanel(boxX, boxY, 150, 85, true, true);
				setColor(16777215);
				drawText("\u5f00\u59cb\u65b0\u6e38\u620f\u4f1a\u5220", boxX + 9, boxY + 18);
				drawText("\u9664\u8bb0\u5f55,\u662f\u5426\u7ee7\u7eed?", boxX + 9, boxY + 50);
				drawOutlinedText("\u662f", 3, screenHeight - bottomMargin);
				drawOutlinedText("\u5426", screenWidth - measureText("\u5426") - 2, screenHeight - bottomMargin);
				return;
			}
			drawImageWithMode(dialogImages[8], (screenWidth - 200) / 2, 226, 0);
			// dialogImages[9] is a strip of 15 px rows, and buyResult picks the row. For example,
			// buyResult 2 reads from source y 30.
			drawImageClipped(dialogImages[9], (screenWidth - dialogImages[9].getWidth()) / 2 + 1, 240, 0, 15 * buyResult, dialogImages[9].getWidth(), 15);
			drawOutlinedText("\u786e\u5b9a", 2, screenHeight - bottomMargin);
			// Runs a 7-step cycle on animTick. Steps 2 and 6 show image 6, steps 3 and 5 show
			// image 11, and step 4 shows image 10 and commits subState to buyResult, so the strip
			// row changes mid-cycle. Because the check comes before the increment, frame 7 is
			// still drawn before animating clears.
			if (animating) {
				int step;
				if ((step = animTick % 7) != 2 && step != 6) {
					if (step != 3 && step != 5) {
						if (step == 4) {
							drawImageWithMode(dialogImages[10], 69, 236, 0);
							buyResult = subState;
						}
					} else {
						drawImageWithMode(dialogImages[11], 70, 241, 0);
					}
				} else {
					drawImageWithMode(dialogImages[6], 75, 246, 0);
				}
				if (animTick >= 7) {
					animating = false;
					return;
				}
				animTick++;
				return;
			}
		} else {
			if (screenId == 19 || screenId == 20) {
				// Screens 19 and 20 share a black backdrop framed by corner images and bars. Each
				// bar has a 4 px outer band and a 1 px inner band.
				fillRectColor(0, 0, 0, screenWidth, screenHeight);
				drawImageWithMode(dialogImages[19], 9, screenHeight - 158, 0);
				drawImageWithMode(dialogImages[20], 4, 4, 0);
				drawImageWithMode(dialogImages[20], screenWidth - 28, 4, 1);
				drawImageWithMode(dialogImages[20], 4, screenHeight - 50, 2);
				drawImageWithMode(dialogImages[21], screenWidth - 28, screenHeight - 50, 0);
				fillRectColor(16252928, 4, 29, 4, screenHeight - 79);
				fillRectColor(16285784, 8, 29, 1, screenHeight - 79);
				fillRectColor(16252928, screenWidth - 8, 29, 4, screenHeight - 79);
				fillRectColor(16285784, screenWidth - 9, 29, 1, screenHeight - 79);
				fillRectColor(16252928, 28, 4, screenWidth - 56, 4);
				fillRectColor(16285784, 28, 8, screenWidth - 56, 1);
				fillRectColor(16252928, 28, screenHeight - 29, screenWidth - 56, 4);
				fillRectColor(16285784, 28, screenHeight - 30, screenWidth - 56, 1);
				if (screenId == 19) {
					// Four rows, 14 px apart. Each inventory value is drawn as a tens glyph
					// right-aligned at x 165 and a units glyph right-aligned at x 174, found by
					// subtracting the glyph width. For example, 37 draws '3' ending at 165 and '7'
					// ending at 174. Only values 0 to 99 fit the 10-entry digit arrays.
					for (int i = 0; i < 4; i++) {
						drawImageWithMode(dialogImages[0], 153, 100 + i * 14, 0);
						drawImageWithMode(dialogImages[i + 1], 123, 98 + i * 14, 0);
						drawImageWithMode(secondDigitImages[inventory[i] / 10], 165 - secondDigitImages[inventory[i] / 10].getWidth(), 99 + i * 14, 0);
						drawImageWithMode(secondDigitImages[inventory[i] % 10], 174 - secondDigitImages[inventory[i] % 10].getWidth(), 99 + i * 14, 0);
					}
					drawImageWithMode(dialogImages[5], 121, 73, 0);
					// player.statPoints uses the same two-digit layout with the other digit set.
					drawImageWithMode(firstDigitImages[player.statPoints / 10], 169 - firstDigitImages[player.statPoints / 10].getWidth(), 77, 0);
					drawImageWithMode(firstDigitImages[player.statPoints % 10], 178 - firstDigitImages[player.statPoints % 10].getWidth(), 77, 0);
					// newGameCursor is the selected row here, and it moves both markers by 14 px per
					// row.
					drawImageWithMode(dialogImages[6], 110, 98 + 14 * newGameCursor, 0);
					drawImageWithMode(dialogImages[12], 180, 98 + 14 * newGameCursor, 0);
					drawOutlinedText("\u786e\u5b9a", 5, screenHeight - bottomMargin);
					drawOutlinedText("\u8fd4\u56de", screenWidth - backMargin - measureText("\u8fd4\u56de"), screenHeight - bottomMargin);
				} else {
					for (int i = 0; i < 5; i++) {
						// Every button except the selected one (newGameCursor) gets the dimming
						// overlay, image 13. The selected button's own picture, 14 + newGameCursor,
						// is centred on (147, 106).
						drawImageWithMode(dialogImages[i + 7], elementButtonPositions[i][0], elementButtonPositions[i][1] - 7, 0);
						if (i != newGameCursor) {
							drawImageWithMode(dialogImages[13], elementButtonPositions[i][0], elementButtonPositions[i][1] - 7, 0);
						}
					}
					drawImageWithMode(dialogImages[14 + newGameCursor], 147 - dialogImages[14 + newGameCursor].getWidth() / 2, 106 - dialogImages[14 + newGameCursor].getHeight() / 2, 0);
					drawOutlinedText("\u786e\u5b9a", 5, screenHeight - bottomMargin);
					drawOutlinedText("\u8fd4\u56de", screenWidth - backMargin - measureText("\u8fd4\u56de"), screenHeight - bottomMargin);
				}
				// The frame counter wraps at 1000 to keep it bounded.
				if (animFrame >= 1000) {
					animFrame = 0;
					return;
				}
				animFrame++;
				return;
			}
			if (screenId == 15) {
				// scrollOffset stays at -15 until frame 30, then rises 2 px per frame (frame 30
				// gives -15, frame 54 gives 33), then stays at 34. Every scene element subtracts
				// it, so the scene drifts upward.
				if (animFrame >= 30 && animFrame < 55) {
					scrollOffset = (animFrame - 30 << 1) - 15;
				} else if (animFrame >= 55) {
					scrollOffset = 34;
				} else {
					scrollOffset = -15;
				}
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawImageWithMode(dialogImages[0], 63, 35 - scrollOffset, 0);
				drawImageWithMode(dialogImages[5], 54, 84 - scrollOffset, 0);
				drawImageWithMode(dialogImages[5], 78, 101 - scrollOffset, 0);
				drawImageWithMode(dialogImages[5], 123, 107 - scrollOffset, 0);
				drawImageWithMode(dialogImages[5], 104, 103 - scrollOffset, 0);
				drawImageWithMode(dialogImages[5], 55, 107 - scrollOffset, 0);
				drawImageWithMode(dialogImages[7], 133, 103 - scrollOffset, 0);
				for (int i = 0; i < 7; i++) {
					drawImageWithMode(dialogImages[8], i * 19 + 28, 131 - scrollOffset, 0);
				}
				// Images 9 and 10 swap each frame from 15 to 23 to make a flicker. Image 9 is
				// steady before frame 15.
				if (animFrame < 15 || animFrame == 16 || animFrame == 18 || animFrame == 20 || animFrame == 22) {
					drawImageWithMode(dialogImages[9], 84, 106, 0);
				}
				if (animFrame == 15 || animFrame == 17 || animFrame == 19 || animFrame == 21 || animFrame == 23) {
					drawImageWithMode(dialogImages[10], 84, 106, 0);
				}
				// Image 11 shakes before settling. Its x goes 109 down to 106 over frames 0 to 3,
				// up to 109 by frame 6, back to 106 by frame 9, and then holds at 106 until frame
				// 23.
				if (animFrame < 4) {
					drawImageWithMode(dialogImages[11], 81 - animFrame + 28, 117, 0);
				} else if (animFrame < 7) {
					drawImageWithMode(dialogImages[11], 78 + animFrame - 3 + 28, 117, 0);
				} else if (animFrame < 10) {
					drawImageWithMode(dialogImages[11], 81 - animFrame + 6 + 28, 117, 0);
				} else if (animFrame < 24) {
					drawImageWithMode(dialogImages[11], 106, 117, 0);
				}
				if (animFrame == 18 || animFrame == 19) {
					drawImageWithMode(dialogImages[14], 75, 105, 0);
				}
				if (animFrame == 19 || animFrame == 20) {
					drawImageWithMode(dialogImages[14], 101, 89, 0);
				}
				if (animFrame == 21) {
					drawImageWithMode(dialogImages[14], 109, 117, 0);
				}
				if (animFrame == 20 || animFrame == 21) {
					drawImageWithMode(dialogImages[15], 83, 118, 0);
				}
				if (animFrame == 21 || animFrame == 22) {
					drawImageWithMode(dialogImages[15], 109, 106, 0);
				}
				if (animFrame == 22 || animFrame == 23) {
					drawImageWithMode(dialogImages[15], 119, 133, 0);
				}
				drawImageWithMode(dialogImages[16], 53, 38 - scrollOffset, 0);
				// Black bands over the scene's edges hide whatever scrolls outside the window.
				// They rely on the black set at the start of this screen.
				g.fillRect(28, 0 - scrollOffset, screenWidth, 40);
				g.fillRect(28, 162 - scrollOffset, screenWidth, 50);
				g.fillRect(28, 0 - scrollOffset, 26, screenHeight);
				g.fillRect(176, 0 - scrollOffset, 30, screenHeight);
				if (animFrame == 10) {
					drawImageWithMode(dialogImages[12], 89, 7, 0);
				}
				if (animFrame == 12) {
					drawImageWithMode(dialogImages[12], 104, 26, 0);
				}
				if (animFrame == 14) {
					drawImageWithMode(dialogImages[12], 127, 12, 0);
				}
				if (animFrame == 15) {
					drawImageWithMode(dialogImages[13], 74, 22, 0);
				}
				if (animFrame == 16) {
					drawImageWithMode(dialogImages[13], 122, 25, 0);
				}
				if (animFrame == 17 || animFrame == 18) {
					drawImageWithMode(dialogImages[13], 90, 45, 0);
				}
				if (animFrame > 55) {
					int lastLineY = 0;
					setColor(16777215);
					setClipRect(0, 140, screenWidth, screenHeight - 175);
					// After frame 55, lines start at the screen bottom 20 px apart and rise 2 px
					// per frame, clipped to a band from y 140. lastLineY ends as the last line's
					// y. With screenHeight 320 and ten lines, that is 500 - 2*(animFrame - 55),
					// which first drops below 105 at frame 253.
					for (int lineIndex = 0; lineIndex < messages.length; lineIndex++) {
						lastLineY = screenHeight + lineIndex * 20 - (animFrame - 55 << 1);
						drawText(messages[lineIndex], (screenWidth - measureText(messages[lineIndex])) / 2, lastLineY);
					}
					setClipRect(0, 0, screenWidth, screenHeight);
					drawRectOutline(16777215, 5, 132, screenWidth - 10, screenHeight - 160);
					// Once the scrolling text has passed, reset the game state and start loading
					if (lastLineY < 105) {
						player.level = 1;
						player.experienceNeeded = 360;
						player.experience = 0;
						player.storyStep = -1;
						stage = 1;
						player.money = 0;
						// Every save slot is cleared, so the new game starts from an empty buffer.
						for (int slot = 0; slot < player.itemCounts.length; slot++) {
							player.itemCounts[slot] = 0;
						}
						loadingImages = new Image[1];
						loadImages(loadingImages, 0, "loading1", 0, 0);
						screenId = 21;
						loadingProgress = 0;
					}
				}
				animFrame++;
				setColor(16777215);
				drawOutlinedText("\u8df3\u8fc7:#", screenWidth - backMargin - measureText("\u8df3\u8fc7:#"), screenHeight - 25);
				return;
			}
		}
	}

	private void drawHelp() {
		drawPanel(0, 0, screenWidth, screenHeight, true, true);
		setColor(16777215);
		for (int i = creditsPage << 3; i < (8 + (creditsPage << 3) > creditLines.length ? creditLines.length : 8 + (creditsPage << 3)); i++) {
			drawText(creditLines[i], 25, 70 + (i - 8 * creditsPage) * 21);
		}
		g.setColor(16777215);
		g.drawString(new StringBuffer("< ").append(creditsPage + 1).append("/4 >").toString(), 120, screenHeight - bottomMargin, Graphics.TOP | Graphics.HCENTER);
		drawOutlinedText("\u8fd4\u56de", screenWidth - backMargin - measureText("\u8fd4\u56de"), screenHeight - bottomMargin);
	}

	private void drawMenu() {
		// The HUD is painted first so the menu panel covers it.
		drawHud();
		drawPanel((screenWidth - 120) / 2, (screenHeight - 140) / 2, 120, 140, true, true);
		for (int i = 0; i < 4; i++) {
			// Four 14 px rows of strip image 5 are drawn 17 px apart. The subState row is then
			// redrawn from strip image 6 as the highlight, and the cursor image follows the same
			// row.
			drawImageClipped(popupImages[5], (screenWidth - 48) / 2, (screenHeight - 70) / 2 + i * 17 - 5, 0, i * 14, 70, 14);
		}
		drawImageClipped(popupImages[6], (screenWidth - 48) / 2, (screenHeight - 70) / 2 + subState * 17 - 5, 0, subState * 14, 70, 14);
		drawImageWithMode(popupImages[7], (screenWidth - 90) / 2 - 1, (screenHeight - 100) / 2 + 6 + subState * 17, 0);
		drawOutlinedText("\u8fd4\u56de", screenWidth - backMargin - measureText("\u8fd4\u56de"), screenHeight - bottomMargin);
	}

	private void drawEndScreen() {
		// Any exception while drawing only skips the end image for that frame.
		try {
			drawImageWithMode(endImages[0], (screenWidth - endImages[0].getWidth()) / 2, (screenHeight - endImages[0].getHeight()) / 2, 0);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private void drawBoard() {
		try {
			// The 183x220 board is centred and raised 5 px. Its background is a clipped 9x12
			// tiling of 22x20 tiles.
			int boardX = (screenWidth - 183) / 2;
			int boardY = (screenHeight - 220) / 2 - 5;
			setClipRect(boardX, boardY, 183, 220);
			for (int col = 0; col < 9; col++) {
				for (int row = 0; row < 12; row++) {
					drawImageWithMode(boardImages[11], boardX + col * 22, boardY + row * 20, 0);
				}
			}
			setClipRect(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < 11; i++) {
				// mapNodePositions stores one x,y pair per node: node i is at [2i] and [2i+1].
				drawImageWithMode(boardImages[i], boardX + mapNodePositions[i << 1], boardY + mapNodePositions[(i << 1) + 1], 0);
			}
			// Each nodeRoutes row holds triples {route index, direction flag, label index}. For
			// mapNode 1, 5 and 9, the count of lit routes is cut back according to player.storyStep.
			byte routeCount = (byte) (nodeRoutes[mapNode].length / 3);
			if (mapNode == 1) {
				if (player.storyStep == -1) {
					routeCount = 1;
				} else if (player.storyStep < 6) {
					routeCount = 2;
				} else if (player.storyStep < 8) {
					routeCount = 3;
				}
			}
			if (mapNode == 5 && player.storyStep < 11) {
				routeCount = 1;
			}
			if (mapNode == 9 && player.storyStep < 21) {
				routeCount = 1;
			}
			int route;
			// Every route is a list of x,y dot pairs, drawn shifted by (-29, -34). Lit routes get a
			// two-tone 8x8/6x6 square, and the rest get a single 8x8 fill.
			for (route = 0; route < routeDots.length; route++) {
				int lit = 0;
				for (int k = 0; k < routeCount; k++) {
					if (nodeRoutes[mapNode][k * 3] == route) {
						lit = 1;
						break;
					}
				}
				for (int k = 0; k < routeDots[route].length / 2; k++) {
					if (lit != 0) {
						fillRectColor(14548991, boardX + routeDots[route][k << 1] - 29, boardY + routeDots[route][(k << 1) + 1] - 34, 8, 8);
						fillRectColor(16777215, boardX + routeDots[route][k << 1] + 1 - 29, boardY + routeDots[route][(k << 1) + 1] + 1 - 34, 6, 6);
					} else {
						fillRectColor(7842474, boardX + routeDots[route][k << 1] - 29, boardY + routeDots[route][(k << 1) + 1] - 34, 8, 8);
					}
				}
			}
			int storyNode = 0;
			// Maps player.storyStep ranges to the node to outline. Mode 7 gives node 4, and modes above
			// 21 leave node 0.
			if (player.storyStep <= 1) {
				storyNode = 1;
			} else if (player.storyStep <= 2) {
				storyNode = 5;
			} else if (player.storyStep <= 3) {
				storyNode = 1;
			} else if (player.storyStep <= 4) {
				storyNode = 0;
			} else if (player.storyStep <= 5) {
				storyNode = 1;
			} else if (player.storyStep <= 7) {
				storyNode = 4;
			} else if (player.storyStep <= 8) {
				storyNode = 8;
			} else if (player.storyStep <= 9) {
				storyNode = 9;
			} else if (player.storyStep <= 10) {
				storyNode = 8;
			} else if (player.storyStep <= 11) {
				storyNode = 6;
			} else if (player.storyStep <= 12) {
				storyNode = 5;
			} else if (player.storyStep <= 13) {
				storyNode = 5;
			} else if (player.storyStep <= 14) {
				storyNode = 0;
			} else if (player.storyStep <= 15) {
				storyNode = 9;
			} else if (player.storyStep <= 16) {
				storyNode = 9;
			} else if (player.storyStep <= 18) {
				storyNode = 8;
			} else if (player.storyStep <= 19) {
				storyNode = 3;
			} else if (player.storyStep <= 21) {
				storyNode = 10;
			}
			// The outline toggles every call, so it blinks at half the frame rate.
			if (blinkToggle == 0) {
				int width = boardImages[storyNode].getWidth();
				int height = boardImages[storyNode].getHeight();
				drawRectOutline(13369344, boardX + mapNodePositions[storyNode << 1], boardY + mapNodePositions[(storyNode << 1) + 1], width - 1, height - 1);
				drawRectOutline(13369344, boardX + mapNodePositions[storyNode << 1] + 1, boardY + mapNodePositions[(storyNode << 1) + 1] + 1, width - 3, height - 3);
				blinkToggle = 1;
			} else {
				blinkToggle = 0;
			}
			// The node marker for mapNode blinks on even animTick values, offset (+4, +5) from
			// the node.
			if (mapMode == 0) {
				if (animTick % 2 == 0) {
					drawImageWithMode(boardImages[12], boardX + mapNodePositions[mapNode << 1] + 4, boardY + mapNodePositions[(mapNode << 1) + 1] + 5, 0);
				}
			} else if (mapMode == 1) {
				drawImageWithMode(boardImages[12], boardX + mapNodePositions[mapNode << 1] + 4, boardY + mapNodePositions[(mapNode << 1) + 1] + 5, 0);
				// Traces the selectedRoute route dot by dot. With direction flag 0 it grows from the
				// first dot; otherwise it grows backwards from the last. For example, with 6 dots,
				// flag 1 and animFrame 2, dots 4 and 5 are drawn. The trace restarts once all dots
				// are shown.
				byte activeRoute = nodeRoutes[mapNode][selectedRoute * 3];
				byte traceBackward = nodeRoutes[mapNode][selectedRoute * 3 + 1];
				int dotCount = routeDots[activeRoute].length / 2;
				int from;
				int end;
				if (traceBackward == 0) {
					from = 0;
					end = animFrame;
				} else {
					from = dotCount - animFrame;
					end = dotCount;
				}
				for (int dot = from; dot < end; dot++) {
					fillRectColor(555518, boardX + routeDots[activeRoute][dot << 1] - 29, boardY + routeDots[activeRoute][1 + (dot << 1)] - 34, 8, 8);
					fillRectColor(566015, boardX + routeDots[activeRoute][dot << 1] + 1 - 29, boardY + routeDots[activeRoute][1 + (dot << 1)] + 1 - 34, 6, 6);
				}
				if (animFrame >= dotCount) {
					animFrame = 0;
				} else {
					animFrame++;
				}
			} else if (mapMode == 2) {
				if (animTick % 2 == 0) {
					drawImageWithMode(boardImages[12], boardX + mapNodePositions[mapNode << 1] + 4, boardY + mapNodePositions[(mapNode << 1) + 1] + 5, 0);
				}
				// From player.storyStep 12 the board returns to idle. Otherwise, after frame 5 it loads
				// the picture for stage mapNode and picks the next stage: 7 and 8 keep mapNode,
				// 10 becomes 9, 6 becomes 15, 9 becomes 16, and any other value becomes mapNode
				// + 1 (3 gives 4).
				if (player.storyStep >= 12) {
					animFrame = 0;
					mapMode = 0;
				} else if (animFrame > 5) {
					loadingImages = new Image[1];
					screenId = 21;
					loadingProgress = 0;
					loadImages(loadingImages, 0, "loading1", mapNode, mapNode);
					if (mapNode != 7 && mapNode != 8) {
						if (mapNode == 10) {
							stage = 9;
						} else if (mapNode == 6) {
							stage = 15;
						} else if (mapNode == 9) {
							stage = 16;
						} else {
							stage = (byte) (mapNode + 1);
						}
					} else {
						stage = (byte) mapNode;
					}
					boardImages = null;
				}
				animFrame++;
			}
			// The layered frame bands are drawn last so they sit on top of the tiles and dots.
			fillRectColor(12875012, boardX, boardY, 183, 2);
			fillRectColor(12875012, boardX, boardY, 2, 220);
			fillRectColor(12875012, boardX, boardY + 220 - 2, 183, 2);
			fillRectColor(12875012, boardX + 183 - 2, boardY, 2, 220);
			fillRectColor(16759336, boardX + 2, boardY + 2, 179, 1);
			fillRectColor(16759336, boardX + 2, boardY + 2, 1, 216);
			fillRectColor(16759336, boardX + 2, boardY + 220 - 3, 179, 1);
			fillRectColor(16759336, boardX + 183 - 3, boardY + 2, 1, 216);
			fillRectColor(16578817, boardX + 3, boardY + 3, 177, 2);
			fillRectColor(16578817, boardX + 3, boardY + 3, 2, 214);
			fillRectColor(16578817, boardX + 3, boardY + 220 - 5, 177, 2);
			fillRectColor(16578817, boardX + 183 - 5, boardY + 3, 2, 214);
			fillRectColor(12517890, boardX + 28, boardY, 127, 2);
			fillRectColor(12517890, boardX, boardY + 25, 2, 170);
			fillRectColor(12517890, boardX + 28, boardY + 220 - 2, 127, 2);
			fillRectColor(12517890, boardX + 183 - 2, boardY + 25, 2, 170);
			fillRectColor(14681092, boardX + 28, boardY + 2, 127, 3);
			fillRectColor(14681092, boardX + 2, boardY + 25, 3, 170);
			fillRectColor(14681092, boardX + 28, boardY + 220 - 5, 127, 3);
			fillRectColor(14681092, boardX + 183 - 5, boardY + 25, 3, 170);
			int labelIndex = mapNode;
			// During a route trace, the label index comes from the third entry of the active
			// triple instead of mapNode.
			if (mapMode == 1) {
				labelIndex = nodeRoutes[mapNode][selectedRoute * 3 + 2];
			}
			drawOutlinedText(mapNodeNames[labelIndex], screenWidth - 75, screenHeight - bottomMargin);
			return;
		} catch (Exception ex) {
			return;
		}
	}

    /*
     * Draws each frame's backdrop for the current scene and advances the timers that animate it.
     * drawBackground first sets the vertical camera. It then branches on stage: each branch paints
     * fills, lays out the tileBlocks table as grids of repeated images, draws moving decorations timed by
     * animTick, and returns after bumping or wrapping that timer. Several branches also change game
     * flow: scene 4 spawns actors and then enters screenId 17, and scenes 9 to 14 run fade-in text
     * bands through animFrame. The tileBlocks, props, image arrays, player and projectiles are shared fields that
     * must be filled before the first call.
     */
    /**
     * Renders the backdrop before other layers are drawn, so each fill here paints over the
     * previous frame. Every scene branch returns on its own, which means only one scene's code
     * runs per call, and the final block serves scenes 10 to 14.
     */
    private void drawBackground() {
        // In screenId 17 the camera jumps to the active dialog instead of being clamped; for
        // example, an offset of 400 puts cameraY at 400 - 263 = 137.
        if (screenId == 17 && dialogId >= 0) {
            if (stage != 2 && stage != 8 && stage != 16) {
                cameraY = dialogBaselines[dialogId] - 248 - 15;
            }
            // These dialogs use fixed camera heights, and dialog 15's -5 overrides the -35 set
            // just before it.
            if (dialogId == 11 || dialogId == 8 || dialogId == 15 || dialogId == 13) {
                cameraY = -35;
            }
            if (dialogId == 15) {
                cameraY = -5;
            }
        } else if (cameraY > mapHeight - screenHeight && stage != 7) {
            cameraY = mapHeight - screenHeight;
        }
        if (stage == 7) {
            cameraY = 0;
        }
        try {
            if (stage == 1) {
                // Parallax base follows the camera at a reduced rate
                int baseX = cameraX - cameraX / 11;
                int baseY = cameraY - cameraY / 101 - 100;
                fillRectColor(4180719, 0, 0, screenWidth, 180);
                fillRectColor(760953, 0, 160, screenWidth, screenHeight - 160);
                for (int col = 0; col < 5; col++) {
                    drawImageIfVisible(backgroundImages[0], baseX + col * 118, baseY + 200, 0);
                }
                // One pass per screen width of world, starting at col 1, so the repeated
                // decorations tile across the whole level.
                for (int col = 1; col < levelWidth / screenWidth + 1; col++) {
                    // Two copies a half period apart keep the strip filled: at animTick 10 the
                    // offsets are 10*3 = 30 and 69*3 = 207 pixels.
                    int waveX1 = baseX + screenWidth * col - this.animTick % 118 * 3;
                    int waveX2 = baseX + screenWidth * col - (this.animTick + 59) % 118 * 3;
                    drawImageIfVisible(backgroundImages[9], waveX1, 45 + 12 * (col % 2) + 150 + baseY, 0);
                    drawImageIfVisible(backgroundImages[9], waveX2, 45 + 12 * ((col + 1) % 2) + 150 + baseY, 0);
                    // Clouds move at half the timer rate over a 352-pixel cycle, with the second
                    // copy shifted by half of it, 176.
                    int cloudX1 = baseX + screenWidth * col - this.animTick / 2 % 352;
                    int cloudX2 = baseX + screenWidth * col - (this.animTick / 2 + 176) % 352;
                    drawImageIfVisible(backgroundImages[10], cloudX1, baseY + 170, 0);
                    drawImageIfVisible(backgroundImages[10], cloudX2, baseY + 170, 0);
                    int birdX1 = baseX + screenWidth * col - (this.animTick / 2 - 60) % 352;
                    int birdX2 = baseX + screenWidth * col - (this.animTick / 2 + 116) % 352;
                    drawImageIfVisible(backgroundImages[13], birdX1, baseY + 160, 0);
                    drawImageIfVisible(backgroundImages[13], birdX2, baseY + 160, 0);
                    drawImageIfVisible(backgroundImages[13], birdX1 + 20, baseY + 174, 0);
                    drawImageIfVisible(backgroundImages[13], birdX2 + 20, baseY + 174, 0);
                }
                // From screenId 22 upward the scenery behind the tiles is blacked out, but the
                // tiles below still draw.
                if (screenId >= 22) {
                    fillRectColor(0, 0, 0, screenWidth, screenHeight);
                }
                for (int t = 0; t < tileBlocks.length; t++) {
                    int imageIndex = tileBlocks[t][4];
                    int width = backgroundImages[imageIndex].getWidth();
                    int height = backgroundImages[imageIndex].getHeight();
                    for (int row = 0; row < tileBlocks[t][3]; row++) {
                        for (int col = 0; col < tileBlocks[t][2]; col++) {
                            int frame;
                            // Images 2, 5 and 11 have a second frame at the next index;
                            // neighbouring columns alternate, e.g. col 3 at animTick 5 gives (3 +
                            // 1) % 2 = 0.
                            if (imageIndex != 2 && imageIndex != 5 && imageIndex != 11) {
                                frame = 0;
                            } else {
                                frame = (col + this.animTick % 2) % 2;
                            }
                            int x = tileBlocks[t][0] + col * width;
                            int y = tileBlocks[t][1] + row * height;
                            // Only draw tiles that overlap the visible screen
                            if (x <= cameraX + screenWidth && x + width >= cameraX && y <= cameraY + screenHeight && y + height >= cameraY) {
                                // The anchor is Graphics.TOP | Graphics.LEFT, so the position is
                                // the image's top-left corner.
                                g.drawImage(backgroundImages[imageIndex + frame], x - cameraX, y - cameraY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                // Wrapping keeps the counter bounded; 41536 divides by 2 but not by 118 or 352, so
                // the wave and cloud cycles jump once per wrap.
                if (this.animTick >= 41536) {
                    this.animTick = 0;
                    return;
                }
                this.animTick++;
                return;
            }
            if (stage == 2) {
                fillRectColor(6867176, 0, 0, screenWidth, screenHeight);
                for (int t = 0; t < tileBlocks.length; t++) {
                    for (int row = 0; row < tileBlocks[t][3]; row++) {
                        for (int col = 0; col < tileBlocks[t][2]; col++) {
                            int frame = 0;
                            int flip = 0;
                            int imageIndex = tileBlocks[t][4];
                            // A negative index means the positive image drawn with flip set to 1.
                            if (imageIndex < 0) {
                                imageIndex = -imageIndex;
                                flip = 1;
                            }
                            // Frame selection tests the signed value, so only unmirrored tiles 48,
                            // 50 and 52 animate.
                            if (tileBlocks[t][4] == 48 || tileBlocks[t][4] == 50 || tileBlocks[t][4] == 52) {
                                frame = (col + this.animTick % 2) % 2;
                            }
                            drawImageIfVisible(backgroundImages[imageIndex + frame], tileBlocks[t][0] + col * backgroundImages[imageIndex].getWidth(), tileBlocks[t][1] + row * backgroundImages[imageIndex].getHeight(), flip);
                        }
                    }
                }
                // Props are hidden only while the hero is in state 6 during screenId 17.
                if (player.storyStep != 6 || screenId != 17) {
                    for (int p = 0; p < animatedProps.length; p++) {
                        // Each prop is bottom-centred on its x, y point and steps through count
                        // frames from its first frame; a count of zero throws and is swallowed by
                        // the catch below.
                        drawImageIfVisible(backgroundImages[animatedProps[p][2] + this.animTick % animatedProps[p][3]], animatedProps[p][0] - backgroundImages[animatedProps[p][2] + this.animTick % animatedProps[p][3]].getWidth() / 2,
                                animatedProps[p][1] - backgroundImages[animatedProps[p][2] + this.animTick % animatedProps[p][3]].getHeight(), 0);
                    }
                }
                if (this.animTick >= 41536) {
                    this.animTick = 0;
                    return;
                }
                this.animTick++;
                return;
            }
            if (stage == 3) {
                for (int t = 0; t < tileBlocks.length; t++) {
                    for (int row = 0; row < tileBlocks[t][3]; row++) {
                        for (int col = 0; col < tileBlocks[t][2]; col++) {
                            // Tiles marked 0 pick a random variant per cell every frame rather
                            // than storing one.
                            if (tileBlocks[t][4] == 0) {
                                int variant = randomRange(0, 2);
                                drawImageIfVisible(backgroundImages[variant], tileBlocks[t][0] + col * backgroundImages[variant].getWidth(), tileBlocks[t][1] + row * backgroundImages[variant].getHeight(), 0);
                            } else {
                                int flip = 0;
                                // Any negative marker is drawn as image 8 mirrored, whatever its
                                // size; the byte cast keeps only the low 8 bits of the stored
                                // index.
                                byte imageIndex = (byte) tileBlocks[t][4];
                                if (imageIndex < 0) {
                                    imageIndex = 8;
                                    flip = 1;
                                }
                                drawImageIfVisible(backgroundImages[imageIndex], tileBlocks[t][0] + col * backgroundImages[imageIndex].getWidth(), tileBlocks[t][1] + row * backgroundImages[imageIndex].getHeight(), flip);
                            }
                        }
                    }
                }
                // Auto-scroll downwards, faster on later stages
                if (screenId == 8 && mapHeight - cameraY > screenHeight && wipeCountdown <= 0) {
                    // Scroll speed is 3 pixels per frame before stage 11, 4 up to stage 19, then
                    // 5, and stops once the world bottom is on screen.
                    if (player.level < 11) {
                        cameraY += 3;
                        return;
                    }
                    if (player.level < 20) {
                        cameraY += 4;
                        return;
                    }
                    cameraY += 5;
                    return;
                }
                return;
            }
            if (stage == 4) {
                if (bounceTicks > 0) {
                    // With bounceTicks 5 the offsets run -4, 4, -4, 4, -4, then return to 0.
                    bounceOffset = bounceTicks % 2 == 0 ? 4 : -4;
                    bounceTicks--;
                } else if (player.storyStep == -6) {
                    loadImages(dialogImages, 0, "dialog", 0, 0);
                    loadImages(dialogImages, 1, "dialog", 4, 4);
                    screenId = 17;
                    dialogId = -9;
                    subState = 0;
                    bounceOffset = 0;
                } else if (player.storyStep == -7) {
                    player.storyStep = -8;
                    bounceOffset = 0;
                    spawnCountdown = 200;
                    Image[] images = new Image[5];
                    loadImages(images, 0, "bg3", 0, 4);
                    // bg3 image 0 goes to layer 7, and images 1 to 4 to layers 3 to 6.
                    projectileFrames[3] = new Image[]{images[1]};
                    projectileFrames[4] = new Image[]{images[2]};
                    projectileFrames[5] = new Image[]{images[3]};
                    projectileFrames[6] = new Image[]{images[4]};
                    projectileFrames[7] = new Image[]{images[0]};
                } else {
                    bounceOffset = 0;
                }
                fillRectColor(4180719, 0, 0, screenWidth, 200);
                fillRectColor(760953, 0, 160, screenWidth, screenHeight - 160);
                for (int col = 0; col < 3; col++) {
                    drawImageWithMode(backgroundImages[0], col * 118, 130, 0);
                }
                for (int t = 0; t < tileBlocks.length; t++) {
                    for (int row = 0; row < tileBlocks[t][3]; row++) {
                        for (int col = 0; col < tileBlocks[t][2]; col++) {
                            drawImageIfVisible(backgroundImages[tileBlocks[t][4]], tileBlocks[t][0] + col * backgroundImages[tileBlocks[t][4]].getWidth(),
                                    tileBlocks[t][1] + bounceOffset + row * backgroundImages[tileBlocks[t][4]].getHeight(), 0);
                        }
                    }
                }
                this.animTick++;
                // When spawning ends, the dialog waits frame after frame until every actor slot is
                // free; spawnCountdown -1 then stops this block from repeating.
                if (spawnCountdown == 0) {
                    // Wait until every actor is gone before showing the dialog
                    for (int a = 0; a < 100; a++) {
                        if (projectiles[a] != null) {
                            return;
                        }
                    }
                    loadImages(dialogImages, 0, "dialog", 0, 0);
                    loadImages(dialogImages, 1, "dialog", 3, 4);
                    loadImages(dialogImages, 4, "dialog", 13, 13);
                    screenId = 17;
                    dialogId = 9;
                    subState = 0;
                    spawnCountdown = -1;
                }
                if (spawnCountdown > 0) {
                    // Every tenth frame spawns 1 to 3 groups; each group covers one slot of the
                    // screen width, repeated one screen to the left and to the right.
                    if (spawnCountdown % 10 == 0) {
                        int count = randomRange(1, 3);
                        for (int a = 0; a < count; a++) {
                            // With screenWidth 240 and count 3 each slot is 80 wide and the offset
                            // is 80 * a plus up to 48, leaving room for a 32-pixel sprite.
                            int offsetX = screenWidth / count * a + randomRange(0, screenWidth / count - 32);
                            spawnProjectile((byte) randomRange(3, 7), cameraX + offsetX, 0, (byte) 0);
                            spawnProjectile((byte) randomRange(3, 7), cameraX + offsetX - screenWidth, 0, (byte) 0);
                            spawnProjectile((byte) randomRange(3, 7), cameraX + offsetX + screenWidth, 0, (byte) 0);
                        }
                    }
                    spawnCountdown--;
                    return;
                }
                return;
            }
            if (stage == 5) {
                fillRectColor(6867176, 0, 0, screenWidth, 230);
                for (int t = 0; t < tileBlocks.length; t++) {
                    for (int row = 0; row < tileBlocks[t][3]; row++) {
                        for (int col = 0; col < tileBlocks[t][2]; col++) {
                            drawImageIfVisible(backgroundImages[tileBlocks[t][4]], tileBlocks[t][0] + col * backgroundImages[tileBlocks[t][4]].getWidth(),
                                    tileBlocks[t][1] + row * backgroundImages[tileBlocks[t][4]].getHeight(), 0);
                        }
                    }
                }
                if (this.animTick >= 1000) {
                    this.animTick = 0;
                    return;
                }
                this.animTick++;
                return;
            }
            if (stage == 6) {
                // Two fills: the second covers from y 130 down and overpaints part of the first.
                fillRectColor(87448, 0, 0, screenWidth, 320);
                fillRectColor(0, 0, 130, screenWidth, screenHeight - 100);
                int baseX = cameraX - cameraX / 11;
                int baseY = cameraY - cameraY / 101 - 40;
                for (int col = 0; col < 6; col++) {
                    drawImageIfVisible(backgroundImages[0], baseX + col * 101, baseY + 150, 0);
                }
                // Switch tile section by camera position
                if (cameraX < 940) {
                    tileBlocks = leftTileBlocks;
                } else if (cameraX < 1980) {
                    tileBlocks = middleTileBlocks;
                } else {
                    tileBlocks = rightTileBlocks;
                }
                for (int t = 0; t < tileBlocks.length; t++) {
                    int imageIndex;
                    int mirrored;
                    if ((imageIndex = tileBlocks[t][4]) < 0) {
                        mirrored = 1;
                        imageIndex = -imageIndex;
                    } else {
                        mirrored = 0;
                    }
                    int width = backgroundImages[imageIndex].getWidth();
                    int height = backgroundImages[imageIndex].getHeight();
                    // Image 18 gets a filled backing strip, 20 pixels per column plus 20, drawn
                    // before the tiles.
                    if (imageIndex == 18) {
                        fillRectColor(5382292, tileBlocks[t][0] - cameraX - 10, tileBlocks[t][1] + 20 - cameraY, tileBlocks[t][2] * 20 + 20, 45);
                    }
                    for (int row = 0; row < tileBlocks[t][3]; row++) {
                        for (int col = 0; col < tileBlocks[t][2]; col++) {
                            int frame;
                            // Unlike scene 2, the animated set is tested after un-mirroring, so
                            // mirrored 18, 20 and 22 animate too.
                            if (imageIndex != 18 && imageIndex != 20 && imageIndex != 22) {
                                frame = 0;
                            } else {
                                frame = (col + this.animTick % 2) % 2;
                            }
                            int x = tileBlocks[t][0] + col * width;
                            int y = tileBlocks[t][1] + row * height;
                            if (x <= cameraX + screenWidth && x + width >= cameraX && y <= cameraY + screenHeight && y + height >= cameraY) {
                                if (mirrored == 0) {
                                    g.drawImage(backgroundImages[imageIndex + frame], x - cameraX, y - cameraY, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    // Mirrored tiles go through drawMirroredImage with the same screen
                                    // position as unmirrored ones.
                                    drawMirroredImage(g, backgroundImages[imageIndex + frame], x - cameraX, y - cameraY);
                                }
                            }
                        }
                    }
                }
                g.drawImage(backgroundImages[1], screenWidth - 50, 2, Graphics.TOP | Graphics.LEFT);
                // These decorations slide left one pixel per frame from their start offsets and
                // restart when the timer passes screenWidth + 180.
                g.drawImage(backgroundImages[11], screenWidth + 60 - this.animTick, 40, Graphics.TOP | Graphics.LEFT);
                g.drawImage(backgroundImages[10], screenWidth - 10 - this.animTick, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(backgroundImages[12], screenWidth + 140 - this.animTick, 15, Graphics.TOP | Graphics.LEFT);
                if (this.animTick > screenWidth + 180) {
                    this.animTick = 0;
                    return;
                }
                this.animTick++;
                return;
            }
            if (stage == 7) {
                fillRectColor(197379, 0, 0, screenWidth, 150);
                for (int col = 0; col < 4; col++) {
                    // Three fixed rows of backgroundImages[0] at 65-pixel spacing, unaffected by the
                    // camera.
                    drawImageWithMode(backgroundImages[0], col * 65, 214, 0);
                    drawImageWithMode(backgroundImages[0], col * 65, 249, 0);
                    drawImageWithMode(backgroundImages[0], col * 65, 284, 0);
                }
                for (int col = 0; col < 7; col++) {
                    // The two strips scroll at 12 and 20 pixels per frame; the timer wraps after
                    // 10 frames, so at most 120 and 200 pixels of travel before they restart.
                    drawImageIfVisible(backgroundImages[3], 0 - this.animTick * 12 + col * 53, 95, 0);
                }
                for (int col = 0; col < 7; col++) {
                    drawImageIfVisible(backgroundImages[1], 0 - this.animTick * 20 + (col << 6), 199, 0);
                }
                // The hero image alternates between images 10 and 11 and is centred on x 205.
                drawImageWithMode(backgroundImages[10 + this.animTick % 2], 205 - backgroundImages[10 + this.animTick % 2].getWidth() / 2, 186, 0);
                if (this.animTick > 9) {
                    this.animTick = 0;
                    return;
                }
                this.animTick++;
                return;
            }
            if (stage == 8) {
                fillRectColor(6867176, 0, 0, screenWidth, screenHeight);
                for (int t = 0; t < tileBlocks.length; t++) {
                    for (int row = 0; row < tileBlocks[t][3]; row++) {
                        for (int col = 0; col < tileBlocks[t][2]; col++) {
                            // Image 50 columns are placed every 28 pixels instead of at the image
                            // width.
                            if (tileBlocks[t][4] == 50) {
                                drawImageIfVisible(backgroundImages[tileBlocks[t][4]], tileBlocks[t][0] + col * 28, tileBlocks[t][1] + row * backgroundImages[tileBlocks[t][4]].getHeight(), 0);
                            } else {
                                drawImageIfVisible(backgroundImages[tileBlocks[t][4]], tileBlocks[t][0] + col * backgroundImages[tileBlocks[t][4]].getWidth(),
                                        tileBlocks[t][1] + row * backgroundImages[tileBlocks[t][4]].getHeight(), 0);
                            }
                        }
                    }
                }
                // Props are hidden on screens 17 and 7.
                if (screenId != 17 && screenId != 7) {
                    for (int p = 0; p < animatedProps.length; p++) {
                        drawImageIfVisible(backgroundImages[animatedProps[p][2] + this.animTick % animatedProps[p][3]], animatedProps[p][0] - backgroundImages[animatedProps[p][2] + this.animTick % animatedProps[p][3]].getWidth() / 2,
                                animatedProps[p][1] - backgroundImages[animatedProps[p][2] + this.animTick % animatedProps[p][3]].getHeight(), 0);
                    }
                }
                if (this.animTick > screenWidth + 180) {
                    this.animTick = 0;
                    return;
                }
                this.animTick++;
                return;
            }
            if (stage == 9) {
                // In screenId 17 nothing is drawn and the timers stay frozen.
                if (screenId == 17) {
                    return;
                }
                fillRectColor(0, 0, 0, screenWidth, screenHeight);
                for (int t = 0; t < tileBlocks.length; t++) {
                    for (int row = 0; row < tileBlocks[t][3]; row++) {
                        for (int col = 0; col < tileBlocks[t][2]; col++) {
                            drawImageIfVisible(backgroundImages[tileBlocks[t][4]], tileBlocks[t][0] + col * backgroundImages[tileBlocks[t][4]].getWidth(),
                                    tileBlocks[t][1] + row * backgroundImages[tileBlocks[t][4]].getHeight(), 0);
                        }
                    }
                }
                // Blink one of the four markers in turn
                if (this.animTick % 4 != 0) {
                    drawImageIfVisible(backgroundImages[1], 67, 100, 0);
                }
                if (this.animTick % 4 != 1) {
                    drawImageIfVisible(backgroundImages[2], 248, 100, 0);
                }
                if (this.animTick % 4 != 2) {
                    drawImageIfVisible(backgroundImages[3], 160, 47, 0);
                }
                if (this.animTick % 4 != 3) {
                    drawImageIfVisible(backgroundImages[4], 160, 165, 0);
                }
                if (screenId == 8) {
                    // The band grows from its centre: animFrame 15 gives y 87 and height 30, and
                    // animFrame 22 gives y 66 and height 72, before the fixed band at 67 with
                    // text.
                    if (subState == 0 && animFrame > 10 && animFrame < 23) {
                        fillRectColor(0, 0, 102 - (animFrame - 10) * 3, screenWidth, (animFrame - 10) * 6);
                    } else if (subState == 0 && animFrame >= 23) {
                        fillRectColor(0, 0, 67, screenWidth, 70);
                        setColor(16777215);
                        for (int line = 0; line < 3; line++) {
                            drawText(palaceBandLines[0][line], 16, 70 + line * 19);
                        }
                    }
                }
                // animFrame stops at 40, so the text stays up once shown.
                if (animFrame < 40) {
                    animFrame++;
                } else {
                    animFrame = 40;
                }
                if (this.animTick > 300) {
                    this.animTick = 0;
                    return;
                }
                this.animTick++;
                return;
            }
            if (stage != 10 && stage != 11 && stage != 12 && stage != 13 && stage != 14) {
                if (stage == 16) {
                    fillRectColor(6867176, 0, 0, screenWidth, 300);
                    for (int t = 0; t < tileBlocks.length; t++) {
                        for (int row = 0; row < tileBlocks[t][3]; row++) {
                            for (int col = 0; col < tileBlocks[t][2]; col++) {
                                int frame = 0;
                                if (tileBlocks[t][4] == 26 || tileBlocks[t][4] == 28 || tileBlocks[t][4] == 30) {
                                    frame = (col + this.animTick % 2) % 2;
                                }
                                drawImageIfVisible(backgroundImages[tileBlocks[t][4] + frame], tileBlocks[t][0] + col * backgroundImages[tileBlocks[t][4]].getWidth(),
                                        tileBlocks[t][1] + row * backgroundImages[tileBlocks[t][4]].getHeight(), 0);
                            }
                        }
                    }
                    if (this.animTick > 1000) {
                        this.animTick = 0;
                        return;
                    }
                    this.animTick++;
                    return;
                }
                if (stage == 15) {
                    cameraY = 0;
                    fillRectColor(4629234, 0, 0, screenWidth, 120);
                    for (int col = 0; col < 8; col++) {
                        drawImageWithMode(backgroundImages[0], col * 31, 105, 0);
                    }
                    // Ground pieces are placed from the hero position, not the camera: player.posX 500
                    // gives groundStart 3 and pieces at 105 * 2 to 105 * 6.
                    int groundStart = player.posX / 109 - 1;
                    for (int col = 0; col < 5; col++) {
                        drawImageIfVisible(backgroundImages[1], 105 * (groundStart - 1 + col), screenHeight - 35, 0);
                    }
                    // With screenWidth 240 the periods are 120, 80 and 60; a period-1 sprite moves
                    // 4 pixels per frame from x 240 down to -236 and then restarts.
                    int period1 = (screenWidth << 1) / 4;
                    int period2 = (screenWidth << 1) / 6;
                    int period3 = (screenWidth << 1) / 8;
                    drawImageWithMode(backgroundImages[8], screenWidth - (this.animTick % period1 << 2), 225, 0);
                    drawImageWithMode(backgroundImages[8], screenWidth - ((this.animTick + period1 / 2) % period1 << 2), 225, 0);
                    drawImageWithMode(backgroundImages[8], screenWidth - ((this.animTick + 15) % period1 << 2), 225, 0);
                    drawImageWithMode(backgroundImages[8], screenWidth - ((this.animTick + 15 + period1 / 2) % period1 << 2), 225, 0);
                    drawImageWithMode(backgroundImages[7], screenWidth - ((this.animTick + 6) % period1 << 2), 110, 0);
                    drawImageWithMode(backgroundImages[7], screenWidth - ((this.animTick + 6 + period1 / 2) % period1 << 2), 200, 0);
                    drawImageWithMode(backgroundImages[6], screenWidth - (this.animTick + 4) % period2 * 6, 55, 0);
                    drawImageWithMode(backgroundImages[6], screenWidth - (this.animTick + 4 + period2 / 2) % period2 * 6, 145, 0);
                    drawImageWithMode(backgroundImages[6], screenWidth - ((this.animTick + 3) % period3 << 3), 0, 0);
                    drawImageWithMode(backgroundImages[6], screenWidth - ((this.animTick + 3 + period3 / 2) % period3 << 3), 90, 0);
                    // Wraps only after the product of the three periods, 576000 at width 240, so
                    // all cycles restart together.
                    if (this.animTick > period1 * period2 * period3) {
                        this.animTick = 0;
                        return;
                    }
                    this.animTick++;
                    return;
                }
                return;
            }
            // Shared rendering for scenes 10 to 14.
            fillRectColor(0, 0, 0, screenWidth, screenHeight);
            for (int t = 0; t < tileBlocks.length; t++) {
                for (int row = 0; row < tileBlocks[t][3]; row++) {
                    for (int col = 0; col < tileBlocks[t][2]; col++) {
                        drawImageIfVisible(backgroundImages[tileBlocks[t][4]], tileBlocks[t][0] + col * backgroundImages[tileBlocks[t][4]].getWidth(),
                                tileBlocks[t][1] + row * backgroundImages[tileBlocks[t][4]].getHeight(), 0);
                    }
                }
            }
            if (exitPromptRequest == 1) {
                // Each of these scenes has a hero state in which the prompt is refused; otherwise
                // the first request sets the hero to state 22 and restarts animFrame.
                if ((stage == 10 && player.storyStep != 26 || stage == 11 && player.storyStep != 23 || stage == 12 && player.storyStep != 27 || stage == 13 && player.storyStep != 24
                        || stage == 14 && player.storyStep != 25) && exitPromptState == 0) {
                    player.storyStep = 22;
                    exitPromptState = 1;
                    animFrame = 0;
                } else {
                    // Runs on every later frame too, because exitPromptState is then 1, so the
                    // request flag clears after one frame while the band keeps drawing from
                    // exitPromptState alone.
                    exitPromptRequest = 0;
                }
                // Grows like the scene 9 band but half as fast: animFrame 15 gives y 83 and height
                // 20, and animFrame 22 gives y 69 and height 48.
                if (exitPromptState == 1 && animFrame > 10 && animFrame < 23) {
                    fillRectColor(0, 0, 93 - (animFrame - 10 << 1), screenWidth, animFrame - 10 << 2);
                } else if (exitPromptState == 1 && animFrame >= 23) {
                    fillRectColor(0, 0, 67, screenWidth, 54);
                    setColor(16777215);
                    for (int line = 0; line < 2; line++) {
                        drawText(palaceBandLines[1][line], 16, 76 + line * 19);
                    }
                } else if (exitPromptState == 2) {
                    // This block needs exitPromptRequest to be 1, but the frame that moves into
                    // state 1 also clears the flag, so reaching here depends on code outside this
                    // method setting the flag again.
                    screenId = 21;
                    loadingImages = null;
                    stage = 9;
                    loadingProgress = 0;
                    exitPromptRequest = 0;
                }
            }
            // Here animFrame wraps to 0 after 1000 instead of stopping, so the prompt band starts
            // over roughly every 1000 frames.
            if (animFrame < 1000) {
                animFrame++;
            } else {
                animFrame = 0;
            }
            if (this.animTick > 300) {
                this.animTick = 0;
                return;
            }
            this.animTick++;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /*
     * Renders one game screen's layers onto a MIDP Canvas and applies stat pick-ups to the shared
     * PlayerInfo. It draws stage-dependent backdrop effects, the player sprite with its weapon and
     * spark overlays, the HUD gauges and digit counters, tiled panels and bars, and the inventory or
     * shop grid. The drawing methods also change state: drawStageOverlay moves the clouds entries
     * and animFrame, drawPlayer advances player.actionFrame and stores platforms, and
     * drawInventory toggles blinkToggle. That makes each call a frame step, so each should run exactly
     * once per frame. Numeric codes such as stage, screenId and player.actionState decide which pieces
     * appear.
     */
    /**
     * Draws the effect for the current stage and advances its animation state, so calling it twice
     * in one frame doubles the movement.
     */
    private void drawStageOverlay()
    {
        if(stage == 2)
        {
            drawImageIfVisible(backgroundImages[6], 843, 170, 0);
            drawImageIfVisible(backgroundImages[6], 860, 170, 0);
            drawImageIfVisible(backgroundImages[20], 1028, 113, 0);
        }
        if(stage == 3)
        {
            drawImageWithMode(backgroundImages[7], 0, 0, 0);
            drawImageWithMode(backgroundImages[7], 86, 0, 0);
            drawImageWithMode(backgroundImages[7], 172, 0, 0);
            drawImageWithMode(backgroundImages[7], 0, 20, 0);
            drawImageWithMode(backgroundImages[7], 86, 20, 0);
            drawImageWithMode(backgroundImages[7], 172, 20, 0);
            return;
        }
        if(stage == 5)
        {
            // Each cell rises with constant acceleration because y drops by counter times speed
            // each frame. With speed 2 and y reset to 220, the y values go 220, 218, 214, 208 and
            // so on until y falls below 60, which sets it back to 220 and the counter back to 0.
            for(int i = 0; i < clouds.length; i++)
            {
                if(clouds[i][2] < 60)
                {
                    clouds[i][4] = 0;
                    clouds[i][2] = 220;
                }
                else
                {
                    clouds[i][4]++;
                }
                clouds[i][2] -= clouds[i][4] * clouds[i][3];
                // Only cells whose x lies strictly between the camera's left edge and its right
                // edge are drawn; off-screen cells still keep moving.
                if(clouds[i][1] > cameraX && clouds[i][1] < cameraX + screenWidth)
                {
                    drawImageIfVisible(backgroundImages[12 + clouds[i][0]], clouds[i][1], clouds[i][2], 0);
                }
            }

            return;
        }
        if(stage == 7)
        {
            drawImageWithMode(backgroundImages[5], 64, 206, 0);
            drawImageWithMode(backgroundImages[5], 96, 206, 0);
            drawImageWithMode(backgroundImages[5], 64, 262, 0);
            drawImageWithMode(backgroundImages[5], 96, 262, 0);
            // Cycles through images 16, 15, 14 and 13 as bonusTimer changes.
            drawImageWithMode(backgroundImages[16 - bonusTimer % 4], 92, 17, 0);
            drawImageClipped(backgroundImages[9], 128, 21, 60, 0, 1, 5);
            drawImageClipped(backgroundImages[9], 116, 21, 0, 0, 6, 5);
            // The timer shows as value / 60, a separator, then value % 60 padded to two digits.
            // For 125 it draws 2, then an explicit 0 at x 130 and a 5 at x 136.
            drawNumber(bonusTimer / 60, backgroundImages[9], 122, 21, 5, 5, 0, false);
            if(bonusTimer % 60 >= 10)
            {
                drawNumber(bonusTimer % 60, backgroundImages[9], 130, 21, 5, 5, 0, false);
            } else
            {
                drawImageClipped(backgroundImages[9], 130, 21, 0, 0, 6, 5);
                drawNumber(bonusTimer % 60, backgroundImages[9], 136, 21, 5, 5, 0, false);
            }
            int gaugeY = 210;
            int gaugeX = 190;
            drawImageWithMode(backgroundImages[6], 190, 210, 0);
            if(bonusLevel == 8)
            {
                // The level gauge stacks 6-pixel segments upward from y 256, so a higher
                // bonusLevel fills more segments and level 8 fills all eight. Each check is
                // independent, so every lower segment is drawn as well.
                fillRectColor(16776960, gaugeX + 4, gaugeY + 4, 22, 6);
            }
            if(bonusLevel >= 7)
            {
                fillRectColor(24096, gaugeX + 4, gaugeY + 10, 22, 6);
            }
            if(bonusLevel >= 6)
            {
                fillRectColor(147223, gaugeX + 4, gaugeY + 16, 22, 6);
            }
            if(bonusLevel >= 5)
            {
                fillRectColor(16711680, gaugeX + 4, gaugeY + 22, 22, 6);
            }
            if(bonusLevel >= 4)
            {
                fillRectColor(14287619, gaugeX + 4, gaugeY + 28, 22, 6);
            }
            if(bonusLevel >= 3)
            {
                fillRectColor(11731972, gaugeX + 4, gaugeY + 34, 22, 6);
            }
            if(bonusLevel >= 2)
            {
                fillRectColor(7996163, gaugeX + 4, gaugeY + 40, 22, 6);
            }
            if(bonusLevel > 0)
            {
                fillRectColor(0, gaugeX + 4, gaugeY + 46, 22, 5);
            }
            // One marker image is placed according to the level: backgroundImages[8] for level 0 and
            // backgroundImages[2] for levels 1 to 4. Levels 5 to 7 return with no marker, and level 8 draws
            // backgroundImages[12] before it returns.
            if(bonusLevel == 0)
            {
                drawImageWithMode(backgroundImages[8], gaugeX - 15, gaugeY + 34, 0);
            } else
            {
                if(bonusLevel > 4)
                {
                    if(bonusLevel == 8)
                    {
                        drawImageWithMode(backgroundImages[12], gaugeX - 27, gaugeY - 8, 0);
                    }
                    return;
                }
                drawImageWithMode(backgroundImages[2], gaugeX - 15, gaugeY + 10, 0);
            }
        } else
        if(stage == 15)
        {
            // The number of 32-pixel steps in the wrap period, taken as screenWidth * 6 / 32. With
            // a width of 240 that gives 45, so each of the three phase-shifted images slides left
            // 32 pixels per frame and wraps every 45 frames. animFrame is reset once it passes 90.
            int wrapSteps = (screenWidth * 6) / 32;
            drawImageWithMode(backgroundImages[2], screenWidth - ((animFrame % wrapSteps) * 32) + 20, 130, 0);
            drawImageWithMode(backgroundImages[2], screenWidth - (((animFrame + 10) % wrapSteps) * 32), 155, 0);
            drawImageWithMode(backgroundImages[2], screenWidth - (((animFrame + 23) % wrapSteps) * 32), 120, 0);
            if(animFrame > (wrapSteps << 1))
            {
                animFrame = 0;
                return;
            }
            animFrame++;
        }
    }

    /**
     * Draws the frame of actionAnimation chosen by player.actionFrame, adds any weapon, spark or stage-15
     * overlays, then moves actionFrame on to the next frame.
     */
    private void drawPlayer()
    {
        if(bannerState != -1)
        {
            return;
        }
        try
        {
            // The player is hidden on screens 22 to 29, and actionFrame is not advanced there.
            if(screenId >= 22 && screenId < 30)
            {
                return;
            }
            int weaponImage = 0;
            int drawX;
            // player.posX is the anchor x. When facing is 0 the x offset is subtracted
            // directly. When facing is 1 the sprite is mirrored, so the offset is measured from
            // the image's right edge: a 30-pixel image with offset 8 starts at posX - 22.
            if(player.facesLeft == 0)
            {
                drawX = player.posX - playerFrameData[actionAnimation][1 + player.actionFrame * 5];
            } else
            {
                drawX = player.posX - (heroImages[playerFrameData[actionAnimation][player.actionFrame * 5]].getWidth() - playerFrameData[actionAnimation][1 + player.actionFrame * 5]);
            }
            // player.posY is the feet line, so the image is raised by its own height plus the
            // frame's y offset.
            int drawY = player.posY - heroImages[playerFrameData[actionAnimation][player.actionFrame * 5]].getHeight() - playerFrameData[actionAnimation][2 + player.actionFrame * 5];
            byte bodyImage = playerFrameData[actionAnimation][player.actionFrame * 5];
            byte bodyFlip = player.facesLeft;
            // During invincibleTime, frame image 0 is replaced by image 2.
            if(invincibleTime > 0 && bodyImage == 0)
            {
                bodyImage = 2;
            }
            if(actionAnimation == 12 && player.actionFrame > 3)
            {
                // In action 12, frames from 4 onward flip the facing, since abs(f - 1) turns 0
                // into 1 and 1 into 0.
                bodyFlip = (byte)abs(bodyFlip - 1);
            }
            int blackout = 0;
            // Sets up the blackout case: the whole screen is filled black before the player is
            // drawn, and frames 6 and 7 then add effectImages 23 or 22 beside the player.
            if(player.actionState == 15 && player.actionFrame >= 6 && player.rage > 80 && keyHistoryCount > 0 && keyHistoryCount < 17 && (keyHistory[keyHistoryCount - 1] == -1 || keyHistory[keyHistoryCount - 1] == 50 || keyHistory[keyHistoryCount - 1] == -3 || keyHistory[keyHistoryCount - 1] == 52 || keyHistory[keyHistoryCount - 1] == -4 || keyHistory[keyHistoryCount - 1] == 54))
            {
                blackout = 1;
            }
            if(blackout != 0)
            {
                fillRectColor(0, 0, 0, screenWidth, screenHeight);
            }
            drawImageAtCamera(heroImages[bodyImage], drawX, drawY + bounceOffset, bodyFlip);
            if(blackout != 0 && player.actionFrame == 6)
            {
                if(player.facesLeft == 0)
                {
                    drawImageAtCamera(effectImages[23], drawX, drawY + bounceOffset, 0);
                }
                if(player.facesLeft == 1)
                {
                    drawImageAtCamera(effectImages[23], player.posX + 10, drawY + bounceOffset, 1);
                }
            }
            if(blackout != 0 && player.actionFrame == 7)
            {
                if(player.facesLeft == 0)
                {
                    drawImageAtCamera(effectImages[22], drawX, drawY + bounceOffset, 0);
                }
                if(player.facesLeft == 1)
                {
                    drawImageAtCamera(effectImages[22], player.posX + 10, drawY + bounceOffset, 1);
                }
            }
            if(player.actionState != 1 && player.actionState != 8 && player.actionState != 9)
            {
                if(player.actionState == 11 && player.actionFrame == 0 && animating)
                {
                    // x/y offsets of the sparks around the player
                    int sparkOffsets[] = {
                        -11, -30, -8, -29, -6, -40, -5, -38, -3, -37, 
                        0, -33, 5, -37, 10, -30
                    };
                    // Eight sparks are placed at fixed offsets from the anchor and are moved 6
                    // pixels left when facing 1. Each uses image (effectOffset + index) % 4 so that
                    // neighbouring sparks are out of phase, and each is centred vertically on its
                    // point.
                    for(byte spark = 0; spark < sparkOffsets.length / 2; spark++)
                    {
                        int sparkX = player.posX + sparkOffsets[spark << 1];
                        if(player.facesLeft == 1)
                        {
                            sparkX -= 6;
                        }
                        drawImageAtCamera(sparkImages[(effectOffset + spark) % 4], sparkX, player.posY + sparkOffsets[(spark << 1) + 1] - sparkImages[(effectOffset + spark) % 4].getHeight() / 2, 0);
                    }

                }
            } else
            {
                // In action states 1, 8 and 9 a weapon sprite overlays frames 0 to 2, with each
                // frame's own x and y offsets mirrored by image width in the same way as the body.
                if(player.actionFrame == 0)
                {
                    weaponImage = 9;
                    if(player.facesLeft == 0)
                    {
                        drawX = player.posX - 4;
                    } else
                    {
                        drawX = player.posX - (effectImages[9].getWidth() - 4);
                    }
                    drawY = player.posY - 12 - effectImages[9].getHeight();
                } else
                if(player.actionFrame == 1)
                {
                    weaponImage = 8;
                    if(player.facesLeft == 0)
                    {
                        drawX = player.posX - 13;
                    } else
                    {
                        drawX = player.posX - (effectImages[8].getWidth() - 13);
                    }
                    drawY = player.posY - 5 - effectImages[8].getHeight();
                } else
                if(player.actionFrame == 2)
                {
                    weaponImage = 8;
                    if(player.facesLeft == 0)
                    {
                        drawX = player.posX - 11;
                    } else
                    {
                        drawX = player.posX - (effectImages[8].getWidth() - 11);
                    }
                    drawY = player.posY - 2 - effectImages[8].getHeight();
                }
                if(player.actionFrame == 0 || player.actionFrame == 1 || player.actionFrame == 2)
                {
                    drawImageAtCamera(effectImages[weaponImage], drawX, drawY, 0);
                }
            }
            if(stage == 15)
            {
                // For actionState values 1 to 12 the effect keeps the y saved earlier. Otherwise it
                // follows posY and saves that value, so the effect stays at the height it had
                // before the pause.
                if(player.actionState != 0 && player.actionState < 13)
                {
                    drawY = platforms[0][1] - backgroundImages[3 + animTick % 2].getHeight() / 4;
                } else
                {
                    drawY = player.posY - backgroundImages[3 + animTick % 2].getHeight() / 4;
                    platforms[0][1] = player.posY;
                }
                drawImageAtCamera(backgroundImages[3 + animTick % 2], player.posX - backgroundImages[3 + animTick % 2].getWidth() / 2, drawY, 0);
            }
            // This advances to the next frame only on a normal exit. Any exception, such as
            // reading past the end of a playerFrameData row, leaves the frame in place and simply ends
            // this draw.
            player.actionFrame++;
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Draws a gauge at (x, y) that is width pixels wide with fill style fillStyle and percent percent filled. It
     * paints a black background, fills with 4-pixel tiles, then adds 6-pixel frame tiles on the
     * top and bottom edges and an end cap at each side.
     */
    private void drawBar(int x, int y, int width, int fillStyle, int percent)
    {
        fillRectColor(0, x + 1, y, width - 2, 8);
        // The tile count is the filled width divided by 4, plus 1. The last tile is pinned so it
        // ends at the filled length. For width = 100 and 50 percent that gives 13 tiles: x+0 through
        // x+44, and a last one at x+46 that ends at 50.
        int fillTiles = (((width * percent) / 100) / 4) + 1;
        if(percent != 0)
        {
            for(int tile = 0; tile < fillTiles; tile++)
            {
                int tileX = 0;
                if(tile == fillTiles - 1)
                {
                    tileX = (x + ((width * percent) / 100)) - 4;
                } else
                {
                    tileX = x + (tile << 2);
                }
                drawImageWithMode(itemPackImages[12 + fillStyle], tileX, y + 1, 0);
            }

        }
        // The frame tiles likewise pin their last tile to x+width-7, so the border always ends at the
        // bar's right edge and never runs past it.
        int frameTiles = ((width - 2) / 6) + 1;
        for(int frameTile = 0; frameTile < frameTiles; frameTile++)
        {
            int frameTileX = 0;
            if(frameTile == frameTiles - 1)
            {
                frameTileX = (x + width) - 7;
            } else
            {
                frameTileX = (x + 1) + (frameTile * 6);
            }
            drawImageWithMode(itemPackImages[10], frameTileX, y, 0);
            drawImageWithMode(itemPackImages[10], frameTileX, y + 7, 0);
        }

        drawImageWithMode(itemPackImages[11], x, y + 1, 0);
        drawImageWithMode(itemPackImages[11], x + width - 1, y + 1, 0);
    }

    /**
     * Draws a width by height box at (x, y). When filled is set it fills the box with 15-pixel background
     * tiles, and when framed is set it adds 11-pixel edge tiles and 6-pixel corners, with mirror
     * modes for the opposite sides.
     */
    private void drawPanel(int x, int y, int width, int height, boolean filled, boolean framed)
    {
        // Each axis gets size / 15 + 1 tiles, and the last one is pinned to the far edge. Width
        // 143 gives 10 columns at offsets 0 to 120 and one at 128, so the tiles overlap in place
        // of spilling past the box.
        int columns = (width / 15) + 1;
        int rows = (height / 15) + 1;
        if(filled)
        {
            for(int column = 0; column < columns; column++)
            {
                for(int row = 0; row < rows; row++)
                {
                    int tileX = 0;
                    int tileY = 0;
                    if(column == columns - 1)
                    {
                        tileX = (x + width) - 15;
                    } else
                    {
                        tileX = x + column * 15;
                    }
                    if(row == rows - 1)
                    {
                        tileY = (y + height) - 15;
                    } else
                    {
                        tileY = y + row * 15;
                    }
                    drawImageWithMode(popupImages[0], tileX, tileY, 0);
                }

            }

        }
        if(!framed)
        {
            return;
        }
        int edgeColumns = (width / 11) + 1;
        for(int edgeColumn = 0; edgeColumn < edgeColumns; edgeColumn++)
        {
            int edgeX = 0;
            if(edgeColumn == edgeColumns - 1)
            {
                edgeX = (x + width) - 11;
            } else
            {
                edgeX = x + edgeColumn * 11;
            }
            // The top and bottom edges use the same tile with modes 2 and 0, and the left and
            // right edges use modes 0 and 1, so one image serves for the opposite sides.
            drawImageWithMode(popupImages[2], edgeX, y, 2);
            drawImageWithMode(popupImages[2], edgeX, (y + height) - 3, 0);
        }

        int edgeRows = (height / 11) + 1;
        for(int edgeRow = 0; edgeRow < edgeRows; edgeRow++)
        {
            int edgeY = 0;
            if(edgeRow == edgeRows - 1)
            {
                edgeY = (y + height) - 11;
            } else
            {
                edgeY = y + edgeRow * 11;
            }
            drawImageWithMode(popupImages[1], x, edgeY, 0);
            drawImageWithMode(popupImages[1], (x + width) - 3, edgeY, 1);
        }

        drawImageWithMode(popupImages[3], x, y, 0);
        drawImageWithMode(popupImages[3], x + width - 6, y, 1);
        drawImageWithMode(popupImages[4], x, y + height - 6, 0);
        drawImageWithMode(popupImages[4], x + width - 6, y + height - 6, 1);
    }

    /**
     * Draws the status HUD. An exception at any point, including division by zero when a maximum
     * is 0, ends the rest of the HUD for that frame without any error.
     */
    private void drawHud()
    {
        try
        {
            drawImageWithMode(hudImages[0], 5, 5, 0);
            int i;
            // The first gauge is hitPoints scaled to 129 pixels out of maxHitPoints, clamped at 0; hitPoints 50
            // of 200 gives 32 pixels. Each row below is shifted one pixel further left, which
            // gives the bar its slanted edge.
            if((i = (129 * player.hitPoints) / player.maxHitPoints) < 0)
            {
                i = 0;
            }
            fillRectColor(16267571, 27, 15, i, 1);
            fillRectColor(15146019, 26, 16, i, 2);
            fillRectColor(16711680, 25, 18, i, 1);
            fillRectColor(15337220, 24, 19, i, 2);
            fillRectColor(14024961, 23, 21, i, 1);
            fillRectColor(13369605, 22, 22, i, 1);
            fillRectColor(10422796, 22, 23, i, 1);
            // The second gauge scales magicPoints by maxMagicPoints in the same way but has no clamp at 0.
            i = (129 * player.magicPoints) / player.maxMagicPoints;
            fillRectColor(16316416, 27, 26, i, 1);
            fillRectColor(16567298, 26, 27, i, 1);
            fillRectColor(16289792, 25, 28, i, 2);
            fillRectColor(14450180, 24, 30, i, 1);
            fillRectColor(13202434, 23, 31, i, 1);
            fillRectColor(11616006, 22, 32, i, 2);
            fillRectColor(10168070, 22, 34, i, 1);
            byte elementIcon = player.element;
            // Remaps element 0, 1, 2, 3 and 4 to icons 1, 4, 2, 3 and 0. Other values pass through
            // unchanged, and the result is offset by 1 into elementImages.
            if(player.element == 0)
            {
                elementIcon = 1;
            } else
            if(player.element == 1)
            {
                elementIcon = 4;
            } else
            if(player.element == 2)
            {
                elementIcon = 2;
            } else
            if(player.element == 3)
            {
                elementIcon = 3;
            } else
            if(player.element == 4)
            {
                elementIcon = 0;
            }
            drawImageWithMode(elementImages[elementIcon + 1], 9, 14, 0);
            // Always draws six digits of money, right to left from x 226 at 6-pixel steps, with
            // leading zeros shown.
            i = player.money;
            for(byte digit = 0; digit < 6; digit++)
            {
                drawImageWithMode(thirdDigitImages[i % 10], 226 - digit * 6, 15, 0);
                i /= 10;
            }

            int levelX;
            int levelDigits;
            // The level is right-aligned using up to two digits: 7 draws at x 213, while 12 draws
            // the 2 at 217 and the 1 at 210. Values of 100 or more show only their last two
            // digits.
            if((levelDigits = player.level) >= 10)
            {
                levelX = 217;
            } else
            {
                levelX = 213;
            }
            for(byte levelDigit = 0; levelDigit < 2; levelDigit++)
            {
                drawImageWithMode(secondDigitImages[levelDigits % 10], levelX - levelDigit * 7, 36, 0);
                if((levelDigits /= 10) == 0)
                {
                    break;
                }
            }

            drawImageWithMode(hudImages[1], 8, 276, 0);
            // Centres the class icon horizontally at x 52 and vertically at y 287, since
            // subtracting -8 adds 8.
            drawImageWithMode(hudImages[7 + selectedSkill], 52 - hudImages[7 + selectedSkill].getWidth() / 2, ((196 - hudImages[7 + selectedSkill].getHeight() / 2) - -8) + 83, 0);
            if(player.rage > 80)
            {
                drawImageWithMode(hudImages[4 + animTick % 3], 162, 264, 0);
            }
            drawImageWithMode(hudImages[2], 165, 277, 0);
            // One pip appears per 20 points of rage, counted as k * 20 < rage: rage 1 to 20 shows
            // one pip, 100 shows five and 0 shows none.
            for(int k = 0; k < 5; k++)
            {
                if(k * 20 < player.rage)
                {
                    drawImageWithMode(hudImages[3], 222 - k * 9, 281, 0);
                }
            }

            if(screenId != 8 && screenId != 12)
            {
                return;
            } else
            {
                drawOutlinedText("\u7279\u6280:7,9", 10, (screenHeight - bottomMargin) + 3);
                drawOutlinedText("\u5c5e\u6027\u680f:*", (screenWidth - 20) - measureText("\u5c5e\u6027\u680f: *"), (screenHeight - bottomMargin) + 3);
                return;
            }
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Applies a bonus of the given type and amount to player; unknown types are ignored.
     */
    private void applyStatBonus(byte bonusType, byte amount)
    {
        switch(bonusType)
        {
        // Types 0, 1 and 3 restore a percentage of the maximum, capped at the maximum. Amount 25
        // with maxHitPoints 200 adds 50 to hitPoints.
        case 0:
            player.hitPoints += (player.maxHitPoints * amount) / 100;
            if(player.hitPoints > player.maxHitPoints)
            {
                player.hitPoints = player.maxHitPoints;
            }
            break;

        case 1:
            player.magicPoints += (player.maxMagicPoints * amount) / 100;
            if(player.magicPoints > player.maxMagicPoints)
            {
                player.magicPoints = player.maxMagicPoints;
            }
            break;

        case 2:
            // Each point adds 20 rage, with a ceiling of 100.
            if(player.rage + amount * 20 > 100)
            {
                player.rage = 100;
                return;
            }
            player.rage += amount * 20;
            break;

        case 3:
            player.hitPoints += (player.maxHitPoints * amount) / 100;
            if(player.hitPoints > player.maxHitPoints)
            {
                player.hitPoints = player.maxHitPoints;
            }
            player.magicPoints += (player.maxMagicPoints * amount) / 100;
            if(player.magicPoints > player.maxMagicPoints)
            {
                player.magicPoints = player.maxMagicPoints;
            }
            break;

        case 4:
            // The counter is capped at 99 by trimming the amount first, so the maximum and current
            // value grow by 5 per point actually added. With constitution 97 and amount 5, only 2 are
            // added, and hitPoints and maxHitPoints each rise by 10.
            if(player.constitution + amount > 99)
            {
                amount = (byte)(99 - player.constitution);
            }
            player.constitution += amount;
            player.hitPoints += amount * 5;
            player.maxHitPoints += amount * 5;
            break;

        case 5:
            player.luck += amount;
            if(player.luck > 99)
            {
                player.luck = 99;
            }
            break;

        case 6:
            if(player.intelligence + amount > 99)
            {
                amount = (byte)(99 - player.intelligence);
            }
            player.intelligence += amount;
            player.maxMagicPoints += amount * 5;
            player.magicPoints += amount * 5;
            break;

        case 7:
            player.strength += amount;
            if(player.strength > 99)
            {
                player.strength = 99;
            }
            break;
        }
    }

    /**
     * Draws the 5 by 3 visible item grid starting at row firstVisibleRow, together with each item's
     * count, the selected item's name and price, the scroll arrows and a blinking cursor. Each
     * call toggles blinkToggle.
     */
    private void drawInventory()
    {
        fillRectColor(9574423, 45, 90, 145, 27);
        drawPanel(46, 91, 143, 25, true, false);
        for(int j = 0; j < 5; j++)
        {
            for(int k = 0; k < 3; k++)
            {
                int cellX = 16 + j * 29;
                int cellY = 102 + k * 29;
                cellX += 29;
                cellY += 23;
                int item;
                // The item index is the visible row plus firstVisibleRow, times 5, plus the column.
                // Items 0 to 14, 15 to 29, 30 to 34 and 35 to 37 come from four sprite sheets,
                // where each frame is 24 by 22 pixels and frames are spaced 25 pixels apart. From
                // index 38 on, the cell is drawn empty. For example, row 1 and column 2 with
                // firstVisibleRow 2 gives item 17, at offset 50 in the second sheet.
                if((item = (k + firstVisibleRow) * 5 + j) < 15)
                {
                    drawImageClipped(itemPackImages[25], cellX + 3, cellY + 4, item * 25, 0, 24, 22);
                } else
                if(item < 30)
                {
                    drawImageClipped(itemPackImages[26], cellX + 3, cellY + 4, (item - 15) * 25, 0, 24, 22);
                } else
                if(item < 35)
                {
                    drawImageClipped(itemPackImages[27], cellX + 3, cellY + 4, (item - 30) * 25, 0, 24, 22);
                } else
                if(item < 38)
                {
                    drawImageClipped(itemPackImages[28], cellX + 3, cellY + 4, (item - 35) * 25, 0, 24, 22);
                } else
                {
                    drawImageWithMode(itemPackImages[24], cellX + 3, cellY + 3, 0);
                    drawImageWithMode(itemPackImages[23], cellX, cellY, 0);
                    continue;
                }
                // An item whose saveBuffer count is 0 gets the dimming overlay, and counts are
                // drawn only for items below 35.
                if(player.itemCounts[item] == 0)
                {
                    drawImageWithMode(itemPackImages[24], cellX + 3, cellY + 3, 0);
                }
                drawImageWithMode(itemPackImages[23], cellX, cellY, 0);
                if(item < 35)
                {
                    // Counts show at most two digits, with the tens digit placed 5 pixels left of
                    // the units digit.
                    if(player.itemCounts[item] >= 10)
                    {
                        drawImageClipped(itemPackImages[34], (cellX + 23) - 5, cellY + 20, (player.itemCounts[item] / 10) * 5, 0, 5, 7);
                    }
                    drawImageClipped(itemPackImages[34], cellX + 23, cellY + 20, (player.itemCounts[item] % 10) * 5, 0, 5, 7);
                }
            }

        }

        setColor(0xffffff);
        drawString(itemLabels[pageIndex], 80 - measureText(itemLabels[pageIndex]) / 2 + 29, 98);
        drawImageWithMode(hudImages[12], 144, 93, 0);
        if(pageIndex < 25)
        {
            int price = shopPrices[pageIndex];
            if(screenId == 18 && buyResult == 1)
            {
                // On screen 18 with buyResult 1 the price is cut to 80 percent using integer
                // division.
                price = (price * 80) / 100;
            }
            // The price is drawn from its thousands, hundreds and tens digits followed by a fixed
            // 0, so the units digit is never drawn. 1250 gives 1 and 2 at x 139 and 145, then 5
            // and 0 at 151 and 157. 350 gives 3 at 142 and then 5 and 0 at 148 and 154.
            int thousands = price / 1000;
            int hundreds = (price - thousands * 1000) / 100;
            int tens = (price % 100) / 10;
            int tensX = 116;
            if(thousands != 0)
            {
                drawImageClipped(itemPackImages[34], 139, 108, thousands * 5, 0, 5, 7);
                drawImageClipped(itemPackImages[34], 145, 108, hundreds * 5, 0, 5, 7);
                tensX += 6;
            } else
            if(hundreds != 0)
            {
                tensX = 119;
                drawImageClipped(itemPackImages[34], 142, 108, hundreds * 5, 0, 5, 7);
            }
            drawImageClipped(itemPackImages[34], tensX + 29, 108, tens * 5, 0, 5, 7);
            drawImageClipped(itemPackImages[34], (tensX + 6) + 29, 108, 0, 0, 5, 7);
        } else
        {
            drawString("-", 147, 107);
        }
        if(firstVisibleRow > 0)
        {
            drawImageClipped(itemPackImages[35], 179, 118, 0, 0, 9, 6);
        }
        if(firstVisibleRow < 5)
        {
            drawImageClipped(itemPackImages[35], 179, 214, 0, 6, 9, 6);
        }
        if(blinkToggle == 0)
        {
            blinkToggle = 1;
        } else
        {
            blinkToggle = 0;
        }
        // On screen 18 a nonzero shopMessage holds the cursor still in place of letting it blink.
        if(screenId == 18 && shopMessage != 0)
        {
            blinkToggle = 0;
        }
        // The cursor sits over the cell of pageIndex relative to firstVisibleRow. When blinkToggle is 1
        // it uses popupImages[5] and shifts up and left by one pixel.
        drawImageWithMode(popupImages[6 - blinkToggle], (16 + (pageIndex % 5) * 29 - 1 - blinkToggle) + 29, (102 + (pageIndex / 5 - firstVisibleRow) * 29 - blinkToggle) + 23, 0);
    }

    /*
     * Draws a four-tab menu screen over the game and a dialog card with portrait and text. drawStatusMenu
     * repaints the bottom strip, draws the tab strip and a framed panel, then draws the page that
     * subState selects: a stats page of digit images, a four-row list, an inventory page, or a combine
     * page. On the combine page, two chosen inventory slots produce a random result in the third slot
     * while combineFrame advances once per paint. pageIndex marks the highlighted entry on every page
     * and also picks the popup message. drawCard reads subState as well, to choose the card's portrait
     * and its block of three text lines.
     */
    /**
     * Repaints the full menu each frame; pageIndex is the highlighted item and subState the open
     * tab.
     */
    private void drawStatusMenu() {
        try {
            // The clip is limited to the bottom 20 pixels while renderFrame and drawHud run, then
            // widened to the whole screen for the menu.
            this.setClipRect(0, this.screenHeight - 20, this.screenWidth, 20);
            this.renderFrame();
            this.drawHud();

            this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
            // Tabs sit 39 pixels apart from x=39; e.g. tab 2 is at x=117. The open tab uses the
            // raised image at y=64 with label tab+2, and the others the lower image at y=73 with
            // label tab+6.
            for (int tab = 0; tab < 4; ++tab) {
                if (tab != this.subState) {
                    this.drawImageWithMode(this.itemPackImages[1], tab * 39 + 10 + 29, 73, 0);
                    this.drawImageWithMode(this.itemPackImages[tab + 6], tab * 39 + 10 + 7 + 29, 76, 0);
                } else {
                    this.drawImageWithMode(this.itemPackImages[0], tab * 39 + 10 + 29, 64, 0);
                    this.drawImageWithMode(this.itemPackImages[tab + 2], tab * 39 + 10 + 9 + 29, 68, 0);
                }
            }

            this.fillRectColor(16776105, 39, 85, 157, 138);
            this.drawPanel(39, 85, 157, 138, false, true);
            if (this.subState == 0) {
                this.drawPanel(47, 99, 141, 111, true, true);
                // Bar percentage is experience scaled by experienceNeeded; e.g. experience 30 and experienceNeeded 120 give 25.
                this.drawBar(102, 135, 79, 1, this.player.experience * 100 / this.player.experienceNeeded);
                this.drawImageWithMode(this.attriIconImages[0], 76, 136, 0);
                this.drawImageWithMode(this.attriIconImages[1], 54, 158, 0);
                this.drawImageWithMode(this.attriIconImages[2], 54, 181, 0);
                this.drawImageWithMode(this.attriIconImages[3], 120, 158, 0);
                this.drawImageWithMode(this.attriIconImages[4], 115, 181, 0);
                this.drawImageWithMode(this.attriIconImages[5], 54, 108, 0);
                this.drawImageWithMode(this.itemPackImages[33], 55, 135, 0);

                // In (button + 4 << 1), + binds tighter than <<, so it selects pair button+4 (the
                // value box), while button << 1 selects the button itself.
                for (int button = 0; button < 4; ++button) {
                    if (this.pageIndex == button) {
                        this.drawImageWithMode(this.attriIconImages[6], statButtonPositions[button << 1] + 29, statButtonPositions[(button << 1) + 1] + 23, 0);
                    } else {
                        this.drawImageWithMode(this.itemPackImages[17], statButtonPositions[button << 1] + 29, statButtonPositions[(button << 1) + 1] + 23, 0);
                    }

                    this.drawImageWithMode(this.itemPackImages[16], statButtonPositions[button + 4 << 1] + 29, statButtonPositions[(button + 4 << 1) + 1] + 23, 0);
                    // Each value is shown as two digits cut from the 5x7 digit strip
                    // itemPackImages[34]; e.g. 37 gives tens 3 at source x 15 and ones 7 at source x
                    // 35. A zero tens digit is not drawn.
                    byte ones = 0;
                    byte tens = 0;
                    if (button == 0) {
                        ones = (byte) (this.player.strength % 10);
                        tens = (byte) (this.player.strength / 10);
                    } else if (button == 1) {
                        ones = (byte) (this.player.intelligence % 10);
                        tens = (byte) (this.player.intelligence / 10);
                    } else if (button == 2) {
                        ones = (byte) (this.player.constitution % 10);
                        tens = (byte) (this.player.constitution / 10);
                    } else if (button == 3) {
                        ones = (byte) (this.player.luck % 10);
                        tens = (byte) (this.player.luck / 10);
                    }

                    if (tens != 0) {
                        this.drawImageClipped(this.itemPackImages[34], statButtonPositions[button + 4 << 1] + 3 + 29, statButtonPositions[(button + 4 << 1) + 1] + 2 + 23, tens * 5, 0, 5, 7);
                    }

                    this.drawImageClipped(this.itemPackImages[34], statButtonPositions[button + 4 << 1] + 8 + 29, statButtonPositions[(button + 4 << 1) + 1] + 2 + 23, ones * 5, 0, 5, 7);
                }

                // Level is drawn with the ten digit images in firstDigitImages: level 7 draws digit
                // 7 at x=82, while level 12 draws 1 at x=82 and 2 at x=90.
                if (this.player.level / 10 != 0) {
                    this.drawImageWithMode(this.firstDigitImages[this.player.level / 10], 82, 134, 0);
                }

                if (this.player.level / 10 == 0) {
                    this.drawImageWithMode(this.firstDigitImages[this.player.level % 10], 82, 134, 0);
                } else {
                    this.drawImageWithMode(this.firstDigitImages[this.player.level % 10], 90, 134, 0);
                }

                // Unlike level, the ones digit of statPoints stays at x=96 whether or not a tens digit
                // is drawn at x=90.
                if (this.player.statPoints / 10 != 0) {
                    this.drawImageWithMode(this.thirdDigitImages[this.player.statPoints / 10], 90, 115, 0);
                }

                this.drawImageWithMode(this.thirdDigitImages[this.player.statPoints % 10], 96, 115, 0);
            } else if (this.subState == 1) {
                // Four rows 31 pixels apart; each icon is a 24x24 cell at source x row*25, and
                // rows other than pageIndex get the overlay image on top.
                for (int row = 0; row < 4; ++row) {
                    this.drawImageClipped(this.itemPackImages[22], skillPagePositions[0] + 3 + 29, skillPagePositions[1] + 3 + row * 31 + 23, row * 25, 0, 24, 24);
                    if (row != this.pageIndex) {
                        this.drawImageWithMode(this.itemPackImages[24], skillPagePositions[0] + 3 + 29, skillPagePositions[1] + 3 + row * 31 + 23, 0);
                    }

                    this.drawImageWithMode(this.itemPackImages[23], skillPagePositions[0] + 29, skillPagePositions[1] + row * 31 + 23, 0);
                    this.drawImageWithMode(this.itemPackImages[row + 18], skillPagePositions[4] + 29, skillPagePositions[5] + row * 31 + 23, 0);
                    // One-pixel separator under each row, reaching from the list origin to x=191.
                    this.fillRectColor(5377035, skillPagePositions[0] + 29, skillPagePositions[1] + 30 + row * 31 + 23, 162 - skillPagePositions[0], 1);
                }

                this.drawImageWithMode(this.itemPackImages[36], 93, 185, 0);
                this.drawImageWithMode(this.popupImages[26], 85, 158, 0);
                this.drawImageWithMode(this.popupImages[28], 77, 123, 0);
                this.drawImageWithMode(this.popupImages[27], 84, 91, 0);

                // (row + 3 << 1) gives pair indices 6, 8 and 10, i.e. pairs 3-5 of skillPagePositions.
                for (int row = 0; row < 3; ++row) {
                    this.drawImageWithMode(this.popupImages[25], skillPagePositions[row + 3 << 1] + 29, skillPagePositions[(row + 3 << 1) + 1] + 23, 0);
                }
            } else if (this.subState == 2) {
                this.drawInventory();
            } else if (this.subState == 3) {
                // Item ids map to four sprite sheets, each cell 25 pixels wide and cropped to
                // 24x22: ids 0-14, 15-29, 30-34 and 35-38. E.g. id 17 uses itemPackImages[26] at
                // source x 50. Ids of 39 or more get a name but no icon.
                for (int slot = 0; slot < 3; ++slot) {
                    if (this.inventory[slot] == -1) {
                        this.drawImageWithMode(this.itemPackImages[24], combineSlotPositions[slot << 1] + 3 + 29, combineSlotPositions[(slot << 1) + 1] + 3 + 23, 0);
                    } else if (this.inventory[slot] < 15) {
                        this.drawImageClipped(this.itemPackImages[25], combineSlotPositions[slot << 1] + 3 + 29, combineSlotPositions[(slot << 1) + 1] + 4 + 23, this.inventory[slot] * 25, 0, 24, 22);
                    } else if (this.inventory[slot] < 30) {
                        this.drawImageClipped(this.itemPackImages[26], combineSlotPositions[slot << 1] + 3 + 29, combineSlotPositions[(slot << 1) + 1] + 4 + 23, (this.inventory[slot] - 15) * 25, 0, 24, 22);
                    } else if (this.inventory[slot] < 35) {
                        this.drawImageClipped(this.itemPackImages[27], combineSlotPositions[slot << 1] + 3 + 29, combineSlotPositions[(slot << 1) + 1] + 4 + 23, (this.inventory[slot] - 30) * 25, 0, 24, 22);
                    } else if (this.inventory[slot] < 39) {
                        this.drawImageClipped(this.itemPackImages[28], combineSlotPositions[slot << 1] + 3 + 29, combineSlotPositions[(slot << 1) + 1] + 4 + 23, (this.inventory[slot] - 35) * 25, 0, 24, 22);
                    }

                    this.drawImageWithMode(this.itemPackImages[23], combineSlotPositions[slot << 1] + 29, combineSlotPositions[(slot << 1) + 1] + 23, 0);
                    this.setColor(8405056);
                    if (this.inventory[slot] != -1) {
                        // The name is centered on x+15 of the slot by subtracting half its
                        // measured width.
                        this.drawString(itemLabels[this.inventory[slot]], combineSlotPositions[slot << 1] + 15 - this.measureText(itemLabels[this.inventory[slot]]) / 2 + 29, combineSlotPositions[(slot << 1) + 1] + 34 + 23);
                    }
                }

                // Toggled every paint here; while the dialog is open it is reset to 0 further
                // down, so the cursor stops alternating.
                if (this.blinkToggle == 0) {
                    this.blinkToggle = 1;
                } else {
                    this.blinkToggle = 0;
                }

                if (this.combining) {
                    byte progress;
                    // Progress grows 20 per step and holds at 100 from step 5; e.g. step 3 gives
                    // 60.
                    if (this.combineFrame < 5) {
                        progress = (byte) (this.combineFrame * 20);
                    } else {
                        progress = 100;
                    }

                    this.drawBar(54, 151, 130, 3, progress);
                    byte resultImage = -1;
                    if (this.combineFrame == 5) {
                        // combine the two selected items into the third slot
                        if (this.player.luck / 2 + 30 > this.randomRange(0, 99)) {
                            byte first = (byte) this.inventory[0];
                            byte second = (byte) this.inventory[1];
                            byte result;
                            // Recipes are checked in priority order 6, 7, 8, 21, 22, then the
                            // 15-19 group and then 10-14. other starts as the second item and
                            // becomes the first when the second is the matched one. Any pair with
                            // no recipe leaves combined at -1.
                            if (first != -1 && second != -1) {
                                byte other = second;
                                byte combined = -1;
                                if (first != 6 && second != 6) {
                                    if (first != 7 && second != 7) {
                                        if (first != 8 && second != 8) {
                                            if (first != 21 && second != 21) {
                                                if (first != 22 && second != 22) {
                                                    // Two items from 15-19 give a random id from 0-4.
                                                    if (first >= 15 && first <= 19 || second >= 15 && second <= 19) {
                                                        if (second >= 15 && second <= 19) {
                                                            other = first;
                                                        }
                                                        if (other >= 15 && other <= 19) {
                                                            combined = (byte) this.randomRange(0, 4);
                                                        }
                                                    } else if (first >= 10 && first <= 14 || second >= 10 && second <= 14) {
                                                        if (second >= 10 && second <= 14) {
                                                            other = first;
                                                        }
                                                        if (other >= 10 && other <= 14) {
                                                            combined = (byte) this.randomRange(10, 14);
                                                        }
                                                    }
                                                } else {
                                                    // 22 with 22 gives 21.
                                                    if (second == 22) {
                                                        other = first;
                                                    }
                                                    if (other == 22) {
                                                        combined = 21;
                                                    }
                                                }
                                            } else {
                                                // 21 with an item from 15-19 gives that item plus
                                                // 15; e.g. 17 gives 32.
                                                if (second == 21) {
                                                    other = first;
                                                }
                                                if (other >= 15 && other <= 19) {
                                                    combined = (byte) (other + 15);
                                                }
                                            }
                                        } else {
                                            // 8 with 9 picks 10-14 by roll thresholds 30, 55, 75,
                                            // 90 and 100, so the weights are 30, 25, 20, 15 and 10
                                            // out of 100.
                                            if (second == 8) {
                                                other = first;
                                            }
                                            if (other == 9) {
                                                int roll;
                                                if ((roll = this.randomRange(0, 99)) < 30) {
                                                    combined = 10;
                                                } else if (roll < 55) {
                                                    combined = 11;
                                                } else if (roll < 75) {
                                                    combined = 12;
                                                } else if (roll < 90) {
                                                    combined = 13;
                                                } else if (roll < 100) {
                                                    combined = 14;
                                                }
                                            }
                                        }
                                    } else {
                                        // 7 with 7 splits evenly between 20 and a random 10-14; 7
                                        // with 10-14 gives 26 on a roll below 20, otherwise 8.
                                        if (second == 7) {
                                            other = first;
                                        }
                                        if (other == 7) {
                                            if (this.randomRange(0, 99) < 50) {
                                                combined = 20;
                                            } else {
                                                combined = (byte) this.randomRange(10, 14);
                                            }
                                        } else if (other >= 10 && other <= 14) {
                                            if (this.randomRange(0, 99) < 20) {
                                                combined = 26;
                                            } else {
                                                combined = 8;
                                            }
                                        }
                                    }
                                } else {
                                    // Because 6 is checked first, any pair containing a 6 lands
                                    // here, including 6 with 7.
                                    if (second == 6) {
                                        other = first;
                                    }
                                    switch (other) {
                                        case 6:
                                            if (this.randomRange(0, 99) < 50) {
                                                combined = 20;
                                                break;
                                            }
                                            combined = (byte) this.randomRange(10, 14);
                                            break;
                                        case 7: {
                                            int roll;
                                            // 6 with 7 gives 20 on a roll below 40, 25 below 70,
                                            // and 26 otherwise.
                                            if ((roll = this.randomRange(0, 99)) < 40) {
                                                combined = 20;
                                                break;
                                            }
                                            if (roll < 70) {
                                                combined = 25;
                                                break;
                                            }
                                            if (roll < 100) {
                                                combined = 26;
                                            }
                                            break;
                                        }
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                            // 6 with 10-14 gives 25 on a roll below 20, otherwise
                                            // 9.
                                            if (this.randomRange(0, 99) < 20) {
                                                combined = 25;
                                                break;
                                            }
                                            combined = 9;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                result = combined;
                            } else {
                                result = -1;
                            }

                            this.inventory[2] = result;
                        } else {
                            this.inventory[2] = -1;
                        }

                        // A produced item bumps the player's counter at that item id; both inputs
                        // are emptied whether or not anything was produced.
                        if (this.inventory[2] != -1) {
                            ++this.player.itemCounts[this.inventory[2]];
                        }

                        this.inventory[1] = -1;
                        this.inventory[0] = -1;
                    } else if (this.combineFrame != 7 && this.combineFrame != 9) {
                        if (this.combineFrame == 8 || this.combineFrame >= 10) {
                            resultImage = 32;
                        }
                    } else {
                        resultImage = 31;
                    }

                    // An empty output moves the image down by two indices (31 to 29, 32 to 30);
                    // for -1 it gives -3, which is not drawn.
                    if (this.inventory[2] == -1) {
                        resultImage = (byte) (resultImage - 2);
                    }

                    if (resultImage > 0) {
                        // The result image is centered horizontally with its bottom edge at y=173.
                        this.drawImageWithMode(this.itemPackImages[resultImage], (this.screenWidth - this.itemPackImages[resultImage].getWidth()) / 2, 150 - this.itemPackImages[resultImage].getHeight() + 23, 0);
                    }

                    // Past 1000 the step drops back to 100, so it never overflows a byte cast path
                    // and stays in the steady "10 or more" range.
                    if (this.combineFrame > 1000) {
                        this.combineFrame = 100;
                    } else {
                        ++this.combineFrame;
                    }

                    this.blinkToggle = 0;
                } else {
                    // While closed, the bar is empty and the cursor marks the slot at pageIndex.
                    this.drawBar(54, 151, 130, 3, 0);
                    this.drawImageWithMode(this.popupImages[6 - this.blinkToggle], combineSlotPositions[this.pageIndex << 1] - this.blinkToggle + 29, combineSlotPositions[(this.pageIndex << 1) + 1] - this.blinkToggle + 23, 0);
                }
            }

            // One label is right-aligned against backMargin and the other starts at x=5; both sit
            // bottomMargin above the screen bottom.
            this.drawOutlinedText("返回", this.screenWidth - this.backMargin - this.measureText("返回"), this.screenHeight - this.bottomMargin);
            this.drawOutlinedText("菜单移动:4628", 5, this.screenHeight - this.bottomMargin);
            // The popup stays for as many paints as itemPopupTimer holds, losing one per paint.
            if (this.itemPopupTimer > 0) {
                int panelY = 130;
                byte row;
                // The panel row is pageIndex / 5 - firstVisibleRow: row 0 puts the panel at y=159 and
                // row 1 at y=188; any other row puts it at y=120. E.g. pageIndex 7 with firstVisibleRow
                // 0 gives row 1.
                if ((row = (byte) (this.pageIndex / 5 - this.firstVisibleRow)) == 0) {
                    panelY += 29;
                } else if (row == 1) {
                    panelY += 58;
                } else {
                    panelY -= 10;
                }

                this.drawPanel((this.screenWidth - 176) / 2, panelY, 176, 50, true, true);
                this.setColor(16777215);
                // The popup text is the message at the current pageIndex.
                this.drawString(this.itemEffectTexts[this.pageIndex], 40, panelY + 19);
                --this.itemPopupTimer;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Draws the card frame at (65,3), a portrait and three lines of text, all selected by
     * cardIndex and subState; x of -1 means no icon is drawn.
     */
    private void drawCard(byte cardIndex, int x, int y) {
        this.drawImageWithMode(this.dialogImages[0], 65, 3, 0);
        // A -1 entry leaves the portrait area empty.
        if (cardPortraits[cardIndex][this.subState] != -1) {
            this.drawImageWithMode(this.dialogImages[cardPortraits[cardIndex][this.subState]], 6, 8, 0);
        }

        this.setColor(16777215);

        for (int line = 0; line < 3; ++line) {
            // Cards 14 and above read altDialogLines with the index shifted by 14; e.g. card 15
            // with subState 1 reads altDialogLines[1][3..5].
            if (cardIndex > 13) {
                this.drawString(this.altDialogLines[cardIndex - 14][line + this.subState * 3], 74, 13 + line * 18);
            } else {
                this.drawString(cardTexts[cardIndex][line + this.subState * 3], 74, 13 + line * 18);
            }
        }

        if (x != -1) {
            // The icon alternates between two frames on the parity of animTick and is raised by
            // its own height, so y is its bottom edge.
            this.drawImageAtCamera(this.heroImages[0 + this.animTick % 2], x, y - this.heroImages[0 + this.animTick % 2].getHeight(), this.player.facesLeft);
        }

    }

    /*
     * Draws the scripted dialog and cutscene screens of a Canvas game, one frame per call to
     * drawDialogScene. dialogId picks the scene, and subState is the step within that scene. animFrame
     * counts frames inside a timed step and drives the step changes. animTick and sequenceFrame tick
     * continuously to alternate sprite frames. Speech panels and portraits are drawn at fixed screen
     * positions with drawImageWithMode, while characters are placed from cameraX, player.posX and a
     * baseline y with drawImageAtCamera, bottom-aligned by subtracting the image height. The whole
     * scene body sits in one try block that discards any exception, so a bad index silently ends that
     * frame's drawing.
     */
    // Draws the dialog and cutscene screens for the current dialog id and sub-state.
        private void drawDialogScene() {
        // Any runtime exception anywhere in the scene, such as an index past a table's end, is
        // swallowed, and the rest of the frame, including effects and the confirm label, is
        // skipped.
        try{
        if (dialogId == 0) {
            // Step 11 is the wordless action beat, so the speech panel, portrait and text are
            // hidden only then.
            if(subState!=11){
                drawImageWithMode(dialogImages[0], 65, 3, 0);
                if (cardPortraits[dialogId][subState] != -1)
                    drawImageWithMode(dialogImages[cardPortraits[dialogId][subState]], 6, 8, 0);
                setColor(0xFFFFFF);
                // Three text lines are drawn at y 13, 31 and 49 inside the panel.
                for (int lineIdx = 0; lineIdx < 3; lineIdx++) {
                    // Text rows are three entries per step. Because step 11 has no text, steps
                    // after it shift back by one: step 12 reads entries 33–35, not 36–38.
                    if (subState < 11)
                        drawString(cardTexts[dialogId][lineIdx + subState * 3], 74, 13 + lineIdx * 18);
                    else if (subState > 11)
                        drawString(cardTexts[dialogId][lineIdx + (subState - 1) * 3], 74, 13 + lineIdx * 18);
                }
            }
            // Before step 11 an alternating two-frame sprite stands at player.posX + 100 on the
            // player.posY baseline, and animFrame just counts up.
            if (subState < 11) {
                drawImageAtCamera(dialogImages[12 + animFrame % 2], player.posX + 100,
                    player.posY - dialogImages[12 + animFrame % 2].getHeight(), 0);
                animFrame++;
            } else if (subState == 11) {
                // For frames 0–24 a mirrored sprite moves right 5 px per frame (frame 10 puts its
                // right edge at player.posX + 180). Frames 25–34 show nothing extra, and from frame
                // 35 image 11 blinks, hidden whenever animFrame % 4 == 2.
                if (animFrame < 25) {
                    drawImageAtCamera(dialogImages[18 + animFrame % 3], player.posX + 130 + animFrame * 5 - dialogImages[18 + animFrame % 3].getWidth(),
                        player.posY - dialogImages[18 + animFrame % 3].getHeight(), 1);
                } else if (animFrame >= 35 && animFrame % 4 != 2)
                    drawImageWithMode(dialogImages[11], 130, 35, 0);
                // After frame 50 the counter resets and the scene moves to step 12, where the text
                // rows resume.
                if (animFrame >= 50)
                    {animFrame = 0; subState = 12;}
                else
                    animFrame++;
            } else
                animFrame++;
                // Only the increment above belongs to the final else; these three sprite draws run
                // on every step of dialog 0.
                drawImageAtCamera(dialogImages[14 + animFrame % 2], player.posX - 20,
                    player.posY - dialogImages[14 + animFrame % 2].getHeight(), 0);
                drawImageAtCamera(dialogImages[16 + animFrame % 2], player.posX + 30,
                    player.posY - dialogImages[16 + animFrame % 2].getHeight(), 0);
                drawImageAtCamera(heroImages[animFrame % 2], player.posX,
                    player.posY - heroImages[animFrame % 2].getHeight(), 0);
        } else if (dialogId == -9) {
            // Fixed three-line speech panel with portrait 1, drawn each frame with no step logic.
            drawImageWithMode(dialogImages[0], 65, 3, 0);
            drawImageWithMode(dialogImages[1], 6, 6, 0);
            setColor(0xFFFFFF);
            drawString("怎么回事?", 74, 13);
            drawString("为什么整个天空和", 74, 29);
            drawString("大地都在晃动!?", 74, 45);
            // Selects the first or second five-byte group of playerFrameData row 0 on alternate ticks.
            int frameOffset = (animTick % 2) * 5;
            int drawX;
            // With facesLeft 0 the anchor is offset from the left of the image. Otherwise it is
            // measured from the right so the anchor mirrors: for a 30-px-wide image with offset
            // 10, x is posX - 10 for facesLeft 0 and posX - 20 otherwise.
            if (player.facesLeft == 0)
                drawX = player.posX - playerFrameData[0][frameOffset + 1];
            else
                drawX = player.posX - (heroImages[playerFrameData[0][frameOffset]].getWidth() - playerFrameData[0][frameOffset + 1]);
            // player.facesLeft is passed straight through as the draw mode, matching the mirrored x
            // computed above.
            drawImageAtCamera(heroImages[0 + animTick % 2], drawX,
                player.posY - heroImages[0 + animTick % 2].getHeight(), player.facesLeft);
        } else if (dialogId == 1 ||
            (dialogId >= 3 && dialogId <= 11) ||
            (dialogId >= 13 && dialogId <= 16) ||
            dialogId == 18 || dialogId == 22) {
            // Same anchor computation as dialog -9, giving the hero's x before scene-specific
            // overrides.
            int frameOffset = (animTick % 2) * 5;
            int drawX;
            if (player.facesLeft == 0)
                drawX = player.posX - playerFrameData[0][frameOffset + 1];
            else
                drawX = player.posX - (heroImages[playerFrameData[0][frameOffset]].getWidth() - playerFrameData[0][frameOffset + 1]);
            // These scenes ignore the hero position and place the group at a fixed x of 30.
            if (dialogId == 8 || dialogId == 11 || dialogId == 13)
                drawX = 30;
            // Baseline y comes from the per-dialog table unless overridden below.
            int drawY = dialogBaselines[dialogId];
            // Dialog 14 moves the anchor to the lower-left corner, 15 px above the bottom.
            if (dialogId == 14)
                {drawX = 10; drawY = screenHeight - 15;}
            // Dialog 15 with stage 1 uses a lower baseline of 277.
            if (dialogId == 15 && stage == 1)
                drawY = 277;
            // The dialog card is drawn after all overrides, so the hero icon sits on the final drawX/drawY.
            drawCard(dialogId, drawX, drawY);
            // Dialog 5 uses the x offset of the first playerFrameData group only, so this sprite does
            // not jitter with the hero's frame parity.
            if (dialogId == 5)
                drawImageAtCamera(dialogImages[10 + animTick % 2], player.posX - playerFrameData[0][1] + 40,
                    drawY - dialogImages[10 + animTick % 2].getHeight(), 0);
            // Scenes 7, 8/22, 10, 11 and 13 add companion sprites at fixed offsets from drawX, all
            // bottom-aligned on drawY.
            if (dialogId == 7) {
                drawImageAtCamera(dialogImages[13 + animTick % 2], drawX - 50,
                    drawY - dialogImages[13 + animTick % 2].getHeight(), 0);
                drawImageAtCamera(dialogImages[11 + animTick % 2], drawX - 20,
                    drawY - dialogImages[11 + animTick % 2].getHeight(), 0);
            } else if (dialogId == 8 || dialogId == 22) {
                drawImageAtCamera(dialogImages[11 + animTick % 2], drawX + 110,
                    drawY - dialogImages[11 + animTick % 2].getHeight(), 0);
                drawImageAtCamera(dialogImages[13 + animTick % 2], drawX - 20,
                    drawY - dialogImages[13 + animTick % 2].getHeight(), 0);
                drawImageAtCamera(dialogImages[15 + animTick % 2], drawX + 35,
                    drawY - dialogImages[15 + animTick % 2].getHeight(), 0);
            } else if (dialogId == 10) {
                drawImageAtCamera(dialogImages[15 + animTick % 2], drawX - 40,
                    drawY - dialogImages[15 + animTick % 2].getHeight(), 0);
                drawImageAtCamera(dialogImages[13 + animTick % 2], drawX + 40,
                    drawY - dialogImages[13 + animTick % 2].getHeight(), 0);
                // Drawn mirrored, so its width is subtracted to put its right edge at drawX - 40.
                drawImageAtCamera(dialogImages[11 + animTick % 2], drawX - 40 - dialogImages[11 + animTick % 2].getWidth(),
                    drawY - dialogImages[11 + animTick % 2].getHeight(), 1);
            } else if (dialogId == 11) {
                drawImageAtCamera(dialogImages[11 + animTick % 2], drawX + 5 - dialogImages[11 + animTick % 2].getWidth(),
                    drawY - dialogImages[11 + animTick % 2].getHeight(), 1);
                drawImageAtCamera(dialogImages[13 + animTick % 2], drawX + 40,
                    drawY - dialogImages[13 + animTick % 2].getHeight(), 0);
                // Centered on drawX + 110 by subtracting half the image width.
                drawImageAtCamera(backgroundImages[30 + animTick % 2], drawX + 110 - backgroundImages[30 + animTick % 2].getWidth() / 2,
                    drawY - backgroundImages[30 + animTick % 2].getHeight(), 0);
            } else if (dialogId == 13) {
                drawImageAtCamera(dialogImages[11 + animTick % 2], drawX + 90,
                    drawY - dialogImages[11 + animTick % 2].getHeight(), 0);
                drawImageAtCamera(dialogImages[13 + animTick % 2], drawX - 20,
                    drawY - dialogImages[13 + animTick % 2].getHeight(), 0);
                drawImageAtCamera(dialogImages[15 + animTick % 2], drawX + 40,
                    drawY - dialogImages[15 + animTick % 2].getHeight(), 0);
            }
        } else if (dialogId == 17) {
            // Actors are tied to the view, 30 px in from its left edge, not to the hero.
            int dialogX = cameraX + 30;
            int dialogY = dialogBaselines[dialogId];
            drawImageAtCamera(dialogImages[14 + animTick % 2], dialogX - 20,
                dialogY - dialogImages[14 + animTick % 2].getHeight(), 0);
            drawImageAtCamera(dialogImages[16 + animTick % 2], dialogX + 30,
                dialogY - dialogImages[16 + animTick % 2].getHeight(), 0);
            // The dialog card is skipped during the two action steps, 2 and 7.
            if (subState != 2 && subState != 7)
                drawCard(dialogId, dialogX, dialogY);
            // Steps 0 and 1 show an extra figure 95 px right of the anchor.
            if (subState < 2) {
                drawImageAtCamera(dialogImages[12 + animTick % 2], dialogX + 95,
                    dialogY - dialogImages[12 + animTick % 2].getHeight(), 0);
            } else if (subState == 2) {
                drawImageAtCamera(heroImages[0 + animTick % 2], dialogX,
                    dialogY - heroImages[0 + animTick % 2].getHeight(), 0);
                // For frames 0–14 a mirrored sprite slides right 5 px per frame from dialogX +
                // 127. From frame 15 image 25 blinks off whenever animFrame % 4 == 2.
                if (animFrame < 15) {
                    drawImageAtCamera(dialogImages[18 + animTick % 3], dialogX + 127 + animFrame * 5 - dialogImages[18 + animTick % 3].getWidth(),
                        dialogY - dialogImages[18 + animTick % 3].getHeight(), 1);
                } else if (animFrame >= 15 && animFrame % 4 != 2)
                    drawImageWithMode(dialogImages[25], 130, 35, 0);
                // After frame 25 the counter resets and the scene moves to step 3.
                if (animFrame < 25)
                    animFrame++;
                else
                    {animFrame = 0; subState = 3;}
            } else if (subState == 7) {
                drawImageAtCamera(heroImages[0 + animTick % 2], dialogX,
                    dialogY - heroImages[0 + animTick % 2].getHeight(), 0);
                // Three effects are spawned at fixed frames (3, 5 and 10) at decreasing x offsets,
                // each once since animFrame passes each value once.
                if (animFrame == 3)
                    addEffect(dialogX + 145, dialogY, 1, (byte) 1);
                if (animFrame == 5)
                    addEffect(dialogX + 135, dialogY, 1, (byte) 1);
                if (animFrame == 10)
                    addEffect(dialogX + 117, dialogY, 1, (byte) 0);
                // For frames 0–9 a sprite moves left 6 px per frame from dialogX + 185 (frame 9
                // puts its right edge at dialogX + 131). From frame 10 a different sprite is
                // centered on dialogX + 112.
                if (animFrame < 10) {
                    drawImageAtCamera(dialogImages[21 + animFrame % 2], dialogX + 185 - animFrame * 6 - dialogImages[21 + animFrame % 2].getWidth(),
                        dialogY - dialogImages[21 + animFrame % 2].getHeight(), 0);
                } else {
                    drawImageAtCamera(dialogImages[23 + animFrame % 2], dialogX + 112 - dialogImages[23 + animFrame % 2].getWidth() / 2,
                        dialogY - dialogImages[23 + animFrame % 2].getHeight(), 0);
                }
                // Step 7 lasts 13 frames (0–12), then resets the counter and moves to step 8.
                if (animFrame < 12)
                    animFrame++;
                else
                    {animFrame = 0; subState = 8;}
            } else if (subState > 6) {
                drawImageAtCamera(dialogImages[23 + animTick % 2], dialogX + 112 - dialogImages[23 + animTick % 2].getWidth() / 2,
                    dialogY - dialogImages[23 + animTick % 2].getHeight(), 0);
            }
        } else if (dialogId == 12) {
            int deltaX;
            int targetCameraX;
            // --- Sub-phase: Scroll camera to player ---
            if (subState == -1) {
                // Lead-in step: the camera moves 5 px per frame toward centering player.posX. A gap
                // of 12 moves it by 5; a gap within ±5, say 3, snaps it exactly and starts step 0.
                if ((deltaX = player.posX - cameraX - screenWidth / 2) > 5) targetCameraX = cameraX + 5;
                else if (deltaX < -5) targetCameraX = cameraX - 5;
                else
                    {targetCameraX = player.posX - screenWidth / 2; subState = 0;}
                cameraX = targetCameraX;
            }
            // --- Draw the scene (left or right depending on facing) ---
            if(bossOnRight){
                // Left-facing layout. The right-facing branch below mirrors every offset around
                // screenWidth and flips the draw modes.
                if (subState < 5 || (subState < 6 && animFrame < 8))
                    drawImageAtCamera(heroImages[25 + animTick % 2], player.posX - 19,
                        183 - heroImages[25 + animTick % 2].getHeight(), 0);
                // This figure stays until step 5, where it is replaced by the animated frames of
                // monsterFrames[22].
                if (subState < 5)
                    drawImageAtCamera(monsterFrames[22][5], player.posX + 56 - 25,
                        183 - monsterFrames[22][5].getHeight(), 0);
                if (subState == 0) {
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    drawImageWithMode(dialogImages[4], 6, 6, 0);
                    setColor(0xFFFFFF);
                    drawString("服了吗?", 74, 13);
                } else if (subState == 1) {
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    drawImageWithMode(dialogImages[6], 6, 6, 0);
                    setColor(0xFFFFFF);
                    drawString("不..不…", 74, 13);
                    drawString("不服!!", 74, 29);
                    // Steps 0, 1, 3, 4, 6 and 7 never change subState in this method; resetting
                    // slideFrame here makes step 2 always start its slide from 0.
                    slideFrame = 0;
                } else if (subState == 2) {
                    // Slides right 3 px per frame; after 12 increments the right edge is at
                    // cameraX + 36, the position steps 3–5 use.
                    drawImageAtCamera(dialogImages[9 + animTick % 3], cameraX + slideFrame * 3 - dialogImages[9 + animTick % 3].getWidth(),
                        183 - dialogImages[9 + animTick % 3].getHeight(), 1);
                    if (slideFrame > 11)
                        subState = 3;
                    else
                        slideFrame++;
                } else if (subState == 3) {
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    drawImageWithMode(dialogImages[1], 6, 6, 0);
                    setColor(0xFFFFFF);
                    drawString("悟空,怪物解决了", 74, 13);
                    drawString("么?", 74, 30);
                    drawImageAtCamera(dialogImages[7 + animTick % 2], cameraX + 36 - dialogImages[7 + animTick % 2].getWidth(),
                        183 - dialogImages[7 + animTick % 2].getHeight(), 1);
                } else if (subState == 4) {
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    drawImageWithMode(dialogImages[6], 6, 6, 0);
                    setColor(0xFFFFFF);
                    drawString("哼！……", 74, 13);
                    drawImageAtCamera(dialogImages[7 + animTick % 2], cameraX + 36 - dialogImages[7 + animTick % 2].getWidth(),
                        183 - dialogImages[7 + animTick % 2].getHeight(), 1);
                    // Resets the counter while step 4 holds, so step 5 starts at frame 0.
                    animFrame = 0;
                } else if (subState == 5) {
                    // The sprite holds at 36 until frame 16, steps to 32, then retreats 8 px per
                    // frame: frame 17 gives 24 and frame 21 gives -8.
                    int edgeOffset = 36;
                    if (animFrame == 16)
                        edgeOffset = 32;
                    else if (animFrame > 16 && animFrame < 22)
                        edgeOffset = 32 - ((animFrame - 16) << 3);
                    drawImageAtCamera(dialogImages[7 + animTick % 2], cameraX + edgeOffset - dialogImages[7 + animTick % 2].getWidth(),
                        183 - dialogImages[7 + animTick % 2].getHeight(), 1);
                    // From frame 8 each frame reads one triple (icon index, x offset, y) at 3 *
                    // (animFrame - 8). Frame 21 reads triple 13, entries 39–41, so the table needs
                    // at least 42 values.
                    if (animFrame >= 8)
                        drawImageAtCamera(heroImages[dialogHeroFrames[3 * (animFrame - 8)]], player.posX - dialogHeroFrames[3 * (animFrame - 8) + 1],
                            dialogHeroFrames[3 * (animFrame - 8) + 2] - heroImages[dialogHeroFrames[3 * (animFrame - 8)]].getHeight(), 0);
                    // Frames 0–5 alternate two poses. Frames 6–21 show pose 2 moving left 9 px per
                    // frame, so frame 21 is 135 px left of frame 6.
                    if (animFrame < 6)
                        drawImageAtCamera(monsterFrames[22][0 + animFrame % 2], player.posX + 56 - 24,
                            183 - monsterFrames[22][0 + animFrame % 2].getHeight(), 0);
                    else if (animFrame < 22)
                        drawImageAtCamera(monsterFrames[22][2], player.posX + 56 - 35 - (animFrame - 6) * 9,
                            183 - monsterFrames[22][2].getHeight(), 0);
                    // One-frame hit effects near the hero on frames 8 and 9.
                    if (animFrame == 8)
                        drawImageAtCamera(effectImages[4], player.posX - 5, 143, 0);
                    else if (animFrame == 9)
                        drawImageAtCamera(effectImages[3], player.posX - 15, 133, 0);
                    // Effects near the left edge on frames 16–18, following the retreating sprite.
                    if (animFrame == 16)
                        drawImageAtCamera(effectImages[4], cameraX + 20, 133, 0);
                    else if (animFrame == 17)
                        drawImageAtCamera(effectImages[4], cameraX + 11, 133, 0);
                    else if (animFrame == 18)
                        drawImageAtCamera(effectImages[3], cameraX - 8, 128, 0);
                    // The speech panel appears from frame 16 onward.
                    if (animFrame >= 16) {
                        drawImageWithMode(dialogImages[0], 65, 3, 0);
                        drawImageWithMode(dialogImages[1], 6, 6, 0);
                        setColor(0xFFFFFF);
                        drawString("呃!!", 74, 13);
                    }
                    // Step 5 lasts 22 frames (0–21), then moves to step 6 without resetting
                    // animFrame.
                    if (animFrame < 21)
                        animFrame++;
                    else
                        subState = 6;
                } else if (subState == 6 || subState == 7) {
                    // Steps 6 and 7 are static: both figures are drawn in their final places under
                    // a two- or three-line panel.
                    drawImageAtCamera(dialogImages[7 + animTick % 2], cameraX + 10,
                        183 - dialogImages[7 + animTick % 2].getHeight(), 0);
                    drawImageAtCamera(heroImages[0 + animTick % 2], player.posX - heroImages[0 + animTick % 2].getWidth(),
                        183 - heroImages[0 + animTick % 2].getHeight(), 1);
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    setColor(0xFFFFFF);
                    if (subState == 6) {
                        drawImageWithMode(dialogImages[1], 6, 6, 0);
                        drawString("被妖怪耍了…", 74, 13);
                        drawString("不能放过它！", 74, 29);
                    } else if (subState == 7) {
                        drawImageWithMode(dialogImages[4], 6, 6, 0);
                        drawString("－_－！…", 74, 13);
                        drawString("其实都是自己", 74, 29);
                        drawString("在捣乱…ˇ", 74, 45);
                    }
                }
            }
            else
            {
                if (subState < 5 || (subState < 6 && animFrame < 8))
                    drawImageAtCamera(heroImages[25 + animTick % 2], player.posX - 19,
                        183 - heroImages[25 + animTick % 2].getHeight(), 1);
                if (subState < 5)
                    drawImageAtCamera(monsterFrames[22][5], player.posX - 56 - 25,
                        183 - monsterFrames[22][5].getHeight(), 1);
                if (subState == 0) {
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    drawImageWithMode(dialogImages[4], 6, 6, 0);
                    setColor(0xFFFFFF);
                    drawString("服不服?", 74, 13);
                } else if (subState == 1) {
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    drawImageWithMode(dialogImages[6], 6, 6, 0);
                    setColor(0xFFFFFF);
                    drawString("不..不…", 74, 13);
                    drawString("不服!!", 74, 29);
                    slideFrame = 0;
                } else if (subState == 2) {
                    // Mirrored slide entering from the right edge, moving left 3 px per frame over
                    // the same 12 increments.
                    drawImageAtCamera(dialogImages[9 + animTick % 3], cameraX + screenWidth - slideFrame * 3,
                        183 - dialogImages[9 + animTick % 3].getHeight(), 0);
                    if (slideFrame > 11)
                        subState = 3;
                    else
                        slideFrame++;
                } else if (subState == 3) {
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    drawImageWithMode(dialogImages[1], 6, 6, 0);
                    setColor(0xFFFFFF);
                    drawString("悟空啊,怪物解决了", 74, 13);
                    drawString("么?", 74, 30);
                    drawImageAtCamera(dialogImages[7 + animTick % 2], cameraX - 36 + screenWidth,
                        183 - dialogImages[7 + animTick % 2].getHeight(), 0);
                } else if (subState == 4) {
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    drawImageWithMode(dialogImages[6], 6, 6, 0);
                    setColor(0xFFFFFF);
                    drawString("哼！……", 74, 13);
                    drawImageAtCamera(dialogImages[7 + animTick % 2], cameraX - 36 + screenWidth,
                        183 - dialogImages[7 + animTick % 2].getHeight(), 0);
                    animFrame = 0;
                } else if (subState == 5) {
                    int edgeOffset = 36;
                    if (animFrame == 16)
                        edgeOffset = 32;
                    else if (animFrame > 16 && animFrame < 22)
                        edgeOffset = 32 - ((animFrame - 16) << 3);
                    // Mirror of the retreat above: the offset is subtracted from the right edge,
                    // so the sprite moves right as edgeOffset falls.
                    drawImageAtCamera(dialogImages[7 + animTick % 2], cameraX - edgeOffset + screenWidth,
                        183 - dialogImages[7 + animTick % 2].getHeight(), 0);
                    // The triple's x offset is added here, not subtracted, and shifted 20 px to
                    // mirror the left-facing placement.
                    if (animFrame >= 8)
                        drawImageAtCamera(heroImages[dialogHeroFrames[3 * (animFrame - 8)]], player.posX + dialogHeroFrames[3 * (animFrame - 8) + 1] - 20,
                            dialogHeroFrames[3 * (animFrame - 8) + 2] - heroImages[dialogHeroFrames[3 * (animFrame - 8)]].getHeight(), 1);
                    // No upper frame bound is needed, since step 5 never lets animFrame pass 21.
                    if (animFrame < 6)
                        drawImageAtCamera(monsterFrames[22][0 + animFrame % 2], player.posX - 56 - 24,
                            183 - monsterFrames[22][0 + animFrame % 2].getHeight(), 1);
                    else
                        drawImageAtCamera(monsterFrames[22][2], player.posX - 56 - 24 + (animFrame - 6) * 9,
                            183 - monsterFrames[22][2].getHeight(), 1);
                    if (animFrame == 8)
                        drawImageAtCamera(effectImages[4], player.posX - 5, 143, 1);
                    else if (animFrame == 9)
                        drawImageAtCamera(effectImages[3], player.posX - 15, 133, 1);
                    // The right-edge counterparts of the left-facing frame 16–18 effects.
                    if (animFrame == 16)
                        drawImageAtCamera(effectImages[4], cameraX + 138, 133, 1);
                    else if (animFrame == 17)
                        drawImageAtCamera(effectImages[4], cameraX + 147, 133, 1);
                    else if (animFrame == 18)
                        drawImageAtCamera(effectImages[3], cameraX + 147, 128, 1);
                    if (animFrame >= 16) {
                        drawImageWithMode(dialogImages[0], 65, 3, 0);
                        drawImageWithMode(dialogImages[1], 6, 6, 0);
                        setColor(0xFFFFFF);
                        drawString("呃!!", 74, 13);
                    }
                    // Same 22-frame timing and handover to step 6 as the left-facing branch.
                    if (animFrame < 21)
                        animFrame++;
                    else
                        subState = 6;
                } else if (subState == 6 || subState == 7) {
                    drawImageAtCamera(dialogImages[7 + animTick % 2], cameraX + screenWidth - 10 - dialogImages[7 + animTick % 2].getWidth(),
                        183 - dialogImages[7 + animTick % 2].getHeight(), 1);
                    drawImageAtCamera(heroImages[0 + animTick % 2], player.posX,
                        183 - heroImages[0 + animTick % 2].getHeight(), 0);
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    setColor(0xFFFFFF);
                    if (subState == 6) {
                        drawImageWithMode(dialogImages[1], 6, 6, 0);
                        drawString("被妖怪耍了…", 74, 13);
                        drawString("不能放过它", 74, 29);
                    } else if (subState == 7) {
                        drawImageWithMode(dialogImages[4], 6, 6, 0);
                        drawString("－_－！…", 74, 13);
                        drawString("其实都是自己", 74, 29);
                        drawString("在捣乱…ˇ", 74, 45);
                    }
                }
            }
            // --- Update effects ---
            updateEffects();
        } else if (dialogId == 19) {
            // Full-screen backdrop at the origin.
            drawImageWithMode(dialogImages[0], 0, 0, 0);
            int revealTop;
            // The bottom text panel appears only after animTick passes 4, giving a short pause.
            if (subState == 0 && animTick > 4) {
                drawImageWithMode(dialogImages[2], 65, 225, 0);
                drawImageWithMode(dialogImages[3], 6, 227, 0);
                setColor(0xFFFFFF);
                for (int lineIdx = 0; lineIdx < 3; lineIdx++) {
                    // player.storyStep 21 selects row 5, any other value row 6; lines are drawn at y
                    // 235, 253 and 271.
                    if (player.storyStep == 21)
                        drawString(altDialogLines[5][lineIdx], 74, 9 + lineIdx * 18 + 226);
                    else
                        drawString(altDialogLines[6][lineIdx], 74, 9 + lineIdx * 18 + 226);
                }
            } else if (subState == 1) {
                // Reveal edge rises 4 px per tick from 199 and is clamped at 8. Tick 10 gives 159
                // and a 40-px-high region; from tick 48 it stays at 8 with a height of 191.
                revealTop = 199 - (animTick << 2);
                if (revealTop < 8)
                    revealTop = 8;
                // The region height is always 199 minus the edge, so it grows as the edge rises.
                drawImageClipped(dialogImages[1], 14, revealTop, 0, 0, 219, 199 - revealTop);
                // animTick is not reset on entering this step, so if it is already past 57 the
                // reveal finishes in one frame.
                if (animTick > 57)
                    subState = 2;
            } else if (subState > 1) {
                // The finished image is drawn in full at the same place as the fully clamped
                // reveal.
                drawImageWithMode(dialogImages[1], 14, 8, 0);
            }
            // Wraps after 1001 ticks so the counter stays small.
            if (animTick > 1000)
                animTick = 0;
            else
                animTick++;
        } else if (dialogId == 21) {
            // Each frame this scene overwrites player.facesLeft and player.posX, pinning the hero 40 px
            // from the view's left edge.
            player.facesLeft = 0;
            player.posX = cameraX + 40;
            int drawX = player.posX - 22;
            int drawY = dialogBaselines[dialogId];
            // Lead-in: a sprite walks in from the right edge 2 px per tick. The step advances only
            // when sequenceFrame equals 20 exactly while subState is -1.
            if (subState == -1 && sequenceFrame <= 20) {
                drawImageAtCamera(dialogImages[12 + sequenceFrame % 3], cameraX - 2 * sequenceFrame + screenWidth,
                    drawY - dialogImages[12 + sequenceFrame % 3].getHeight(), 0);
                drawImageAtCamera(heroImages[0 + sequenceFrame % 2], drawX,
                    drawY - heroImages[0 + sequenceFrame % 2].getHeight(), 0);
                if (subState == -1 && sequenceFrame == 20)
                    subState++;
            }
            drawImageAtCamera(dialogImages[8 + sequenceFrame % 2], drawX - 20,
                drawY - dialogImages[8 + sequenceFrame % 2].getHeight(), 0);
            drawImageAtCamera(dialogImages[10 + sequenceFrame % 2], drawX + 30,
                drawY - dialogImages[10 + sequenceFrame % 2].getHeight(), 0);
            // Once the lead-in ends, the dialog card and a figure 45 px in from the right edge are shown.
            if (subState >= 0) {
                drawCard(dialogId, drawX, drawY);
                drawImageAtCamera(dialogImages[6 + sequenceFrame % 2], cameraX - 45 + screenWidth,
                    drawY - dialogImages[6 + sequenceFrame % 2].getHeight(), 0);
            }
            // Both tick counters wrap after 1001 so their parity keeps alternating.
            if (sequenceFrame > 1000)
                sequenceFrame = 0;
            else
                sequenceFrame++;
            if (animTick > 1000)
                animTick = 0;
            else
                animTick++;
        }
        // Runs for every dialog but 12, which has already called it earlier in this frame.
        if (dialogId != 12)
            updateEffects();
        // The confirm label is left out only for dialogs 19 and 20, and is drawn bottomMargin
        // above the bottom edge.
        if (dialogId != 19 && dialogId != 20)
            drawOutlinedText("确定", 5, screenHeight - bottomMargin);

        } catch (Exception ex) {
            // ignore
        }
    }

    /*
     * Holds the running game's state on a canvas and, in the method shown, turns each key press in the
     * status menu into changes to that state. handleStatusMenuKey reads the keyCode field rather than
     * a parameter. It branches on subState and pageIndex to raise stats, cast a skill, use or equip an
     * item, or move the cursor. Leaving the menu, casting a skill and using some items all return held
     * equipment to player.itemCounts, free the image caches and switch screenId, so the next frame draws a
     * different screen. Skills and effect items fill skillImages before the switch so their animation
     * starts at sequenceFrame 0.
     */
    // Key handling for the status menu: tab 0 stats, 1 skills, 2 items, 3 equipment
    private void handleStatusMenuKey() {
        // The label lets the nested item switch leave the whole key switch with break keyHandling,
        // which ends the method because nothing follows the switch.
        keyHandling: switch (keyCode) {
            // close the menu
            case -7:
            // 42 is the character code of '*', so the star key closes the menu as well as -7.
            case 42:
                {
                    // Only scene 9 puts back the saved tab and selection; other scenes keep the
                    // current values.
                    if (stage == 9) {
                        subState = savedSubState;
                        animFrame = savedAnimFrame;
                    }
                    // Give back the items held in slots 0 and 1. inventory itself is not reset to
                    // -1 here, so the same indices stay recorded.
                    if (inventory[0] != -1) {
                        player.itemCounts[inventory[0]]++;
                    }
                    if (inventory[1] != -1) {
                        player.itemCounts[inventory[1]]++;
                    }
                    clearImages(itemPackImages, 0, itemPackImages.length - 1);
                    clearImages(popupImages, 0, popupImages.length - 1);
                    // Returns to whatever screen opened the menu; later calls will not reach this
                    // handler until screenId selects the menu again.
                    screenId = statusMenuReturnScreen;
                    return;
                }
            // confirm
            case -6:
            case -5:
            // 53 is the character code of '5', the centre of the number pad, used as confirm along
            // with -6 and -5.
            case 53:
                if (subState == 0) {
                    // Each confirm spends one point on the stat under the cursor, capped at 99; a
                    // stat already at 99 spends nothing. Example: intelligence 40, maxMagicPoints 100 and magicPoints 60
                    // become 41, 105 and 65.
                    if (player.statPoints > 0) {
                        if (pageIndex == 0 && player.strength < 99) {
                            player.strength++;
                            player.statPoints--;
                            return;
                        }
                        if (pageIndex == 1 && player.intelligence < 99) {
                            player.intelligence++;
                            player.statPoints--;
                            player.maxMagicPoints += 5;
                            player.magicPoints += 5;
                            return;
                        }
                        if (pageIndex == 2 && player.constitution < 99) {
                            player.constitution++;
                            player.statPoints--;
                            player.maxHitPoints += 5;
                            player.hitPoints += 5;
                            return;
                        }
                        if (pageIndex == 3 && player.luck < 99) {
                            player.luck++;
                            player.statPoints--;
                            return;
                        }
                    }
                    break;
                }
                // Casting a skill returns held equipment and frees the caches first, even when the
                // cast is then refused.
                if (subState == 1) {
                    if (inventory[0] != -1) {
                        player.itemCounts[inventory[0]]++;
                    }
                    if (inventory[1] != -1) {
                        player.itemCounts[inventory[1]]++;
                    }
                    clearImages(itemPackImages, 0, itemPackImages.length - 1);
                    clearImages(popupImages, 0, popupImages.length - 1);
                    // A cast costs 30 mp and is refused, returning to statusMenuReturnScreen with nothing
                    // spent, when mp is below 30 or stage is 2, 3, 4, 7, 8, 9 or 15.
                    if (player.magicPoints >= 30 && stage != 2 && stage != 3 && stage != 4 && stage != 7 && stage != 8 && stage != 9 && stage != 15) {
                        // On maps 3, 4, 5, 6 and 12, only pageIndex 3 gets through; other skills fall
                        // to the refusal below.
                        if (player.actionState != 3 && player.actionState != 4 && player.actionState != 5 && player.actionState != 12 && player.actionState != 6 || pageIndex == 3) {
                            // the fourth skill only works during daytime
                            if (pageIndex == 3 && (player.storyStep < 6 || player.storyStep > 18)) {
                                // Hours 6 through 18 inclusive count as day; at hour 19 the cast
                                // ends here before mp is deducted.
                                screenId = statusMenuReturnScreen;
                                return;
                            }
                            player.magicPoints -= 30;
                            // The skill state is 27 plus pageIndex, so pageIndex 0 gives 27 and pageIndex 3
                            // gives 30; sequenceFrame restarts at 0.
                            screenId = (byte) (27 + pageIndex);
                            sequenceFrame = 0;
                            // Each skill replaces skillImages with a new array, sized per skill,
                            // before loading its frames into it.
                            if (pageIndex == 0) {
                                skillImages = new Image[4];
                                loadImages(skillImages, 0, "vol", 0, 0);
                                loadImages(skillImages, 1, "vol", 3, 3);
                                return;
                            }
                            if (pageIndex == 1) {
                                skillImages = new Image[4];
                                loadImages(skillImages, 0, "vol", 0, 0);
                                loadImages(skillImages, 1, "vol", 4, 4);
                                return;
                            }
                            if (pageIndex == 2) {
                                skillImages = new Image[3];
                                loadImages(skillImages, 0, "vol", 0, 0);
                                loadImages(skillImages, 1, "vol", 1, 2);
                                return;
                            }
                            if (pageIndex == 3) {
                                skillImages = new Image[10];
                                loadImages(skillImages, 0, "npc", 6, 8);
                                loadImages(skillImages, 3, "vol", 5, 9);
                                return;
                            }
                            break;
                        }
                        screenId = statusMenuReturnScreen;
                        return;
                    }
                    screenId = statusMenuReturnScreen;
                    return;
                }
                if (subState == 2) {
                    // With a slot pending, confirm moves one of the highlighted item into that
                    // slot and returns to tab 3 with the cursor on it; an item whose count is 0,
                    // or an index of 35 or more, does nothing.
                    if (buyResult != -1) {
                        if (player.itemCounts[pageIndex] > 0 && pageIndex < 35) {
                            subState = 3;
                            player.itemCounts[pageIndex]--;
                            inventory[buyResult] = pageIndex;
                            itemPopupTimer = 0;
                            pageIndex = buyResult;
                            buyResult = -1;
                            return;
                        }
                        break;
                    }
                    // Indices 35 to 37 can be highlighted but are never used from here.
                    if (player.itemCounts[pageIndex] > 0 && pageIndex < 35) {
                        // Items 15 to 18 are refused in the same scenes that refuse skills, before
                        // the count drops, so none is lost.
                        if (pageIndex >= 15 && pageIndex <= 18
                                && (stage == 2 || stage == 3 || stage == 4 || stage == 7 || stage == 8 || stage == 9 || stage == 15)) {
                            return;
                        }
                        // One of the item is used before its effect is applied.
                        player.itemCounts[pageIndex]--;
                        byte item = (byte) pageIndex;
                        switch (item) {
                            // Items 0 to 7 come in pairs: even indices pass kind 0 and odd ones
                            // kind 1, with the amount rising 10, 20, 35, 50 every two indices.
                            case 0:
                                applyStatBonus((byte) 0, (byte) 10);
                                break keyHandling;
                            case 1:
                                applyStatBonus((byte) 1, (byte) 10);
                                break keyHandling;
                            case 2:
                                applyStatBonus((byte) 0, (byte) 20);
                                break keyHandling;
                            case 3:
                                applyStatBonus((byte) 1, (byte) 20);
                                break keyHandling;
                            case 4:
                                applyStatBonus((byte) 0, (byte) 35);
                                break keyHandling;
                            case 5:
                                applyStatBonus((byte) 1, (byte) 35);
                                break keyHandling;
                            case 6:
                                applyStatBonus((byte) 0, (byte) 50);
                                break keyHandling;
                            case 7:
                                applyStatBonus((byte) 1, (byte) 50);
                                break keyHandling;
                            case 10:
                                // Items 10 to 14 pass kind 2 with amounts 1 to 5 in order.
                                applyStatBonus((byte) 2, (byte) 1);
                                break keyHandling;
                            case 11:
                                applyStatBonus((byte) 2, (byte) 2);
                                break keyHandling;
                            case 12:
                                applyStatBonus((byte) 2, (byte) 3);
                                break keyHandling;
                            case 13:
                                applyStatBonus((byte) 2, (byte) 4);
                                break keyHandling;
                            case 14:
                                applyStatBonus((byte) 2, (byte) 5);
                                break keyHandling;
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                                // Items 15 to 18 leave the menu like the close key but go to an
                                // effect state instead of statusMenuReturnScreen.
                                if (inventory[0] != -1) {
                                    player.itemCounts[inventory[0]]++;
                                }
                                if (inventory[1] != -1) {
                                    player.itemCounts[inventory[1]]++;
                                }
                                clearImages(itemPackImages, 0, itemPackImages.length - 1);
                                clearImages(popupImages, 0, popupImages.length - 1);
                                // Item 15 gives state 23 and item 18 gives state 26 (item + 8).
                                screenId = (byte) (item + 23 - 15);
                                sequenceFrame = 0;
                                if (screenId == 23) {
                                    skillImages = new Image[5];
                                    loadImages(skillImages, 0, "skill", 0, 2);
                                    loadImages(skillImages, 3, "loading", 5, 6);
                                    break keyHandling;
                                }
                                if (screenId == 24) {
                                    skillImages = new Image[5];
                                    loadImages(skillImages, 0, "skill", 3, 3);
                                    loadImages(skillImages, 1, "skill", 1, 2);
                                    loadImages(skillImages, 3, "loading", 5, 6);
                                    break keyHandling;
                                }
                                if (screenId == 25) {
                                    skillImages = new Image[2];
                                    loadImages(skillImages, 0, "skill", 4, 5);
                                    break keyHandling;
                                }
                                if (screenId == 26) {
                                    skillImages = new Image[2];
                                    loadImages(skillImages, 0, "loading", 3, 4);
                                    break keyHandling;
                                }
                                break;
                            case 19:
                                if (inventory[0] != -1) {
                                    player.itemCounts[inventory[0]]++;
                                }
                                if (inventory[1] != -1) {
                                    player.itemCounts[inventory[1]]++;
                                }
                                // Item 19 starts the loading screen, state 21, with progress reset
                                // to 0.
                                screenId = 21;
                                loadingProgress = 0;
                                loadingImages = new Image[1];
                                // Scene 16 or a scene from 8 to 14 goes to scene 8, any other to
                                // scene 2; for example scene 5 goes to 2 and scene 10 to 8, each
                                // with its own loading image.
                                if (stage != 16 && (stage < 8 || stage > 14)) {
                                    stage = 2;
                                    loadImages(loadingImages, 0, "loading1", 1, 1);
                                    break keyHandling;
                                }
                                stage = 8;
                                loadImages(loadingImages, 0, "loading1", 8, 8);
                                break keyHandling;
                            case 20:
                                applyStatBonus((byte) 3, (byte) 60);
                                break keyHandling;
                            case 23:
                                applyStatBonus((byte) 0, (byte) 50);
                                break keyHandling;
                            case 25:
                                applyStatBonus((byte) 0, (byte) 100);
                                break keyHandling;
                            case 26:
                                applyStatBonus((byte) 1, (byte) 100);
                                break keyHandling;
                            case 27:
                                // Items 27 to 29 set counters instead of calling applyStatBonus;
                                // 28 and 29 set the attack and defense boosts to 1800 ticks each.
                                shieldCount = 10;
                                break keyHandling;
                            case 28:
                                comboCharmTimer = 1800;
                                break keyHandling;
                            case 29:
                                rageCharmTimer = 1800;
                                break keyHandling;
                            case 30:
                                // Items 30 to 33 pass kinds 4 to 7, each with amount 20.
                                applyStatBonus((byte) 4, (byte) 20);
                                break keyHandling;
                            case 31:
                                applyStatBonus((byte) 5, (byte) 20);
                                break keyHandling;
                            case 32:
                                applyStatBonus((byte) 6, (byte) 20);
                                break keyHandling;
                            case 33:
                                applyStatBonus((byte) 7, (byte) 20);
                                break keyHandling;
                            case 34:
                                applyStatBonus((byte) 0, (byte) 100);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                if (subState == 3) {
                    if (combining) {
                        // A confirm after the timer passes 10 ends the effect, puts item 38 in
                        // slot 2 and moves the cursor to slot 0; an earlier confirm is ignored.
                        if (combineFrame > 10) {
                            combining = false;
                            inventory[2] = 38;
                            pageIndex = 0;
                            return;
                        }
                        break;
                    }
                    // Slots 0 and 1 go to the item grid to pick a replacement; slot 2 instead
                    // starts the timed effect below.
                    if (pageIndex != 2) {
                        // unequip the slot and pick a replacement from the item list
                        if (inventory[pageIndex] != -1) {
                            player.itemCounts[inventory[pageIndex]]++;
                            // The slot is emptied too, or closing the menu would give it back twice.
                            inventory[pageIndex] = -1;
                        }
                        buyResult = (byte) pageIndex;
                        subState = 2;
                        pageIndex = 0;
                        firstVisibleRow = 0;
                        return;
                    }
                    // The timer starts from 0 here.
                    combineFrame = 0;
                    combining = true;
                }
                break;
            // next tab
            case -4:
                // Tabs cycle 0 to 3 and wrap, and the cursor and scroll reset on every switch.
                if (buyResult == -1 && !combining) {
                    if (subState < 3) {
                        subState++;
                    } else {
                        subState = 0;
                    }
                    pageIndex = 0;
                    firstVisibleRow = 0;
                    if (subState == 2) {
                        itemPopupTimer = 8;
                        return;
                    }
                    itemPopupTimer = 0;
                    return;
                }
                return;
            // previous tab
            case -3:
                if (buyResult == -1 && !combining) {
                    if (subState > 0) {
                        subState--;
                    } else {
                        subState = 3;
                    }
                    pageIndex = 0;
                    firstVisibleRow = 0;
                    if (subState == 2) {
                        itemPopupTimer = 8;
                        return;
                    }
                    itemPopupTimer = 0;
                    return;
                }
                return;
            // up
            case 50:
                // The stats form a 2x2 grid, so up and down both swap rows: 0 with 2 and 1 with 3.
                if (subState == 0) {
                    if (pageIndex == 0) {
                        pageIndex = 2;
                        return;
                    }
                    if (pageIndex == 1) {
                        pageIndex = 3;
                        return;
                    }
                    if (pageIndex == 2) {
                        pageIndex = 0;
                        return;
                    }
                    if (pageIndex == 3) {
                        pageIndex = 1;
                        return;
                    }
                    break;
                }
                if (subState == 1) {
                    // The list holds three entries at night and four by day. At hour 20, up from 0
                    // wraps to 2; at hour 10 it wraps to 3.
                    int lastSkill = 2;
                    if (player.storyStep >= 6 && player.storyStep <= 18) {
                        lastSkill = 3;
                    }
                    if (pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    pageIndex = lastSkill;
                    return;
                }
                if (subState == 2) {
                    // Up moves one row of five; on the top row, 0 to 4, the cursor stays.
                    if (pageIndex > 4) {
                        pageIndex -= 5;
                        itemPopupTimer = 8;
                    }
                    // When the cursor climbs above the first visible row, that row becomes the
                    // top.
                    if (pageIndex / 5 < firstVisibleRow) {
                        firstVisibleRow = (byte) (pageIndex / 5);
                        return;
                    }
                }
                break;
            // left
            case 52:
                // Left and right both swap columns of the 2x2 stat grid: 0 with 1 and 2 with 3.
                if (subState == 0) {
                    if (pageIndex == 0) {
                        pageIndex = 1;
                        return;
                    }
                    if (pageIndex == 1) {
                        pageIndex = 0;
                        return;
                    }
                    if (pageIndex == 2) {
                        pageIndex = 3;
                        return;
                    }
                    if (pageIndex == 3) {
                        pageIndex = 2;
                        return;
                    }
                    break;
                }
                if (subState == 2) {
                    // Left steps back one item and stops at 0 without wrapping.
                    if (pageIndex > 0) {
                        pageIndex--;
                        itemPopupTimer = 8;
                    }
                    if (pageIndex / 5 < firstVisibleRow) {
                        firstVisibleRow = (byte) (pageIndex / 5);
                        return;
                    }
                    break;
                }
                // The three equipment slots wrap: left from 0 goes to 2.
                if (subState == 3 && !combining) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    pageIndex = 2;
                    return;
                }
                break;
            // right
            case 54:
                if (subState == 0) {
                    if (pageIndex == 0) {
                        pageIndex = 1;
                        return;
                    }
                    if (pageIndex == 1) {
                        pageIndex = 0;
                        return;
                    }
                    if (pageIndex == 2) {
                        pageIndex = 3;
                        return;
                    }
                    if (pageIndex == 3) {
                        pageIndex = 2;
                        return;
                    }
                    break;
                }
                if (subState == 2) {
                    // Right steps forward one item and stops at 37.
                    if (pageIndex < 37) {
                        pageIndex++;
                        itemPopupTimer = 8;
                    }
                    // At most three rows show. With firstVisibleRow 0, moving to 15 (row 3) gives 3
                    // - 0 >= 3 and sets the scroll to 1.
                    if (pageIndex / 5 - firstVisibleRow >= 3) {
                        firstVisibleRow = (byte) (pageIndex / 5 - 2);
                        return;
                    }
                    break;
                }
                // Right wraps from slot 2 back to 0.
                if (subState == 3 && !combining) {
                    if (pageIndex < 2) {
                        pageIndex++;
                        return;
                    }
                    pageIndex = 0;
                    return;
                }
                break;
            // down
            case 56:
                if (subState == 0) {
                    if (pageIndex == 0) {
                        pageIndex = 2;
                        return;
                    }
                    if (pageIndex == 1) {
                        pageIndex = 3;
                        return;
                    }
                    if (pageIndex == 2) {
                        pageIndex = 0;
                        return;
                    }
                    if (pageIndex == 3) {
                        pageIndex = 1;
                        return;
                    }
                    break;
                }
                if (subState == 1) {
                    int lastSkill = 2;
                    if (player.storyStep >= 6 && player.storyStep <= 18) {
                        lastSkill = 3;
                    }
                    // Down wraps from the last skill of the current time of day back to 0.
                    if (pageIndex < lastSkill) {
                        pageIndex++;
                        return;
                    }
                    pageIndex = 0;
                    return;
                }
                if (subState == 2) {
                    // Down adds 5 only when pageIndex is below 35, then clamps to 37. For example
                    // 33 becomes 38 and is clamped to 37, while 35 to 37 stay put.
                    if (pageIndex < 35) {
                        pageIndex += 5;
                        itemPopupTimer = 8;
                    }
                    if (pageIndex > 37) {
                        pageIndex = 37;
                    }
                    // The same three-row rule as moving right: pageIndex 37 is row 7, which sets the
                    // scroll to 5.
                    if (pageIndex / 5 - firstVisibleRow >= 3) {
                        firstVisibleRow = (byte) (pageIndex / 5 - 2);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /*
     * Runs a MIDP game screen. handleKeys turns the current keyCode, together with the recent keys in
     * keyHistory, into changes of screen, player state and stage, and loads the image packs that each
     * new screen needs. loadGame, saveGame and newGame move a 58-byte save image between the GameState
     * fields and the first record of a record store. The loader helpers read length-prefixed image
     * packs and little-endian int tables from jar resources. The drawing helpers wrap the shared
     * Graphics, so g must be assigned before any of them runs, and the clipping helpers restore
     * a full-screen clip of screenWidth by screenHeight afterwards.
     */
    /**
     * All game state lives in instance fields, except the static interactionZones table, which every instance
     * shares.
     */
    /**
     * Applies one key per call. Every path that returns early also skips the history shift at the
     * end, so that key is never recorded.
     */
  private void handleKeys() {
    // While a banner is up or the player is in state 8, 9 or 10, the key has no effect at all.
    if (this.bannerState != -1 || this.player.actionState == 8 || this.player.actionState == 9 || this.player.actionState == 10) {
      return;
    }
    // An action can set keyHistoryCount to -1; this clamp covers the case where that value was never
    // incremented back up.
    if (this.keyHistoryCount < 0) {
      this.keyHistoryCount = 0;
    }
    // In idle states 0 and 2 the count restarts, so the history scans below only see keys pressed
    // since the player was last idle.
    if (this.player.actionState == 0 || this.player.actionState == 2) {
      this.keyHistoryCount = 0;
    }
    // Soft key -6 opens screen 13 with popup images 0..7 and remembers the previous screen. In
    // stage 9 it first copies subState and animFrame into savedSubState and savedAnimFrame.
    if (this.keyCode == -6) {
      if (this.stage == 9) {
        this.savedSubState = this.subState;
        this.savedAnimFrame = (byte) this.animFrame;
      }
      this.loadImages(this.popupImages, 0, "popup", 0, 7);
      this.pauseMenuReturnScreen = this.screenId;
      this.screenId = 13;
      this.subState = 0;
      this.pageIndex = 0;
    } else if (this.keyCode == -7) {
      this.pauseReturnScreen = this.screenId;
      this.screenId = 9;
      this.soundPlayer.release();
    }
    // This check runs before every stage test, so it applies in all modes. Once all three slots are
    // taken, a confirm press changes nothing here.
    if (this.effectOffset > 0 && (this.keyCode == -5 || this.keyCode == 53)) {
      if (this.inventory[0] == 0) {
        this.inventory[0] = 1;
      } else if (this.inventory[1] == 0) {
        this.inventory[1] = 1;
      } else if (this.inventory[2] == 0) {
        this.inventory[2] = 1;
        this.animFrame = 0;
      }
    }
    // States 7 and 11 skip the movement and action keys, but the key is still recorded in the
    // history.
    if (this.player.actionState == 7 || this.player.actionState == 11) {
      return;
    }
    // Example: bonusMeter 76 becomes 74, after which it stops moving because 74 < 75. Clearing keyCode
    // makes the history record 0 instead of an up key.
    if (this.stage == 7) {
      if (this.keyCode == -1 || this.keyCode == 50) {
        if (this.bonusMeter >= 75) {
          this.bonusMeter -= 2;
        }
        this.keyCode = 0;
        this.keyState = 0;
      }
    } else {
      if (this.stage == 9 && this.subState == 0) {
        if (this.keyCode == -5 || this.keyCode == 53) {
          this.subState = 1;
        }
        return;
      }
      // While exitPromptRequest is 1 in modes 10-14, the only key that acts is confirm, which moves
      // exitPromptState from 1 to 2; every other key is dropped unrecorded.
      if ((this.stage == 10 || this.stage == 11 || this.stage == 12 || this.stage == 13 || this.stage == 14) && this.exitPromptRequest == 1) {
        if ((this.keyCode == -5 || this.keyCode == 53) && this.exitPromptState == 1) {
          this.exitPromptState = 2;
        }
        return;
      }
      switch (this.keyCode) {
        case -2:
        case 56:
          // The key is skipped when the last two recorded keys were both -5 or both 53. Example:
          // with mapHeight 100 the cap is 86, so posY 85 rises to 88 and is then clamped to 86.
          if (this.stage == 15 && (this.keyHistory[0] != -5 || this.keyHistory[1] != -5) && (this.keyHistory[0] != 53 || this.keyHistory[1] != 53)) {
            this.player.posY += 3;
            if (this.player.posY > this.mapHeight - 14) {
              this.player.posY = this.mapHeight - 14;
            }
          }
          break;

        case -1:
        case 50:
          if (this.stage != 4 && (this.player.actionState == 2 || this.player.actionState == 0 || this.player.actionState == 13 || this.player.actionState == 14)) {
            // In states 13 and 14 the up key is ignored if, within the last keyHistoryCount+1 recorded keys,
            // a confirm came directly after a down. The bound keyHistoryCount < 17 keeps the indices at 16 or
            // below.
            if (this.keyHistoryCount > 0 && this.keyHistoryCount < 17 && (this.player.actionState == 13 || this.player.actionState == 14)) {
              boolean upAllowed = true;
              for (int l = 0; l < this.keyHistoryCount; l++) {
                if (this.keyHistory[this.keyHistoryCount - l] == -2 && this.keyHistory[this.keyHistoryCount - l - 1] == -5
                        || this.keyHistory[this.keyHistoryCount - l] == 56 && this.keyHistory[this.keyHistoryCount - l - 1] == 53) {
                  upAllowed = false;
                  break;
                }
              }
              if (!upAllowed) {
                break;
              }
            }
            // Mode 15 uses up to lower posY by 3, with a floor of 65, instead of starting an
            // action.
            if (this.stage == 15) {
              this.player.posY -= 3;
              if (this.player.posY < 65) {
                this.player.posY = 65;
              }
              break;
            } else {
              // Idle state 2 leads to state 4 and every other accepted state leads to state 3,
              // both with actionAnimation 3 and actionDuration 7.
              this.player.actionFrame = 0;
              if (this.player.actionState != 2) {
                this.player.actionState = 3;
              } else {
                this.player.actionState = 4;
              }
              this.actionAnimation = 3;
              this.actionDuration = 7;
            }
          }
          break;

        case -5:
        case 53:
          // A zone matches when posX is within 39 of column 0 and posY is within 14 of column 1.
          // Example: posX 100 against zone x 130 differs by 30, which is a match.
          if (this.stage == 2) {
            for (int l = 0; l < 3; l++) {
              if (abs(this.player.posX - interactionZones[l][0]) < 40 && abs(this.player.posY - interactionZones[l][1]) < 15) {
                // Zone 0 only advances player.storyStep from 1 to 2 or from 3 to 4, opening dialog 4 or
                // 6 on screen 17; other player modes do nothing.
                if (l == 0) {
                  if (this.player.storyStep == 1) {
                    this.player.storyStep = 2;
                    this.subState = 0;
                    this.dialogId = 4;
                    this.loadImages(this.dialogImages, 0, "dialog", 0, 0);
                    this.loadImages(this.dialogImages, 4, "dialog", 3, 4);
                    this.loadImages(this.dialogImages, 13, "dialog", 11, 11);
                    this.screenId = 17;
                  } else if (this.player.storyStep == 3) {
                    this.player.storyStep = 4;
                    this.dialogId = 6;
                    this.subState = 0;
                    this.loadImages(this.dialogImages, 0, "dialog", 0, 0);
                    this.loadImages(this.dialogImages, 4, "dialog", 3, 4);
                    this.loadImages(this.dialogImages, 13, "dialog", 11, 11);
                    this.screenId = 17;
                  }
                } else if (l == 1) {
                  this.screenId = 18;
                  this.loadImages(this.dialogImages, 0, "dialog", 0, 0);
                  this.loadImages(this.dialogImages, 1, "dialog", 12, 12);
                  this.loadImages(this.dialogImages, 2, "store", 0, 1);
                  this.loadImages(this.popupImages, 5, "popup", 11, 12);
                  this.buyResult = -1;
                  this.subState = 0;
                } else if (l == 2) {
                  this.dialogId = 3;
                  this.subState = 0;
                  this.loadImages(this.dialogImages, 0, "dialog", 0, 0);
                  this.loadImages(this.dialogImages, 13, "dialog", 15, 15);
                  this.screenId = 17;
                }
              }
            }
          } else if (this.stage == 8) {
            // Mode 8 tests only row 3 of interactionZones, with the same 40 by 15 tolerance.
            if (abs(this.player.posX - interactionZones[3][0]) < 40 && abs(this.player.posY - interactionZones[3][1]) < 15) {
              this.screenId = 18;
              this.loadImages(this.dialogImages, 0, "dialog", 0, 0);
              this.loadImages(this.dialogImages, 1, "dialog", 12, 12);
              this.loadImages(this.dialogImages, 2, "store", 0, 1);
              this.loadImages(this.popupImages, 5, "popup", 11, 12);
              this.buyResult = -1;
              this.subState = 0;
            }
          } else if (this.stage == 9) {
            // Mode 9 uses a tighter horizontal tolerance of 20, and the break after the first
            // match means only one zone acts.
            for (int l = 0; l < 5; l++) {
              if (abs(this.player.posX - interactionZones[l + 4][0]) < 20
                      && abs(this.player.posY - interactionZones[l + 4][1]) < 15) {
                this.freeStageResources();
                this.stage = (byte) interactionZones[l + 4][2];
                // player.storyStep only advances along the chain 22→23 (stage 11), →24 (stage 13), →25
                // (stage 14), →26 (stage 10), →27 (stage 12). Any other choice resets it to 22.
                // Example: player.storyStep 23 entering stage 10 becomes 22, not 24.
                if (this.stage == 11 && this.player.storyStep == 22) {
                  this.player.storyStep = 23;
                } else if (this.stage == 13 && this.player.storyStep == 23) {
                  this.player.storyStep = 24;
                } else if (this.stage == 14 && this.player.storyStep == 24) {
                  this.player.storyStep = 25;
                } else if (this.stage == 10 && this.player.storyStep == 25) {
                  this.player.storyStep = 26;
                } else if (this.stage == 12 && this.player.storyStep == 26) {
                  this.player.storyStep = 27;
                } else {
                  this.player.storyStep = 22;
                }
                this.screenId = 21;
                this.loadingProgress = 0;
                this.loadingImages = null;
                this.exitPromptState = 0;
                this.animFrame = 0;
                // Setting exitPromptRequest to 1 hands key handling over to the modes-10-14 guard above.
                this.exitPromptRequest = 1;
                break;
              }
            }
          } else if (this.effectOffset <= 0) {
            // Starting from idle sets keyHistoryCount to -1, so the increment at the end brings it to 0 and
            // begins a fresh history count.
            if (this.player.actionState == 0 || this.player.actionState == 2) {
              this.player.actionFrame = 0;
              this.player.actionState = 13;
              this.actionAnimation = 5;
              this.actionDuration = 5;
              this.keyHistoryCount = -1;
            } else if (this.player.actionState == 5 || this.player.actionState == 6 || this.player.actionState == 3 || this.player.actionState == 4) {
              // From states 5 and 6 the current player.actionFrame carries over into fallFrame; states 3
              // and 4 give 0.
              if (this.player.actionState == 5 || this.player.actionState == 6) {
                this.fallFrame = this.player.actionFrame;
              } else {
                this.fallFrame = 0;
              }
              this.player.actionFrame = 0;
              this.player.actionState = 12;
              this.actionAnimation = 5;
              this.actionDuration = 4;
            }
          }
          break;

        case -4:
        case 54:
          // During actionAnimation 16 with actionFrame above 3, facesLeft is forced to 1. Otherwise a turn from
          // 1 to 0 is cancelled when comboCharmTimer runs in state 13 or 14, or when the history shows
          // a confirm directly after a down. The scan reaches index keyHistoryCount+1, which is at most 18.
          if (this.actionAnimation == 16 && this.player.actionFrame > 3) {
            this.player.facesLeft = 1;
          } else if (this.player.facesLeft == 1) {
            this.player.facesLeft = 0;
            if (this.comboCharmTimer > 0 && (this.player.actionState == 13 || this.player.actionState == 14)) {
              this.player.facesLeft = 1;
            } else {
              for (int l = 0; l <= this.keyHistoryCount; l++) {
                if (this.keyHistory[l + 1] == -2 && this.keyHistory[l] == -5
                        || this.keyHistory[l + 1] == 56 && this.keyHistory[l] == 53) {
                  this.player.facesLeft = 1;
                  break;
                }
              }
            }
          }
          break;

        case -3:
        case 52:
          // Mirrors the handling above with facesLeft values 0 and 1 swapped.
          if (this.actionAnimation == 16 && this.player.actionFrame > 3) {
            this.player.facesLeft = 0;
          } else if (this.player.facesLeft == 0) {
            this.player.facesLeft = 1;
            if (this.comboCharmTimer > 0 && (this.player.actionState == 13 || this.player.actionState == 14)) {
              this.player.facesLeft = 0;
            } else {
              for (int l = 0; l <= this.keyHistoryCount; l++) {
                if (this.keyHistory[l + 1] == -2 && this.keyHistory[l] == -5
                        || this.keyHistory[l + 1] == 56 && this.keyHistory[l] == 53) {
                  this.player.facesLeft = 0;
                  break;
                }
              }
            }
          }
          break;

        // Key 1 (KEY_NUM1) sets facesLeft to 1 and, from states 0, 2, 13 or 14, starts state 4 with
        // actionAnimation 4 and actionDuration 8.
        case 49:
          if (this.stage == 4 || this.stage == 15) {
            break;
          }
          if (this.player.facesLeft == 0) {
            this.player.facesLeft = 1;
          }
          if (this.player.actionState == 2 || this.player.actionState == 0 || this.player.actionState == 13 || this.player.actionState == 14) {
            this.player.actionFrame = 0;
            this.player.actionState = 4;
            this.actionAnimation = 4;
            this.actionDuration = 8;
          }
          break;

        // Key 3 does the same as key 1, but sets facesLeft to 0.
        case 51:
          if (this.stage == 4 || this.stage == 15) {
            break;
          }
          if (this.player.facesLeft == 1) {
            this.player.facesLeft = 0;
          }
          if (this.player.actionState == 2 || this.player.actionState == 0 || this.player.actionState == 13 || this.player.actionState == 14) {
            this.player.actionFrame = 0;
            this.player.actionState = 4;
            this.actionAnimation = 4;
            this.actionDuration = 8;
          }
          break;

        // Key 7 cycles selectedSkill through 0..2, or through 0..3 while player.storyStep is 6..18.
        // Example: with player.storyStep 10, selectedSkill 3 goes to 4, which exceeds 3 and wraps to 0.
        case 55: {
          this.selectedSkill++;
          int lastSkill = 2;
          if (this.player.storyStep >= 6 && this.player.storyStep <= 18) {
            lastSkill = 3;
          }
          if (this.selectedSkill > lastSkill) {
            this.selectedSkill = 0;
          }
          break;
        }

        // Key 9 works only on screens 8 and 12, outside the listed modes, and needs magicPoints ≥ 30.
        // Action states block it unless selectedSkill is 3.
        case 57:
          if (this.stage == 2 || this.stage == 3 || this.stage == 4 || this.stage == 7
                  || this.stage == 8 || this.stage == 9 || this.stage == 15) {
            return;
          } else if (this.screenId == 8 || this.screenId == 12) {
            if ((this.player.actionState == 3 || this.player.actionState == 4 || this.player.actionState == 5
                    || this.player.actionState == 12 || this.player.actionState == 6) && this.selectedSkill != 3) {
              return;
            }
            if (this.player.magicPoints < 30) {
              return;
            }
            // returnScreen is overwritten before the player.storyStep check, so a refused selectedSkill 3
            // still changes it.
            this.returnScreen = this.screenId;
            if (this.selectedSkill == 3 && (this.player.storyStep < 6 || this.player.storyStep > 18)) {
              return;
            }
            this.player.magicPoints -= 30;
            // On success the skill screen is 27 plus selectedSkill; for example selectedSkill 2 gives
            // screen 29. Each skill gets a fresh array sized for the images it loads.
            this.screenId = (byte) (27 + this.selectedSkill);
            this.sequenceFrame = 0;
            if (this.selectedSkill == 0) {
              this.skillImages = new Image[4];
              this.loadImages(this.skillImages, 0, "vol", 0, 0);
              this.loadImages(this.skillImages, 1, "vol", 3, 3);
            } else if (this.selectedSkill == 1) {
              this.skillImages = new Image[4];
              this.loadImages(this.skillImages, 0, "vol", 0, 0);
              this.loadImages(this.skillImages, 1, "vol", 4, 4);
            } else if (this.selectedSkill == 2) {
              this.skillImages = new Image[3];
              this.loadImages(this.skillImages, 0, "vol", 0, 0);
              this.loadImages(this.skillImages, 1, "vol", 1, 2);
            } else if (this.selectedSkill == 3) {
              // npc entries 6..8 go into slots 0..2 and vol entries 5..9 into slots 3..7.
              this.skillImages = new Image[12];
              this.loadImages(this.skillImages, 0, "npc", 6, 8);
              this.loadImages(this.skillImages, 3, "vol", 5, 9);
            }
          } else {
            return;
          }
          break;

        // The star key (KEY_STAR) opens menu screen 14 from screens 8 and 12, storing the current
        // screen in both statusMenuReturnScreen and returnScreen.
        case 42:
          if (this.screenId != 8 && this.screenId != 12) {
            return;
          }
          this.statusMenuReturnScreen = this.screenId;
          this.returnScreen = this.screenId;
          this.screenId = 14;
          this.loadImages(this.popupImages, 0, "popup", 0, 4);
          this.loadImages(this.popupImages, 5, "popup", 11, 12);
          this.loadImages(this.popupImages, 25, "vol", 0, 0);
          this.loadImages(this.popupImages, 26, "vol", 2, 4);
          this.loadImages(this.itemPackImages, 0, "item", 0, 36);
          if (this.stage == 9) {
            this.savedSubState = this.subState;
            this.savedAnimFrame = (byte) this.animFrame;
          }
          this.subState = 0;
          this.pageIndex = 0;
          this.firstVisibleRow = 0;
          this.itemPopupTimer = 0;
          this.buyResult = -1;
          this.combining = false;
          this.inventory[0] = this.inventory[1] = -1;
          this.inventory[2] = 38;
          break;

        default:
          break;
      }
    }

    // shift the key history and record the current key
    for (int l = 0; l < 19; l++) {
      this.keyHistory[19 - l] = this.keyHistory[18 - l];
    }
    this.keyHistory[0] = (byte) this.keyCode;
    // keyHistoryCount grows by one per recorded key up to 17, and 17 drops back to 16, so later scans never
    // index past keyHistory[18].
    if (this.keyHistoryCount > 16) {
      this.keyHistoryCount = 16;
    } else {
      this.keyHistoryCount++;
    }
  }

    /**
     * Splits n big-endian into intBytes[0..3]. Example: 500 (0x1F4) becomes 0, 0, 1, -12, because
     * 244 stored in a byte reads as -12.
     */
  private void splitInt(int n) {
    this.intBytes[0] = (byte) (n >>> 24);
    this.intBytes[1] = (byte) (n >> 16);
    this.intBytes[2] = (byte) (n >> 8);
    this.intBytes[3] = (byte) n;
  }

    /**
     * Masking each byte to 0..255 undoes sign extension. Example: 0, 0, 1, -12 gives 256 + 244 =
     * 500, which is the inverse of splitInt.
     */
  private static int readIntBytes(byte[] a) {
    return ((a[0] & 0xFF) << 24) + ((a[1] & 0xFF) << 16)
            + ((a[2] & 0xFF) << 8) + (a[3] & 0xFF);
  }

    /**
     * Zeroing first means that an empty store, a short record or any swallowed exception loads every
     * field as 0.
     */
  private void loadGame() {
    for (int i = 0; i < this.saveBuffer.length; i++) {
      this.saveBuffer[i] = 0;
    }
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Sunugung_m5", true);
      // An empty store gets the zeroed buffer added as its first record, so a later saveGame has a
      // record to overwrite.
      if (store.getNumRecords() > 0) {
        DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Reads at most 58 bytes; a shorter record leaves the remaining bytes zero.
        dataInput.read(saveBuffer);
      } else {
        store.addRecord(saveBuffer, 0, saveBuffer.length);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      try { store.closeRecordStore(); } catch (Exception e2) {}
    }
    this.saveFlag = this.saveBuffer[0];
    this.cardCount = this.saveBuffer[1];
    this.intBytes[0] = this.saveBuffer[2];
    this.intBytes[1] = this.saveBuffer[3];
    this.intBytes[2] = this.saveBuffer[4];
    this.intBytes[3] = this.saveBuffer[5];
    this.player.experience = readIntBytes(this.intBytes);
    this.player.level = this.saveBuffer[6];
    this.player.storyStep = this.saveBuffer[7];
    this.stage = this.saveBuffer[8];
    this.player.strength = this.saveBuffer[9];
    this.player.intelligence = this.saveBuffer[10];
    this.player.constitution = this.saveBuffer[11];
    this.player.luck = this.saveBuffer[12];
    this.intBytes[0] = this.saveBuffer[13];
    this.intBytes[1] = this.saveBuffer[14];
    this.intBytes[2] = this.saveBuffer[15];
    this.intBytes[3] = this.saveBuffer[16];
    this.player.money = readIntBytes(this.intBytes);
    this.player.element = this.saveBuffer[17];
    this.gameSpeed = this.saveBuffer[18];
    this.player.statPoints = this.saveBuffer[19];
    // Bytes from offset 20 onward are copied back into player.itemCounts.
    for (int l = 0; l < this.player.itemCounts.length; l++) {
      this.player.itemCounts[l] = this.saveBuffer[l + 20];
    }
  }

    /**
     * Packs the fields in the same layout loadGame reads. Byte 0 and saveFlag are set to 1 so that
     * a later load sees the save flag. Write failures are ignored.
     */
  public final void saveGame() {
    this.saveFlag = 1;
    this.saveBuffer[0] = 1;
    this.saveBuffer[1] = this.cardCount;
    this.splitInt(this.player.experience);
    this.saveBuffer[2] = this.intBytes[0];
    this.saveBuffer[3] = this.intBytes[1];
    this.saveBuffer[4] = this.intBytes[2];
    this.saveBuffer[5] = this.intBytes[3];
    this.saveBuffer[6] = this.player.level;
    // A negative player.storyStep is stored as 6.
    if (this.player.storyStep < 0) {
      this.saveBuffer[7] = 6;
    } else {
      this.saveBuffer[7] = this.player.storyStep;
    }
    this.saveBuffer[8] = this.stage;
    this.saveBuffer[9] = this.player.strength;
    this.saveBuffer[10] = this.player.intelligence;
    this.saveBuffer[11] = this.player.constitution;
    this.saveBuffer[12] = this.player.luck;
    this.splitInt(this.player.money);
    this.saveBuffer[13] = this.intBytes[0];
    this.saveBuffer[14] = this.intBytes[1];
    this.saveBuffer[15] = this.intBytes[2];
    this.saveBuffer[16] = this.intBytes[3];
    this.saveBuffer[17] = this.player.element;
    this.saveBuffer[18] = this.gameSpeed;
    this.saveBuffer[19] = this.player.statPoints;
    for (int l = 0; l < this.player.itemCounts.length; l++) {
      this.saveBuffer[l + 20] = this.player.itemCounts[l];
    }
    RecordStore saveRecordStore = null;
    try {
      saveRecordStore = RecordStore.openRecordStore("Sunugung_m5", true);
      DataOutputStream dataOutput = new DataOutputStream(new ByteArrayOutputStream());
      dataOutput.write(saveBuffer);
      saveRecordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
      saveRecordStore.closeRecordStore();
    } catch (Exception e) {
      try { saveRecordStore.closeRecordStore(); } catch (Exception e2) {}
    }
  }

    /**
     * Sets the starting values in memory only; nothing is written to the record store until saveGame
     * runs.
     */
  private void newGame() {
    for (int i = 0; i < this.saveBuffer.length; i++) {
      this.saveBuffer[i] = 0;
    }
    this.saveFlag = 1;
    this.cardCount = 1;
    this.player.level = 1;
    this.player.experienceNeeded = 10;
    this.player.experience = 0;
    this.player.strength = 10;
    this.player.intelligence = 10;
    this.player.constitution = 10;
    this.player.luck = 10;
    this.player.statPoints = 20;
    this.player.storyStep = 0;
    this.stage = 1;
    this.player.money = 500;
    for (int l = 0; l < this.player.itemCounts.length; l++) {
      this.player.itemCounts[l] = 0;
    }
  }

    // each image in the pack is preceded by its 16-bit little-endian length
  private void loadImages(Image imgs[], int firstSlot, String name, int min, int max) {
    try {
      InputStream is = this.getClass().getResourceAsStream(
              new StringBuffer().append("res/").append(name).append(".mpng").toString());
      for (int l = 0; l <= max; l++) {
        int len = 0;
        len |= is.read();
        len |= is.read() << 8;
        byte[] buff = new byte[len];
        new DataInputStream(is).readFully(buff, 0, len);
        // Entries before min are still read, which moves the stream to the next length prefix.
        if (l > min - 1) {
          imgs[firstSlot + l - min] = Image.createImage(buff, 0, buff.length);
        }
      }
      is.close();
    } catch (Exception e) {
    }
  }

    /**
     * The header holds rows and then cols as little-endian 32-bit values, followed by rows×cols
     * little-endian ints in row-major order. Any exception prints its stack trace and returns null.
     */
  private int[][] loadIntTable(String name) {
    try {
      InputStream is = this.getClass().getResourceAsStream(
              new StringBuffer().append("res/").append(name).append(".bin").toString());
      int[] headerBytes = new int[4];
      headerBytes[0] = is.read();
      headerBytes[1] = is.read();
      headerBytes[2] = is.read();
      headerBytes[3] = is.read();
      int rows = headerBytes[0] | headerBytes[1] << 8 | headerBytes[2] << 16 | headerBytes[3] << 24;
      headerBytes[0] = is.read();
      headerBytes[1] = is.read();
      headerBytes[2] = is.read();
      headerBytes[3] = is.read();
      int cols = headerBytes[0] | headerBytes[1] << 8 | headerBytes[2] << 16 | headerBytes[3] << 24;
      byte[] buff = new byte[(rows * cols) << 2];
      int[][] table = new int[rows][cols];
      new DataInputStream(is).readFully(buff, 0, (rows * cols) << 2);
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < cols; j++) {
          // Example: with cols 5, cell (1, 2) starts at byte (1×5 + 2)×4 = 28.
          int offset = (i * cols + j) << 2;
          table[(i)][(j)] = ((buff[(offset + 3)] & 0xFF) << 24)
                  + ((buff[(offset + 2)] & 0xFF) << 16) + ((buff[(offset + 1)] & 0xFF) << 8)
                  + (buff[(offset)] & 0xFF);
        }
      }
      is.close();
      return table;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

    /**
     * Uses the same encoding as loadIntTable, but with a single count header and the .b_i extension;
     * it also returns null on failure.
     */
  private int[] loadIntArray(String name) {
    try {
      InputStream is = this.getClass().getResourceAsStream(
              new StringBuffer().append("res/").append(name).append(".b_i").toString());
      int[] headerBytes = new int[4];
      headerBytes[0] = is.read();
      headerBytes[1] = is.read();
      headerBytes[2] = is.read();
      headerBytes[3] = is.read();
      int len = headerBytes[0] | headerBytes[1] << 8 | headerBytes[2] << 16 | headerBytes[3] << 24;
      byte[] buff = new byte[len << 2];
      int[] values = new int[len];
      new DataInputStream(is).readFully(buff, 0, len << 2);
      for (int i = 0; i < len; i++) {
        int offset = (i << 2);
        values[i] = ((buff[(offset + 3)] & 0xFF) << 24)
                + ((buff[(offset + 2)] & 0xFF) << 16) + ((buff[(offset + 1)] & 0xFF) << 8)
                + (buff[(offset)] & 0xFF);
      }
      is.close();
      return values;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

    /**
     * Clears slots from through to inclusive, so to must be a valid index.
     */
  private static void clearImages(Image arr[], int from, int to) {
    for (int l = from; l <= to; l++) {
      arr[l] = null;
    }
  }

    // draws the decimal digits of the absolute value, 6 pixels apart, at height 21
  private void drawNumber(int value, Image img, int x, int y, int digitWidth,
          int digitHeight, int unusedNumber, boolean unusedFlag) {

    // Only value, img and x affect what is drawn.
    value = ((value < 0) ? -value : value);
    int digits = 0;
    int powerOfTen = 10;
    // Counts the digits beyond the first and leaves c as the next power of ten. Example: 345 gives
    // digits 2 and c 1000, so the divisor starts at 100 and the digits 3, 4, 5 are drawn. A value
    // of 0 draws a single 0.
    for (int rest = value / 10; rest != 0; rest = value / powerOfTen) {
      digits++;
      powerOfTen *= 10;
    }
    int index = 0;
    int divisor = powerOfTen / 10;
    int leadingDigits = value / divisor;
    while (index <= digits) {
      // Digit d is cut from the sprite sheet at x = d×6 as a 5×5 cell.
      drawImageClipped(img, x + index * 6, 21, (leadingDigits % 10) * 6, 0, 5, 5);
      index++;
      divisor /= 10;
      leadingDigits = divisor != 0 ? value / divisor : 0;
    }
  }

    /**
     * Anchor 0 is treated by MIDP as TOP|LEFT.
     */
  private void drawText(String str, int x, int y) {
    g.drawString(str, x, y, 0);
  }

  private void drawString(String str, int x, int y) {
    g.drawString(str, x, y, 0);
  }

    /**
     * Draws black copies at the eight neighbouring offsets and then a white copy on top, which
     * leaves the current colour white.
     */
  private void drawOutlinedText(String str, int x, int y) {
    g.setColor(0x00000000);
    g.drawString(str, x - 1, y - 1, 0);
    g.drawString(str, x, y - 1, 0);
    g.drawString(str, x + 1, y - 1, 0);
    g.drawString(str, x - 1, y, 0);
    g.drawString(str, x + 1, y, 0);
    g.drawString(str, x - 1, y + 1, 0);
    g.drawString(str, x, y + 1, 0);
    g.drawString(str, x + 1, y + 1, 0);
    g.setColor(0x00FFFFFF);
    g.drawString(str, x, y, 0);
  }

  private void setClipRect(int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
  }

    /**
     * Returns the pixel width of text in the current font.
     */
  private int measureText(String text) {
    return g.getFont().stringWidth(text);
  }

    /**
     * flip picks the drawing: 0 draws plainly with anchor TOP|LEFT, 1 calls drawMirroredImage,
     * and 2 draws a vertical flip; any other value draws nothing.
     */
  private void drawImageWithMode(Image img, int x, int y, int flip) {
    if (img == null) {
      return;
    }

    if (flip == 0) {
      g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    } else if (flip == 1) {
      drawMirroredImage(g, img, x, y);
    } else if (flip == 2) {
      // vertical flip drawn one row at a time
      if (img != null) {
        int width = img.getWidth();
        int height = img.getHeight();
        for (int l = 0; l < height; l++) {
          g.setClip(x, y + l, width, 1);
          // Each screen row y+l shows image row height-1-l. Example: with height 10, row 0 shows
          // image row 9.
          g.drawImage(img, x, y - height + l * 2 + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
      }
    }
  }

    /**
     * Copies a width×height window of img starting at (srcX, srcY) to the screen point (x, y).
     */
  private void drawImageClipped(Image img, int x, int y, int srcX,
          int srcY, int width, int height) {
    // Narrows the width so the window ends one pixel before the right edge. Example: screenWidth
    // 240, x 236, width 6 gives width = 3.
    if (x + width >= this.screenWidth) {
      width = this.screenWidth - x - 1;
    }
    g.setClip(x, y, width, height);
    g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

    /*
     * Draws a scrolling side-view scene on a MIDP canvas and runs its timed special-attack sequences.
     * Objects carry world coordinates, and the drawing helpers subtract the camera offset (cameraX,
     * cameraY) and skip images that lie fully outside the screen. drawSequence is called once per frame
     * with a sequence code and uses sequenceFrame as that sequence's frame counter. It draws the frame,
     * damages monsters in range, and queues hit effects through addEffect. updateEffects must run each
     * frame to play those queued effects from effectFrameData and to free their slots. drawCircleWipe
     * runs a ring-shaped transition that hands over to a new banner sequence when it ends.
     */
    private void fillRectColor(int color, int x, int y, int w, int h) {
        g.setColor(color);
        // A width or height of 1 is drawn as a line from (x, y) to (x+w-1, y+h-1). For example,
        // w=1 and h=5 at (3, 2) draws from (3, 2) to (3, 6).
        if (w != 1 && h != 1) {
            g.fillRect(x, y, w, h);
        } else {
            g.drawLine(x, y, ((x + w) - 1), ((y + h) - 1));
        }
    }

    private void drawRectOutline(int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    private void drawImageAtCamera(Image img, int x, int y, int flip) {
        if (img == null) {
            return;
        }
        // There is no visibility check here, unlike drawImageIfVisible. The anchor is TOP|LEFT, and flip
        // values other than 0 and 1 draw nothing.
        if (flip == 0) {
            g.drawImage(img, (x - this.cameraX), (y - this.cameraY), Graphics.TOP | Graphics.LEFT);
        } else if (flip == 1) {
            drawMirroredImage(g, img, (x - this.cameraX), (y - this.cameraY));
        }
    }

    private void drawImageIfVisible(Image img, int x, int y, int flip) {
        if (img == null) {
            return;
        }
        // Culls against the camera rectangle. With cameraX=100 and screenWidth=240, an image 30 px
        // wide is drawn only if its x lies in 70..340.
        if (x <= this.cameraX + this.screenWidth && (x + img.getWidth()) >= this.cameraX && y <= this.cameraY + this.screenHeight && (y + img.getHeight()) >= this.cameraY) {
            if (flip == 0) {
                drawImageWithMode(img, (x - this.cameraX), (y - this.cameraY), 0);
            } else if (flip == 1) {
                drawImageWithMode(img, (x - this.cameraX), (y - this.cameraY), 1);
            }
        }
    }

    private void drawFrame(Image img, int x, int y, int srcX, int srcY, int srcWidth, int flip) {
        if (img == null) {
            return;
        }
        // The culling test uses the full image width even though one frame cell is drawn.
        if (x <= this.cameraX + this.screenWidth && (x + img.getWidth()) >= this.cameraX && y <= this.cameraY + this.screenHeight && (y + img.getHeight()) >= this.cameraY) {
            drawImageTiled(img, (x - this.cameraX), (y - this.cameraY), srcX, 0, 24, flip);
        }
    }

    private void setColor(int color) {
        g.setColor(color);
    }

    private static int abs(int value) {
        // Negating Integer.MIN_VALUE overflows back to itself, so that one input returns a
        // negative number.
        return value < 0 ? -value : value;
    }

    // Linear congruential generator; returns a value between min and max inclusive
    private int randomRange(int min, int max) {
        // Bits 16..30 of the new state give a value in 0..32767. It is reduced modulo the range
        // size, so randomRange(0, 3) with bits 12345 returns 12345 % 4 = 1. Spans wider than 32768
        // cannot reach their upper values.
        long r = this.randomSeed = ((randomSeed * 214013L) + 2531011L);
        if (min < max) {
            return (int) ((r >> 16) & 0x7FFF) % (max - min + 1) + min;
        } else {
            return (int) ((r >> 16) & 0x7FFF) % (min - max + 1) + max;
        }
    }

    private void updateEffects() {
        try {
            for (int i = 0; i < effectSlots.length; i++) {
                if (effectSlots[i] != null) {
                    // Each effectFrameData row is a list of triples {image index, x offset, y
                    // offset}, one per frame. An effect whose frame counter passes the last triple
                    // has its slot freed.
                    if (effectSlots[i].effectFrame >= effectFrameData[effectSlots[i].effectType].length / 3) {
                        effectSlots[i] = null;
                    } else {
                        // An image index of -1 is a blank frame. Nothing is drawn, but the counter
                        // still advances below.
                        if (effectFrameData[effectSlots[i].effectType][effectSlots[i].effectFrame * 3] != -1) {
                            if (effectSlots[i].effectType == 8) {
                                // draws the number stored in endX digit by digit
                                int digitX = effectSlots[i].startX;
                                int value = effectSlots[i].endX;
                                int dy = effectFrameData[8][(effectSlots[i].effectFrame * 3) + 2];
                                int placeValue = 1000;
                                for (int digit = 0; digit < 4; digit++) {
                                    // Draws the number right-aligned per digit from the thousands
                                    // place down, so 123 shows as 1, 2, 3 at digitX, digitX+7, digitX+14.
                                    // Leading zeros are skipped, and the placeValue == 1 test makes a value
                                    // of 0 still draw one "0".
                                    if (value > placeValue - 1 || (value == 0 && placeValue == 1)) {
                                        byte number = (byte) (value / placeValue);
                                        value %= placeValue;
                                        drawImageIfVisible(this.thirdDigitImages[number], digitX - this.thirdDigitImages[number].getWidth(), effectSlots[i].startY - dy, 0);
                                        digitX += 7;
                                    }
                                    placeValue /= 10;
                                }
                            } else {
                                Image effectImage = this.effectImages[effectFrameData[effectSlots[i].effectType][effectSlots[i].effectFrame * 3]];
                                int dx = effectFrameData[effectSlots[i].effectType][(effectSlots[i].effectFrame * 3) + 1];
                                int offsetY = effectFrameData[effectSlots[i].effectType][(effectSlots[i].effectFrame * 3) + 2];
                                // Type 0 draws a symmetric pair. The left copy ends dx pixels left
                                // of startX, and the mirrored copy starts dx pixels right of it.
                                if (effectSlots[i].effectType == 0) {
                                    drawImageIfVisible(effectImage, (effectSlots[i].startX - dx) - effectImage.getWidth(), (effectSlots[i].startY + offsetY) - effectImage.getHeight(), 0);
                                    drawImageIfVisible(effectImage, effectSlots[i].startX + dx, (effectSlots[i].startY + offsetY) - effectImage.getHeight(), 1);
                                } else if (effectSlots[i].effectType == 9 || effectSlots[i].effectType == 10) {
                                    // Types 9 and 10 draw at the stored coordinates with no camera
                                    // translation or culling.
                                    drawImageWithMode(effectImage, effectSlots[i].startX, effectSlots[i].startY, 0);
                                } else {
                                    // For other types endX is the flip flag: 0 places the image to
                                    // the left of the anchor, and any other value places it to the
                                    // right and passes endX on as the flip mode.
                                    int drawX = effectSlots[i].endX == 0 ? (effectSlots[i].startX - dx) - effectImage.getWidth() : effectSlots[i].startX + dx;
                                    drawImageIfVisible(effectImage, drawX, (effectSlots[i].startY + offsetY) - effectImage.getHeight(), effectSlots[i].endX);
                                }
                            }
                        }
                        effectSlots[i].effectFrame++;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean addEffect(int x, int y, int value, byte type) {
        // Takes the first free slot. When every slot is in use the effect is dropped and false is
        // returned.
        for (int i = 0; i < effectSlots.length; ++i) {
            if (effectSlots[i] == null) {
                effectSlots[i] = new Position();
                effectSlots[i].startX = x;
                effectSlots[i].startY = y;
                effectSlots[i].endX = value;
                effectSlots[i].effectType = type;
                effectSlots[i].effectFrame = 0;
                return true;
            }
        }

        return false;
    }

    private void drawSequence(byte sequenceCode) {
        try {
            // player.posX acts as the horizontal world coordinate and player.posY as the
            // vertical one throughout the sequence code.
            int x = this.player.posX;
            int y = this.player.posY;
            int sequenceLength = 0;
            // In these action states the player is snapped to the top of the platform under it.
            // Outside screen 30 the new height is written back, and outside modes 16 and 5 the
            // camera is also moved so the platform sits 263 px below the screen top.
            if (this.player.actionState == 3 || this.player.actionState == 4 || this.player.actionState == 5 || this.player.actionState == 12 || this.player.actionState == 6) {
                for (int p = 0; p < this.platforms.length; ++p) {
                    if (this.player.posX >= this.platforms[p][0] && this.player.posX < this.platforms[p][0] + this.platforms[p][2]) {
                        y = this.platforms[p][1];
                        if (this.screenId == 30) break;
                        this.player.posY = y;
                        if (this.stage == 16 || this.stage == 5) break;
                        this.cameraY = y - 248 - 15;
                        break;
                    }
                }
            }

            // Code 22 runs for 8 frames (sequenceLength). The other codes set their own length, and
            // reaching it triggers the clean-up at the end.
            if (sequenceCode == 22) {
                sequenceLength = 8;
                if (this.sequenceFrame > 0 && this.sequenceFrame < 8) {
                    // Tiles a column of 62 px images down to y, with the first tile pushed above
                    // the top. For y=200: top=14, rows=3, then rows=4 and top=-48, so tiles start
                    // at -48, 14, 76 and 138, and the last one ends at 200.
                    int top = y % 62;
                    int rows = y / 62;
                    if (top != 0) {
                        ++rows;
                        top -= 62;
                    }
                    for (int r = 0; r < rows; ++r) {
                        this.drawImageIfVisible(this.levelUpImages[4], x - 13, top + r * 62, 0);
                    }
                }
                if (this.sequenceFrame < 2 || this.sequenceFrame == 8) {
                    this.drawImageIfVisible(this.heroImages[0], x - 23, y - 35, this.player.facesLeft);
                } else if (this.sequenceFrame < 8) {
                    // On odd frames the portrait is raised by 4 px ((sequenceFrame%2)<<2), which
                    // gives a two-frame bob. The overlay cycles through levelUpImages 1..3,
                    // centred on x with its bottom on y.
                    this.drawImageIfVisible(this.levelUpImages[0], x - 16, y - 35 - (this.sequenceFrame % 2 << 2), this.player.facesLeft);
                    this.drawImageIfVisible(this.levelUpImages[this.sequenceFrame % 3 + 1], x - this.levelUpImages[this.sequenceFrame % 3 + 1].getWidth() / 2, y - this.levelUpImages[this.sequenceFrame % 3 + 1].getHeight(), 0);
                }
            } else if (sequenceCode == 23 || sequenceCode == 24 || sequenceCode == 26) {
                int lastIndex;
                int[][] tableData;
                // Codes 23/24 play fallingMagicTable for frames 2..20, and 26 plays alternatingMagicTable for
                // frames 2..12. The chosen table needs at least lastIndex-1 rows, each made of
                // {image, x, y} triples.
                if (sequenceCode == 23 || sequenceCode == 24) {
                    sequenceLength = 23;
                    lastIndex = 20;
                    tableData = this.fallingMagicTable;
                } else {
                    sequenceLength = 16;
                    lastIndex = 12;
                    tableData = this.alternatingMagicTable;
                }
                if (this.sequenceFrame >= 2 && this.sequenceFrame <= lastIndex) {
                    for (int m = 0; m < tableData[this.sequenceFrame - 2].length / 3; ++m) {
                        // Facing right (facesLeft 0), x offsets count from the camera's left edge.
                        // Otherwise they are mirrored from the right edge and the image is drawn
                        // flipped.
                        if (this.player.facesLeft == 0) {
                            this.drawImageIfVisible(this.skillImages[tableData[this.sequenceFrame - 2][m * 3 + 0]], this.cameraX + tableData[this.sequenceFrame - 2][m * 3 + 1], y + tableData[this.sequenceFrame - 2][m * 3 + 2] - this.skillImages[tableData[this.sequenceFrame - 2][m * 3 + 0]].getHeight(), 0);
                            continue;
                        }
                        this.drawImageIfVisible(this.skillImages[tableData[this.sequenceFrame - 2][m * 3 + 0]], this.cameraX + this.screenWidth - tableData[this.sequenceFrame - 2][m * 3 + 1] - this.skillImages[tableData[this.sequenceFrame - 2][m * 3 + 0]].getWidth(), y + tableData[this.sequenceFrame - 2][m * 3 + 2] - this.skillImages[tableData[this.sequenceFrame - 2][m * 3 + 0]].getHeight(), 1);
                    }
                }
                this.drawImageIfVisible(this.heroImages[25 + this.sequenceFrame % 2], x - this.heroImages[25 + this.sequenceFrame % 2].getWidth() / 2, y - this.heroImages[25 + this.sequenceFrame % 2].getHeight(), this.player.facesLeft);

                if (this.monsters != null) {
                    for (int m = 0; m < this.monsters.length; ++m) {
                        if (this.monsters[m] != null && this.monsters[m].actionState != -1) {
                            // Monsters above the line y-30 can be hit only during the first 10
                            // frames, and monsters at or below it can be hit on any frame. Each
                            // test has a 1-in-4 chance. The two height tests exclude each other,
                            // so a monster is tested once per frame. The random draw happens only
                            // after the earlier conditions pass, so the generator sequence depends
                            // on monster positions.
                            if (this.sequenceFrame < 10 && this.monsters[m].posY < y - 30 && this.randomRange(0, 3) == 0 && this.monsters[m].actionState != 2) {
                                this.monsters[m].actionState = 1;
                                this.monsters[m].actionFrame = 0;
                                // Each hit removes half of maxHitPoints, so a monster with hitPoints == maxHitPoints
                                // falls on its second hit. A surviving monster gets a type-7
                                // effect carrying its own facesRight value.
                                this.monsters[m].hitPoints -= this.monsters[m].maxHitPoints / 2;
                                if (this.monsters[m].hitPoints <= 0) {
                                    this.monsters[m].actionState = 2;
                                } else {
                                    addEffect(this.monsters[m].posX, this.monsters[m].posY - 10, this.monsters[m].facesRight, (byte) 7);
                                }
                            }
                            if (this.monsters[m].posY >= y - 30 && this.randomRange(0, 3) == 0 && this.monsters[m].actionState != 2) {
                                this.monsters[m].actionState = 1;
                                this.monsters[m].actionFrame = 0;
                                this.monsters[m].hitPoints -= this.monsters[m].maxHitPoints / 2;
                                if (this.monsters[m].hitPoints <= 0) {
                                    this.monsters[m].actionState = 2;
                                } else {
                                    addEffect(this.monsters[m].posX, this.monsters[m].posY - 10, this.monsters[m].facesRight, (byte) 7);
                                }
                            }
                        }
                    }
                }

            } else if (sequenceCode == 25) {
                sequenceLength = 16;
                // Offsets here count from the player's x rather than the camera. waveMagicTable needs
                // at least 10 rows for frames 2..11.
                int[][] curveTable = this.waveMagicTable;
                if (this.sequenceFrame >= 2 && this.sequenceFrame <= 11) {
                    for (int m = 0; m < curveTable[this.sequenceFrame - 2].length / 3; ++m) {
                        if (this.player.facesLeft == 0) {
                            this.drawImageIfVisible(this.skillImages[curveTable[this.sequenceFrame - 2][m * 3 + 0]], x + curveTable[this.sequenceFrame - 2][m * 3 + 1], y + curveTable[this.sequenceFrame - 2][m * 3 + 2] - this.skillImages[curveTable[this.sequenceFrame - 2][m * 3 + 0]].getHeight(), 0);
                            // Images with index 1 get a second copy 68 px further out, which
                            // doubles that part of the effect.
                            if (curveTable[this.sequenceFrame - 2][m * 3 + 0] == 1) {
                                this.drawImageIfVisible(this.skillImages[curveTable[this.sequenceFrame - 2][m * 3 + 0]], x + curveTable[this.sequenceFrame - 2][m * 3 + 1] + 68, y + curveTable[this.sequenceFrame - 2][m * 3 + 2] - this.skillImages[curveTable[this.sequenceFrame - 2][m * 3 + 0]].getHeight(), 0);
                            }
                            continue;
                        }
                        this.drawImageIfVisible(this.skillImages[curveTable[this.sequenceFrame - 2][m * 3 + 0]], x - curveTable[this.sequenceFrame - 2][m * 3 + 1] - this.skillImages[curveTable[this.sequenceFrame - 2][m * 3 + 0]].getWidth(), y + curveTable[this.sequenceFrame - 2][m * 3 + 2] - this.skillImages[curveTable[this.sequenceFrame - 2][m * 3 + 0]].getHeight(), 1);
                        if (curveTable[this.sequenceFrame - 2][m * 3 + 0] != 1) continue;
                        this.drawImageIfVisible(this.skillImages[curveTable[this.sequenceFrame - 2][m * 3 + 0]], x - curveTable[this.sequenceFrame - 2][m * 3 + 1] - 68 - this.skillImages[curveTable[this.sequenceFrame - 2][m * 3 + 0]].getWidth(), y + curveTable[this.sequenceFrame - 2][m * 3 + 2] - this.skillImages[curveTable[this.sequenceFrame - 2][m * 3 + 0]].getHeight(), 1);
                    }
                }
                this.drawImageIfVisible(this.heroImages[25 + this.sequenceFrame % 2], x - this.heroImages[25 + this.sequenceFrame % 2].getWidth() / 2, y - this.heroImages[25 + this.sequenceFrame % 2].getHeight(), this.player.facesLeft);
                if (this.monsters != null) {
                    for (int m = 0; m < this.monsters.length; ++m) {
                        // Only monsters on the side the player faces are hit: facesLeft 1 skips
                        // monsters right of the player, and facesLeft 0 skips those to the left. They
                        // must also be at or below y-30 and pass the 1-in-4 draw.
                        if (this.monsters[m] == null || this.monsters[m].actionState == -1 || this.monsters[m].posX > this.player.posX && this.player.facesLeft == 1 || this.monsters[m].posX < this.player.posX && this.player.facesLeft == 0 ||
                                this.monsters[m].posY < y - 30 || this.randomRange(0, 3) != 0 || this.monsters[m].actionState == 2) continue;
                        this.monsters[m].actionState = 1;
                        this.monsters[m].actionFrame = 0;
                        this.monsters[m].hitPoints -= this.monsters[m].maxHitPoints / 2;
                        if (this.monsters[m].hitPoints <= 0) {
                            this.monsters[m].actionState = 2;
                            continue;
                        }
                        addEffect(this.monsters[m].posX, this.monsters[m].posY - 10, this.monsters[m].facesRight, (byte) 7);
                    }
                }
            } else {
                if (this.screenId != 30) {
                    if (this.screenId == 27 || this.screenId == 28) {
                        sequenceLength = 27;
                        // The strike point moves 15 px per frame from 50 px left of the camera
                        // edge. At sequenceFrame 10 it is at cameraX+100.
                        int effectX = this.cameraX + this.sequenceFrame * 15 - 50;
                        int groundY = 0;
                        // Scans platforms from last to first, so when ranges overlap the later
                        // entry wins. Its height is cached in groundHeights[0] for frames where
                        // the point is over no platform.
                        for (int p = this.platforms.length - 1; p >= 0; --p) {
                            if (effectX >= this.platforms[p][0] && effectX < this.platforms[p][0] + this.platforms[p][2]) {
                                groundY = this.platforms[p][1];
                                this.groundHeights[0] = groundY;
                                break;
                            }
                        }
                        // Fallback order is this frame's platform, then the cached height, then
                        // the player's own height.
                        if (groundY == 0 && (groundY = this.groundHeights[0]) == 0) {
                            groundY = this.player.posY;
                        }
                        if (this.monsters != null) {
                            for (int m = 0; m < this.monsters.length; ++m) {
                                // The hit window is [effectX+30, effectX+50). It is 20 px wide and
                                // moves 15 px per frame, so a monster standing still is caught on
                                // one or two frames.
                                if (this.monsters[m] != null && this.monsters[m].actionState != -1 && this.monsters[m].posY >= groundY - 30 && this.monsters[m].posX >= effectX + 30 && this.monsters[m].posX < effectX + 50 && this.monsters[m].actionState != 2) {
                                    this.monsters[m].actionState = 7;
                                    this.monsters[m].actionFrame = 0;
                                    if (this.screenId == 27) {
                                        // Screen 27 deals a flat 35. Screen 28 deals half of maxHitPoints
                                        // to kinds below 18 and a tenth to the rest.
                                        this.monsters[m].hitPoints -= 35;
                                    } else if (this.monsters[m].enemyKind < 18) {
                                        this.monsters[m].hitPoints -= this.monsters[m].maxHitPoints / 2;
                                    } else {
                                        this.monsters[m].hitPoints -= this.monsters[m].maxHitPoints / 10;
                                    }
                                    if (this.monsters[m].facesRight == 1) {
                                        this.monsters[m].facesRight = 0;
                                    }
                                    // enemyFrameData rows are indexed kind*8 + actionState. The frame found
                                    // is used only for its height, so the effect appears above the
                                    // monster's current sprite.
                                    int animRow = (this.monsters[m].enemyKind << 3) + this.monsters[m].actionState;
                                    int animCol = this.monsters[m].actionFrame * 5;
                                    byte frame = this.enemyFrameData[animRow][animCol];
                                    addEffect(this.monsters[m].posX - 10, this.monsters[m].posY - this.monsterFrames[this.monsters[m].enemyKind][frame].getHeight(), 1, (byte) 7);
                                    if (this.monsters[m].hitPoints <= 0) {
                                        this.monsters[m].actionState = 2;
                                    }
                                }
                            }
                        }
                        if (this.player.facesLeft == 0) {
                            this.drawImageIfVisible(this.heroImages[this.sequenceFrame % 2], x - 22, y - this.heroImages[this.sequenceFrame % 2].getHeight(), this.player.facesLeft);
                        } else {
                            this.drawImageIfVisible(this.heroImages[this.sequenceFrame % 2], x + 22 - this.heroImages[this.sequenceFrame % 2].getWidth(), y - this.heroImages[this.sequenceFrame % 2].getHeight(), this.player.facesLeft);
                        }
                        this.drawImageIfVisible(this.skillImages[1], effectX, groundY - this.skillImages[1].getHeight(), 0);
                        this.drawImageIfVisible(this.skillImages[0], effectX - 7, groundY - this.skillImages[0].getHeight() + 3, 0);
                    } else if (this.screenId == 29) {
                        sequenceLength = 62;
                        // Eighteen columns are laid out 15 px apart, going left from a lead point
                        // that moves 8 px per frame. groundHeights needs at least 18 entries, one
                        // cached height per column.
                        int effectX = this.cameraX + (this.sequenceFrame << 3) - 45;
                        int groundY = 0;
                        for (int m = 0; m < 18; ++m) {
                            for (int p = this.platforms.length - 1; p >= 0; --p) {
                                if (effectX >= this.platforms[p][0] && effectX < this.platforms[p][0] + this.platforms[p][2]) {
                                    groundY = this.platforms[p][1];
                                    this.groundHeights[m] = groundY;
                                    break;
                                }
                            }
                            if (groundY == 0 && (groundY = this.groundHeights[m]) == 0) {
                                groundY = this.player.posY;
                            }
                            // Alternate columns are raised 10 px, and the pattern swaps each frame
                            // because sequenceFrame is part of the parity.
                            groundY -= (m + this.sequenceFrame) % 2 * 10;
                            // Only the lead column (m == 0) deals damage, through an 8 px window.
                            // It removes 60% of maxHitPoints from kinds below 18 and 20% from the rest.
                            if (this.monsters != null && m == 0) {
                                for (int target = 0; target < this.monsters.length; ++target) {
                                    if (this.monsters[target] != null && this.monsters[target].actionState != -1 && this.monsters[target].posY >= groundY - 30 && this.monsters[target].posX >= effectX + 30 && this.monsters[target].posX < effectX + 38 && this.monsters[target].actionState != 2) {
                                        this.monsters[target].actionState = 7;
                                        this.monsters[target].actionFrame = 0;
                                        if (this.monsters[target].enemyKind < 18) {
                                            this.monsters[target].hitPoints -= this.monsters[target].maxHitPoints * 6 / 10;
                                        } else {
                                            this.monsters[target].hitPoints -= (this.monsters[target].maxHitPoints << 1) / 10;
                                        }
                                        if (this.monsters[target].facesRight == 1) {
                                            this.monsters[target].facesRight = 0;
                                        }
                                        int animRow = (this.monsters[target].enemyKind << 3) + this.monsters[target].actionState;
                                        int animCol = this.monsters[target].actionFrame * 5;
                                        byte frame = this.enemyFrameData[animRow][animCol];
                                        addEffect(this.monsters[target].posX - 10, this.monsters[target].posY - this.monsterFrames[this.monsters[target].enemyKind][frame].getHeight(), 1, (byte) 7);
                                        if (this.monsters[target].hitPoints <= 0) {
                                            this.monsters[target].actionState = 2;
                                        }
                                    }
                                }
                            }
                            this.drawImageIfVisible(this.skillImages[1 + (m + this.sequenceFrame) % 2], effectX, groundY - this.skillImages[1 + (m + this.sequenceFrame) % 2].getHeight(), 0);
                            this.drawImageIfVisible(this.skillImages[0], effectX - 4, groundY - this.skillImages[0].getHeight() - 5, 0);
                            effectX -= 15;
                        }
                        if (this.player.facesLeft == 0) {
                            this.drawImageIfVisible(this.heroImages[this.sequenceFrame % 2], x - 22, y - this.heroImages[this.sequenceFrame % 2].getHeight(), this.player.facesLeft);
                        } else {
                            this.drawImageIfVisible(this.heroImages[this.sequenceFrame % 2], x + 22 - this.heroImages[this.sequenceFrame % 2].getWidth(), y - this.heroImages[this.sequenceFrame % 2].getHeight(), this.player.facesLeft);
                        }
                    }
                } else {
                    sequenceLength = 90;
                    // On the first frame every active monster is set to state 1 with a hit effect,
                    // but no hits are taken off here.
                    if (this.sequenceFrame == 0 && this.monsters != null) {
                        for (int m = 0; m < this.monsters.length; ++m) {
                            if (this.monsters[m] == null || this.monsters[m].actionState == -1) continue;
                            this.monsters[m].actionState = 1;
                            this.monsters[m].actionFrame = 0;
                            int animRow = (this.monsters[m].enemyKind << 3) + this.monsters[m].actionState;
                            int animCol = this.monsters[m].actionFrame * 5;
                            byte frame = this.enemyFrameData[animRow][animCol];
                            addEffect(this.monsters[m].posX - 10, this.monsters[m].posY - this.monsterFrames[this.monsters[m].enemyKind][frame].getHeight(), 1, (byte) 7);
                        }
                    }
                    // The effect sweeps right at 3 px per frame for 90 frames.
                    int effectX = this.cameraX + this.sequenceFrame * 3;
                    int groundY = 0;
                    for (int p = this.platforms.length - 1; p >= 0; --p) {
                        if (effectX >= this.platforms[p][0] && effectX < this.platforms[p][0] + this.platforms[p][2]) {
                            groundY = this.platforms[p][1];
                            this.groundHeights[0] = groundY;
                            break;
                        }
                    }
                    if (groundY == 0 && (groundY = this.groundHeights[0]) == 0) {
                        groundY = this.player.posY;
                    }
                    this.drawImageIfVisible(this.skillImages[this.sequenceFrame % 3], effectX - this.skillImages[this.sequenceFrame % 3].getWidth() + 12, groundY - this.skillImages[this.sequenceFrame % 3].getHeight(), 1);
                    byte spark;
                    // Four sparks each show frames 0..4 of a 10-frame cycle, each one frame behind
                    // the last. At sequenceFrame 12, spark counters 2, 1 and 0 draw
                    // skillImages[5], [4] and [3], and the fourth spark is at -1 and draws
                    // nothing.
                    if ((spark = (byte) (this.sequenceFrame % 10)) >= 0 && spark < 5) {
                        this.drawImageIfVisible(this.skillImages[spark + 3], effectX + 12 + 2, groundY - 53 - this.skillImages[spark + 3].getHeight(), 0);
                    }
                    if ((spark = (byte) (spark - 1)) >= 0 && spark < 5) {
                        this.drawImageIfVisible(this.skillImages[spark + 3], effectX + 12 + 2 + 17, groundY - 63 - this.skillImages[spark + 3].getHeight(), 0);
                    }
                    if ((spark = (byte) (spark - 1)) >= 0 && spark < 5) {
                        this.drawImageIfVisible(this.skillImages[spark + 3], effectX + 12 + 2 + 34, groundY - 58 - this.skillImages[spark + 3].getHeight(), 0);
                    }
                    if ((spark = (byte) (spark - 1)) >= 0 && spark < 5) {
                        this.drawImageIfVisible(this.skillImages[spark + 3], effectX + 12 + 2 + 51, groundY - 61 - this.skillImages[spark + 3].getHeight(), 0);
                    }
                }

            }

            // The last frame is not drawn past. The sequence restores state here and returns
            // without incrementing sequenceFrame.
            if (this.sequenceFrame >= sequenceLength) {
                // Code 22 raises player.level, moves sequenceFrame to savedSequenceFrame and screenId to
                // screenBeforeLevelUp, and restores player.hitPoints and player.magicPoints from maxHitPoints and maxMagicPoints. Its
                // portraits are released.
                if (sequenceCode == 22) {
                    ++this.player.level;
                    this.sequenceFrame = this.savedSequenceFrame;
                    this.screenId = this.screenBeforeLevelUp;
                    this.player.hitPoints = this.player.maxHitPoints;
                    this.player.magicPoints = this.player.maxMagicPoints;
                    this.levelUpImages = null;
                } else {
                    // Other sequences release their button images and switch to returnScreen.
                    this.skillImages = null;
                    this.screenId = this.returnScreen;
                }
                // Unless the code is 30, the player's height, pause state and action timers are
                // reset, with actionDuration set to 2.
                if (sequenceCode != 30) {
                    this.player.posY = y;
                    this.player.actionState = 0;
                    this.actionAnimation = 0;
                    this.actionDuration = 2;
                    this.player.actionFrame = 0;
                    this.levelUpActive = false;
                }

                // Clears the ground-height cache so the next sequence does not inherit heights
                // from this one.
                for (int i = 0; i < this.groundHeights.length; ++i) {
                    this.groundHeights[i] = 0;
                }
                return;
            }
            ++this.sequenceFrame;
        } catch (Exception ignored) {
            // An exception skips this frame's counter increment, so the same frame is tried again
            // on the next call.
            return;
        }
    }

    // Closing circle transition drawn from precomputed sine/cosine tables
    private void drawCircleWipe(int centerX, int centerY, int radius) {
        int halfWidth;
        int row;
        int segment;
        // Runs only while wipeCountdown is in 0..15. The radius argument is replaced by a value from
        // wipeCountdown.
        if (this.wipeCountdown >= 0 && this.wipeCountdown <= 15) {
            if (this.sineTable == null) {
                this.sineTable = loadIntArray("sin");
            }
            if (this.cosineTable == null) {
                this.cosineTable = loadIntArray("cos");
            }
            // wipeCountdown is decremented before use, so radius = 180 - 12*wipeCountdown grows across calls.
            // wipeCountdown 15 gives radius 12, and wipeCountdown 0 becomes -1 and gives 192.
            --this.wipeCountdown;
            radius = 180 - 12 * this.wipeCountdown;
            this.g.setColor(0);
            // These eight fills blacken everything outside the square of side 2*radius around the
            // centre. The scanlines below then cut the corners of that square down to a circle.
            this.g.fillRect(0, 0, centerX - radius, centerY - radius);
            this.g.fillRect(centerX - radius, 0, radius << 1, centerY - radius);
            this.g.fillRect(centerX + radius, 0, this.screenWidth - (centerX + radius), centerY - radius);
            this.g.fillRect(0, centerY - radius, centerX - radius, radius << 1);
            this.g.fillRect(centerX + radius, centerY - radius, this.screenWidth - (centerX + radius), radius << 1);
            this.g.fillRect(0, centerY + radius, centerX - radius, this.screenHeight - (centerY + radius));
            this.g.fillRect(centerX - radius, centerY + radius, radius << 1, this.screenHeight - (centerY + radius));
            this.g.fillRect(centerX + radius, centerY + radius, this.screenWidth - (centerX + radius), this.screenHeight - (centerY + radius));
            // Walks the lower half row by row from the bottom of the square up to just below the
            // centre. Each row is mirrored to the upper half through 2*centerY - row.
            row = centerY + radius;
            while (true) {
                if (row <= centerY) {
                    return;
                }
                segment = 0;
                while (true) {
                    if (segment >= 45) {
                        break;
                    }
                    // Finds the table segment whose two scaled sine heights bracket this row. The
                    // tables need at least 46 entries, since segment+1 reaches 45.
                    if (centerY + this.sineTable[segment] * radius / 100000 <= row && centerY + this.sineTable[segment + 1] * radius / 100000 > row) {
                        halfWidth = this.cosineTable[segment] * radius / 100000;
                        // Rounds the scaled cosine away from zero on the tenths digit. For
                        // example, cos*radius = 4567890 gives 45 with tenths digit 6, so halfWidth becomes
                        // 46.
                        if (this.cosineTable[segment] * radius % 100000 / 10000 <= 9 && this.cosineTable[segment] * radius % 100000 / 10000 >= 5) {
                            ++halfWidth;
                        } else if (this.cosineTable[segment] * radius % 100000 / 10000 >= -9 && this.cosineTable[segment] * radius % 100000 / 10000 <= -5) {
                            --halfWidth;
                        }
                        // Draws black from the square's edge in to the circle's edge on both sides
                        // of this row and of its mirror row.
                        this.g.drawLine(centerX - radius, row, centerX - halfWidth, row);
                        this.g.drawLine(centerX + halfWidth, row, centerX + radius, row);
                        this.g.drawLine(centerX - radius, (centerY << 1) - row, centerX - halfWidth, (centerY << 1) - row);
                        this.g.drawLine(centerX + halfWidth, (centerY << 1) - row, centerX + radius, (centerY << 1) - row);
                        break;
                    }
                    // A row that matches no segment by the last index is filled across the whole
                    // square.
                    if (segment == 44) {
                        this.g.drawLine(centerX - radius, row, centerX + radius, row);
                        this.g.drawLine(centerX - radius, (centerY << 1) - row, centerX + radius, (centerY << 1) - row);
                    }
                    ++segment;
                }
                --row;
            }
        }
        // Reached on the first call after wipeCountdown drops below 0. The tables are released, and a
        // banner state of 0 moves to 1 with its frame counter restarted.
        this.sineTable = null;
        this.cosineTable = null;
        if (this.bannerState == 0) {
            this.bannerState = 1;
            this.sequenceFrame = 0;
        }
    }

    private void drawMirroredImage(Graphics g, Image srcImage, int x, int y) {
        if (srcImage == null) {
            return;
        }
        try {
            int w = srcImage.getWidth();
            int h = srcImage.getHeight();
            // Makes a horizontal mirror with one 1-px clip column per source column. At screen
            // column x+i the image sits at x-w+2i+1, so source column w-1-i shows. For w=3 and i=0
            // that is column 2.
            for (int i = 0; i < w; ++i) {
                g.setClip(x + i, y, 1, h);
                g.drawImage(srcImage, x - w + i * 2 + 1, y, Graphics.TOP | Graphics.LEFT);
            }
            // The clip is reset to the full screen, which discards any clip the caller had set.
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        } catch (Exception ignored) {
        }
    }

    private void loadOpeningImages() {
        try {
            // Loads "bg", then "0".."4" as count images, then "5".."7" as the second effect
            // frames. An exception stops loading and leaves the later entries null.
            this.logoBackground = loadLogo("bg");
            this.logoImages = new Image[5];
            for (int i = 0; i < this.logoImages.length; ++i) {
                this.logoImages[i] = loadLogo(i + "");
            }
            this.logoCycleImages = new Image[3];
            for (int i = 0; i < this.logoCycleImages.length; ++i) {
                this.logoCycleImages[i] = loadLogo((i + 5) + "");
            }
        } catch (Exception ignored) {
        }
    }

    /*
     * Loads logo images and drives one MIDI background player; createMusicPlayer must run first, since
     * both music methods return quietly while musicPlayer is null.
     */
    /**
     * The name "00" becomes "/logo/00.png"; any failure yields null, which callers must check.
     */
	private static Image loadLogo(String name) {
		try {
			return Image.createImage(new StringBuffer("/logo/").append(name).append(".png").toString());
		} catch (Exception e) {
			return null;
		}

	}

    // 1 restarts the music from a stopped state; any other value stops it
	private synchronized void setMusicState(int command) {
		if (command == 1) {
			try {
				// Stopping first makes each start begin from a halted player.
				stopMusic();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				VolumeControl vc = null;
				if (musicPlayer != null) {
					// MMAPI controls are fetched from a realized player, so realize and prefetch
					// come before asking for VolumeControl.
					musicPlayer.realize();
					musicPlayer.prefetch();
					vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
				} else
					return;
				// Level uses the 0–100 scale, and a loop count of 1 plays the tune once.
				vc.setLevel(75);
				musicPlayer.setLoopCount(1);
				musicPlayer.start();
			} catch (MediaException me) {
				return;
			}
		} else {
			stopMusic();
		}
	}

	private void stopMusic() {
		try {
			if (musicPlayer == null) {
				return;
			}

			musicPlayer.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void createMusicPlayer() {
		try {

			// Only the first call creates the player; a failed creation leaves it null.
			if (musicPlayer != null) {
				return;
			}

			musicPlayer = Manager.createPlayer(
					getClass().getResourceAsStream("/g.mid"), "audio/midi");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadLogoImages() {

		softKeyImages = new Image[2];
		// If a load fails, that entry and any later one stay null.
		try {
			softKeyImages[0] = Image.createImage("/logo/00.png");
			softKeyImages[1] = Image.createImage("/logo/01.png");
		} catch (IOException e) {
		}
		effectIndex = 0;
	}

    /**
     * Draws the live world of the current stage into the back buffer: the backdrop and tile layer,
     * the monsters, the shots and falling objects, the items lying in the stage, then the hero. It
     * runs no game logic and draws no HUD, so menus, dialogs and the pause screen can use it as
     * their backdrop; drawing an item resets the clip to the whole screen.
     */
    private void renderFrame() {
        drawBackground();
        // Monsters: the frame row is (kind << 3) + state, placed as collidesWithEntity places it.
        for (int i = 0; monsters != null && i < monsters.length; i++) {
            try {
                if (monsters[i] != null && monsters[i].actionState != -1) {
                    byte[] row = enemyFrameData[(monsters[i].enemyKind << 3) + monsters[i].actionState];
                    int f = monsters[i].actionFrame < row.length / 5 ? monsters[i].actionFrame * 5 : (row.length / 5 - 1) * 5;
                    if (row[f] != -1) {
                        Image img = monsterFrames[monsters[i].enemyKind][row[f]];
                        int x = monsters[i].facesRight == 0 ? monsters[i].posX - row[f + 1] : monsters[i].posX - (img.getWidth() - row[f + 1]);
                        drawImageIfVisible(img, x, monsters[i].posY - img.getHeight() + row[f + 2], monsters[i].facesRight);
                    }
                }
            } catch (Exception e) {
            }
        }
        // Shots and falling objects, from the image row of their type.
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i] != null && projectileFrames[projectiles[i].kind] != null) {
                drawImageIfVisible(projectileFrames[projectiles[i].kind][projectiles[i].frame % projectiles[i].animationLength], projectiles[i].posX, projectiles[i].posY, 0);
            }
        }
        // Items lying in the stage, from the item sheets the shop also draws.
        if (stageItems != null && itemPackImages[25] == null) {
            loadImages(itemPackImages, 25, "item", 25, 25);
        }
        for (int i = 0; stageItems != null && i < stageItems.length; i++) {
            if (stageItems[i] != null) {
                drawFrame(itemPackImages[25], stageItems[i][0], stageItems[i][1] - 22, stageItems[i][2] * 25, 0, 24, 0);
            }
        }
        drawPlayer();
    }

    /** One tick of play on screens 8, 12 and 22 to 30: the game logic first, then the drawing. */
    private void updateAndRender() {
        updateFrame();
        // The flight stage (15) has no ground to stand on: the hero stays at the height he steers to.
        if ((screenId == 8 || screenId == 12 || screenId == 30) && stage != 15) {
            updateFalling();
        }
        for (int i = 0; monsters != null && i < monsters.length; i++) {
            if (monsters[i] != null) {
                updateEnemy(i);
            }
        }
        updateSprites();
        collectItems();
        // The boosts of items 28 and 29 last 1800 ticks of play.
        if (comboCharmTimer > 0) {
            comboCharmTimer--;
        }
        if (rageCharmTimer > 0) {
            rageCharmTimer--;
        }
        // The mini-game (stage 7): bonusMeter rises each tick and up lowers it (handleKeys); the gauge
        // shows 8 below 80 and one less for each further 5. At 0 the hero dies as in a fall; the
        // clock running down with the gauge above 0 wins.
        if (stage == 7 && screenId == 8 && bannerState == -1) {
            bonusMeter++;
            bonusLevel = bonusMeter < 80 ? 8 : Math.max(0, 7 - (bonusMeter - 80) / 5);
            if (bonusLevel == 0) {
                player.hitPoints = -1;
                player.actionState = 6;
                bonusMeter = 70;
            } else if (--bonusTimer <= 0) {
                canContinue = true;
                screenId = 10;
                loadImages(endImages, 0, "end", 0, 0);
            }
        }
        renderFrame();
        // Each drawn monster moves on one frame, up to the end of its row, where updateEnemy ends
        // the animation.
        for (int i = 0; monsters != null && i < monsters.length; i++) {
            if (monsters[i] != null && monsters[i].actionState != -1 && monsters[i].actionFrame < enemyFrameData[(monsters[i].enemyKind << 3) + monsters[i].actionState].length / 5) {
                monsters[i].actionFrame++;
            }
        }
        drawStageOverlay();
        if (screenId >= 22 && screenId <= 30) {
            drawSequence(screenId);
        }
        updateEffects();
        drawHud();
        // The stage opens with the circle wipe round the hero, then its banner, a plain band that
        // stands in for art the code does not have; the hero is under the player's control once
        // the banner state is back at -1.
        drawCircleWipe(player.posX - cameraX, player.posY - cameraY, 1);
        if (bannerState == 1) {
            fillRectColor(0, 0, screenHeight / 2 - 15, screenWidth, 30);
            if (++sequenceFrame >= 15) {
                bannerState = -1;
            }
        }
    }

    /**
     * Moves each live shot or falling object by its speeds ({damage, lifetime, x speed, y speed,
     * frames} from its projectileStats row), hurts the hero on contact and frees it when its
     * lifetime ends or it leaves the map.
     */
    private void updateSprites() {
        for (int i = 0; i < projectiles.length; i++) {
            Sprite s = projectiles[i];
            if (s == null) {
                continue;
            }
            s.posX += s.facing == 0 ? -s.speedX : s.speedX;
            s.posY += s.speedY;
            s.frame++;
            if (--s.lifetime <= 0 || s.posX < 0 || s.posX > levelWidth || s.posY > mapHeight) {
                projectiles[i] = null;
                continue;
            }
            if (s.attackPower <= 0 || invincibleTime > 0 || projectileFrames[s.kind] == null) {
                continue;
            }
            Image img = projectileFrames[s.kind][0];
            Image hero = heroImages[playerFrameData[actionAnimation][0]];
            if (s.posX <= player.posX + hero.getWidth() / 2 && s.posX + img.getWidth() >= player.posX - hero.getWidth() / 2
                    && s.posY <= player.posY && s.posY + img.getHeight() >= player.posY - hero.getHeight()) {
                projectiles[i] = null;
                // As with a monster's hit, a shield charge or states 8 to 10 absorb it.
                if (shieldCount > 0 || player.actionState == 8 || player.actionState == 9 || player.actionState == 10) {
                    shieldCount--;
                    continue;
                }
                player.hitPoints -= s.attackPower - player.constitution / 10;
                player.rage += 14;
                if (player.rage > 100) {
                    player.rage = 100;
                }
                if (player.actionState != 3 && player.actionState != 4 && player.actionState != 5) {
                    player.actionState = 1;
                    player.actionFrame = 0;
                    setAnimation(1);
                } else {
                    player.actionState = 9;
                    actionAnimation = 15;
                    actionDuration = 15;
                    player.actionFrame = 0;
                }
            }
        }
    }

    /**
     * Picks up the items the hero walks over. Type 10 is a random item weighted by the
     * constructor's table; the other types are the item number itself. The story item of stage 4
     * moves the story from step 19 to 20.
     */
    private void collectItems() {
        for (int i = 0; stageItems != null && i < stageItems.length; i++) {
            if (stageItems[i] != null && abs(player.posX - stageItems[i][0]) < 20 && abs(player.posY - stageItems[i][1]) < 30) {
                int item = stageItems[i][2] == 10 ? pickWeightedIndex((byte) 0) : stageItems[i][2];
                if (player.itemCounts[item] < 99) {
                    player.itemCounts[item]++;
                }
                if (stage == 4 && player.storyStep == 19) {
                    player.storyStep = 20;
                }
                stageItems[i] = null;
            }
        }
    }

    /**
     * Draws the w-wide window of img that starts at (srcX, srcY) at screen position (x, y), unflipped
     * (drawFrame is only called with flip 0). The full-screen clip is restored after.
     */
    private void drawImageTiled(Image img, int x, int y, int srcX, int srcY, int w, int flip) {
        g.setClip(x, y, w, img.getHeight() - srcY);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
