/*
 * Renders one game screen's layers onto a MIDP Canvas and applies stat pick-ups to the shared
 * PlayerInfo. It draws mode-dependent backdrop effects, the player sprite with its weapon and
 * spark overlays, the HUD gauges and digit counters, tiled panels and bars, and the inventory or
 * shop grid. The drawing methods also change state: drawStatePanels moves the cellTable entries
 * and animFrame, drawPlayer advances playerInfo.dirty and stores effectPositions, and
 * drawInventory toggles blinkPhase. That makes each call a frame step, so each should run exactly
 * once per frame. Numeric codes such as mode, screenId and playerInfo.paused decide which pieces
 * appear.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    private GGame game;
    private Thread thread;
    private Graphics graphics;
    private Font font;
    private int tickCount;
    /**
     * Height of the bottom strip; the HUD key hints are drawn 3 pixels below screenHeight minus
     * this value.
     */
    private byte bottomMargin = 25;
    private int scrollOffset;
    private int screenWidth;
    private int screenHeight;
    private int cameraX;
    private int bounceOffset;
    private byte menuIndex;
    private byte menuState;
    private Actor[] actors = new Actor[100];
    private PlayerInfo playerInfo = new PlayerInfo();
    /**
     * Row 0, column 1 keeps the y of the mode-15 effect that follows the player, and is frozen
     * while the player is in certain paused states.
     */
    private int[][] effectPositions;
    private Image[] images = new Image[60];
    private Image[] playerImages = new Image[40];
    private Image[] weaponImages = new Image[26];
    private Image[] buttonImages = new Image[6];
    private Image[] sparkImages = new Image[4];
    private Image[] hudImages = new Image[31];
    private Image[] itemImages2 = new Image[100];
    private Image[] popupImages = new Image[50];
    /**
     * Selects screen-specific behaviour: drawPlayer draws nothing for 22 to 29, the HUD hints
     * appear only on 8 and 12, and 18 enables the shop discount and cursor freeze.
     */
    private byte screenId;
    /**
     * Used in drawPlayer as a 1-based index into keyHistory, and only when it is between 1 and 16.
     */
    private int ammo;
    private int animFrame = 0;
    private boolean animating;
    /**
     * drawPlayer compares the entry at ammo - 1 with a fixed set of six values to decide whether
     * the blackout overlay frames are shown.
     */
    private byte[] keyHistory = new byte[20];
    private byte mode = 0;
    private int actionPhase = 0;
    /**
     * Selected inventory item, counted row-major over 5 columns; it indexes itemNames and
     * itemPrices and places the cursor.
     */
    private int pageIndex = 0;
    private int cooldown = 0;
    private int animFrame2 = 0;
    private int bonusTimer = 0;
    private int bonusLevel = 0;
    private int sparkFrame = 0;
    private Image[] attackImages = new Image[10];
    private Image[] charImagesRight = new Image[10];
    private byte classIcon;
    private byte blinkPhase;
    private byte bossPhase;
    private byte buyResult;
    /**
     * First visible inventory row; the up and down arrows allow it to range from 0 to 5.
     */
    private byte pageOffset;
    private byte bannerState;
    /**
     * Indexed by pageIndex; itemPrices is read only when pageIndex is below 25, and from 25 up a
     * dash is shown in place of a price.
     */
    private static String[] itemNames;
    private static int[] itemPrices;
    /**
     * Rows are indexed by actionPhase and hold 5 bytes per animation frame, where frame n starts
     * at n * 5. Byte 0 is the playerImages index, byte 1 is the x anchor offset and byte 2 is the
     * y offset above the feet.
     */
    private byte[][] frameData;
    /**
     * Each row is one moving cell: [0] image offset from images[12], [1] x, [2] y, [3] speed
     * factor, [4] frame counter since the last reset.
     */
    private int[][] cellTable;

    /**
     * Draws the effect for the current mode and advances its animation state, so calling it twice
     * in one frame doubles the movement.
     */
    private void drawStatePanels()
    {
        if(mode == 2)
        {
            drawImageIfVisible(images[6], 843, 170, 0);
            drawImageIfVisible(images[6], 860, 170, 0);
            drawImageIfVisible(images[20], 1028, 113, 0);
        }
        if(mode == 3)
        {
            drawImageWithMode(images[7], 0, 0, 0);
            drawImageWithMode(images[7], 86, 0, 0);
            drawImageWithMode(images[7], 172, 0, 0);
            drawImageWithMode(images[7], 0, 20, 0);
            drawImageWithMode(images[7], 86, 20, 0);
            drawImageWithMode(images[7], 172, 20, 0);
            return;
        }
        if(mode == 5)
        {
            // Each cell rises with constant acceleration because y drops by counter times speed
            // each frame. With speed 2 and y reset to 220, the y values go 220, 218, 214, 208 and
            // so on until y falls below 60, which sets it back to 220 and the counter back to 0.
            for(int i = 0; i < cellTable.length; i++)
            {
                if(cellTable[i][2] < 60)
                {
                    cellTable[i][4] = 0;
                    cellTable[i][2] = 220;
                }
                else
                {
                    cellTable[i][4]++;
                }
                cellTable[i][2] -= cellTable[i][4] * cellTable[i][3];
                // Only cells whose x lies strictly between the camera's left edge and its right
                // edge are drawn; off-screen cells still keep moving.
                if(cellTable[i][1] > cameraX && cellTable[i][1] < cameraX + screenWidth)
                {
                    drawImageIfVisible(images[12 + cellTable[i][0]], cellTable[i][1], cellTable[i][2], 0);
                }
            }

            return;
        }
        if(mode == 7)
        {
            drawImageWithMode(images[5], 64, 206, 0);
            drawImageWithMode(images[5], 96, 206, 0);
            drawImageWithMode(images[5], 64, 262, 0);
            drawImageWithMode(images[5], 96, 262, 0);
            // Cycles through images 16, 15, 14 and 13 as bonusTimer changes.
            drawImageWithMode(images[16 - bonusTimer % 4], 92, 17, 0);
            drawImageClipped(images[9], 128, 21, 60, 0, 1, 5);
            drawImageClipped(images[9], 116, 21, 0, 0, 6, 5);
            // The timer shows as value / 60, a separator, then value % 60 padded to two digits.
            // For 125 it draws 2, then an explicit 0 at x 130 and a 5 at x 136.
            drawNumber(bonusTimer / 60, images[9], 122, 21, 5, 5, 0, false);
            if(bonusTimer % 60 >= 10)
            {
                drawNumber(bonusTimer % 60, images[9], 130, 21, 5, 5, 0, false);
            } else
            {
                drawImageClipped(images[9], 130, 21, 0, 0, 6, 5);
                drawNumber(bonusTimer % 60, images[9], 136, 21, 5, 5, 0, false);
            }
            int k = 210;
            int i = 190;
            drawImageWithMode(images[6], 190, 210, 0);
            if(bonusLevel == 8)
            {
                // The level gauge stacks 6-pixel segments upward from y 256, so a higher
                // bonusLevel fills more segments and level 8 fills all eight. Each check is
                // independent, so every lower segment is drawn as well.
                fillRectColor(16776960, i + 4, k + 4, 22, 6);
            }
            if(bonusLevel >= 7)
            {
                fillRectColor(24096, i + 4, k + 10, 22, 6);
            }
            if(bonusLevel >= 6)
            {
                fillRectColor(147223, i + 4, k + 16, 22, 6);
            }
            if(bonusLevel >= 5)
            {
                fillRectColor(16711680, i + 4, k + 22, 22, 6);
            }
            if(bonusLevel >= 4)
            {
                fillRectColor(14287619, i + 4, k + 28, 22, 6);
            }
            if(bonusLevel >= 3)
            {
                fillRectColor(11731972, i + 4, k + 34, 22, 6);
            }
            if(bonusLevel >= 2)
            {
                fillRectColor(7996163, i + 4, k + 40, 22, 6);
            }
            if(bonusLevel > 0)
            {
                fillRectColor(0, i + 4, k + 46, 22, 5);
            }
            // One marker image is placed according to the level: images[8] for level 0 and
            // images[2] for levels 1 to 4. Levels 5 to 7 return with no marker, and level 8 draws
            // images[12] before it returns.
            if(bonusLevel == 0)
            {
                drawImageWithMode(images[8], i - 15, k + 34, 0);
            } else
            {
                if(bonusLevel > 4)
                {
                    if(bonusLevel == 8)
                    {
                        drawImageWithMode(images[12], i - 27, k - 8, 0);
                    }
                    return;
                }
                drawImageWithMode(images[2], i - 15, k + 10, 0);
            }
        } else
        if(mode == 15)
        {
            // The number of 32-pixel steps in the wrap period, taken as screenWidth * 6 / 32. With
            // a width of 240 that gives 45, so each of the three phase-shifted images slides left
            // 32 pixels per frame and wraps every 45 frames. animFrame is reset once it passes 90.
            int i = (screenWidth * 6) / 32;
            drawImageWithMode(images[2], screenWidth - ((animFrame % i) * 32) + 20, 130, 0);
            drawImageWithMode(images[2], screenWidth - (((animFrame + 10) % i) * 32), 155, 0);
            drawImageWithMode(images[2], screenWidth - (((animFrame + 23) % i) * 32), 120, 0);
            if(animFrame > (i << 1))
            {
                animFrame = 0;
                return;
            }
            animFrame++;
        }
    }

    /**
     * Draws the frame of actionPhase chosen by playerInfo.dirty, adds any weapon, spark or mode-15
     * overlays, then moves dirty on to the next frame.
     */
    private void drawPlayer()
    {
        if(bannerState != -1)
        {
            return;
        }
        try
        {
            // The player is hidden on screens 22 to 29, and dirty is not advanced there.
            if(screenId >= 22 && screenId < 30)
            {
                return;
            }
            int j = 0;
            int i;
            // playerInfo.score is the anchor x. When facing is 0 the x offset is subtracted
            // directly. When facing is 1 the sprite is mirrored, so the offset is measured from
            // the image's right edge: a 30-pixel image with offset 8 starts at score - 22.
            if(playerInfo.phase == 0)
            {
                i = playerInfo.score - frameData[actionPhase][1 + playerInfo.dirty * 5];
            } else
            {
                i = playerInfo.score - (playerImages[frameData[actionPhase][playerInfo.dirty * 5]].getWidth() - frameData[actionPhase][1 + playerInfo.dirty * 5]);
            }
            // playerInfo.lives is the feet line, so the image is raised by its own height plus the
            // frame's y offset.
            int k = playerInfo.lives - playerImages[frameData[actionPhase][playerInfo.dirty * 5]].getHeight() - frameData[actionPhase][2 + playerInfo.dirty * 5];
            byte byte0 = frameData[actionPhase][playerInfo.dirty * 5];
            byte byte1 = playerInfo.phase;
            // During cooldown, frame image 0 is replaced by image 2.
            if(cooldown > 0 && byte0 == 0)
            {
                byte0 = 2;
            }
            if(actionPhase == 12 && playerInfo.dirty > 3)
            {
                // In action 12, frames from 4 onward flip the facing, since abs(f - 1) turns 0
                // into 1 and 1 into 0.
                byte1 = (byte)abs(byte1 - 1);
            }
            int l = 0;
            // Sets up the blackout case: the whole screen is filled black before the player is
            // drawn, and frames 6 and 7 then add weaponImages 23 or 22 beside the player.
            if(playerInfo.paused == 15 && playerInfo.dirty >= 6 && playerInfo.slot > 80 && ammo > 0 && ammo < 17 && (keyHistory[ammo - 1] == -1 || keyHistory[ammo - 1] == 50 || keyHistory[ammo - 1] == -3 || keyHistory[ammo - 1] == 52 || keyHistory[ammo - 1] == -4 || keyHistory[ammo - 1] == 54))
            {
                l = 1;
            }
            if(l != 0)
            {
                fillRectColor(0, 0, 0, screenWidth, screenHeight);
            }
            drawImageAtCamera(playerImages[byte0], i, k + bounceOffset, byte1);
            if(l != 0 && playerInfo.dirty == 6)
            {
                if(playerInfo.phase == 0)
                {
                    drawImageAtCamera(weaponImages[23], i, k + bounceOffset, 0);
                }
                if(playerInfo.phase == 1)
                {
                    drawImageAtCamera(weaponImages[23], playerInfo.score + 10, k + bounceOffset, 1);
                }
            }
            if(l != 0 && playerInfo.dirty == 7)
            {
                if(playerInfo.phase == 0)
                {
                    drawImageAtCamera(weaponImages[22], i, k + bounceOffset, 0);
                }
                if(playerInfo.phase == 1)
                {
                    drawImageAtCamera(weaponImages[22], playerInfo.score + 10, k + bounceOffset, 1);
                }
            }
            if(playerInfo.paused != 1 && playerInfo.paused != 8 && playerInfo.paused != 9)
            {
                if(playerInfo.paused == 11 && playerInfo.dirty == 0 && animating)
                {
                    // x/y offsets of the sparks around the player
                    int ai[] = {
                        -11, -30, -8, -29, -6, -40, -5, -38, -3, -37, 
                        0, -33, 5, -37, 10, -30
                    };
                    // Eight sparks are placed at fixed offsets from the anchor and are moved 6
                    // pixels left when facing 1. Each uses image (sparkFrame + index) % 4 so that
                    // neighbouring sparks are out of phase, and each is centred vertically on its
                    // point.
                    for(byte byte2 = 0; byte2 < ai.length / 2; byte2++)
                    {
                        int i1 = playerInfo.score + ai[byte2 << 1];
                        if(playerInfo.phase == 1)
                        {
                            i1 -= 6;
                        }
                        int l1 = playerInfo.lives + ai[(byte2 << 1) + 1];
                        drawImageAtCamera(sparkImages[(sparkFrame + byte2) % 4], i1, l1 - sparkImages[(sparkFrame + byte2) % 4].getHeight() / 2, 0);
                    }

                }
            } else
            {
                // In paused states 1, 8 and 9 a weapon sprite overlays frames 0 to 2, with each
                // frame's own x and y offsets mirrored by image width in the same way as the body.
                if(playerInfo.dirty == 0)
                {
                    j = 9;
                    if(playerInfo.phase == 0)
                    {
                        i = playerInfo.score - 4;
                    } else
                    {
                        i = playerInfo.score - (weaponImages[9].getWidth() - 4);
                    }
                    k = playerInfo.lives - 12 - weaponImages[9].getHeight();
                } else
                if(playerInfo.dirty == 1)
                {
                    j = 8;
                    if(playerInfo.phase == 0)
                    {
                        i = playerInfo.score - 13;
                    } else
                    {
                        i = playerInfo.score - (weaponImages[8].getWidth() - 13);
                    }
                    k = playerInfo.lives - 5 - weaponImages[8].getHeight();
                } else
                if(playerInfo.dirty == 2)
                {
                    j = 8;
                    if(playerInfo.phase == 0)
                    {
                        i = playerInfo.score - 11;
                    } else
                    {
                        i = playerInfo.score - (weaponImages[8].getWidth() - 11);
                    }
                    k = playerInfo.lives - 2 - weaponImages[8].getHeight();
                }
                if(playerInfo.dirty == 0 || playerInfo.dirty == 1 || playerInfo.dirty == 2)
                {
                    drawImageAtCamera(weaponImages[j], i, k, 0);
                }
            }
            if(mode == 15)
            {
                // For paused values 1 to 12 the effect keeps the y saved earlier. Otherwise it
                // follows lives and saves that value, so the effect stays at the height it had
                // before the pause.
                if(playerInfo.paused != 0 && playerInfo.paused < 13)
                {
                    k = effectPositions[0][1] - images[3 + animFrame2 % 2].getHeight() / 4;
                } else
                {
                    k = playerInfo.lives - images[3 + animFrame2 % 2].getHeight() / 4;
                    effectPositions[0][1] = playerInfo.lives;
                }
                drawImageAtCamera(images[3 + animFrame2 % 2], playerInfo.score - images[3 + animFrame2 % 2].getWidth() / 2, k, 0);
            }
            // This advances to the next frame only on a normal exit. Any exception, such as
            // reading past the end of a frameData row, leaves the frame in place and simply ends
            // this draw.
            playerInfo.dirty++;
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Draws a gauge at (i, j) that is k pixels wide with fill style l and i1 percent filled. It
     * paints a black background, fills with 4-pixel tiles, then adds 6-pixel frame tiles on the
     * top and bottom edges and an end cap at each side.
     */
    private void drawBar(int i, int j, int k, int l, int i1)
    {
        fillRectColor(0, i + 1, j, k - 2, 8);
        // The tile count is the filled width divided by 4, plus 1. The last tile is pinned so it
        // ends at the filled length. For k = 100 and 50 percent that gives 13 tiles: x+0 through
        // x+44, and a last one at x+46 that ends at 50.
        int j1 = (((k * i1) / 100) / 4) + 1;
        if(i1 != 0)
        {
            for(int k1 = 0; k1 < j1; k1++)
            {
                int i2 = 0;
                if(k1 == j1 - 1)
                {
                    i2 = (i + ((k * i1) / 100)) - 4;
                } else
                {
                    i2 = i + (k1 << 2);
                }
                drawImageWithMode(itemImages2[12 + l], i2, j + 1, 0);
            }

        }
        // The frame tiles likewise pin their last tile to x+k-7, so the border always ends at the
        // bar's right edge and never runs past it.
        int l1 = ((k - 2) / 6) + 1;
        for(int j2 = 0; j2 < l1; j2++)
        {
            int l2 = 0;
            if(j2 == l1 - 1)
            {
                l2 = (i + k) - 7;
            } else
            {
                l2 = (i + 1) + (j2 * 6);
            }
            drawImageWithMode(itemImages2[10], l2, j, 0);
            drawImageWithMode(itemImages2[10], l2, j + 7, 0);
        }

        drawImageWithMode(itemImages2[11], i, j + 1, 0);
        drawImageWithMode(itemImages2[11], i + k - 1, j + 1, 0);
    }

    /**
     * Draws a k by l box at (i, j). When flag is set it fills the box with 15-pixel background
     * tiles, and when flag1 is set it adds 11-pixel edge tiles and 6-pixel corners, with mirror
     * modes for the opposite sides.
     */
    private void drawPanel(int i, int j, int k, int l, boolean flag, boolean flag1)
    {
        // Each axis gets size / 15 + 1 tiles, and the last one is pinned to the far edge. Width
        // 143 gives 10 columns at offsets 0 to 120 and one at 128, so the tiles overlap in place
        // of spilling past the box.
        int i1 = (k / 15) + 1;
        int j1 = (l / 15) + 1;
        if(flag)
        {
            for(int k1 = 0; k1 < i1; k1++)
            {
                for(int j2 = 0; j2 < j1; j2++)
                {
                    int i2 = 0;
                    int j3 = 0;
                    if(k1 == i1 - 1)
                    {
                        i2 = (i + k) - 15;
                    } else
                    {
                        i2 = i + k1 * 15;
                    }
                    if(j2 == j1 - 1)
                    {
                        j3 = (j + l) - 15;
                    } else
                    {
                        j3 = j + j2 * 15;
                    }
                    drawImageWithMode(popupImages[0], i2, j3, 0);
                }

            }

        }
        if(!flag1)
        {
            return;
        }
        int l1 = (k / 11) + 1;
        for(int j4 = 0; j4 < l1; j4++)
        {
            int l4 = 0;
            if(j4 == l1 - 1)
            {
                l4 = (i + k) - 11;
            } else
            {
                l4 = i + j4 * 11;
            }
            // The top and bottom edges use the same tile with modes 2 and 0, and the left and
            // right edges use modes 0 and 1, so one image serves for the opposite sides.
            drawImageWithMode(popupImages[2], l4, j, 2);
            drawImageWithMode(popupImages[2], l4, (j + l) - 3, 0);
        }

        int l2 = (l / 11) + 1;
        for(int k3 = 0; k3 < l2; k3++)
        {
            int i5 = 0;
            if(k3 == l2 - 1)
            {
                i5 = (j + l) - 11;
            } else
            {
                i5 = j + k3 * 11;
            }
            drawImageWithMode(popupImages[1], i, i5, 0);
            drawImageWithMode(popupImages[1], (i + k) - 3, i5, 1);
        }

        drawImageWithMode(popupImages[3], i, j, 0);
        drawImageWithMode(popupImages[3], i + k - 6, j, 1);
        drawImageWithMode(popupImages[4], i, j + l - 6, 0);
        drawImageWithMode(popupImages[4], i + k - 6, j + l - 6, 1);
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
            // The first gauge is bonus scaled to 129 pixels out of scrollY, clamped at 0; bonus 50
            // of 200 gives 32 pixels. Each row below is shifted one pixel further left, which
            // gives the bar its slanted edge.
            if((i = (129 * playerInfo.bonus) / playerInfo.scrollY) < 0)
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
            // The second gauge scales combo by shakeTime in the same way but has no clamp at 0.
            i = (129 * playerInfo.combo) / playerInfo.shakeTime;
            fillRectColor(16316416, 27, 26, i, 1);
            fillRectColor(16567298, 26, 27, i, 1);
            fillRectColor(16289792, 25, 28, i, 2);
            fillRectColor(14450180, 24, 30, i, 1);
            fillRectColor(13202434, 23, 31, i, 1);
            fillRectColor(11616006, 22, 32, i, 2);
            fillRectColor(10168070, 22, 34, i, 1);
            byte byte0 = playerInfo.sound;
            // Remaps sound 0, 1, 2, 3 and 4 to icons 1, 4, 2, 3 and 0. Other values pass through
            // unchanged, and the result is offset by 1 into buttonImages.
            if(playerInfo.sound == 0)
            {
                byte0 = 1;
            } else
            if(playerInfo.sound == 1)
            {
                byte0 = 4;
            } else
            if(playerInfo.sound == 2)
            {
                byte0 = 2;
            } else
            if(playerInfo.sound == 3)
            {
                byte0 = 3;
            } else
            if(playerInfo.sound == 4)
            {
                byte0 = 0;
            }
            drawImageWithMode(buttonImages[byte0 + 1], 9, 14, 0);
            // Always draws six digits of timeLeft, right to left from x 226 at 6-pixel steps, with
            // leading zeros shown.
            i = playerInfo.timeLeft;
            for(byte byte1 = 0; byte1 < 6; byte1++)
            {
                drawImageWithMode(attackImages[i % 10], 226 - byte1 * 6, 15, 0);
                i /= 10;
            }

            int i1;
            int j;
            // The level is right-aligned using up to two digits: 7 draws at x 213, while 12 draws
            // the 2 at 217 and the 1 at 210. Values of 100 or more show only their last two
            // digits.
            if((j = playerInfo.level) >= 10)
            {
                i1 = 217;
            } else
            {
                i1 = 213;
            }
            for(byte byte2 = 0; byte2 < 2; byte2++)
            {
                drawImageWithMode(charImagesRight[j % 10], i1 - byte2 * 7, 36, 0);
                if((j /= 10) == 0)
                {
                    break;
                }
            }

            drawImageWithMode(hudImages[1], 8, 276, 0);
            // Centres the class icon horizontally at x 52 and vertically at y 287, since
            // subtracting -8 adds 8.
            drawImageWithMode(hudImages[7 + classIcon], 52 - hudImages[7 + classIcon].getWidth() / 2, ((196 - hudImages[7 + classIcon].getHeight() / 2) - -8) + 83, 0);
            if(playerInfo.slot > 80)
            {
                drawImageWithMode(hudImages[4 + animFrame2 % 3], 162, 264, 0);
            }
            drawImageWithMode(hudImages[2], 165, 277, 0);
            // One pip appears per 20 points of slot, counted as k * 20 < slot: slot 1 to 20 shows
            // one pip, 100 shows five and 0 shows none.
            for(int k = 0; k < 5; k++)
            {
                if(k * 20 < playerInfo.slot)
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
     * Applies a bonus of the given type and amount to playerInfo; unknown types are ignored.
     */
    private void applyStatBonus(byte byte0, byte byte1)
    {
        switch(byte0)
        {
        // Types 0, 1 and 3 restore a percentage of the maximum, capped at the maximum. Amount 25
        // with scrollY 200 adds 50 to bonus.
        case 0:
            playerInfo.bonus += (playerInfo.scrollY * byte1) / 100;
            if(playerInfo.bonus > playerInfo.scrollY)
            {
                playerInfo.bonus = playerInfo.scrollY;
            }
            break;

        case 1:
            playerInfo.combo += (playerInfo.shakeTime * byte1) / 100;
            if(playerInfo.combo > playerInfo.shakeTime)
            {
                playerInfo.combo = playerInfo.shakeTime;
            }
            break;

        case 2:
            // Each point adds 20 slot, with a ceiling of 100.
            if(playerInfo.slot + byte1 * 20 > 100)
            {
                playerInfo.slot = 100;
                return;
            }
            playerInfo.slot += byte1 * 20;
            break;

        case 3:
            playerInfo.bonus += (playerInfo.scrollY * byte1) / 100;
            if(playerInfo.bonus > playerInfo.scrollY)
            {
                playerInfo.bonus = playerInfo.scrollY;
            }
            playerInfo.combo += (playerInfo.shakeTime * byte1) / 100;
            if(playerInfo.combo > playerInfo.shakeTime)
            {
                playerInfo.combo = playerInfo.shakeTime;
            }
            break;

        case 4:
            // The counter is capped at 99 by trimming the amount first, so the maximum and current
            // value grow by 5 per point actually added. With vibrate 97 and amount 5, only 2 are
            // added, and bonus and scrollY each rise by 10.
            if(playerInfo.vibrate + byte1 > 99)
            {
                byte1 = (byte)(99 - playerInfo.vibrate);
            }
            playerInfo.vibrate += byte1;
            playerInfo.bonus += byte1 * 5;
            playerInfo.scrollY += byte1 * 5;
            break;

        case 5:
            playerInfo.hintShown += byte1;
            if(playerInfo.hintShown > 99)
            {
                playerInfo.hintShown = 99;
            }
            break;

        case 6:
            if(playerInfo.musicOn + byte1 > 99)
            {
                byte1 = (byte)(99 - playerInfo.musicOn);
            }
            playerInfo.musicOn += byte1;
            playerInfo.shakeTime += byte1 * 5;
            playerInfo.combo += byte1 * 5;
            break;

        case 7:
            playerInfo.soundOn += byte1;
            if(playerInfo.soundOn > 99)
            {
                playerInfo.soundOn = 99;
            }
            break;
        }
    }

    /**
     * Draws the 5 by 3 visible item grid starting at row pageOffset, together with each item's
     * count, the selected item's name and price, the scroll arrows and a blinking cursor. Each
     * call toggles blinkPhase.
     */
    private void drawInventory()
    {
        fillRectColor(9574423, 45, 90, 145, 27);
        drawPanel(46, 91, 143, 25, true, false);
        for(int j = 0; j < 5; j++)
        {
            for(int k = 0; k < 3; k++)
            {
                int i = 16 + j * 29;
                int i1 = 102 + k * 29;
                i += 29;
                i1 += 23;
                int i2;
                // The item index is the visible row plus pageOffset, times 5, plus the column.
                // Items 0 to 14, 15 to 29, 30 to 34 and 35 to 37 come from four sprite sheets,
                // where each frame is 24 by 22 pixels and frames are spaced 25 pixels apart. From
                // index 38 on, the cell is drawn empty. For example, row 1 and column 2 with
                // pageOffset 2 gives item 17, at offset 50 in the second sheet.
                if((i2 = (k + pageOffset) * 5 + j) < 15)
                {
                    drawImageClipped(itemImages2[25], i + 3, i1 + 4, i2 * 25, 0, 24, 22);
                } else
                if(i2 < 30)
                {
                    drawImageClipped(itemImages2[26], i + 3, i1 + 4, (i2 - 15) * 25, 0, 24, 22);
                } else
                if(i2 < 35)
                {
                    drawImageClipped(itemImages2[27], i + 3, i1 + 4, (i2 - 30) * 25, 0, 24, 22);
                } else
                if(i2 < 38)
                {
                    drawImageClipped(itemImages2[28], i + 3, i1 + 4, (i2 - 35) * 25, 0, 24, 22);
                } else
                {
                    drawImageWithMode(itemImages2[24], i + 3, i1 + 3, 0);
                    drawImageWithMode(itemImages2[23], i, i1, 0);
                    continue;
                }
                // An item whose saveBuffer count is 0 gets the dimming overlay, and counts are
                // drawn only for items below 35.
                if(playerInfo.saveBuffer[i2] == 0)
                {
                    drawImageWithMode(itemImages2[24], i + 3, i1 + 3, 0);
                }
                drawImageWithMode(itemImages2[23], i, i1, 0);
                if(i2 < 35)
                {
                    // Counts show at most two digits, with the tens digit placed 5 pixels left of
                    // the units digit.
                    if(playerInfo.saveBuffer[i2] >= 10)
                    {
                        drawImageClipped(itemImages2[34], (i + 23) - 5, i1 + 20, (playerInfo.saveBuffer[i2] / 10) * 5, 0, 5, 7);
                    }
                    drawImageClipped(itemImages2[34], i + 23, i1 + 20, (playerInfo.saveBuffer[i2] % 10) * 5, 0, 5, 7);
                }
            }

        }

        setColor(0xffffff);
        drawString(itemNames[pageIndex], 80 - measureText(itemNames[pageIndex]) / 2 + 29, 98);
        drawImageWithMode(hudImages[12], 144, 93, 0);
        if(pageIndex < 25)
        {
            int l = itemPrices[pageIndex];
            if(screenId == 18 && bossPhase == 1)
            {
                // On screen 18 with bossPhase 1 the price is cut to 80 percent using integer
                // division.
                l = (l * 80) / 100;
            }
            // The price is drawn from its thousands, hundreds and tens digits followed by a fixed
            // 0, so the units digit is never drawn. 1250 gives 1 and 2 at x 139 and 145, then 5
            // and 0 at 151 and 157. 350 gives 3 at 142 and then 5 and 0 at 148 and 154.
            int l4 = l / 1000;
            int l2 = (l - l4 * 1000) / 100;
            int j3 = (l % 100) / 10;
            int l3 = 116;
            if(l4 != 0)
            {
                drawImageClipped(itemImages2[34], 139, 108, l4 * 5, 0, 5, 7);
                drawImageClipped(itemImages2[34], 145, 108, l2 * 5, 0, 5, 7);
                l3 += 6;
            } else
            if(l2 != 0)
            {
                l3 = 119;
                drawImageClipped(itemImages2[34], 142, 108, l2 * 5, 0, 5, 7);
            }
            drawImageClipped(itemImages2[34], l3 + 29, 108, j3 * 5, 0, 5, 7);
            drawImageClipped(itemImages2[34], (l3 + 6) + 29, 108, 0, 0, 5, 7);
        } else
        {
            drawString("-", 147, 107);
        }
        if(pageOffset > 0)
        {
            drawImageClipped(itemImages2[35], 179, 118, 0, 0, 9, 6);
        }
        if(pageOffset < 5)
        {
            drawImageClipped(itemImages2[35], 179, 214, 0, 6, 9, 6);
        }
        if(blinkPhase == 0)
        {
            blinkPhase = 1;
        } else
        {
            blinkPhase = 0;
        }
        // On screen 18 a nonzero buyResult holds the cursor still in place of letting it blink.
        if(screenId == 18 && buyResult != 0)
        {
            blinkPhase = 0;
        }
        // The cursor sits over the cell of pageIndex relative to pageOffset. When blinkPhase is 1
        // it uses popupImages[5] and shifts up and left by one pixel.
        drawImageWithMode(popupImages[6 - blinkPhase], (16 + (pageIndex % 5) * 29 - 1 - blinkPhase) + 29, (102 + (pageIndex / 5 - pageOffset) * 29 - blinkPhase) + 23, 0);
    }

}
