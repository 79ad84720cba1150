/*
 * Starts one new game, then forces each stage from 1 to 16 through the loading screen by writing
 * the stage, screen and progress fields directly. It checks that loading ends in play or a dialog
 * within 60 frames, and that twenty frames later the game is still on an allowed screen.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageLoadTest {
    /** Every stage loads through the loading screen, as the map starts it, to play or its dialog. */
    @Test
    public void everyStageLoadsToPlayOrItsDialog() throws Exception {
        Phone phone = new Phone();
        phone.launch(-7);
        phone.newGame();
        for (int stage = 1; stage <= 16; stage++) {
            phone.set("stage", (byte) stage);
            phone.set("screenId", (byte) 21);
            phone.set("loadingProgress", 0);
            for (int i = 0; i < 60 && phone.num("screenId") == 21; i++) {
                phone.frames(1);
            }
            int screen = phone.num("screenId");
            assertTrue("stage " + stage + " ended on screen " + screen, screen == 8 || screen == 17);
            phone.frames(20);
            screen = phone.num("screenId");
            assertTrue("stage " + stage + " left play for screen " + screen, screen == 8 || screen == 12 || screen == 17);
        }
    }
}
