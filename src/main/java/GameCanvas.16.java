/*
 * Draws a scrolling side-view scene on a MIDP canvas and runs its timed special-attack sequences.
 * Objects carry world coordinates, and the drawing helpers subtract the camera offset (offsetX,
 * offsetY) and skip images that lie fully outside the screen. drawScene is called once per frame
 * with a sequence code and uses bannerIndex as that sequence's frame counter. It draws the frame,
 * damages monsters in range, and queues hit effects through addEffect. updateEffects must run each
 * frame to play those queued effects from actionTables and to free their slots. drawCircleWipe
 * runs a ring-shaped transition that hands over to a new banner sequence when it ends.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private GGame game;
    private Thread thread;
    private Graphics graphics;
    private Font font;
    private int frameCounter;
    private int stepCounter;
    private int screenWidth;
    private int screenHeight;
    /**
     * Camera offset in world pixels. World coordinates minus this offset give screen coordinates
     * in every culling draw helper.
     */
    private int offsetX;
    private int offsetY;
    private Player player = new Player();
    /**
     * Fixed pool of monster slots. A null slot is empty, active == -1 marks a slot that is
     * skipped, and active == 2 marks a defeated monster that takes no more hits.
     */
    private Monster[] monsters = new Monster[76];
    /**
     * Each row holds {left x, top y, width}, and the sequences use it to find the ground height
     * under an x coordinate.
     */
    private int[][] platforms;
    private Image[] tileImages = new Image[50];
    private Image[] itemImages = new Image[60];
    private Image[] iconImages = new Image[40];
    private Image[] effectImages = new Image[26];
    private Image[][] animationFrames = new Image[23][];
    private Image[] buttonImages2;
    private Image[] portraitImages;
    /**
     * State of the linear congruential generator in randomRange. It is seeded from the clock, so
     * sequences differ from run to run.
     */
    private long randomSeed = System.currentTimeMillis();
    /**
     * Selects which sequence branch drawScene takes (27, 28, 29 or 30). It is replaced by phase or
     * nextPhase when a sequence ends.
     */
    private byte screenId;
    private byte nextPhase;
    private byte phase;
    private byte mode = 0;
    private int actionPhase = 0;
    private int actionDuration = 0;
    private int delay = 0;
    private Image[] attackImages = new Image[10];
    private boolean dropReady;
    /**
     * Frame counter of the running sequence. drawScene increments it once per call, and
     * drawCircleWipe resets it to 0 when it starts a new banner.
     */
    private int bannerIndex;
    private int pendingStage;
    private byte bannerState;
    private byte[][] frameData2;
    private static int[][] actionTables;
    /**
     * Shared slot table of short-lived effects. startX/startY hold the anchor, endX holds a value
     * or flip flag, direction holds the effect type and speed holds the current frame.
     */
    private static Position[] effects;
    /**
     * Cached ground height per wipe column. It is used when no platform lies under a column and is
     * cleared to zeros when a sequence ends.
     */
    private int[] columnHeights;
    private static int[][] effectCurves;
    private static int[][] lookupTable;
    private static int[][] rewardTables;
    /**
     * Sine and cosine tables for the circle wipe, scaled by 100000. They are loaded on first use
     * and released when the wipe finishes.
     */
    private int[] lineOffsets;
    private int[] columnOffsets;
    private Image backgroundImage;
    private Image[] countImages;
    private Image[] effectFramesB;

    private void drawRect(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        // A width or height of 1 is drawn as a line from (x, y) to (x+w-1, y+h-1). For example,
        // w=1 and h=5 at (3, 2) draws from (3, 2) to (3, 6).
        if (w != 1 && h != 1) {
            graphics.fillRect(x, y, w, h);
        } else {
            graphics.drawLine(x, y, ((x + w) - 1), ((y + h) - 1));
        }
    }

    private void drawRectOutline(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
    }

    private void drawImageFlipped(Image img, int x, int y, int flip) {
        if (img == null) {
            return;
        }
        // There is no visibility check here, unlike drawImage. Anchor 20 is TOP|LEFT, and flip
        // values other than 0 and 1 draw nothing.
        if (flip == 0) {
            graphics.drawImage(img, (x - this.offsetX), (y - this.offsetY), 20);
        } else if (flip == 1) {
            drawMirroredImage(graphics, img, (x - this.offsetX), (y - this.offsetY));
        }
    }

    private void drawImage(Image img, int x, int y, int flip) {
        if (img == null) {
            return;
        }
        // Culls against the camera rectangle. With offsetX=100 and screenWidth=240, an image 30 px
        // wide is drawn only if its x lies in 70..340.
        if (x <= this.offsetX + this.screenWidth && (x + img.getWidth()) >= this.offsetX && y <= this.offsetY + this.screenHeight && (y + img.getHeight()) >= this.offsetY) {
            if (flip == 0) {
                drawImageClip(img, (x - this.offsetX), (y - this.offsetY), 0);
            } else if (flip == 1) {
                drawImageClip(img, (x - this.offsetX), (y - this.offsetY), 1);
            }
        }
    }

    private void drawFrame(Image img, int x, int y, int srcX, int srcY, int srcWidth, int flip) {
        if (img == null) {
            return;
        }
        // The culling test uses the full image width even though one frame cell is drawn.
        if (x <= this.offsetX + this.screenWidth && (x + img.getWidth()) >= this.offsetX && y <= this.offsetY + this.screenHeight && (y + img.getHeight()) >= this.offsetY) {
            drawImageTiled(img, (x - this.offsetX), (y - this.offsetY), srcX, 0, 24, flip);
        }
    }

    private void setColor(int color) {
        graphics.setColor(color);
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
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    // Each actionTables row is a list of triples {image index, x offset, y
                    // offset}, one per frame. An effect whose frame counter passes the last triple
                    // has its slot freed.
                    if (effects[i].speed >= actionTables[effects[i].direction].length / 3) {
                        effects[i] = null;
                    } else {
                        // An image index of -1 is a blank frame. Nothing is drawn, but the counter
                        // still advances below.
                        if (actionTables[effects[i].direction][effects[i].speed * 3] != -1) {
                            if (effects[i].direction == 8) {
                                // draws the number stored in endX digit by digit
                                int xx = effects[i].startX;
                                int value = effects[i].endX;
                                int dy = actionTables[8][(effects[i].speed * 3) + 2];
                                int u = 1000;
                                for (int digit = 0; digit < 4; digit++) {
                                    // Draws the number right-aligned per digit from the thousands
                                    // place down, so 123 shows as 1, 2, 3 at xx, xx+7, xx+14.
                                    // Leading zeros are skipped, and the u == 1 test makes a value
                                    // of 0 still draw one "0".
                                    if (value > u - 1 || (value == 0 && u == 1)) {
                                        byte number = (byte) (value / u);
                                        value %= u;
                                        drawImage(this.attackImages[number], xx - this.attackImages[number].getWidth(), effects[i].startY - dy, 0);
                                        xx += 7;
                                    }
                                    u /= 10;
                                }
                            } else {
                                Image imx = this.effectImages[actionTables[effects[i].direction][effects[i].speed * 3]];
                                int dx = actionTables[effects[i].direction][(effects[i].speed * 3) + 1];
                                int yy = actionTables[effects[i].direction][(effects[i].speed * 3) + 2];
                                // Type 0 draws a symmetric pair. The left copy ends dx pixels left
                                // of startX, and the mirrored copy starts dx pixels right of it.
                                if (effects[i].direction == 0) {
                                    drawImage(imx, (effects[i].startX - dx) - imx.getWidth(), (effects[i].startY + yy) - imx.getHeight(), 0);
                                    drawImage(imx, effects[i].startX + dx, (effects[i].startY + yy) - imx.getHeight(), 1);
                                } else if (effects[i].direction == 9 || effects[i].direction == 10) {
                                    // Types 9 and 10 draw at the stored coordinates with no camera
                                    // translation or culling.
                                    drawImageClip(imx, effects[i].startX, effects[i].startY, 0);
                                } else {
                                    // For other types endX is the flip flag: 0 places the image to
                                    // the left of the anchor, and any other value places it to the
                                    // right and passes endX on as the flip mode.
                                    int drawX = effects[i].endX == 0 ? (effects[i].startX - dx) - imx.getWidth() : effects[i].startX + dx;
                                    drawImage(imx, drawX, (effects[i].startY + yy) - imx.getHeight(), effects[i].endX);
                                }
                            }
                        }
                        effects[i].speed++;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean addEffect(int x, int y, int value, byte type) {
        // Takes the first free slot. When every slot is in use the effect is dropped and false is
        // returned.
        for (int i = 0; i < effects.length; ++i) {
            if (effects[i] == null) {
                effects[i] = new Position();
                effects[i].startX = x;
                effects[i].startY = y;
                effects[i].endX = value;
                effects[i].direction = type;
                effects[i].speed = 0;
                return true;
            }
        }

        return false;
    }

    private void drawScene(byte direction) {
        try {
            // player.score acts as the horizontal world coordinate and player.lives as the
            // vertical one throughout the sequence code.
            int x = this.player.score;
            int y = this.player.lives;
            int aniNo = 0;
            // In these paused states the player is snapped to the top of the platform under it.
            // Outside screen 30 the new height is written back, and outside modes 16 and 5 the
            // camera is also moved so the platform sits 263 px below the screen top.
            if (this.player.paused == 3 || this.player.paused == 4 || this.player.paused == 5 || this.player.paused == 12 || this.player.paused == 6) {
                for (int p = 0; p < this.platforms.length; ++p) {
                    if (this.player.score >= this.platforms[p][0] && this.player.score < this.platforms[p][0] + this.platforms[p][2]) {
                        y = this.platforms[p][1];
                        if (this.screenId == 30) break;
                        this.player.lives = y;
                        if (this.mode == 16 || this.mode == 5) break;
                        this.offsetY = y - 248 - 15;
                        break;
                    }
                }
            }

            // Code 22 runs for 8 frames (aniNo). The other codes set their own length, and
            // reaching it triggers the clean-up at the end.
            if (direction == 22) {
                aniNo = 8;
                if (this.bannerIndex > 0 && this.bannerIndex < 8) {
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
                        this.drawImage(this.portraitImages[4], x - 13, top + r * 62, 0);
                    }
                }
                if (this.bannerIndex < 2 || this.bannerIndex == 8) {
                    this.drawImage(this.iconImages[0], x - 23, y - 35, this.player.phase);
                } else if (this.bannerIndex < 8) {
                    // On odd frames the portrait is raised by 4 px ((bannerIndex%2)<<2), which
                    // gives a two-frame bob. The overlay cycles through portraitImages 1..3,
                    // centred on x with its bottom on y.
                    this.drawImage(this.portraitImages[0], x - 16, y - 35 - (this.bannerIndex % 2 << 2), this.player.phase);
                    this.drawImage(this.portraitImages[this.bannerIndex % 3 + 1], x - this.portraitImages[this.bannerIndex % 3 + 1].getWidth() / 2, y - this.portraitImages[this.bannerIndex % 3 + 1].getHeight(), 0);
                }
            } else if (direction == 23 || direction == 24 || direction == 26) {
                int lastIndex;
                int[][] tableData;
                // Codes 23/24 play effectCurves for frames 2..20, and 26 plays rewardTables for
                // frames 2..12. The chosen table needs at least lastIndex-1 rows, each made of
                // {image, x, y} triples.
                if (direction == 23 || direction == 24) {
                    aniNo = 23;
                    lastIndex = 20;
                    tableData = this.effectCurves;
                } else {
                    aniNo = 16;
                    lastIndex = 12;
                    tableData = this.rewardTables;
                }
                if (this.bannerIndex >= 2 && this.bannerIndex <= lastIndex) {
                    for (int m = 0; m < tableData[this.bannerIndex - 2].length / 3; ++m) {
                        // Facing right (phase 0), x offsets count from the camera's left edge.
                        // Otherwise they are mirrored from the right edge and the image is drawn
                        // flipped.
                        if (this.player.phase == 0) {
                            this.drawImage(this.buttonImages2[tableData[this.bannerIndex - 2][m * 3 + 0]], this.offsetX + tableData[this.bannerIndex - 2][m * 3 + 1], y + tableData[this.bannerIndex - 2][m * 3 + 2] - this.buttonImages2[tableData[this.bannerIndex - 2][m * 3 + 0]].getHeight(), 0);
                            continue;
                        }
                        this.drawImage(this.buttonImages2[tableData[this.bannerIndex - 2][m * 3 + 0]], this.offsetX + this.screenWidth - tableData[this.bannerIndex - 2][m * 3 + 1] - this.buttonImages2[tableData[this.bannerIndex - 2][m * 3 + 0]].getWidth(), y + tableData[this.bannerIndex - 2][m * 3 + 2] - this.buttonImages2[tableData[this.bannerIndex - 2][m * 3 + 0]].getHeight(), 1);
                    }
                }
                this.drawImage(this.iconImages[25 + this.bannerIndex % 2], x - this.iconImages[25 + this.bannerIndex % 2].getWidth() / 2, y - this.iconImages[25 + this.bannerIndex % 2].getHeight(), this.player.phase);

                if (this.monsters != null) {
                    for (int m = 0; m < this.monsters.length; ++m) {
                        if (this.monsters[m] != null && this.monsters[m].active != -1) {
                            // Monsters above the line y-30 can be hit only during the first 10
                            // frames, and monsters at or below it can be hit on any frame. Each
                            // test has a 1-in-4 chance. The two height tests exclude each other,
                            // so a monster is tested once per frame. The random draw happens only
                            // after the earlier conditions pass, so the generator sequence depends
                            // on monster positions.
                            if (this.bannerIndex < 10 && this.monsters[m].posY < y - 30 && this.randomRange(0, 3) == 0 && this.monsters[m].active != 2) {
                                this.monsters[m].active = 1;
                                this.monsters[m].team = 0;
                                // Each hit removes half of maxY, so a monster with hits == maxY
                                // falls on its second hit. A surviving monster gets a type-7
                                // effect carrying its own type value.
                                this.monsters[m].hits -= this.monsters[m].maxY / 2;
                                if (this.monsters[m].hits <= 0) {
                                    this.monsters[m].active = 2;
                                } else {
                                    addEffect(this.monsters[m].posX, this.monsters[m].posY - 10, this.monsters[m].type, (byte) 7);
                                }
                            }
                            if (this.monsters[m].posY >= y - 30 && this.randomRange(0, 3) == 0 && this.monsters[m].active != 2) {
                                this.monsters[m].active = 1;
                                this.monsters[m].team = 0;
                                this.monsters[m].hits -= this.monsters[m].maxY / 2;
                                if (this.monsters[m].hits <= 0) {
                                    this.monsters[m].active = 2;
                                } else {
                                    addEffect(this.monsters[m].posX, this.monsters[m].posY - 10, this.monsters[m].type, (byte) 7);
                                }
                            }
                        }
                    }
                }

            } else if (direction == 25) {
                aniNo = 16;
                // Offsets here count from the player's x rather than the camera. lookupTable needs
                // at least 10 rows for frames 2..11.
                int[][] curveTable = this.lookupTable;
                if (this.bannerIndex >= 2 && this.bannerIndex <= 11) {
                    for (int m = 0; m < curveTable[this.bannerIndex - 2].length / 3; ++m) {
                        if (this.player.phase == 0) {
                            this.drawImage(this.buttonImages2[curveTable[this.bannerIndex - 2][m * 3 + 0]], x + curveTable[this.bannerIndex - 2][m * 3 + 1], y + curveTable[this.bannerIndex - 2][m * 3 + 2] - this.buttonImages2[curveTable[this.bannerIndex - 2][m * 3 + 0]].getHeight(), 0);
                            // Images with index 1 get a second copy 68 px further out, which
                            // doubles that part of the effect.
                            if (curveTable[this.bannerIndex - 2][m * 3 + 0] == 1) {
                                this.drawImage(this.buttonImages2[curveTable[this.bannerIndex - 2][m * 3 + 0]], x + curveTable[this.bannerIndex - 2][m * 3 + 1] + 68, y + curveTable[this.bannerIndex - 2][m * 3 + 2] - this.buttonImages2[curveTable[this.bannerIndex - 2][m * 3 + 0]].getHeight(), 0);
                            }
                            continue;
                        }
                        this.drawImage(this.buttonImages2[curveTable[this.bannerIndex - 2][m * 3 + 0]], x - curveTable[this.bannerIndex - 2][m * 3 + 1] - this.buttonImages2[curveTable[this.bannerIndex - 2][m * 3 + 0]].getWidth(), y + curveTable[this.bannerIndex - 2][m * 3 + 2] - this.buttonImages2[curveTable[this.bannerIndex - 2][m * 3 + 0]].getHeight(), 1);
                        if (curveTable[this.bannerIndex - 2][m * 3 + 0] != 1) continue;
                        this.drawImage(this.buttonImages2[curveTable[this.bannerIndex - 2][m * 3 + 0]], x - curveTable[this.bannerIndex - 2][m * 3 + 1] - 68 - this.buttonImages2[curveTable[this.bannerIndex - 2][m * 3 + 0]].getWidth(), y + curveTable[this.bannerIndex - 2][m * 3 + 2] - this.buttonImages2[curveTable[this.bannerIndex - 2][m * 3 + 0]].getHeight(), 1);
                    }
                }
                this.drawImage(this.iconImages[25 + this.bannerIndex % 2], x - this.iconImages[25 + this.bannerIndex % 2].getWidth() / 2, y - this.iconImages[25 + this.bannerIndex % 2].getHeight(), this.player.phase);
                if (this.monsters != null) {
                    for (int m = 0; m < this.monsters.length; ++m) {
                        // Only monsters on the side the player faces are hit: phase 1 skips
                        // monsters right of the player, and phase 0 skips those to the left. They
                        // must also be at or below y-30 and pass the 1-in-4 draw.
                        if (this.monsters[m] == null || this.monsters[m].active == -1 || this.monsters[m].posX > this.player.score && this.player.phase == 1 || this.monsters[m].posX < this.player.score && this.player.phase == 0 ||
                                this.monsters[m].posY < y - 30 || this.randomRange(0, 3) != 0 || this.monsters[m].active == 2) continue;
                        this.monsters[m].active = 1;
                        this.monsters[m].team = 0;
                        this.monsters[m].hits -= this.monsters[m].maxY / 2;
                        if (this.monsters[m].hits <= 0) {
                            this.monsters[m].active = 2;
                            continue;
                        }
                        addEffect(this.monsters[m].posX, this.monsters[m].posY - 10, this.monsters[m].type, (byte) 7);
                    }
                }
            } else {
                if (this.screenId != 30) {
                    if (this.screenId == 27 || this.screenId == 28) {
                        aniNo = 27;
                        // The strike point moves 15 px per frame from 50 px left of the camera
                        // edge. At bannerIndex 10 it is at offsetX+100.
                        int effectX = this.offsetX + this.bannerIndex * 15 - 50;
                        int groundY = 0;
                        // Scans platforms from last to first, so when ranges overlap the later
                        // entry wins. Its height is cached in columnHeights[0] for frames where
                        // the point is over no platform.
                        for (int p = this.platforms.length - 1; p >= 0; --p) {
                            if (effectX >= this.platforms[p][0] && effectX < this.platforms[p][0] + this.platforms[p][2]) {
                                groundY = this.platforms[p][1];
                                this.columnHeights[0] = groundY;
                                break;
                            }
                        }
                        // Fallback order is this frame's platform, then the cached height, then
                        // the player's own height.
                        if (groundY == 0 && (groundY = this.columnHeights[0]) == 0) {
                            groundY = this.player.lives;
                        }
                        if (this.monsters != null) {
                            for (int m = 0; m < this.monsters.length; ++m) {
                                // The hit window is [effectX+30, effectX+50). It is 20 px wide and
                                // moves 15 px per frame, so a monster standing still is caught on
                                // one or two frames.
                                if (this.monsters[m] != null && this.monsters[m].active != -1 && this.monsters[m].posY >= groundY - 30 && this.monsters[m].posX >= effectX + 30 && this.monsters[m].posX < effectX + 50 && this.monsters[m].active != 2) {
                                    this.monsters[m].active = 7;
                                    this.monsters[m].team = 0;
                                    if (this.screenId == 27) {
                                        // Screen 27 deals a flat 35. Screen 28 deals half of maxY
                                        // to kinds below 18 and a tenth to the rest.
                                        this.monsters[m].hits -= 35;
                                    } else if (this.monsters[m].kind < 18) {
                                        this.monsters[m].hits -= this.monsters[m].maxY / 2;
                                    } else {
                                        this.monsters[m].hits -= this.monsters[m].maxY / 10;
                                    }
                                    if (this.monsters[m].type == 1) {
                                        this.monsters[m].type = 0;
                                    }
                                    // frameData2 rows are indexed kind*8 + active. The frame found
                                    // is used only for its height, so the effect appears above the
                                    // monster's current sprite.
                                    int animRow = (this.monsters[m].kind << 3) + this.monsters[m].active;
                                    int animCol = this.monsters[m].team * 5;
                                    byte frame = this.frameData2[animRow][animCol];
                                    addEffect(this.monsters[m].posX - 10, this.monsters[m].posY - this.animationFrames[this.monsters[m].kind][frame].getHeight(), 1, (byte) 7);
                                    if (this.monsters[m].hits <= 0) {
                                        this.monsters[m].active = 2;
                                    }
                                }
                            }
                        }
                        if (this.player.phase == 0) {
                            this.drawImage(this.iconImages[this.bannerIndex % 2], x - 22, y - this.iconImages[this.bannerIndex % 2].getHeight(), this.player.phase);
                        } else {
                            this.drawImage(this.iconImages[this.bannerIndex % 2], x + 22 - this.iconImages[this.bannerIndex % 2].getWidth(), y - this.iconImages[this.bannerIndex % 2].getHeight(), this.player.phase);
                        }
                        this.drawImage(this.buttonImages2[1], effectX, groundY - this.buttonImages2[1].getHeight(), 0);
                        this.drawImage(this.buttonImages2[0], effectX - 7, groundY - this.buttonImages2[0].getHeight() + 3, 0);
                    } else if (this.screenId == 29) {
                        aniNo = 62;
                        // Eighteen columns are laid out 15 px apart, going left from a lead point
                        // that moves 8 px per frame. columnHeights needs at least 18 entries, one
                        // cached height per column.
                        int effectX = this.offsetX + (this.bannerIndex << 3) - 45;
                        int groundY = 0;
                        for (int m = 0; m < 18; ++m) {
                            for (int p = this.platforms.length - 1; p >= 0; --p) {
                                if (effectX >= this.platforms[p][0] && effectX < this.platforms[p][0] + this.platforms[p][2]) {
                                    groundY = this.platforms[p][1];
                                    this.columnHeights[m] = groundY;
                                    break;
                                }
                            }
                            if (groundY == 0 && (groundY = this.columnHeights[m]) == 0) {
                                groundY = this.player.lives;
                            }
                            // Alternate columns are raised 10 px, and the pattern swaps each frame
                            // because bannerIndex is part of the parity.
                            groundY -= (m + this.bannerIndex) % 2 * 10;
                            // Only the lead column (m == 0) deals damage, through an 8 px window.
                            // It removes 60% of maxY from kinds below 18 and 20% from the rest.
                            if (this.monsters != null && m == 0) {
                                for (int k4 = 0; k4 < this.monsters.length; ++k4) {
                                    if (this.monsters[k4] != null && this.monsters[k4].active != -1 && this.monsters[k4].posY >= groundY - 30 && this.monsters[k4].posX >= effectX + 30 && this.monsters[k4].posX < effectX + 38 && this.monsters[k4].active != 2) {
                                        this.monsters[k4].active = 7;
                                        this.monsters[k4].team = 0;
                                        if (this.monsters[k4].kind < 18) {
                                            this.monsters[k4].hits -= this.monsters[k4].maxY * 6 / 10;
                                        } else {
                                            this.monsters[k4].hits -= (this.monsters[k4].maxY << 1) / 10;
                                        }
                                        if (this.monsters[k4].type == 1) {
                                            this.monsters[k4].type = 0;
                                        }
                                        int animRow = (this.monsters[k4].kind << 3) + this.monsters[k4].active;
                                        int team5 = this.monsters[k4].team * 5;
                                        byte frame = this.frameData2[animRow][team5];
                                        addEffect(this.monsters[k4].posX - 10, this.monsters[k4].posY - this.animationFrames[this.monsters[k4].kind][frame].getHeight(), 1, (byte) 7);
                                        if (this.monsters[k4].hits <= 0) {
                                            this.monsters[k4].active = 2;
                                        }
                                    }
                                }
                            }
                            this.drawImage(this.buttonImages2[1 + (m + this.bannerIndex) % 2], effectX, groundY - this.buttonImages2[1 + (m + this.bannerIndex) % 2].getHeight(), 0);
                            this.drawImage(this.buttonImages2[0], effectX - 4, groundY - this.buttonImages2[0].getHeight() - 5, 0);
                            effectX -= 15;
                        }
                        if (this.player.phase == 0) {
                            this.drawImage(this.iconImages[this.bannerIndex % 2], x - 22, y - this.iconImages[this.bannerIndex % 2].getHeight(), this.player.phase);
                        } else {
                            this.drawImage(this.iconImages[this.bannerIndex % 2], x + 22 - this.iconImages[this.bannerIndex % 2].getWidth(), y - this.iconImages[this.bannerIndex % 2].getHeight(), this.player.phase);
                        }
                    }
                } else {
                    aniNo = 90;
                    // On the first frame every active monster is set to state 1 with a hit effect,
                    // but no hits are taken off here.
                    if (this.bannerIndex == 0 && this.monsters != null) {
                        for (int m = 0; m < this.monsters.length; ++m) {
                            if (this.monsters[m] == null || this.monsters[m].active == -1) continue;
                            this.monsters[m].active = 1;
                            this.monsters[m].team = 0;
                            int animRow = (this.monsters[m].kind << 3) + this.monsters[m].active;
                            int animCol = this.monsters[m].team * 5;
                            byte frame = this.frameData2[animRow][animCol];
                            addEffect(this.monsters[m].posX - 10, this.monsters[m].posY - this.animationFrames[this.monsters[m].kind][frame].getHeight(), 1, (byte) 7);
                        }
                    }
                    // The effect sweeps right at 3 px per frame for 90 frames.
                    int effectX = this.offsetX + this.bannerIndex * 3;
                    int groundY = 0;
                    for (int p = this.platforms.length - 1; p >= 0; --p) {
                        if (effectX >= this.platforms[p][0] && effectX < this.platforms[p][0] + this.platforms[p][2]) {
                            groundY = this.platforms[p][1];
                            this.columnHeights[0] = groundY;
                            break;
                        }
                    }
                    if (groundY == 0 && (groundY = this.columnHeights[0]) == 0) {
                        groundY = this.player.lives;
                    }
                    this.drawImage(this.buttonImages2[this.bannerIndex % 3], effectX - this.buttonImages2[this.bannerIndex % 3].getWidth() + 12, groundY - this.buttonImages2[this.bannerIndex % 3].getHeight(), 1);
                    byte spark;
                    // Four sparks each show frames 0..4 of a 10-frame cycle, each one frame behind
                    // the last. At bannerIndex 12, spark counters 2, 1 and 0 draw
                    // buttonImages2[5], [4] and [3], and the fourth spark is at -1 and draws
                    // nothing.
                    if ((spark = (byte) (this.bannerIndex % 10)) >= 0 && spark < 5) {
                        this.drawImage(this.buttonImages2[spark + 3], effectX + 12 + 2, groundY - 53 - this.buttonImages2[spark + 3].getHeight(), 0);
                    }
                    if ((spark = (byte) (spark - 1)) >= 0 && spark < 5) {
                        this.drawImage(this.buttonImages2[spark + 3], effectX + 12 + 2 + 17, groundY - 63 - this.buttonImages2[spark + 3].getHeight(), 0);
                    }
                    if ((spark = (byte) (spark - 1)) >= 0 && spark < 5) {
                        this.drawImage(this.buttonImages2[spark + 3], effectX + 12 + 2 + 34, groundY - 58 - this.buttonImages2[spark + 3].getHeight(), 0);
                    }
                    if ((spark = (byte) (spark - 1)) >= 0 && spark < 5) {
                        this.drawImage(this.buttonImages2[spark + 3], effectX + 12 + 2 + 51, groundY - 61 - this.buttonImages2[spark + 3].getHeight(), 0);
                    }
                }

            }

            // The last frame is not drawn past. The sequence restores state here and returns
            // without incrementing bannerIndex.
            if (this.bannerIndex >= aniNo) {
                // Code 22 raises player.level, moves bannerIndex to pendingStage and screenId to
                // phase, and restores player.mode and player.combo from scrollY and shakeTime. Its
                // portraits are released.
                if (direction == 22) {
                    ++this.player.level;
                    this.bannerIndex = this.pendingStage;
                    this.screenId = this.phase;
                    this.player.mode = this.player.scrollY;
                    this.player.combo = this.player.shakeTime;
                    this.portraitImages = null;
                } else {
                    // Other sequences release their button images and switch to nextPhase.
                    this.buttonImages2 = null;
                    this.screenId = this.nextPhase;
                }
                // Unless the code is 30, the player's height, pause state and action timers are
                // reset, with actionDuration set to 2.
                if (direction != 30) {
                    this.player.lives = y;
                    this.player.paused = 0;
                    this.actionPhase = 0;
                    this.actionDuration = 2;
                    this.player.dirty = 0;
                    this.dropReady = false;
                }

                // Clears the ground-height cache so the next sequence does not inherit heights
                // from this one.
                for (int i = 0; i < this.columnHeights.length; ++i) {
                    this.columnHeights[i] = 0;
                }
                return;
            }
            ++this.bannerIndex;
        } catch (Exception ignored) {
            // An exception skips this frame's counter increment, so the same frame is tried again
            // on the next call.
            return;
        }
    }

    // Closing circle transition drawn from precomputed sine/cosine tables
    private void drawCircleWipe(int centerX, int centerY, int radius) {
        int x;
        int i;
        int i5;
        // Runs only while delay is in 0..15. The radius argument is replaced by a value from
        // delay.
        if (this.delay >= 0 && this.delay <= 15) {
            if (this.lineOffsets == null) {
                this.lineOffsets = loadIntArray("sin");
            }
            if (this.columnOffsets == null) {
                this.columnOffsets = loadIntArray("cos");
            }
            // delay is decremented before use, so radius = 180 - 12*delay grows across calls.
            // delay 15 gives radius 12, and delay 0 becomes -1 and gives 192.
            --this.delay;
            radius = 180 - 12 * this.delay;
            this.graphics.setColor(0);
            // These eight fills blacken everything outside the square of side 2*radius around the
            // centre. The scanlines below then cut the corners of that square down to a circle.
            this.graphics.fillRect(0, 0, centerX - radius, centerY - radius);
            this.graphics.fillRect(centerX - radius, 0, radius << 1, centerY - radius);
            this.graphics.fillRect(centerX + radius, 0, this.screenWidth - (centerX + radius), centerY - radius);
            this.graphics.fillRect(0, centerY - radius, centerX - radius, radius << 1);
            this.graphics.fillRect(centerX + radius, centerY - radius, this.screenWidth - (centerX + radius), radius << 1);
            this.graphics.fillRect(0, centerY + radius, centerX - radius, this.screenHeight - (centerY + radius));
            this.graphics.fillRect(centerX - radius, centerY + radius, radius << 1, this.screenHeight - (centerY + radius));
            this.graphics.fillRect(centerX + radius, centerY + radius, this.screenWidth - (centerX + radius), this.screenHeight - (centerY + radius));
            // Walks the lower half row by row from the bottom of the square up to just below the
            // centre. Each row is mirrored to the upper half through 2*centerY - i.
            i = centerY + radius;
            while (true) {
                if (i <= centerY) {
                    return;
                }
                i5 = 0;
                while (true) {
                    if (i5 >= 45) {
                        break;
                    }
                    // Finds the table segment whose two scaled sine heights bracket this row. The
                    // tables need at least 46 entries, since i5+1 reaches 45.
                    if (centerY + this.lineOffsets[i5] * radius / 100000 <= i && centerY + this.lineOffsets[i5 + 1] * radius / 100000 > i) {
                        x = this.columnOffsets[i5] * radius / 100000;
                        // Rounds the scaled cosine away from zero on the tenths digit. For
                        // example, cos*radius = 4567890 gives 45 with tenths digit 6, so x becomes
                        // 46.
                        if (this.columnOffsets[i5] * radius % 100000 / 10000 <= 9 && this.columnOffsets[i5] * radius % 100000 / 10000 >= 5) {
                            ++x;
                        } else if (this.columnOffsets[i5] * radius % 100000 / 10000 >= -9 && this.columnOffsets[i5] * radius % 100000 / 10000 <= -5) {
                            --x;
                        }
                        // Draws black from the square's edge in to the circle's edge on both sides
                        // of this row and of its mirror row.
                        this.graphics.drawLine(centerX - radius, i, centerX - x, i);
                        this.graphics.drawLine(centerX + x, i, centerX + radius, i);
                        this.graphics.drawLine(centerX - radius, (centerY << 1) - i, centerX - x, (centerY << 1) - i);
                        this.graphics.drawLine(centerX + x, (centerY << 1) - i, centerX + radius, (centerY << 1) - i);
                        break;
                    }
                    // A row that matches no segment by the last index is filled across the whole
                    // square.
                    if (i5 == 44) {
                        this.graphics.drawLine(centerX - radius, i, centerX + radius, i);
                        this.graphics.drawLine(centerX - radius, (centerY << 1) - i, centerX + radius, (centerY << 1) - i);
                    }
                    ++i5;
                }
                --i;
            }
        }
        // Reached on the first call after delay drops below 0. The tables are released, and a
        // banner state of 0 moves to 1 with its frame counter restarted.
        this.lineOffsets = null;
        this.columnOffsets = null;
        if (this.bannerState == 0) {
            this.bannerState = (byte) 1;
            this.bannerIndex = 0;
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
                g.drawImage(srcImage, x - w + i * 2 + 1, y, 20);
            }
            // The clip is reset to the full screen, which discards any clip the caller had set.
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        } catch (Exception ignored) {
        }
    }

    private void loadImages() {
        try {
            // Loads "bg", then "0".."4" as count images, then "5".."7" as the second effect
            // frames. An exception stops loading and leaves the later entries null.
            this.backgroundImage = loadLogo("bg");
            this.countImages = new Image[5];
            for (int i = 0; i < this.countImages.length; ++i) {
                this.countImages[i] = loadLogo(i + "");
            }
            this.effectFramesB = new Image[3];
            for (int i = 0; i < this.effectFramesB.length; ++i) {
                this.effectFramesB[i] = loadLogo((i + 5) + "");
            }
        } catch (Exception ignored) {
        }
    }
}
