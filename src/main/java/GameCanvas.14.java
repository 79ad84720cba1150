/*
 * Holds the running game's state on a canvas and, in the method shown, turns each key press in the
 * status menu into changes to that state. handleStatusMenuKey reads the keyCode field rather than
 * a parameter. It branches on menuTab and cursor to raise stats, cast a skill, use or equip an
 * item, or move the cursor. Leaving the menu, casting a skill and using some items all return held
 * equipment to player.items, free the image caches and switch gameState, so the next frame draws a
 * different screen. Skills and effect items fill effectImages before the switch so their animation
 * starts at animationFrame 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private GGame game;
    private Thread thread;
    private Font font;
    private int canvasHeight;
    private long lastFrameTime;
    private int frameCounter;
    private int viewX;
    private int viewY;
    private int tickCount;
    private int messageIndex;
    private byte directionX;
    private byte directionY;
    private byte facing;
    private byte moveStep;
    private Actor[] actors = new Actor[100];
    private PlayerStatus player = new PlayerStatus();
    private int[][] tileMap;
    private Image[] loadingImages;
    private Image[] effectImages;
    /**
     * Menu image caches; every path here that leaves the menu for another screen through
     * previousState, a skill or items 15 to 18 releases both over their full range 0 to length -
     * 1.
     */
    private Image[] cachedImages = new Image[100];
    private Image[] extraImages = new Image[50];
    /**
     * Selects the current screen; this handler writes previousState back on exit, 21 for the
     * loading path, 23 to 26 for items 15 to 18 and 27 to 30 for skills.
     */
    private byte gameState;
    private int keyCode;
    private int menuSelection = 0;
    /**
     * Slots holding an item index or -1. Choosing an item for a slot subtracts one from
     * player.items, and every exit path adds slots 0 and 1 back; slot 2 is set to 38 by the equip
     * effect.
     */
    private int[] equipped = new int[4];
    private byte sceneId = 0;
    private byte menuTab = 0;
    /**
     * Together with savedMenuSelection, copied back into menuTab and menuSelection when the menu
     * closes while sceneId is 9.
     */
    private byte savedMenuTab;
    private int savedMenuSelection;
    /**
     * Its range depends on menuTab: 0 to 3 in the stat grid, 0 to 2 or 3 in the skill list, 0 to
     * 37 in the item grid, and 0 to 2 over equipment slots.
     */
    private int cursor = 0;
    /**
     * Set by confirming slot 2 on tab 3; while true, tab switching and left/right on tab 3 are
     * ignored, and a later confirm ends it once equipEffectTimer passes 10.
     */
    private boolean equipEffectActive;
    private int equipEffectTimer;
    private int animationFrame;
    private int defenseBoostTicks;
    private int attackBoostTicks;
    private byte itemEffectCount;
    /**
     * -1 while the item grid is browsed normally; otherwise the equipment slot waiting for an
     * item. While it is set, tab switching is ignored.
     */
    private byte pendingEquipSlot;
    /**
     * First visible row of the five-column item grid; the movement code keeps the cursor's row
     * within three rows of it.
     */
    private byte itemListScroll;
    /**
     * Set to 8 whenever the cursor enters or moves in the item grid, and to 0 on entering any
     * other tab.
     */
    private byte cursorBlink;
    private int loadingProgress;
    private byte previousState;

    // Key handling for the status menu: tab 0 stats, 1 skills, 2 items, 3 equipment
    private void handleStatusMenuKey() {
        // The label lets the nested item switch leave the whole key switch with break keyHandling,
        // which ends the method because nothing follows the switch.
        keyHandling: switch (keyCode) {
            // close the menu
            case -7:
            // 42 is the character code of '*', so the star key closes the menu as well as -7.
            case 42:
                {
                    // Only scene 9 puts back the saved tab and selection; other scenes keep the
                    // current values.
                    if (sceneId == 9) {
                        menuTab = savedMenuTab;
                        menuSelection = savedMenuSelection;
                    }
                    GameCanvas self = this;
                    // Give back the items held in slots 0 and 1. equipped itself is not reset to
                    // -1 here, so the same indices stay recorded.
                    if (equipped[0] != -1) {
                        self.player.items[self.equipped[0]]++;
                    }
                    if (self.equipped[1] != -1) {
                        self.player.items[self.equipped[1]]++;
                    }
                    releaseImages(self.cachedImages, 0, self.cachedImages.length - 1);
                    releaseImages(self.extraImages, 0, self.extraImages.length - 1);
                    // Returns to whatever screen opened the menu; later calls will not reach this
                    // handler until gameState selects the menu again.
                    self.gameState = self.previousState;
                    return;
                }
            // confirm
            case -6:
            case -5:
            // 53 is the character code of '5', the centre of the number pad, used as confirm along
            // with -6 and -5.
            case 53:
                if (menuTab == 0) {
                    // Each confirm spends one point on the stat under the cursor, capped at 99; a
                    // stat already at 99 spends nothing. Example: spirit 40, maxMp 100 and mp 60
                    // become 41, 105 and 65.
                    if (player.statPoints > 0) {
                        if (cursor == 0 && player.power < 99) {
                            player.power++;
                            player.statPoints--;
                            return;
                        }
                        if (cursor == 1 && player.spirit < 99) {
                            player.spirit++;
                            player.statPoints--;
                            player.maxMp += 5;
                            player.mp += 5;
                            return;
                        }
                        if (cursor == 2 && player.stamina < 99) {
                            player.stamina++;
                            player.statPoints--;
                            player.maxHp += 5;
                            player.hp += 5;
                            return;
                        }
                        if (cursor == 3 && player.agility < 99) {
                            player.agility++;
                            player.statPoints--;
                            return;
                        }
                    }
                    break;
                }
                // Casting a skill returns held equipment and frees the caches first, even when the
                // cast is then refused.
                if (menuTab == 1) {
                    if (equipped[0] != -1) {
                        player.items[equipped[0]]++;
                    }
                    if (equipped[1] != -1) {
                        player.items[equipped[1]]++;
                    }
                    releaseImages(cachedImages, 0, cachedImages.length - 1);
                    releaseImages(extraImages, 0, extraImages.length - 1);
                    // A cast costs 30 mp and is refused, returning to previousState with nothing
                    // spent, when mp is below 30 or sceneId is 2, 3, 4, 7, 8, 9 or 15.
                    if (player.mp >= 30 && sceneId != 2 && sceneId != 3 && sceneId != 4 && sceneId != 7 && sceneId != 8 && sceneId != 9 && sceneId != 15) {
                        // On maps 3, 4, 5, 6 and 12, only cursor 3 gets through; other skills fall
                        // to the refusal below.
                        if (player.mapId != 3 && player.mapId != 4 && player.mapId != 5 && player.mapId != 12 && player.mapId != 6 || cursor == 3) {
                            // the fourth skill only works during daytime
                            if (cursor == 3 && (player.hour < 6 || player.hour > 18)) {
                                // Hours 6 through 18 inclusive count as day; at hour 19 the cast
                                // ends here before mp is deducted.
                                gameState = previousState;
                                return;
                            }
                            player.mp -= 30;
                            // The skill state is 27 plus cursor, so cursor 0 gives 27 and cursor 3
                            // gives 30; animationFrame restarts at 0.
                            gameState = (byte) (27 + cursor);
                            animationFrame = 0;
                            // Each skill replaces effectImages with a new array, sized per skill,
                            // before loading its frames into it.
                            if (cursor == 0) {
                                effectImages = new Image[4];
                                loadImages(effectImages, 0, "vol", 0, 0);
                                loadImages(effectImages, 1, "vol", 3, 3);
                                return;
                            }
                            if (cursor == 1) {
                                effectImages = new Image[4];
                                loadImages(effectImages, 0, "vol", 0, 0);
                                loadImages(effectImages, 1, "vol", 4, 4);
                                return;
                            }
                            if (cursor == 2) {
                                effectImages = new Image[3];
                                loadImages(effectImages, 0, "vol", 0, 0);
                                loadImages(effectImages, 1, "vol", 1, 2);
                                return;
                            }
                            if (cursor == 3) {
                                effectImages = new Image[10];
                                loadImages(effectImages, 0, "npc", 6, 8);
                                loadImages(effectImages, 3, "vol", 5, 9);
                                return;
                            }
                            break;
                        }
                        gameState = previousState;
                        return;
                    }
                    gameState = previousState;
                    return;
                }
                if (menuTab == 2) {
                    // With a slot pending, confirm moves one of the highlighted item into that
                    // slot and returns to tab 3 with the cursor on it; an item whose count is 0,
                    // or an index of 35 or more, does nothing.
                    if (pendingEquipSlot != -1) {
                        if (player.items[cursor] > 0 && cursor < 35) {
                            menuTab = 3;
                            player.items[cursor]--;
                            equipped[pendingEquipSlot] = cursor;
                            cursor = pendingEquipSlot;
                            pendingEquipSlot = -1;
                            return;
                        }
                        break;
                    }
                    // Indices 35 to 37 can be highlighted but are never used from here.
                    if (player.items[cursor] > 0 && cursor < 35) {
                        // Items 15 to 18 are refused in the same scenes that refuse skills, before
                        // the count drops, so none is lost.
                        if (cursor >= 15 && cursor <= 18
                                && (sceneId == 2 || sceneId == 3 || sceneId == 4 || sceneId == 7 || sceneId == 8 || sceneId == 9 || sceneId == 15)) {
                            return;
                        }
                        // One of the item is used before its effect is applied.
                        player.items[cursor]--;
                        byte item = (byte) cursor;
                        GameCanvas self = this;
                        switch (item) {
                            // Items 0 to 7 come in pairs: even indices pass kind 0 and odd ones
                            // kind 1, with the amount rising 10, 20, 35, 50 every two indices.
                            case 0:
                                self.applyItemEffect((byte) 0, (byte) 10);
                                break keyHandling;
                            case 1:
                                self.applyItemEffect((byte) 1, (byte) 10);
                                break keyHandling;
                            case 2:
                                self.applyItemEffect((byte) 0, (byte) 20);
                                break keyHandling;
                            case 3:
                                self.applyItemEffect((byte) 1, (byte) 20);
                                break keyHandling;
                            case 4:
                                self.applyItemEffect((byte) 0, (byte) 35);
                                break keyHandling;
                            case 5:
                                self.applyItemEffect((byte) 1, (byte) 35);
                                break keyHandling;
                            case 6:
                                self.applyItemEffect((byte) 0, (byte) 50);
                                break keyHandling;
                            case 7:
                                self.applyItemEffect((byte) 1, (byte) 50);
                                break keyHandling;
                            case 10:
                                // Items 10 to 14 pass kind 2 with amounts 1 to 5 in order.
                                self.applyItemEffect((byte) 2, (byte) 1);
                                break keyHandling;
                            case 11:
                                self.applyItemEffect((byte) 2, (byte) 2);
                                break keyHandling;
                            case 12:
                                self.applyItemEffect((byte) 2, (byte) 3);
                                break keyHandling;
                            case 13:
                                self.applyItemEffect((byte) 2, (byte) 4);
                                break keyHandling;
                            case 14:
                                self.applyItemEffect((byte) 2, (byte) 5);
                                break keyHandling;
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                                // Items 15 to 18 leave the menu like the close key but go to an
                                // effect state instead of previousState.
                                if (self.equipped[0] != -1) {
                                    self.player.items[self.equipped[0]]++;
                                }
                                if (self.equipped[1] != -1) {
                                    self.player.items[self.equipped[1]]++;
                                }
                                releaseImages(self.cachedImages, 0, self.cachedImages.length - 1);
                                releaseImages(self.extraImages, 0, self.extraImages.length - 1);
                                // Item 15 gives state 23 and item 18 gives state 26 (item + 8).
                                self.gameState = (byte) (item + 23 - 15);
                                self.animationFrame = 0;
                                if (self.gameState == 23) {
                                    self.effectImages = new Image[5];
                                    self.loadImages(self.effectImages, 0, "skill", 0, 2);
                                    self.loadImages(self.effectImages, 3, "loading", 5, 6);
                                    break keyHandling;
                                }
                                if (self.gameState == 24) {
                                    self.effectImages = new Image[5];
                                    self.loadImages(self.effectImages, 0, "skill", 3, 3);
                                    self.loadImages(self.effectImages, 1, "skill", 1, 2);
                                    self.loadImages(self.effectImages, 3, "loading", 5, 6);
                                    break keyHandling;
                                }
                                if (self.gameState == 25) {
                                    self.effectImages = new Image[2];
                                    self.loadImages(self.effectImages, 0, "skill", 4, 5);
                                    break keyHandling;
                                }
                                if (self.gameState == 26) {
                                    self.effectImages = new Image[2];
                                    self.loadImages(self.effectImages, 0, "loading", 3, 4);
                                    break keyHandling;
                                }
                                break;
                            case 19:
                                if (self.equipped[0] != -1) {
                                    self.player.items[self.equipped[0]]++;
                                }
                                if (self.equipped[1] != -1) {
                                    self.player.items[self.equipped[1]]++;
                                }
                                // Item 19 starts the loading screen, state 21, with progress reset
                                // to 0.
                                self.gameState = 21;
                                self.loadingProgress = 0;
                                self.loadingImages = new Image[1];
                                // Scene 16 or a scene from 8 to 14 goes to scene 8, any other to
                                // scene 2; for example scene 5 goes to 2 and scene 10 to 8, each
                                // with its own loading image.
                                if (self.sceneId != 16 && (self.sceneId < 8 || self.sceneId > 14)) {
                                    self.sceneId = 2;
                                    self.loadImages(self.loadingImages, 0, "loading1", 1, 1);
                                    break keyHandling;
                                }
                                self.sceneId = 8;
                                self.loadImages(self.loadingImages, 0, "loading1", 8, 8);
                                break keyHandling;
                            case 20:
                                self.applyItemEffect((byte) 3, (byte) 60);
                                break keyHandling;
                            case 23:
                                self.applyItemEffect((byte) 0, (byte) 50);
                                break keyHandling;
                            case 25:
                                self.applyItemEffect((byte) 0, (byte) 100);
                                break keyHandling;
                            case 26:
                                self.applyItemEffect((byte) 1, (byte) 100);
                                break keyHandling;
                            case 27:
                                // Items 27 to 29 set counters instead of calling applyItemEffect;
                                // 28 and 29 set the attack and defense boosts to 1800 ticks each.
                                self.itemEffectCount = 10;
                                break keyHandling;
                            case 28:
                                self.attackBoostTicks = 1800;
                                break keyHandling;
                            case 29:
                                self.defenseBoostTicks = 1800;
                                break keyHandling;
                            case 30:
                                // Items 30 to 33 pass kinds 4 to 7, each with amount 20.
                                self.applyItemEffect((byte) 4, (byte) 20);
                                break keyHandling;
                            case 31:
                                self.applyItemEffect((byte) 5, (byte) 20);
                                break keyHandling;
                            case 32:
                                self.applyItemEffect((byte) 6, (byte) 20);
                                break keyHandling;
                            case 33:
                                self.applyItemEffect((byte) 7, (byte) 20);
                                break keyHandling;
                            case 34:
                                self.applyItemEffect((byte) 0, (byte) 100);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                if (menuTab == 3) {
                    if (equipEffectActive) {
                        // A confirm after the timer passes 10 ends the effect, puts item 38 in
                        // slot 2 and moves the cursor to slot 0; an earlier confirm is ignored.
                        if (equipEffectTimer > 10) {
                            equipEffectActive = false;
                            equipped[2] = 38;
                            cursor = 0;
                            return;
                        }
                        break;
                    }
                    // Slots 0 and 1 go to the item grid to pick a replacement; slot 2 instead
                    // starts the timed effect below.
                    if (cursor != 2) {
                        // unequip the slot and pick a replacement from the item list
                        if (equipped[cursor] != -1) {
                            player.items[equipped[cursor]]++;
                        }
                        pendingEquipSlot = (byte) cursor;
                        menuTab = 2;
                        cursor = 0;
                        itemListScroll = 0;
                        return;
                    }
                    // The timer starts from 0 here.
                    equipEffectTimer = 0;
                    equipEffectActive = true;
                }
                break;
            // next tab
            case -4:
                // Tabs cycle 0 to 3 and wrap, and the cursor and scroll reset on every switch.
                if (pendingEquipSlot == -1 && !equipEffectActive) {
                    if (menuTab < 3) {
                        menuTab++;
                    } else {
                        menuTab = 0;
                    }
                    cursor = 0;
                    itemListScroll = 0;
                    if (menuTab == 2) {
                        cursorBlink = 8;
                        return;
                    }
                    cursorBlink = 0;
                    return;
                }
                return;
            // previous tab
            case -3:
                if (pendingEquipSlot == -1 && !equipEffectActive) {
                    if (menuTab > 0) {
                        menuTab--;
                    } else {
                        menuTab = 3;
                    }
                    cursor = 0;
                    itemListScroll = 0;
                    if (menuTab == 2) {
                        cursorBlink = 8;
                        return;
                    }
                    cursorBlink = 0;
                    return;
                }
                return;
            // up
            case 50:
                // The stats form a 2x2 grid, so up and down both swap rows: 0 with 2 and 1 with 3.
                if (menuTab == 0) {
                    if (cursor == 0) {
                        cursor = 2;
                        return;
                    }
                    if (cursor == 1) {
                        cursor = 3;
                        return;
                    }
                    if (cursor == 2) {
                        cursor = 0;
                        return;
                    }
                    if (cursor == 3) {
                        cursor = 1;
                        return;
                    }
                    break;
                }
                if (menuTab == 1) {
                    // The list holds three entries at night and four by day. At hour 20, up from 0
                    // wraps to 2; at hour 10 it wraps to 3.
                    int lastSkill = 2;
                    if (player.hour >= 6 && player.hour <= 18) {
                        lastSkill = 3;
                    }
                    if (cursor > 0) {
                        cursor--;
                        return;
                    }
                    cursor = lastSkill;
                    return;
                }
                if (menuTab == 2) {
                    // Up moves one row of five; on the top row, 0 to 4, the cursor stays.
                    if (cursor > 4) {
                        cursor -= 5;
                        cursorBlink = 8;
                    }
                    // When the cursor climbs above the first visible row, that row becomes the
                    // top.
                    if (cursor / 5 < itemListScroll) {
                        itemListScroll = (byte) (cursor / 5);
                        return;
                    }
                }
                break;
            // left
            case 52:
                // Left and right both swap columns of the 2x2 stat grid: 0 with 1 and 2 with 3.
                if (menuTab == 0) {
                    if (cursor == 0) {
                        cursor = 1;
                        return;
                    }
                    if (cursor == 1) {
                        cursor = 0;
                        return;
                    }
                    if (cursor == 2) {
                        cursor = 3;
                        return;
                    }
                    if (cursor == 3) {
                        cursor = 2;
                        return;
                    }
                    break;
                }
                if (menuTab == 2) {
                    // Left steps back one item and stops at 0 without wrapping.
                    if (cursor > 0) {
                        cursor--;
                        cursorBlink = 8;
                    }
                    if (cursor / 5 < itemListScroll) {
                        itemListScroll = (byte) (cursor / 5);
                        return;
                    }
                    break;
                }
                // The three equipment slots wrap: left from 0 goes to 2.
                if (menuTab == 3 && !equipEffectActive) {
                    if (cursor > 0) {
                        cursor--;
                        return;
                    }
                    cursor = 2;
                    return;
                }
                break;
            // right
            case 54:
                if (menuTab == 0) {
                    if (cursor == 0) {
                        cursor = 1;
                        return;
                    }
                    if (cursor == 1) {
                        cursor = 0;
                        return;
                    }
                    if (cursor == 2) {
                        cursor = 3;
                        return;
                    }
                    if (cursor == 3) {
                        cursor = 2;
                        return;
                    }
                    break;
                }
                if (menuTab == 2) {
                    // Right steps forward one item and stops at 37.
                    if (cursor < 37) {
                        cursor++;
                        cursorBlink = 8;
                    }
                    // At most three rows show. With itemListScroll 0, moving to 15 (row 3) gives 3
                    // - 0 >= 3 and sets the scroll to 1.
                    if (cursor / 5 - itemListScroll >= 3) {
                        itemListScroll = (byte) (cursor / 5 - 2);
                        return;
                    }
                    break;
                }
                // Right wraps from slot 2 back to 0.
                if (menuTab == 3 && !equipEffectActive) {
                    if (cursor < 2) {
                        cursor++;
                        return;
                    }
                    cursor = 0;
                    return;
                }
                break;
            // down
            case 56:
                if (menuTab == 0) {
                    if (cursor == 0) {
                        cursor = 2;
                        return;
                    }
                    if (cursor == 1) {
                        cursor = 3;
                        return;
                    }
                    if (cursor == 2) {
                        cursor = 0;
                        return;
                    }
                    if (cursor == 3) {
                        cursor = 1;
                        return;
                    }
                    break;
                }
                if (menuTab == 1) {
                    int lastSkill = 2;
                    if (player.hour >= 6 && player.hour <= 18) {
                        lastSkill = 3;
                    }
                    // Down wraps from the last skill of the current time of day back to 0.
                    if (cursor < lastSkill) {
                        cursor++;
                        return;
                    }
                    cursor = 0;
                    return;
                }
                if (menuTab == 2) {
                    // Down adds 5 only when the cursor is below 35, then clamps to 37. For example
                    // 33 becomes 38 and is clamped to 37, while 35 to 37 stay put.
                    if (cursor < 35) {
                        cursor += 5;
                        cursorBlink = 8;
                    }
                    if (cursor > 37) {
                        cursor = 37;
                    }
                    // The same three-row rule as moving right: cursor 37 is row 7, which sets the
                    // scroll to 5.
                    if (cursor / 5 - itemListScroll >= 3) {
                        itemListScroll = (byte) (cursor / 5 - 2);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }
}
