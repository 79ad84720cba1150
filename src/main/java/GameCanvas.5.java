/*
 * Loads stage data and images for the canvas each time a stage starts. The field mode picks the
 * stage (1 to 16). loadStage resets the per-stage fields, then loadMap fills the map tables for
 * that mode, initGame resets the player, and initMonsters builds monsterList from the boss table
 * that loadMap just read. loadObjectsImages is a step machine driven by firstUpdateLevel: each
 * call loads one group of images and moves the counter on. resetTile frees the stage tables and
 * images, but keeps the images from the first load.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private GGame midlet;

	// Main game thread
	private Thread gameThread;

	// Graphics context
	private Graphics graphics;

	// Font to draw
	private Font font;

	// Game and player state
	private int gameState;
	private byte frameRate = 25;
	private int tick;
	private long lastTickTime;
	private int SW;
	private int SH;
	private int mapWidth;
	private int mapHeight;
	private int cameraX;
	private int cameraY;
	private int cameraXTarget;
	private int cameraYTarget;
	private byte rndCnt;
	private byte effTabSize;
	private byte selectIndex;
	/**
	 * loadStage empties all 100 slots whenever a stage is loaded.
	 */
	private Sprite[] sprites = new Sprite[100];
	private GameState player = new GameState();
	/**
	 * initMonsters replaces this with one Bullet per row of boss, or with null when the stage has
	 * no boss table; single slots may later be set to null, so readers must check each entry.
	 */
	private Bullet[] monsterList = new Bullet[76];

	// Level data
	private int[][] platforms;
	private int[][] boss_frame;
	/**
	 * Each row is one monster: column 0 is x, 1 is y, 4 is the kind that indexes monsterStats, and
	 * 5 is a drop code, or -1 for none.
	 */
	private int[][] boss;
	private int[][] areas;
	private int[][] objects;
	private int[][] items;

	// Images
	private Image[] imgLevelSprites = new Image[50];
	private Image[] imgBG = new Image[60];
	private Image[] imgIcon = new Image[40];
	private Image[] imgEffect = new Image[26];
	/**
	 * Indexed by monster number; each slot holds that monster's frames, and slots 18 to 22 take
	 * the boss frames. Only the monsters the current mode needs are loaded, and resetTile sets
	 * every slot back to null.
	 */
	private Image[][] hero = new Image[23][];
	/**
	 * Slot 0 comes from "logo" and slots 1 to 5 from entries 7 to 11 of "attri", all loaded once
	 * during the first load.
	 */
	private Image[] imgPushButton = new Image[6];
	/**
	 * Shot frame groups; slot 0 is loaded from "shot" entry 0, slot 1 from entries 1 to 4, and
	 * slot 2 from entries 5 to 7.
	 */
	private Image[][] terminate = new Image[8][];
	private Image[] imgLevelExtra;
	private Image[] imgLevelEffects = new Image[17];
	private Image[] imgLevelIcons = new Image[4];
	private Image[] imgHP = new Image[31];
	private Image[] imgLevelTiles = new Image[100];
	/**
	 * Slots 0 to 3 are filled during the first load and survive resetTile, which clears only from
	 * slot 4 up.
	 */
	private Image[] imgLion = new Image[16];
	private Image[] imgLevelScroll = new Image[1];
	private Image[] imgLevelItems = new Image[50];
	private byte screenId;
	private byte mode = 0;
	private int stageTick = 0;
	private int stageStep = 0;
	private int effTick = 0;
	private int effX = 0;
	private int effY = 0;
	private int effCnt1 = 0;
	private int effCnt2 = 0;
	private byte[] rndSelect = new byte[6];
	private int effOffY = 0;
	private Image[] imgTail = new Image[10];
	/**
	 * imgShot takes entries 0 to 9 of "d" and imgShotAlt takes entries 10 to 19, split from a
	 * single load of 20 images.
	 */
	private Image[] imgShot = new Image[10];
	private Image[] imgShotAlt = new Image[10];
	/**
	 * Only slots 0 to 6 are ever filled here, from the first seven "attri" images.
	 */
	private Image[] imgNumberRed = new Image[10];
	/**
	 * True until the three first-load steps of loadObjectsImages have run; after that, step 6
	 * jumps straight to the stage images.
	 */
	private boolean firstLoad = true;
	/**
	 * Indexed by mode - 1; column 0 is the player's start x and column 1 the start y, which
	 * loadMap also uses to derive mapHeight.
	 */
	private int[][] stageStart;
	/**
	 * One row per monster kind: base max HP, base attack, defense, speed and move type, in that
	 * order.
	 */
	private int[][] monsterStats;
	/**
	 * Two entries per kind: at 2*kind the HP gain per player level, and at 2*kind+1 the attack
	 * gain, which is applied as gain*level/100.
	 */
	private int[] monsterGrowth;

	// Miscellaneous
	private byte bCount;
	private byte bIcon;
	private byte leaderLevel;
	private int weatherLen;
	private int bossTail;
	private int tailAdd;
	private byte beatNo;
	private byte bStart;
	private byte comboSkillMode;
	private byte comboSkillCd;
	/**
	 * Step counter for loadObjectsImages: 6 starts a load, 7 and 8 are first-load steps, 9 to 13
	 * are stage steps, and 14 means done, since no branch matches 14.
	 */
	private int firstUpdateLevel;

	// Background layouts
	private int[][] bgLayout;
	private int[][] bgLayout0;
	private int[][] bgLayout1;
	private int[][] bgLayout2;
	private int[][] clouds;
	private int[][] stage1Areas;

	// Loads the images step by step, one step per call
	private void loadObjectsImages() {
		// Any exception ends the call quietly; if it is thrown before firstUpdateLevel is
		// assigned, the counter keeps its value and the same step runs again on the next call.
		try {
			// The first load takes three calls: 6 to 7, 7 to 8, then 8 to 9. Each call returns at
			// once, so no stage images are loaded in the same call.
			if (firstLoad) {
				if (firstUpdateLevel == 6) {
					loadImages(imgIcon, 0, "monkey", 0, 38);
					firstUpdateLevel = 7;
					return;
				}
				if (firstUpdateLevel == 7) {
					loadImages(imgPushButton, 0, "logo", 0, 0);

					// The null check on imgShot[0] keeps the shot and number images from being
					// loaded a second time if this step repeats.
					if (imgShot[0] == null) {
						Image[] zzmid = new Image[20];
						loadImages(zzmid, 0, "d", 0, 19);
						for (int i = 0; i < 10; i++) {
							imgShot[i] = zzmid[i];
							imgShotAlt[i] = zzmid[i + 10];
						}

						Image[] imgsTemp = new Image[12];
						loadImages(imgsTemp, 0, "attri", 0, 11);
						// Entries 0 to 6 of the temporary array become red numbers, and entries 7
						// to 11 go to imgPushButton slots 1 to 5 (i - 6), after the logo in slot
						// 0.
						for (int i = 0; i <= 6; i++) {
							imgNumberRed[i] = imgsTemp[i];
						}
						for (int i = 7; i <= 11; i++) {
							imgPushButton[i - 6] = imgsTemp[i];
						}
					}

					firstUpdateLevel = 8;
					return;
				}
				if (firstUpdateLevel == 8) {
					loadImages(imgEffect, 0, "effect", 0, 25);
					loadImages(imgHP, 0, "hp", 0, 12);
					loadImages(imgLion, 0, "case", 0, 3);
					// Entries 20 to 29 of "d" fill all ten tail slots, following the 0 to 19 used
					// for the shots.
					loadImages(imgTail, 0, "d", 20, 29);

					firstLoad = false;
					firstUpdateLevel = 9;
					return;
				}
			} else if (firstUpdateLevel == 6) {
				firstUpdateLevel = 9;
				return;
			}

			// Each case loads the images for its mode over several calls. The counter may skip
			// values, as in 10 to 12 to 14, and every case ends at 14.
			switch (mode) {
			case 1:
				if (firstUpdateLevel == 9) {
					loadImages(imgBG, 0, "bg1", 0, 14);
					firstUpdateLevel = 10;
				} else if (firstUpdateLevel == 10) {
					Image[] imgTemp = new Image[8];
					loadImages(imgTemp, 0, "monster0", 0, imgTemp.length - 1);
					hero[0] = imgTemp;

					imgTemp = new Image[1];
					loadImages(imgTemp, 0, "shot", 0, imgTemp.length - 1);
					terminate[0] = imgTemp;

					imgTemp = new Image[11];
					loadImages(imgTemp, 0, "monster1", 0, imgTemp.length - 1);
					hero[1] = imgTemp;
					firstUpdateLevel = 12;
				} else if (firstUpdateLevel == 12) {
					Image[] imgTemp = new Image[1];
					loadImages(imgTemp, 0, "monster3", 0, imgTemp.length - 1);
					hero[3] = imgTemp;

					imgTemp = new Image[2];
					loadImages(imgTemp, 0, "monster5", 0, imgTemp.length - 1);
					hero[5] = imgTemp;

					imgTemp = new Image[5];
					loadImages(imgTemp, 0, "monster12", 0, imgTemp.length - 1);
					hero[12] = imgTemp;

					imgTemp = new Image[8];
					loadImages(imgTemp, 0, "boss0", 0, imgTemp.length - 1);
					hero[18] = imgTemp;

					imgTemp = new Image[4];
					loadImages(imgTemp, 0, "shot", 1, 4);
					terminate[1] = imgTemp;
					firstUpdateLevel = 14;
				}
				break;
			case 2:
				if (firstUpdateLevel == 9) {
					loadImages(imgBG, 0, "bg7", 0, 29);
					loadImages(imgBG, 30, "npc", 11, 12);

					firstUpdateLevel = 10;
				} else if (firstUpdateLevel == 10) {
					loadImages(imgBG, 48, "bg1", 2, 3);
					loadImages(imgBG, 50, "bg1", 5, 6);
					loadImages(imgBG, 52, "bg1", 11, 12);

					firstUpdateLevel = 14;
				}
				break;
			// No step check here: this case loads and sets 14 on every call, even when the counter
			// is already 14. Cases 7 and 9 do the same.
			case 3:
				loadImages(imgBG, 0, "bg2", 0, 8);
				firstUpdateLevel = 14;
				break;
			case 4:
				if (firstUpdateLevel == 9) {
					loadImages(imgBG, 0, "bg1", 0, 0);
					firstUpdateLevel = 10;
				} else if (firstUpdateLevel == 10) {
					loadImages(imgBG, 5, "bg3", 5, 7);
					loadImages(imgBG, 9, "bg1", 14, 14);

					firstUpdateLevel = 14;
				}
				break;
			case 5:
				if (firstUpdateLevel == 9) {
					loadImages(imgBG, 0, "bg4", 0, 13);
					firstUpdateLevel = 10;
				} else if (firstUpdateLevel == 10) {
					Image[] imgTemp = new Image[8];
					loadImages(imgTemp, 0, "monster0", 0, imgTemp.length - 1);
					hero[0] = imgTemp;

					imgTemp = new Image[1];
					loadImages(imgTemp, 0, "shot", 0, imgTemp.length - 1);
					terminate[0] = imgTemp;
					firstUpdateLevel = 12;
				} else if (firstUpdateLevel == 12) {
					Image[] imgTemp = new Image[3];
					loadImages(imgTemp, 0, "monster2", 0, imgTemp.length - 1);
					hero[2] = imgTemp;

					imgTemp = new Image[1];
					loadImages(imgTemp, 0, "monster3", 0, imgTemp.length - 1);
					hero[3] = imgTemp;
					firstUpdateLevel = 13;
				} else if (firstUpdateLevel == 13) {
					Image[] imgTemp = new Image[6];
					loadImages(imgTemp, 0, "monster7", 0, imgTemp.length - 1);
					hero[7] = imgTemp;

					imgTemp = new Image[5];
					loadImages(imgTemp, 0, "boss2", 0, imgTemp.length - 1);
					hero[20] = imgTemp;
					firstUpdateLevel = 14;
				}
				break;
			case 6:
				if (firstUpdateLevel == 9) {
					loadImages(imgBG, 0, "bg5", 0, 23);
					firstUpdateLevel = 10;
				} else if (firstUpdateLevel == 10) {
					Image[] imgTemp = new Image[11];
					loadImages(imgTemp, 0, "monster1", 0, imgTemp.length - 1);
					hero[1] = imgTemp;
					firstUpdateLevel = 11;
				} else if (firstUpdateLevel == 11) {
					Image[] imgTemp = new Image[10];
					loadImages(imgTemp, 0, "monster11", 0, imgTemp.length - 1);
					hero[11] = imgTemp;
					firstUpdateLevel = 12;
				} else if (firstUpdateLevel == 12) {
					Image[] imgTemp = new Image[6];
					loadImages(imgTemp, 0, "monster15", 0, imgTemp.length - 1);
					hero[15] = imgTemp;
					firstUpdateLevel = 13;
				} else if (firstUpdateLevel == 13) {
					Image[] imgTemp = new Image[12];
					loadImages(imgTemp, 0, "boss1", 0, imgTemp.length - 1);
					hero[19] = imgTemp;

					imgTemp = new Image[3];
					loadImages(imgTemp, 0, "shot", 5, 7);
					terminate[2] = imgTemp;
					firstUpdateLevel = 14;
				}
				break;
			case 7:
				loadImages(imgBG, 0, "bg4", 0, 1);
				loadImages(imgBG, 2, "bg6", 0, 14);
				firstUpdateLevel = 14;
				break;
			case 8:
				// This mode goes straight from 9 to 12, so its images take two calls.
				if (firstUpdateLevel == 9) {
					loadImages(imgBG, 0, "bg7", 0, 29);
					loadImages(imgBG, 30, "npc", 11, 12);
					firstUpdateLevel = 12;
				} else if (firstUpdateLevel == 12) {
					loadImages(imgBG, 50, "bg1", 7, 7);
					loadImages(imgBG, 51, "bg1", 1, 1);
					loadImages(imgBG, 52, "bg1", 8, 8);
					loadImages(imgBG, 53, "bg1", 14, 14);
					firstUpdateLevel = 14;
				}
				break;
			case 9:
				loadImages(imgBG, 0, "bg8", 2, 6);
				loadImages(imgBG, 9, "bg81", 0, 6);
				firstUpdateLevel = 14;
				break;
			case 10:
				// Modes 10 to 14 share this first step: entry 2 of "bg8" goes to slot 0 and the
				// "bg81" images start at slot 1. They differ only in the monsters loaded after it.
				if (firstUpdateLevel == 9) {
					loadImages(imgBG, 0, "bg8", 2, 2);
					loadImages(imgBG, 1, "bg81", 0, 6);

					firstUpdateLevel = 10;
				} else if (firstUpdateLevel == 10) {
					Image[] imgTemp = new Image[2];
					loadImages(imgTemp, 0, "monster5", 0, imgTemp.length - 1);
					hero[5] = imgTemp;

					imgTemp = new Image[8];
					loadImages(imgTemp, 0, "monster13", 0, imgTemp.length - 1);
					hero[13] = imgTemp;
					firstUpdateLevel = 12;
				} else if (firstUpdateLevel == 12) {
					Image[] imgTemp = new Image[5];
					loadImages(imgTemp, 0, "monster12", 0, imgTemp.length - 1);
					hero[12] = imgTemp;

					firstUpdateLevel = 14;
				}
				break;
			case 11:
				if (firstUpdateLevel == 9) {
					loadImages(imgBG, 0, "bg8", 2, 2);
					loadImages(imgBG, 1, "bg81", 0, 6);

					firstUpdateLevel = 10;
				} else if (firstUpdateLevel == 10) {
					Image[] imgTemp = new Image[6];
					loadImages(imgTemp, 0, "monster15", 0, imgTemp.length - 1);
					hero[15] = imgTemp;
					firstUpdateLevel = 11;
				} else if (firstUpdateLevel == 11) {
					Image[] imgTemp = new Image[8];
					loadImages(imgTemp, 0, "monster13", 0, imgTemp.length - 1);
					hero[13] = imgTemp;
					firstUpdateLevel = 12;
				} else if (firstUpdateLevel == 12) {
					Image[] imgTemp = new Image[10];
					loadImages(imgTemp, 0, "monster11", 0, imgTemp.length - 1);
					hero[11] = imgTemp;
					firstUpdateLevel = 14;
				}
				break;
			case 12:
				if (firstUpdateLevel == 9) {
					loadImages(imgBG, 0, "bg8", 2, 2);
					loadImages(imgBG, 1, "bg81", 0, 6);

					firstUpdateLevel = 10;
				} else if (firstUpdateLevel == 10) {
					Image[] imgTemp = new Image[2];
					loadImages(imgTemp, 0, "monster5", 0, imgTemp.length - 1);
					hero[5] = imgTemp;

					imgTemp = new Image[6];
					loadImages(imgTemp, 0, "monster15", 0, imgTemp.length - 1);
					hero[15] = imgTemp;
					firstUpdateLevel = 11;
				}else if (firstUpdateLevel == 11) {
					Image[] imgTemp = new Image[6];
					loadImages(imgTemp, 0, "monster7", 0, imgTemp.length - 1);
					hero[7] = imgTemp;
					firstUpdateLevel = 12;
                }else if (firstUpdateLevel == 12) {
                    Image[] imgTemp = new Image[8];
                    loadImages(imgTemp, 0, "boss3", 0, imgTemp.length - 1);
                    hero[21] = imgTemp;
					firstUpdateLevel = 14;
                }
				break;
			case 13:
				if (firstUpdateLevel == 9) {
					loadImages(imgBG, 0, "bg8", 2, 2);
					loadImages(imgBG, 1, "bg81", 0, 6);
					firstUpdateLevel = 10;
				} else if (firstUpdateLevel == 10) {
					Image[] imgTemp = new Image[8];
					loadImages(imgTemp, 0, "monster0", 0, imgTemp.length - 1);
					hero[0] = imgTemp;

					imgTemp = new Image[1];
					loadImages(imgTemp, 0, "shot", 0, imgTemp.length - 1);
					terminate[0] = imgTemp;
					firstUpdateLevel = 11;
				} else if (firstUpdateLevel == 11) {
					Image[] imgTemp = new Image[1];
					loadImages(imgTemp, 0, "monster3", 0, imgTemp.length - 1);
					hero[3] = imgTemp;
					firstUpdateLevel = 12;
				} else if (firstUpdateLevel == 12) {
					Image[] imgTemp = new Image[10];
					loadImages(imgTemp, 0, "monster11", 0, imgTemp.length - 1);
					hero[11] = imgTemp;
					firstUpdateLevel = 14;
				}
				break;
			case 14:
				if (firstUpdateLevel == 9) {
					loadImages(imgBG, 0, "bg8", 2, 2);
					loadImages(imgBG, 1, "bg81", 0, 6);
					firstUpdateLevel = 10;
				} else if (firstUpdateLevel == 10) {
					Image[] imgTemp = new Image[11];
					loadImages(imgTemp, 0, "monster1", 0, imgTemp.length - 1);
					hero[1] = imgTemp;
					firstUpdateLevel = 11;
				} else if (firstUpdateLevel == 11) {
					Image[] imgTemp = new Image[9];
					loadImages(imgTemp, 0, "monster8", 0, 9);
					hero[8] = imgTemp;
					firstUpdateLevel = 12;
				} else if (firstUpdateLevel == 12) {
					Image[] imgTemp = new Image[6];
					loadImages(imgTemp, 0, "monster15", 0, imgTemp.length - 1);
					hero[15] = imgTemp;
					firstUpdateLevel = 14;
				}
				break;
			case 15:
				if (firstUpdateLevel == 9) {
					loadImages(imgBG, 0, "bg15", 0, 4);
					loadImages(imgBG, 6, "bg1", 9, 10);
					loadImages(imgBG, 8, "bg1", 13, 13);

					firstUpdateLevel = 10;
				} else if (firstUpdateLevel == 10) {
					Image[] imgTemp = new Image[5];
					loadImages(imgTemp, 0, "monster12", 0, imgTemp.length - 1);
					hero[12] = imgTemp;

					firstUpdateLevel = 14;
				}
				break;
			case 16:
				if (firstUpdateLevel == 9) {
					if (firstUpdateLevel == 9) {
						loadImages(imgBG, 0, "bg7", 0, 6);

						loadImages(imgBG, 14, "bg7", 14, 15);

						loadImages(imgBG, 20, "bg7", 20, 24);

						// Slot 23, just filled by the load above, is emptied again.
						imgBG[23] = null;

						firstUpdateLevel = 10;
					} else {
						firstUpdateLevel = 10;
					}
				} else if (firstUpdateLevel == 10) {
					Image[] mid15 = new Image[15];
					loadImages(mid15, 2, "bg1", 2, 14);
					// Chosen slots of the temporary array are copied into imgBG 25 to 35 in a
					// fixed order; slots 0, 1, 4 and 8 are not copied.
					imgBG[25] = mid15[7];
					imgBG[26] = mid15[2];
					imgBG[27] = mid15[3];
					imgBG[28] = mid15[5];
					imgBG[29] = mid15[6];
					imgBG[30] = mid15[11];
					imgBG[31] = mid15[12];
					imgBG[32] = mid15[9];
					imgBG[33] = mid15[10];
					imgBG[34] = mid15[13];
					imgBG[35] = mid15[14];

					firstUpdateLevel = 11;
				} else if (firstUpdateLevel == 11) {
					Image[] imgTemp = new Image[1];
					loadImages(imgTemp, 0, "monster3", 0, imgTemp.length - 1);
					hero[3] = imgTemp;

					imgTemp = new Image[2];
					loadImages(imgTemp, 0, "monster5", 0, imgTemp.length - 1);
					hero[5] = imgTemp;
					firstUpdateLevel = 12;
				} else if (firstUpdateLevel == 12) {
					Image[] imgTemp = new Image[6];
					loadImages(imgTemp, 0, "monster7", 0, imgTemp.length - 1);
					hero[7] = imgTemp;
					imgTemp = new Image[5];
					loadImages(imgTemp, 0, "monster12", 0, imgTemp.length - 1);
					hero[12] = imgTemp;
					imgTemp = new Image[8];
					loadImages(imgTemp, 0, "monster13", 0, imgTemp.length - 1);

					hero[13] = imgTemp;

					firstUpdateLevel = 13;
				} else if (firstUpdateLevel == 13) {
					Image[] imgTemp = new Image[7];
					loadImages(imgTemp, 0, "boss4", 0, imgTemp.length - 1);
					hero[22] = imgTemp;
					firstUpdateLevel = 14;
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	// Frees the images and data of the current stage
	private void resetTile() {
		// Unlike loadMap, which leaves bgLayout alone, this clears it, so a mode without a layout
		// of its own does not reuse the old one.
		bgLayout = null;

		clearImages(imgBG, 0, imgBG.length - 1);
		clearImages(imgLevelSprites, 0, imgLevelSprites.length - 1);
		clearImages(imgLevelEffects, 0, imgLevelEffects.length - 1);
		clearImages(imgLevelIcons, 0, imgLevelIcons.length - 1);
		clearImages(imgLevelTiles, 0, imgLevelTiles.length - 1);
		// Starting at slot 4 keeps the four "case" images loaded once during the first load.
		clearImages(imgLion, 4, imgLion.length - 1);
		clearImages(imgLevelScroll, 0, imgLevelScroll.length - 1);
		clearImages(imgLevelItems, 0, imgLevelItems.length - 1);
		// Dropping every group of frames forces loadObjectsImages to reload the monsters the next
		// stage needs. firstUpdateLevel is not reset here.
		for (int i = 0; i < hero.length; i++) {
			hero[i] = null;
		}
		for (int i = 0; i < terminate.length; i++) {
			terminate[i] = null;
		}

		imgLevelExtra = null;
		clouds = null;
		// Images from the first load (icons, effects, HP, shots, tail, numbers, buttons) are not
		// cleared, so they stay in memory across stages.
		monsterList = null;
		boss = null;
		areas = null;
		items = null;
		objects = null;
		platforms = null;
		bgLayout0 = null;
		bgLayout1 = null;
		bgLayout2 = null;
	}

	/**
	 * Gives the per-stage effect, combo and camera fields their start values; the camera begins at
	 * x 0, y -15.
	 */
	private void resetStageState() {
		effTick = 15;
		effX = 0;
		comboSkillCd = -1;
		bCount = 0;
		bIcon = 0;
		leaderLevel = 0;
		tailAdd = 0;
		bossTail = 0;
		beatNo = 0;
		comboSkillMode = 0;
		effY = 420;
		effCnt1 = 8;
		effCnt2 = 70;
		cameraX = 0;
		cameraY = -15;
		effOffY = 0;
		for (int i = 0; i < 6; i++) {
			// Every slot of rndSelect starts as -1 for each stage.
			rndSelect[i] = -1;
		}
	}

	private void loadStage() {
		// Order matters: loadMap must fill boss before initMonsters reads it, and initGame must
		// set player.level before initMonsters scales monster stats by it.
		resetStageState();
		loadMap();
		// Progress bar while loading
		if (screenId == 21) {
			// When screenId is 21, a loading bar is drawn between the steps; only the fourth
			// argument changes, rising 5, 10, 15 and then 100.
			drawLoadingBar(3524616, 36, 166, 5, 2);
		}
		initGame();
		if (screenId == 21) {
			drawLoadingBar(3524616, 36, 166, 10, 2);
		}
		initMonsters();
		for (int i = 0; i < 100; i++) {
			sprites[i] = null;
		}
		if (screenId == 21) {
			drawLoadingBar(3524616, 36, 166, 15, 2);
		}
		// Only the step matching the current firstUpdateLevel runs here, yet the bar is then drawn
		// at 100.
		loadObjectsImages();
		if (screenId == 21) {
			drawLoadingBar(3524616, 36, 166, 100, 2);
		}
	}

	/**
	 * Resets the player for the start of a stage
	 */
	private void initGame() {
		player.state = 0;
		player.frame = 0;
		// Max HP and MP grow by 5 per upgrade level; for example, hpLevel 4 gives 50 + 20 = 70.
		player.maxHp = 50 + player.hpLevel * 5;
		player.hp = player.maxHp;
		player.maxMp = 50 + player.mpLevel * 5;
		player.mp = player.maxMp;
		// For example, level 3 needs 5 * 4 * 3 = 60 experience for the next level; level 0 gives
		// 0.
		player.nextExp = 5 * (player.level + 1) * player.level;
		player.exp = 0;
		stageTick = 0;
		stageStep = 2;

		// Start position of the stage
		player.x = stageStart[mode - 1][0];
		player.y = stageStart[mode - 1][1];
		player.timer = 0;
	}

	// Creates the monsters of the stage from its monster table
	private void initMonsters() {
		// Stages without a monster table, such as modes 2, 3, 4, 8 and 9 in loadMap, end up with
		// no monster list at all.
		if (boss == null) {
			monsterList = null;
			return;
		}
		monsterList = new Bullet[boss.length];
		for (int i = 0; i < monsterList.length; i++) {
			monsterList[i] = new Bullet();
			if (boss[i][5] != -1) {
				// Only the last digit of the drop code is kept; for example, 23 gives drop type 3,
				// and -1 gives 0.
				monsterList[i].dropType = (byte) (boss[i][5] % 10);
			} else {
				monsterList[i].dropType = 0;
			}
			monsterList[i].x = boss[i][0];
			monsterList[i].y = boss[i][1];
			monsterList[i].kind = (byte) boss[i][4];
			// In modes 10 to 14 only monster 0 starts in state 0 and the rest start at -1. In mode
			// 15 all of them start at 0, and every other mode starts them all at -1.
			if (mode <= 15 && mode >= 10) {
				monsterList[i].state = 0;
				if (mode != 15 && i != 0) {
					monsterList[i].state = -1;
				}
			} else {
				monsterList[i].state = -1;
			}
			monsterList[i].frame = 0;
			// Stats grow with the player's level
			monsterList[i].maxHp = monsterStats[monsterList[i].kind][0] + monsterGrowth[monsterList[i].kind << 1] * player.level;
			monsterList[i].attack = monsterStats[monsterList[i].kind][1] + monsterGrowth[(monsterList[i].kind << 1) + 1] * player.level / 100;
			monsterList[i].defense = monsterStats[monsterList[i].kind][2];
			monsterList[i].speed = monsterStats[monsterList[i].kind][3];
			monsterList[i].moveType = (byte) monsterStats[monsterList[i].kind][4];
			monsterList[i].hp = monsterList[i].maxHp;
		}
		// In mode 1 the last row is kept only at story step 4, 12 or 14; steps 12 and 14 also
		// advance to 13 and 15. When it is kept, the two rows before it are removed instead, so
		// boss needs at least three rows.
		if (mode == 1) {
			int found = -1;
			if (player.storyStep == 4) {
				found = 0;
			} else if (player.storyStep == 12 || player.storyStep == 14) {
				found = 0;
				player.storyStep++;
			}
			if (found == -1) {
				monsterList[boss.length - 1] = null;
				return;
			}
			monsterList[boss.length - 3] = null;
			monsterList[boss.length - 2] = null;
			return;
		}
		// Mode 6 keeps its last monster at story step 2, 12 or 13; steps 12 and 13 jump ahead by
		// 2, to 14 and 15. At any other step the last monster is removed.
		if (mode == 6) {
			int found = 0;
			if (player.storyStep == 2) {
				found = 1;
			} else if (player.storyStep == 12 || player.storyStep == 13) {
				found = 1;
				player.storyStep += 2;
			}
			if (found == 0) {
				monsterList[boss.length - 1] = null;
				return;
			}
		} else if (mode == 5) {
			// From story step 8 on, mode 5 drops its last monster.
			if (player.storyStep >= 8) {
				monsterList[boss.length - 1] = null;
				return;
			}
		} else if (mode == 16) {
			// Mode 16 keeps its last monster only at story step 9, or at 16, which then moves the
			// story to 17.
			int found = 0;
			if (player.storyStep == 9) {
				found = 1;
			} else if (player.storyStep == 16) {
				found = 1;
				player.storyStep = 17;
			}
			if (found == 0) {
				monsterList[boss.length - 1] = null;
			}
		}
	}

	/**
	 * Sets up the map of the current stage
	 */
	private void loadMap() {
		// These five tables are cleared first so a mode that sets only some of them does not keep
		// the previous stage's values. Mode 7 has no branch, so it leaves all five null and keeps
		// the old mapWidth and mapHeight.
		platforms = null;
		boss = null;
		objects = null;
		areas = null;
		items = null;

		if (mode == 1) {
			mapWidth = 3000;
			// Map height is the start y minus 248 plus SH; for example, a start y of 400 with SH
			// 320 gives 472.
			mapHeight = stageStart[mode - 1][1] - 248 + SH;
			bgLayout = getIntData("bg01");

			// Create platform
			platforms = getIntData("r01");
			items = getIntData("i01");
			areas = stage1Areas;
			boss = getIntData("m01");
		} else if (mode == 2) {
			bgLayout = getIntData("bg02");
			mapWidth = 1200;
			mapHeight = stageStart[mode - 1][1] - 248 + SH;

			MenuLayout menu = new MenuLayout();

			// Create platform
			platforms = getIntData("r02");
			objects = menu.buttons;
			boss_frame = menu.decorations;
		} else if (mode == 3) {
			bgLayout = getIntData("bg03");

			mapWidth = 240;
			mapHeight = 2000;

			// Create platform
			platforms = getIntData("r03");
		} else if (mode == 4) {
			bgLayout = getIntData("bg04");

			mapWidth = 352;
			mapHeight = stageStart[mode - 1][1] - 248 + SH;
			weatherLen = -1;

			// Create platform
			platforms = new int[1][3];
			// A single platform row of x 0, y 195 and width 352 covers the whole 352-wide map.
			platforms[0][0] = 0;
			platforms[0][1] = 195;
			platforms[0][2] = 352;

			// At story step 19 only, one item is placed at x 250, y 195 with type 0.
			if (player.storyStep == 19) {
				items = new int[1][3];
				items[0][0] = 250;
				items[0][1] = 195;
				items[0][2] = 0;
			}
		} else if (mode == 5) {
			bgLayout = getIntData("bg05");
			mapWidth = 2000;
			mapHeight = stageStart[mode - 1][1] - 248 + SH;

			StageLayout map5 = new StageLayout();

			// Create platform
			platforms = map5.platforms;
			boss = getIntData("m05");

			// Create cloud
			clouds = new int[100][5];
			for (int i = 0; i < clouds.length; i++) {
				clouds[i][0] = randomRange(0, 1);
				// The 100 cloud rows sit 30 apart in column 1, from 30 to 3000, all at 220 in
				// column 2. Their other three columns are random.
				clouds[i][1] = 30 + i * 30;
				clouds[i][2] = 220;
				clouds[i][3] = randomRange(1, 2);
				clouds[i][4] = randomRange(0, 30);
			}

			areas = map5.ranges;
			objects = map5.items;

			// The first three columns of each door are copied into new rows, so the type-10 pass
			// at the end changes only this copy and not map5.doors.
			items = new int[map5.doors.length][3];
			for (int j = 0; j < items.length; j++) {
				for (int k = 0; k < 3; k++) {
					items[j][k] = map5.doors[j][k];
				}
			}
		} else if (mode == 6) {
			bgLayout0 = getIntData("bg06_0");
			bgLayout1 = getIntData("bg06_1");
			bgLayout2 = getIntData("bg06_2");

			mapWidth = 3400;
			mapHeight = stageStart[mode - 1][1] - 248 + SH;

			LevelData map6 = new LevelData();

			// Create platform
			platforms = map6.sceneObjects;
			boss = getIntData("m06");
			areas = map6.zones;
			objects = map6.hazards;
			items = map6.checkpoints;
		} else if (mode == 8) {
			bgLayout = getIntData("bg08");
			mapWidth = 600;
			mapHeight = stageStart[mode - 1][1] - 248 + SH;

			SmallLevelData map8 = new SmallLevelData();

			// Create platform
			platforms = map8.enemies;
			boss_frame = map8.pickups;
		} else if (mode == 9) {
			bgLayout = getIntData("bg09");
			mapWidth = 352;
			mapHeight = SH + 100;

			platforms = new SpawnTable().spawnPoints;
		} else if (mode >= 10 && mode <= 14) {
			// Modes 10 to 14 share one layout and width; they differ in the monster table and, for
			// mode 12, in the gate zones.
			bStart = 1;
			bgLayout = getIntData("bg10");
			mapWidth = 1056;
			mapHeight = SH;

			ScreenLayout map10 = new ScreenLayout();

			// Create platform
			platforms = map10.tiles;
			if (mode != 12) {
				areas = map10.gates;
			} else {
				areas = map10.gateZones;
			}

			if (mode == 10) {
				boss = getIntData("m10");
			} else if (mode == 11) {
				boss = getIntData("m11");
			} else if (mode == 12) {
				boss = getIntData("m12");
			} else if (mode == 13) {
				boss = getIntData("m13");
			} else if (mode == 14) {
				boss = getIntData("m14");
			}

			items = map10.triggers;
		} else if (mode == 15) {
			mapWidth = 3556;
			mapHeight = SH;

			boss = getIntData("m15");

			// Create platform
			platforms = new int[1][3];
			// A single platform at y 0 spans the full 3556 width.
			platforms[0][0] = 0;
			platforms[0][1] = 0;
			platforms[0][2] = mapWidth;
		} else if (mode == 16) {
			bgLayout = getIntData("bg16");
			mapWidth = 3000;
			mapHeight = stageStart[mode - 1][1] - 248 + SH;

			// The new object is not kept; after it is built, only Layout's static fields segments,
			// obstacles and bonusSegments are read.
			new Layout();

			// Create platform
			platforms = getIntData("r16");
			boss = getIntData("m16");
			areas = Layout.segments;

			// As with mode 5, the rows are copied so the random type change below leaves
			// Layout.obstacles unchanged.
			items = new int[Layout.obstacles.length][3];
			for (int j = 0; j < Layout.obstacles.length; j++) {
				for (int k = 0; k < 3; k++) {
					items[j][k] = Layout.obstacles[j][k];
				}
			}
			objects = Layout.bonusSegments;
		}

		// Some items get type 10 at random
		if (items != null) {
			for (int j = 0; j < items.length; j++) {
				// The threshold is 21 plus a tenth of a percent of hintShown, in integer math:
				// hintShown 0 gives 21 and 30 gives 24, while values below 10 add nothing. Column
				// 2 is overwritten with 10 when the draw is below it.
				if (randomRange(0, 99) < 21 + player.hintShown * 10 / 100) {
					items[j][2] = 10;
				}
			}
		}
	}
}
