/*
 * Covers the save record together with new game, continue, pause, the in-game menu and the game
 * being hidden by another displayable. Tests drive the game through Phone with keys and frames,
 * and read record 1 of the game's RecordStore straight after each step, to pin down exactly when a
 * save happens and what it holds. saved, money and music read the stored state and the player;
 * show and quitToMenu replay fixed sequences shared by several tests. Fields of GameState and the
 * canvas are sometimes written directly, so that a save or a reload can be checked for exact
 * values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3, 4, 26, 27 and 28: new game, continue, pause and menu, the phone hiding the game, saving. */
public class SaveTest {
    // Record layout: 0 flag, 6 level, 7 story, 8 stage, 9..12 stats, 13..16 money, 17 element,
    // 18 speed, 19 points, 20.. item counts.
    private static byte[] saved() throws Exception {
        // Opened with createIfNecessary false, so this throws if the store does not exist yet.
        RecordStore rs = RecordStore.openRecordStore("Sunugung_m5", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    private static int money(byte[] b) {
        // Money is stored big-endian in bytes 13..16; 500 is stored as 0, 0, 1, 244, and 1 × 256 +
        // 244 = 500.
        return ((b[13] & 0xff) << 24) | ((b[14] & 0xff) << 16) | ((b[15] & 0xff) << 8) | (b[16] & 0xff);
    }

    private static Object music(Phone p) throws Exception {
        // The player field is found through the runtime class of soundPlayer; null means no music
        // is loaded.
        Object mp = p.get("soundPlayer");
        Field f = mp.getClass().getDeclaredField("player");
        f.setAccessible(true);
        return f.get(mp);
    }

    /** Another displayable takes the phone's screen (a call), as the platform does it. */
    private static void show(Phone p, Displayable d) throws Exception {
        // setCurrent hands the switch to the emulator's event thread; the queued callSerially runs
        // after it, so the latch confirms the hide or show was processed, waiting at most 5
        // seconds.
        p.display.getDisplay().setCurrent(d);
        CountDownLatch done = new CountDownLatch(1);
        p.display.getDisplay().callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    /** In play: -6 opens the in-game menu, up wraps to row 3, -5 asks, -6 quits and saves. */
    private static void quitToMenu(Phone p) throws Exception {
        // -6 opens the in-game menu (screen 13), -1 wraps from row 0 to row 3, -5 opens the quit
        // confirmation, and -6 confirms; the 2 frames let the main menu appear.
        p.key(-6, 1);
        p.key(-1, 1);
        p.key(-5, 1);
        p.key(-6, 2);
    }

    @Test
    public void job3NewGameEndsInStageOneWithChosenStatsElementAndMoney() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        p.newGame();
        GameState g = p.player();
        assertEquals(8, p.num("screenId"));
        assertEquals(1, p.num("stage"));
        assertEquals(-1, p.num("bannerState"));
        assertEquals(0, g.storyStep);
        // newGame presses raise every row from 10 to 15, which uses all 20 points; the test
        // expects 500 starting money and, by its message, 125 max HP.
        assertEquals(500, g.money);
        assertEquals(0, g.statPoints);
        assertEquals(15, g.strength);
        assertEquals(4, g.element);
        assertEquals("constitution 15 gives max HP 125", 125, g.maxHitPoints);
    }

    @Test
    public void job3AttributeElementAndStoryChecks() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        p.key(-5, 2);
        // On screen 19 the inventory field holds the four stats; lowering a stat that is at 10
        // leaves it at 10.
        assertEquals(19, p.num("screenId"));
        int[] stats = (int[]) p.get("inventory");
        p.key(-4, 1);
        assertEquals("no stat below 10", 10, stats[0]);
        assertEquals(20, p.player().statPoints);
        p.key(-5, 1);
        assertEquals("-5 refused with points left", 19, p.num("screenId"));
        // 21 raises with 20 points take stat 0 to 30; the 21st press is refused.
        for (int i = 0; i < 21; i++) {
            p.key(-3, 1);
        }
        assertEquals("no spending without points", 30, stats[0]);
        assertEquals(0, p.player().statPoints);
        // Lowering returns a point (29). Up then wraps from row 0 to row 3, where the single point
        // makes luck 11, so no points remain and -5 is accepted.
        p.key(-4, 1);
        assertEquals(29, stats[0]);
        p.key(-1, 1);
        p.key(-3, 1);
        assertEquals("up wraps to row 3", 11, stats[3]);
        p.key(-5, 2);
        assertEquals(20, p.num("screenId"));
        assertEquals(29, p.player().strength);
        assertEquals(11, p.player().luck);
        // Going back from the element screen resets every stat to 10 and restores the 20 points.
        p.key(-7, 2);
        assertEquals("back from the element resets the points", 19, p.num("screenId"));
        assertEquals(20, p.player().statPoints);
        assertEquals(10, stats[0]);
        for (int i = 0; i < 20; i++) {
            p.key(-3, 1);
        }
        p.key(-5, 2);
        // Moving left once and then pressing -5 picks element 1 and opens screen 15; there -5 does
        // nothing and only # moves on to screen 21.
        p.key(-3, 1);
        p.key(-5, 2);
        assertEquals(15, p.num("screenId"));
        assertEquals("left from the first element wraps to choice 4", 1, p.player().element);
        p.key(-5, 2);
        assertEquals("only # skips the story", 15, p.num("screenId"));
        p.key('#', 1);
        assertEquals(21, p.num("screenId"));
        assertEquals(500, p.player().money);
        p.until(17, 100);
        assertEquals("the intro dialog", 0, p.num("dialogId"));
    }

    @Test
    public void job4ContinueRestartsSavedStageWithSavedLevelMoneyAndItems() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        p.newGame();
        GameState g = p.player();
        // Level, money and item 25 are changed, the hero walks away from startX, and HP is set to
        // 1, so the reload can be checked for saved values, a reset position and full HP.
        int startX = g.posX;
        g.level = 4;
        g.money = 1234;
        g.itemCounts[25] = 3;
        p.hold(-4);
        p.frames(10);
        p.release(-4);
        g.hitPoints = 1;
        assertTrue(g.posX > startX);
        quitToMenu(p);
        assertEquals(2, p.num("screenId"));
        // After a save, the main menu opens with its cursor on Continue (row 1).
        assertEquals("cursor on Continue", 1, p.num("subState"));
        p.key(-5, 1);
        assertEquals(21, p.num("screenId"));
        assertNotNull(p.get("loadingImages"));
        p.until(8, 100);
        g = p.player();
        assertEquals(8, p.num("screenId"));
        assertEquals(1, p.num("stage"));
        assertEquals(4, g.level);
        assertEquals(1234, g.money);
        assertEquals(3, g.itemCounts[25]);
        assertEquals("the stage restarts from its beginning", startX, g.posX);
        assertEquals("with full HP", g.maxHitPoints, g.hitPoints);
        p.frames(20);
        p.hold(-4);
        p.frames(10);
        p.release(-4);
        assertTrue("the hero is under control", g.posX > startX);
    }

    @Test
    public void job28SavesAtLoadingStep14AndWhenTheIntroDialogCloses() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        // On a fresh launch the flag byte of the record is 0.
        assertEquals("the first launch stores an empty record", 0, saved()[0]);
        p.key(-5, 2);
        for (int i = 0; i < 20; i++) {
            p.key(-3, 1);
        }
        p.key(-5, 2);
        p.key(-5, 2);
        p.key('#', 1);
        // The busy loop has no cap. At step 14 the record is still unsaved; the following frame
        // writes a 58-byte record with flag 1, stage 1, first stat 30 (10 + 20 presses) and money
        // 500.
        while (p.num("loadingProgress") < 14) {
            p.frames(1);
        }
        assertEquals(0, saved()[0]);
        p.frames(1);
        byte[] b = saved();
        assertEquals(58, b.length);
        assertEquals(1, b[0]);
        assertEquals("stage", 1, b[8]);
        assertEquals(30, b[9]);
        assertEquals(500, money(b));
        p.until(17, 10);
        // Paging through dialog screen 17 until it closes writes story step 0 into byte 7.
        while (p.num("screenId") == 17) {
            p.key(-5, 1);
        }
        assertEquals("closing the dialog saves story 0", 0, saved()[7]);
    }

    @Test
    public void job28OverwritePromptAndBackingOutKeepTheOldSave() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        p.newGame();
        p.player().money = 1234;
        quitToMenu(p);
        byte[] old = saved();
        // -1 moves the cursor from Continue up to row 0. -5 then raises the overwrite prompt while
        // staying on screen 2; -2 is ignored under the prompt and -7 cancels it.
        p.key(-1, 3);
        assertEquals(0, p.num("subState"));
        p.key(-5, 1);
        assertEquals("the prompt", true, p.get("confirmingOverwrite"));
        assertEquals(2, p.num("screenId"));
        p.key(-2, 1);
        assertEquals("up/down ignored under the prompt", 0, p.num("subState"));
        p.key(-7, 1);
        assertEquals(false, p.get("confirmingOverwrite"));
        assertEquals(2, p.num("screenId"));
        // A second -5 accepts the prompt and opens screen 19. After spending the points and moving
        // on, two -7 presses lead back to the main menu, and the record must still equal the old
        // bytes.
        p.key(-5, 1);
        p.key(-5, 2);
        assertEquals(19, p.num("screenId"));
        for (int i = 0; i < 20; i++) {
            p.key(-3, 1);
        }
        p.key(-5, 2);
        p.key(-7, 2);
        p.key(-7, 2);
        assertEquals("back on the menu, Continue is still there", 1, p.num("subState"));
        assertArrayEquals(old, saved());
        // Five downs from row 1 reach the exit entry (row 6); each move gets 8 frames so the
        // switch animation ends. -6 then confirms, and the exit save keeps the old game.
        for (int i = 0; i < 5; i++) {
            p.key(-2, 8);
        }
        p.key(-5, 2);
        p.key(-6, 0);
        assertArrayEquals("the exit save keeps the old game", old, saved());
        ((Thread) p.get("thread")).join(3000);
    }

    /** From a fresh main menu: settings (entry 3), speed row, right → speed 2, back; unsaved. */
    private static Phone speedTwo() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        // With no save, down skips Continue: 0 → 2 → 3 reaches settings. Row 1 of settings is the
        // speed, and one press right turns speed 1 into 2.
        p.key(-2, 8);
        p.key(-2, 8);
        p.key(-5, 2);
        p.key(-2, 1);
        p.key(-4, 1);
        p.key(-7, 2);
        assertEquals(2, p.num("gameSpeed"));
        assertEquals(0, saved()[0]);
        return p;
    }

    @Test
    public void job28SavesOnPhoneExitAndOnMenuExit() throws Exception {
        speedTwo();
        // destroyApp must write the record with flag 1 and speed 2 in byte 18.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertArrayEquals(new byte[] {1, 2}, new byte[] {saved()[0], saved()[18]});
        Phone p = speedTwo();
        // Three more downs take the cursor from settings (row 3) to the exit entry (row 6).
        for (int i = 0; i < 3; i++) {
            p.key(-2, 8);
        }
        p.key(-5, 2);
        assertEquals("exit confirm", 6, p.num("screenId"));
        p.key(-6, 0);
        assertArrayEquals(new byte[] {1, 2}, new byte[] {saved()[0], saved()[18]});
        // The game's own loop ends the MIDlet; let it finish before the next phone starts.
        Thread loop = (Thread) p.get("thread");
        loop.join(3000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void job26PauseFreezesTheStageUntilMinus7() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        p.newGame();
        p.frames(1);
        // The pixel at (95, 145) is drawn in play. -7 pauses to screen 9, which is black there; a
        // held right, -5 and -6 all leave the hero where he is, and only -7 resumes.
        assertTrue(p.pixel(95, 145) != 0);
        p.key(-7, 1);
        assertEquals(9, p.num("screenId"));
        assertEquals(0, p.pixel(95, 145));
        int x = p.player().posX;
        p.hold(-4);
        p.frames(10);
        p.release(-4);
        p.key(-5, 1);
        p.key(-6, 1);
        assertEquals(9, p.num("screenId"));
        assertEquals(x, p.player().posX);
        p.key(-7, 1);
        assertEquals(8, p.num("screenId"));
        assertTrue(p.pixel(95, 145) != 0);
    }

    @Test
    public void job26InGameMenuRowsResumeAndQuitConfirm() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        p.newGame();
        // Rows 0..3 wrap both ways. After help the menu comes back on the same row, so a single
        // down reaches settings; row 3 opens confirmation screen 99, and -7 returns to screen 13.
        p.key(-6, 1);
        assertEquals(13, p.num("screenId"));
        p.key(-1, 1);
        assertEquals(3, p.num("subState"));
        p.key(-2, 1);
        assertEquals(0, p.num("subState"));
        p.key(-7, 1);
        assertEquals("-7 resumes", 8, p.num("screenId"));
        p.key(-6, 1);
        p.key(-5, 1);
        assertEquals("row 0 resumes", 8, p.num("screenId"));
        p.key(-6, 1);
        p.key(-2, 1);
        p.key(-5, 1);
        assertEquals("row 1 help", 3, p.num("screenId"));
        p.key(-7, 1);
        p.key(-2, 1);
        p.key(-5, 1);
        assertEquals("row 2 settings", 4, p.num("screenId"));
        p.key(-7, 1);
        p.key(-2, 1);
        p.key(-5, 1);
        assertEquals("row 3 asks", 99, p.num("screenId"));
        p.key(-7, 1);
        assertEquals(13, p.num("screenId"));
        p.player().money = 4321;
        // The quit confirmation saves the money that was set just before, 4321.
        p.key(-5, 1);
        p.key(-6, 2);
        assertEquals(2, p.num("screenId"));
        assertEquals(4321, money(saved()));
    }

    @Test
    public void job27HiddenGameShowsOverlayPausesStageAndOnlyOkRemovesIt() throws Exception {
        Phone p = new Phone();
        // -6 turns sound on, so the music can be checked. Hiding the game and showing it again
        // sets awaitingResume, switches to pause screen 9, stops the music and blacks out (5, 5).
        p.launch(-6);
        p.newGame();
        p.frames(1);
        assertTrue(p.pixel(5, 5) != 0);
        show(p, new Form("call"));
        show(p, p.canvas);
        assertEquals(true, p.get("awaitingResume"));
        assertEquals(9, p.num("screenId"));
        assertNull(music(p));
        p.frames(1);
        assertEquals(0, p.pixel(5, 5));
        // Neither -7 nor 53 clears the overlay; -5 clears it but stays paused without music, and
        // the following -7 resumes with music.
        p.key(-7, 1);
        p.key(53, 1);
        assertEquals(true, p.get("awaitingResume"));
        assertEquals(9, p.num("screenId"));
        p.key(-5, 1);
        assertEquals(false, p.get("awaitingResume"));
        assertEquals(9, p.num("screenId"));
        assertNull("no music on the pause screen", music(p));
        p.key(-7, 1);
        assertEquals(8, p.num("screenId"));
        assertNotNull(music(p));
        quitToMenu(p);
        // When hidden on the main menu, the game stays on screen 2 with no music until -5 restarts
        // it.
        show(p, new Form("sms"));
        show(p, p.canvas);
        assertEquals(2, p.num("screenId"));
        assertNull(music(p));
        p.key(-5, 1);
        assertFalse((Boolean) p.get("awaitingResume"));
        assertNotNull("music restarts on OK", music(p));
        assertEquals(2, p.num("screenId"));
    }
}
