/*
 * Runs one game tick for a side-scrolling action stage drawn on a MIDP Canvas. The tick first
 * picks the player's next action from the held key, the buffered key list and the end of the
 * current action, then moves the player by that action's frame data. It then resolves walls and
 * platforms, locks or scrolls the camera, and applies damage to monsters the attack frame
 * overlaps. Last, it checks story triggers and the stage goal. All of this works on shared fields:
 * `player` fields, `screen`, `stage`, and the parallel `monsters`/`collisionMap` arrays. Most
 * steps read values written by earlier steps in the same call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private GGame game;

	/** 游戏线程 */
	private Thread thread;

	private Graphics graphics;

	private Font font;

	private int level;

	private byte HPH = 25;

	private int timer;

	private long lastRenderTime;

	/** 画布宽度 */
	private int w;

	/** 画布高度 */
	private int h;

	/**
	 * Map width in pixels; the player is kept between 20 and mapW - 20, and camX between 0 and
	 * mapW - w.
	 */
	private int mapW;

	/**
	 * Map height; a player whose vertical position passes it gets bonus -1, and camY is capped at
	 * mapH - h - 15.
	 */
	private int mapH;

	/** 摄像机位置 */
	private int camX;

	private int camY;

	private int hudShakeX;

	private int cursor;

	private byte savedState;

	private byte phase2;

	/** 角色控制 */
	private GameState player = new GameState();

	/**
	 * Up to 76 monster slots; index i also selects row i of collisionMap, and a null slot is
	 * skipped by every loop here except the stage 15 spawner.
	 */
	private Bullet[] monsters = new Bullet[76];

	/** 平台数据 */
	private int[][] platforms;

	/**
	 * Rows run parallel to monsters: column 5 holds a group code whose tens digit names a bridges
	 * entry, and columns 0, 2 and 3 are shifted along with the monster during auto-scroll.
	 */
	private int[][] collisionMap;

	/** 桥区域数据 */
	private int[][] bridges;

	/**
	 * Blocks given as x, y, width, height; the player is pushed out of their sides and kept 15
	 * pixels below their bottom.
	 */
	private int[][] layerMap;

	/** 对话图片 */
	private Image[] dialogImages = new Image[50];

	private Image[] portraitImages;

	/** 结束语图片 */
	private Image[] endImages = new Image[1];

	/**
	 * Current screen mode: 22 to 29 freeze this update, 12 locks the camera until a monster group
	 * is cleared, 10 shows the end image and 17 shows dialog.
	 */
	private byte screen;

	private byte previousScreen;

	private int keyCode;

	private byte keyState;

	/**
	 * Count of buffered entries in hiteqp; the newest entry is read at itemSlot - 1, and combos
	 * only read it while the count is 1 to 16.
	 */
	private int itemSlot;

	private int animFrame = 0;

	private int page;

	private boolean facingLeft;

	private byte[] hiteqp = new byte[20];

	/**
	 * One-based stage number; stageGoals is indexed with stage - 1.
	 */
	private byte stage = 0;

	/**
	 * Row of frameData for the running action; actionDuration is its frame count, and player.dirty
	 * counts up to it.
	 */
	private int actionId = 0;

	private int actionDuration = 0;

	private byte subState = 0;

	private int cooldown = 0;

	/**
	 * Result for the end screen: true is set on stage completion, false on defeat.
	 */
	private boolean flag = true;

	private byte dialogId;

	private int effectOffset = 0;

	private boolean hudShake;

	/**
	 * Number of monsters hit in the current tick, added to direction afterwards.
	 */
	private byte cameraDirection;

	private byte direction;

	private int counter;

	private int savedCounter;

	private int cameraZoom;

	private int blinkTimer;

	private byte hasLadders;

	/**
	 * Index of the bridges entry whose monster group holds screen 12.
	 */
	private byte cameraVal2;

	/**
	 * Per-action byte rows with five bytes per frame; bytes 3 and 4 of each frame are the x and y
	 * steps.
	 */
	private byte[][] frameData;

	private static int[][] stageGoals;

	/**
	 * 游戏刷新
	 */
	private void updateFrame() {
		// Any exception thrown during the tick ends it at once, keeping whatever fields were
		// already changed.
		try {
			if (!hudShake && (player.paused != 13 || player.dirty != 1)
					&& (player.paused != 14 || player.dirty != 1 && player.dirty != 4)
					&& (player.paused != 15 || player.dirty != 1) && (player.paused != 12 || player.dirty != 1)
					&& (player.paused != 17 || player.dirty != 1 && player.dirty != 3 && player.dirty != 5)
					&& player.paused == 10 && player.dirty != 1) {
				// nothing to do in this state
			}

			// Screen 22 is entered on level-up below with previousScreen saved, so the tick does
			// nothing until another screen is set.
			if (screen >= 22 && screen < 30) {
				return;
			}

			if (stage == 3) {
				// In stage 3, leaving the band from 50 to h + 20 pixels relative to camY either
				// ends the game (saveBuffer[23] at zero or below) or calls resetPlayer2.
				if (player.lives - camY >= h + 20 || player.lives - camY < 50) {
					if (player.saveBuffer[23] <= 0) {
						player.bonus = 0;
						flag = false;
						screen = 10;
						loadImages(endImages, 0, "end", 1, 1);
					} else {
						resetPlayer2();
					}
				}
			} else if (stage == 15 && keyState == 1) {
				// Stage 15 steering: -4/54 and -3/52 move x by 8 only while the phase already
				// matches, and -1/50 and -2/56 move y by 8 with a floor of 65.
				if ((keyCode == -4 || keyCode == 54) && player.phase == 0) {
					player.score += 8;
				} else if ((keyCode == -3 || keyCode == 52) && player.phase == 1) {
					player.score -= 8;
				} else if (keyCode == -1 || keyCode == 50) {
					player.lives -= 8;
					if (player.lives < 65)
						player.lives = 65;
				} else if (keyCode == -2 || keyCode == 56) {
					player.lives += 8;
				}

				if (player.paused < 3 && player.paused > 6 || player.paused == 1 && page == -1) {
					platforms[0][1] = player.lives;
				}
			}

			// With bonus at zero or below, defeat is only resolved in actions 5, 6 and 12, or on
			// the last frame of action 10, so a knock-down finishes before the end screen or
			// reset.
			if (player.bonus <= 0 && (player.paused == 5
					|| player.paused == 6
					|| player.paused == 12
					|| player.paused == 10 && player.dirty == actionDuration - 1)) {
				if (player.saveBuffer[23] <= 0) {
					flag = false;
					screen = 10;
					loadImages(endImages, 0, "end", 1, 1);
					return;
				}
				resetPlayer2();
			}
			// A player defeated during action 1 is switched to action 8 from frame 0.
			if (player.bonus <= 0 && player.paused == 1) {
				player.paused = 8;
				player.dirty = 0;
			}

			// While actions 3 to 6 run, a held -4/54 or -3/52 sets the phase and moves x by 8 per
			// tick, on top of the frame step.
			if (keyState == 1
					&& (player.paused == 3
							|| player.paused == 4
							|| player.paused == 5
							|| player.paused == 6)) {
				if (keyCode == -4 || keyCode == 54) {
					player.phase = 0;
					player.score += 8;
				}
				if (keyCode == -3 || keyCode == 52) {
					player.phase = 1;
					player.score -= 8;
				}
			}
			if (keyState == 1 && player.paused == 2) {
				if (keyCode == -4 || keyCode == 54) {
					player.phase = 0;
				}
				if (keyCode == -3 || keyCode == 52) {
					player.phase = 1;
				}
			}
			// 按键松开时切换到站立状态 并清空指针位置
			if (keyState == 0 && player.paused == 2) {
				player.paused = 0;
				player.dirty = 0;
				itemSlot = 0;
			}
			// The running action has played all its frames, so the next action is chosen here.
			if (player.dirty >= actionDuration) {// 动作已执行完成
				// 升级
				if (player.tick >= player.scrollX) {
					if (player.level < 99) {
						player.tick = 0;

						// 升级经验
						player.scrollX = 5 * (player.level + 1) * player.level;
						player.flash += 2;
						portraitImages = new Image[5];

						loadImages(portraitImages, 0, "promotion", 0, 4);

						savedCounter = counter;
						counter = 0;
						int bestIdx = -1;
						int bestDist = 1000;// 计算距离的最小值
						// 找到脚下最近的平台
						for (int j2 = 0; j2 < platforms.length; j2++) {
							if (player.score >= platforms[j2][0] && player.score <= platforms[j2][0] + platforms[j2][2]) { // 判断x轴坐标
								int distance = platforms[j2][1] - player.lives;
								if (bestDist > distance && distance >= 0) {
									bestDist = distance;
									bestIdx = j2;
								}
							}
						}
						if (bestIdx != -1 && stage != 15 && stage != 5 && stage != 16) {
							player.lives = platforms[bestIdx][1];
							// camY = lives - 263 makes the later vertical camera difference (lives
							// - camY - 15 - 248) zero, so no jump follows.
							camY = player.lives - 248 - 15;
						}
						player.paused = 0;
						setAnimation(player.paused);
						previousScreen = screen;
						screen = 22;
						hudShake = true;
						return;
					} else {
						// At level 99 tick is held at the threshold instead of growing.
						player.tick = player.scrollX;
					}
				}
				byte lastAction = player.paused;
				// direction counts consecutive hits; it is cleared here but restored for moves
				// that chain from the current one.
				byte lastCombo = direction; // 备份
				direction = 0;
				player.dirty = 0;
				// Walking starts or continues from actions 0 or 2 on a horizontal key, except in
				// stage 9 with subState 0 and stages 10 to 14 with hasLadders 1, which leave the
				// player in action 0.
				if (keyState == 1 && (lastAction == 2 || lastAction == 0)
						&& (keyCode == -4 || keyCode == 54 || keyCode == -3 || keyCode == 52)) {
					if (stage != 15) {
						if (stage == 9 && subState == 0) {
							return;
						}
						if (stage >= 10 && stage <= 14 && hasLadders == 1) {
							return;
						}
						player.paused = 2;
					}
					if (keyCode == -4 || keyCode == 54) {
						player.phase = 0;
					}
					if (keyCode == -3 || keyCode == 52) {
						player.phase = 1;
					}
					// Only starting from standing spawns effect type 1.
					if (lastAction == 0) {
						addEffect(player.score, player.lives, player.phase, (byte) 1);
					}
				} else if (lastAction == 13) {
					player.paused = 0;
					if (itemSlot > 0 && itemSlot < 17
							&& (hiteqp[itemSlot - 1] == -5 || hiteqp[itemSlot - 1] == 53)) {
						player.paused = 14;
						direction = lastCombo;
						itemSlot--;
					}
				} else if (lastAction == 14) {
					player.paused = 0;
					boolean isEmpty = true;
					// With blinkTimer running and slot above 80, the newest key picks move 18, 17
					// or 16, which costs 80 slot unless cameraZoom is nonzero.
					if (blinkTimer > 0) {
						if (itemSlot > 0 && itemSlot < 17
								&& player.slot > 80) {
							if (hiteqp[itemSlot - 1] == -3
									|| hiteqp[itemSlot - 1] == 52) {
								player.paused = 18;
								itemSlot--;
								direction = lastCombo;
								if (cameraZoom == 0) {
									player.slot -= 80;
								}
								isEmpty = false;
							} else if (hiteqp[itemSlot - 1] == -1
									|| hiteqp[itemSlot - 1] == 50) {
								player.paused = 17;
								itemSlot--;
								direction = lastCombo;
								if (cameraZoom == 0) {
									player.slot -= 80;
								}
								isEmpty = false;
							} else if (hiteqp[itemSlot - 1] == -4
									|| hiteqp[itemSlot - 1] == 54) {
								player.paused = 16;
								itemSlot--;
								direction = lastCombo;
								if (cameraZoom == 0) {
									player.slot -= 80;
								}
								isEmpty = false;

							}
						} else {
							itemSlot = 0;
						}
					}
					// Otherwise a buffered pair of -5 then -2 (or 53 then 56) chains into action
					// 15 and consumes both entries.
					if (isEmpty && itemSlot > 0 && itemSlot < 17) {
						if (hiteqp[itemSlot - 1] == -2 && hiteqp[itemSlot - 2] == -5 || hiteqp[itemSlot - 1] == 56 && hiteqp[itemSlot - 2] == 53) {
							player.paused = 15;
							itemSlot -= 2;
							direction = lastCombo;
						} else {
							itemSlot = 0;
						}
					}
				} else if (lastAction == 15) {
					player.paused = 0;
					if (itemSlot > 0 && itemSlot < 17
							&& player.slot > 80) {
						if (hiteqp[itemSlot - 1] == -3 || hiteqp[itemSlot - 1] == 52) {
							// From action 15 the horizontal key is read relative to the phase: in
							// phase 0, -3/52 gives 18 and -4/54 gives 16, and in phase 1 the two
							// are swapped.
							if (player.phase == 0) {
								player.paused = 18;
							} else {
								player.paused = 16;
							}

							itemSlot--;
							direction = lastCombo;
							if (cameraZoom == 0) {
								player.slot -= 80;
							}
						} else if (hiteqp[itemSlot - 1] == -1 || hiteqp[itemSlot - 1] == 50) {
							player.paused = 17;

							itemSlot--;
							direction = lastCombo;
							if (cameraZoom == 0) {
								player.slot -= 80;
							}
						} else if (hiteqp[itemSlot - 1] == -4 || hiteqp[itemSlot - 1] == 54) {
							if (player.phase == 0) {
								player.paused = 16;
							} else {
								player.paused = 18;
							}
							itemSlot--;
							direction = lastCombo;
							if (cameraZoom == 0) {
								player.slot -= 80;
							}
						}
					} else {
						itemSlot = 0;
					}
				} else if (lastAction == 3) {
					player.paused = 5;
					itemSlot = 0;
				} else if (lastAction == 4) {
					player.paused = 6;
					itemSlot = 0;
				} else if (lastAction == 12) {
					// Actions 12 and 1 resume action 5 at frame page; action 1 with page -1 goes
					// back to standing instead.
					player.dirty = (byte) page; // 切换动画
					player.paused = 5;
					itemSlot = 0;
				} else if (lastAction == 1) {
					if (page != -1) {
						player.dirty = (byte) page; // 切换动画
						player.paused = 5;
					} else {
						player.paused = 0;
					}
					itemSlot = 0;
				} else {
					player.paused = 0;
					itemSlot = 0;
					if (lastAction == 10) {
						// Finishing action 10 starts a 25-tick cooldown, counted down once per
						// tick further below.
						cooldown = 25;
					}
				}
			}
			// effectOffset above zero forces action 11 every tick, overriding the choice just
			// made.
			if (effectOffset > 0) {
				player.paused = 11;
			}
			setAnimation(player.paused);
			int previousLives = player.lives;
			if (stage != 7) {
				// Example: frame 2 reads bytes 13 and 14 of the action's row.
				byte stepX = frameData[actionId][3 + player.dirty * 5];// 当前动画x方向偏移
				byte stepY = frameData[actionId][4 + player.dirty * 5];// 当前动画y方向偏移
				if (player.phase == 0) {
					player.score += stepX;
				} else {
					player.score -= stepX;
				}
				// Example: a block at x 100 pushes a player at x 105 and inside its height back to
				// x 88 (100 - 12).
				if (layerMap != null) {
					try {
						for (int j3 = 0; j3 < layerMap.length; j3++) {
							if (player.lives > layerMap[j3][1] && player.lives < layerMap[j3][1] + layerMap[j3][3]) { // 判断y轴坐标

								if (player.score > layerMap[j3][0] - 12 && player.score < layerMap[j3][0] + 16 + 4) { // 判断x轴坐标
									player.score = layerMap[j3][0] - 12;
								} else if (player.score > layerMap[j3][0]+ layerMap[j3][2] - 16 - 4 && player.score <layerMap[j3][0] + layerMap[j3][2] + 12) {
									player.score = layerMap[j3][0] + layerMap[j3][2] + 12;
								}
							} else if (player.lives >= layerMap[j3][1] + layerMap[j3][3] && player.lives < layerMap[j3][1]+ layerMap[j3][3] + 15) {
								if (player.score > layerMap[j3][0] && player.score < layerMap[j3][0]+ layerMap[j3][2]) {
									player.lives = layerMap[j3][1] + layerMap[j3][3] + 15;
								}
							}
						}
					} catch (Exception e2){}
				}
				// Actions 5, 6, 8 and 9 fall with the y step and look for the nearest platform at
				// or below the player.
				if (player.paused == 5
						|| player.paused == 6
						|| player.paused == 8
						|| player.paused == 9) {
					int bestIdx = -1;
					int bestDist = 1000;// 计算距离的最小值
					for (int j2 = 0; j2 < platforms.length; j2++) {
						if (player.score >= platforms[j2][0]
								&& player.score <= platforms[j2][0]+ platforms[j2][2]) { // 判断x轴坐标
							int distance = platforms[j2][1] - player.lives;
							if (bestDist > distance && distance >= 0) {
								bestDist = distance;
								bestIdx = j2;
							}
						}
					}
					// Example: player at y 200 over a platform at y 210 (distance 10) with a y
					// step of 12 lands at 210 instead of passing through.
					if (bestIdx != -1 && stepY >= bestDist) { // 和平台碰撞
						if (player.paused == 5
								|| player.paused == 6) {
							player.lives = platforms[bestIdx][1];
							player.paused = 0;
							actionId = 0;
							actionDuration = 2;
							player.dirty = 0;
							addEffect(player.score,player.lives,player.phase ,(byte)0);
						}
						else if ( player.dirty >= 7) {
							player.lives = platforms[bestIdx][1];
							player.paused = 10;
							actionId = 14;
							actionDuration = 8;
							player.dirty = 0;
							addEffect(player.score,player.lives,player.phase ,(byte)0);
						
						}
					}

					// 未和平台碰撞

					else {
						player.lives += stepY;
					}
				} else {
					player.lives += stepY;
				}
			}
			// 检测边界
			if (player.score >= mapW - 20) {
				player.score = mapW - 20;
			} else if (player.score < 20) {
				player.score = 20;
			}

			if (stage == 3) {
				if (player.score >= mapW - 86) {
					player.score = mapW - 86;
				}
			}

			// Outside the listed stages a y above 40 is reset to 60; a fall past mapH sets bonus
			// to -1 so the defeat checks act on it.
			if (stage != 15) {
				if (player.lives < 40 
						&& stage != 17 
						&& stage != 2
						&& stage != 8 && stage != 16) {
					player.lives = 60;
				} else {
					if (player.lives > mapH) {
						player.bonus = -1;
					}
				}
			} else {
				if (player.lives > h - 24)
					player.lives = h - 24;

			}

			// --------------- 机关触发 --------------- *****
			if (bridges != null && screen != 12 && screen != 30) {
				boolean found = false;
				for (int i = 0; i < bridges.length; i++) {
					if (player.score >= bridges[i][1] - (w - 80)) {
						for (int j2 = 0; j2 < monsters.length; j2++) {
							if (monsters[j2] != null && collisionMap[j2][5] != -1) {
								if ((collisionMap[j2][5] % 100 / 10) == i) {
									screen = 12;
									cameraVal2 = (byte) i;
									found = true;
									addEffect(w / 2 - 5, h / 3, 0, (byte) 9);

									break;
								}
							}
						}
					}
					if (found)
						break;
				}

			}
			// Screen 12 stays while any monster of the locked group remains; once none remain the
			// screen returns to 8 and effect 10 is shown.
			if (screen == 12) {
				screen = 8;
				for (int i = 0; i < monsters.length; i++) {
					if (monsters[i] != null && collisionMap[i][5] != -1) {
						if ((collisionMap[i][5] % 100 / 10) == cameraVal2) {
							screen = 12;
							break;// 还有怪
						}
					}
				}
				if (screen == 8) {
					addEffect(w - 30, h / 2 - 10, 0, (byte) 10);
				}
			}

			// ----------------- 摄像机移动 ------------------------------
			if (screen != 30 && stage != 15) {
				// 摄像机跟随角色
				int targetX;
				if (player.phase == 0) {
					targetX = 80;
				} else {
					targetX = w - 80;
				}

				int moveSpeed = 8;
				int diff;
				// Example: phase 0, x 300 and camX 100 give a diff of 120, above 8, so camX moves
				// to 108; within 8 pixels it snaps to x - 80.
				if ((diff = (player.score - camX) - targetX) > moveSpeed) {
					camX += moveSpeed;
				} else if (diff < -moveSpeed) {
					camX -= moveSpeed;
				} else {
					camX = player.score - targetX;
				}

			} else if (stage == 15) {
				// Stage 15 scrolls by 10 per tick; inactive monsters (active -1) spawn 50 above
				// the player with a 30 percent chance, and the rest move with the view.
				camX += 10;
				player.score += 10;

				for (int i = 0; i < monsters.length; i++) {
					if (monsters[i].active == -1) {
						if (randomRange(0, 100) < 30) { // 在窗口上部随机出现怪
							monsters[i].active = 0;
							monsters[i].posY = player.lives - 50;
							monsters[i].posX = collisionMap[i][0];
						} else {
							continue;
						}

					}

					monsters[i].posX += 10;
					collisionMap[i][0] += 10;
					collisionMap[i][2] += 10;
					collisionMap[i][3] += 10;
				}
			}

			if (stage != 3 && stage != 2 && stage != 8 && stage != 16) {
				if (stage >= 9 && stage <= 14) {
					camY = -45;
				} else if (stage == 5) {
					camY = -15;
				} else {
					// Example: y 400 with camY 130 gives temp 7; while falling camY jumps to 137,
					// and a negative temp only eases by 3 per tick.
					int temp = player.lives - camY - 15 - 248;
					if ((player.lives - previousLives) > 0) {
						if (temp < 0) {
							camY += 3;
						} else
							camY += temp;
					} else {
						if (temp < -3) {
							camY -= 3;
						} else
							camY += temp;
					}
				}
			}

			if (camX < 0) {
				camX = 0;
			} else if (camX > mapW - w) {
				camX = mapW - w;
			}
			// Stage 3 is set after the clamp, so its fixed camX of -33 always wins.
			if (stage == 3) {
				camX = -33;
			}

			if (camY > mapH - h - 15) {
				camY = mapH - h - 15;
			}
			if (stage == 15) {
				camY = -15;
			}
			if (screen == 12) {
				// While locked, the camera stays between bridges[cameraVal2][0] and
				// bridges[cameraVal2][1] - w.
				if (camX < bridges[cameraVal2][0]) {
					camX = bridges[cameraVal2][0];
				}
				if (camX > bridges[cameraVal2][1] - w) {
					camX = bridges[cameraVal2][1] - w;
				}

			}
			if (screen == 12
					|| screen == 30
					|| stage == 15
			) {
				// 约束人物移动范围
				if (player.score < camX + 10) {
					player.score = camX + 10;
				}
				if (player.score > camX + w - 10) {
					player.score = camX + w - 10;
				}
			}

			// 攻击碰撞检测
			if (monsters != null) {
				cameraDirection = 0;
				for (int i = 0; i < monsters.length; i++) {
					// A monster can be hit only when it is in front of the player for the current
					// phase, or from any side in actions above 15; states -1, 1, 2, 6 and 7 cannot
					// be hit.
					if (monsters[i] != null
							&& monsters[i].active != -1
							&& monsters[i].active != 2
							&& monsters[i].active != 1
							&& monsters[i].active != 6
							&& monsters[i].active != 7
							&& ((monsters[i].posX <= player.score || player.phase != 1)
									&& (monsters[i].posX >= player.score || player.phase != 0)
									|| player.paused > 15)
							&& collidesWithEntity((byte) i)) {
						byte prevActive = monsters[i].active;// 备份
						byte prevTeam = monsters[i].team;
						// Each attack hits only on its listed frames, and minX is lowered as the
						// monster's remaining hit points.
						if ((player.paused == 13 || player.paused == 12) && player.dirty == 2) {
							int power = player.power;
							// Example: sound 2 against marked 1 matches (1 + 1) % 5, so power is
							// halved; against marked 3 it matches (2 + 1) % 5, so power is
							// doubled.
							if (player.sound == (monsters[i].marked + 1) % 5) {
								power = power / 2;
							} else if ((player.sound + 1) % 5 == monsters[i].marked) {
								power = power << 1;
							}
							monsters[i].minX = (monsters[i].minX - power);
							monsters[i].active = 1;
							monsters[i].team = 0;
						} else if (player.paused == 14 && player.dirty == 2) {
							int power = player.power * 3 / 2 ;
							if (player.sound == (monsters[i].marked + 1) % 5) {
								power = power / 2;
							} else if ((player.sound + 1) % 5 == monsters[i].marked) {
								power = power << 1;
							}
							monsters[i].minX = (monsters[i].minX - power);
							monsters[i].active = 1;
							monsters[i].team = 0;
						} else if (player.paused == 14 && player.dirty >= 4) {
							int power = player.power << 1;
							if (player.sound == (monsters[i].marked + 1) % 5) {
								power = power / 2;
							} else if ((player.sound + 1) % 5 == monsters[i].marked) {
								power = power << 1;
							}
							// type 0 marks a monster right of the player (set at the end of the
							// hit), so knockback pushes it away from the player.
							if (monsters[i].type == 0)
								monsters[i].posX += 5;
							else
								monsters[i].posX -= 5;

							monsters[i].minX = (monsters[i].minX - power);
							monsters[i].active = 1;
							monsters[i].team = 0;
						} else if (player.paused == 15
								&& player.dirty == 3
						) {
							int power = player.power * 3;
							if (player.sound == (monsters[i].marked + 1) % 5) {
								power = power / 2;
							} else if ((player.sound + 1) % 5 == monsters[i].marked) {
								power = power << 1;
							}
							if (monsters[i].type == 0)
								monsters[i].posX += 3;
							else
								monsters[i].posX -= 3;
							monsters[i].minX = (monsters[i].minX - power);
							monsters[i].active = 1;
							monsters[i].team = 0;
						} else if (player.paused == 17) {
							int power = player.power * 3;
							if (player.sound == (monsters[i].marked + 1) % 5) {
								power = power / 2;
							} else if ((player.sound + 1) % 5 == monsters[i].marked) {
								power = power << 1;
							}
							byte jianV = (byte) abs(monsters[i].posX - player.score);
							// Monsters closer than 20 are pushed to 20 on their side, and damage
							// only lands on every third frame.
							if (jianV < 20) { // 把过近的敌人推到角色两侧
								if (monsters[i].type == 0)
									monsters[i].posX = player.score + 20;
								else
									monsters[i].posX = player.score - 20;
							}
							if (player.dirty % 3 == 0) {
								monsters[i].minX = monsters[i].minX - power;
								monsters[i].team = 0;
								monsters[i].active = 7;
							}

						} else if (player.paused == 16 && monsters[i].active != 6) {
							int power = player.power << 2;
							if (player.sound == (monsters[i].marked + 1) % 5) {
								power = power / 2;
							} else if ((player.sound + 1) % 5 == monsters[i].marked) {
								power = power << 1;
							}
							monsters[i].minX = monsters[i].minX - power;
							monsters[i].team = 0;
							monsters[i].active = 6;
						} else if (player.paused == 18 && monsters[i].active != 6) {
							int power = player.power << 2;
							if (player.sound == (monsters[i].marked + 1) % 5) {
								power = power / 2;
							} else if ((player.sound + 1) % 5 == monsters[i].marked) {
								power = power << 1;
							}
							monsters[i].minX = monsters[i].minX - power;
							monsters[i].team = 0;
							monsters[i].active = 6;
						} else {
							// Frames outside an attack window skip the hit bookkeeping below.
							continue;
						}
						cameraDirection++;
						// Each hit adds 10 slot, capped at 100; the special moves above need more
						// than 80.
						player.slot += 10;
						if (player.slot > 100) {
							player.slot = 100;
						}
						if (monsters[i].kind == 12) {
							addEffect(monsters[i].posX,monsters[i].posY,monsters[i].type,(byte)7);
						}
						// In story mode 9, knocking a kind 22 monster to 3500 or below removes it
						// and opens dialog 12 instead of a normal defeat.
						if (player.mode == 9 && monsters[i].kind == 22 && monsters[i].minX <= 3500) {
							if (player.score < monsters[i].posX) {
								facingLeft = true;
							} else {
								facingLeft = false;
							}
							subState = -1;
							monsters[i] = null;
							player.mode = 10;
							dialogId = 12;
							screen = 17;
							loadImages(dialogImages, 0, "dialog", 0, 5);
							loadImages(dialogImages, 6, "dialog", 16, 16);
							loadImages(dialogImages, 7, "npc", 0, 1);
							loadImages(dialogImages, 9, "npc", 6, 8);

							return;
						}
						// At zero or below the monster is defeated: kinds 12 and 20 go to state 5
						// (2 in stage 15), the rest go to state 2, and timeLeft (capped at 99999)
						// and tick gain its maxY and maxX.
						if (monsters[i].minX <= 0) {
							if (player.phase == 0) {
								addEffect(player.score + 10,player.lives - 40,monsters[i].maxY,(byte)8);
							} else {
								addEffect(player.score - 10,player.lives - 40,monsters[i].maxY,(byte)8);
							}

							if (monsters[i].kind != 12 && monsters[i].kind != 20) {
								monsters[i].active = 2;
							} else {
								monsters[i].active = 5;
								if (stage == 15) {
									monsters[i].active = 2;
								}
								monsters[i].team = 0;
								player.timeLeft += monsters[i].maxY;
								if (player.timeLeft >= 99999)
									player.timeLeft = 99999;
								player.tick += monsters[i].maxX;
							}
							monsters[i].team = 0;
							player.timeLeft += monsters[i].maxY;
							if (player.timeLeft >= 99999)
								player.timeLeft = 99999;
							player.tick += monsters[i].maxX;
						} else if (monsters[i].kind == 12) {
							// A kind 12 monster that survives keeps its state before the hit in
							// savedState and phase2.
							savedState = prevActive;
							phase2 = prevTeam;
						}
						addEffect(monsters[i].posX,monsters[i].posY,monsters[i].type,(byte)2);

						if (monsters[i].posX > player.score) {
							monsters[i].type = 0;
						} else {
							monsters[i].type = 1;
						}
					}

				}
				if (cameraDirection == 0) {
					direction = 0;
				} else {
					// direction grows across consecutive hitting ticks and is cleared by a tick
					// with no hit.
					direction += cameraDirection;
				}
			}
			if (player.paused == 17 && (player.dirty % 4 == 0)) {
				addEffect(player.score,player.lives,player.phase,(byte)0);

			}
			if (cooldown > 0) {
				cooldown--;
			}

			// ------------------- 特殊剧情 ----------------------------*****
			if (player.mode == 6 && stage == 4 && player.score > 255) {
				cursor = 20;
				player.mode = -6;
				return;
			}
			// The stage is only finished once x reaches 30 short of stageGoals[stage - 1][0];
			// stage 3 also needs y within 10 of its second column.
			if (player.score < stageGoals[stage - 1][0] - 30) { // 没到结尾
				return;
			}

			if (stage == 1
					|| stage == 2
					|| stage == 3
					|| stage == 4
					|| stage == 5
					|| stage == 6
					|| stage == 8
					|| stage == 10
					|| stage == 11
					|| stage == 13
					|| stage == 14
					|| stage == 16
					|| stage == 12
					|| stage == 17) {
				if (stage == 3) {
					if (abs(player.lives - stageGoals[stage - 1][1]) >= 10) {
						return;
					}
					flag = true;
					screen = 10;
					loadImages(endImages, 0, "end", 0, 0);
				}
				// Stage 4 cannot finish before story mode 7, and the story modes below open a
				// dialog and advance the mode instead of finishing.
				if (player.mode < 7 && stage == 4) {
					return;
				}
				if (player.mode == 20 && stage == 4) {
					subState = 0;
					dialogId = 18;
					player.mode = 21;
					loadImages(dialogImages, 0, "dialog", 0, 0);
					loadImages(dialogImages, 1, "dialog", 3, 4);
					screen = 17;
					return;
				}
				if (player.mode == 15 && (stage == 1 || stage == 6)) {
					player.mode = 16;
					subState = 0;
					dialogId = 15;
					loadImages(dialogImages, 0, "dialog", 0, 0);
					loadImages(dialogImages, 1, "dialog", 4, 4);
					loadImages(dialogImages, 2, "dialog", 14, 14);
					screen = 17;
					return;
				}
				if (player.mode == 17 && stage == 16) {
					player.mode = 18;
					subState = 0;
					dialogId = 16;
					loadImages(dialogImages, 0, "dialog", 0, 0);
					loadImages(dialogImages, 1, "dialog", 3, 3);
					screen = 17;
					return;
				}
				if (player.mode == 18 && stage == 8) {
					player.mode = 19;

					subState = 0;
					dialogId = 17;

					animFrame = 0;

					loadImages(dialogImages, 0, "dialog", 0, 10);
					loadImages(dialogImages, 11, "dialog", 15, 15);
					loadImages(dialogImages, 12, "npc", 0, 12);
					loadImages(dialogImages, 25, "dialog", 17, 17);
					screen = 17;
					return;
				}

				flag = true; // 胜利
				screen = 10;
				loadImages(endImages, 0, "end", 0, 0);
				return;
			}
			// Stages missing from the list above never finish here; stage 15 finishes on reaching
			// its goal.
			if (stage != 15) {
				return;
			}
			flag = true; // 胜利
			screen = 10;
			loadImages(endImages, 0, "end", 0, 0);

		} catch (Exception e) {
		}
	}
}
