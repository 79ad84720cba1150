/*
 * Declares the state of a MIDP Canvas that also implements Runnable, as fields only. Instance
 * arrays given a size here are allocated when an object is constructed, and their elements start
 * as null, zero or false. Fields with no initializer, including every static table, stay null or
 * zero until code assigns them. Static fields belong to the class, so every GameCanvas object
 * shares one copy.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Being final, the class cannot be subclassed. Extending Canvas makes it an lcdui displayable, and
 * implementing Runnable lets an instance be handed to a Thread.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private GGame game;
    /**
     * Holds a Thread and is null until assigned. The class being Runnable means a thread can be
     * built around this object.
     */
    private Thread thread;
    private Graphics g;
    private Font font;
    private int level;
    /**
     * Both margins are bytes, so they must stay within -128..127. The hex literal 0x19 on the next
     * line is 25.
     */
    private byte backMargin = 5;
    private byte bottomMargin = 0x19;

    private int timer;
    private long lastTime;

    private int screenWidth;
    private int screenHeight;
    private int levelWidth;
    private int mapHeight;
    private int cameraX;
    private int cameraY;
    private int bounceOffset;
    private int cursor;
    private byte direction;
    private byte phase2;
    private byte flashPhase;

    private byte cardCount;
    /**
     * Has 100 slots, all null at construction, so each slot must be filled before use.
     */
    private Sprite[] sprites = new Sprite[100];
    /**
     * Created at construction. The 76 Bullet slots on the next line, by contrast, start null.
     */
    private GameState player = new GameState();
    private Bullet[] monsters = new Bullet[76];
    /**
     * These int[][] tables are never allocated here. Indexing one before it is assigned throws
     * NullPointerException.
     */
    private int[][] platforms;
    private int[][] collisionMap2;
    private int[][] collisionMap;
    private int[][] bridges;
    private int[][] layerMap;
    private int[][] attributeMap;
    private Image[] dialogImages = new Image[50];
    private Image[] backgroundImages = new Image[60];
    private Image[] boardImages;
    private Image[] iconImages = new Image[40];
    private Image[] effectImages = new Image[26];
    /**
     * Only the outer array of 23 rows is allocated, so each row is null until a row array is
     * assigned. The rows may differ in length.
     */
    private Image[][] animationFrames = new Image[23][];
    private Image[] buttonImages = new Image[6];
    private Image[][] backgroundFrames = new Image[8][];
    private Image[] loadingImages;
    private Image[] buttonImages2;
    private Image[] portraitImages;
    private Image[] itemImages = new Image[17];

    private Image[] arrowImages = new Image[4];
    private Image[] extraImages = new Image[31];
    private Image[] itemImages2 = new Image[100];
    private Image[] bubbleImages = new Image[16];
    private Image[] endImages = new Image[1];
    private Image[] popupImages = new Image[50];

    /**
     * Seeded from the system clock at construction, so objects created at different milliseconds
     * start with different values.
     */
    private long randomSeed = System.currentTimeMillis();
    private byte screenId;
    private byte nextPhase;
    private byte phase;
    private int animMode;
    private int keyCode;
    private byte keyState;
    private int ammo;
    private int killCount = 0;
    private int animFrame = 0;
    private int[] comboCounts = new int[5];

    private int coinCount;
    private boolean animating;

    private boolean facingLeft;
    private int bonusTimer2;
    private int[] inventory = new int[4];
    /**
     * A rectangular 4 by 4 block in which all 16 entries start at zero.
     */
    private byte[][] gridFlags = new byte[4][4];
    /**
     * Holds 0x14, which is 20 bytes, all zero at start.
     */
    private byte[] keyHistory = new byte[0x14];
    /**
     * Starts at -1, a value no array index can take, so it can mark that no slot is chosen.
     */
    private byte activeSlot = -1;
    private byte mode = 0;
    private int actionPhase = 0;
    private int actionDuration = 0;
    private byte subState = 0;
    private byte difficulty;
    private int elapsedTicks;

    private int pageIndex = 0;
    private int comboTimer = 0;
    private int delay = 0;
    private int cooldown = 0;
    private int animFrame2 = 0;
    private boolean dialogOpen;
    private int bonusTimer = 0;
    private int bonusLevel = 0;
    private int bonusY = 0;

    private boolean canContinue = true;
    private byte dialogId;
    private byte[] dropItems = new byte[6];

    private int cursorCol;
    private int effectOffset = 0;

    private int dialogStep;
    /**
     * Holds 0x3a, which is 58 bytes, zero-filled when the object is built.
     */
    private byte[] saveBuffer = new byte[0x3a];
    private byte[] optionFlags = new byte[10];

    private Image backBuffer;
    private MusicPlayer soundPlayer;
    private int introPhase;
    private Image[] attackImages = new Image[10];
    private Image[] charImagesLeft = new Image[10];
    private Image[] charImagesRight = new Image[10];
    private Image[] attriIconImages = new Image[10];
    private Image[] cursorImages = new Image[3];
    /**
     * Three of these booleans are set explicitly, two of them to true. dropReady has no
     * initializer, so it defaults to false.
     */
    private boolean exitRequested = false;
    private boolean linkOpened = true;
    private boolean dropReady;
    private boolean needsRedraw = false;
    private boolean autoFire = true;

    private int[][] stageTable;
    private int[][] enemyTable;
    private int[] scoreTable;
    /**
     * Static, so this table and the other static fields keep their values across every GameCanvas
     * object. They are null until assigned.
     */
    private static int[] costTable;
    private byte[][] levelFlags;
    private String[] messages;
    private static int[][] spawnTable;
    private byte menuIndex;
    private byte menuCount;
    private byte menuOffset;
    private int bonusRange;
    private int bridgeCount;
    private byte fireState;
    private int cameraZoom;
    private int blinkTimer;
    private int shakeTimer;
    private byte blinkPhase;
    private boolean hasSave;
    private String[] menuLines;
    private String[][] dialogLines;
    private byte bossPhase;
    private byte buyResult;
    private byte pageOffset;
    private byte zoneIndex;
    private byte pageState;
    private byte battleState;
    private byte eventState;
    private byte selectIndex;
    private static String[] itemNames;
    private static String[][] itemDescriptions;
    private static int[] damageValues;
    private static int[] boardOffsets;
    private static int[] itemPrices;
    private static int[] itemRewards;
    private static String[] stageNames;
    private byte helpPage;
    private static int[] dialogLengths;
    private String[] helpLines;
    private int loadStep;
    private static int[] countTable;
    private static int[] levelTimes;
    private int[] hitBoxes;
    private int hitCount;
    private byte attackState;
    private byte defenseState;
    private byte shopState;
    private byte rankState;
    private byte resultState;
    private byte[][] mapFlags;
    private byte[][] itemFlags;
    private byte[][] skillFlags;
    private byte[][] shopFlags;
    private byte[][] stageFlags;
    private int[][] cellTable;
    private int[][] defaultMap;
    private int[][] pathTable;
    private int[][] waveTable;

    /**
     * Further static tables, shared by all instances and null until set. The 2D ones need both an
     * outer and an inner array before any element can be read.
     */
    private static int[][] damageTable;
    private static byte[][] enemyMask;
    private static int[][] actionTables;
    private static int[][] effectCurves;
    private static int scrollOffset;
    private static byte[][] bossMask;
    private static int[] frameCounts;
    private static String[][] itemNotes;
    private String[][] altDialogLines;
    private int[][] placementTable;
    private int[][] rewardCells;
    private static int[][] lookupTable;
    private static Entry[] entries;
    private int[] lineOffsets;
    private static int[][] rewardTables;
    private static int[][] moveTables;
    private static int[][] attackTables;
    private int[] columnOffsets;
    private int[] rowOffsets;
    private Image backgroundImage;
    private Image[] countImages;
    private Image[] effectFramesB;
    private int baseWidth;
    private int baseHeight;
    private int cameraMaxX;
    private int cameraMaxY;
    private int frameIndexB;
    private int cursorIndex;
    /**
     * Typed as the javax.microedition.media Player interface, separate from the MusicPlayer field
     * soundPlayer.
     */
    private Player musicPlayer;
    private Image[] controlImages;
    private int effectIndex;


}
