/*
 * Draws one frame of a tile-based game for a fixed-resolution phone canvas by dispatching on
 * screenId to title, help, popup, scene, shop, loading, countdown and confirmation screens. Almost
 * everything is drawn into an off-screen buffer through helper methods, and paint copies that
 * buffer to the screen at the end. Several screens also advance game state while drawing: counters
 * tick, phases toggle and screenId changes. Because of this, each paint call is also one step of
 * the game's timing, and extra repaints speed up animations and loading.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Runs as a Runnable canvas, and paint doubles as the per-frame state machine for every screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private GGame midlet;
    private Thread thread;
    private Graphics bufferGraphics;
    private Font font;
    private int level;
    /**
     * Horizontal inset, in pixels, of the right-aligned back label drawn on several screens.
     */
    private byte backMargin = 5;
    /**
     * Distance from the bottom edge to the y position of the soft-key labels.
     */
    private byte bottomMargin = 25;
    private int tickCount;
    private long lastTickTime;
    private int screenWidth;
    private int screenHeight;
    private int cameraX;
    private int cameraY;
    private int mapWidth;
    private int mapHeight;
    private byte direction;
    private byte speed;
    private byte actionType;
    /**
     * Sized to match the loading step, which clears exactly 100 slots.
     */
    private Sprite[] sprites = new Sprite[100];
    private Hero player = new Hero();
    private Entity[] entities = new Entity[76];
    private int[][] mapTiles;
    private int[][] mapObjects;
    private int[][] mapEvents;
    private Image[] dialogImages = new Image[50];
    private Image[] loadingImages;
    private Image[] bubbleImages = new Image[16];
    private Image[] popupImages = new Image[50];
    /**
     * Selects the branch of paint; some branches rewrite it to move to another screen.
     */
    private byte screenId;
    private int animMode;
    private int keyCode;
    /**
     * Cleared together with keyCode when a key is released, so no key stays latched.
     */
    private byte keyState;
    private int animFrame = 0;
    private byte mode = 0;
    private byte subState = 0;
    private int pageIndex = 0;
    private int animFrame2 = 0;
    private byte dialogId;
    private Image backBuffer;
    private SoundPlayer soundPlayer;
    private int introPhase;
    private Image[] cursorImages = new Image[3];
    /**
     * When set, paint skips the buffer and draws only a prompt to press confirm.
     */
    private boolean needsRedraw = false;
    private String[][] helpTexts;
    /**
     * Toggled on every paint of screens 4 and 18, making arrows and the selection highlight jitter
     * by one pixel.
     */
    private byte blinkPhase;
    private byte bossPhase;
    private byte buyResult;
    /**
     * Subtracted from the row number of pageIndex when placing the shop message box.
     */
    private byte pageOffset;
    private byte bannerState;
    private byte healthPoints;
    /**
     * Counts down once per paint while a shop message is visible, so its value is the message's
     * lifetime in frames.
     */
    private byte messageTimer;
    private String[] messages;
    /**
     * Loading progress; the bar width is loadStep times 7, so the final value 20 fills the
     * 140-pixel track.
     */
    private int loadStep;
    private byte menuMode;
    private static String[][] cardTexts;
    private Image backgroundImage;
    private Image[] countImages;
    private Image[] effectFramesB;
    private int baseWidth;
    private int baseHeight;
    /**
     * Used on screen 98 as the frame counter of the countdown animation, not as a camera bound.
     */
    private int cameraMaxX;
    /**
     * On screen 98 this field, frameIndexB and cursorIndex each cycle 0, 1, 2 to pick countdown
     * effect frames.
     */
    private int cameraMaxY;
    private int frameIndexB;
    private int cursorIndex;
    private Player musicPlayer;
    private Image[] controlImages;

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
        if (needsRedraw) {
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
        bufferGraphics.setFont(this.font);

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
                drawImageWithMode(cursorImages[0], (screenWidth - cursorImages[0].getWidth()) / 2, screenHeight - cursorImages[0].getHeight(), 0);
                // Places cursorImages[1] directly on top of cursorImages[0], which sits flush with
                // the bottom edge.
                drawImageWithMode(cursorImages[1], (screenWidth - cursorImages[1].getWidth()) / 2, (screenHeight - cursorImages[0].getHeight()) - cursorImages[1].getHeight(), 0);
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

                bufferGraphics.setColor(0xffffff);
                // Shows a one-based page number, for example page index 2 of 8 pages as 3/8,
                // centred at the fixed x of 120.
                bufferGraphics.drawString(new StringBuffer("<<<  ").append(pageIndex + 1).append("/").append(helpTexts.length).append("  >>>").toString(), 120, screenHeight - this.bottomMargin, 0x1 | 0x10);
                // Right-aligns the label so its right edge sits backMargin pixels from the screen
                // edge.
                drawOutlinedText("返回", (screenWidth - this.backMargin) - measureText("返回"), screenHeight - this.bottomMargin);
                break;
            case 4:
                // In menu mode 2 a still image is the backdrop; otherwise the live game frame and
                // HUD show behind the popup.
                if (menuMode == 2) {
                    drawImageWithMode(dialogImages[0], 0, 0, 0);
                } else {
                    renderFrame();
                    drawHud();
                }
                drawPanel((screenWidth - 120) / 2, (screenHeight - 150) / 2, 120, 150, true, true);
                drawImageWithMode(popupImages[8], (screenWidth - popupImages[8].getWidth()) / 2, 115, 0);
                drawImageWithMode(popupImages[9], (screenWidth - popupImages[9].getWidth()) / 2, 157, 0);
                // Draws three life icons 15 pixels apart; an icon is filled when healthPoints is
                // at least its index, so healthPoints 1 shows two filled and one empty.
                for (int i = 0; i < 3; i++) {
                    if (level == 1) {
                        drawImageWithMode(popupImages[14], (screenWidth - popupImages[14].getWidth()) / 2, 135, 0);
                    } else {
                        drawImageWithMode(popupImages[15], (screenWidth - popupImages[15].getWidth()) / 2, 135, 0);
                    }
                    if (healthPoints >= i) {
                        drawImageWithMode(popupImages[10], 102 + i * 15, 188, 0);
                    } else {
                        drawImageWithMode(popupImages[13], 102 + i * 15, 188, 0);
                    }
                }
                if (blinkPhase == 0) {
                    blinkPhase = 1;
                } else {
                    blinkPhase = 0;
                }
                // The arrow images load only the first time this popup is shown, when slot 2 is
                // still empty.
                if (bubbleImages[2] == null) {
                    loadImages(bubbleImages, 2, "case", 2, 3);
                }
                // pageIndex 0 puts the arrows on the upper row at y 137; any other value puts them
                // on the lower row at y 189.
                if (pageIndex == 0) {
                    drawImageWithMode(bubbleImages[2], 86 - blinkPhase, 137, 0);
                    drawImageWithMode(bubbleImages[3], (screenWidth - 92) + blinkPhase, 137, 0);
                } else {
                    drawImageWithMode(bubbleImages[2], 86 - blinkPhase, 189, 0);
                    drawImageWithMode(bubbleImages[3], (screenWidth - 92) + blinkPhase, 189, 0);
                }
                drawOutlinedText("返回", (screenWidth - this.backMargin) - measureText("返回"), screenHeight - this.bottomMargin);
                break;
            case 5:
                drawHelp();
                break;
            case 6:
                // Uses fixed 240x320 coordinates rather than the measured screen size.
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 240, 320);
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.drawString("确认退出", 120, 150, Graphics.TOP | Graphics.HCENTER);
                bufferGraphics.drawImage(controlImages[1], 0, 298, 0);
                bufferGraphics.drawImage(controlImages[0], 191, 298, 0);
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
                drawSplash();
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
                // After 60 frames subState becomes 1; subState 2 below ends the scene early.
                if (animFrame > 60) {
                    subState = 1;
                }
                // The scene ends once animFrame passes 70 or subState reaches 2. Menu images
                // replace the dialog set before newGame runs, and then control moves to screen 2.
                if (animFrame > 70 || subState == 2) {
                    animFrame2 = 0;
                    clearImages(dialogImages, 0, dialogImages.length - 1);
                    loadImages(dialogImages, 0, "menu", 0, 12);
                    newGame();
                    screenId = 2;
                    subState = 0;
                    bossPhase = 0;
                    // Mode -1 together with bossPhase 0 marks the fresh game started from this
                    // interlude.
                    mode = -1;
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
                paintScreen();
                break;
            case 17:
                renderFrame();
                drawScene();
                // The extra state panels are shown only in mode 2.
                if (mode == 2) {
                    drawStatePanels();
                }
                // Dialog 22 adds a circular wipe centred on player.score and player.lives,
                // converted to screen space by subtracting the camera offset.
                if (dialogId == 22) {
                    drawCircleWipe(player.score - cameraX, player.lives - cameraY, 1);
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
                // bossPhase -1 shows a two-choice card; subState 0 highlights the left choice at x
                // 70, and any other value the right one at x 140.
                if (bossPhase == -1) {
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    drawImageWithMode(dialogImages[1], 6, 6, 0);
                    setColor(0xffffff);
                    drawString(cardTexts[2][0], 74, 13);
                    drawImageWithMode(dialogImages[2], 70, 130, 0);
                    drawImageWithMode(dialogImages[3], 140, 130, 0);
                    if (blinkPhase == 0) {
                        blinkPhase = 1;
                    } else {
                        blinkPhase = 0;
                    }
                    if (subState == 0) {
                        drawImageWithMode(popupImages[6 - blinkPhase], 70 - blinkPhase, 130 - blinkPhase, 0);
                    } else {
                        drawImageWithMode(popupImages[6 - blinkPhase], 140 - blinkPhase, 130 - blinkPhase, 0);
                    }
                } else {
                    renderFrame();
                    drawHud();
                    // Each purchase result owns three consecutive strings in cardTexts[2], of
                    // which the first two are shown; for example buyResult 2 uses entries 6 and 7.
                    if (buyResult != 0) {
                        drawImageWithMode(dialogImages[0], 65, 3, 0);
                        drawImageWithMode(dialogImages[1], 6, 6, 0);
                        setColor(0xffffff);
                        drawString(cardTexts[2][buyResult * 3], 74, 13);
                        drawString(cardTexts[2][buyResult * 3 + 1], 74, 29);
                    }
                    fillRectColor(0xfffba9, (screenWidth - 157) / 2, 81, 160, 145);
                    drawPanel((screenWidth - 157) / 2, 81, 160, 145, false, true);
                    drawInventory();
                }
                // The variable is seeded from bossPhase but is overwritten before it is read.
                byte phase = bossPhase;
                drawOutlinedText("返回", (screenWidth - this.backMargin) - measureText("返回"), screenHeight - this.bottomMargin);
                if (messageTimer > 0) {
                    int y = 130;
                    // Treats pageIndex as a grid of five columns and turns it into a visible row.
                    // For example, pageIndex 7 with pageOffset 1 gives row 0 and y 159, row 1
                    // gives 188, and anything else gives 120.
                    phase = (byte) ((pageIndex / 5) - pageOffset);
                    if (phase == 0) {
                        y += 29;
                    } else if (phase == 1) {
                        y += 58;
                    } else {
                        y -= 10;
                    }
                    drawPanel((screenWidth - 176) / 2, y, 176, 50, true, true);
                    setColor(0xffffff);
                    drawString(messages[pageIndex], 40, y + 19);
                    messageTimer--;
                }
                break;
            case 21:
                fillRectColor(0, 0, 0, screenWidth, screenHeight);
                // The loading picture is optional; loadingImages is cleared when loading
                // completes.
                if (loadingImages != null) {
                    int img_x = (screenWidth - loadingImages[0].getWidth()) / 2;
                    int img_y = ((screenWidth - loadingImages[0].getHeight()) / 2) + 5;
                    drawImageWithMode(loadingImages[0], img_x, img_y, 0);
                }
                // Dark bar track, 140x2; the green fill is drawn over it at the end of this
                // branch.
                fillRectColor(0x134504, 50, 230, 140, 2);

                // 分步加载，每帧执行一步并推进进度条
                if (loadStep == 0) {
                    // The first frame only shows the screen, so the heavy work starts on the next
                    // paint.
                    loadStep = 1;
                } else if (loadStep == 1) {
                    // Old resources are released and state is reset before the level is loaded.
                    freeResources();
                    resetState();
                    loadStep = 2;
                } else if (loadStep == 2) {
                    loadLevel();
                    loadStep = 4;
                } else if (loadStep == 4) {
                    resetPlayer();
                    initMonsters();
                    // All 100 sprite slots are emptied so that nothing from the previous level is
                    // drawn.
                    for (int i = 0; i < 100; i++) {
                        sprites[i] = null;
                    }
                    loadStep = 6;
                } else if (loadStep >= 6 && loadStep < 14) {
                    loadStageImages();
                } else if (loadStep == 14) {
                    // The game is saved once everything is loaded, before the next screen is
                    // chosen.
                    saveGame();
                    loadStep = 16;
                } else if (loadStep == 16) {
                    // Story checkpoints are chosen by the pair of mode and player.mode. Each one
                    // loads its own dialog and NPC images into dialogImages, moves player.mode
                    // forward so it will not fire again, and opens screen 17 at a set dialogId;
                    // every other case goes to screen 8.
                    if (mode == 1 && player.mode == -1) {
                        //对话框加载
                        loadImages(dialogImages, 0, "dialog", 0, 10);
                        loadImages(dialogImages, 11, "dialog", 17, 17);
                        loadImages(dialogImages, 12, "npc", 0, 8);
                        screenId = 17;
                        dialogId = 0;
                        player.mode = 0;
                        bannerState = 0;
                        subState = 0;
                        animFrame = 0;
                    } else if (mode == 2 && player.mode == 5) {
                        loadImages(dialogImages, 0, "dialog", 0, 10);
                        loadImages(dialogImages, 11, "npc", 0, 5);
                        player.mode = 6;
                        screenId = 17;
                        dialogId = 8;
                        subState = 0;
                    } else if (player.mode == 11 && mode == 15) {
                        subState = 0;
                        dialogId = 14;
                        player.mode = 12;
                        player.saveBuffer[36] = 1;

                        loadImages(dialogImages, 0, "dialog", 0, 0);
                        loadImages(dialogImages, 3, "dialog", 3, 5);
                        loadImages(dialogImages, 7, "dialog", 14, 14);
                        screenId = 17;
                    } else if (mode == 8) {
                        if (player.mode == 8) {
                            //加载对话框、npc
                            player.mode = 9;
                            loadImages(dialogImages, 0, "dialog", 0, 2);
                            loadImages(dialogImages, 3, "dialog", 15, 15);
                            loadImages(dialogImages, 11, "npc", 0, 3);
                            screenId = 17;
                            dialogId = 11;
                            subState = 0;
                        } else if (player.mode == 10) {
                            // 加载对话框、npc
                            player.mode = 11;
                            loadImages(dialogImages, 0, "dialog", 0, 8);
                            loadImages(dialogImages, 11, "npc", 0, 5);
                            screenId = 17;
                            dialogId = 13;
                            subState = 0;
                        } else {
                            screenId = 8;
                        }
                    } else if (mode == 9) {
                        loadImages(dialogImages, 0, "bg8", 0, 1);
                        loadImages(dialogImages, 2, "dialog", 0, 0);
                        loadImages(dialogImages, 3, "dialog", 4, 4);
                        screenId = 17;
                        dialogId = 19;
                        subState = 0;
                        animFrame2 = 0;
                    } else {
                        screenId = 8;
                    }

                    // Step 20 ends loading, and loadingImages is dropped so the picture is not
                    // drawn again.
                    animMode = 0;
                    loadStep = 20;
                    loadingImages = null;
                }
                // Bar width grows by 7 pixels per step, for example step 6 gives 42.
                fillRectColor(0x35c808, 50, 230, loadStep * 7, 2);
                break;
            case 55:
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 240, 320);
                bufferGraphics.setColor(0xffffff);
                // The 0x1 | 0x10 anchor is HCENTER | TOP, centring the image on x 120.
                bufferGraphics.drawImage(controlImages[4], 120, 115, 0x1 | 0x10);
                bufferGraphics.drawImage(controlImages[1], 0, 298, 0);
                bufferGraphics.drawImage(controlImages[0], 191, 298, 0);
                break;
            case 98:
                // 开场动画：按帧数分三段显示
                cameraMaxX++;
                // Music starts exactly once, on the twentieth frame of the countdown.
                if (cameraMaxX == 20) {
                    setMusicState(level);
                }

                // The background is centred on baseWidth and baseHeight.
                bufferGraphics.drawImage(backgroundImage, baseWidth, baseHeight, Graphics.VCENTER
                        | Graphics.HCENTER);

                // Frames 0–19 show three count images side by side, frames 20–39 cycle the effect
                // frames, and frames 40–59 show a second set of count images.
                if (cameraMaxX < 20) {
                    bufferGraphics.drawImage(countImages[0], baseWidth - countImages[0].getWidth() - 2, baseHeight + 12, Graphics.VCENTER
                            | Graphics.HCENTER);

                    bufferGraphics.drawImage(countImages[1], baseWidth + 2, baseHeight + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                    bufferGraphics.drawImage(countImages[2], baseWidth + countImages[2].getWidth() + 6, baseHeight + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                } else if (cameraMaxX < 40) {
                    bufferGraphics.drawImage(effectFramesB[cameraMaxY], baseWidth - effectFramesB[0].getWidth() - 2, baseHeight + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                    bufferGraphics.drawImage(effectFramesB[frameIndexB], baseWidth + 2, baseHeight + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                    bufferGraphics.drawImage(effectFramesB[cursorIndex], baseWidth + effectFramesB[0].getWidth() + 6, baseHeight + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                    // Each index advances by one per frame and wraps after 2, so the three slots
                    // animate in step.
                    cameraMaxY = (cameraMaxY + 1) % 3;
                    if (cameraMaxY == 0) {
                        cameraMaxY = 0;
                    }
                    frameIndexB = (frameIndexB + 1) % 3;
                    if (frameIndexB == 0) {
                        frameIndexB = 0;
                    }
                    cursorIndex = (cursorIndex + 1) % 3;
                    if (cursorIndex == 0) {
                        cursorIndex = 0;
                    }
                } else if (cameraMaxX < 60) {
                    bufferGraphics.drawImage(countImages[3], baseWidth - countImages[3].getWidth() - 20, baseHeight + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                    bufferGraphics.drawImage(countImages[0], baseWidth + 2, baseHeight + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                    bufferGraphics.drawImage(countImages[4], baseWidth + countImages[4].getWidth() + 26, baseHeight + 12, Graphics.VCENTER
                            | Graphics.HCENTER);
                } else if (cameraMaxX >= 60) {
                    screenId = 1;
                    backgroundImage = null;
                    countImages = null;
                    effectFramesB = null;
                    musicPlayer = null;
                    animFrame = 0;
                    if (level == 1) {
                        System.out.println("---------------开始播放声音----------------------");
                        soundPlayer.load();
                        soundPlayer.play(true);
                    }
                }
                break;
            case 99:
                fillRectColor(0, 0, 0, screenWidth, screenHeight);
                setColor(0xffffff);
                bufferGraphics.drawString("是否返回主菜单?", screenWidth / 2, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
                // The confirm label is left-aligned at backMargin, mirroring the right-aligned
                // back label.
                drawOutlinedText("确认", this.backMargin, screenHeight - this.bottomMargin);
                drawOutlinedText("返回", (screenWidth - this.backMargin) - measureText("返回"), screenHeight - this.bottomMargin);
                break;
        }
        // Copies the finished buffer to the screen in one draw at the end of every branch.
        graphics.drawImage(backBuffer, 0, 0, 0);
    }

}
