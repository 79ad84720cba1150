/*
 * Draws the scripted dialog and cutscene screens of a Canvas game, one frame per call to
 * drawScene. dialogId picks the scene, and subState is the step within that scene. animFrame
 * counts frames inside a timed step and drives the step changes. animFrame2 and bannerIndex tick
 * continuously to alternate sprite frames. Speech panels and portraits are drawn at fixed screen
 * positions with drawImageWithMode, while characters are placed from cameraX, hero.score and a
 * baseline y with drawImageAtCamera, bottom-aligned by subtracting the image height. The whole
 * scene body sits in one try block that discards any exception, so a bad index silently ends that
 * frame's drawing.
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
    /**
     * Distance above the screen bottom for the confirm label drawn at the end of drawScene, so it
     * sits at screenHeight - 25.
     */
    private byte bottomMargin = 25;
    private int counter;
    private int screenWidth;
    private int screenHeight;
    /**
     * Left edge of the view in the coordinates drawImageAtCamera uses. Dialog 12 scrolls it,
     * dialog 17 anchors its actors to it, and dialog 21 pins the hero to cameraX + 40.
     */
    private int cameraX;
    /**
     * Only score, lives, phase and player are read here: score is used as the horizontal anchor,
     * lives as the baseline y in dialog 0, and phase as a draw mode.
     */
    private Hero hero = new Hero();
    private int[][] grid;
    private Image[] dialogImages = new Image[50];
    private Image[] backgroundImages = new Image[60];
    private Image[] iconImages = new Image[40];
    private Image[] effectImages = new Image[26];
    private Image[][] animationFrames = new Image[23][];
    /**
     * Frame counter for the current timed step; steps reset it to 0 when they hand over, so every
     * timed sequence starts from frame 0.
     */
    private int animFrame = 0;
    private boolean facingLeft;
    /**
     * Only read by dialog 15, where a value of 1 moves the baseline to y 277.
     */
    private byte mode = 0;
    /**
     * Current step of the active dialog. Dialogs 12 and 21 use -1 as a lead-in step before step 0.
     */
    private byte subState = 0;
    /**
     * Free-running tick used as the parity or mod-3 selector for alternating sprite frames;
     * dialogs 19 and 21 advance it here and wrap it after 1000.
     */
    private int animFrame2 = 0;
    /**
     * Indexed by dialogId to give each scene's baseline y, onto which sprites are bottom-aligned.
     */
    private int[] hitBoxes;
    /**
     * Row 0 holds two five-byte groups chosen by animFrame2 parity (offset 0 or 5): the byte at
     * the offset is an iconImages index and the next byte is the x offset of the anchor within
     * that image.
     */
    private byte[][] frameData;
    /**
     * Rows 5 and 6 supply the three text lines of dialog 19, chosen by hero.player.
     */
    private String[][] altDialogLines;

    // Dialog/Cutscene state
    private byte dialogId;
    /**
     * Slide counter for step 2 of dialog 12: reset to 0 in step 1, it rises to 12, and then the
     * step hands over to 3.
     */
    private byte charIndex;
    /**
     * Tick for dialog 21; it times the lead-in (step -1 ends when it reaches 20) and alternates
     * frames, wrapping after 1000.
     */
    private int bannerIndex;

    // Dialog text table — [dialogId][subState * 3 + line]
    private static String[][] cardTexts;

    // Portrait index table — [dialogId][subState]
    // Each value = dialogImages index of the portrait shown in top-left card during that sub-state
    // -1 = no portrait drawn
    private static byte[][] cardImageIndex;

    // Frame triples (icon image index, x offset, y) for the animation of dialog 12
    private static int[] damageValues;

        // Draws the dialog and cutscene screens for the current dialog id and sub-state.
        private void drawScene() {
        // Any runtime exception anywhere in the scene, such as an index past a table's end, is
        // swallowed, and the rest of the frame, including effects and the confirm label, is
        // skipped.
        try{
        if (dialogId == 0) {
            // Step 11 is the wordless action beat, so the speech panel, portrait and text are
            // hidden only then.
            if(subState!=11){
                drawImageWithMode(dialogImages[0], 65, 3, 0);
                if (cardImageIndex[dialogId][subState] != -1)
                    drawImageWithMode(dialogImages[cardImageIndex[dialogId][subState]], 6, 8, 0);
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
            // Before step 11 an alternating two-frame sprite stands at hero.score + 100 on the
            // hero.lives baseline, and animFrame just counts up.
            if (subState < 11) {
                drawImageAtCamera(dialogImages[12 + animFrame % 2], hero.score + 100,
                    hero.lives - dialogImages[12 + animFrame % 2].getHeight(), 0);
                animFrame++;
            } else if (subState == 11) {
                // For frames 0–24 a mirrored sprite moves right 5 px per frame (frame 10 puts its
                // right edge at hero.score + 180). Frames 25–34 show nothing extra, and from frame
                // 35 image 11 blinks, hidden whenever animFrame % 4 == 2.
                if (animFrame < 25) {
                    drawImageAtCamera(dialogImages[18 + animFrame % 3], hero.score + 130 + animFrame * 5 - dialogImages[18 + animFrame % 3].getWidth(),
                        hero.lives - dialogImages[18 + animFrame % 3].getHeight(), 1);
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
                drawImageAtCamera(dialogImages[14 + animFrame % 2], hero.score - 20,
                    hero.lives - dialogImages[14 + animFrame % 2].getHeight(), 0);
                drawImageAtCamera(dialogImages[16 + animFrame % 2], hero.score + 30,
                    hero.lives - dialogImages[16 + animFrame % 2].getHeight(), 0);
                drawImageAtCamera(iconImages[animFrame % 2], hero.score,
                    hero.lives - iconImages[animFrame % 2].getHeight(), 0);
        } else if (dialogId == -9) {
            // Fixed three-line speech panel with portrait 1, drawn each frame with no step logic.
            drawImageWithMode(dialogImages[0], 65, 3, 0);
            drawImageWithMode(dialogImages[1], 6, 6, 0);
            setColor(0xFFFFFF);
            drawString("怎么回事?", 74, 13);
            drawString("为什么整个天空和", 74, 29);
            drawString("大地都在晃动!?", 74, 45);
            // Selects the first or second five-byte group of frameData row 0 on alternate ticks.
            int frameOffset = (animFrame2 % 2) * 5;
            int drawX;
            // With phase 0 the anchor is offset from the left of the image. Otherwise it is
            // measured from the right so the anchor mirrors: for a 30-px-wide image with offset
            // 10, x is score - 10 for phase 0 and score - 20 otherwise.
            if (hero.phase == 0)
                drawX = hero.score - frameData[0][frameOffset + 1];
            else
                drawX = hero.score - (iconImages[frameData[0][frameOffset]].getWidth() - frameData[0][frameOffset + 1]);
            // hero.phase is passed straight through as the draw mode, matching the mirrored x
            // computed above.
            drawImageAtCamera(iconImages[0 + animFrame2 % 2], drawX,
                hero.lives - iconImages[0 + animFrame2 % 2].getHeight(), hero.phase);
        } else if (dialogId == 1 ||
            (dialogId >= 3 && dialogId <= 11) ||
            (dialogId >= 13 && dialogId <= 16) ||
            dialogId == 18 || dialogId == 22) {
            // Same anchor computation as dialog -9, giving the hero's x before scene-specific
            // overrides.
            int frameOffset = (animFrame2 % 2) * 5;
            int drawX;
            if (hero.phase == 0)
                drawX = hero.score - frameData[0][frameOffset + 1];
            else
                drawX = hero.score - (iconImages[frameData[0][frameOffset]].getWidth() - frameData[0][frameOffset + 1]);
            // These scenes ignore the hero position and place the group at a fixed x of 30.
            if (dialogId == 8 || dialogId == 11 || dialogId == 13)
                drawX = 30;
            // Baseline y comes from the per-dialog table unless overridden below.
            int drawY = hitBoxes[dialogId];
            // Dialog 14 moves the anchor to the lower-left corner, 15 px above the bottom.
            if (dialogId == 14)
                {drawX = 10; drawY = screenHeight - 15;}
            // Dialog 15 with mode 1 uses a lower baseline of 277.
            if (dialogId == 15 && mode == 1)
                drawY = 277;
            // The wipe is drawn after all overrides, so it centers on the final drawX/drawY.
            drawCircleWipe(dialogId, drawX, drawY);
            // Dialog 5 uses the x offset of the first frameData group only, so this sprite does
            // not jitter with the hero's frame parity.
            if (dialogId == 5)
                drawImageAtCamera(dialogImages[10 + animFrame2 % 2], hero.score - frameData[0][1] + 40,
                    drawY - dialogImages[10 + animFrame2 % 2].getHeight(), 0);
            // Scenes 7, 8/22, 10, 11 and 13 add companion sprites at fixed offsets from drawX, all
            // bottom-aligned on drawY.
            if (dialogId == 7) {
                drawImageAtCamera(dialogImages[13 + animFrame2 % 2], drawX - 50,
                    drawY - dialogImages[13 + animFrame2 % 2].getHeight(), 0);
                drawImageAtCamera(dialogImages[11 + animFrame2 % 2], drawX - 20,
                    drawY - dialogImages[11 + animFrame2 % 2].getHeight(), 0);
            } else if (dialogId == 8 || dialogId == 22) {
                drawImageAtCamera(dialogImages[11 + animFrame2 % 2], drawX + 110,
                    drawY - dialogImages[11 + animFrame2 % 2].getHeight(), 0);
                drawImageAtCamera(dialogImages[13 + animFrame2 % 2], drawX - 20,
                    drawY - dialogImages[13 + animFrame2 % 2].getHeight(), 0);
                drawImageAtCamera(dialogImages[15 + animFrame2 % 2], drawX + 35,
                    drawY - dialogImages[15 + animFrame2 % 2].getHeight(), 0);
            } else if (dialogId == 10) {
                drawImageAtCamera(dialogImages[15 + animFrame2 % 2], drawX - 40,
                    drawY - dialogImages[15 + animFrame2 % 2].getHeight(), 0);
                drawImageAtCamera(dialogImages[13 + animFrame2 % 2], drawX + 40,
                    drawY - dialogImages[13 + animFrame2 % 2].getHeight(), 0);
                // Drawn mirrored, so its width is subtracted to put its right edge at drawX - 40.
                drawImageAtCamera(dialogImages[11 + animFrame2 % 2], drawX - 40 - dialogImages[11 + animFrame2 % 2].getWidth(),
                    drawY - dialogImages[11 + animFrame2 % 2].getHeight(), 1);
            } else if (dialogId == 11) {
                drawImageAtCamera(dialogImages[11 + animFrame2 % 2], drawX + 5 - dialogImages[11 + animFrame2 % 2].getWidth(),
                    drawY - dialogImages[11 + animFrame2 % 2].getHeight(), 1);
                drawImageAtCamera(dialogImages[13 + animFrame2 % 2], drawX + 40,
                    drawY - dialogImages[13 + animFrame2 % 2].getHeight(), 0);
                // Centered on drawX + 110 by subtracting half the image width.
                drawImageAtCamera(backgroundImages[30 + animFrame2 % 2], drawX + 110 - backgroundImages[30 + animFrame2 % 2].getWidth() / 2,
                    drawY - backgroundImages[30 + animFrame2 % 2].getHeight(), 0);
            } else if (dialogId == 13) {
                drawImageAtCamera(dialogImages[11 + animFrame2 % 2], drawX + 90,
                    drawY - dialogImages[11 + animFrame2 % 2].getHeight(), 0);
                drawImageAtCamera(dialogImages[13 + animFrame2 % 2], drawX - 20,
                    drawY - dialogImages[13 + animFrame2 % 2].getHeight(), 0);
                drawImageAtCamera(dialogImages[15 + animFrame2 % 2], drawX + 40,
                    drawY - dialogImages[15 + animFrame2 % 2].getHeight(), 0);
            }
        } else if (dialogId == 17) {
            // Actors are tied to the view, 30 px in from its left edge, not to the hero.
            int dialogX = cameraX + 30;
            int dialogY = hitBoxes[dialogId];
            drawImageAtCamera(dialogImages[14 + animFrame2 % 2], dialogX - 20,
                dialogY - dialogImages[14 + animFrame2 % 2].getHeight(), 0);
            drawImageAtCamera(dialogImages[16 + animFrame2 % 2], dialogX + 30,
                dialogY - dialogImages[16 + animFrame2 % 2].getHeight(), 0);
            // The wipe is skipped during the two action steps, 2 and 7.
            if (subState != 2 && subState != 7)
                drawCircleWipe(dialogId, dialogX, dialogY);
            // Steps 0 and 1 show an extra figure 95 px right of the anchor.
            if (subState < 2) {
                drawImageAtCamera(dialogImages[12 + animFrame2 % 2], dialogX + 95,
                    dialogY - dialogImages[12 + animFrame2 % 2].getHeight(), 0);
            } else if (subState == 2) {
                drawImageAtCamera(iconImages[0 + animFrame2 % 2], dialogX,
                    dialogY - iconImages[0 + animFrame2 % 2].getHeight(), 0);
                // For frames 0–14 a mirrored sprite slides right 5 px per frame from dialogX +
                // 127. From frame 15 image 25 blinks off whenever animFrame % 4 == 2.
                if (animFrame < 15) {
                    drawImageAtCamera(dialogImages[18 + animFrame2 % 3], dialogX + 127 + animFrame * 5 - dialogImages[18 + animFrame2 % 3].getWidth(),
                        dialogY - dialogImages[18 + animFrame2 % 3].getHeight(), 1);
                } else if (animFrame >= 15 && animFrame % 4 != 2)
                    drawImageWithMode(dialogImages[25], 130, 35, 0);
                // After frame 25 the counter resets and the scene moves to step 3.
                if (animFrame < 25)
                    animFrame++;
                else
                    {animFrame = 0; subState = 3;}
            } else if (subState == 7) {
                drawImageAtCamera(iconImages[0 + animFrame2 % 2], dialogX,
                    dialogY - iconImages[0 + animFrame2 % 2].getHeight(), 0);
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
                drawImageAtCamera(dialogImages[23 + animFrame2 % 2], dialogX + 112 - dialogImages[23 + animFrame2 % 2].getWidth() / 2,
                    dialogY - dialogImages[23 + animFrame2 % 2].getHeight(), 0);
            }
        } else if (dialogId == 12) {
            int deltaX;
            int targetCameraX;
            // --- Sub-phase: Scroll camera to player ---
            if (subState == -1) {
                // Lead-in step: the camera moves 5 px per frame toward centering hero.score. A gap
                // of 12 moves it by 5; a gap within ±5, say 3, snaps it exactly and starts step 0.
                if ((deltaX = hero.score - cameraX - screenWidth / 2) > 5) targetCameraX = cameraX + 5;
                else if (deltaX < -5) targetCameraX = cameraX - 5;
                else
                    {targetCameraX = hero.score - screenWidth / 2; subState = 0;}
                cameraX = targetCameraX;
            }
            // --- Draw the scene (left or right depending on facing) ---
            if(facingLeft){
                // Left-facing layout. The right-facing branch below mirrors every offset around
                // screenWidth and flips the draw modes.
                if (subState < 5 || (subState < 6 && animFrame < 8))
                    drawImageAtCamera(iconImages[25 + animFrame2 % 2], hero.score - 19,
                        183 - iconImages[25 + animFrame2 % 2].getHeight(), 0);
                // This figure stays until step 5, where it is replaced by the animated frames of
                // animationFrames[22].
                if (subState < 5)
                    drawImageAtCamera(animationFrames[22][5], hero.score + 56 - 25,
                        183 - animationFrames[22][5].getHeight(), 0);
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
                    // charIndex here makes step 2 always start its slide from 0.
                    charIndex = 0;
                } else if (subState == 2) {
                    // Slides right 3 px per frame; after 12 increments the right edge is at
                    // cameraX + 36, the position steps 3–5 use.
                    drawImageAtCamera(dialogImages[9 + animFrame2 % 3], cameraX + charIndex * 3 - dialogImages[9 + animFrame2 % 3].getWidth(),
                        183 - dialogImages[9 + animFrame2 % 3].getHeight(), 1);
                    if (charIndex > 11)
                        subState = 3;
                    else
                        charIndex++;
                } else if (subState == 3) {
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    drawImageWithMode(dialogImages[1], 6, 6, 0);
                    setColor(0xFFFFFF);
                    drawString("悟空,怪物解决了", 74, 13);
                    drawString("么?", 74, 30);
                    drawImageAtCamera(dialogImages[7 + animFrame2 % 2], cameraX + 36 - dialogImages[7 + animFrame2 % 2].getWidth(),
                        183 - dialogImages[7 + animFrame2 % 2].getHeight(), 1);
                } else if (subState == 4) {
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    drawImageWithMode(dialogImages[6], 6, 6, 0);
                    setColor(0xFFFFFF);
                    drawString("哼！……", 74, 13);
                    drawImageAtCamera(dialogImages[7 + animFrame2 % 2], cameraX + 36 - dialogImages[7 + animFrame2 % 2].getWidth(),
                        183 - dialogImages[7 + animFrame2 % 2].getHeight(), 1);
                    // Resets the counter while step 4 holds, so step 5 starts at frame 0.
                    animFrame = 0;
                } else if (subState == 5) {
                    // The sprite holds at 36 until frame 16, steps to 32, then retreats 8 px per
                    // frame: frame 17 gives 24 and frame 21 gives -8.
                    int offsetY = 36;
                    if (animFrame == 16)
                        offsetY = 32;
                    else if (animFrame > 16 && animFrame < 22)
                        offsetY = 32 - ((animFrame - 16) << 3);
                    drawImageAtCamera(dialogImages[7 + animFrame2 % 2], cameraX + offsetY - dialogImages[7 + animFrame2 % 2].getWidth(),
                        183 - dialogImages[7 + animFrame2 % 2].getHeight(), 1);
                    // From frame 8 each frame reads one triple (icon index, x offset, y) at 3 *
                    // (animFrame - 8). Frame 21 reads triple 13, entries 39–41, so the table needs
                    // at least 42 values.
                    if (animFrame >= 8)
                        drawImageAtCamera(iconImages[damageValues[3 * (animFrame - 8)]], hero.score - damageValues[3 * (animFrame - 8) + 1],
                            damageValues[3 * (animFrame - 8) + 2] - iconImages[damageValues[3 * (animFrame - 8)]].getHeight(), 0);
                    // Frames 0–5 alternate two poses. Frames 6–21 show pose 2 moving left 9 px per
                    // frame, so frame 21 is 135 px left of frame 6.
                    if (animFrame < 6)
                        drawImageAtCamera(animationFrames[22][0 + animFrame % 2], hero.score + 56 - 24,
                            183 - animationFrames[22][0 + animFrame % 2].getHeight(), 0);
                    else if (animFrame < 22)
                        drawImageAtCamera(animationFrames[22][2], hero.score + 56 - 35 - (animFrame - 6) * 9,
                            183 - animationFrames[22][2].getHeight(), 0);
                    // One-frame hit effects near the hero on frames 8 and 9.
                    if (animFrame == 8)
                        drawImageAtCamera(effectImages[4], hero.score - 5, 143, 0);
                    else if (animFrame == 9)
                        drawImageAtCamera(effectImages[3], hero.score - 15, 133, 0);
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
                    drawImageAtCamera(dialogImages[7 + animFrame2 % 2], cameraX + 10,
                        183 - dialogImages[7 + animFrame2 % 2].getHeight(), 0);
                    drawImageAtCamera(iconImages[0 + animFrame2 % 2], hero.score - iconImages[0 + animFrame2 % 2].getWidth(),
                        183 - iconImages[0 + animFrame2 % 2].getHeight(), 1);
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
                    drawImageAtCamera(iconImages[25 + animFrame2 % 2], hero.score - 19,
                        183 - iconImages[25 + animFrame2 % 2].getHeight(), 1);
                if (subState < 5)
                    drawImageAtCamera(animationFrames[22][5], hero.score - 56 - 25,
                        183 - animationFrames[22][5].getHeight(), 1);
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
                    charIndex = 0;
                } else if (subState == 2) {
                    // Mirrored slide entering from the right edge, moving left 3 px per frame over
                    // the same 12 increments.
                    drawImageAtCamera(dialogImages[9 + animFrame2 % 3], cameraX + screenWidth - charIndex * 3,
                        183 - dialogImages[9 + animFrame2 % 3].getHeight(), 0);
                    if (charIndex > 11)
                        subState = 3;
                    else
                        charIndex++;
                } else if (subState == 3) {
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    drawImageWithMode(dialogImages[1], 6, 6, 0);
                    setColor(0xFFFFFF);
                    drawString("悟空啊,怪物解决了", 74, 13);
                    drawString("么?", 74, 30);
                    drawImageAtCamera(dialogImages[7 + animFrame2 % 2], cameraX - 36 + screenWidth,
                        183 - dialogImages[7 + animFrame2 % 2].getHeight(), 0);
                } else if (subState == 4) {
                    drawImageWithMode(dialogImages[0], 65, 3, 0);
                    drawImageWithMode(dialogImages[6], 6, 6, 0);
                    setColor(0xFFFFFF);
                    drawString("哼！……", 74, 13);
                    drawImageAtCamera(dialogImages[7 + animFrame2 % 2], cameraX - 36 + screenWidth,
                        183 - dialogImages[7 + animFrame2 % 2].getHeight(), 0);
                    animFrame = 0;
                } else if (subState == 5) {
                    int offsetY = 36;
                    if (animFrame == 16)
                        offsetY = 32;
                    else if (animFrame > 16 && animFrame < 22)
                        offsetY = 32 - ((animFrame - 16) << 3);
                    // Mirror of the retreat above: the offset is subtracted from the right edge,
                    // so the sprite moves right as offsetY falls.
                    drawImageAtCamera(dialogImages[7 + animFrame2 % 2], cameraX - offsetY + screenWidth,
                        183 - dialogImages[7 + animFrame2 % 2].getHeight(), 0);
                    // The triple's x offset is added here, not subtracted, and shifted 20 px to
                    // mirror the left-facing placement.
                    if (animFrame >= 8)
                        drawImageAtCamera(iconImages[damageValues[3 * (animFrame - 8)]], hero.score + damageValues[3 * (animFrame - 8) + 1] - 20,
                            damageValues[3 * (animFrame - 8) + 2] - iconImages[damageValues[3 * (animFrame - 8)]].getHeight(), 1);
                    // No upper frame bound is needed, since step 5 never lets animFrame pass 21.
                    if (animFrame < 6)
                        drawImageAtCamera(animationFrames[22][0 + animFrame % 2], hero.score - 56 - 24,
                            183 - animationFrames[22][0 + animFrame % 2].getHeight(), 1);
                    else
                        drawImageAtCamera(animationFrames[22][2], hero.score - 56 - 24 + (animFrame - 6) * 9,
                            183 - animationFrames[22][2].getHeight(), 1);
                    if (animFrame == 8)
                        drawImageAtCamera(effectImages[4], hero.score - 5, 143, 1);
                    else if (animFrame == 9)
                        drawImageAtCamera(effectImages[3], hero.score - 15, 133, 1);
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
                    drawImageAtCamera(dialogImages[7 + animFrame2 % 2], cameraX + screenWidth - 10 - dialogImages[7 + animFrame2 % 2].getWidth(),
                        183 - dialogImages[7 + animFrame2 % 2].getHeight(), 1);
                    drawImageAtCamera(iconImages[0 + animFrame2 % 2], hero.score,
                        183 - iconImages[0 + animFrame2 % 2].getHeight(), 0);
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
            int frameOffset;
            // The bottom text panel appears only after animFrame2 passes 4, giving a short pause.
            if (subState == 0 && animFrame2 > 4) {
                drawImageWithMode(dialogImages[2], 65, 225, 0);
                drawImageWithMode(dialogImages[3], 6, 227, 0);
                setColor(0xFFFFFF);
                for (int lineIdx = 0; lineIdx < 3; lineIdx++) {
                    // hero.player 21 selects row 5, any other value row 6; lines are drawn at y
                    // 235, 253 and 271.
                    if (hero.player == 21)
                        drawString(altDialogLines[5][lineIdx], 74, 9 + lineIdx * 18 + 226);
                    else
                        drawString(altDialogLines[6][lineIdx], 74, 9 + lineIdx * 18 + 226);
                }
            } else if (subState == 1) {
                // Reveal edge rises 4 px per tick from 199 and is clamped at 8. Tick 10 gives 159
                // and a 40-px-high region; from tick 48 it stays at 8 with a height of 191.
                frameOffset = 199 - (animFrame2 << 2);
                if (frameOffset < 8)
                    frameOffset = 8;
                // The region height is always 199 minus the edge, so it grows as the edge rises.
                drawImageClipped(dialogImages[1], 14, frameOffset, 0, 0, 219, 199 - frameOffset);
                // animFrame2 is not reset on entering this step, so if it is already past 57 the
                // reveal finishes in one frame.
                if (animFrame2 > 57)
                    subState = 2;
            } else if (subState > 1) {
                // The finished image is drawn in full at the same place as the fully clamped
                // reveal.
                drawImageWithMode(dialogImages[1], 14, 8, 0);
            }
            // Wraps after 1001 ticks so the counter stays small.
            if (animFrame2 > 1000)
                animFrame2 = 0;
            else
                animFrame2++;
        } else if (dialogId == 21) {
            // Each frame this scene overwrites hero.phase and hero.score, pinning the hero 40 px
            // from the view's left edge.
            hero.phase = 0;
            hero.score = cameraX + 40;
            int drawX = hero.score - 22;
            int drawY = hitBoxes[dialogId];
            // Lead-in: a sprite walks in from the right edge 2 px per tick. The step advances only
            // when bannerIndex equals 20 exactly while subState is -1.
            if (subState == -1 && bannerIndex <= 20) {
                drawImageAtCamera(dialogImages[12 + bannerIndex % 3], cameraX - 2 * bannerIndex + screenWidth,
                    drawY - dialogImages[12 + bannerIndex % 3].getHeight(), 0);
                drawImageAtCamera(iconImages[0 + bannerIndex % 2], drawX,
                    drawY - iconImages[0 + bannerIndex % 2].getHeight(), 0);
                if (subState == -1 && bannerIndex == 20)
                    subState++;
            }
            drawImageAtCamera(dialogImages[8 + bannerIndex % 2], drawX - 20,
                drawY - dialogImages[8 + bannerIndex % 2].getHeight(), 0);
            drawImageAtCamera(dialogImages[10 + bannerIndex % 2], drawX + 30,
                drawY - dialogImages[10 + bannerIndex % 2].getHeight(), 0);
            // Once the lead-in ends, the wipe and a figure 45 px in from the right edge are shown.
            if (subState >= 0) {
                drawCircleWipe(dialogId, drawX, drawY);
                drawImageAtCamera(dialogImages[6 + bannerIndex % 2], cameraX - 45 + screenWidth,
                    drawY - dialogImages[6 + bannerIndex % 2].getHeight(), 0);
            }
            // Both tick counters wrap after 1001 so their parity keeps alternating.
            if (bannerIndex > 1000)
                bannerIndex = 0;
            else
                bannerIndex++;
            if (animFrame2 > 1000)
                animFrame2 = 0;
            else
                animFrame2++;
        }
        // Runs for every dialog; dialog 12 has already called it once earlier in this frame.
        updateEffects();
        // The confirm label is left out only for dialogs 19 and 20, and is drawn bottomMargin
        // above the bottom edge.
        if (dialogId != 19 && dialogId != 20)
            drawOutlinedText("确定", 5, screenHeight - bottomMargin);

        } catch (Exception ex) {
            // ignore
        }
    }
}
