/*
 * Handles key input for a phone game canvas, driven by one keyPressed switch on screenId that
 * advances a screen-state machine. Each branch moves cursor fields such as subState, pageIndex or
 * activeSlot, chooses the next screenId, and loads or clears the image arrays that the next screen
 * needs. While needsRedraw is set, every key except -5 is ignored. Many fields are reused across
 * screens (subState, pageIndex, animFrame, comboCounts), so a value left by one screen is the
 * starting value for the next. Screen changes that need resources call loadImages first and then
 * set screenId, or set screenId and load right after.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * All screen, menu, shop and dialog state lives in instance fields, so moving between screens only
 * means reassigning screenId and the cursor fields that the target screen reads.
 */
public final class GameCanvas extends Canvas implements Runnable {

	private GGame game;
	private Thread thread;

	/**
	 * Sound switch: 1 is on, 0 is off. It is set by the two soft keys on screen 0 and cycled on
	 * settings row 0, and soundPlayer is only restarted when it equals 1.
	 */
	private int level;// 音乐
	private byte bottomMargin = 25;
	private int timer;
	private long lastTime;
	private int screenWidth;
	private int screenHeight;
	private int levelWidth;
	private int cameraX;// 主屏幕x拉伸距离
	private int cameraY;// 主屏幕y拉伸距离
	private int cursor;
	private byte phase2;
	private byte flashPhase;
	private byte cardCount;
	private Sprite[] sprites = new Sprite[100];
	private GameState player = new GameState();
	private int[][] collisionMap;
	private int[][] bridges;
	private int[][] layerMap;
	private int[][] attributeMap;
	private Image[] dialogImages = new Image[50];
	private Image[] backgroundImages = new Image[60];
	private Image[] boardImages;
	private Image[] iconImages = new Image[40];
	private Image[] effectImages = new Image[26];
	private Image[] buttonImages = new Image[6];
	private Image[] loadingImages;
	private Image[] itemImages2 = new Image[100];
	private Image[] popupImages = new Image[50];

	/**
	 * Selects which case of keyPressed takes the key; every transition in this handler is an
	 * assignment to it.
	 */
	private byte screenId;
	private byte nextPhase;// 下一屏幕标识
	private int animMode;
	private int keyCode;// 按下的按键标识
	private byte keyState;
	private int killCount = 0;

	private int animFrame = 0;// 动画帧数
	/**
	 * Scratch pair: across loadGame it keeps cardCount and healthPoints, and on entering settings
	 * from screen 13 it snapshots level and healthPoints.
	 */
	private int[] comboCounts = new int[5];

	private boolean animating;
	private int bonusTimer2;
	/**
	 * Four stat values, each reset to 10 on screen 19 and raised by spending player.flash points,
	 * so none can drop below 10.
	 */
	private int[] inventory = new int[4];
	/**
	 * Selected slot on the map screen; -1 means none, and confirm does nothing until a slot is
	 * chosen.
	 */
	private byte activeSlot = -1;// 点击的行的标识
	private byte mode = 0;
	private byte subState = 0;// 主菜单子菜单

	private byte difficulty;
	private int elapsedTicks;
	private int pageIndex = 0;// 文本索引，其他用处

	private int comboTimer = 0;
	private int animFrame2 = 0;

	/**
	 * Cleared when quitting from screen 99; while false, confirm on screen 10 goes back to the
	 * main menu instead of resuming.
	 */
	private boolean canContinue = true;
	private byte dialogId;
	private MusicPlayer soundPlayer;

	private Image[] charImagesLeft = new Image[10];
	private Image[] charImagesRight = new Image[10];
	private Image[] attriIconImages = new Image[10];
	private Image[] cursorImages = new Image[3];

	private boolean exitRequested = false;
	private boolean linkOpened = true;
	/**
	 * Pause flag: while true every key except -5 is dropped, and -5 repaints the screen and clears
	 * it.
	 */
	private boolean needsRedraw = false;
	private int bannerIndex;
	/**
	 * Pending confirmation on main menu entry 0. While true, list movement is ignored and the next
	 * confirm or -7 clears it.
	 */
	private boolean hasSave;
	private byte bossPhase;
	/**
	 * Shop message code, 0 for none: 1 at the 99 cap, 2 too expensive, 3 bought, 4 not buyable or
	 * never owned, 5 sold, 7 cannot be returned. While it is nonzero, cursor moves are blocked.
	 */
	private byte buyResult;// 购买的物品标识
	/**
	 * First visible row of the 5-column shop grid, kept so the selected row pageIndex / 5 stays
	 * within pageOffset..pageOffset + 2.
	 */
	private byte pageOffset;
	private byte healthPoints;
	private byte messageTimer;
	/**
	 * Prices indexed by the shop cursor; indices 25 and above are rejected for both buying and
	 * selling.
	 */
	private static int[] itemPrices;
	private int loadStep;
	private byte popupReturn;
	private byte menuMode;
	private byte prevScreenAlt;
	private byte battleState;

	/**
	 * Per-map rows of three bytes per slot: length / 3 is the slot count, and byte s * 3 + 2 is
	 * the map reached by confirming slot s.
	 */
	private static byte[][] cellData;
	/**
	 * Page count per dialogId. Confirm advances subState until it reaches length - 1, and the next
	 * confirm closes the dialog.
	 */
	private static int[] dialogLengths;

	/**
	 * Records the key first (keyState, keyCode) so the branches below, and handleKeys or
	 * handleKey, read it from fields rather than the parameter.
	 */
	public final void keyPressed(int pressedKey) {
		keyState = 1;
		keyCode = pressedKey;
		if (needsRedraw) {
			// 暂停中只响应确定键
			if (keyCode == -5) {
				repaint(0, 0, screenWidth, screenHeight);
				serviceRepaints();
				// Music resumes only when sound is on and the screen is not 0, 9 or 98.
				if (screenId != 0 && screenId != 9 && screenId != 98 && level == 1) {
					System.out.println("---------------开始播放声音----------------------");
					soundPlayer.load();
					soundPlayer.play(true);
				}
				// Zeroed so the press that ended the pause is not also treated as input.
				keyCode = 0;
				needsRedraw = false;
			}
		} else if (keyCode != 0) {
			switch (screenId) {
			// Both soft keys go to screen 98 and drop cursorImages; only the -6 path, which turns
			// sound on, also calls createMusicPlayer.
			case 0:
				switch (keyCode) {
				case -6: // 左软按键，开启声音
					level = 1;
					screenId = 98;
					cursorImages = null;
					prepareGame();
					createMusicPlayer();
					break;
				case -7: // 右软按键，关闭声音
					level = 0;
					screenId = 98;
					cursorImages = null;
					prepareGame();
					break;
				}
				break;
			case 1:
				if (keyCode == -5) {
					// The menu cursor starts on entry 0 when mode is -1 and on entry 1 otherwise;
					// bossPhase mirrors the chosen entry.
					if (mode == -1) {
						subState = 0;
					} else {
						subState = 1;
					}
					screenId = 2;
					animating = false;
					animFrame = 0;
					bossPhase = subState;
				}
				break;
			case 2:
				switch (keyCode) {
				case -2:
				case 56:
					if (!hasSave) {
						// Wraps over entries 0..6, and when mode is -1 entry 1 is skipped.
						// Example: going forward from 0 gives 1, which is bumped to 2; going back
						// from 2 gives 1, which drops to 0.
						subState = (byte) (subState >= 6 ? 0 : subState + 1);
						if (mode == -1) {
							if (subState == 1) {
								subState++;
							}
						}
						animating = true;
						animFrame2 = 0;
					}
					return;
				case -1:
				case 50:
					if (!hasSave) {
						subState = (byte) (subState <= 0 ? 6 : subState - 1);
						if (mode == -1) {
							if (subState == 1) {
								subState--;
							}
						}
						animating = true;
						animFrame2 = 0;
					}
					return;
				case -7:
					if (hasSave) {
						hasSave = false;
					}
					return;
				case -6:
				case -5:
				case 53:
					// When mode is not -1, the first confirm on entry 0 only arms hasSave and
					// returns. The second press clears it and falls through to start; with mode -1
					// entry 0 starts at once.
					if (hasSave) {
						hasSave = false;
					} else if (mode != -1 && subState == 0) {
						// 已有存档时开始新游戏需先确认
						hasSave = true;
						return;
					}
					bossPhase = subState;
					animating = false;
					drawState();
					switch (subState) {
					case 0:
						clearImages(dialogImages, 0, dialogImages.length - 1);
						screenId = 19;
						// Loads 24 attri images and 20 d images. d 0-9 fill the left set and 10-19
						// the right set; attri 0-6 become attribute icons and 7-11 fill
						// buttonImages 1-5 (i - 6), leaving slot 0 untouched.
						loadImages(dialogImages, 0, "attri", 0, 23);
						Image[] tempImgs = new Image[20];
						loadImages(tempImgs, 0, "d", 0, 19);
						for (int i = 0; i < 10; i++) {
							charImagesLeft[i] = tempImgs[i];
							charImagesRight[i] = tempImgs[i + 10];
						}
						for (int i = 0; i <= 6; i++) {
							attriIconImages[i] = dialogImages[i];
						}

						for (int i = 7; i <= 11; i++) {
							buttonImages[i - 6] = dialogImages[i];
						}

						animFrame = 0;
						bonusTimer2 = 0;
						// Twenty points to spend, with all four stats starting at 10; screen 19
						// only accepts once flash is back to 0.
						player.flash = 20;
						inventory[0] = inventory[1] = inventory[2] = inventory[3] = 10;
						break;
					case 1:
						clearImages(dialogImages, 0, dialogImages.length - 1);// 清空dialogImages[]图片资源
						// cardCount and healthPoints are copied out before loadGame and written
						// back after, so whatever loadGame sets in those two fields is undone.
						comboCounts[0] = cardCount;
						comboCounts[1] = healthPoints;
						loadGame();
						cardCount = (byte) comboCounts[0];
						healthPoints = (byte) comboCounts[1];

						screenId = 21;
						loadStep = 0;
						// Picks the loading picture from mode, the reverse of the map-screen
						// mapping: 1..6 give mode - 1, 7 and 8 keep their value, 9 gives 10, 15
						// gives 6, 16 gives 9. Example: mode 4 loads loading1 picture 3.
						byte index = -1;
						if (mode <= 6) {
							index = (byte) (mode - 1);
						} else {
							if (mode <= 8) {
								index = (byte) mode;
							} else if (mode == 9) {
								index = 10;
							} else if (mode == 15) {
								index = 6;
							} else if (mode == 16) {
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
						menuMode = 2;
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
						// popupReturn, like nextPhase and menuMode below, tells the popup screen
						// where -5 or -7 goes back to, here the main menu.
						popupReturn = 2;
						screenId = 3;
						pageIndex = 0;
						break;
					case 5:
						if (popupImages[17] == null) {
							loadImages(popupImages, 0, "popup", 0, 15);
						}
						nextPhase = 2;
						screenId = 5;
						pageIndex = 0;
						break;
					case 6:
						menuMode = 2;
						loadStageImages();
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
					screenId = popupReturn;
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
					// menuMode is 2 when entered from the main menu and 13 when entered from the
					// pause menu.
					screenId = menuMode;
					startThread();
					return;
				case -4: // 右
				case 54:
					// Row 0 toggles sound, and with only two values left and right behave the
					// same; row 1 cycles healthPoints through 0..2.
					if (pageIndex == 0) {
						level++;
						if (level > 1) {
							level = 0;
						}
						if (level == 0) {
							soundPlayer.release();
						} else {
							soundPlayer.load();
							soundPlayer.play(true);
						}

					} else {
						healthPoints++;
						if (healthPoints > 2) {
							healthPoints = 0;
						}
					}
					return;
				case -3: // 左
				case 52:
					if (pageIndex == 0) {
						level--;
						if (level < 0) {
							level = 1;
						}
						if (level == 0) {
							soundPlayer.release();
						} else {
							soundPlayer.load();
							soundPlayer.play(true);
						}
					} else {
						healthPoints--;
						if (healthPoints < 0) {
							healthPoints = 2;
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
					screenId = nextPhase;
					comboTimer = 0;
					return;
				case -4: // 右
				case 54:
				case -2:
				case 56:
					// Cycles 0..3 in both directions; leaving resets it to 0.
					comboTimer++;
					if (comboTimer > 3) {
						comboTimer = 0;
					}
					return;
				case -3: // 左
				case 52:
				case -1:
				case 50:
					comboTimer--;
					if (comboTimer < 0) {
						comboTimer = 3;
					}
					return;
				}
				return;
			case 6:
				switch (keyCode) {
				case -7:
					screenId = menuMode;
					return;
				case -6:
					// Exit is flagged and progress is saved in the same press.
					exitRequested = true;
					saveGame();
					return;
				}
				return;
			case 7:
				// killCount holds the current map number here. Left or right switches to slot
				// picking; other keys only act once player.mode reaches 12, where confirm opens
				// the loading screen for this map.
				if (animMode == 0) {// 关卡
					if ((keyCode != -3 && keyCode != -4) && keyCode != 52 && keyCode != 54) {
						if (player.mode >= 12) {
							if (keyCode == -5 || keyCode == 53) {
								loadingImages = new Image[1];
								loadImages(loadingImages, 0, "loading1", killCount, killCount);
								screenId = 21;
								loadStep = 0;
								// Maps the map number back to a mode: 7 and 8 keep their value, 10
								// gives 9, 6 gives 15, 9 gives 16, and any other gives killCount +
								// 1. Example: map 2 gives mode 3.
								if (killCount == 7 || killCount == 8) {
									mode = (byte) killCount;
								} else if (killCount == 10) {
									mode = 9;
								} else if (killCount == 6) {
									mode = 15;
								} else if (killCount == 9) {
									mode = 16;
								} else {
									mode = (byte) (killCount + 1);
								}
								boardImages = null;
								return;
							}
							break;
						}
					} else {
						// There is no return here, so the same left or right press also runs the
						// slot block below. Example with 3 slots: the right key sets activeSlot 0,
						// then wraps it to 2.
						animMode = 1;
						activeSlot = 0;
						animFrame = 0;
					}
				}
				if (animMode == 1) {
					// Slot count, limited by progress on maps 1, 5 and 9. Example: map 1 with
					// player.mode 5 shows 2 slots; with player.mode 8 or more it shows the full
					// count.
					byte levelIndex = (byte) (cellData[killCount].length / 3);// 改变关卡序号
					if (killCount == 1) {
						if (player.mode == -1) {
							levelIndex = 1;
						} else if (player.mode < 6) {
							levelIndex = 2;
						} else if (player.mode < 8) {
							levelIndex = 3;
						}
					}

					if (killCount == 5 && player.mode < 11) {
						levelIndex = 1;
					}
					if (killCount == 9 && player.mode < 21) {
						levelIndex = 1;
					}

					switch (keyCode) {
					case -7:
						animMode = 0;
						break;
					case -5:
					case -6:
					case 53:
						if (activeSlot != -1) {
							animMode = 2;
							// The slot's third byte becomes both subState and the new map number.
							subState = cellData[killCount][activeSlot * 3 + 2];
							killCount = subState;
						}
						break;
					case -4: // 右
					case 54:
						// The right pair moves toward lower indices and the left pair toward
						// higher ones, each wrapping at the ends.
						if (activeSlot <= 0) {
							activeSlot = (byte) (levelIndex - 1);
						} else {
							activeSlot--;
						}
						break;
					case -3: // 左
					case 52:
						if (activeSlot >= levelIndex - 1) {
							activeSlot = 0;
						} else {
							activeSlot++;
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
					// battleState was stored when screen 9 was opened from battle screens 22-29.
					screenId = battleState;
					if (level == 1) {
						soundPlayer.load();
						soundPlayer.play(true);
					}
				}
				break;
			case 10:
				if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
					if (canContinue) {
						// Modes 1, 5 and 6 play a one-time dialog when player.mode is at a given
						// value, moving player.mode on so it will not repeat. Otherwise they open
						// the map with subState = mode - 1.
						if (mode == 1) {
							if (player.mode == 0) {
								player.mode = 1;
								dialogId = 1;
								subState = 0;
								loadImages(dialogImages, 0, "dialog", 0, 0);
								loadImages(dialogImages, 1, "dialog", 4, 4);
								screenId = 17;
							} else {
								if (player.mode == 4) {
									player.mode = 5;
									dialogId = 7;
									subState = 0;
									loadImages(dialogImages, 0, "dialog", 0, 10);
									loadImages(dialogImages, 4, "dialog", 4, 4);
									loadImages(dialogImages, 8, "dialog", 8, 8);
									loadImages(dialogImages, 10, "dialog", 10, 10);
									loadImages(dialogImages, 11, "npc", 2, 5);
									screenId = 17;
								} else {
									subState = (byte) (mode - 1);
									screenId = 7;
									animFrame2 = 0;
									animMode = 0;
									// Map screens always build a 13-slot board: bg0 0-11 plus
									// popup 7 in slot 12.
									boardImages = new Image[13];
									loadImages(boardImages, 0, "bg0", 0, 11);
									loadImages(boardImages, 12, "popup", 7, 7);
								}
							}
						} else if (mode == 2 || mode == 3) {
							subState = (byte) (mode - 1);
							killCount = subState;
							screenId = 7;
							animMode = 0;
							animFrame2 = 0;
							boardImages = new Image[13];
							loadImages(boardImages, 0, "bg0", 0, 11);
							loadImages(boardImages, 12, "popup", 7, 7);

						} else if (mode == 4 || mode == 7 || mode == 8 || mode == 9 || mode == 17) {
							// 7 and 8 keep their value, 4 gives 3, 9 gives 10 and 17 gives 6; the
							// result is also the map number.
							subState = mode;
							if (mode == 4) {
								subState = 3;
							} else if (mode == 9) {
								subState = 10;
							} else if (mode == 17) {
								subState = 6;
							}
							killCount = subState;
							screenId = 7;
							animMode = 0;
							animFrame2 = 0;
							boardImages = new Image[13];
							loadImages(boardImages, 0, "bg0", 0, 11);
							loadImages(boardImages, 12, "popup", 7, 7);
						} else {
							if (mode == 5) {
								if (player.mode == 7) {
									player.mode = 8;
									dialogId = 10;
									subState = 0;
									// saveBuffer also holds the shop counts, so this grants one of
									// item 35, which the shop will not take back because the index
									// is 25 or above.
									player.saveBuffer[35] = 1;
									loadImages(dialogImages, 0, "dialog", 0, 10);
									loadImages(dialogImages, 11, "npc", 0, 5);
									screenId = 17;
								} else {
									subState = (byte) (mode - 1);
									screenId = 7;
									animMode = 0;
									animFrame2 = 0;
									boardImages = new Image[13];
									loadImages(boardImages, 0, "bg0", 0, 11);
									loadImages(boardImages, 12, "popup", 7, 7);

								}

							} else {
								if (mode == 6) {
									if (player.mode == 2) {
										player.mode = 3;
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
										subState = (byte) (mode - 1);
										screenId = 7;
										animFrame2 = 0;
										animMode = 0;
										boardImages = new Image[13];
										loadImages(boardImages, 0, "bg0", 0, 11);
										loadImages(boardImages, 12, "popup", 7, 7);
									}
								} else if (mode == 10 || mode == 11 || mode == 14
										|| mode == 13) {
									// These modes are folded into mode 9 and go straight to screen
									// 8 with startLevel, after freeResources.
									mode = 9;
									screenId = 8;
									freeResources();
									startLevel();
								} else if (mode == 12) {
									loadImages(dialogImages, 0, "dialog", 0, 5);
									loadImages(dialogImages, 6, "npc", 0, 8);
									screenId = 17;
									// subState -1 holds dialog 21 on its first state, because
									// confirm does not advance it while subState is -1.
									subState = -1;
									bannerIndex = 0;
									dialogId = 21;
								} else if (mode == 15) {
									subState = 6;
									killCount = 6;
									screenId = 7;
									animFrame2 = 0;
									animMode = 0;
									boardImages = new Image[13];
									loadImages(boardImages, 0, "bg0", 0, 11);
									loadImages(boardImages, 12, "popup", 7, 7);

								} else if (mode == 16) {
									subState = 9;
									killCount = subState;
									screenId = 7;
									animMode = 0;
									animFrame2 = 0;
									boardImages = new Image[13];
									loadImages(boardImages, 0, "bg0", 0, 11);
									loadImages(boardImages, 12, "popup", 7, 7);
								}
							}
						}
						canContinue = true;
					} else {
						// 不能继续时回到主菜单
						freeResources();
						loadImages(dialogImages, 0, "menu", 0, 12);
						screenId = 2;
						subState = 1;
						animFrame = 0;
						bossPhase = subState;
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
					// Resuming with mode 9 restores subState and animFrame from difficulty and
					// elapsedTicks.
					if (mode == 9) {
						subState = difficulty;
						animFrame = elapsedTicks;
					}
					screenId = prevScreenAlt;
					clearImages(popupImages, 0, popupImages.length - 1);
					break;
				case -6:
				case -5:
				case 53:
					if (subState == 0) {
						if (mode == 9) {
							subState = difficulty;
							animFrame = elapsedTicks;
						}
						screenId = prevScreenAlt;
						clearImages(popupImages, 0, popupImages.length - 1);
					} else if (subState == 1) {
						if (popupImages[17] == null) {
							loadImages(popupImages, 0, "popup", 0, 15);
						}
						loadImages(popupImages, 16, "effect", 25, 25);
						popupReturn = 13;
						screenId = 3;
						pageIndex = 0;
					} else if (subState == 2) {
						// Popup 0-7 were loaded on entering screen 13, so only 8-15 are added for
						// settings.
						menuMode = 13;
						screenId = 4;
						loadImages(popupImages, 8, "popup", 8, 15);
						pageIndex = 0;
						comboCounts[0] = level;
						comboCounts[1] = healthPoints;
					} else if (subState == 3) {
						menuMode = 13;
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
				handleKey();
				break;
			case 15:
				// Only key 35 starts. It resets progress: level 1, timeLeft 500 (the shop spends
				// this as money), mode -1, an all-zero saveBuffer, and loading picture 0.
				if (keyCode == 35) {
					player.level = 1;
					player.timeLeft = 500;
					player.tick = 0;
					player.mode = -1;
					mode = 1;
					for (int i = 0; i < player.saveBuffer.length; i++) {
						player.saveBuffer[i] = 0;
					}

					loadingImages = new Image[1];
					loadImages(loadingImages, 0, "loading1", 0, 0);
					screenId = 21;
					loadStep = 0;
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
						player.mode = -7;
						cursor = 10;
						subState = 0;
						animFrame = 0;
					}
				} else {
					if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
						if (subState < dialogLengths[dialogId] - 1) {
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
												animFrame2 = 0;
											} else if (subState == 2 && player.mode == 21) {
												player.mode = 22;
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
								// Dialog 9 sets player.mode 7, the value that makes mode 5 on
								// screen 10 open dialog 10.
								if (dialogId == 9) {
									player.mode = 7;
								}
								screenId = 8;
								subState = 0;
								animFrame = 0;
							} else {
								// Dialog 13 goes to the map only when player.mode is 11; otherwise
								// the branches below do not match either, and the dialog only
								// clears its images and saves.
								if (dialogId == 1 || dialogId == 5 || dialogId == 7 || dialogId == 10 || dialogId == 11
										|| dialogId == 12 || (dialogId == 13 && player.mode == 11) || dialogId == 17) {

									// Map number on close: dialog 11 uses mode, 12 uses 9, 13 and
									// 17 use 8, and the rest use mode - 1.
									if (dialogId == 11) {
										subState = mode;
									} else {
										if (dialogId == 12) {
											subState = 9;
										} else {
											if (dialogId == 13 || dialogId == 17) {
												subState = 8;
											} else {
												subState = (byte) (mode - 1);
											}
										}
									}
									screenId = 7;
									animFrame2 = 0;
									animMode = 0;
									killCount = subState;
									boardImages = new Image[13];
									loadImages(boardImages, 0, "bg0", 0, 11);
									loadImages(boardImages, 12, "popup", 7, 7);

								} else if (dialogId == 21) {
									// Dialog 21 chains straight into dialog 22 in a new scene with
									// mode 16.
									fillRectColor(0, 0, 0, screenWidth, screenHeight);
									freeResources();
									mode = 16;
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
									player.score = 1200;
									// The camera starts 40 left of the score value, so 1160.
									cameraX = player.score - 40;
									subState = 0;
									animFrame2 = 0;
								} else {
									if (dialogId == 22) {
										// Closing dialog 22 resets the state and shows end images
										// 2-3 on screen 11.
										resetState();
										screenId = 11;
										freeResources();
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
				// bossPhase -1 means the two-way choice (subState 0 or 1). Confirm stores that
				// choice in bossPhase, with 0 buying and anything else selling, and opens the grid
				// with the cursor on 0.
				if (bossPhase == -1) {
					switch (keyCode) {
					case -5:
					case -6:
					case 53:// 小键盘中键
						loadImages(popupImages, 0, "popup", 0, 4);
						loadImages(itemImages2, 23, "item", 23, 28);
						loadImages(itemImages2, 34, "item", 34, 35);
						bossPhase = subState;
						buyResult = 0;
						subState = 2;

						pageIndex = 0;
						pageOffset = 0;
						messageTimer = 8;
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
						clearImages(itemImages2, 0, itemImages2.length - 1);
						clearImages(popupImages, 0, popupImages.length - 1);
						clearImages(dialogImages, 0, dialogImages.length - 1);
					}
				} else {
					switch (keyCode) {
					case -5:
					case -6:
					case 53:
						// While a message shows, confirm only dismisses it.
						if (buyResult != 0) {
							buyResult = 0;
							return;
						} else if (bossPhase == 0) {
							// Checks run in order: cap of 99, index 25 or above, price above
							// timeLeft. Example: price 100 with timeLeft 500 leaves 400 and raises
							// the count by one.
							if (player.saveBuffer[pageIndex] == 99) {
								// cant buy more
								buyResult = 1;
								return;
							} else if (pageIndex >= 25) {
								// bad buy
								buyResult = 4;
								return;
							} else if (itemPrices[pageIndex] > player.timeLeft) {
								// cant afford
								buyResult = 2;
								return;
							} else {
								// buy
								player.timeLeft -= itemPrices[pageIndex];
								player.saveBuffer[pageIndex]++;
								buyResult = 3;
								return;
							}
						} else if (player.saveBuffer[pageIndex] == 0) {
							// never bought
							buyResult = 4;
							return;
						} else if (pageIndex >= 25) {
							// cant return it
							buyResult = 7;
							return;
						} else if (player.saveBuffer[pageIndex] > 0) {
							// sell it
							buyResult = 5;
							player.timeLeft += itemPrices[pageIndex] * 80 / 100;
							player.saveBuffer[pageIndex]--;
							return;
						}
						break;
					case -7:
						// Back to the two-way choice, with the cursor on the side that was chosen.
						subState = bossPhase;
						bossPhase = -1;
						return;
					case -4: // 右
					case 54:
						// Grid of 5 columns holding items 0..37. This pair adds 1 up to 37, and
						// the offset then follows the row. Example: pageIndex 15 is row 3, so with
						// offset 0 the offset becomes 1.
						if (pageIndex < 37 && buyResult == 0) {
							pageIndex++;
							messageTimer = 8;
						}
						if (pageIndex / 5 - pageOffset >= 3) {
							pageOffset = (byte) (pageIndex / 5 - 2);
						}
						break;
					case -3://左
					case 52:
						if (pageIndex > 0 && buyResult == 0) {
							pageIndex--;
							messageTimer = 8;
						}
						if (pageIndex / 5 < pageOffset) {
							pageOffset = (byte) (pageIndex / 5);
						}
						break;
					case -2: // 上
					case 56:
						// Steps one row, capped at 37. Example: from 34, adding 5 gives 39, which
						// becomes 37.
						if (pageIndex < 35 && buyResult == 0) {
							pageIndex += 5;
							messageTimer = 8;
						}
						if (pageIndex > 37) {
							pageIndex = 37;
						}
						if (pageIndex / 5 - pageOffset >= 3) {
							pageOffset = (byte) (pageIndex / 5 - 2);
						}
						break;
					case -1: // 下
					case 50:
						// Steps back a row only from index 5 or more, so row 0 stays put; the
						// offset is still rechecked even when a message blocks the move.
						if (pageIndex > 4 && buyResult == 0) {
							pageIndex -= 5;
							messageTimer = 8;
						}
						if (pageIndex / 5 < pageOffset) {
							pageOffset = (byte) (pageIndex / 5);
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
					if (player.flash == 0) {
						player.soundOn = (byte) inventory[0];
						player.vibrate = (byte) inventory[1];
						player.musicOn = (byte) inventory[2];
						player.hintShown = (byte) inventory[3];
						screenId = 20;
						bonusTimer2 = 0;
						return;
					} else {
						return;
					}

				case -4: // 向右
				case 54:
					// Refunds a point only while the stat is above its base of 10; the left pair
					// spends one only while points remain.
					if (inventory[bonusTimer2] > 10) {
						inventory[bonusTimer2]--;
						player.flash++;
					}
					return;
				case -3: // 向左
				case 52:
					if (player.flash > 0) {
						inventory[bonusTimer2]++;
						player.flash--;
					}
					return;
				case -2:
				case 56:
					// bonusTimer2 doubles as the stat row, cycling 0..3.
					if (bonusTimer2 >= 3) {
						bonusTimer2 = 0;
					} else {
						bonusTimer2++;
						return;
					}
					return;
				case -1:
				case 50:
					if (bonusTimer2 <= 0) {
						bonusTimer2 = 3;
					} else {
						bonusTimer2--;
					}
					return;
				case -7:
					clearImages(dialogImages, 0, dialogImages.length - 1); // 清空dialogImages[]中的图片
					// Same return path as screen 1, reloading the 13 menu images.
					loadImages(dialogImages, 0, "menu", 0, 12);

					if (mode == -1) {
						subState = 0;
					} else {
						subState = 1;
					}
					screenId = 2;
					animating = false;
					animFrame = 0;
					bossPhase = subState;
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
						charImagesLeft[i] = tempImgs[i];
						charImagesRight[i] = tempImgs[i + 10];
					}
					for (int i = 0; i <= 6; i++) {
						attriIconImages[i] = dialogImages[i];
					}

					for (int i = 7; i <= 11; i++) {
						buttonImages[i - 6] = dialogImages[i];
					}

					animFrame = 0;
					bonusTimer2 = 0;
					player.flash = 20;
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
					// Choice to sound value: 0 gives 4, 1 gives 0, 2 gives 2, 3 gives 3, 4 gives
					// 1.
					if (bonusTimer2 == 0) {
						player.sound = 4;
					} else if (bonusTimer2 == 1) {
						player.sound = 0;
					} else if (bonusTimer2 == 2) {
						player.sound = 2;
					} else if (bonusTimer2 == 3) {
						player.sound = 3;
					} else if (bonusTimer2 == 4) {
						player.sound = 1;
					}
					screenId = 15;
					return;
				case -4: // 向右
				case -2:
				case 54:
				case 56:
					// Five choices, 0..4, wrapping in both directions.
					if (bonusTimer2 >= 4) {
						bonusTimer2 = 0;
					} else {
						bonusTimer2++;
					}
					return;
				case -3: // 向左
				case -1:
				case 50:
				case 52:
					if (bonusTimer2 <= 0) {
						bonusTimer2 = 4;
					} else {
						bonusTimer2--;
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
					battleState = screenId;
					screenId = 9;
				} else if (keyCode == -6) {
					// Only popup 0-7 are loaded for the pause menu; screen 13 clears the whole
					// array when it resumes.
					loadImages(popupImages, 0, "popup", 0, 7);
					prevScreenAlt = screenId;
					screenId = 13;
					subState = 0;
					pageIndex = 0;
				}
				break;
			case 55:
				System.out.println("KeyCode===============" + keyCode);
				switch (keyCode) {
				case -7:
					screenId = menuMode;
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
					// menuMode is 13 here, so this goes back to the pause menu.
					screenId = menuMode;
					break;
				case -6:
					System.out.println("111111111111111111111111111111111111111111");
					// Quits to the main menu on entry 1. canContinue false makes the next confirm
					// on screen 10 return here, and progress is saved before the menu images load.
					subState = 1;
					pageIndex = 0;
					screenId = 2;
					animFrame = 0;
					bossPhase = subState;
					canContinue = false;
					freeResources();
					saveGame();
					clearImages(dialogImages, 0, dialogImages.length - 1);
					loadImages(dialogImages, 0, "menu", 0, 12);
					break;
				}
			}
		}
	}

}
