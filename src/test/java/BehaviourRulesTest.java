/*
 * Checks three engine rules directly, without the emulator: a swinging rope actor, a walk to the
 * point already reached, and frame drawing clipped to a painter. The class setup runs once,
 * loading the fonts and giving the static SpriteType tables 34 entries before any Actor is built.
 * The frame test queues and loads bank 20 itself, then unloads it at the end.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules the lab's behaviours rest on: the rope's swing, paths of no length, clipped frames. */
public class BehaviourRulesTest {
    @BeforeClass
    public static void stateTables() throws Exception {
        BitmapFont.loadAll(GameCanvas.openFile("/Fonts.bin"), 3);
        // Both tables are static, so they must be set before the first Actor is constructed in any
        // test.
        SpriteType.loopModes = new byte[34];
        SpriteType.stateFlags = new int[34];
    }

    @Test
    public void aHeldRopeOffersToLetGoOnlyWhileItSwingsBackFromItsFarEnd() {
        SpriteType type = new SpriteType();
        type.abilities = 1 << 5;
        type.lineInfo = new int[] {2 << 16, 3 << 16, 0, -1};
        Actor rope = new Actor(type, 0);
        // Two path points, the second 4.0 along x in 16.16 fixed point (4 << 16 = 262144);
        // recomputePathLength must run after the path is assigned, because phaseTime below is
        // taken from it.
        rope.path = new int[][] {{0, 0, 0, 1, 0}, {4 << 16, 0, 0, 1, 0}};
        rope.recomputePathLength();
        rope.target = new Actor(type, 1);
        rope.phaseTime = rope.pathLength;
        rope.phaseCounter = rope.phaseTime;
        int offered = 0;
        boolean back = false;
        for (int t = 0; t < 50; t++) {
            int before = rope.pathProgress;
            rope.updatePendulum(40);
            // Once the previous step reported swinging back, this step's progress must be lower
            // than before it.
            assertTrue(!back || rope.pathProgress < before);
            back = rope.isSwingingBack();
            if (back) {
                offered++;
                // Letting go is offered only while the rope is past a quarter of its length.
                assertTrue(rope.pathProgress > rope.pathLength / 4);
            }
        }
        // Over 50 steps of 40, some steps but fewer than half must report the back swing.
        assertTrue(offered > 0 && offered < 25);
    }

    @Test
    public void aPathOfNoLengthIsAtItsEndAtOnce() {
        SpriteType type = new SpriteType();
        type.speed = 1 << 16;
        Actor walker = new Actor(type, 0);
        walker.setPosition(3 << 16, 2 << 16, 0);
        // The target is the point already stood on (3 << 16 = 196608, 2 << 16), so followPath must
        // report arrival on its first call and leave x unchanged.
        walker.walkTo(3 << 16, 2 << 16);
        assertTrue(walker.followPath(40));
        assertEquals(3 << 16, walker.position[0]);
    }

    @Test
    public void aFrameWhollyOutsideTheClipDrawsNothing() {
        GameCanvas.queueResource(20);
        GameCanvas.loadPendingResources(false, 0, 0);
        Painter p = new Painter(240, 320);
        // Here x = -100 lies left of the 240-pixel width; the next call's y = 400 lies below its
        // 320 rows; neither may touch any pixel.
        GameCanvas.drawFrame(p, 300, -100, 40);
        GameCanvas.drawFrame(p, 300, 120, 400);
        for (int pixel : p.pixels) {
            assertEquals(0, pixel);
        }
        // At (8, 40) the frame overlaps, so pixel 40 * 240 + 8 = 9608 must change.
        GameCanvas.drawFrame(p, 300, 8, 40);
        assertTrue(0 != p.pixels[40 * 240 + 8]);
        GameCanvas.unloadResource(20);
    }
}
