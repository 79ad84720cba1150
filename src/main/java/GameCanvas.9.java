/*
 * Draws, and steps forward, several screens of a canvas game. These are a player fall-and-land
 * step, a weighted random pick, an intro sequence, a confirmation dialog, stat and selection
 * panels, a scrolling story screen that resets progress, a paged help text, a menu, a splash image
 * and a stage board that traces routes between nodes. Fields such as animFrame, animFrame2,
 * bonusTimer2, subState and screenId carry frame counters and selections between calls. Each draw
 * method therefore paints one frame and moves its counter on. Setting screenId to 21 with loadStep
 * 0 after filling a new loadingImages array hands over to another screen.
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
	 * backMargin insets the right-hand soft-key label from the right edge, and bottomMargin puts
	 * the soft-key labels above the bottom edge.
	 */
	private byte backMargin = 5;
	private byte bottomMargin = 25;
	private int timer;
	private int screenWidth;
	private int screenHeight;
	private int mapHeight;
	private int cameraX;
	private int cameraY;
	private int bounceOffset;
	private int cursor;
	private byte direction;
	private Sprite[] sprites = new Sprite[100];
	private GameState player = new GameState();
	/**
	 * Each row is read as {left x, surface y, width} by updateFalling.
	 */
	private int[][] platforms;
	private Image[] dialogImages = new Image[50];
	private Image[] boardImages;
	private Image[] loadingImages;
	private Image[] endImages = new Image[1];
	private Image[] popupImages = new Image[50];
	private byte screenId;
	private int animMode;
	private int killCount = 0;
	private int animFrame = 0;
	private int coinCount;
	private boolean animating;
	private int bonusTimer2;
	private int[] inventory = new int[4];
	/**
	 * -1 means no slot is chosen. Otherwise drawBoard uses it to pick a triple in
	 * cellData[killCount].
	 */
	private byte activeSlot = -1;
	private byte mode = 0;
	private int actionPhase = 0;
	private int actionDuration = 0;
	private byte subState = 0;
	private int comboTimer = 0;
	private int animFrame2 = 0;
	private Image[] charImagesLeft = new Image[10];
	private Image[] charImagesRight = new Image[10];
	private byte[][] animationFrames2;
	private String[] messages2;
	private static int[][] buttonPositions2;
	private boolean hasSave;
	private String[] creditLines;
	private byte blinkPhase;
	private byte bossPhase;
	private static String[] labels;
	private static int[] boardOffsets;
	private int loadStep;
	/**
	 * frameData[6] holds fall records with a stride of 5, and the fall step sits at offset 4 of
	 * the record that coinCount selects.
	 */
	private byte[][] frameData;
	private static int[][] cellCoords;
	private static byte[][] cellData;
	private static int scrollOffset;

	/**
	 * Moves the player one vertical step. player.score is the x coordinate and player.lives is the
	 * y coordinate, which grows downward. Any exception ends the step silently.
	 */
	private void updateFalling() {
		try {
			// Standing: stay snapped to a nearby platform, otherwise start falling
			if (player.paused == 2 || player.paused == 0) {
				for (int i = 0; i < platforms.length; i++) {
					// Snap tolerance is under 10 px either way. With a platform at y 100, a player
					// at 93 snaps to 100, but one at 89 does not.
					if (player.score >= platforms[i][0] && player.score <= platforms[i][0] + platforms[i][2] && abs(player.lives - platforms[i][1]) < 10) {
						player.lives = platforms[i][1];
						return;
					}
				}
				// No platform is under the player, so falling begins: state 6, counter reset, and
				// actionPhase 13 with actionDuration 11.
				player.paused = 6;
				player.dirty = 0;
				actionPhase = 13;
				actionDuration = 11;
				return;
			}
			// Only states 12 and 1 can descend past this point.
			if (player.paused != 12 && player.paused != 1) {
				return;
			}
			if (player.paused == 12 && player.dirty >= 4) {
				return;
			}
			// In state 1, coinCount -1 means no fall sequence is running. When dirty reaches 2
			// during one, the state changes to 5 instead.
			if (player.paused == 1 && coinCount == -1) {
				return;
			}
			if (player.paused == 1 && player.dirty >= 2 && coinCount != -1) {
				player.paused = 5;
				player.dirty = 0;
				actionPhase = 6;
				return;
			}
			// Find the closest platform below the player within the current fall step
			int bestIndex = -1;
			int bestGap = 1000;
			for (int i = 0; i < platforms.length; i++) {
				if (player.score >= platforms[i][0] && player.score <= platforms[i][0] + platforms[i][2]) {
					int gap = platforms[i][1] - player.lives;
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
			if (bestIndex != -1 && frameData[6][coinCount * 5 + 4] >= bestGap) {
				player.lives = platforms[bestIndex][1];
				player.paused = 0;
				actionPhase = 0;
				actionDuration = 2;
				player.dirty = 0;
				spawnSprite(player.score, player.lives, player.phase, (byte) 0);
				// -1 ends the fall sequence, which is the value the state 1 check above tests.
				coinCount = -1;
				return;
			}
			// Not landing yet, so the player moves down by the step and moves on to the next
			// stride-5 record.
			player.lives += frameData[6][coinCount * 5 + 4];
			coinCount++;
		} catch (Exception ex) {
			return;
		}
	}

	// Picks a random entry of the group, weighted by its 15 values
	private byte pickWeightedIndex(byte group) {
		int total = 0;
		byte result = 0;
		for (byte j = 0; j < 15; j++) {
			total += animationFrames2[group][j];
		}
		// With weights 2, 0, 3 the total is 5. Rolls 0 to 1 pick entry 0 and rolls 2 to 4 pick
		// entry 2, so a zero weight is never chosen. The result is group*15+j, so group 2 entry 4
		// gives 34. If nothing matches, the result stays 0.
		int roll = randomRange(0, total);
		int running = 0;
		for (byte j = 0; j < 15; j++) {
			running += animationFrames2[group][j];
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
			if (animFrame == 25) {
				drawImageWithMode(dialogImages[2], 73, 83, 0);
			} else if (animFrame == 26) {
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
			if (hasSave) {
				int boxX = (screenWidth - 150) / 2;
				int boxY = (screenHeight - 100) / 2;
				if (popupImages[15] == null) {
					loadImages(popupImages, 0, "popup", 0, 15);
				}
				drawPanel(boxX, boxY, 150, 85, true, true);
				setColor(16777215);
				drawText("\u5f00\u59cb\u65b0\u6e38\u620f\u4f1a\u5220", boxX + 9, boxY + 18);
				drawText("\u9664\u8bb0\u5f55,\u662f\u5426\u7ee7\u7eed?", boxX + 9, boxY + 50);
				drawLabel("\u662f", 3, screenHeight - bottomMargin);
				drawLabel("\u5426", screenWidth - measureText("\u5426") - 2, screenHeight - bottomMargin);
				return;
			}
			drawImageWithMode(dialogImages[8], (screenWidth - 200) / 2, 226, 0);
			// dialogImages[9] is a strip of 15 px rows, and bossPhase picks the row. For example,
			// bossPhase 2 reads from source y 30.
			drawImageClipped(dialogImages[9], (screenWidth - dialogImages[9].getWidth()) / 2 + 1, 240, 0, 15 * bossPhase, dialogImages[9].getWidth(), 15);
			drawOutlinedText("\u786e\u5b9a", 2, screenHeight - bottomMargin);
			// Runs a 7-step cycle on animFrame2. Steps 2 and 6 show image 6, steps 3 and 5 show
			// image 11, and step 4 shows image 10 and commits subState to bossPhase, so the strip
			// row changes mid-cycle. Because the check comes before the increment, frame 7 is
			// still drawn before animating clears.
			if (animating) {
				int step;
				if ((step = animFrame2 % 7) != 2 && step != 6) {
					if (step != 3 && step != 5) {
						if (step == 4) {
							drawImageWithMode(dialogImages[10], 69, 236, 0);
							bossPhase = subState;
						}
					} else {
						drawImageWithMode(dialogImages[11], 70, 241, 0);
					}
				} else {
					drawImageWithMode(dialogImages[6], 75, 246, 0);
				}
				if (animFrame2 >= 7) {
					animating = false;
					return;
				}
				animFrame2++;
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
						drawImageWithMode(charImagesRight[inventory[i] / 10], 165 - charImagesRight[inventory[i] / 10].getWidth(), 99 + i * 14, 0);
						drawImageWithMode(charImagesRight[inventory[i] % 10], 174 - charImagesRight[inventory[i] % 10].getWidth(), 99 + i * 14, 0);
					}
					drawImageWithMode(dialogImages[5], 121, 73, 0);
					// player.flash uses the same two-digit layout with the other digit set.
					drawImageWithMode(charImagesLeft[player.flash / 10], 169 - charImagesLeft[player.flash / 10].getWidth(), 77, 0);
					drawImageWithMode(charImagesLeft[player.flash % 10], 178 - charImagesLeft[player.flash % 10].getWidth(), 77, 0);
					// bonusTimer2 is the selected row here, and it moves both markers by 14 px per
					// row.
					drawImageWithMode(dialogImages[6], 110, 98 + 14 * bonusTimer2, 0);
					drawImageWithMode(dialogImages[12], 180, 98 + 14 * bonusTimer2, 0);
					drawOutlinedText("\u786e\u5b9a", 5, screenHeight - bottomMargin);
					drawOutlinedText("\u8fd4\u56de", screenWidth - backMargin - measureText("\u8fd4\u56de"), screenHeight - bottomMargin);
				} else {
					for (int i = 0; i < 5; i++) {
						// Every button except the selected one (bonusTimer2) gets the dimming
						// overlay, image 13. The selected button's own picture, 14 + bonusTimer2,
						// is centred on (147, 106).
						drawImageWithMode(dialogImages[i + 7], buttonPositions2[i][0], buttonPositions2[i][1] - 7, 0);
						if (i != bonusTimer2) {
							drawImageWithMode(dialogImages[13], buttonPositions2[i][0], buttonPositions2[i][1] - 7, 0);
						}
					}
					drawImageWithMode(dialogImages[14 + bonusTimer2], 147 - dialogImages[14 + bonusTimer2].getWidth() / 2, 106 - dialogImages[14 + bonusTimer2].getHeight() / 2, 0);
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
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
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
				graphics.fillRect(28, 0 - scrollOffset, screenWidth, 40);
				graphics.fillRect(28, 162 - scrollOffset, screenWidth, 50);
				graphics.fillRect(28, 0 - scrollOffset, 26, screenHeight);
				graphics.fillRect(176, 0 - scrollOffset, 30, screenHeight);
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
					for (int lineIndex = 0; lineIndex < messages2.length; lineIndex++) {
						lastLineY = screenHeight + lineIndex * 20 - (animFrame - 55 << 1);
						drawText(messages2[lineIndex], (screenWidth - measureText(messages2[lineIndex])) / 2, lastLineY);
					}
					setClipRect(0, 0, screenWidth, screenHeight);
					drawRectColor(16777215, 5, 132, screenWidth - 10, screenHeight - 160);
					// Once the scrolling text has passed, reset the game state and start loading
					if (lastLineY < 105) {
						player.level = 1;
						player.scrollX = 360;
						player.tick = 0;
						player.mode = -1;
						mode = 1;
						player.timeLeft = 0;
						// Every save slot is cleared, so the new game starts from an empty buffer.
						for (int slot = 0; slot < player.saveBuffer.length; slot++) {
							player.saveBuffer[slot] = 0;
						}
						loadingImages = new Image[1];
						loadImages(loadingImages, 0, "loading1", 0, 0);
						screenId = 21;
						loadStep = 0;
					}
				}
				animFrame++;
				setColor(16777215);
				drawLabel("\u8df3\u8fc7:#", screenWidth - backMargin - measureText("\u8df3\u8fc7:#"), screenHeight - 25);
				return;
			}
		}
	}

	private void drawHelp() {
		drawPanel(0, 0, screenWidth, screenHeight, true, true);
		setColor(16777215);
		for (int i = comboTimer << 3; i < (8 + (comboTimer << 3) > creditLines.length ? creditLines.length : 8 + (comboTimer << 3)); i++) {
			drawText(creditLines[i], 25, 70 + (i - 8 * comboTimer) * 21);
		}
		graphics.setColor(16777215);
		graphics.drawString(new StringBuffer("< ").append(comboTimer + 1).append("/4 >").toString(), 120, screenHeight - bottomMargin, 17);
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

	private void drawSplash() {
		// Any exception while drawing only skips the splash for that frame.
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
				// boardOffsets stores one x,y pair per node: node i is at [2i] and [2i+1].
				drawImageWithMode(boardImages[i], boardX + boardOffsets[i << 1], boardY + boardOffsets[(i << 1) + 1], 0);
			}
			// Each cellData row holds triples {cell index, direction flag, label index}. For
			// killCount 1, 5 and 9, the count of lit routes is cut back according to player.mode.
			byte cellCount = (byte) (cellData[killCount].length / 3);
			if (killCount == 1) {
				if (player.mode == -1) {
					cellCount = 1;
				} else if (player.mode < 6) {
					cellCount = 2;
				} else if (player.mode < 8) {
					cellCount = 3;
				}
			}
			if (killCount == 5 && player.mode < 11) {
				cellCount = 1;
			}
			if (killCount == 9 && player.mode < 21) {
				cellCount = 1;
			}
			int cellIndex;
			// Every cell is a list of x,y dot pairs, drawn shifted by (-29, -34). Lit cells get a
			// two-tone 8x8/6x6 square, and the rest get a single 8x8 fill.
			for (cellIndex = 0; cellIndex < cellCoords.length; cellIndex++) {
				int hit = 0;
				for (int k = 0; k < cellCount; k++) {
					if (cellData[killCount][k * 3] == cellIndex) {
						hit = 1;
						break;
					}
				}
				for (int k = 0; k < cellCoords[cellIndex].length / 2; k++) {
					if (hit != 0) {
						fillRectColor(14548991, boardX + cellCoords[cellIndex][k << 1] - 29, boardY + cellCoords[cellIndex][(k << 1) + 1] - 34, 8, 8);
						fillRectColor(16777215, boardX + cellCoords[cellIndex][k << 1] + 1 - 29, boardY + cellCoords[cellIndex][(k << 1) + 1] + 1 - 34, 6, 6);
					} else {
						fillRectColor(7842474, boardX + cellCoords[cellIndex][k << 1] - 29, boardY + cellCoords[cellIndex][(k << 1) + 1] - 34, 8, 8);
					}
				}
			}
			int pos = 0;
			// Maps player.mode ranges to the node to outline. Mode 7 gives node 4, and modes above
			// 21 leave node 0.
			if (player.mode <= 1) {
				pos = 1;
			} else if (player.mode <= 2) {
				pos = 5;
			} else if (player.mode <= 3) {
				pos = 1;
			} else if (player.mode <= 4) {
				pos = 0;
			} else if (player.mode <= 5) {
				pos = 1;
			} else if (player.mode <= 7) {
				pos = 4;
			} else if (player.mode <= 8) {
				pos = 8;
			} else if (player.mode <= 9) {
				pos = 9;
			} else if (player.mode <= 10) {
				pos = 8;
			} else if (player.mode <= 11) {
				pos = 6;
			} else if (player.mode <= 12) {
				pos = 5;
			} else if (player.mode <= 13) {
				pos = 5;
			} else if (player.mode <= 14) {
				pos = 0;
			} else if (player.mode <= 15) {
				pos = 9;
			} else if (player.mode <= 16) {
				pos = 9;
			} else if (player.mode <= 18) {
				pos = 8;
			} else if (player.mode <= 19) {
				pos = 3;
			} else if (player.mode <= 21) {
				pos = 10;
			}
			// The outline toggles every call, so it blinks at half the frame rate.
			if (blinkPhase == 0) {
				int width = boardImages[cellIndex].getWidth();
				int height = boardImages[cellIndex].getHeight();
				drawRectColor(13369344, boardX + boardOffsets[pos << 1], boardY + boardOffsets[(pos << 1) + 1], width - 1, height - 1);
				drawRectColor(13369344, boardX + boardOffsets[pos << 1] + 1, boardY + boardOffsets[(pos << 1) + 1] + 1, width - 3, height - 3);
				blinkPhase = 1;
			} else {
				blinkPhase = 0;
			}
			// The node marker for killCount blinks on even animFrame2 values, offset (+4, +5) from
			// the node.
			if (animMode == 0) {
				if (animFrame2 % 2 == 0) {
					drawImageWithMode(boardImages[12], boardX + boardOffsets[killCount << 1] + 4, boardY + boardOffsets[(killCount << 1) + 1] + 5, 0);
				}
			} else if (animMode == 1) {
				drawImageWithMode(boardImages[12], boardX + boardOffsets[killCount << 1] + 4, boardY + boardOffsets[(killCount << 1) + 1] + 5, 0);
				// Traces the activeSlot route dot by dot. With direction flag 0 it grows from the
				// first dot; otherwise it grows backwards from the last. For example, with 6 dots,
				// flag 1 and animFrame 2, dots 4 and 5 are drawn. The trace restarts once all dots
				// are shown.
				byte cellA = cellData[killCount][activeSlot * 3];
				byte cellB = cellData[killCount][activeSlot * 3 + 1];
				int count = cellCoords[cellA].length / 2;
				int from;
				int end;
				if (cellB == 0) {
					from = 0;
					end = animFrame;
				} else {
					from = count - animFrame;
					end = count;
				}
				for (int s = from; s < end; s++) {
					fillRectColor(555518, boardX + cellCoords[cellA][s << 1] - 29, boardY + cellCoords[cellA][1 + (s << 1)] - 34, 8, 8);
					fillRectColor(566015, boardX + cellCoords[cellA][s << 1] + 1 - 29, boardY + cellCoords[cellA][1 + (s << 1)] + 1 - 34, 6, 6);
				}
				if (animFrame >= count) {
					animFrame = 0;
				} else {
					animFrame++;
				}
			} else if (animMode == 2) {
				if (animFrame2 % 2 == 0) {
					drawImageWithMode(boardImages[12], boardX + boardOffsets[killCount << 1] + 4, boardY + boardOffsets[(killCount << 1) + 1] + 5, 0);
				}
				// From player.mode 12 the board returns to idle. Otherwise, after frame 5 it loads
				// the picture for stage killCount and picks the next mode: 7 and 8 keep killCount,
				// 10 becomes 9, 6 becomes 15, 9 becomes 16, and any other value becomes killCount
				// + 1 (3 gives 4).
				if (player.mode >= 12) {
					animFrame = 0;
					animMode = 0;
				} else if (animFrame > 5) {
					loadingImages = new Image[1];
					screenId = 21;
					loadStep = 0;
					loadImages(loadingImages, 0, "loading1", killCount, killCount);
					if (killCount != 7 && killCount != 8) {
						if (killCount == 10) {
							mode = 9;
						} else if (killCount == 6) {
							mode = 15;
						} else if (killCount == 9) {
							mode = 16;
						} else {
							mode = (byte) (killCount + 1);
						}
					} else {
						mode = (byte) killCount;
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
			int labelIndex = killCount;
			// During a route trace, the label index comes from the third entry of the active
			// triple instead of killCount.
			if (animMode == 1) {
				labelIndex = cellData[killCount][activeSlot * 3 + 2];
			}
			drawOutlinedText(labels[labelIndex], screenWidth - 75, screenHeight - bottomMargin);
			return;
		} catch (Exception ex) {
			return;
		}
	}
}
