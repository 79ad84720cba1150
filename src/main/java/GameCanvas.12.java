/*
 * Draws a four-tab menu screen over the game and a dialog card with portrait and text. paintScreen
 * repaints the bottom strip, draws the tab strip and a framed panel, then draws the page that
 * subState selects: a stats page of digit images, a four-row list, an inventory page, or a combine
 * page. On the combine page, two chosen inventory slots produce a random result in the third slot
 * while dialogStep advances once per paint. pageIndex marks the highlighted entry on every page
 * and also picks the popup message. drawCard reads subState as well, to choose the card's portrait
 * and its block of three text lines.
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
    private int level;
    /**
     * Horizontal inset used to right-align the bottom-right label.
     */
    private byte backMargin = 5;
    /**
     * Distance from the screen bottom to the baseline row of the two bottom labels.
     */
    private byte bottomMargin = 25;
    private int timer;
    private long lastTime;
    private int screenWidth;
    private int screenHeight;
    private int levelWidth;
    private int cameraY;
    private int bounceOffset;
    private byte phase2;
    private byte flashPhase;
    private byte cardCount;
    private Sprite[] sprites = new Sprite[100];
    private GameState player = new GameState();
    private Bullet[] monsters = new Bullet[76];
    private Image[] dialogImages = new Image[50];
    private Image[] iconImages = new Image[40];
    private Image[] itemImages2 = new Image[100];
    private Image[] popupImages = new Image[50];
    /**
     * Combine slots hold item ids, with -1 meaning empty; the combine page uses entries 0 and 1 as
     * inputs and 2 as the output.
     */
    private int[] inventory = new int[4];
    private byte subState = 0;
    private int pageIndex = 0;
    private int animFrame2 = 0;
    private boolean dialogOpen;
    /**
     * Counts paints since the combine page's dialog opened; the result is rolled at 5, and the
     * value is kept at 10 or above afterwards.
     */
    private int dialogStep;
    private Image[] attackImages = new Image[10];
    private Image[] charImagesLeft = new Image[10];
    private Image[] attriIconImages = new Image[10];
    /**
     * Toggles 0/1 on each combine-page paint so the cursor alternates between two images and a
     * one-pixel offset.
     */
    private byte blinkPhase;
    private byte pageOffset;
    /**
     * Flat x,y pairs: pairs 0-3 place the four stat buttons and pairs 4-7 place their value boxes;
     * both get the 29,23 offset when drawn.
     */
    private static int[] buttonPositions;
    /**
     * Flat x,y pairs: pair 0 is the list origin, pair 2 the label column, and pairs 3-5 place
     * three extra images.
     */
    private static int[] rowPositions;
    /**
     * Flat x,y pairs, one per combine slot, indexed by slot or by pageIndex for the cursor.
     */
    private static int[] exitCoords;
    /**
     * Indexed by item id to label a filled combine slot.
     */
    private static String[] itemNames;
    private byte messageTimer;
    private String[] messages;
    /**
     * Indexed [card][subState]; an entry is a dialogImages index, or -1 for no portrait.
     */
    private static byte[][] cardImageIndex;
    /**
     * Indexed [card][subState * 3 + line], so each subState owns a block of three lines.
     */
    private static String[][] cardTexts;
    /**
     * Text for cards 14 and above, indexed from card 14 and laid out like cardTexts.
     */
    private String[][] altDialogLines;

    /**
     * Repaints the full menu each frame; pageIndex is the highlighted item and subState the open
     * tab.
     */
    private void paintScreen() {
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
                    this.drawImageWithMode(this.itemImages2[1], tab * 39 + 10 + 29, 73, 0);
                    this.drawImageWithMode(this.itemImages2[tab + 6], tab * 39 + 10 + 7 + 29, 76, 0);
                } else {
                    this.drawImageWithMode(this.itemImages2[0], tab * 39 + 10 + 29, 64, 0);
                    this.drawImageWithMode(this.itemImages2[tab + 2], tab * 39 + 10 + 9 + 29, 68, 0);
                }
            }

            this.fillRectColor(16776105, 39, 85, 157, 138);
            this.drawPanel(39, 85, 157, 138, false, true);
            if (this.subState == 0) {
                this.drawPanel(47, 99, 141, 111, true, true);
                // Bar percentage is tick scaled by scrollX; e.g. tick 30 and scrollX 120 give 25.
                this.drawBar(102, 135, 79, 1, this.player.tick * 100 / this.player.scrollX);
                this.drawImageWithMode(this.attriIconImages[0], 76, 136, 0);
                this.drawImageWithMode(this.attriIconImages[1], 54, 158, 0);
                this.drawImageWithMode(this.attriIconImages[2], 54, 181, 0);
                this.drawImageWithMode(this.attriIconImages[3], 120, 158, 0);
                this.drawImageWithMode(this.attriIconImages[4], 115, 181, 0);
                this.drawImageWithMode(this.attriIconImages[5], 54, 108, 0);
                this.drawImageWithMode(this.itemImages2[33], 55, 135, 0);

                // In (button + 4 << 1), + binds tighter than <<, so it selects pair button+4 (the
                // value box), while button << 1 selects the button itself.
                for (int button = 0; button < 4; ++button) {
                    if (this.pageIndex == button) {
                        this.drawImageWithMode(this.attriIconImages[6], buttonPositions[button << 1] + 29, buttonPositions[(button << 1) + 1] + 23, 0);
                    } else {
                        this.drawImageWithMode(this.itemImages2[17], buttonPositions[button << 1] + 29, buttonPositions[(button << 1) + 1] + 23, 0);
                    }

                    this.drawImageWithMode(this.itemImages2[16], buttonPositions[button + 4 << 1] + 29, buttonPositions[(button + 4 << 1) + 1] + 23, 0);
                    // Each value is shown as two digits cut from the 5x7 digit strip
                    // itemImages2[34]; e.g. 37 gives tens 3 at source x 15 and ones 7 at source x
                    // 35. A zero tens digit is not drawn.
                    byte ones = 0;
                    byte tens = 0;
                    if (button == 0) {
                        ones = (byte) (this.player.soundOn % 10);
                        tens = (byte) (this.player.soundOn / 10);
                    } else if (button == 1) {
                        ones = (byte) (this.player.musicOn % 10);
                        tens = (byte) (this.player.musicOn / 10);
                    } else if (button == 2) {
                        ones = (byte) (this.player.vibrate % 10);
                        tens = (byte) (this.player.vibrate / 10);
                    } else if (button == 3) {
                        ones = (byte) (this.player.hintShown % 10);
                        tens = (byte) (this.player.hintShown / 10);
                    }

                    if (tens != 0) {
                        this.drawImageClipped(this.itemImages2[34], buttonPositions[button + 4 << 1] + 3 + 29, buttonPositions[(button + 4 << 1) + 1] + 2 + 23, tens * 5, 0, 5, 7);
                    }

                    this.drawImageClipped(this.itemImages2[34], buttonPositions[button + 4 << 1] + 8 + 29, buttonPositions[(button + 4 << 1) + 1] + 2 + 23, ones * 5, 0, 5, 7);
                }

                // Level is drawn with the ten digit images in charImagesLeft: level 7 draws digit
                // 7 at x=82, while level 12 draws 1 at x=82 and 2 at x=90.
                if (this.player.level / 10 != 0) {
                    this.drawImageWithMode(this.charImagesLeft[this.player.level / 10], 82, 134, 0);
                }

                if (this.player.level / 10 == 0) {
                    this.drawImageWithMode(this.charImagesLeft[this.player.level % 10], 82, 134, 0);
                } else {
                    this.drawImageWithMode(this.charImagesLeft[this.player.level % 10], 90, 134, 0);
                }

                // Unlike level, the ones digit of flash stays at x=96 whether or not a tens digit
                // is drawn at x=90.
                if (this.player.flash / 10 != 0) {
                    this.drawImageWithMode(this.attackImages[this.player.flash / 10], 90, 115, 0);
                }

                this.drawImageWithMode(this.attackImages[this.player.flash % 10], 96, 115, 0);
            } else if (this.subState == 1) {
                // Four rows 31 pixels apart; each icon is a 24x24 cell at source x row*25, and
                // rows other than pageIndex get the overlay image on top.
                for (int row = 0; row < 4; ++row) {
                    this.drawImageClipped(this.itemImages2[22], rowPositions[0] + 3 + 29, rowPositions[1] + 3 + row * 31 + 23, row * 25, 0, 24, 24);
                    if (row != this.pageIndex) {
                        this.drawImageWithMode(this.itemImages2[24], rowPositions[0] + 3 + 29, rowPositions[1] + 3 + row * 31 + 23, 0);
                    }

                    this.drawImageWithMode(this.itemImages2[23], rowPositions[0] + 29, rowPositions[1] + row * 31 + 23, 0);
                    this.drawImageWithMode(this.itemImages2[row + 18], rowPositions[4] + 29, rowPositions[5] + row * 31 + 23, 0);
                    // One-pixel separator under each row, reaching from the list origin to x=191.
                    this.fillRectColor(5377035, rowPositions[0] + 29, rowPositions[1] + 30 + row * 31 + 23, 162 - rowPositions[0], 1);
                }

                this.drawImageWithMode(this.itemImages2[36], 93, 185, 0);
                this.drawImageWithMode(this.popupImages[26], 85, 158, 0);
                this.drawImageWithMode(this.popupImages[28], 77, 123, 0);
                this.drawImageWithMode(this.popupImages[27], 84, 91, 0);

                // (row + 3 << 1) gives pair indices 6, 8 and 10, i.e. pairs 3-5 of rowPositions.
                for (int row = 0; row < 3; ++row) {
                    this.drawImageWithMode(this.popupImages[25], rowPositions[row + 3 << 1] + 29, rowPositions[(row + 3 << 1) + 1] + 23, 0);
                }
            } else if (this.subState == 2) {
                this.drawInventory();
            } else if (this.subState == 3) {
                // Item ids map to four sprite sheets, each cell 25 pixels wide and cropped to
                // 24x22: ids 0-14, 15-29, 30-34 and 35-38. E.g. id 17 uses itemImages2[26] at
                // source x 50. Ids of 39 or more get a name but no icon.
                for (int slot = 0; slot < 3; ++slot) {
                    if (this.inventory[slot] == -1) {
                        this.drawImageWithMode(this.itemImages2[24], exitCoords[slot << 1] + 3 + 29, exitCoords[(slot << 1) + 1] + 3 + 23, 0);
                    } else if (this.inventory[slot] < 15) {
                        this.drawImageClipped(this.itemImages2[25], exitCoords[slot << 1] + 3 + 29, exitCoords[(slot << 1) + 1] + 4 + 23, this.inventory[slot] * 25, 0, 24, 22);
                    } else if (this.inventory[slot] < 30) {
                        this.drawImageClipped(this.itemImages2[26], exitCoords[slot << 1] + 3 + 29, exitCoords[(slot << 1) + 1] + 4 + 23, (this.inventory[slot] - 15) * 25, 0, 24, 22);
                    } else if (this.inventory[slot] < 35) {
                        this.drawImageClipped(this.itemImages2[27], exitCoords[slot << 1] + 3 + 29, exitCoords[(slot << 1) + 1] + 4 + 23, (this.inventory[slot] - 30) * 25, 0, 24, 22);
                    } else if (this.inventory[slot] < 39) {
                        this.drawImageClipped(this.itemImages2[28], exitCoords[slot << 1] + 3 + 29, exitCoords[(slot << 1) + 1] + 4 + 23, (this.inventory[slot] - 35) * 25, 0, 24, 22);
                    }

                    this.drawImageWithMode(this.itemImages2[23], exitCoords[slot << 1] + 29, exitCoords[(slot << 1) + 1] + 23, 0);
                    this.setColor(8405056);
                    if (this.inventory[slot] != -1) {
                        // The name is centered on x+15 of the slot by subtracting half its
                        // measured width.
                        this.drawString(itemNames[this.inventory[slot]], exitCoords[slot << 1] + 15 - this.measureText(itemNames[this.inventory[slot]]) / 2 + 29, exitCoords[(slot << 1) + 1] + 34 + 23);
                    }
                }

                // Toggled every paint here; while the dialog is open it is reset to 0 further
                // down, so the cursor stops alternating.
                if (this.blinkPhase == 0) {
                    this.blinkPhase = 1;
                } else {
                    this.blinkPhase = 0;
                }

                if (this.dialogOpen) {
                    byte progress;
                    // Progress grows 20 per step and holds at 100 from step 5; e.g. step 3 gives
                    // 60.
                    if (this.dialogStep < 5) {
                        progress = (byte) (this.dialogStep * 20);
                    } else {
                        progress = 100;
                    }

                    this.drawBar(54, 151, 130, 3, progress);
                    byte resultImage = -1;
                    if (this.dialogStep == 5) {
                        // combine the two selected items into the third slot
                        if (this.player.hintShown / 2 + 30 > this.randomRange(0, 99)) {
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
                            ++this.player.saveBuffer[this.inventory[2]];
                        }

                        this.inventory[1] = -1;
                        this.inventory[0] = -1;
                    } else if (this.dialogStep != 7 && this.dialogStep != 9) {
                        if (this.dialogStep == 8 || this.dialogStep >= 10) {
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
                        this.drawImageWithMode(this.itemImages2[resultImage], (this.screenWidth - this.itemImages2[resultImage].getWidth()) / 2, 150 - this.itemImages2[resultImage].getHeight() + 23, 0);
                    }

                    // Past 1000 the step drops back to 100, so it never overflows a byte cast path
                    // and stays in the steady "10 or more" range.
                    if (this.dialogStep > 1000) {
                        this.dialogStep = 100;
                    } else {
                        ++this.dialogStep;
                    }

                    this.blinkPhase = 0;
                } else {
                    // While closed, the bar is empty and the cursor marks the slot at pageIndex.
                    this.drawBar(54, 151, 130, 3, 0);
                    this.drawImageWithMode(this.popupImages[6 - this.blinkPhase], exitCoords[this.pageIndex << 1] - this.blinkPhase + 29, exitCoords[(this.pageIndex << 1) + 1] - this.blinkPhase + 23, 0);
                }
            }

            // One label is right-aligned against backMargin and the other starts at x=5; both sit
            // bottomMargin above the screen bottom.
            this.drawOutlinedText("返回", this.screenWidth - this.backMargin - this.measureText("返回"), this.screenHeight - this.bottomMargin);
            this.drawOutlinedText("菜单移动:4628", 5, this.screenHeight - this.bottomMargin);
            // The popup stays for as many paints as messageTimer holds, losing one per paint.
            if (this.messageTimer > 0) {
                int panelY = 130;
                byte row;
                // The panel row is pageIndex / 5 - pageOffset: row 0 puts the panel at y=159 and
                // row 1 at y=188; any other row puts it at y=120. E.g. pageIndex 7 with pageOffset
                // 0 gives row 1.
                if ((row = (byte) (this.pageIndex / 5 - this.pageOffset)) == 0) {
                    panelY += 29;
                } else if (row == 1) {
                    panelY += 58;
                } else {
                    panelY -= 10;
                }

                this.drawPanel((this.screenWidth - 176) / 2, panelY, 176, 50, true, true);
                this.setColor(16777215);
                // The popup text is the message at the current pageIndex.
                this.drawString(this.messages[this.pageIndex], 40, panelY + 19);
                --this.messageTimer;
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
        if (cardImageIndex[cardIndex][this.subState] != -1) {
            this.drawImageWithMode(this.dialogImages[cardImageIndex[cardIndex][this.subState]], 6, 8, 0);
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
            // The icon alternates between two frames on the parity of animFrame2 and is raised by
            // its own height, so y is its bottom edge.
            this.drawImageAtCamera(this.iconImages[0 + this.animFrame2 % 2], x, y - this.iconImages[0 + this.animFrame2 % 2].getHeight(), this.player.phase);
        }

    }
}
