import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start-up, main menu, settings, help, about, "more games" and exit (jobs.md §2, jobs 1–2, 5–9). */
public class MenuTest {
    /** The looping title music: the player inside soundPlayer, null until loaded. */
    private static Player music(Phone p) throws Exception {
        Field f = MusicPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(p.get("soundPlayer"));
    }

    /** The colour of a placeholder image (each is one plain colour). */
    private static int rgb(Object image) {
        int[] px = new int[1];
        ((Image) image).getRGB(px, 0, 1, 0, 0, 1, 1);
        return px[0] & 0xffffff;
    }

    /** Moves the main-menu cursor and lets the 7-frame switch animation finish. */
    private static void move(Phone p, int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            p.key(key, 8);
        }
    }

    /** Waits for the game's own loop to end, then checks the MIDlet is gone. */
    private static void assertEnded(Phone p) throws Exception {
        ((Thread) p.get("thread")).join(3000);
        assertFalse(((Thread) p.get("thread")).isAlive());
        assertNotSame(p.game, MIDletBridge.getCurrentMIDlet());
    }

    // Job 1 with sound on, and issue 4: the countdown, title and menu have their art and music.
    @Test
    public void soundOnPlaysJingleThenTitleMusicAndMenuArt() throws Exception {
        Phone p = new Phone();
        p.frames(1);
        Image[] menu = (Image[]) p.get("dialogImages");
        assertEquals(rgb(menu[5]), p.pixel(120, 130));
        assertEquals(rgb(((Image[]) p.get("soundPromptImages"))[0]), p.pixel(120, 318));
        p.key(-6, 1);
        assertEquals(98, p.num("screenId"));
        assertEquals(1, p.num("soundMode"));
        Player jingle = (Player) p.get("musicPlayer");
        assertNotNull(jingle);
        assertNotNull(p.get("logoImages"));
        assertNotNull(p.get("logoCycleImages"));
        assertEquals(rgb(p.get("logoBackground")), p.pixel(120, 100));
        p.frames(20);
        assertEquals(Player.STARTED, jingle.getState());
        p.until(1, 100);
        assertEquals(1, p.num("screenId"));
        assertEquals(Player.STARTED, music(p).getState());
        p.frames(35);
        assertEquals(rgb(menu[0]), p.pixel(5, 5));
        for (int i = 0; i <= 11; i++) {
            assertNotNull("menu image " + i, menu[i]);
        }
        p.key(-5, 3);
        assertEquals(2, p.num("screenId"));
        assertEquals(0, p.num("subState"));
        assertEquals(rgb(menu[0]), p.pixel(5, 5));
        assertEquals(Player.STARTED, music(p).getState());
    }

    // Job 1 checks: sound off makes no player; only the soft keys answer the prompt, only -5 the title.
    @Test
    public void soundOffMakesNoMusicAndOnlyItsKeysAct() throws Exception {
        Phone p = new Phone();
        p.frames(1);
        p.key(-5, 1);
        p.key('5', 1);
        assertEquals(0, p.num("screenId"));
        p.key(-7, 1);
        assertNull(p.get("musicPlayer"));
        p.until(1, 100);
        assertEquals(1, p.num("screenId"));
        assertNull(music(p));
        p.key(-6, 1);
        p.key(-7, 1);
        assertEquals(1, p.num("screenId"));
        p.key(-5, 3);
        assertEquals(2, p.num("screenId"));
        assertNull(music(p));
    }

    // Job 2: down/up wrap over the 7 entries, skipping Continue (1) while there is no save.
    @Test
    public void menuCursorWrapsAndSkipsContinueWithoutASave() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        p.key(-2, 1);
        assertEquals(2, p.num("subState"));
        assertEquals(0, p.num("buyResult"));
        p.frames(7);
        assertEquals(2, p.num("buyResult"));
        move(p, -2, 4);
        assertEquals(6, p.num("subState"));
        move(p, 56, 1);
        assertEquals(0, p.num("subState"));
        move(p, -1, 1);
        assertEquals(6, p.num("subState"));
        move(p, 50, 5);
        assertEquals(0, p.num("subState"));
        assertEquals(0, p.num("buyResult"));
    }

    // Job 2 check: with a save the cursor starts on Continue and stops on it.
    @Test
    public void withASaveTheMenuStartsOnContinue() throws Exception {
        Phone p = new Phone();
        p.frames(1);
        p.key(-7, 1);
        p.until(1, 100);
        p.set("stage", (byte) 1);
        p.key(-5, 3);
        assertEquals(1, p.num("subState"));
        move(p, -1, 1);
        assertEquals(0, p.num("subState"));
        move(p, -2, 1);
        assertEquals(1, p.num("subState"));
    }

    // Job 5: row 0 switches the music off and on, row 1 cycles the speed (frame delay) 0..2.
    @Test
    public void settingsToggleMusicAndCycleSpeed() throws Exception {
        Phone p = new Phone();
        p.launch(-6);
        move(p, -2, 2);
        p.key(-5, 2);
        assertEquals(4, p.num("screenId"));
        assertEquals(rgb(((Image[]) p.get("popupImages"))[8]), p.pixel(120, 117));
        p.key(-4, 1);
        assertEquals(0, p.num("soundMode"));
        assertNull(music(p));
        p.key(-3, 1);
        assertEquals(1, p.num("soundMode"));
        assertEquals(Player.STARTED, music(p).getState());
        p.key(-2, 1);
        assertEquals(1, p.num("pageIndex"));
        assertEquals(1, p.num("gameSpeed"));
        p.key(-4, 1);
        assertEquals(2, p.num("gameSpeed"));
        p.key(54, 1);
        assertEquals(0, p.num("gameSpeed"));
        p.key(-3, 1);
        assertEquals(2, p.num("gameSpeed"));
        p.key(-1, 1);
        p.key(-4, 1);
        assertEquals(0, p.num("soundMode"));
        assertEquals(2, p.num("gameSpeed"));
        p.key(-7, 2);
        assertEquals(2, p.num("screenId"));
    }

    // Job 6: help pages 1..8, clamped at both ends; -5 goes back to the menu.
    @Test
    public void helpPagesClampAndGoBack() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        move(p, -2, 3);
        p.key(-5, 1);
        assertEquals(3, p.num("screenId"));
        assertEquals(0, p.num("pageIndex"));
        assertEquals(rgb(((Image[]) p.get("popupImages"))[0]), p.pixel(5, 5));
        p.key(-3, 1);
        p.key(-1, 1);
        assertEquals(0, p.num("pageIndex"));
        for (int i = 0; i < 9; i++) {
            p.key(i % 2 == 0 ? -4 : -2, 1);
        }
        assertEquals(7, p.num("pageIndex"));
        p.key(52, 1);
        assertEquals(6, p.num("pageIndex"));
        p.key(-5, 2);
        assertEquals(2, p.num("screenId"));
        assertEquals(0, p.num("pageIndex"));
        assertEquals(rgb(((Image[]) p.get("dialogImages"))[0]), p.pixel(5, 5));
    }

    // Job 7: the 4 about pages wrap both ways; -7 goes back to the menu on page 1 next time.
    @Test
    public void aboutPagesWrapAndGoBack() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        move(p, -2, 4);
        p.key(-5, 1);
        assertEquals(5, p.num("screenId"));
        assertEquals(rgb(((Image[]) p.get("popupImages"))[0]), p.pixel(5, 5));
        p.key(-3, 1);
        assertEquals(3, p.num("creditsPage"));
        p.key(-4, 1);
        assertEquals(0, p.num("creditsPage"));
        p.key(-2, 1);
        p.key(56, 1);
        assertEquals(2, p.num("creditsPage"));
        p.key(-1, 1);
        assertEquals(1, p.num("creditsPage"));
        p.key(-7, 2);
        assertEquals(2, p.num("screenId"));
        assertEquals(0, p.num("creditsPage"));
    }

    // Job 8: "more games" makes the game's loop ask for the link, then the MIDlet ends unsaved.
    @Test
    public void moreGamesOpensTheLinkAndEnds() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        move(p, -2, 1);
        assertEquals(2, p.num("subState"));
        p.key(-5, 0);
        assertEnded(p);
        assertTrue((Boolean) p.get("linkOpened"));
        assertFalse((Boolean) p.get("exitRequested"));
        assertEquals(0, p.num("saveFlag"));
    }

    // Job 9: -7 on the confirmation goes back to the menu; -6 saves and ends the MIDlet.
    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        move(p, -1, 1);
        p.key(-5, 1);
        assertEquals(6, p.num("screenId"));
        assertEquals(0, p.pixel(120, 100));
        assertEquals(rgb(((Image[]) p.get("softKeyImages"))[1]), p.pixel(5, 310));
        p.key(-7, 3);
        assertEquals(2, p.num("screenId"));
        assertEquals(6, p.num("subState"));
        assertEquals(0, p.num("saveFlag"));
        p.key(-5, 1);
        p.key(-6, 0);
        assertEquals(1, p.num("saveFlag"));
        assertEnded(p);
    }
}
