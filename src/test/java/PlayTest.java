/*
 * Each test starts a fresh headless Phone, answers the sound prompt with -7, and runs newGame, so
 * it begins on screen 8 in stage 1 with the hero under control. The tests then mix key presses
 * with painted frames and read canvas fields through Phone's reflection helpers. To set up a case
 * quickly, some tests write straight into the hero's GameState or the canvas arrays, for example
 * rage, experience, hitPoints, itemCounts, posX or a monster slot. Outcomes are checked through
 * screenId changes, hero and monster fields, and single screen pixels compared with the one-colour
 * placeholder images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Stage play in stage 1, reached by the new-game keys. */
public class PlayTest {
    private Phone phone;
    /**
     * The GameState object is fetched once in startStageOne and read again after later frames, so
     * the checks see its current fields rather than a copy.
     */
    private GameState hero;

    @Before
    public void startStageOne() throws Exception {
        phone = new Phone();
        // -7 answers the sound prompt with sound off, so no music player is made.
        phone.launch(-7);
        phone.newGame();
        hero = phone.player();
        assertEquals(8, phone.num("screenId"));
        // newGame waits for bannerState -1, so checking it here confirms that wait ended before
        // the frame cap ran out.
        assertEquals(-1, phone.num("bannerState"));
    }

    /** Walks right, holding the key, until the camera passes x or the frames run out. */
    private void walkRightTo(int cameraX) throws Exception {
        // The key is held, not pressed and released, so every painted frame sees it down; the loop
        // stops at the camera target, after 500 frames, or as soon as the screen leaves 8, for
        // example when an arena takes over.
        phone.hold(-4);
        for (int i = 0; i < 500 && phone.num("cameraX") < cameraX && phone.num("screenId") == 8; i++) {
            phone.frames(1);
        }
        phone.release(-4);
        phone.frames(2);
    }

    private Bullet monster(int i) throws Exception {
        // The array is looked up again on every call, so a test sees a slot that was replaced or
        // set to null since the last call.
        return ((Bullet[]) phone.get("monsters"))[i];
    }

    @Test
    public void heroWalksJumpsAndAttacksAfterTheIntro() throws Exception {
        int x = hero.posX;
        phone.hold(-4);
        phone.frames(10);
        assertEquals(2, hero.actionState);
        // 10 frames of walking must cover more than 40 pixels, which is more than 4 pixels per
        // frame on average.
        assertTrue(hero.posX > x + 40);
        phone.release(-4);
        phone.frames(2);
        assertEquals(0, hero.actionState);

        int y = hero.posY;
        phone.key(-1, 3);
        // A smaller posY means the hero rose, because screen y grows downward; 30 more frames must
        // land him back on the start height exactly.
        assertTrue(hero.posY < y);
        phone.frames(30);
        assertEquals(y, hero.posY);

        phone.key(-5, 1);
        assertEquals(13, hero.actionState);
        // The hero's pack colour stands where drawPlayer put him.
        Image[] frames = (Image[]) phone.get("heroImages");
        // Camera coordinates are subtracted to turn world coordinates into screen coordinates.
        // With posX 100 and cameraX 0, the pixel checked is x 100, 10 pixels above the hero's y.
        assertEquals(colour(frames[0]), phone.pixel(hero.posX - phone.num("cameraX"), hero.posY - phone.num("cameraY") - 10));
    }

    @Test
    public void diagonalJumpAirAttackComboChainAndRageFinisher() throws Exception {
        int x = hero.posX;
        // '3' starts a jump up and to the right: the hero faces right (facesLeft 0), moves forward
        // and is in one of the air states 3..6, where -5 gives the air attack 12.
        phone.key('3', 2);
        assertEquals(0, hero.facesLeft);
        assertTrue(hero.posX > x);
        assertTrue(hero.actionState >= 3 && hero.actionState <= 6);
        phone.key(-5, 1);
        assertEquals(12, hero.actionState);
        phone.frames(30);

        // rage is set to 90 before the chain starts; after the finisher (17) it must read 10, so
        // the chain uses 80 of it.
        hero.rage = 90;
        phone.key(-5, 1);
        assertEquals(13, hero.actionState);
        // Keys here take 0 frames, so the next input reaches the hero while the current attack is
        // still running; waitWhile then lets the state change.
        phone.key(-5, 0);
        waitWhile(13);
        assertEquals(14, hero.actionState);
        phone.key(-2, 0);
        phone.key(-5, 0);
        waitWhile(14);
        assertEquals(15, hero.actionState);
        phone.key(-1, 0);
        waitWhile(15);
        assertEquals(17, hero.actionState);
        assertEquals(10, hero.rage);
    }

    private void waitWhile(int state) throws Exception {
        // The 40-frame cap lets a stuck state fail on the next assert instead of looping forever.
        for (int i = 0; i < 40 && hero.actionState == state; i++) {
            phone.frames(1);
        }
    }

    @Test
    public void monsterWakesIsDrawnAnimatesAndIsKilledByAttacks() throws Exception {
        walkRightTo(590);
        Bullet m = monster(0);
        assertTrue(m.actionState != -1);
        int frame = m.actionFrame;
        phone.frames(1);
        // Either the animation frame moves on, or the monster has already left state 0.
        assertTrue(monster(0).actionFrame != frame || monster(0).actionState != 0);
        Image[] kind = ((Image[][]) phone.get("monsterFrames"))[m.enemyKind];
        phone.frames(1);
        // One more frame is painted after kind is read, so the screen shows the monster at its
        // current position.
        assertEquals(colour(kind[0]), phone.pixel(m.posX - phone.num("cameraX"), m.posY - phone.num("cameraY") - 5));

        int money = hero.money;
        int exp = hero.experience;
        // Up to 60 attacks, each with 3 frames; actionState -1 marks the monster as dead, and the
        // kill must raise both money and experience.
        for (int i = 0; i < 60 && monster(0).actionState != -1; i++) {
            phone.key(-5, 3);
        }
        assertEquals(-1, monster(0).actionState);
        assertTrue(hero.money > money);
        assertTrue(hero.experience > exp);
    }

    @Test
    public void monsterShotFliesAndHurtsTheHero() throws Exception {
        walkRightTo(590);
        // The array reference is kept, so slot 0 can be polled each frame; the shot must fly left
        // (posX falls) and then be cleared while the hero loses HP.
        Sprite[] shots = (Sprite[]) phone.get("projectiles");
        Sprite shot = null;
        for (int i = 0; i < 100 && shot == null; i++) {
            phone.frames(1);
            shot = shots[0];
        }
        assertNotNull(shot);
        int x = shot.posX;
        int hp = hero.hitPoints;
        phone.frames(1);
        assertTrue(shot.posX < x);
        for (int i = 0; i < 30 && shots[0] == shot; i++) {
            phone.frames(1);
        }
        assertNull(shots[0]);
        assertTrue(hero.hitPoints < hp);
    }

    @Test
    public void itemIsPickedUpAndItsCountRises() throws Exception {
        // Slot 0 becomes null when the item is picked up; count adds up the first 35 item counts,
        // so exactly one item must be gained.
        int[][] items = (int[][]) phone.get("stageItems");
        int before = count();
        phone.hold(-4);
        for (int i = 0; i < 200 && items[0] != null; i++) {
            phone.frames(1);
        }
        assertNull(items[0]);
        assertEquals(before + 1, count());
    }

    private int count() {
        int n = 0;
        for (int i = 0; i < 35; i++) {
            n += hero.itemCounts[i];
        }
        return n;
    }

    @Test
    public void arenaLocksTheCameraUntilItsGroupIsDead() throws Exception {
        walkRightTo(1000);
        // The camera target of 1000 is never reached, because screen 12 ends walkRightTo first,
        // with the camera held at x 765 or below.
        assertEquals(12, phone.num("screenId"));
        assertEquals(1, phone.num("areaIndex"));
        assertTrue(phone.num("cameraX") <= 765);
        for (int i = 0; i < 100 && phone.num("screenId") == 12; i++) {
            phone.key(-5, 3);
        }
        assertEquals(8, phone.num("screenId"));
    }

    @Test
    public void levelUpPlaysItsSequenceAndRaisesTheLevel() throws Exception {
        int level = hero.level;
        // One attack frame after reaching the threshold enters screen 22. The new threshold is 5 ×
        // (level + 1) × level, so level 2 needs 30, and HP is refilled.
        hero.experience = hero.experienceNeeded;
        phone.key(-5, 1);
        phone.until(22, 20);
        assertEquals(22, phone.num("screenId"));
        phone.until(8, 200);
        assertEquals(level + 1, hero.level);
        assertEquals(5 * (hero.level + 1) * hero.level, hero.experienceNeeded);
        assertEquals(hero.maxHitPoints, hero.hitPoints);
    }

    @Test
    public void deathUsesARevivePillOrEndsTheGame() throws Exception {
        walkRightTo(590);
        // Item 23 is the revive pill here: with 1 HP near a woken monster, the test waits until
        // the pill is used up, which must refill HP and stay on screen 8.
        hero.itemCounts[23] = 1;
        hero.hitPoints = 1;
        for (int i = 0; i < 300 && hero.itemCounts[23] == 1; i++) {
            phone.frames(1);
        }
        assertEquals(0, hero.itemCounts[23]);
        assertEquals(hero.maxHitPoints, hero.hitPoints);
        assertEquals(8, phone.num("screenId"));

        // Without a pill the next death leads to screen 10 with canContinue false, and -5 returns
        // to the main menu.
        hero.hitPoints = 1;
        phone.until(10, 400);
        assertEquals(10, phone.num("screenId"));
        assertEquals(Boolean.FALSE, phone.get("canContinue"));
        phone.key(-5, 2);
        assertEquals(2, phone.num("screenId"));
    }

    @Test
    public void reachingTheGoalClearsTheStage() throws Exception {
        // The arena group on the way is taken as beaten.
        ((Bullet[]) phone.get("monsters"))[1] = null;
        hero.posX = 2900;
        walkRightTo(3000);
        assertEquals(10, phone.num("screenId"));
        assertEquals(Boolean.TRUE, phone.get("canContinue"));
        phone.key(-5, 2);
        assertTrue(phone.num("screenId") == 17 || phone.num("screenId") == 7);
    }

    private static int colour(Image img) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
