import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 13-16 of jobs.md: special skills, the status menu, the shop and the town hot-spots. */
public class ShopTest {

    // ---- Job 13: special skills, 7 selects and 9 casts ----

    @Test
    public void skillSpendsMpSweepsTheScreenAndHurtsMonsters() throws Exception {
        Phone p = start();
        p.hold(-4);
        Bullet m = null;
        for (int i = 0; i < 300 && (m == null || m.posX - p.player().posX > 120); i++) {
            p.frames(1);
            m = firstMonster(p);
        }
        p.release(-4);
        assertNotNull("no monster came near", m);
        press(p, '7', 2);
        assertEquals(2, p.num("selectedSkill"));
        int hp = m.hitPoints;
        p.key('9', 1);
        assertEquals(29, p.num("screenId"));
        assertEquals(95, p.player().magicPoints);
        p.frames(10);
        assertEquals(0, p.pixel(120, 120)); // the scenery is blacked out behind the effect
        p.until(8, 100);
        assertEquals(8, p.num("screenId"));
        assertTrue("monster hp " + hp + " -> " + m.hitPoints, m.hitPoints < hp);
    }

    @Test
    public void skillIsRefusedInAirWithoutMpAndInQuietStages() throws Exception {
        Phone p = start();
        p.key(-1, 1); // jumping
        p.key('9', 1);
        assertEquals(8, p.num("screenId"));
        p.key(-5, 1); // air attack
        assertEquals(12, p.player().actionState);
        p.key('9', 1);
        assertEquals(8, p.num("screenId"));
        assertEquals(125, p.player().magicPoints);
        p.frames(20);
        // From story 6 the fourth skill can be picked, and it may be cast in the air.
        p.player().storyStep = 6;
        press(p, '7', 3);
        p.key(-1, 1);
        p.key('9', 1);
        assertEquals(30, p.num("screenId"));
        p.until(8, 200);
        p.key('7', 1);
        assertEquals(0, p.num("selectedSkill"));
        for (int i = 0; i < 3; i++) {
            p.key('9', 1);
            p.until(8, 100);
        }
        assertEquals(5, p.player().magicPoints);
        p.key('9', 1);
        assertEquals(8, p.num("screenId"));
        p.key('*', 1);
        p.key(-4, 1);
        p.key(-5, 1); // nor from the status menu, which closes
        assertEquals(8, p.num("screenId"));
        assertEquals(5, p.player().magicPoints);
        for (int stage : new int[] {2, 3, 4, 7, 8, 9, 15}) {
            load(p, stage);
            p.key('9', 1);
            assertEquals("stage " + stage, 8, p.num("screenId"));
            assertEquals("stage " + stage, 125, p.player().magicPoints);
        }
    }

    // ---- Job 14: the status menu ----

    @Test
    public void statusMenuRaisesStatsUsesItemsCombinesAndCasts() throws Exception {
        Phone p = start();
        GameState g = p.player();
        g.statPoints = 1;              // a point from a level-up
        g.itemCounts[10] = 1;     // items picked up or bought
        g.itemCounts[22] = 2;
        int strength = g.strength;
        int stageColour = p.pixel(45, 150);
        p.key('*', 1);
        assertEquals(14, p.num("screenId"));
        assertNotEquals(stageColour, p.pixel(45, 150));
        p.key(-5, 1);
        assertEquals(strength + 1, g.strength);
        assertEquals(0, g.statPoints);
        press(p, -4, 2);
        press(p, '8', 2);
        p.key(-5, 1); // item 10: rage +20
        assertEquals(20, g.rage);
        assertEquals(0, g.itemCounts[10]);
        p.key(-4, 1);
        pickForSlot(p, 22);
        assertEquals("no item popup over the slot", 0, p.num("itemPopupTimer"));
        p.key('6', 1);
        pickForSlot(p, 22);
        assertEquals(0, g.itemCounts[22]);
        p.key('6', 1);
        p.key(-5, 11); // combine
        int[] slots = (int[]) p.get("inventory");
        assertEquals(-1, slots[0]);
        assertEquals(-1, slots[1]);
        assertEquals(slots[2] == 21 ? 1 : 0, g.itemCounts[21]);
        p.key(-5, 1); // clears the output slot
        press(p, -3, 2);
        p.key(-5, 1); // skill 0 from the skills tab
        assertEquals(27, p.num("screenId"));
        assertEquals(95, g.magicPoints);
        p.until(8, 100);
        assertEquals(8, p.num("screenId"));
    }

    @Test
    public void statusMenuRefusals() throws Exception {
        Phone p = start();
        GameState g = p.player();
        p.key('*', 1);
        int strength = g.strength;
        p.key(-5, 1); // no points left
        assertEquals(strength, g.strength);
        g.statPoints = 1;
        g.strength = 99;
        p.key(-5, 1); // already 99
        assertEquals(99, g.strength);
        assertEquals(1, g.statPoints);
        press(p, -4, 2);
        int hp = g.hitPoints;
        p.key(-5, 1); // none of item 0
        assertEquals(0, g.itemCounts[0]);
        assertEquals(hp, g.hitPoints);
        g.itemCounts[35] = 1;
        press(p, '8', 7);
        p.key(-5, 1); // key item 35
        assertEquals(1, g.itemCounts[35]);
        assertEquals(14, p.num("screenId"));
        p.key(-4, 1);
        p.key(-5, 1);
        p.key(-5, 1); // item 0 still not owned, so it cannot fill the slot
        assertEquals(2, p.num("subState"));
        g.itemCounts[1] = 1;
        p.key('6', 1);
        p.key(-5, 1); // item 1 into slot 0
        assertEquals(0, g.itemCounts[1]);
        p.key(-5, 1); // slot 0 again gives item 1 back for a new pick
        p.key('*', 1);
        assertEquals(1, g.itemCounts[1]); // and closing then gives nothing more
        p.key('*', 1);
        p.key(-3, 1);
        p.key(-5, 1);
        p.key('6', 1);
        p.key(-5, 1);
        p.key('*', 1);
        assertEquals(8, p.num("screenId"));
        assertEquals(1, g.itemCounts[1]); // closing gives the slot's item back
        load(p, 2);
        g.itemCounts[15] = 1;
        p.key('*', 1);
        p.key(-4, 1);
        p.key(-5, 1); // skill in town: closes, nothing spent
        assertEquals(8, p.num("screenId"));
        assertEquals(125, g.magicPoints);
        p.key('*', 1);
        press(p, -4, 2);
        press(p, '8', 3);
        p.key(-5, 1); // magic item 15 in town
        assertEquals(14, p.num("screenId"));
        assertEquals(1, g.itemCounts[15]);
    }

    // ---- Job 15: the shop ----

    @Test
    public void shopPurchase() throws Exception {
        Phone p = start();
        load(p, 2);
        walkTo(p, 1019);
        p.key(-5, 1);
        assertEquals(18, p.num("screenId"));
        p.key(-5, 1); // buy
        int noMessage = p.pixel(150, 40);
        p.key(-5, 1); // item 0, price 50
        assertEquals(450, p.player().money);
        assertEquals(1, p.player().itemCounts[0]);
        assertEquals(3, p.num("shopMessage"));
        assertNotEquals(noMessage, p.pixel(150, 40));
        p.key(-5, 1);
        assertEquals(noMessage, p.pixel(150, 40));
        press(p, -7, 2); // to the choice card, then out of the shop
        assertEquals(8, p.num("screenId"));
    }

    @Test
    public void shopChecksMoneyCapStockAndSellsBack() throws Exception {
        Phone p = start();
        GameState g = p.player();
        load(p, 2);
        walkTo(p, 1019);
        press(p, -5, 2); // the shop, then buy
        press(p, -2, 4);
        press(p, -4, 3);
        p.key(-5, 1); // item 23 costs all 500
        assertEquals(0, g.money);
        assertEquals(1, g.itemCounts[23]);
        press(p, -5, 2); // dismiss, buy again
        assertEquals(2, p.num("shopMessage")); // not enough money
        p.key(-4, 1);
        assertEquals(23, p.num("pageIndex")); // the cursor waits for the message
        p.key(-5, 1);
        press(p, -4, 2);
        p.key(-5, 1);
        assertEquals(4, p.num("shopMessage")); // 25 is not for sale
        p.key(-5, 1);
        p.key(-3, 1);
        g.itemCounts[24] = 99;
        p.key(-5, 1);
        assertEquals(1, p.num("shopMessage")); // 99 already
        p.key(-5, 1);
        p.key(-7, 1); // back to the choice card
        p.key(-4, 1);
        p.key(-5, 1); // sell
        p.key(-5, 1);
        assertEquals(4, p.num("shopMessage")); // none of item 0
        p.key(-5, 1);
        press(p, -2, 4);
        press(p, -4, 3);
        p.key(-5, 1);
        assertEquals(5, p.num("shopMessage"));
        assertEquals(400, g.money); // 80% of 500
        assertEquals(0, g.itemCounts[23]);
        p.key(-5, 1);
        press(p, -4, 2);
        g.itemCounts[25] = 1;
        p.key(-5, 1);
        assertEquals(7, p.num("shopMessage")); // cannot be sold back
        assertEquals(1, g.itemCounts[25]);
    }

    // ---- Job 16: town hot-spots and the palace doors ----

    @Test
    public void talkingToTownPeopleOpensDialogs() throws Exception {
        Phone p = start();
        p.player().storyStep = 1; // stage 1 cleared
        load(p, 2);
        walkTo(p, 635);
        p.key(-5, 1);
        assertEquals(17, p.num("screenId"));
        assertEquals(4, p.num("dialogId"));
        assertEquals(2, p.player().storyStep);
        closeDialog(p);
        walkTo(p, 1098);
        p.key(-5, 1);
        assertEquals(17, p.num("screenId"));
        assertEquals(3, p.num("dialogId"));
        closeDialog(p);
        assertEquals(8, p.num("screenId"));
    }

    @Test
    public void townHotSpotsNeedTheHeroNearAndTheRightStoryStep() throws Exception {
        Phone p = start();
        p.player().storyStep = 1;
        load(p, 2);
        walkTo(p, 590);
        p.key(-5, 1); // 45 px from the villager, and no attack in town
        assertEquals(8, p.num("screenId"));
        assertEquals(0, p.player().actionState);
        walkTo(p, 635);
        p.key(-5, 1);
        closeDialog(p);
        p.key(-5, 1); // he has nothing more to say at story 2
        assertEquals(8, p.num("screenId"));
        assertEquals(2, p.player().storyStep);
    }

    // ---- helpers ----

    private static Phone start() throws Exception {
        Phone p = new Phone();
        p.launch(-7);
        p.newGame();
        return p;
    }

    /** Loads a stage as the map does (loading screen from step 0), pages through its dialog. */
    private static void load(Phone p, int stage) throws Exception {
        p.set("stage", (byte) stage);
        p.set("screenId", (byte) 21);
        p.set("loadingProgress", (byte) 0);
        p.until(8, 100);
        closeDialog(p);
        if (stage == 9) {
            p.key(-5, 1); // the hub's text band
        }
    }

    private static void closeDialog(Phone p) throws Exception {
        p.until(17, 30);
        for (int i = 0; i < 60 && p.num("screenId") == 17; i++) {
            p.key(-5, 2);
        }
    }

    /** Walks to x, jumping where a block stops the hero. */
    private static void walkTo(Phone p, int x) throws Exception {
        for (int i = 0; i < 400 && Math.abs(p.player().posX - x) > 4; i++) {
            int before = p.player().posX;
            if (p.player().actionState == 0) {
                p.hold(before < x ? -4 : -3);
            }
            p.frames(1);
            if (p.player().posX == before && p.player().actionState == 2) {
                p.key(-1, 0);
            }
        }
        p.release(-4);
        p.release(-3);
        p.frames(4);
    }

    private static void press(Phone p, int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            p.key(key, 1);
        }
    }

    private static Bullet firstMonster(Phone p) throws Exception {
        for (Bullet b : (Bullet[]) p.get("monsters")) {
            if (b != null && b.actionState != -1) {
                return b;
            }
        }
        return null;
    }

    /** On the combine tab: confirm on the slot, pick the item from the grid, confirm. */
    private static void pickForSlot(Phone p, int item) throws Exception {
        p.key(-5, 1);
        press(p, '8', item / 5);
        press(p, '6', item % 5);
        p.key(-5, 1);
    }
}
