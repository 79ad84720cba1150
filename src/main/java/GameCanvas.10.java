/*
 * Draws each frame's backdrop for the current scene and advances the timers that animate it.
 * drawBackground first sets the vertical camera. It then branches on scene: each branch paints
 * fills, lays out the tiles table as grids of repeated images, draws moving decorations timed by
 * animTimer, and returns after bumping or wrapping that timer. Several branches also change game
 * flow: scene 4 spawns actors and then enters gameState 17, and scenes 9 to 14 run fade-in text
 * bands through fadeTimer. The tiles, props, image arrays, hero and actors are shared fields that
 * must be filled before the first call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Held by the canvas but never read by drawBackground.
     */
    private GGame game;
    private Thread thread;
    private Graphics g;
    private Font font;
    private int counter;
    private int screenWidth;
    private int screenHeight;
    private int worldWidth;
    private int worldHeight;
    /**
     * Camera position in world pixels; tile world coordinates minus these give screen coordinates
     * in the direct g.drawImage calls.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Vertical jitter added to every tile row in scene 4, either 4, -4 or 0.
     */
    private int shakeOffset;
    /**
     * Counts down one per frame in scene 4; its parity picks the sign of shakeOffset.
     */
    private int shakeTimer;
    private byte subState;
    /**
     * Fixed pool of 100 slots; scene 4 treats the pool as empty only when every slot is null.
     */
    private Actor[] actors = new Actor[100];
    private Hero hero = new Hero();
    // Animated props: x, y, first frame, frame count
    private int[][] animatedProps;
    /**
     * Slots 0 to 4 are refilled from "dialog" images right before gameState becomes 17.
     */
    private Image[] dialogImages = new Image[50];
    private Image[] tileImages = new Image[60];
    /**
     * Scene 4 replaces entries 3 to 7 with single-image arrays taken from "bg3".
     */
    private Image[][] layerImages = new Image[8][];
    private Image[] menuImages;
    private byte gameState;
    /**
     * Drives the text-band animations: values 11 to 22 grow a band, 23 and above show the full
     * band with text.
     */
    private int fadeTimer = 0;
    private byte scene = 0;
    private byte dialogLine = 0;
    private int scrollDelay = 0;
    /**
     * Shared frame counter for all scene animations; each scene wraps it at its own limit, so
     * animation periods only hold if that limit is a multiple of them.
     */
    private int animTimer = 0;
    /**
     * Index into dialogOffsets when non-negative; scene 4 also uses the negative value -9.
     */
    private byte dialogId;
    /**
     * Above zero it counts down while actors spawn, zero means spawning ended and the dialog is
     * pending, and -1 means the dialog was already started.
     */
    private int spawnTimer;
    /**
     * 0 means no prompt shown, 1 means the prompt band is fading in or visible, and 2 makes the
     * next frame leave for scene 9.
     */
    private byte exitPromptState;
    /**
     * Set to 1 to ask scenes 10 to 14 to show the exit text band; cleared once handled.
     */
    private byte exitPromptRequest;
    /**
     * messages[0] supplies three lines for scene 9 and messages[1] two lines for the exit prompt.
     */
    private static String[][] messages;
    /**
     * Per-dialog world Y values; the camera is placed 263 pixels above the chosen one.
     */
    private int[] dialogOffsets;
    private int selection;
    // Tile blocks: x, y, columns, rows, image index (negative = mirrored)
    private int[][] tiles;
    /**
     * Alternative tile tables for scene 6; one of them is copied into tiles each frame according
     * to cameraX.
     */
    private int[][] sectionTiles1;
    private int[][] sectionTiles2;
    private int[][] sectionTiles3;

    /**
     * Renders the backdrop before other layers are drawn, so each fill here paints over the
     * previous frame. Every scene branch returns on its own, which means only one scene's code
     * runs per call, and the final block serves scenes 10 to 14.
     */
    private void drawBackground() {
        // In gameState 17 the camera jumps to the active dialog instead of being clamped; for
        // example, an offset of 400 puts cameraY at 400 - 263 = 137.
        if (gameState == 17 && dialogId >= 0) {
            if (scene != 2 && scene != 8 && scene != 16) {
                cameraY = dialogOffsets[dialogId] - 248 - 15;
            }
            // These dialogs use fixed camera heights, and dialog 15's -5 overrides the -35 set
            // just before it.
            if (dialogId == 11 || dialogId == 8 || dialogId == 15 || dialogId == 13) {
                cameraY = -35;
            }
            if (dialogId == 15) {
                cameraY = -5;
            }
        } else if (cameraY > worldHeight - screenHeight && scene != 7) {
            cameraY = worldHeight - screenHeight;
        }
        if (scene == 7) {
            cameraY = 0;
        }
        try {
            if (scene == 1) {
                // Parallax base follows the camera at a reduced rate
                int baseX = cameraX - cameraX / 11;
                int baseY = cameraY - cameraY / 101 - 100;
                fillColorRect(4180719, 0, 0, screenWidth, 180);
                fillColorRect(760953, 0, 160, screenWidth, screenHeight - 160);
                for (int col = 0; col < 5; col++) {
                    drawScrolled(tileImages[0], baseX + col * 118, baseY + 200, 0);
                }
                // One pass per screen width of world, starting at col 1, so the repeated
                // decorations tile across the whole level.
                for (int col = 1; col < worldWidth / screenWidth + 1; col++) {
                    // Two copies a half period apart keep the strip filled: at animTimer 10 the
                    // offsets are 10*3 = 30 and 69*3 = 207 pixels.
                    int waveX1 = baseX + screenWidth * col - this.animTimer % 118 * 3;
                    int waveX2 = baseX + screenWidth * col - (this.animTimer + 59) % 118 * 3;
                    drawScrolled(tileImages[9], waveX1, 45 + 12 * (col % 2) + 150 + baseY, 0);
                    drawScrolled(tileImages[9], waveX2, 45 + 12 * ((col + 1) % 2) + 150 + baseY, 0);
                    // Clouds move at half the timer rate over a 352-pixel cycle, with the second
                    // copy shifted by half of it, 176.
                    int cloudX1 = baseX + screenWidth * col - this.animTimer / 2 % 352;
                    int cloudX2 = baseX + screenWidth * col - (this.animTimer / 2 + 176) % 352;
                    drawScrolled(tileImages[10], cloudX1, baseY + 170, 0);
                    drawScrolled(tileImages[10], cloudX2, baseY + 170, 0);
                    int birdX1 = baseX + screenWidth * col - (this.animTimer / 2 - 60) % 352;
                    int birdX2 = baseX + screenWidth * col - (this.animTimer / 2 + 116) % 352;
                    drawScrolled(tileImages[13], birdX1, baseY + 160, 0);
                    drawScrolled(tileImages[13], birdX2, baseY + 160, 0);
                    drawScrolled(tileImages[13], birdX1 + 20, baseY + 174, 0);
                    drawScrolled(tileImages[13], birdX2 + 20, baseY + 174, 0);
                }
                // From gameState 22 upward the scenery behind the tiles is blacked out, but the
                // tiles below still draw.
                if (gameState >= 22) {
                    fillColorRect(0, 0, 0, screenWidth, screenHeight);
                }
                for (int t = 0; t < tiles.length; t++) {
                    int imageIndex = tiles[t][4];
                    int width = tileImages[imageIndex].getWidth();
                    int height = tileImages[imageIndex].getHeight();
                    for (int row = 0; row < tiles[t][3]; row++) {
                        for (int col = 0; col < tiles[t][2]; col++) {
                            int frame;
                            // Images 2, 5 and 11 have a second frame at the next index;
                            // neighbouring columns alternate, e.g. col 3 at animTimer 5 gives (3 +
                            // 1) % 2 = 0.
                            if (imageIndex != 2 && imageIndex != 5 && imageIndex != 11) {
                                frame = 0;
                            } else {
                                frame = (col + this.animTimer % 2) % 2;
                            }
                            int x = tiles[t][0] + col * width;
                            int y = tiles[t][1] + row * height;
                            // Only draw tiles that overlap the visible screen
                            if (x <= cameraX + screenWidth && x + width >= cameraX && y <= cameraY + screenHeight && y + height >= cameraY) {
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the position is
                                // the image's top-left corner.
                                g.drawImage(tileImages[imageIndex + frame], x - cameraX, y - cameraY, 20);
                            }
                        }
                    }
                }
                // Wrapping keeps the counter bounded; 41536 divides by 2 but not by 118 or 352, so
                // the wave and cloud cycles jump once per wrap.
                if (this.animTimer >= 41536) {
                    this.animTimer = 0;
                    return;
                }
                this.animTimer++;
                return;
            }
            if (scene == 2) {
                fillColorRect(6867176, 0, 0, screenWidth, screenHeight);
                for (int t = 0; t < tiles.length; t++) {
                    for (int row = 0; row < tiles[t][3]; row++) {
                        for (int col = 0; col < tiles[t][2]; col++) {
                            int frame = 0;
                            int flip = 0;
                            int imageIndex = tiles[t][4];
                            // A negative index means the positive image drawn with flip set to 1.
                            if (imageIndex < 0) {
                                imageIndex = -imageIndex;
                                flip = 1;
                            }
                            // Frame selection tests the signed value, so only unmirrored tiles 48,
                            // 50 and 52 animate.
                            if (tiles[t][4] == 48 || tiles[t][4] == 50 || tiles[t][4] == 52) {
                                frame = (col + this.animTimer % 2) % 2;
                            }
                            drawScrolled(tileImages[imageIndex + frame], tiles[t][0] + col * tileImages[imageIndex].getWidth(), tiles[t][1] + row * tileImages[imageIndex].getHeight(), flip);
                        }
                    }
                }
                // Props are hidden only while the hero is in state 6 during gameState 17.
                if (hero.state != 6 || gameState != 17) {
                    for (int p = 0; p < animatedProps.length; p++) {
                        // Each prop is bottom-centred on its x, y point and steps through count
                        // frames from its first frame; a count of zero throws and is swallowed by
                        // the catch below.
                        drawScrolled(tileImages[animatedProps[p][2] + this.animTimer % animatedProps[p][3]], animatedProps[p][0] - tileImages[animatedProps[p][2] + this.animTimer % animatedProps[p][3]].getWidth() / 2,
                                animatedProps[p][1] - tileImages[animatedProps[p][2] + this.animTimer % animatedProps[p][3]].getHeight(), 0);
                    }
                }
                if (this.animTimer >= 41536) {
                    this.animTimer = 0;
                    return;
                }
                this.animTimer++;
                return;
            }
            if (scene == 3) {
                for (int t = 0; t < tiles.length; t++) {
                    for (int row = 0; row < tiles[t][3]; row++) {
                        for (int col = 0; col < tiles[t][2]; col++) {
                            // Tiles marked 0 pick a random variant per cell every frame rather
                            // than storing one.
                            if (tiles[t][4] == 0) {
                                int variant = random(0, 2);
                                drawScrolled(tileImages[variant], tiles[t][0] + col * tileImages[variant].getWidth(), tiles[t][1] + row * tileImages[variant].getHeight(), 0);
                            } else {
                                int flip = 0;
                                // Any negative marker is drawn as image 8 mirrored, whatever its
                                // size; the byte cast keeps only the low 8 bits of the stored
                                // index.
                                byte imageIndex = (byte) tiles[t][4];
                                if (imageIndex < 0) {
                                    imageIndex = 8;
                                    flip = 1;
                                }
                                drawScrolled(tileImages[imageIndex], tiles[t][0] + col * tileImages[imageIndex].getWidth(), tiles[t][1] + row * tileImages[imageIndex].getHeight(), flip);
                            }
                        }
                    }
                }
                // Auto-scroll downwards, faster on later stages
                if (gameState == 8 && worldHeight - cameraY > screenHeight && scrollDelay <= 0) {
                    // Scroll speed is 3 pixels per frame before stage 11, 4 up to stage 19, then
                    // 5, and stops once the world bottom is on screen.
                    if (hero.stage < 11) {
                        cameraY += 3;
                        return;
                    }
                    if (hero.stage < 20) {
                        cameraY += 4;
                        return;
                    }
                    cameraY += 5;
                    return;
                }
                return;
            }
            if (scene == 4) {
                if (shakeTimer > 0) {
                    // With shakeTimer 5 the offsets run -4, 4, -4, 4, -4, then return to 0.
                    shakeOffset = shakeTimer % 2 == 0 ? 4 : -4;
                    shakeTimer--;
                } else if (hero.state == -6) {
                    loadImages(dialogImages, 0, "dialog", 0, 0);
                    loadImages(dialogImages, 1, "dialog", 4, 4);
                    gameState = 17;
                    dialogId = -9;
                    dialogLine = 0;
                    shakeOffset = 0;
                } else if (hero.state == -7) {
                    hero.state = -8;
                    shakeOffset = 0;
                    spawnTimer = 200;
                    Image[] images = new Image[5];
                    loadImages(images, 0, "bg3", 0, 4);
                    // bg3 image 0 goes to layer 7, and images 1 to 4 to layers 3 to 6.
                    layerImages[3] = new Image[]{images[1]};
                    layerImages[4] = new Image[]{images[2]};
                    layerImages[5] = new Image[]{images[3]};
                    layerImages[6] = new Image[]{images[4]};
                    layerImages[7] = new Image[]{images[0]};
                } else {
                    shakeOffset = 0;
                }
                fillColorRect(4180719, 0, 0, screenWidth, 200);
                fillColorRect(760953, 0, 160, screenWidth, screenHeight - 160);
                for (int col = 0; col < 3; col++) {
                    drawScreen(tileImages[0], col * 118, 130, 0);
                }
                for (int t = 0; t < tiles.length; t++) {
                    for (int row = 0; row < tiles[t][3]; row++) {
                        for (int col = 0; col < tiles[t][2]; col++) {
                            drawScrolled(tileImages[tiles[t][4]], tiles[t][0] + col * tileImages[tiles[t][4]].getWidth(),
                                    tiles[t][1] + shakeOffset + row * tileImages[tiles[t][4]].getHeight(), 0);
                        }
                    }
                }
                this.animTimer++;
                // When spawning ends, the dialog waits frame after frame until every actor slot is
                // free; spawnTimer -1 then stops this block from repeating.
                if (spawnTimer == 0) {
                    // Wait until every actor is gone before showing the dialog
                    for (int a = 0; a < 100; a++) {
                        if (actors[a] != null) {
                            return;
                        }
                    }
                    loadImages(dialogImages, 0, "dialog", 0, 0);
                    loadImages(dialogImages, 1, "dialog", 3, 4);
                    loadImages(dialogImages, 4, "dialog", 13, 13);
                    gameState = 17;
                    dialogId = 9;
                    dialogLine = 0;
                    spawnTimer = -1;
                }
                if (spawnTimer > 0) {
                    // Every tenth frame spawns 1 to 3 groups; each group covers one slot of the
                    // screen width, repeated one screen to the left and to the right.
                    if (spawnTimer % 10 == 0) {
                        int count = random(1, 3);
                        for (int a = 0; a < count; a++) {
                            // With screenWidth 240 and count 3 each slot is 80 wide and the offset
                            // is 80 * a plus up to 48, leaving room for a 32-pixel sprite.
                            int offsetX = screenWidth / count * a + random(0, screenWidth / count - 32);
                            spawnActor((byte) random(3, 7), cameraX + offsetX, 0, (byte) 0);
                            spawnActor((byte) random(3, 7), cameraX + offsetX - screenWidth, 0, (byte) 0);
                            spawnActor((byte) random(3, 7), cameraX + offsetX + screenWidth, 0, (byte) 0);
                        }
                    }
                    spawnTimer--;
                    return;
                }
                return;
            }
            if (scene == 5) {
                fillColorRect(6867176, 0, 0, screenWidth, 230);
                for (int t = 0; t < tiles.length; t++) {
                    for (int row = 0; row < tiles[t][3]; row++) {
                        for (int col = 0; col < tiles[t][2]; col++) {
                            drawScrolled(tileImages[tiles[t][4]], tiles[t][0] + col * tileImages[tiles[t][4]].getWidth(),
                                    tiles[t][1] + row * tileImages[tiles[t][4]].getHeight(), 0);
                        }
                    }
                }
                if (this.animTimer >= 1000) {
                    this.animTimer = 0;
                    return;
                }
                this.animTimer++;
                return;
            }
            if (scene == 6) {
                // Two fills: the second covers from y 130 down and overpaints part of the first.
                fillColorRect(87448, 0, 0, screenWidth, 320);
                fillColorRect(0, 0, 130, screenWidth, screenHeight - 100);
                int baseX = cameraX - cameraX / 11;
                int baseY = cameraY - cameraY / 101 - 40;
                for (int col = 0; col < 6; col++) {
                    drawScrolled(tileImages[0], baseX + col * 101, baseY + 150, 0);
                }
                // Switch tile section by camera position
                if (cameraX < 940) {
                    tiles = sectionTiles1;
                } else if (cameraX < 1980) {
                    tiles = sectionTiles2;
                } else {
                    tiles = sectionTiles3;
                }
                for (int t = 0; t < tiles.length; t++) {
                    int imageIndex;
                    int mirrored;
                    if ((imageIndex = tiles[t][4]) < 0) {
                        mirrored = 1;
                        imageIndex = -imageIndex;
                    } else {
                        mirrored = 0;
                    }
                    int width = tileImages[imageIndex].getWidth();
                    int height = tileImages[imageIndex].getHeight();
                    // Image 18 gets a filled backing strip, 20 pixels per column plus 20, drawn
                    // before the tiles.
                    if (imageIndex == 18) {
                        fillColorRect(5382292, tiles[t][0] - cameraX - 10, tiles[t][1] + 20 - cameraY, tiles[t][2] * 20 + 20, 45);
                    }
                    for (int row = 0; row < tiles[t][3]; row++) {
                        for (int col = 0; col < tiles[t][2]; col++) {
                            int frame;
                            // Unlike scene 2, the animated set is tested after un-mirroring, so
                            // mirrored 18, 20 and 22 animate too.
                            if (imageIndex != 18 && imageIndex != 20 && imageIndex != 22) {
                                frame = 0;
                            } else {
                                frame = (col + this.animTimer % 2) % 2;
                            }
                            int x = tiles[t][0] + col * width;
                            int y = tiles[t][1] + row * height;
                            if (x <= cameraX + screenWidth && x + width >= cameraX && y <= cameraY + screenHeight && y + height >= cameraY) {
                                if (mirrored == 0) {
                                    g.drawImage(tileImages[imageIndex + frame], x - cameraX, y - cameraY, 20);
                                } else {
                                    // Mirrored tiles go through drawMirrored with the same screen
                                    // position as unmirrored ones.
                                    drawMirrored(g, tileImages[imageIndex + frame], x - cameraX, y - cameraY);
                                }
                            }
                        }
                    }
                }
                g.drawImage(tileImages[1], screenWidth - 50, 2, 20);
                // These decorations slide left one pixel per frame from their start offsets and
                // restart when the timer passes screenWidth + 180.
                g.drawImage(tileImages[11], screenWidth + 60 - this.animTimer, 40, 20);
                g.drawImage(tileImages[10], screenWidth - 10 - this.animTimer, 0, 20);
                g.drawImage(tileImages[12], screenWidth + 140 - this.animTimer, 15, 20);
                if (this.animTimer > screenWidth + 180) {
                    this.animTimer = 0;
                    return;
                }
                this.animTimer++;
                return;
            }
            if (scene == 7) {
                fillColorRect(197379, 0, 0, screenWidth, 150);
                for (int col = 0; col < 4; col++) {
                    // Three fixed rows of tileImages[0] at 65-pixel spacing, unaffected by the
                    // camera.
                    drawScreen(tileImages[0], col * 65, 214, 0);
                    drawScreen(tileImages[0], col * 65, 249, 0);
                    drawScreen(tileImages[0], col * 65, 284, 0);
                }
                for (int col = 0; col < 7; col++) {
                    // The two strips scroll at 12 and 20 pixels per frame; the timer wraps after
                    // 10 frames, so at most 120 and 200 pixels of travel before they restart.
                    drawScrolled(tileImages[3], 0 - this.animTimer * 12 + col * 53, 95, 0);
                }
                for (int col = 0; col < 7; col++) {
                    drawScrolled(tileImages[1], 0 - this.animTimer * 20 + (col << 6), 199, 0);
                }
                // The hero image alternates between images 10 and 11 and is centred on x 205.
                drawScreen(tileImages[10 + this.animTimer % 2], 205 - tileImages[10 + this.animTimer % 2].getWidth() / 2, 186, 0);
                if (this.animTimer > 9) {
                    this.animTimer = 0;
                    return;
                }
                this.animTimer++;
                return;
            }
            if (scene == 8) {
                fillColorRect(6867176, 0, 0, screenWidth, screenHeight);
                for (int t = 0; t < tiles.length; t++) {
                    for (int row = 0; row < tiles[t][3]; row++) {
                        for (int col = 0; col < tiles[t][2]; col++) {
                            // Image 50 columns are placed every 28 pixels instead of at the image
                            // width.
                            if (tiles[t][4] == 50) {
                                drawScrolled(tileImages[tiles[t][4]], tiles[t][0] + col * 28, tiles[t][1] + row * tileImages[tiles[t][4]].getHeight(), 0);
                            } else {
                                drawScrolled(tileImages[tiles[t][4]], tiles[t][0] + col * tileImages[tiles[t][4]].getWidth(),
                                        tiles[t][1] + row * tileImages[tiles[t][4]].getHeight(), 0);
                            }
                        }
                    }
                }
                // Props are hidden in gameStates 17 and 7.
                if (gameState != 17 && gameState != 7) {
                    for (int p = 0; p < animatedProps.length; p++) {
                        drawScrolled(tileImages[animatedProps[p][2] + this.animTimer % animatedProps[p][3]], animatedProps[p][0] - tileImages[animatedProps[p][2] + this.animTimer % animatedProps[p][3]].getWidth() / 2,
                                animatedProps[p][1] - tileImages[animatedProps[p][2] + this.animTimer % animatedProps[p][3]].getHeight(), 0);
                    }
                }
                if (this.animTimer > screenWidth + 180) {
                    this.animTimer = 0;
                    return;
                }
                this.animTimer++;
                return;
            }
            if (scene == 9) {
                // In gameState 17 nothing is drawn and the timers stay frozen.
                if (gameState == 17) {
                    return;
                }
                fillColorRect(0, 0, 0, screenWidth, screenHeight);
                for (int t = 0; t < tiles.length; t++) {
                    for (int row = 0; row < tiles[t][3]; row++) {
                        for (int col = 0; col < tiles[t][2]; col++) {
                            drawScrolled(tileImages[tiles[t][4]], tiles[t][0] + col * tileImages[tiles[t][4]].getWidth(),
                                    tiles[t][1] + row * tileImages[tiles[t][4]].getHeight(), 0);
                        }
                    }
                }
                // Blink one of the four markers in turn
                if (this.animTimer % 4 != 0) {
                    drawScrolled(tileImages[1], 67, 100, 0);
                }
                if (this.animTimer % 4 != 1) {
                    drawScrolled(tileImages[2], 248, 100, 0);
                }
                if (this.animTimer % 4 != 2) {
                    drawScrolled(tileImages[3], 160, 47, 0);
                }
                if (this.animTimer % 4 != 3) {
                    drawScrolled(tileImages[4], 160, 165, 0);
                }
                if (gameState == 8) {
                    // The band grows from its centre: fadeTimer 15 gives y 87 and height 30, and
                    // fadeTimer 22 gives y 66 and height 72, before the fixed band at 67 with
                    // text.
                    if (dialogLine == 0 && fadeTimer > 10 && fadeTimer < 23) {
                        fillColorRect(0, 0, 102 - (fadeTimer - 10) * 3, screenWidth, (fadeTimer - 10) * 6);
                    } else if (dialogLine == 0 && fadeTimer >= 23) {
                        fillColorRect(0, 0, 67, screenWidth, 70);
                        setColor(16777215);
                        for (int line = 0; line < 3; line++) {
                            drawText(messages[0][line], 16, 70 + line * 19);
                        }
                    }
                }
                // fadeTimer stops at 40, so the text stays up once shown.
                if (fadeTimer < 40) {
                    fadeTimer++;
                } else {
                    fadeTimer = 40;
                }
                if (this.animTimer > 300) {
                    this.animTimer = 0;
                    return;
                }
                this.animTimer++;
                return;
            }
            if (scene != 10 && scene != 11 && scene != 12 && scene != 13 && scene != 14) {
                if (scene == 16) {
                    fillColorRect(6867176, 0, 0, screenWidth, 300);
                    for (int t = 0; t < tiles.length; t++) {
                        for (int row = 0; row < tiles[t][3]; row++) {
                            for (int col = 0; col < tiles[t][2]; col++) {
                                int frame = 0;
                                if (tiles[t][4] == 26 || tiles[t][4] == 28 || tiles[t][4] == 30) {
                                    frame = (col + this.animTimer % 2) % 2;
                                }
                                drawScrolled(tileImages[tiles[t][4] + frame], tiles[t][0] + col * tileImages[tiles[t][4]].getWidth(),
                                        tiles[t][1] + row * tileImages[tiles[t][4]].getHeight(), 0);
                            }
                        }
                    }
                    if (this.animTimer > 1000) {
                        this.animTimer = 0;
                        return;
                    }
                    this.animTimer++;
                    return;
                }
                if (scene == 15) {
                    cameraY = 0;
                    fillColorRect(4629234, 0, 0, screenWidth, 120);
                    for (int col = 0; col < 8; col++) {
                        drawScreen(tileImages[0], col * 31, 105, 0);
                    }
                    // Ground pieces are placed from the hero position, not the camera: hero.x 500
                    // gives groundStart 3 and pieces at 105 * 2 to 105 * 6.
                    int groundStart = hero.x / 109 - 1;
                    for (int col = 0; col < 5; col++) {
                        drawScrolled(tileImages[1], 105 * (groundStart - 1 + col), screenHeight - 35, 0);
                    }
                    // With screenWidth 240 the periods are 120, 80 and 60; a period-1 sprite moves
                    // 4 pixels per frame from x 240 down to -236 and then restarts.
                    int period1 = (screenWidth << 1) / 4;
                    int period2 = (screenWidth << 1) / 6;
                    int period3 = (screenWidth << 1) / 8;
                    drawScreen(tileImages[8], screenWidth - (this.animTimer % period1 << 2), 225, 0);
                    drawScreen(tileImages[8], screenWidth - ((this.animTimer + period1 / 2) % period1 << 2), 225, 0);
                    drawScreen(tileImages[8], screenWidth - ((this.animTimer + 15) % period1 << 2), 225, 0);
                    drawScreen(tileImages[8], screenWidth - ((this.animTimer + 15 + period1 / 2) % period1 << 2), 225, 0);
                    drawScreen(tileImages[7], screenWidth - ((this.animTimer + 6) % period1 << 2), 110, 0);
                    drawScreen(tileImages[7], screenWidth - ((this.animTimer + 6 + period1 / 2) % period1 << 2), 200, 0);
                    drawScreen(tileImages[6], screenWidth - (this.animTimer + 4) % period2 * 6, 55, 0);
                    drawScreen(tileImages[6], screenWidth - (this.animTimer + 4 + period2 / 2) % period2 * 6, 145, 0);
                    drawScreen(tileImages[6], screenWidth - ((this.animTimer + 3) % period3 << 3), 0, 0);
                    drawScreen(tileImages[6], screenWidth - ((this.animTimer + 3 + period3 / 2) % period3 << 3), 90, 0);
                    // Wraps only after the product of the three periods, 576000 at width 240, so
                    // all cycles restart together.
                    if (this.animTimer > period1 * period2 * period3) {
                        this.animTimer = 0;
                        return;
                    }
                    this.animTimer++;
                    return;
                }
                return;
            }
            // Shared rendering for scenes 10 to 14.
            fillColorRect(0, 0, 0, screenWidth, screenHeight);
            for (int t = 0; t < tiles.length; t++) {
                for (int row = 0; row < tiles[t][3]; row++) {
                    for (int col = 0; col < tiles[t][2]; col++) {
                        drawScrolled(tileImages[tiles[t][4]], tiles[t][0] + col * tileImages[tiles[t][4]].getWidth(),
                                tiles[t][1] + row * tileImages[tiles[t][4]].getHeight(), 0);
                    }
                }
            }
            if (exitPromptRequest == 1) {
                // Each of these scenes has a hero state in which the prompt is refused; otherwise
                // the first request sets the hero to state 22 and restarts fadeTimer.
                if ((scene == 10 && hero.state != 26 || scene == 11 && hero.state != 23 || scene == 12 && hero.state != 27 || scene == 13 && hero.state != 24
                        || scene == 14 && hero.state != 25) && exitPromptState == 0) {
                    hero.state = 22;
                    exitPromptState = 1;
                    fadeTimer = 0;
                } else {
                    // Runs on every later frame too, because exitPromptState is then 1, so the
                    // request flag clears after one frame while the band keeps drawing from
                    // exitPromptState alone.
                    exitPromptRequest = 0;
                }
                // Grows like the scene 9 band but half as fast: fadeTimer 15 gives y 83 and height
                // 20, and fadeTimer 22 gives y 69 and height 48.
                if (exitPromptState == 1 && fadeTimer > 10 && fadeTimer < 23) {
                    fillColorRect(0, 0, 93 - (fadeTimer - 10 << 1), screenWidth, fadeTimer - 10 << 2);
                } else if (exitPromptState == 1 && fadeTimer >= 23) {
                    fillColorRect(0, 0, 67, screenWidth, 54);
                    setColor(16777215);
                    for (int line = 0; line < 2; line++) {
                        drawText(messages[1][line], 16, 76 + line * 19);
                    }
                } else if (exitPromptState == 2) {
                    // This block needs exitPromptRequest to be 1, but the frame that moves into
                    // state 1 also clears the flag, so reaching here depends on code outside this
                    // method setting the flag again.
                    gameState = 21;
                    menuImages = null;
                    scene = 9;
                    selection = 0;
                    exitPromptRequest = 0;
                }
            }
            // Here fadeTimer wraps to 0 after 1000 instead of stopping, so the prompt band starts
            // over roughly every 1000 frames.
            if (fadeTimer < 1000) {
                fadeTimer++;
            } else {
                fadeTimer = 0;
            }
            if (this.animTimer > 300) {
                this.animTimer = 0;
                return;
            }
            this.animTimer++;
            return;
        } catch (Exception e) {
            return;
        }
    }
}
