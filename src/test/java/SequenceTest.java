/*
 * Plays state 42, the action sequence, through the emulator in name order on one shared
 * GameScreen. Stage 1 from the stage list runs its actions in turn, and stage 2 is then played
 * twice. Progress is followed through currentAction, which waitAction polls, while the tests press
 * or hold keys and read actor positions, counters and the painters' pixel arrays. Each run ends in
 * the summary state 18, and FIRE leads back to the list before enter starts the next run.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The action sequence (state 42): the star run from the stage list to its end, then the night run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SequenceTest {
    static GameScreen s;

    @BeforeClass
    public static void start() {
        s = Emu.atMainMenu();
        // Four unlocked stages give the list entries 0 to 3, so enter can pick index 1 or 2.
        s.unlockedStages = 4;
        Emu.choose(29);
        Emu.choose(35);
        Emu.waitState(22);
    }

    /** From the open stage list: the stage, the easy difficulty and the loading overlay. */
    static void enter(int stage) {
        // Three UP presses bring the cursor to the top from any of the four entries, so pressing
        // DOWN stage times lands on that index.
        Emu.press(Emu.UP, 3);
        Emu.press(Emu.DOWN, stage);
        Emu.press(Emu.FIRE);
        Emu.waitState(17);
        // Item 75 picks the difficulty and state 42 begins; FIRE closes the loading overlay only
        // once its progress has reached 1000.
        Emu.choose(75);
        Emu.waitState(42);
        Emu.waitFor(() -> s.menuDepth > 0 && s.menuProgress >= 1000, 5000);
        Emu.press(Emu.FIRE);
    }

    static void waitAction(int index, long ms) {
        // It is enough for currentAction to reach or pass index, so a sequence already past it
        // does not block the test.
        Emu.waitFor(() -> s.currentAction >= index, ms);
    }

    /** Centre pixels of the items on screen that show their frame's colour. */
    static int shown(int[][] items, int colour) {
        // Counts the items whose centre falls inside x 1–239 and y 1–299 and whose pixel there, in
        // the 240-wide screen buffer, holds the given colour.
        int n = 0;
        for (int[] item : items) {
            int x = GameScreen.entityScreenX(item), y = GameScreen.entityScreenY(item);
            n += x > 0 && x < 240 && y > 0 && y < 300 && colour == s.screenPainter.pixels[240 * y + x] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void t1_aStageOfTheListStartsTheSequenceAfterTheLoadingOverlay() {
        enter(1);
        assertEquals(0, s.menuDepth);
        assertEquals(11, s.actionTypes.length);
        assertEquals(1, s.currentAction);
        assertSame(s.spriteType(20), s.player.definition);
        // The player starts at (120, 240) relative to the view, within one pixel.
        assertEquals(120, GameScreen.entityScreenX(s.player.position) - s.viewX, 1);
        assertEquals(240, GameScreen.entityScreenY(s.player.position) - s.viewY, 1);
    }

    @Test
    public void t2_theStarFieldIsDrawnAndItsFloatersMove() {
        // Waits first for the first floater to move, then for at least one floater to show its
        // colour on screen.
        int y = s.floaters[0][1];
        Emu.waitFor(() -> s.floaters[0][1] != y, 2000);
        Emu.waitFor(() -> shown(s.floaters, 0xE0E0FF) > 0, 2000);
        // the last star of the list is drawn last, in the seventh colour, on black
        assertEquals(13155327, s.bufferPainter.pixels[240 * s.starY[399] + s.starX[399]]);
        int black = 0;
        for (int v : s.bufferPainter.pixels) {
            black += 0 == v ? 1 : 0;
        }
        // Nearly the whole buffer must stay black, with more than 76000 zero pixels.
        assertTrue(black > 76000);
        Painter p = new Painter(240, 320);
        // Drawn at y -10, the frame still colours row 0 at x 120, so the part inside the screen
        // shows.
        GameCanvas.drawFrame(p, 1083, 120, -10);
        assertEquals(0xE0E0FF, p.pixels[0 * 240 + 120]);
    }

    @Test
    public void t3_fallingRocksHitThePlayerOrAreShot() {
        // Waits for a rock to hurt the player, then holds FIRE until some rock with no health left
        // lies more than 65536 sideways from the player.
        Emu.waitFor(() -> s.player.health < 100, 5000);
        Emu.display().keyPressed(Emu.FIRE);
        Emu.waitFor(() -> {
            for (int i = 0; i < s.fallingActors.size(); i++) {
                Actor rock = (Actor) s.fallingActors.elementAt(i);
                if (rock.health <= 0 && Math.abs(rock.position[0] - s.player.position[0]) > 65536) {
                    return true;
                }
            }
            return false;
        }, 5000);
        Emu.display().keyReleased(Emu.FIRE);
        waitAction(4, 8000);
    }

    @Test
    public void t4_theCheckpointMessageAndTheTextItemShow() {
        // The checkpoint has left a message pending and set counters[8] to 2.
        assertTrue(s.messagePending);
        assertEquals(2, s.counters[8]);
        // the hint finished at once; the first move waits while it is open
        assertEquals(4, s.currentAction);
        assertTrue(s.isBusy());
        Emu.press(Emu.FIRE);
        assertFalse(s.isBusy());
    }

    @Test
    public void t5_movesWalkThePlayerThere() {
        waitAction(5, 3000);
        // The first move brings the player to x 180 on screen and the second back to 120, each
        // within two pixels.
        assertEquals(180, GameScreen.entityScreenX(s.player.position) - s.viewX, 2);
        waitAction(6, 3000);
        assertEquals(120, GameScreen.entityScreenX(s.player.position) - s.viewX, 2);
    }

    @Test
    public void t6_theChaseClosesInAndAHeldFireBurstLeavesItBehind() {
        // The chaser closes in as its position[1] falls. FIRE is held until charge reaches 65536,
        // the chaser must then move back, and the sequence has to reach action 7 without a catch.
        int y = s.chaser.position[1];
        Emu.waitFor(() -> s.chaser.position[1] < y, 2000);
        Emu.display().keyPressed(Emu.FIRE);
        Emu.waitFor(() -> 65536 == s.charge, 4000);
        Emu.display().keyReleased(Emu.FIRE);
        int closest = s.chaser.position[1];
        Emu.waitFor(() -> s.chaser.position[1] > closest, 2000);
        waitAction(7, 10000);
        assertFalse(s.caught);
    }

    @Test
    public void t7_theBoardCursorMovesAndFireCatchesARestingPart() {
        // Two LEFT presses and one UP press stop at column 0 and row 0, the edges of the board.
        Emu.press(Emu.LEFT, 2);
        assertEquals(0, s.cursorColumn);
        Emu.press(Emu.UP);
        assertEquals(0, s.cursorRow);
        // the first part rests in the top left cell
        Emu.waitFor(() -> s.isCursorOnPart(), 3000);
        Emu.press(Emu.FIRE);
        // A caught part counts in counters[5] and empties its cell in slotGrid.
        Emu.waitFor(() -> 1 == s.counters[5], 2000);
        assertEquals(null, s.slotGrid[0][0]);
        // the others leave when their time is over; the last one gone ends the board
        waitAction(8, 12000);
        assertEquals(4, s.counters[6]);
        assertEquals(1, s.counters[5]);
    }

    @Test
    public void t8_theTimedPartsRunOutTheirTimeAndEndWhenAllRest() {
        // Both boss parts must clear their action flags, and the wave timer must then run down to
        // 0, before action 9 begins.
        Emu.waitFor(() -> 0 == s.bossParts[0].actionFlags && 0 == s.bossParts[1].actionFlags, 2000);
        Emu.waitFor(() -> 0 == s.waveTimeLeft, 6000);
        waitAction(9, 3000);
    }

    @Test
    public void t9_theSubLevelRunsItsScriptAndTheSoftKeySkipsToTheSummary() {
        // In the sub-level the player uses sprite type 0. Once the countdown runs and the left
        // soft key carries label 4, SOFT_LEFT goes to the summary with argument 1.
        assertSame(s.spriteType(0), s.player.definition);
        Emu.waitFor(() -> s.isCountdownActive() && 4 == s.softKeyLabels[1], 2000);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitState(18);
        assertEquals(1, s.stateArgs[0]);
    }

    @Test
    public void u1_theNightRunDrawsTheAlternativeBackgroundMoving() {
        Emu.press(Emu.FIRE);
        Emu.waitState(22);
        enter(2);
        // Stage 2 uses the other background, and once bufferedX is no longer Integer.MAX_VALUE
        // every buffer pixel is 0.
        assertTrue(s.altBackground);
        Emu.waitFor(() -> s.bufferedX != Integer.MAX_VALUE, 2000);
        // the star run's stars are not left under the other background
        for (int v : s.bufferPainter.pixels) {
            assertEquals(0, v);
        }
        int y = s.slowFloaters[0][1];
        Emu.waitFor(() -> s.slowFloaters[0][1] != y, 2000);
        // Slow and fast floaters have different colours, and either kind showing on screen is
        // enough.
        Emu.waitFor(() -> shown(s.slowFloaters, 0xC03030) + shown(s.fastFloaters, 0x30A030) > 0, 3000);
    }

    @Test
    public void u2_theChaserReachingThePlayerFillsTheScreenAndTheSequenceMovesOn() {
        // Here the chaser is left to catch the player. The fill grows to all 320 rows while
        // currentAction stays at 2, and only then does the sequence reach action 3.
        waitAction(2, 8000);
        Emu.waitFor(() -> s.caught, 8000);
        Emu.waitFor(() -> 320 == s.fillHeight, 6000);
        assertEquals(2, s.currentAction);
        waitAction(3, 3000);
        Emu.waitState(18);
        assertEquals(1, s.stateArgs[0]);
    }

    @Test
    public void u3_losingAllHealthEndsTheStageLost() {
        Emu.press(Emu.FIRE);
        Emu.waitState(22);
        enter(2);
        // The stage runs on from 13 health until it ends in state 18 with argument 0.
        s.player.health = 13;
        Emu.waitState(18);
        assertEquals(0, s.stateArgs[0]);
    }

}
