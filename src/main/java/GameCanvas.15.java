/*
 * Runs a MIDP game screen. handleKeys turns the current keyCode, together with the recent keys in
 * keyHistory, into changes of screen, player state and mode, and loads the image packs that each
 * new screen needs. loadGame, saveGame and newGame move a 58-byte save image between the GameState
 * fields and the first record of a record store. The loader helpers read length-prefixed image
 * packs and little-endian int tables from jar resources. The drawing helpers wrap the shared
 * Graphics, so graphics must be assigned before any of them runs, and the clipping helpers restore
 * a full-screen clip of screenWidth by screenHeight afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in instance fields, except the static hitZones table, which every instance
 * shares.
 */
public final class GameCanvas extends Canvas implements Runnable {

  /* PLAYER */
  private GameState player = new GameState();
  private GGame game;
  /* BOOLEAN */
  private boolean dialogOpen;
  /* INT */
  private int tickCount;
  private int offsetY;
  /**
   * Counts the keys recorded since the last reset and is used as how far back handleKeys scans
   * keyHistory; the clamp at the end of handleKeys keeps it within 0..17.
   */
  private int ammo;
  private int animFrame = 0;
  private int pageIndex = 0;
  private int loadStep;
  /* MATRICES INT */
  private static int[][] hitZones;
  private int[][] layerMap;
  private int[][] attributeMap;
  private int[][] objectMap;
  /**
   * Three slots are filled with 1 in order by confirm presses while effectOffset is positive;
   * entering screen 14 resets them to -1, -1 and 38.
   */
  private int[] inventory = new int[4];
  /* IMAGE */
  private Image[] dialogImages = new Image[50];
  private Image[] loadingImages;
  private Image[] skillImages;
  private Image[] itemImages2 = new Image[100];
  private Image[] popupImages = new Image[50];
  /* THREAD */
  private Thread thread;
  /* GRAPHICS */
  private Graphics graphics;
  /* BYTE */
  private byte keyState;
  private byte dialogId;
  private byte classIcon;
  /**
   * Selects which branch of handleKeys handles a key, and is stored in save byte 8.
   */
  private byte mode = 0;
  private byte messageTimer;
  private byte bannerState;
  private byte battleState;
  private byte eventState;
  private byte hasLadders;
  private byte subState = 0;
  private byte difficulty;
  private byte bossPhase;
  private byte pageOffset;
  private byte screenId;
  private byte cardCount;
  private byte prevScreenAlt;
  private byte screenBeforeExit;
  private byte nextPhase;
  private byte flashPhase;
  private byte healthPoints;
  /* ARREGLOS BYTE */
  private byte[] keyHistory = new byte[20];
  /**
   * Layout: byte 0 save flag, 1 cardCount, 2-5 tick (big-endian), 6 level, 7 player mode, 8 mode,
   * 9-12 sound, music, vibrate and hint settings, 13-16 timeLeft, 17 sound, 18 healthPoints, 19
   * flash, and from 20 on player.saveBuffer, which must fit in the remaining 38 bytes.
   */
  private byte[] saveBuffer = new byte[58];
  /**
   * Also serves as 4-byte scratch space for splitInt and readIntBytes during saving and loading.
   */
  private byte[] optionFlags = new byte[10];
  /* INT */
  private int screenWidth;
  private int screenHeight;
  private int mapHeight;
  private int keyCode;
  private int actionPhase = 0;
  private int actionDuration = 0;
  private int elapsedTicks;
  private int coinCount;
  private int effectOffset = 0;
  private int bonusY = 0;
  private int blinkTimer;
  private int bannerIndex;
  /* CLASES */
  private MusicPlayer soundPlayer;
  private String helpTexts[][];

  /**
   * Applies one key per call. Every path that returns early also skips the history shift at the
   * end, so that key is never recorded.
   */
  private void handleKeys() {
    // While a banner is up or the player is in state 8, 9 or 10, the key has no effect at all.
    if (this.bannerState != -1 || this.player.paused == 8 || this.player.paused == 9 || this.player.paused == 10) {
      return;
    }
    // An action can set ammo to -1; this clamp covers the case where that value was never
    // incremented back up.
    if (this.ammo < 0) {
      this.ammo = 0;
    }
    // In idle states 0 and 2 the count restarts, so the history scans below only see keys pressed
    // since the player was last idle.
    if (this.player.paused == 0 || this.player.paused == 2) {
      this.ammo = 0;
    }
    // Soft key -6 opens screen 13 with popup images 0..7 and remembers the previous screen. In
    // mode 9 it first copies subState and animFrame into difficulty and elapsedTicks.
    if (this.keyCode == -6) {
      if (this.mode == 9) {
        this.difficulty = this.subState;
        this.elapsedTicks = (byte) this.animFrame;
      }
      this.loadImages(this.popupImages, 0, "popup", 0, 7);
      this.prevScreenAlt = this.screenId;
      this.screenId = 13;
      this.subState = 0;
      this.pageIndex = 0;
    } else if (this.keyCode == -7) {
      this.screenBeforeExit = this.screenId;
      this.screenId = 9;
      this.soundPlayer.release();
    }
    // This check runs before every mode test, so it applies in all modes. Once all three slots are
    // taken, a confirm press changes nothing here.
    if (this.effectOffset > 0 && (this.keyCode == -5 || this.keyCode == 53)) {
      if (this.inventory[0] == 0) {
        this.inventory[0] = 1;
      } else if (this.inventory[1] == 0) {
        this.inventory[1] = 1;
      } else if (this.inventory[2] == 0) {
        this.inventory[2] = 1;
        this.animFrame = 0;
      }
    }
    // States 7 and 11 skip the movement and action keys, but the key is still recorded in the
    // history.
    if (this.player.paused == 7 || this.player.paused == 11) {
      return;
    }
    // Example: bonusY 76 becomes 74, after which it stops moving because 74 < 75. Clearing keyCode
    // makes the history record 0 instead of an up key.
    if (this.mode == 7) {
      if (this.keyCode == -1 || this.keyCode == 50) {
        if (this.bonusY >= 75) {
          this.bonusY -= 2;
        }
        this.keyCode = 0;
        this.keyState = 0;
      }
    } else {
      if (this.mode == 9 && this.subState == 0) {
        if (this.keyCode == -5 || this.keyCode == 53) {
          this.subState = 1;
        }
        return;
      }
      // While hasLadders is 1 in modes 10-14, the only key that acts is confirm, which moves
      // battleState from 1 to 2; every other key is dropped unrecorded.
      if ((this.mode == 10 || this.mode == 11 || this.mode == 12 || this.mode == 13 || this.mode == 14) && this.hasLadders == 1) {
        if ((this.keyCode == -5 || this.keyCode == 53) && this.battleState == 1) {
          this.battleState = 2;
        }
        return;
      }
      switch (this.keyCode) {
        case -2:
        case 56:
          // The key is skipped when the last two recorded keys were both -5 or both 53. Example:
          // with mapHeight 100 the cap is 86, so lives 85 rises to 88 and is then clamped to 86.
          if (this.mode == 15 && (this.keyHistory[0] != -5 || this.keyHistory[1] != -5) && (this.keyHistory[0] != 53 || this.keyHistory[1] != 53)) {
            this.player.lives += 3;
            if (this.player.lives > this.mapHeight - 14) {
              this.player.lives = this.mapHeight - 14;
            }
          }
          break;

        case -1:
        case 50:
          if (this.mode != 4 && (this.player.paused == 2 || this.player.paused == 0 || this.player.paused == 13 || this.player.paused == 14)) {
            // In states 13 and 14 the up key is ignored if, within the last ammo+1 recorded keys,
            // a confirm came directly after a down. The bound ammo < 17 keeps the indices at 16 or
            // below.
            if (this.ammo > 0 && this.ammo < 17 && (this.player.paused == 13 || this.player.paused == 14)) {
              boolean bCanDown = true;
              for (int l = 0; l < this.ammo; l++) {
                if (this.keyHistory[this.ammo - l] == -2 && this.keyHistory[this.ammo - l - 1] == -5
                        || this.keyHistory[this.ammo - l] == 56 && this.keyHistory[this.ammo - l - 1] == 53) {
                  bCanDown = false;
                  break;
                }
              }
              if (!bCanDown) {
                break;
              }
            }
            // Mode 15 uses up to lower lives by 3, with a floor of 65, instead of starting an
            // action.
            if (this.mode == 15) {
              this.player.lives -= 3;
              if (this.player.lives < 65) {
                this.player.lives = 65;
              }
              break;
            } else {
              // Idle state 2 leads to state 4 and every other accepted state leads to state 3,
              // both with actionPhase 3 and actionDuration 7.
              this.player.dirty = 0;
              if (this.player.paused != 2) {
                this.player.paused = 3;
              } else {
                this.player.paused = 4;
              }
              this.actionPhase = 3;
              this.actionDuration = 7;
            }
          }
          break;

        case -5:
        case 53:
          // A zone matches when score is within 39 of column 0 and lives is within 14 of column 1.
          // Example: score 100 against zone x 130 differs by 30, which is a match.
          if (this.mode == 2) {
            for (int l = 0; l < 3; l++) {
              if (abs(this.player.score - hitZones[l][0]) < 40 && abs(this.player.lives - hitZones[l][1]) < 15) {
                // Zone 0 only advances player.mode from 1 to 2 or from 3 to 4, opening dialog 4 or
                // 6 on screen 17; other player modes do nothing.
                if (l == 0) {
                  if (this.player.mode == 1) {
                    this.player.mode = 2;
                    this.subState = 0;
                    this.dialogId = 4;
                    this.loadImages(this.dialogImages, 0, "dialog", 0, 0);
                    this.loadImages(this.dialogImages, 4, "dialog", 3, 4);
                    this.loadImages(this.dialogImages, 13, "dialog", 11, 11);
                    this.screenId = 17;
                  } else if (this.player.mode == 3) {
                    this.player.mode = 4;
                    this.dialogId = 6;
                    this.subState = 0;
                    this.loadImages(this.dialogImages, 0, "dialog", 0, 0);
                    this.loadImages(this.dialogImages, 4, "dialog", 3, 4);
                    this.loadImages(this.dialogImages, 13, "dialog", 11, 11);
                    this.screenId = 17;
                  }
                } else if (l == 1) {
                  this.screenId = 18;
                  this.loadImages(this.dialogImages, 0, "dialog", 0, 0);
                  this.loadImages(this.dialogImages, 1, "dialog", 12, 12);
                  this.loadImages(this.dialogImages, 2, "store", 0, 1);
                  this.loadImages(this.popupImages, 5, "popup", 11, 12);
                  this.bossPhase = -1;
                  this.subState = 0;
                } else if (l == 2) {
                  this.dialogId = 3;
                  this.subState = 0;
                  this.loadImages(this.dialogImages, 0, "dialog", 0, 0);
                  this.loadImages(this.dialogImages, 13, "dialog", 15, 15);
                  this.screenId = 17;
                }
              }
            }
          } else if (this.mode == 8) {
            // Mode 8 tests only row 3 of hitZones, with the same 40 by 15 tolerance.
            if (abs(this.player.score - hitZones[3][0]) < 40 && abs(this.player.lives - hitZones[3][1]) < 15) {
              this.screenId = 18;
              this.loadImages(this.dialogImages, 0, "dialog", 0, 0);
              this.loadImages(this.dialogImages, 1, "dialog", 12, 12);
              this.loadImages(this.dialogImages, 2, "store", 0, 1);
              this.loadImages(this.popupImages, 5, "popup", 11, 12);
              this.bossPhase = -1;
              this.subState = 0;
            }
          } else if (this.mode == 9) {
            // Mode 9 uses a tighter horizontal tolerance of 20, and the break after the first
            // match means only one zone acts.
            for (int l = 0; l < 5; l++) {
              if (abs(this.player.score - hitZones[l + 4][0]) < 20
                      && abs(this.player.lives - hitZones[l + 4][1]) < 15) {
                this.freeResources();
                this.mode = (byte) hitZones[l + 4][2];
                // player.mode only advances along the chain 22→23 (mode 11), →24 (mode 13), →25
                // (mode 14), →26 (mode 10), →27 (mode 12). Any other choice resets it to 22.
                // Example: player.mode 23 entering mode 10 becomes 22, not 24.
                if (this.mode == 11 && this.player.mode == 22) {
                  this.player.mode = 23;
                } else if (this.mode == 13 && this.player.mode == 23) {
                  this.player.mode = 24;
                } else if (this.mode == 14 && this.player.mode == 24) {
                  this.player.mode = 25;
                } else if (this.mode == 10 && this.player.mode == 25) {
                  this.player.mode = 26;
                } else if (this.mode == 12 && this.player.mode == 26) {
                  this.player.mode = 27;
                } else {
                  this.player.mode = 22;
                }
                this.screenId = 21;
                this.loadStep = 0;
                this.loadingImages = null;
                this.battleState = 0;
                this.animFrame = 0;
                // Setting hasLadders to 1 hands key handling over to the modes-10-14 guard above.
                this.hasLadders = 1;
                break;
              }
            }
          } else if (this.effectOffset <= 0) {
            // Starting from idle sets ammo to -1, so the increment at the end brings it to 0 and
            // begins a fresh history count.
            if (this.player.paused == 0 || this.player.paused == 2) {
              this.player.dirty = 0;
              this.player.paused = 13;
              this.actionPhase = 5;
              this.actionDuration = 5;
              this.ammo = -1;
            } else if (this.player.paused == 5 || this.player.paused == 6 || this.player.paused == 3 || this.player.paused == 4) {
              // From states 5 and 6 the current player.dirty carries over into coinCount; states 3
              // and 4 give 0.
              if (this.player.paused == 5 || this.player.paused == 6) {
                this.coinCount = this.player.dirty;
              } else {
                this.coinCount = 0;
              }
              this.player.dirty = 0;
              this.player.paused = 12;
              this.actionPhase = 5;
              this.actionDuration = 4;
            }
          }
          break;

        case -4:
        case 54:
          // During actionPhase 16 with dirty above 3, phase is forced to 1. Otherwise a turn from
          // 1 to 0 is cancelled when blinkTimer runs in state 13 or 14, or when the history shows
          // a confirm directly after a down. The scan reaches index ammo+1, which is at most 18.
          if (this.actionPhase == 16 && this.player.dirty > 3) {
            this.player.phase = 1;
          } else if (this.player.phase == 1) {
            this.player.phase = 0;
            if (this.blinkTimer > 0 && (this.player.paused == 13 || this.player.paused == 14)) {
              this.player.phase = 1;
            } else {
              for (int l = 0; l <= this.ammo; l++) {
                if (this.keyHistory[l + 1] == -2 && this.keyHistory[l] == -5
                        || this.keyHistory[l + 1] == 56 && this.keyHistory[l] == 53) {
                  this.player.phase = 1;
                  break;
                }
              }
            }
          }
          break;

        case -3:
        case 52:
          // Mirrors the handling above with phase values 0 and 1 swapped.
          if (this.actionPhase == 16 && this.player.dirty > 3) {
            this.player.phase = 0;
          } else if (this.player.phase == 0) {
            this.player.phase = 1;
            if (this.blinkTimer > 0 && (this.player.paused == 13 || this.player.paused == 14)) {
              this.player.phase = 0;
            } else {
              for (int l = 0; l <= this.ammo; l++) {
                if (this.keyHistory[l + 1] == -2 && this.keyHistory[l] == -5
                        || this.keyHistory[l + 1] == 56 && this.keyHistory[l] == 53) {
                  this.player.phase = 0;
                  break;
                }
              }
            }
          }
          break;

        // Key 1 (KEY_NUM1) faces phase 1 and, from states 0, 2, 13 or 14, starts state 4 with
        // actionPhase 4 and actionDuration 8.
        case 49:
          if (this.mode == 4 || this.mode == 15) {
            break;
          }
          if (this.player.phase == 0) {
            this.player.phase = 1;
          }
          if (this.player.paused == 2 || this.player.paused == 0 || this.player.paused == 13 || this.player.paused == 14) {
            this.player.dirty = 0;
            this.player.paused = 4;
            this.actionPhase = 4;
            this.actionDuration = 8;
          }
          break;

        // Key 3 does the same as key 1, but faces phase 0.
        case 51:
          if (this.mode == 4 || this.mode == 15) {
            break;
          }
          if (this.player.phase == 1) {
            this.player.phase = 0;
          }
          if (this.player.paused == 2 || this.player.paused == 0 || this.player.paused == 13 || this.player.paused == 14) {
            this.player.dirty = 0;
            this.player.paused = 4;
            this.actionPhase = 4;
            this.actionDuration = 8;
          }
          break;

        // Key 7 cycles classIcon through 0..2, or through 0..3 while player.mode is 6..18.
        // Example: with player.mode 10, classIcon 3 goes to 4, which exceeds 3 and wraps to 0.
        case 55: {
          this.classIcon++;
          int l = 2;
          if (this.player.mode >= 6 && this.player.mode <= 18) {
            l = 3;
          }
          if (this.classIcon > l) {
            this.classIcon = 0;
          }
          break;
        }

        // Key 9 works only on screens 8 and 12, outside the listed modes, and needs combo ≥ 30.
        // Action states block it unless classIcon is 3.
        case 57:
          if (this.mode == 2 || this.mode == 3 || this.mode == 4 || this.mode == 7
                  || this.mode == 8 || this.mode == 9 || this.mode == 15) {
            return;
          } else if (this.screenId == 8 || this.screenId == 12) {
            if ((this.player.paused == 3 || this.player.paused == 4 || this.player.paused == 5
                    || this.player.paused == 12 || this.player.paused == 6) && this.classIcon != 3) {
              return;
            }
            if (this.player.combo < 30) {
              return;
            }
            // nextPhase is overwritten before the player.mode check, so a refused classIcon 3
            // still changes it.
            this.nextPhase = this.screenId;
            if (this.classIcon == 3 && (this.player.mode < 6 || this.player.mode > 18)) {
              return;
            }
            this.player.combo -= 30;
            // On success the skill screen is 27 plus classIcon; for example classIcon 2 gives
            // screen 29. Each skill gets a fresh array sized for the images it loads.
            this.screenId = (byte) (27 + this.classIcon);
            this.bannerIndex = 0;
            if (this.classIcon == 0) {
              this.skillImages = new Image[4];
              this.loadImages(this.skillImages, 0, "vol", 0, 0);
              this.loadImages(this.skillImages, 1, "vol", 3, 3);
            } else if (this.classIcon == 1) {
              this.skillImages = new Image[4];
              this.loadImages(this.skillImages, 0, "vol", 0, 0);
              this.loadImages(this.skillImages, 1, "vol", 4, 4);
            } else if (this.classIcon == 2) {
              this.skillImages = new Image[3];
              this.loadImages(this.skillImages, 0, "vol", 0, 0);
              this.loadImages(this.skillImages, 1, "vol", 1, 2);
            } else if (this.classIcon == 3) {
              // npc entries 6..8 go into slots 0..2 and vol entries 5..9 into slots 3..7.
              this.skillImages = new Image[12];
              this.loadImages(this.skillImages, 0, "npc", 6, 8);
              this.loadImages(this.skillImages, 3, "vol", 5, 9);
            }
          } else {
            return;
          }
          break;

        // The star key (KEY_STAR) opens menu screen 14 from screens 8 and 12, storing the current
        // screen in both eventState and nextPhase.
        case 42:
          if (this.screenId != 8 && this.screenId != 12) {
            return;
          }
          this.eventState = this.screenId;
          this.nextPhase = this.screenId;
          this.screenId = 14;
          this.loadImages(this.popupImages, 0, "popup", 0, 4);
          this.loadImages(this.popupImages, 5, "popup", 11, 12);
          this.loadImages(this.popupImages, 25, "vol", 0, 0);
          this.loadImages(this.popupImages, 26, "vol", 2, 4);
          this.loadImages(this.itemImages2, 0, "item", 0, 36);
          if (this.mode == 9) {
            this.difficulty = this.subState;
            this.elapsedTicks = (byte) this.animFrame;
          }
          this.subState = 0;
          this.pageIndex = 0;
          this.pageOffset = 0;
          this.messageTimer = 0;
          this.bossPhase = -1;
          this.dialogOpen = false;
          this.inventory[0] = this.inventory[1] = -1;
          this.inventory[2] = 38;
          break;

        default:
          break;
      }
    }

    // shift the key history and record the current key
    for (int l = 0; l < 19; l++) {
      this.keyHistory[19 - l] = this.keyHistory[18 - l];
    }
    this.keyHistory[0] = (byte) this.keyCode;
    // ammo grows by one per recorded key up to 17, and 17 drops back to 16, so later scans never
    // index past keyHistory[18].
    if (this.ammo > 16) {
      this.ammo = 16;
    } else {
      this.ammo++;
    }
  }
  /**
   * Splits n big-endian into optionFlags[0..3]. Example: 500 (0x1F4) becomes 0, 0, 1, -12, because
   * 244 stored in a byte reads as -12.
   */
  private void splitInt(int n) {
    this.optionFlags[0] = (byte) (n >>> 24);
    this.optionFlags[1] = (byte) (n >> 16);
    this.optionFlags[2] = (byte) (n >> 8);
    this.optionFlags[3] = (byte) n;
  }
  /**
   * Masking each byte to 0..255 undoes sign extension. Example: 0, 0, 1, -12 gives 256 + 244 =
   * 500, which is the inverse of splitInt.
   */
  private static int readIntBytes(byte[] a) {
    return ((a[0] & 0xFF) << 24) + ((a[1] & 0xFF) << 16)
            + ((a[2] & 0xFF) << 8) + (a[3] & 0xFF);
  }
  /**
   * Zeroing first means that an empty store, a short record or any swallowed exception loads every
   * field as 0.
   */
  private void loadGame() {
    for (int i = 0; i < this.saveBuffer.length; i++) {
      this.saveBuffer[i] = 0;
    }
    byte aby[] = this.saveBuffer;
    try {
      RecordStore r = RecordStore.openRecordStore("Sunugung_m5", true);
      // An empty store gets the zeroed buffer added as its first record, so a later saveGame has a
      // record to overwrite.
      if (r.getNumRecords() > 0) {
        ByteArrayInputStream b = new ByteArrayInputStream(r.getRecord(1));
        DataInputStream s = new DataInputStream(b);
        // Reads at most 58 bytes; a shorter record leaves the remaining bytes zero.
        s.read(aby);
      } else {
        r.addRecord(aby, 0, aby.length);
      }
      r.closeRecordStore();
    } catch (Exception e) {
    }
    this.flashPhase = this.saveBuffer[0];
    this.cardCount = this.saveBuffer[1];
    this.optionFlags[0] = this.saveBuffer[2];
    this.optionFlags[1] = this.saveBuffer[3];
    this.optionFlags[2] = this.saveBuffer[4];
    this.optionFlags[3] = this.saveBuffer[5];
    this.player.tick = readIntBytes(this.optionFlags);
    this.player.level = this.saveBuffer[6];
    this.player.mode = this.saveBuffer[7];
    this.mode = this.saveBuffer[8];
    this.player.soundOn = this.saveBuffer[9];
    this.player.musicOn = this.saveBuffer[10];
    this.player.vibrate = this.saveBuffer[11];
    this.player.hintShown = this.saveBuffer[12];
    this.optionFlags[0] = this.saveBuffer[13];
    this.optionFlags[1] = this.saveBuffer[14];
    this.optionFlags[2] = this.saveBuffer[15];
    this.optionFlags[3] = this.saveBuffer[16];
    this.player.timeLeft = readIntBytes(this.optionFlags);
    this.player.sound = this.saveBuffer[17];
    this.healthPoints = this.saveBuffer[18];
    this.player.flash = this.saveBuffer[19];
    // Bytes from offset 20 onward are copied back into player.saveBuffer.
    for (int l = 0; l < this.player.saveBuffer.length; l++) {
      this.player.saveBuffer[l] = this.saveBuffer[l + 20];
    }
  }
  /**
   * Packs the fields in the same layout loadGame reads. Byte 0 and flashPhase are set to 1 so that
   * a later load sees the save flag. Write failures are ignored.
   */
  public final void saveGame() {
    this.flashPhase = 1;
    this.saveBuffer[0] = 1;
    this.saveBuffer[1] = this.cardCount;
    this.splitInt(this.player.tick);
    this.saveBuffer[2] = this.optionFlags[0];
    this.saveBuffer[3] = this.optionFlags[1];
    this.saveBuffer[4] = this.optionFlags[2];
    this.saveBuffer[5] = this.optionFlags[3];
    this.saveBuffer[6] = this.player.level;
    // A negative player.mode is stored as 6.
    if (this.player.mode < 0) {
      this.saveBuffer[7] = 6;
    } else {
      this.saveBuffer[7] = this.player.mode;
    }
    this.saveBuffer[8] = this.mode;
    this.saveBuffer[9] = this.player.soundOn;
    this.saveBuffer[10] = this.player.musicOn;
    this.saveBuffer[11] = this.player.vibrate;
    this.saveBuffer[12] = this.player.hintShown;
    this.splitInt(this.player.timeLeft);
    this.saveBuffer[13] = this.optionFlags[0];
    this.saveBuffer[14] = this.optionFlags[1];
    this.saveBuffer[15] = this.optionFlags[2];
    this.saveBuffer[16] = this.optionFlags[3];
    this.saveBuffer[17] = this.player.sound;
    this.saveBuffer[18] = this.healthPoints;
    this.saveBuffer[19] = this.player.flash;
    for (int l = 0; l < this.player.saveBuffer.length; l++) {
      this.saveBuffer[l + 20] = this.player.saveBuffer[l];
    }
    byte[] aby = this.saveBuffer;
    RecordStore saveRecordStore;
    try {
      saveRecordStore = RecordStore.openRecordStore("Sunugung_m5", true);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream s = new DataOutputStream(b);
      s.write(aby);
      saveRecordStore.setRecord(1, aby, 0, aby.length);
      saveRecordStore.closeRecordStore();
    } catch (Exception e) {
    }
  }
  /**
   * Sets the starting values in memory only; nothing is written to the record store until saveGame
   * runs.
   */
  private void newGame() {
    for (int i = 0; i < this.saveBuffer.length; i++) {
      this.saveBuffer[i] = 0;
    }
    this.flashPhase = 1;
    this.cardCount = 1;
    this.player.level = 1;
    this.player.scrollX = 10;
    this.player.tick = 0;
    this.player.soundOn = 10;
    this.player.musicOn = 10;
    this.player.vibrate = 10;
    this.player.hintShown = 10;
    this.player.flash = 20;
    this.player.mode = 0;
    this.mode = 1;
    this.player.timeLeft = 500;
    for (int l = 0; l < this.player.saveBuffer.length; l++) {
      this.player.saveBuffer[l] = 0;
    }
  }
  // each image in the pack is preceded by its 16-bit little-endian length
  private void loadImages(Image imgs[], int in, String name, int min, int max) {
    try {
      InputStream is = this.getClass().getResourceAsStream(
              new StringBuffer().append("res/").append(name).append(".mpng").toString());
      for (int l = 0; l <= max; l++) {
        int len = 0;
        len |= is.read();
        len |= is.read() << 8;
        byte[] buff = new byte[len];
        is.read(buff, 0, len);
        // Entries before min are still read, which moves the stream to the next length prefix.
        if (l > min - 1) {
          imgs[in + l - min] = Image.createImage(buff, 0, buff.length);
        }
      }
      is.close();
    } catch (Exception e) {
    }
  }
  /**
   * The header holds rows and then cols as little-endian 32-bit values, followed by rows×cols
   * little-endian ints in row-major order. Any exception prints its stack trace and returns null.
   */
  private int[][] loadIntTable(String name) {
    try {
      InputStream is = this.getClass().getResourceAsStream(
              new StringBuffer().append("res/").append(name).append(".bin").toString());
      int[] anInt = new int[4];
      anInt[0] = is.read();
      anInt[1] = is.read();
      anInt[2] = is.read();
      anInt[3] = is.read();
      int rows = anInt[0] | anInt[1] << 8 | anInt[2] << 16 | anInt[3] << 24;
      anInt[0] = is.read();
      anInt[1] = is.read();
      anInt[2] = is.read();
      anInt[3] = is.read();
      int cols = anInt[0] | anInt[1] << 8 | anInt[2] << 16 | anInt[3] << 24;
      byte[] buff = new byte[(rows * cols) << 2];
      int[][] value = new int[rows][cols];
      is.read(buff, 0, (rows * cols) << 2);
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < cols; j++) {
          // Example: with cols 5, cell (1, 2) starts at byte (1×5 + 2)×4 = 28.
          int c = (i * cols + j) << 2;
          value[(i)][(j)] = ((buff[(c + 3)] & 0xFF) << 24)
                  + ((buff[(c + 2)] & 0xFF) << 16) + ((buff[(c + 1)] & 0xFF) << 8)
                  + (buff[(c)] & 0xFF);
        }
      }
      is.close();
      return value;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  /**
   * Uses the same encoding as loadIntTable, but with a single count header and the .b_i extension;
   * it also returns null on failure.
   */
  private int[] loadIntArray(String name) {
    try {
      InputStream is = this.getClass().getResourceAsStream(
              new StringBuffer().append("res/").append(name).append(".b_i").toString());
      int[] anInt = new int[4];
      anInt[0] = is.read();
      anInt[1] = is.read();
      anInt[2] = is.read();
      anInt[3] = is.read();
      int len = anInt[0] | anInt[1] << 8 | anInt[2] << 16 | anInt[3] << 24;
      byte[] buff = new byte[len << 2];
      int[] value = new int[len];
      is.read(buff, 0, len << 2);
      for (int i = 0; i < len; i++) {
        int ch = (i << 2);
        value[i] = ((buff[(ch + 3)] & 0xFF) << 24)
                + ((buff[(ch + 2)] & 0xFF) << 16) + ((buff[(ch + 1)] & 0xFF) << 8)
                + (buff[(ch)] & 0xFF);
      }
      is.close();
      return value;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  /**
   * Clears slots i through n inclusive, so n must be a valid index.
   */
  private static void clearImages(Image arr[], int i, int n) {
    for (int l = i; l <= n; l++) {
      arr[l] = null;
    }
  }
  // draws the decimal digits of the absolute value, 6 pixels apart, at height 21
  private void drawNumber(int value, Image img, int amt, int min, int max,
          int loop, int p, boolean bAl) {

    // Only value, img and amt affect what is drawn.
    value = ((value < 0) ? -value : value);
    int digits = 0;
    int c = 10;
    // Counts the digits beyond the first and leaves c as the next power of ten. Example: 345 gives
    // digits 2 and c 1000, so the divisor starts at 100 and the digits 3, 4, 5 are drawn. A value
    // of 0 draws a single 0.
    for (int rest = value / 10; rest != 0; rest = value / c) {
      digits++;
      c *= 10;
    }
    int index = 0;
    int divisor = c / 10;
    int t = value / divisor;
    while (index <= digits) {
      // Digit d is cut from the sprite sheet at x = d×6 as a 5×5 cell.
      drawImageClipped(img, amt + index * 6, 21, (t % 10) * 6, 0, 5, 5);
      index++;
      divisor /= 10;
      t = divisor != 0 ? value / divisor : 0;
    }
  }
  /**
   * Anchor 0 is treated by MIDP as TOP|LEFT.
   */
  private void drawText(String str, int x, int y) {
    graphics.drawString(str, x, y, 0);
  }
  private void drawString(String str, int x, int y) {
    graphics.drawString(str, x, y, 0);
  }
  /**
   * Draws black copies at the eight neighbouring offsets and then a white copy on top, which
   * leaves the current colour white.
   */
  private void drawOutlinedText(String str, int x, int y) {
    graphics.setColor(0x00000000);
    graphics.drawString(str, x - 1, y - 1, 0);
    graphics.drawString(str, x, y - 1, 0);
    graphics.drawString(str, x + 1, y - 1, 0);
    graphics.drawString(str, x - 1, y, 0);
    graphics.drawString(str, x + 1, y, 0);
    graphics.drawString(str, x - 1, y + 1, 0);
    graphics.drawString(str, x, y + 1, 0);
    graphics.drawString(str, x + 1, y + 1, 0);
    graphics.setColor(0x00FFFFFF);
    graphics.drawString(str, x, y, 0);
  }
  private void setClipRect(int c, int d, int e, int f) {
    graphics.setClip(c, d, e, f);
  }
  /**
   * Returns the pixel width of text in the current font.
   */
  private int measureText(String text) {
    return graphics.getFont().stringWidth(text);
  }
  /**
   * max picks the drawing: 0 draws plainly with anchor 20 (TOP|LEFT), 1 calls drawMirroredImage,
   * and 2 draws a vertical flip; any other value draws nothing.
   */
  private void drawImageWithMode(Image img, int amt, int min, int max) {
    if (img == null) {
      return;
    }

    if (max == 0) {
      graphics.drawImage(img, amt, min, 20);
    } else if (max == 1) {
      drawMirroredImage(graphics, img, amt, min);
    } else if (max == 2) {
      // vertical flip drawn one row at a time
      Graphics s = graphics;
      int u = min;
      int p = amt;
      if (img != null) {
        int width = img.getWidth();
        int height = img.getHeight();
        for (int l = 0; l < height; l++) {
          s.setClip(p, u + l, width, 1);
          // Each screen row u+l shows image row height-1-l. Example: with height 10, row 0 shows
          // image row 9.
          s.drawImage(img, p, u - height + l * 2 + 1, 20);
        }
        s.setClip(0, 0, this.screenWidth, this.screenHeight);
      }
    }
  }
  /**
   * Copies a p×bAl window of img starting at (max, loop) to the screen point (amt, min).
   */
  private void drawImageClipped(Image img, int amt, int min, int max,
          int loop, int p, int bAl) {
    // Narrows the width so the window ends one pixel before the right edge. Example: screenWidth
    // 240, amt 236, p 6 gives p = 3.
    if (amt + p >= this.screenWidth) {
      p = this.screenWidth - amt - 1;
    }
    graphics.setClip(amt, min, p, bAl);
    graphics.drawImage(img, amt - max, min - loop, 20);
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
  }
}
