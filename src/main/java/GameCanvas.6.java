/*
 * Runs the per-frame enemy logic of a scrolling action stage. Each call to updateEnemy handles one
 * slot of the enemies array together with the row of the same index in enemySpawns, in a fixed
 * order: activation or removal as the camera moves, floor and wall handling, one step of
 * animation-driven movement, then that type's attack logic against the single player. Hits write
 * straight into the player's hp, rage, state and frame fields, while shieldCount, invincibleTime,
 * the hurt timers and the combo clock live on this canvas and are shared by every enemy. Ranged
 * attacks go through spawnProjectile, which fills the first empty slot of a fixed pool of 100
 * projectiles using the per-type row of projectileData.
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
    private int tick;
    private byte frameDelay = 25;
    /**
     * Shots left in a type 18 volley; it is one field, so all type 18 enemies share it.
     */
    private int burstShots;
    /**
     * Wall-clock milliseconds of the previous enemy hit that landed; a new hit within 1800 ms of
     * it extends player.comboHits.
     */
    private long lastHitTime;
    private int viewWidth;
    private int viewHeight;
    private int mapWidth;
    private int mapHeight;
    /**
     * Left edge of the view in map coordinates; the activation and removal windows in updateEnemy
     * are measured from it and viewWidth.
     */
    private int cameraX;
    private byte stageType;
    private byte stageIndex;
    private byte subStage;
    /**
     * Fixed pool where a null entry is free; spawnProjectile always takes the lowest free index.
     */
    private Projectile[] projectiles = new Projectile[100];
    private Player player = new Player();
    /**
     * Slot i belongs to spawn row enemySpawns[i]; once updateEnemy sets a slot to null, nothing in
     * updateEnemy fills it again.
     */
    private Enemy[] enemies = new Enemy[76];
    /**
     * Each row is {x, topY, width}, and a point counts as over a platform when x lies in
     * x..x+width inclusive.
     */
    private int[][] platforms;
    /**
     * Row layout as read here: [0] start x for type 4 and the removal test point for types 3 and
     * 4, [1] start y, [2] and [3] the low and high patrol limits (x for most types, y for type 4),
     * [5] -1 for a roaming enemy or a wave code whose hundreds digit orders waves and whose tens
     * digit names the area.
     */
    private int[][] enemySpawns;
    /**
     * areaBounds[area] holds {minX, maxX}; a roaming enemy whose x lies inside the current area's
     * range holds back that area's wave enemies.
     */
    private int[][] areaBounds;
    /**
     * Each row is {x, y, width, height}; an enemy whose foot point falls strictly inside the
     * rectangle is pushed out sideways.
     */
    private int[][] walls;
    /**
     * One image array per enemy type, indexed by the sprite number stored in enemyAnimData; only
     * the image width is used here, for wall collision.
     */
    private Image[][] enemyFrames = new Image[23][];
    private byte stageId;
    private int savedPlayerFrame;
    private byte sceneState = 0;
    /**
     * hurtTimer and hurtDuration are always written as a pair in this code: 16 and 2 for the light
     * reaction (player state 1), 15 and 15 for player state 9.
     */
    private int hurtTimer = 0;
    private int hurtDuration = 0;
    /**
     * While positive, no melee hit from state 3 and no contact hit is applied.
     */
    private int invincibleTime = 0;
    /**
     * Three entries per enemy type: entry type*3 not -1 lets an idle enemy start a melee attack
     * when the player is ahead, entry type*3+2 not -1 lets it start one when the player is in
     * reach.
     */
    private static int[] enemyAttackTable;
    /**
     * Each blocked hit decrements this count by one.
     */
    private byte shieldCount;
    private byte sceneFlag;
    /**
     * Index into areaBounds, compared with the tens digit of wave codes.
     */
    private byte currentArea;
    /**
     * attackHitFrames[type] lists the frame numbers of the attack animation on which the attack
     * can land.
     */
    private byte[][] attackHitFrames;
    /**
     * Row (type << 3) + state allows up to eight states per type; for example type 2 in state 3
     * uses row 19. Each frame takes five bytes: sprite number (-1 for none), anchor x, foot y
     * offset, x step and y step.
     */
    private byte[][] enemyAnimData;
    /**
     * Per projectile type: width, height, speed, damage, lifetime.
     */
    private byte[][] projectileData;
    /**
     * Per shot type: the animation frame on which the shot fires, the horizontal offset ahead of
     * the enemy and the height above the enemy's y.
     */
    private byte[][] shotOffsets;

    /** Puts a new projectile of the given type into the first free slot. */
    private void spawnProjectile(byte type, int x, int y, byte direction) {
        // Linear scan of the pool; when all 100 slots are taken the loop ends and the shot is
        // silently dropped.
        for (int slot = 0; slot < 100; slot++) {
            if (projectiles[slot] == null) {
                projectiles[slot] = new Projectile();
                projectiles[slot].type = type;
                projectiles[slot].x = x;
                projectiles[slot].y = y;
                projectiles[slot].direction = direction;
                projectiles[slot].frame = 0;
                // The stats come from the projectileData row for this type, so type must be a
                // valid row index.
                projectiles[slot].width = projectileData[type][0];
                projectiles[slot].height = projectileData[type][1];
                projectiles[slot].speed = projectileData[type][2];
                projectiles[slot].damage = projectileData[type][3];
                projectiles[slot].lifetime = projectileData[type][4];
                return;
            }
        }
    }

    /** Per-frame update of one enemy: activation, floor and wall handling, animation and attacks. */
    private void updateEnemy(int index) {
        // Any exception inside, such as a table index out of range or a null slot, ends this
        // enemy's update for the frame and is not passed on.
        try {
            // Stage gate traced: stageId below 22 always continues; 22 always returns; 23 and
            // above, except 30, continue only for enemy states 1, 2, 6 or 7; stage 30 also lets
            // types 12 and 20 continue in state 5.
            if (stageId >= 22 && (stageId < 23 || enemies[index].state != 1 && enemies[index].state != 2 && enemies[index].state != 6 && enemies[index].state != 7)
                    && (stageId != 30 || enemies[index].type != 12 && enemies[index].type != 20 || enemies[index].state != 5)) {
                return;
            }
            // While the player is in state 11, no enemy moves or attacks.
            if (player.state == 11) {
                return;
            }
            // The whole update is skipped when sceneState is 10 to 14 and sceneFlag is 1 at the
            // same time.
            if (sceneState != 10 && sceneState != 11 && sceneState != 12 && sceneState != 13 && sceneState != 14 || sceneFlag != 1) {
                // Roaming enemies (wave code -1) wake and sleep with the camera; wave enemies take
                // the branch further down.
                if (enemySpawns[index][5] == -1) {
                    if (enemies[index].state == -1) {
                        // wake up when the spawn point scrolls into view
                        if (cameraX - 25 <= enemySpawns[index][2] && enemySpawns[index][2] < cameraX - 17 && player.facing == 1 && (player.state >= 2 || player.state <= 6)) {
                            // Type 4 starts at its own x [0] facing 0; other types start on their
                            // low limit facing 1, the direction in which x increases.
                            if (enemies[index].type == 4) {
                                enemies[index].x = enemySpawns[index][0];
                                enemies[index].facing = 0;
                            } else {
                                enemies[index].x = enemySpawns[index][2];
                                enemies[index].facing = 1;
                            }
                            enemies[index].y = enemySpawns[index][1];
                            // Woken enemies start idle on frame 0 with full hp, and the early
                            // return puts off their first movement step to the next update.
                            enemies[index].state = 0;
                            enemies[index].frame = 0;
                            enemies[index].hp = enemies[index].maxHp;
                            return;
                        }
                        // Mirror window on the right: with cameraX 100 and viewWidth 176, the
                        // enemy wakes when 293 < [3] <= 301 and the player faces 0.
                        if (cameraX + viewWidth + 25 >= enemySpawns[index][3] && enemySpawns[index][3] > cameraX + viewWidth + 17 && player.facing == 0 && (player.state >= 2 || player.state <= 6)) {
                            if (enemies[index].type == 4) {
                                enemies[index].x = enemySpawns[index][0];
                                enemies[index].facing = 0;
                            } else {
                                enemies[index].x = enemySpawns[index][3];
                                enemies[index].facing = 0;
                            }
                            enemies[index].y = enemySpawns[index][1];
                            enemies[index].state = 0;
                            enemies[index].frame = 0;
                            enemies[index].hp = enemies[index].maxHp;
                            return;
                        }
                    } else if (enemies[index].type != 4 && enemies[index].type != 3) {
                        // A sleeping state of -1 is set once the whole patrol range [2]..[3] lies
                        // more than 25 px outside the view on either side.
                        if (enemySpawns[index][2] > cameraX + viewWidth + 25 || enemySpawns[index][3] < cameraX - 25) {
                            enemies[index].state = -1;
                            return;
                        }
                    } else if (enemySpawns[index][0] > cameraX + viewWidth + 25 || enemySpawns[index][0] < cameraX - 25) {
                        // Types 3 and 4 are measured by their spawn x [0] instead of the patrol
                        // range.
                        enemies[index].state = -1;
                        return;
                    }
                } else if (enemies[index].state == -1) {
                    // wave enemies appear only after the earlier waves of this area are gone
                    if (stageId != 12 || currentArea != enemySpawns[index][5] % 100 / 10) {
                        return;
                    }
                    // Any active roaming enemy inside the current area's bounds, or any active
                    // wave enemy with a lower wave number, holds this enemy back; the wave test
                    // does not look at the other enemy's area digit.
                    for (int other = 0; other < enemySpawns.length; other++) {
                        if (enemies[other] != null && enemies[other].state != -1) {
                            if (enemySpawns[other][5] == -1) {
                                if (enemies[other].x >= areaBounds[currentArea][0] && enemies[other].x <= areaBounds[currentArea][1]) {
                                    return;
                                }
                            } else if (enemySpawns[other][5] / 100 < enemySpawns[index][5] / 100) {
                                return;
                            }
                        }
                    }
                    // A released wave enemy becomes idle at the x and y already in its slot; this
                    // branch does not reset its position.
                    enemies[index].state = 0;
                }
                // Falling below the map removes a wave enemy for good, while a roaming one goes
                // back to sleep and can wake again from its spawn row.
                if (enemies[index].y > mapHeight) {
                    if (enemySpawns[index][5] != -1) {
                        enemies[index] = null;
                        return;
                    }
                    enemies[index].state = -1;
                }
                if (enemies[index].state == -1) {
                    return;
                }
                // Frame count of the current animation: a 40-byte row holds 8 frames.
                int frameCount = enemyAnimData[(enemies[index].type << 3) + enemies[index].state].length / 5;
                int idx = index;
                GameCanvas self = this;
                // snap to a platform close below the enemy's feet
                if (platforms != null && self.enemies[idx] != null && self.enemies[idx].state != -1
                        && (self.enemies[idx].type != 4 && self.enemies[idx].type != 12 && self.enemies[idx].type != 20)) {
                    // Types other than 4, 12 and 20 snap onto the first platform, in array order,
                    // that covers their x and whose top lies within 4 px above or below their y.
                    int ex = self.enemies[idx].x;
                    int ey = self.enemies[idx].y;
                    for (int p = 0; p < self.platforms.length; p++) {
                        if (ex >= self.platforms[p][0] && ex <= self.platforms[p][0] + self.platforms[p][2] && abs(self.platforms[p][1] - ey) < 5) {
                            self.enemies[idx].y = self.platforms[p][1];
                            break;
                        }
                    }
                }
                // Floor checks run for every enemy in state 5 and, in state 0, for every type
                // except 2, 4, 12 and 20.
                int needsFloor = 0;
                if (enemies[index].type != 12 && enemies[index].type != 20 && enemies[index].type != 4 && enemies[index].type != 2 || enemies[index].state == 5) {
                    if (enemies[index].state == 0 || enemies[index].state == 5) {
                        needsFloor = 1;
                    }
                } else {
                    needsFloor = 0;
                }
                if (needsFloor != 0) {
                    int ex = enemies[index].x;
                    int ey = enemies[index].y;
                    int px = ex;
                    GameCanvas canvas = this;
                    int found;
                    // nearest platform at or below the enemy
                    if (platforms != null) {
                        // Only platforms at or below the enemy and fewer than 1000 px down are
                        // considered; the closest top wins.
                        int bestDist = 1000;
                        int best = -1;
                        for (int p = 0; p < canvas.platforms.length; p++) {
                            int dist;
                            if (px >= canvas.platforms[p][0] && px <= canvas.platforms[p][0] + canvas.platforms[p][2]
                                    && (dist = canvas.platforms[p][1] - ey) >= 0 && dist < bestDist) {
                                best = p;
                                bestDist = dist;
                            }
                        }
                        found = best;
                    } else {
                        found = -1;
                    }
                    int floor = found;
                    // A floor counts only when its top is at most 10 px below the enemy; otherwise
                    // the enemy falls.
                    if (found != -1 && platforms[floor][1] - enemies[index].y <= 10) {
                        if (enemies[index].state == 5) {
                            // Landing from state 5 makes most types idle on the platform top, but
                            // types 12 and 20 go into state 2 and pay out their money and exp at
                            // once.
                            if (enemies[index].type != 12 && enemies[index].type != 20) {
                                enemies[index].state = 0;
                                enemies[index].frame = 0;
                                enemies[index].y = platforms[floor][1];
                            } else {
                                enemies[index].state = 2;
                                enemies[index].frame = 0;
                                player.money += enemies[index].money;
                                // Money is capped at 99999; exp has no cap here.
                                if (player.money >= 99999) {
                                    player.money = 99999;
                                }
                                player.exp += enemies[index].exp;
                                enemies[index].frame = 0;
                                // Landed 12 and 20 enemies are placed 5 px below the platform top.
                                enemies[index].y = platforms[floor][1] + 5;
                            }
                        } else if (enemies[index].state == 0) {
                            enemies[index].y = platforms[floor][1];
                        }
                    } else {
                        // This also catches an idle enemy that has walked past a platform edge,
                        // since it then has no floor within 10 px.
                        enemies[index].state = 5;
                        enemies[index].frame = 0;
                    }
                }
                // End of the animation: a finished state 2 clears the enemy, and most other states
                // go back to idle on frame 0.
                if (enemies[index].frame >= frameCount) {
                    enemies[index].frame = 0;
                    if (enemies[index].state == 2) {
                        // Outside stage 12, a roaming enemy that has finished state 2 sleeps so it
                        // can wake again; wave enemies, and every enemy in stage 12, are removed.
                        if (enemySpawns[index][5] == -1 && stageId != 12) {
                            enemies[index].state = -1;
                            return;
                        }
                        enemies[index] = null;
                        return;
                    }
                    if (enemies[index].type == 12 && (enemies[index].state == 1 || enemies[index].state == 6 || enemies[index].state == 7)) {
                        // For type 12 in stageType 3, the next state 3 starts on frame 12 -
                        // stageIndex when stageIndex is 2 to 6 (stageIndex 4 gives frame 8), and
                        // on frame stageIndex otherwise.
                        if (stageType == 3) {
                            if (stageIndex - 1 < 6 && stageIndex - 1 > 0) {
                                enemies[index].frame = (byte) (12 - stageIndex);
                            } else {
                                enemies[index].frame = stageIndex;
                            }
                            enemies[index].state = 3;
                        } else {
                            enemies[index].state = 0;
                        }
                    } else {
                        enemies[index].state = 0;
                    }
                }
                // Row and byte offset of the current frame; the steps at ofs+3 and ofs+4 move the
                // enemy once per update.
                int anim = (enemies[index].type << 3) + enemies[index].state;
                int ofs = enemies[index].frame * 5;
                if (enemies[index].type == 4) {
                    // type 4 moves vertically between its spawn limits
                    if (enemies[index].facing == 0) {
                        // Type 4 moves only along y, adding the step while facing 0 and
                        // subtracting it while facing 1.
                        enemies[index].y = enemies[index].y + enemyAnimData[anim][ofs + 4];
                    } else {
                        enemies[index].y = enemies[index].y - enemyAnimData[anim][ofs + 4];
                    }
                    // [2] and [3] act as y limits for type 4: reaching [2] or less sets facing 0,
                    // reaching [3] or more sets facing 1.
                    if (enemySpawns[index][2] >= enemies[index].y) {
                        enemies[index].facing = 0;
                    } else if (enemySpawns[index][3] <= enemies[index].y) {
                        enemies[index].facing = 1;
                    }
                } else {
                    if (enemies[index].facing == 0) {
                        // Facing 0 moves toward smaller x; the vertical step always applies, for
                        // example to a falling enemy.
                        enemies[index].x = enemies[index].x - enemyAnimData[anim][ofs + 3];
                    } else {
                        enemies[index].x = enemies[index].x + enemyAnimData[anim][ofs + 3];
                    }
                    enemies[index].y = enemies[index].y + enemyAnimData[anim][ofs + 4];
                    // A dying enemy still moves but skips turning, wall handling and attacks.
                    if (enemies[index].state == 2) {
                        return;
                    }
                    // Patrol turns happen only while idle, so an attacking enemy can pass its
                    // limits.
                    if (enemySpawns[index][2] >= enemies[index].x && enemies[index].state == 0) {
                        enemies[index].facing = 1;
                    } else if (enemySpawns[index][3] <= enemies[index].x && enemies[index].state == 0) {
                        enemies[index].facing = 0;
                    }
                    byte enemyType = enemies[index].type;
                    byte sprite = enemyAnimData[anim][ofs];
                    // push the enemy out of any wall it overlaps
                    if (walls != null && sprite != -1) {
                        int width = enemyFrames[enemyType][enemyAnimData[anim][ofs]].getWidth();
                        int left;
                        if (enemies[index].facing == 0) {
                            left = enemies[index].x - enemyAnimData[anim][ofs + 1];
                        } else {
                            // When facing 1 the sprite is mirrored, so the anchor is measured from
                            // the right edge instead of the left.
                            left = enemies[index].x - (width - enemyAnimData[anim][ofs + 1]);
                        }
                        int right = left + width;
                        int footY = enemies[index].y + enemyAnimData[anim][ofs + 2];
                        for (int wall = 0; wall < walls.length; wall++) {
                            if (left < walls[wall][0] + walls[wall][2] && right > walls[wall][0] && footY > walls[wall][1]
                                    && footY < walls[wall][1] + walls[wall][3]) {
                                // Push out on the shorter side: with a wall at x 200 and width 20
                                // and an enemy spanning 190 to 210, pushLeft is 10 and pushRight
                                // is 30, so x drops by 10 and the enemy faces 0.
                                int pushLeft = right - walls[wall][0];
                                int pushRight = walls[wall][0] + walls[wall][2] - left;
                                if (pushLeft < pushRight) {
                                    enemies[index].x -= pushLeft;
                                    enemies[index].facing = 0;
                                } else {
                                    enemies[index].x += pushRight;
                                    enemies[index].facing = 1;
                                }
                                // Being pushed also cancels any attack and restarts the idle
                                // animation.
                                enemies[index].state = 0;
                                enemies[index].frame = 0;
                            }
                        }
                    }
                }
                // Falling enemies never attack, and in stage 30 no enemy attacks.
                if (enemies[index].state == 5) {
                    return;
                }
                if (stageId == 30) {
                    return;
                }
                // Types in this first group, and types 3 and 12, return inside their case; only
                // types 18 and 20 go on to the shared code after the switch.
                switch (enemies[index].type) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 19:
                    case 21:
                    case 22:
                        // Ranged attack: idle, player ahead (mode 1), and randomRange(0, 99) below
                        // 10.
                        if (enemies[index].state == 0 && isPlayerAhead((byte) index, (byte) 1) && randomRange(0, 99) < 10) {
                            enemies[index].state = 4;
                            enemies[index].frame = 0;
                        }
                        if (enemies[index].state == 4) {
                            // Type 0 fires shot type 0 and type 19 fires type 2; every other type
                            // in this group keeps the default of 0.
                            int shotType = 0;
                            if (enemies[index].type == 0) {
                                shotType = 0;
                            } else if (enemies[index].type == 18) {
                                shotType = 1;
                            } else if (enemies[index].type == 19) {
                                shotType = 2;
                            }
                            // The shot is made on exactly one frame of the attack, placed ahead of
                            // the enemy in its facing direction and raised by the shot's height
                            // offset.
                            if (enemies[index].frame == shotOffsets[shotType][0]) {
                                int shotX;
                                if (enemies[index].facing == 0) {
                                    shotX = enemies[index].x - shotOffsets[shotType][1];
                                } else {
                                    shotX = enemies[index].x + shotOffsets[shotType][1];
                                }
                                spawnProjectile((byte) shotType, shotX, enemies[index].y - shotOffsets[shotType][2], enemies[index].facing);
                            }
                        }
                        // Melee start when entry type*3 of enemyAttackTable allows it and the
                        // player is ahead (mode 0).
                        if (enemies[index].state == 0 && enemyAttackTable[enemies[index].type * 3] != -1 && randomRange(0, 99) < 100 && isPlayerAhead((byte) index, (byte) 0)) {
                            enemies[index].state = 3;
                            enemies[index].frame = 0;
                        }
                        // A second start condition from entry type*3+2; here the enemy also turns
                        // toward the player, facing 0 when the player is to its left.
                        if (enemies[index].state == 0 && enemyAttackTable[enemies[index].type * 3 + 2] != -1 && isPlayerInReach((byte) index)) {
                            enemies[index].state = 3;
                            enemies[index].frame = 0;
                            if (enemies[index].x > player.x) {
                                enemies[index].facing = 0;
                            } else {
                                enemies[index].facing = 1;
                            }
                        }
                        // The effect is spawned only on the first frame of the death animation.
                        if (enemies[index].state == 2 && enemies[index].frame == 0) {
                            spawnEffect(enemies[index].x, enemies[index].y, enemies[index].facing, (byte) 3);
                        }
                        // The hit is checked on every update during state 3, but lands only on a
                        // frame listed in attackHitFrames for this type.
                        if (enemies[index].state == 3 && invincibleTime <= 0) {
                            int canHit = 0;
                            // Player states below 12 can always be hit; from state 12 up, the hit
                            // is skipped when the enemy is to the right and the player faces 0, or
                            // to the left and the player faces 1.
                            if ((enemies[index].x <= player.x || player.facing != 0) && (enemies[index].x >= player.x || player.facing != 1) || player.state < 12) {
                                canHit = 1;
                            }
                            if (canHit != 0) {
                                for (int k = 0; k < attackHitFrames[enemies[index].type].length; k++) {
                                    if (attackHitFrames[enemies[index].type][k] == enemies[index].frame && isPlayerInReach((byte) index)) {
                                        // A positive shieldCount, or player states 8 to 10,
                                        // absorbs the hit: shieldCount is decremented and nothing
                                        // else changes.
                                        if (shieldCount > 0 || player.state == 8 || player.state == 9 || player.state == 10) {
                                            shieldCount--;
                                            return;
                                        }
                                        // The player is turned to match the enemy's facing.
                                        if (enemies[index].facing != player.facing) {
                                            player.facing = enemies[index].facing;
                                        }
                                        // elements form a cycle of five: double or half damage
                                        int damage = enemies[index].attack;
                                        // With enemy element 2, player element 3 takes double
                                        // damage and player element 1 takes half, because (2 + 1)
                                        // % 5 = 3 and (1 + 1) % 5 = 2.
                                        if (player.element == (enemies[index].element + 1) % 5) {
                                            damage <<= 1;
                                        } else if ((player.element + 1) % 5 == enemies[index].element) {
                                            damage /= 2;
                                        }
                                        // Defense cuts damage by a tenth of its value with integer
                                        // division: attack 20 doubled to 40 against defense 57
                                        // costs 40 - 5 = 35 hp.
                                        player.hp -= damage - player.defense / 10;
                                        player.rage += 14;
                                        if (player.rage > 100) {
                                            player.rage = 100;
                                        }
                                        // Hits less than 1800 ms apart build a combo; a longer gap
                                        // restarts it at 1.
                                        long previousHit = lastHitTime;
                                        lastHitTime = System.currentTimeMillis();
                                        if (lastHitTime - previousHit < 1800L) {
                                            player.comboHits++;
                                        } else {
                                            player.comboHits = 1;
                                        }
                                        // The first two hits of a combo give the light reaction
                                        // unless the player is in state 3, 4 or 5; a third hit, or
                                        // any hit from type 7 or 15, gives state 9.
                                        if (player.comboHits < 3 && enemies[index].type != 7 && enemies[index].type != 15) {
                                            if (player.state != 3 && player.state != 4 && player.state != 5) {
                                                player.state = 1;
                                                player.frame = 0;
                                                hurtTimer = 16;
                                                hurtDuration = 2;
                                            } else {
                                                player.state = 9;
                                                hurtTimer = 15;
                                                hurtDuration = 15;
                                                player.frame = 0;
                                            }
                                        } else {
                                            player.state = 9;
                                            hurtTimer = 15;
                                            hurtDuration = 15;
                                            player.frame = 0;
                                        }
                                    }
                                }
                                // Returning here after the loop keeps this group out of the shared
                                // code after the switch.
                                return;
                            }
                        }
                        return;
                    case 3:
                        // Type 3 starts its attack only from idle frame 0, when randomRange(0, 99)
                        // is below 20.
                        if (enemies[index].state == 0 && enemies[index].frame == 0 && randomRange(0, 99) < 20) {
                            enemies[index].state = 3;
                            enemies[index].frame = 0;
                        }
                        if (enemies[index].state == 2 && enemies[index].frame == 0) {
                            // Type 3's death effect is placed 2 px above its y and always uses
                            // facing 0.
                            spawnEffect(enemies[index].x, enemies[index].y - 2, 0, (byte) 3);
                        }
                        // Type 3 checks on every frame of state 3, with no hit-frame table, and
                        // skips players in states 1 and 13 to 18.
                        if (enemies[index].state == 3 && invincibleTime <= 0 && player.state != 1 && player.state != 13 && player.state != 14 && player.state != 15 && player.state != 17
                                && player.state != 18 && player.state != 16) {
                            // test the hit with a fixed pose, then restore the animation
                            enemies[index].state = 0;
                            byte savedFrame = enemies[index].frame;
                            enemies[index].frame = 4;
                            if (isPlayerInReach((byte) index)) {
                                if (shieldCount > 0 || player.state == 8 || player.state == 9 || player.state == 10) {
                                    shieldCount--;
                                    return;
                                }
                                // player.facing becomes 0 when the enemy is to its right and 1
                                // otherwise, and a type 3 hit always gives state 9.
                                if (enemies[index].x > player.x) {
                                    player.facing = 0;
                                } else {
                                    player.facing = 1;
                                }
                                int damage = enemies[index].attack;
                                if (player.element == (enemies[index].element + 1) % 5) {
                                    damage <<= 1;
                                } else if ((player.element + 1) % 5 == enemies[index].element) {
                                    damage /= 2;
                                }
                                player.hp -= damage - player.defense / 10;
                                player.rage += 14;
                                if (player.rage > 100) {
                                    player.rage = 100;
                                }
                                player.state = 9;
                                hurtTimer = 15;
                                hurtDuration = 15;
                                player.frame = 0;
                            }
                            enemies[index].state = 3;
                            enemies[index].frame = savedFrame;
                            return;
                        }
                        return;
                    case 12:
                        // Counts down once per update; while positive, this type cannot deal
                        // damage.
                        if (enemies[index].cooldown > 0) {
                            enemies[index].cooldown--;
                        }
                        if (enemies[index].state == 0 && isPlayerAhead((byte) index, (byte) 0) && randomRange(0, 99) < 40) {
                            enemies[index].state = 3;
                            enemies[index].frame = 0;
                        }
                        if (enemies[index].state == 2 && enemies[index].frame == 0) {
                            spawnEffect(enemies[index].x, enemies[index].y, enemies[index].facing, (byte) 3);
                        }
                        // Type 12 can hurt the player while idle as well as while attacking, but
                        // only in reach, with the cooldown at zero and the player below state 12.
                        if (enemies[index].state != 3 && enemies[index].state != 0 || invincibleTime > 0 || player.state >= 12 || !isPlayerInReach((byte) index) || enemies[index].cooldown > 0) {
                            return;
                        }
                        if (shieldCount <= 0 && player.state != 8 && player.state != 9 && player.state != 10) {
                            if (enemies[index].facing != player.facing) {
                                player.facing = enemies[index].facing;
                            }
                            int damage = enemies[index].attack;
                            if (player.element == (enemies[index].element + 1) % 5) {
                                damage <<= 1;
                            } else if ((player.element + 1) % 5 == enemies[index].element) {
                                damage /= 2;
                            }
                            player.hp -= damage - player.defense / 10;
                            player.rage += 14;
                            if (player.rage > 100) {
                                player.rage = 100;
                            }
                            player.frame = 0;
                            // After a hit, type 12 waits 30 updates before it can hit again.
                            enemies[index].cooldown = 30;
                            // Players in states 3 to 6 get state 9, and all others get the light
                            // reaction.
                            if (player.state != 3 && player.state != 4 && player.state != 5 && player.state != 6) {
                                player.state = 1;
                                hurtTimer = 16;
                                hurtDuration = 2;
                                return;
                            }
                            player.state = 9;
                            hurtTimer = 15;
                            hurtDuration = 15;
                            return;
                        }
                        // Reached when shieldCount is positive or the player is in state 8, 9 or
                        // 10; the hit is absorbed.
                        shieldCount--;
                        return;
                    case 18:
                        {
                            int distance;
                            // Gap along the player's facing: enemy x minus player x when facing 0,
                            // and the reverse when facing 1.
                            if (player.facing == 0) {
                                distance = enemies[index].x - player.x;
                            } else {
                                distance = player.x - enemies[index].x;
                            }
                            // A volley can start from idle when the gap is 41 to 129 px, the
                            // player faces the same way as the enemy, and randomRange(0, 99) is
                            // below 30.
                            if (enemies[index].state == 0 && distance > 40 && distance < 130 && player.facing == enemies[index].facing && randomRange(0, 99) < 30) {
                                enemies[index].state = 4;
                                enemies[index].frame = 0;
                                burstShots = 3;
                            }
                            if (enemies[index].state == 0 && burstShots >= 0) {
                                enemies[index].state = 4;
                                enemies[index].frame = 0;
                            } else {
                                burstShots = -1;
                            }
                            // From states 1 or 6, type 18 switches to melee when randomRange(0,
                            // 99) is below 30.
                            if ((enemies[index].state == 1 || enemies[index].state == 6) && randomRange(0, 99) < 30) {
                                enemies[index].state = 3;
                                enemies[index].frame = 0;
                                burstShots = -1;
                            }
                            // Type 18 always fires projectile type 1, at the frame and offsets in
                            // shotOffsets row 1.
                            if (enemies[index].state == 4 && enemies[index].frame == shotOffsets[1][0]) {
                                int shotX;
                                if (enemies[index].facing == 0) {
                                    shotX = enemies[index].x - shotOffsets[1][1];
                                } else {
                                    shotX = enemies[index].x + shotOffsets[1][1];
                                }
                                spawnProjectile((byte) 1, shotX, enemies[index].y - shotOffsets[1][2], enemies[index].facing);
                                if (burstShots >= 0) {
                                    burstShots--;
                                }
                            }
                            // Type 18's melee lands only on frame 2 and ignores elements.
                            if (enemies[index].state == 3 && invincibleTime <= 0 && 2 == enemies[index].frame && isPlayerInReach((byte) index)) {
                                if (shieldCount > 0 || player.state == 8 || player.state == 9 || player.state == 10) {
                                    shieldCount--;
                                    return;
                                }
                                if (enemies[index].facing != player.facing) {
                                    player.facing = enemies[index].facing;
                                }
                                int damage = enemies[index].attack;
                                player.hp -= damage - player.defense / 10;
                                player.rage += 14;
                                if (player.rage > 100) {
                                    player.rage = 100;
                                }
                                player.state = 9;
                                hurtTimer = 15;
                                hurtDuration = 15;
                                player.frame = 0;
                            }
                            if (enemies[index].state == 2 && enemies[index].frame == 0) {
                                spawnEffect(enemies[index].x, enemies[index].y, enemies[index].facing, (byte) 3);
                            }
                            // Type 18 goes on into the shared code below.
                            break;
                        }
                    // Type 20 has no code of its own and uses only the shared code after the
                    // switch.
                    case 20:
                        break;
                    // Types outside 0 to 22 get no attack logic.
                    default:
                        return;
                }
                // Shared melee start for types 18 and 20: table entry allowed, player ahead (mode
                // 0), and randomRange(0, 99) below 20.
                if (enemies[index].state == 0 && enemyAttackTable[enemies[index].type * 3] != -1 && isPlayerAhead((byte) index, (byte) 0) && randomRange(0, 99) < 20) {
                    enemies[index].state = 3;
                    enemies[index].frame = 0;
                }
                // Contact damage: touching an idle enemy in reach hurts the player and gives state
                // 9, unless the hit is absorbed.
                if (enemies[index].state == 0 && isPlayerInReach((byte) index) && invincibleTime <= 0) {
                    if (shieldCount <= 0 && player.state != 8 && player.state != 9 && player.state != 10) {
                        if (enemies[index].facing != player.facing) {
                            player.facing = enemies[index].facing;
                        }
                        int damage = enemies[index].attack;
                        player.hp -= damage - player.defense / 10;
                        player.rage += 14;
                        if (player.rage > 100) {
                            player.rage = 100;
                        }
                        player.state = 9;
                        hurtTimer = 15;
                        hurtDuration = 15;
                        player.frame = 0;
                        return;
                    }
                    shieldCount--;
                    return;
                }
                if (enemies[index].state == 2 && enemies[index].frame == 0) {
                    spawnEffect(enemies[index].x, enemies[index].y, enemies[index].facing, (byte) 3);
                }
                // A long-reach attack, checked on each listed hit frame with a fixed band instead
                // of isPlayerInReach.
                if (enemies[index].state == 3 && invincibleTime <= 0) {
                    for (int k = 0; k < attackHitFrames[enemies[index].type].length; k++) {
                        if (attackHitFrames[enemies[index].type][k] == enemies[index].frame) {
                            // long-reach attack: the player must stand in a band in front of the enemy
                            int inReach = 0;
                            // The band is 10 to 50 px beyond a 44 px offset: for an enemy at x 300
                            // facing 0, player x must be between 206 and 246, both excluded.
                            if (enemies[index].facing == 0) {
                                if (player.x > enemies[index].x - 44 - 50 && player.x < enemies[index].x - 44 - 10) {
                                    inReach = 1;
                                }
                            } else if (player.x < enemies[index].x + 44 + 50 && player.x > enemies[index].x + 44 + 10) {
                                inReach = 1;
                            }
                            if (inReach != 0) {
                                if (shieldCount > 0 || player.state == 8 || player.state == 9 || player.state == 10) {
                                    shieldCount--;
                                    return;
                                }
                                if (enemies[index].facing != player.facing) {
                                    player.facing = enemies[index].facing;
                                }
                                int damage = enemies[index].attack;
                                player.hp -= damage - player.defense / 10;
                                player.rage += 14;
                                if (player.rage > 100) {
                                    player.rage = 100;
                                }
                                // Before the light reaction, savedPlayerFrame is set to 0 if the
                                // player was in state 3 or 4, keeps the player's frame if it was
                                // in state 5, and is left unchanged otherwise.
                                if (player.state != 3 && player.state != 4) {
                                    if (player.state == 5) {
                                        savedPlayerFrame = player.frame;
                                    }
                                } else {
                                    savedPlayerFrame = 0;
                                }
                                // Long-reach hits always give the light reaction (state 1 with 16
                                // and 2), even after several hits in a row.
                                player.state = 1;
                                player.frame = 0;
                                hurtTimer = 16;
                                hurtDuration = 2;
                            }
                        }
                    }
                    return;
                }
                return;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }
}
