/*
 * Drives the game through the Phone harness to check the world map, story dialogs, the underground
 * palace hub, the flight stage, the mini-game and the ending. Each test reaches its starting point
 * through helpers that start a new game and then write the story step, stage, map node or screen
 * fields directly. They then run the loading screen or a map trip instead of playing up to that
 * point. finishStage places the hero just before the current stage's goal, so any test that clears
 * a stage depends on the stageGoals table. Progress written to the record store is read back
 * through saved() to check what closing dialogs and the ending persist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 17–21 and 29 of jobs.md: the world map, story dialogs, the palace, flight, mini-game, ending. */
public class StoryTest {
    /**
     * Expected colours are the dialog card, a lit and an unlit map route, and the trace drawn
     * along a chosen route; the tests compare exact RGB values, so any palette change breaks them.
     */
    private static final int CARD = 0x38428c, LIT = 0xddffff, UNLIT = 0x77aaaa, TRACE = 0x0879fe;

    // ---- Job 17: world map ----

    @Test
    public void clearedTownOpensTheMapAndARouteIsFollowedToItsStage() throws Exception {
        Phone p = mapAfterTown(1);
        assertEquals(1, p.num("mapNode"));
        assertEquals(LIT, p.pixel(71, 231));   // route 0-1
        assertEquals(LIT, p.pixel(116, 213));  // route 1-5
        p.key(-4, 1);                          // the first press already picks route 1, back to node 0
        assertEquals(1, p.num("selectedRoute"));
        // The trace animates along the route, so up to eight frames are allowed for it to reach
        // the probed pixel before the exact check.
        for (int i = 0; i < 8 && p.pixel(71, 231) != TRACE; i++) {
            p.frames(1);
        }
        assertEquals(TRACE, p.pixel(71, 231));
        p.key(-5, 1);
        // With a route picked, confirm starts the trip in map mode 2, and the stage then loads
        // into play with the hero at x 30.
        assertEquals(2, p.num("mapMode"));
        p.until(8, 60);
        assertEquals(8, p.num("screenId"));
        assertEquals(1, p.num("stage"));
        assertEquals(30, p.player().posX);
    }

    @Test
    public void mapRoutesAreGatedByTheStory() throws Exception {
        Phone p = mapAfterTown(1);
        assertEquals(UNLIT, p.pixel(136, 231)); // route 1-3 locked before story 6
        p.key(-5, 2);                           // no route picked, no free travel yet
        assertEquals(7, p.num("screenId"));
        assertEquals(0, p.num("mapMode"));
        // Left is pressed four times, more often than there are routes open at story 1, to show
        // the selection never reaches the locked route 2.
        for (int i = 0; i < 4; i++) {
            p.key(-3, 1);
            assertTrue(p.num("selectedRoute") < 2);
        }
        p.key(-7, 1);
        assertEquals(0, p.num("mapMode"));
        // A raised story step only shows on the next drawn frame, hence the single frame before
        // the colour check.
        p.player().storyStep = 6;
        p.frames(1);
        assertEquals(LIT, p.pixel(136, 231));
        p.key(-4, 1);
        assertEquals(2, p.num("selectedRoute"));
        p.player().storyStep = 12;                   // free travel: the trip stops on the node
        p.key(-5, 10);
        assertEquals(7, p.num("screenId"));
        assertEquals(0, p.num("mapMode"));
        assertEquals(3, p.num("mapNode"));
        // From mode 0 resting on a node, confirm goes straight to the loading screen of that
        // node's stage, here node 3 giving stage 4.
        p.key(-5, 1);
        assertEquals(21, p.num("screenId"));
        assertEquals(4, p.num("stage"));
    }

    // ---- Job 18: story dialogs ----

    @Test
    public void dialogPagesAdvanceAndClosingSaves() throws Exception {
        Phone p = inStage();
        load(p, 2, 5);                          // the town at story 5 opens dialog 8
        p.frames(1);
        assertEquals(17, p.num("screenId"));
        assertEquals(8, p.num("dialogId"));
        assertEquals(CARD, p.pixel(66, 4));
        // Byte 7 of the saved record follows the story step: it holds 5 after loading and 6 only
        // once the dialog has been closed.
        assertEquals(5, saved()[7]);            // loading saved the story before the dialog
        // The first confirm turns to page 1 without closing; the second closes the dialog, and
        // only then is the advanced story written.
        p.key(-5, 1);
        assertEquals(1, p.num("subState"));
        assertEquals(17, p.num("screenId"));
        p.key(-5, 1);
        assertEquals(8, p.num("screenId"));
        assertNotEquals(CARD, p.pixel(66, 4));
        assertEquals(6, saved()[7]);
        assertEquals(2, saved()[8]);
    }

    @Test
    public void dialogPagesTurnOnlyOnConfirmAndBeatsPlayByThemselves() throws Exception {
        Phone p = inStage();
        load(p, 1, -1);                         // the new game's intro dialog 0
        assertEquals(0, p.num("dialogId"));
        // Several other keys are pressed first, and subState staying at 0 shows that none of them
        // turns a page.
        p.key(-7, 1);
        p.key(-3, 1);
        p.key('#', 1);
        assertEquals(0, p.num("subState"));
        // The two presses that follow each turn one page, taking subState from 0 to 2.
        p.key(53, 1);
        p.key(-6, 1);
        assertEquals(2, p.num("subState"));
        while (p.num("subState") < 11) {
            p.key(-5, 1);
        }
        p.key(-5, 30);                          // page 11 is a wordless beat
        assertEquals(11, p.num("subState"));
        // The beat advances by itself within forty frames, with no key pressed.
        for (int i = 0; i < 40 && p.num("subState") == 11; i++) {
            p.frames(1);
        }
        assertEquals(12, p.num("subState"));
    }

    // ---- Job 19: underground palace ----

    @Test
    public void fiveElementRouteAdvancesOnlyInOrder() throws Exception {
        Phone p = inHub();
        p.hold(-4);
        p.frames(5);
        p.release(-4);
        assertEquals(30, p.player().posX);     // the text band holds the hero
        // Confirm first dismisses the text band so that the hero can walk.
        p.key(-5, 2);
        walkTo(p, 120);
        p.key(-5, 2);                           // no door within reach
        assertEquals(9, p.num("stage"));
        // {door x, jumps, room, story after}: east, west too early (reset), then the whole route.
        int[][] doors = {{258, 1, 11, 23}, {78, 1, 10, 22}, {258, 1, 11, 23}, {170, 0, 13, 24},
            {170, 1, 14, 25}, {78, 1, 10, 26}, {170, 2, 12, 27}};
        // Along the correct order the story runs 23 to 27; the early west door sets 22, and the
        // route then has to start again from the east door at 23.
        for (int[] d : doors) {
            door(p, d[0], d[1]);
            assertEquals(d[2], p.num("stage"));
            assertEquals(d[3], p.player().storyStep);
            p.until(8, 40);
            // Room 12 ends the route and is left unfinished, while every other room is cleared and
            // must return to the hub at stage 9.
            if (d[2] != 12) {
                finishStage(p);
                p.key(-5, 2);                   // rooms lead straight back to the hub
                assertEquals(8, p.num("screenId"));
                assertEquals(9, p.num("stage"));
            }
        }
    }

    // ---- Job 20: flight stage ----

    @Test
    public void flightStageScrollsByItselfToItsGoal() throws Exception {
        // Story 12 allows free travel, so confirming on node 6 loads its stage directly.
        Phone p = fromNode(6, 12);
        assertEquals(15, p.num("stage"));
        int x = p.num("cameraX");
        p.frames(10);
        // With no key held, the camera moves at least 100 pixels in 10 frames, an average of ten a
        // frame.
        assertTrue(p.num("cameraX") >= x + 100);
        assertEquals(230, p.player().posY);    // no ground: the hero keeps his height
        p.hold(-1);
        p.frames(5);
        p.release(-1);
        assertTrue(p.player().posY < 200);
        // The flight reaches its goal within 400 frames without input, and confirm on the result
        // screen returns to the map on the same node.
        p.until(10, 400);
        assertEquals(10, p.num("screenId"));
        p.key(-5, 1);
        assertEquals(7, p.num("screenId"));
        assertEquals(6, p.num("mapNode"));
    }

    @Test
    public void flightKeepsTheHeroInItsBandWithoutJumpsOrSkills() throws Exception {
        Phone p = fromNode(6, 12);
        p.hold(-1);
        p.frames(30);
        p.release(-1);
        // Holding up for 30 frames pins the hero at the top of the band, 65, and holding down for
        // 40 frames pins him at the bottom, 296.
        assertEquals(65, p.player().posY);
        p.hold(-2);
        p.frames(40);
        p.release(-2);
        assertEquals(296, p.player().posY);
        p.key(-1, 1);
        assertTrue(p.player().actionState != 3 && p.player().actionState != 4); // up steers, it does not jump
        // Magic points are set explicitly so that a refused cast shows as an unchanged value.
        p.player().magicPoints = 50;
        p.key('9', 1);
        assertEquals(8, p.num("screenId"));
        assertEquals(50, p.player().magicPoints);
    }

    // ---- Job 21: mini-game ----

    @Test
    public void miniGameIsWonByPressingUpAndLostByLeavingIt() throws Exception {
        Phone p = fromNode(7, 12);
        assertEquals(7, p.num("stage"));
        // The loop runs until play ends, at most 500 ticks, checking on every tick that the gauge
        // stays at its full level of 8.
        for (int i = 0; i < 500 && p.num("screenId") == 8; i++) {
            p.key(-1, 2);                       // up every other tick holds the gauge full
            assertEquals(8, p.num("bonusLevel"));
        }
        assertEquals(0, p.player().actionState);     // up is the game's key, not a jump
        assertEquals(10, p.num("screenId"));
        // A win leaves the timer at or below zero with continuing allowed; the loss below leaves
        // the timer above zero and canContinue false.
        assertTrue(p.num("bonusTimer") <= 0);
        assertTrue((Boolean) p.get("canContinue"));
        p.key(-5, 1);
        assertEquals(7, p.num("screenId"));
        assertEquals(7, p.num("mapNode"));

        p = fromNode(7, 12);
        p.player().itemCounts[23] = 0;
        int level = 8;
        // Without input the gauge may only fall, and play must end when it reaches 0, within 100
        // frames.
        for (int i = 0; i < 100 && p.num("screenId") == 8; i++) {
            p.frames(1);
            assertTrue(p.num("bonusLevel") <= level);
            level = p.num("bonusLevel");
        }
        assertEquals(0, level);
        assertEquals(10, p.num("screenId"));
        assertTrue(p.num("bonusTimer") > 0);
        assertFalse("game over", (Boolean) p.get("canContinue"));
    }

    @Test
    public void miniGameIgnoresWalkingAndAttackKeys() throws Exception {
        Phone p = fromNode(7, 12);
        p.frames(1);
        int x = p.player().posX;
        p.hold(-4);
        p.frames(5);
        p.release(-4);
        p.key(-5, 1);
        assertEquals(x, p.player().posX);
        assertEquals(0, p.player().actionState);
    }

    // ---- Job 29: ending ----

    @Test
    public void lastRoomClearedLeadsThroughTheRescueToTheEndingAndAFreshMenu() throws Exception {
        Phone p = inStage();
        // Story 27 is the step the palace route reaches after its last room, and it is set here
        // directly.
        load(p, 12, 27);
        p.frames(20);                           // the room's opening wipe
        finishStage(p);
        p.key(-5, 1);
        assertEquals(21, p.num("dialogId"));
        p.key(-5, 1);
        assertEquals(-1, p.num("subState"));    // the lead-in ignores confirm
        // Twenty frames let the lead-in finish before confirms start turning the pages of dialog
        // 21.
        p.frames(20);
        while (p.num("dialogId") == 21) {
            p.key(-5, 1);
        }
        assertEquals(22, p.num("dialogId"));
        assertEquals(0, p.pixel(230, 10));      // dialog 22 opens with the circle wipe
        // Sixteen frames complete the wipe, after which the card colour shows at the same pixel.
        p.frames(16);
        assertEquals(CARD, p.pixel(230, 10));
        while (p.num("screenId") == 17) {
            p.key(-5, 1);
        }
        assertEquals(11, p.num("screenId"));
        // Byte 8 of the save reads 16 once the ending screen is reached.
        assertEquals(16, saved()[8]);
        // The ending returns to screen 2 within 80 frames, with no stage loaded and the menu
        // cursor at subState 0.
        p.until(2, 80);
        assertEquals(-1, p.num("stage"));
        assertEquals(0, p.num("subState"));
        p.key(-2, 1);
        assertEquals(2, p.num("subState"));     // no Continue entry
        p.key(-1, 1);
        p.key(-5, 2);
        assertEquals(19, p.num("screenId"));    // no overwrite prompt
    }

    @Test
    public void endingTextEndsEarlyOnAKeyOnlyAfterSixtyFrames() throws Exception {
        Phone p = inStage();
        load(p, 12, 27);
        finishStage(p);
        p.key(-5, 22);
        while (p.num("screenId") == 17) {
            p.key(-5, 1);
        }
        // Confirms pressed early in the ending text are ignored, so the screen stays at 11.
        p.key(-5, 30);
        assertEquals(11, p.num("screenId"));
        // Once animFrame passes 61, a single confirm leaves the ending for screen 2.
        while (p.num("animFrame") <= 61) {
            p.frames(1);
        }
        p.key(-5, 1);
        assertEquals(2, p.num("screenId"));
    }

    // ---- helpers ----

    private static Phone inStage() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        p.newGame();
        return p;
    }

    /** The story step and stage arranged, then the loading screen run as the game runs it. */
    private static void load(Phone p, int stage, int story) throws Exception {
        // The fields are written and loadingProgress is reset before the screen switches to 21, so
        // the loading screen starts from its first step.
        p.player().storyStep = (byte) story;
        p.set("stage", (byte) stage);
        p.set("loadingProgress", 0);
        p.set("screenId", (byte) 21);
        // One frame always runs, then up to 40 more while the loading screen is still up; callers
        // check the resulting screen themselves.
        p.frames(1);
        for (int i = 0; i < 40 && p.num("screenId") == 21; i++) {
            p.frames(1);
        }
    }

    /** Free travel from the given map node into its stage. */
    private static Phone fromNode(int node, int story) throws Exception {
        Phone p = inStage();
        // mapMode 0 with screenId 7 puts the map at rest on the node; at story 12 or later,
        // confirm loads that node's stage, and until waits for play.
        p.player().storyStep = (byte) story;
        p.set("mapNode", (byte) node);
        p.set("mapMode", (byte) 0);
        p.set("screenId", (byte) 7);
        p.key(-5, 1);
        p.until(8, 40);
        return p;
    }

    /**
     * Clearing the town at the given story and confirming on the result screen opens the map, and
     * the assert stops the caller early if it does not.
     */
    private static Phone mapAfterTown(int story) throws Exception {
        Phone p = inStage();
        load(p, 2, story);
        finishStage(p);
        p.key(-5, 1);
        assertEquals(7, p.num("screenId"));
        return p;
    }

    /** Puts the hero just short of the stage's goal and walks him there. */
    private static void finishStage(Phone p) throws Exception {
        // Column 0 of the stageGoals row for stage minus one is taken as the goal x; starting 60
        // pixels short lets walking right reach it within 60 frames.
        p.player().posX = ((int[][]) p.get("stageGoals"))[p.num("stage") - 1][0] - 60;
        p.hold(-4);
        for (int i = 0; i < 60 && p.num("screenId") == 8; i++) {
            p.frames(1);
        }
        p.release(-4);
        p.frames(1);
        // 10 is the result screen that a cleared stage leads to, and every caller goes on from it
        // with a confirm.
        assertEquals(10, p.num("screenId"));
    }

    private static Phone inHub() throws Exception {
        // Node 10 at story 21 opens the hub with dialog 19, whose pages are turned until the
        // dialog closes.
        Phone p = fromNode(10, 21);             // the hub opens with dialog 19
        assertEquals(19, p.num("dialogId"));
        while (p.num("screenId") == 17) {
            p.key(-5, 1);
        }
        assertEquals(9, p.num("stage"));
        return p;
    }

    private static void door(Phone p, int x, int jumps) throws Exception {
        walkTo(p, x);
        for (int i = 0; i < jumps; i++) {
            // Each jump runs 16 frames so that the hero lands before the next jump or the confirm.
            p.key(-1, 16);
        }
        p.key(-5, 1);
    }

    private static void walkTo(Phone p, int x) throws Exception {
        // The direction is chosen once from the start position; the walk stops within 8 pixels of
        // the target or after 60 frames and never jumps.
        int key = p.player().posX < x ? -4 : -3;
        p.hold(key);
        for (int i = 0; i < 60 && Math.abs(p.player().posX - x) > 8; i++) {
            p.frames(1);
        }
        p.release(key);
        p.frames(3);
    }

    private static byte[] saved() throws Exception {
        // The store is opened without being created, so this throws if nothing has been saved yet;
        // record 1 holds the saved progress bytes.
        RecordStore r = RecordStore.openRecordStore("Sunugung_m5", false);
        byte[] b = r.getRecord(1);
        r.closeRecordStore();
        return b;
    }
}
