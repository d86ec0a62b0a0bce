/*
 * Checks world rules by calling GameScreen directly on the yard level: point collision, line
 * tracing, one-shot script triggers, shots, resource loading and the camera. start reuses
 * YardTest.newGame, closes the overlay and help item, then pauses the MIDlet so the frame loop
 * stays still while the tests change state themselves. resume starts the MIDlet again after the
 * class.
 */
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules of the world the tile level rests on, checked on the yard with the frame loop paused. */
public class WorldRulesTest {
    static GameScreen s;
    /**
     * Half of 65536 is the width of one collision cell, the same step that YardTest.cell uses.
     */
    static final int C = 32768;

    @BeforeClass
    public static void start() throws Exception {
        s = Emu.atMainMenu();
        YardTest.s = s;
        YardTest.newGame();
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE, 2);
        Emu.midlet.pauseApp();
        Emu.sleep(200);
    }

    @AfterClass
    public static void resume() throws Exception {
        Emu.midlet.startApp();
    }

    @Test
    public void wallsSlopesAndDisabledLayers() {
        // A point a quarter cell into column 0 at row 5 hits a wall with hitType 1. The middle of
        // cell (5, 5) and a point far outside the map are both free.
        assertTrue(s.collidesAt(C / 4, 5 * C, 1000));
        assertEquals(1, GameScreen.hitType);
        assertFalse(s.collidesAt(5 * C, 5 * C, 1000));
        assertFalse(s.collidesAt(-10 * C, -10 * C, 1000));
        // slope cell (1, 1) with walls left and above: its upper-left half is solid
        assertTrue(s.collidesAt(C + 3000, C + 3000, 1000));
        assertFalse(s.collidesAt(2 * C - 3000, 2 * C - 3000, 1000));
        // Collision mode 1 still finds the slope's solid half with a radius of 4000, and mode 0 is
        // set back afterwards.
        GameScreen.setCollisionMode(1);
        assertTrue(s.collidesAt(C + 6000, C + 6000, 4000));
        assertFalse(s.collidesAt(2 * C - 6000, 2 * C - 6000, 4000));
        GameScreen.setCollisionMode(0);
        // Setting cell-state entry 0 to 1 removes the wall found above, and the entry is set back
        // to 0 at the end.
        s.setCellState(0, (byte) 1);
        assertFalse(s.collidesAt(C / 4, 5 * C, 1000));
        s.setCellState(0, (byte) 0);
    }

    @Test
    public void traceLineStopsAtWallsOfTheMaskOnly() {
        int[] hit = new int[3];
        // Along row 5 under mask 1, a trace from column 2 to column 12 stops inside column 6.
        assertTrue(s.traceLine(new int[]{2 * C, 5 * C, 0}, new int[]{12 * C, 5 * C, 0}, hit, null, 1));
        assertTrue(hit[0] >= 6 * C && hit[0] < 7 * C);
        int[] a = {20 * C + C / 2, 5 * C + C / 2, 0}, b = {30 * C, 5 * C + C / 2, 0};
        // Between columns 20 and 30 a wall is found only with mask -1, and it reports hitType 2.
        assertFalse(s.traceLine(a, b, null, null, 1));
        assertTrue(s.traceLine(a, b, null, null, -1));
        assertEquals(2, GameScreen.hitType);
    }

    @Test
    public void aScriptEntryRunsOnlyOnce() {
        // counters[8] is reset between the two calls, and the second call leaves it at 0.
        s.counters[8] = 0;
        s.checkTriggerAt(-1, 9, 1, 0);
        assertEquals(1, s.counters[8]);
        s.counters[8] = 0;
        s.checkTriggerAt(-1, 9, 1, 0);
        assertEquals(0, s.counters[8]);
        s.clearMessages();
        // The link fires only once counters[0] has reached 60000; at 59999 no message is pending.
        s.counters[0] = 59999;
        s.flushLinks();
        assertFalse(s.messagePending);
        s.counters[0] = 60000;
        s.flushLinks();
        assertTrue(s.messagePending);
    }

    @Test
    public void shotsHitTheirTargetAndSpareOthers() {
        Actor guard = s.findActor(1), sign = s.findActor(6);
        // The sprite slots are cleared and the sign is moved four cells beside the guard;
        // recenter, refreshActors and one tick then update both.
        s.clearSpriteSlots();
        sign.setPosition(new int[]{guard.position[0] + 4 * C, guard.position[1], 0});
        s.recenter();
        s.refreshActors();
        s.tick(0);
        int angle = GameCanvas.orientation(-1, 0);
        // A shot starting eight cells right of the guard flies left with guard.index as its
        // target. Over 20 steps of 50 ms it passes the sign and takes 10 from the guard's 30.
        s.addSprite(0, new int[]{guard.position[0] + 8 * C, guard.position[1], 0}, angle, 0, 0, 0, guard.index, 0, -1, 3, 0);
        for (int i = 0; i < 20; i++) {
            s.updateSprites(50);
        }
        assertEquals(1, sign.health);
        assertEquals(30 - 10, guard.health);
        // A shot with target -1, starting one cell right of the sign, hits the sign, setting its
        // state flag 8, and leaves the guard at 20.
        s.addSprite(0, new int[]{sign.position[0] + C, sign.position[1], 0}, angle, 0, 0, 0, -1, 0, -1, 3, 0);
        for (int i = 0; i < 20; i++) {
            s.updateSprites(50);
        }
        assertTrue(sign.hasStateFlag(8));
        assertEquals(20, guard.health);
        // a shot rising at one unit a second stops at its height limit
        int[] shot = new int[18];
        shot[5] = 65536;
        shot[14] = 2;
        shot[15] = 16384;
        GameScreen.scratch[2] = 0;
        // In 500 ms at 65536 per second the shot would rise 32768, but shot[15] caps the height at
        // 16384.
        s.stepEntity(shot, 500);
        assertEquals(16384, shot[2]);
    }

    @Test
    public void loadingBanksMovesTheOverlaysProgress() {
        // An empty menu is opened so the overlay's progress can be read; loading the two queued
        // banks with the bounds 100 and 400 ends with progress 400.
        s.openMenu("", null);
        GameCanvas.unloadResource(0);
        GameCanvas.unloadResource(12);
        GameCanvas.queueResource(0);
        GameCanvas.queueResource(12);
        GameCanvas.loadPendingResources(true, 100, 400);
        assertEquals(400, s.menuProgress);
        assertTrue(GameCanvas.isResourceLoaded(12));
        s.leaveMenu();
    }

    @Test
    public void theViewSnapsToScreensUnlessItFollowsTheCursor() {
        // The cursor is put at 9 and 3 world units. The view snaps to the screen at x 240, and
        // with flag 0x200000 set it follows the cursor, 120 pixels left of the cursor's
        // projection.
        s.cursorX = 9 * 65536;
        s.cursorY = 3 * 65536;
        s.updateCamera(0, false);
        assertEquals(240, s.viewX);
        assertEquals(0, s.viewY);
        s.flags |= 0x200000;
        s.updateCamera(0, false);
        assertEquals(GameScreen.projectX(9 * 65536, 0, 0) - 120, s.viewX);
        s.flags &= ~0x200000;
        s.recenter();
    }
}
