/*
 * Plays the yard level of stage 0 through the emulator in name order on one shared GameScreen.
 * newGame starts the level, and tests then move the player by held keys or move it directly with
 * place. They wait on position, health, counters and softKeyLabels. WorldRulesTest sets s and
 * calls newGame from here, so both depend on the same menu path.
 */
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The tile level of stage 0, played from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class YardTest {
    static GameScreen s;

    @BeforeClass
    public static void start() {
        s = Emu.atMainMenu();
    }

    /** World coordinate (16.16) of the centre of a collision cell. */
    static int cell(double c) {
        // Cells are half a world unit wide, and the centre is half a cell in: cell(2) = 2.5 × 0.5
        // × 65536 = 81920.
        return (int) ((c + 0.5) * 0.5 * 65536);
    }

    static void place(double col, double row) {
        s.player.setPosition(new int[]{cell(col), cell(row), 0});
    }

    /**
     * Movement lasts as long as the key is held between keyPressed and keyReleased, and the method
     * then waits a further 80 ms.
     */
    static void hold(int key, long ms) {
        Emu.display().keyPressed(key);
        Emu.sleep(ms);
        Emu.display().keyReleased(key);
        Emu.sleep(80);
    }

    /** New game at normal difficulty: the loading overlay, then the level and its first help item. */
    static void newGame() {
        Emu.choose(29);
        Emu.choose(31);
        // With a saved stage, item 31 first asks in state 19 and FIRE answers it; item 76 then
        // starts the stage.
        if (19 == GameScreen.currentState) {
            Emu.press(Emu.FIRE);
            Emu.waitState(17);
        }
        Emu.choose(76);
        Emu.waitState(41);
    }

    @Test
    public void t1_startingShowsTheLoadingOverlayThenTheLevel() {
        newGame();
        assertTrue(s.menuDepth > 0);
        assertEquals(1000, s.menuProgress);
        assertEquals("Training yard", s.stageTitles[s.stateArgs[0]]);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> 0 == s.menuDepth, 2000);
        // FIRE closes the overlay and leaves item 0 open. Two more FIRE presses close it, leaving
        // no item (-1), soft keys {-1, 12} and player mode 2.
        assertEquals(0, s.currentCommandId());
        Emu.press(Emu.FIRE, 2);
        assertEquals(-1, s.currentCommandId());
        assertArrayEquals(new int[]{-1, 12}, s.softKeyLabels);
        assertEquals(2, s.player.mode);
    }

    @Test
    public void t1b_anItemThatFailsToOpenLeavesNoItemOpen() throws Exception {
        // itemStarts is private, so reflection swaps in a five-entry table for one runCommand call
        // and then puts the real table back.
        Field starts = GameScreen.class.getDeclaredField("itemStarts");
        starts.setAccessible(true);
        byte[] lines = (byte[]) starts.get(s);
        Object[] item = {new Integer(2), new Integer(0)};
        // runCommand is called directly while the MIDlet is paused. With the swapped table the
        // item does not open, leaving id -1 and the usual soft keys, and with the real table item
        // 0 opens again.
        Emu.midlet.pauseApp();
        starts.set(s, new byte[]{0, 2, 3, 3, 6});
        s.runCommand(0, item);
        starts.set(s, lines);
        assertEquals(-1, s.currentCommandId());
        assertArrayEquals(new int[]{-1, 12}, s.softKeyLabels);
        s.runCommand(0, item);
        assertEquals(0, s.currentCommandId());
        Emu.midlet.startApp();
        // After the resume, FIRE is pressed until item 0 is closed.
        while (0 == s.currentCommandId()) {
            Emu.press(Emu.FIRE);
        }
    }

    @Test
    public void t2_wallsStopThePlayerAndTheViewFollowsIt() {
        // Holding LEFT for 1.5 s stops the player between cell(0.5) and cell(1.5), and holding
        // DOWN keeps it above cell(18).
        hold(Emu.LEFT, 1500);
        assertTrue(s.player.position[0] >= cell(0.5));
        assertTrue(s.player.position[0] < cell(1.5));
        hold(Emu.DOWN, 1500);
        assertTrue(s.player.position[1] < cell(18));
        // At column 28 the view moves to x 240, and at column 3 it moves back to 0.
        place(28, 14);
        Emu.waitFor(() -> 240 == s.viewX, 1000);
        place(3, 15);
        Emu.waitFor(() -> 0 == s.viewX, 1000);
    }

    @Test
    public void t3_theGuardsShotsHitFlashThePlayerAndTakeHealth() {
        // Near cell (8, 11) a guard shot takes 10 health and sets counters[4] to 10, and the flash
        // is over within a second.
        int health = s.player.health;
        place(8, 11);
        Emu.waitFor(() -> 0 != s.player.flashDuration, 4000);
        assertEquals(health - 10, s.player.health);
        Emu.waitFor(() -> 0 == s.player.flashDuration, 1000);
        assertEquals(10, s.counters[4]);
        place(3, 15);
        Emu.sleep(100);
        // The bar starts at x 20 and is 211 × health / 100 pixels wide in integer division; at
        // health 90 that is 189, so pixel 208 is green and 210 is not.
        int width = 211 * s.player.health / 100;
        assertEquals(0x40E040, Emu.pixel(20 + width - 1, 312));
        assertTrue(0x40E040 != Emu.pixel(20 + width + 1, 312));
    }

    @Test
    public void t4_aPickupHealsAndABonusItemCountsOnce() {
        // From 50 health the pickup at (3, 3) heals to 75, and the bonus at (11, 2) raises
        // counters[7] to 1 once it is collected.
        s.player.health = 50;
        Actor pickup = s.findActor(3);
        place(3, 3);
        Emu.waitFor(() -> !s.actors.contains(pickup), 2000);
        assertEquals(75, s.player.health);
        Actor bonus = s.findActor(4);
        place(11, 2);
        Emu.waitFor(() -> !s.actors.contains(bonus), 2000);
        Emu.sleep(200);
        assertEquals(1, s.counters[7]);
    }

    @Test
    public void t5_aPositionTriggerRunsItsCommandsOnce() {
        // Cell (16, 15) starts a countdown that keeps the game busy. Afterwards counters[8] is 1
        // and a message is pending, and leaving and coming back does not start it again.
        place(16, 15);
        Emu.waitFor(() -> s.isCountdownActive(), 2000);
        assertTrue(s.isBusy());
        Emu.waitFor(() -> !s.isCountdownActive(), 6000);
        assertEquals(1, s.counters[8]);
        assertTrue(s.messagePending);
        place(12, 15);
        Emu.sleep(200);
        place(16, 15);
        Emu.sleep(300);
        assertFalse(s.isCountdownActive());
    }

    @Test
    public void t6_pauseMenuStopsTheLevelAndItsItemsWork() {
        // SOFT_LEFT opens the pause menu, which keeps the game busy, and a held RIGHT does not
        // move the player.
        Emu.press(Emu.SOFT_LEFT);
        assertTrue(s.busy);
        int x = s.player.position[0];
        hold(Emu.RIGHT, 500);
        assertEquals(x, s.player.position[0]);
        // Item 20 opens a submenu holding item 25, and item 27 shows help until SOFT_LEFT. Items
        // 21, 22 and 19 then lead back to the running level.
        Emu.choose(20);
        assertArrayEquals(new int[]{25}, (int[]) s.menuStack.peek());
        Emu.press(Emu.SOFT_LEFT);
        Emu.choose(27);
        assertTrue(s.showingHelp);
        Emu.press(Emu.SOFT_LEFT);
        assertFalse(s.showingHelp);
        Emu.choose(21);
        Emu.choose(22);
        Emu.choose(19);
        assertFalse(s.busy);
        assertArrayEquals(new int[]{-1, 12}, s.softKeyLabels);
        hold(Emu.RIGHT, 300);
        assertTrue(s.player.position[0] > x);
    }

    @Test
    public void t7_touchingTheBeaconCompletesAndSavesTheStage() {
        // The beacon at (30, 8) ends the stage in state 18 with results shown, and both savedStage
        // and unlockedStages become 1.
        place(30, 8);
        Emu.waitState(18);
        assertTrue(s.showingResults);
        assertFalse(s.scriptActive);
        assertEquals(1, s.savedStage);
        assertEquals(1, s.unlockedStages);
    }

    @Test
    public void t8_restartAsksFirstAndLosingAllHealthEndsTheStage() {
        Emu.press(Emu.CLEAR);
        Emu.waitState(17);
        // savedStage is reset, so newGame goes to the difficulty menu without the confirmation.
        s.savedStage = 0;
        newGame();
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE, 2);
        Emu.press(Emu.SOFT_LEFT);
        // Item 32 of the pause menu opens the restart menu, and item 38 there starts the stage
        // again behind the overlay.
        Emu.choose(32);
        assertSame(GameScreen.restartMenu, Emu.topMenu());
        Emu.choose(38);
        Emu.waitFor(() -> s.menuDepth > 0, 3000);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE, 2);
        // At 5 health one guard shot of 10 ends the stage in state 18 without results, after which
        // findActor(0) returns null.
        s.player.health = 5;
        place(8, 11);
        Emu.waitState(18);
        assertFalse(s.showingResults);
        assertNull(s.findActor(0));
    }
}
