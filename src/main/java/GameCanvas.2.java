/*
 * Runs a full-screen MIDP canvas that draws each frame into an off-screen image and drives itself
 * from its own thread. The constructor builds the fixed lookup tables and strings, sizes the back
 * buffer to the full-screen size, restores saved progress through loadGame, applies first-run
 * defaults, loads the first images and starts the thread as its last step. run repaints in a loop
 * whose delay depends on healthPoints and screenId, and releases every resource and destroys the
 * MIDlet when the loop ends. hideNotify stops or releases audio, and from screen 8 it draws one
 * frame and switches screenId to 9.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas (MIDP2).
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ===== Fields =====
    private GGame game;
    /**
     * Worker created once by startThread; its run method is the canvas loop, and its repaint calls
     * lead into the Canvas paint cycle.
     */
    private Thread thread;
    /**
     * Drawing context of backBuffer, taken once in the constructor, so everything drawn through it
     * lands off-screen.
     */
    private Graphics graphics;
    private int level;
    private int timer;

    /**
     * Canvas size read after full-screen mode is switched on, and used to size backBuffer.
     */
    private int screenWidth;
    private int screenHeight;
    private byte phase2;
    /**
     * Logged after loadGame; if it is zero there, the constructor applies first-run values for
     * healthPoints, level and mode.
     */
    private byte flashPhase;

    /**
     * Fixed-capacity pools: their lengths are set here and never grow, so any index must stay
     * below 100 for sprites and 76 for monsters.
     */
    private Sprite[] sprites = new Sprite[100];
    private GameState player = new GameState();
    private Bullet[] monsters = new Bullet[76];
    private int[][] platforms;
    private int[][] collisionMap;
    private int[][] bridges;
    private int[][] layerMap;
    private int[][] attributeMap;
    /**
     * Image caches with fixed slot counts; a slot stays null until an image is loaded into it, and
     * run nulls the references when the game shuts down.
     */
    private Image[] dialogImages = new Image[50];
    private Image[] backgroundImages = new Image[60];
    private Image[] boardImages;
    private Image[] iconImages = new Image[40];
    private Image[] effectImages = new Image[26];
    /**
     * Jagged: 23 outer slots whose inner arrays are not created here, so each row stays null until
     * it is assigned.
     */
    private Image[][] animationFrames = new Image[23][];
    private Image[] buttonImages = new Image[6];
    /**
     * Eight outer slots whose inner frame arrays are also left null here.
     */
    private Image[][] backgroundFrames = new Image[8][];
    private Image[] loadingImages;
    private Image[] buttonImages2;
    private Image[] portraitImages;
    private Image[] itemImages = new Image[17];
    private Image[] arrowImages = new Image[4];
    private Image[] cardImages = new Image[31];
    private Image[] itemImages2 = new Image[100];
    private Image[] bubbleImages = new Image[16];
    private Image[] endImages = new Image[1];
    private Image[] popupImages = new Image[50];

    /**
     * Current screen; the shown code gives meaning to 0 (set at startup), 8 and 9 (switched in
     * hideNotify) and 98 (faster loop, music stopped on hide).
     */
    private byte screenId;
    /**
     * Reset to zero when run starts.
     */
    private int animFrame = 0;
    /**
     * The constructor sets it to -1 on a first run; a value of -1 after loading forces flashPhase
     * back to zero.
     */
    private byte mode = 0;

    /**
     * Off-screen image the size of the full screen; created in the constructor and nulled in run
     * after the loop.
     */
    private Image backBuffer;
    /**
     * Created in the constructor and released in every hideNotify call.
     */
    private MusicPlayer soundPlayer;

    /**
     * Only the first two cursorImages slots are filled in the constructor; the third stays null.
     */
    private Image[] attackImages = new Image[10];
    private Image[] charImagesLeft = new Image[10];
    private Image[] charImagesRight = new Image[10];
    private Image[] attriIconImages = new Image[10];
    private Image[] cursorImages = new Image[3];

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
    /**
     * Set to true on every hideNotify.
     */
    private boolean needsRedraw = false;

    // Data arrays
    private int[][] spawnPoints;
    /**
     * 23 rows of five ints, the same count as hitBoxes and hitFrames.
     */
    private int[][] heightMap;
    /**
     * 46 ints in one flat list.
     */
    private int[] monsterGrowth;
    /**
     * Two rows of 15 bytes each.
     */
    private byte[][] animationFrames2;
    private String[] messages2;
    private String[] creditLines;
    private String[][] helpTexts;
    /**
     * Also sets the loop delay in run: the delay is 200 minus 60 times this value, in
     * milliseconds.
     */
    private byte healthPoints;
    private String[] messages;
    private int[] hitBoxes;
    /**
     * Holds the screenId that hideNotify switched away from; it receives 8 when screen 8 becomes
     * 9.
     */
    private byte battleState;
    /**
     * Each row is a sequence of five-byte records, so every row length is a multiple of five.
     */
    private byte[][] frameData;
    /**
     * 23 rows of varying length, one of them empty.
     */
    private byte[][] hitFrames;
    /**
     * 184 rows of five-byte records indexed by position (the inline markers count tens); many rows
     * are empty, and some records start with -1.
     */
    private byte[][] frameData2;
    private byte[][] spawnData;
    private byte[][] exitData;
    private String[][] altDialogLines;
    private int[][] defaultMap;
    private int[] columnHeights;
    private int[] lineOffsets;
    private int[] columnOffsets;
    /**
     * Set to 120 and 160 in the constructor.
     */
    private int baseWidth;
    private int baseHeight;
    /**
     * Both start at zero.
     */
    private int cameraMaxX;
    private int cameraMaxY;
    private int frameIndexB;
    private int cursorIndex;
    /**
     * Left null in the constructor and passed to stopMusic when screen 98 is hidden.
     */
    private Player musicPlayer;
    private Image[] controlImages;
    private int effectIndex;

    // ===== Constructor =====
    public GameCanvas(GGame game) {
        // Sixteen coordinate pairs.
        this.spawnPoints = new int[][]{
                {30, 278}, {30, 225}, {50, 146}, {30, 195}, {30, 226}, {30, 200},
                {0, 200}, {30, 225}, {30, 191}, {30, 191}, {30, 191}, {30, 191},
                {30, 191}, {30, 191}, {88, 230}, {30, 183}
        };
        // Each row holds five ints; the last five rows have much larger values than the earlier
        // eighteen.
        this.heightMap = new int[][]{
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
        this.animationFrames2 = new byte[][]{
                {4, 4, 3, 3, 2, 2, 1, 1, 5, 5, 5, 4, 3, 2, 1},
                {5, 5, 5, 5, 5, 2, 8, 8, 2, 5, 3, 3, 3, 3, 3}
        };
        // Story text kept pre-split into short fixed-width pieces, so each string fits on one
        // display line without wrapping code.
        this.messages2 = new String[]{"在花果山看《西游记》", "的小悟空非常仰慕在书", "中的齐天大圣孙悟空，", "他希望自己也能成为书", "中那样的英雄！在西游", "记的世界中进行冒险．", "他的这个愿望被孙悟空", "知道了，不禁童心大起", "，他用神力开启了通往", "《西游记》书中世界的", "道路，让小悟空从通道", "中进入，这样就可以成", "为书中主角。", "孙悟空告诉小悟空，一", "旦进入书中世界那么通", "道就会关闭，在书中世", "界里所有的路也都需要", "他自己去完成，也只有", "将结局完成才能重新打", "开回到现实世界的道路", "一日，路途劳累的师徒", "四人来到郊外一处休息", "．．．．．"};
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
        this.messages = new String[]{"生命 10% 恢复", "技能 10% 恢复", "生命 20% 恢复", "技能 20% 恢复", "生命 35% 恢复", "技能 35% 恢复", "生命 50% 恢复  (合成)", "技能 50% 恢复  (合成)", "(合成)", "(合成)", "怒气 + 1   (合成)", "怒气 + 2   (合成)", "怒气 + 3   (合成)", "怒气 + 4   (合成)", "怒气 + 5   (合成)", "施放魔法 (合成)", "施放魔法 (合成)", "施放魔法 (合成)", "施放魔法 (合成)", "返回商店 (合成)", "生命和技能 60% 恢复", "(合成)", "(合成)", "复活, 生命 50% 恢复", "获得任意一个物品", "生命 100% 恢复", "技能 100% 恢复", "躲避敌人攻击10次", "按5键进行连续攻击", "不减少怒气值", "体质 + 20", "运气 + 20", "智力 + 20", "力量 + 20", "生命 + 100", "可以通过黑水河", "在地图上自由移动", "可以进入地下宫殿"};
        // 23 entries, two of which are -1.
        this.hitBoxes = new int[]{277, 277, 225, 225, 225, 200, 225, 277, 225, 195, 226, 225, 183, 225, 170, 200, 183, 225, 195, -1, -1, 191, 183};
        // 17 rows; for example row 0 holds the two records 0,26,0,0,0 and 1,26,0,0,0.
        this.frameData = new byte[][]{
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
        this.hitFrames = new byte[][]{{3}, {4}, {2}, new byte[0], {2}, {1}, {3, 9}, {1}, {1}, {1}, {1, 4}, {1, 3}, {1, 2, 3, 4, 5, 6, 7, 8}, {3, 7}, {3, 7}, {2}, {2, 5}, {2, 5}, {2}, {1, 4}, {2, 4}, {2}, {4, 5, 9, 10, 21, 22}};
        // Reading five bytes at a time is what keeps this data aligned: row 5 is the single record
        // 0,13,0,0,10, and an empty row holds no records.
        this.frameData2 = new byte[][]{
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
        this.spawnData = new byte[][]{{5, 19, 7, 0, 1}, {10, 22, 6, 0, 4}, {15, 22, 6, 0, 3}, {0, 60, 0, 5, 1}, {0, 60, 0, 5, 1}, {0, 60, 0, 5, 1}, {10, 60, 0, 5, 1}, {0, 60, 0, 5, 1}};
        // The first three rows hold three bytes and the last holds five, so rows cannot be read
        // with one fixed width.
        this.exitData = new byte[][]{{2, 30, 13}, {2, 24, 10}, {1, 25, 16}, {10, 19, 7, 0, 1}};
        // Dialogue groups, each a flat list of short lines; empty strings appear between runs of
        // text.
        this.altDialogLines = new String[][]{{"什么人胆敢来天宫", "捣乱!", "", "这是什么!", "", "", "棉花糖!?", "", "", "你胆敢说我是棉花", "糖!", "我是无敌潇洒俊美", "知识渊博的天宫万", "事通,筋斗云大人!", "", "……好臭屁的一朵", "云.", "那好,问你个问题?", "你知道在下界桃花", "林作乱的妖怪现在", "在哪吗?", "哼哼!遇到问题想求", "我帮忙了吧!", "想知道那妖怪在哪", "可以,但是你要先把", "陈家庄郊外,通天崖", "的妖怪全部降伏,我", "才告诉你!", "", "", "好吧!", "", "", "希望你说话算话．", "", "", "我当然说话算数了!", "带上我一起走吧!", "我在天宫也待腻了,", "带上我还有个好处,", "从此以后你可以去", "你想去的地方,中途", "不需要战斗了!", "", ""}, {"其实桃花林的妖怪", "又回到原来的地方", "了.", "忙了一圈,又回到起", "点了!", ""}, {"总算结束了!", "", ""}, {"徒弟们!", "你们在此处等我,我", "去皇宫办理通关手", "续!", "", "", "救命啊!", "", "", "我怎么好象听到师", "傅呼救?", "", "不可能吧!?", "皇宫那么远……", "", "这不是幻觉!", "我也听到了!", "", "师傅的嗓子还真是", "……好!", "", "", "", "", "诸位!", "不好了!", "在皇宫中的大唐高", "僧不听劝告,非要到", "皇宫西面的地下旧", "宫降妖,结果被妖怪", "抓走了……", "", "", "这个师傅还真是…", "麻烦啊!", "", "没办法!", "还是快救师傅吧!", "", "等等!现在地下旧宫", "被妖怪用上古法宝", "封印了,必须用水帘", "珠才能打开!", "", "", "水帘珠!", "似乎花果山有,我们", "去花果山看看吧!", "那就走吧!", "", ""}, {"总算得到水帘珠了!", "", "", "现在就回女儿国救", "师傅吧!", ""}, {"这里就是可怕的地", "下宫殿吗?", ""}, {"这里的迷宫可真复", "杂呀!", "我得仔细想一下!"}, {"师傅!", "你没事吧!", "", "是徒弟们啊!", "你们总算来救我了!", "", "你们不在的时候这", "妖怪天天逼迫师傅", "和她成婚,可把师傅", "我害苦了!", "", ""}, {"徒弟们!", "离西天应该不远了,", "大家继续前进吧!", "师傅!", "我们快赶路吧!", "", "快走!快走!", "找个落脚的地方,我", "饿了!", "你这个呆子就知道", "吃!", ""}};
        // Five pairs; in four of them the second value is the first plus 200, and in the first
        // (270, 445) the gap is 175.
        this.defaultMap = new int[][]{{270, 445}, {765, 965}, {1670, 1870}, {2550, 2750}, {2710, 2910}};
        (new int[1][])[0] = new int[]{2850, 278, 2610, 2860, 18, -1};
        int[][] pathRects = {{975, 252, 12, 50}, {983, 254, 12, 50}, {991, 256, 12, 50}, {999, 258, 12, 50},
                {1008, 259, 12, 50}, {1017, 259, 12, 50}, {1026, 260, 12, 50}, {1035, 261, 12, 50}, {1044, 261, 12, 50},
                {1053, 260, 12, 50}, {1062, 260, 12, 50}, {1071, 259, 12, 50}, {1080, 258, 12, 50}, {1089, 257, 12, 50},
                {1097, 255, 12, 50}, {1105, 253, 12, 50}};
        // Eighteen entries, all zero at start.
        this.columnHeights = new int[18];
        // Left null here.
        this.lineOffsets = null;
        this.columnOffsets = null;
        // Starting values for the size, limit, index and effect fields declared above.
        this.baseWidth = 120;
        this.baseHeight = 160;
        this.cameraMaxX = 0;
        this.cameraMaxY = 0;
        this.frameIndexB = 1;
        this.cursorIndex = 2;
        this.musicPlayer = null;
        this.controlImages = null;
        this.effectIndex = 0;
        // Must come before getWidth and getHeight, because in MIDP the reported canvas size can
        // grow once full-screen mode is switched on.
        setFullScreenMode(true);
        this.game = game;
        // Every screen-sized buffer comes from these two values, so reading them after the mode
        // switch keeps the back buffer matching the full-screen area.
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        // All drawing goes to this mutable image through graphics; the visible screen is expected
        // to be painted from it.
        this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.graphics = this.backBuffer.getGraphics();
        // Created before loadGame and the thread start, so hideNotify always has a player to
        // release.
        this.soundPlayer = new MusicPlayer();
        // Must run before the checks below, which read flashPhase and mode as loadGame leaves
        // them.
        this.loadGame();
        // Prints the loaded flag to the console.
        System.out.println(new StringBuffer("save_flag========").append(this.flashPhase).toString());
        // A zero flag is treated as a first run: health and level start at 1 and mode becomes -1.
        // With healthPoints 1 the loop in run sleeps 200 - 60 = 140 ms.
        if (this.flashPhase == 0) {
            this.healthPoints = 1;
            this.level = 1;
            this.mode = -1;
        }
        // Runs after the first-run check, so it also catches a loaded mode of -1 with a nonzero
        // flag: flashPhase becomes 0 while the loaded health and level are kept.
        if (this.mode == -1) {
            this.flashPhase = 0;
        }
        // Loads the first images into dialogImages before the thread starts.
        this.loadImages(this.dialogImages, 0, "menu", 0, 11);
        // If either image fails to load the exception is ignored, and the slot that failed, plus
        // any after it, stays null.
        try {
            this.cursorImages[0] = Image.createImage("/logo/s0.png");
            this.cursorImages[1] = Image.createImage("/logo/s1.png");
        } catch (IOException e) {
        }
        // Initial screen id, set just before the loop starts.
        this.screenId = 0;
        // Called last, so the new thread finds every field above already set.
        this.startThread();
    }

    // ===== Internal Methods =====

    private void saveSoundMode() {
        // Writes level as one four-byte big-endian int and stores those bytes in the "SoundMode"
        // record store.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        try {
            dos.writeInt(this.level);
            byte[] data = out.toByteArray();
            // The true argument creates the store if it does not exist yet.
            RecordStore rs = RecordStore.openRecordStore("SoundMode", true);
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
            // reaches the caller.
            e.printStackTrace();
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
        // Screen 8 draws one more frame, records 8 in battleState and moves to screen 9.
        if (this.screenId == 8) {
            this.renderFrame();
            this.battleState = this.screenId;
            this.screenId = 9;
        }
        // Set on every hide, whatever screenId was.
        this.needsRedraw = true;
    }

    // ===== Thread Run =====

    public final void run() {
        // The frame counter starts at zero on every run.
        this.animFrame = 0;
        // Each pass requests a repaint, then sleeps, so screen updates happen once per delay.
        while (!this.exitRequested) {
            this.repaint();
            // The delay is worked out in int and then widened: healthPoints 1 gives 140 ms and 2
            // gives 80 ms.
            long sleepTime = (long)(200 - this.healthPoints * 60);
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
        this.freeResources();
        this.dialogImages = null;
        this.animationFrames = null;
        this.boardImages = null;
        this.backBuffer = null;
        this.backgroundFrames = null;
        this.cursorImages = null;
        this.attackImages = null;
        this.player = null;
        this.sprites = null;
        this.bubbleImages = null;
        this.monsters = null;
        this.buttonImages = null;
        this.endImages = null;
        this.effectImages = null;
        this.charImagesLeft = null;
        this.charImagesRight = null;
        this.cardImages = null;
        this.iconImages = null;
        this.loadingImages = null;
        this.popupImages = null;
        this.buttonImages2 = null;
        this.itemImages = null;
        this.attriIconImages = null;
        this.portraitImages = null;
        this.backgroundImages = null;
        this.itemImages2 = null;
        this.collisionMap = null;
        this.layerMap = null;
        this.bridges = null;
        this.attributeMap = null;
        this.arrowImages = null;
        this.platforms = null;
        // Asks for a collection after all references are cleared.
        System.gc();
        // Tells the MIDlet it is destroyed, which ends the application once the thread returns.
        this.game.notifyDestroyed();
    }
}
