/*
 * Plays stage 3 end to end in the emulated MIDlet: the class setup goes from the main menu into
 * the stage and presses fire until the screen stops being busy. Each test then moves the player
 * with go, acts with keys and polls the shared GameScreen through Emu.waitFor, which fails the
 * test once its time runs out. Tests run in name order and share one screen, player and actor
 * list, so later tests rely on what earlier ones did (a09 on a08's critter, a18 on a16 and a17).
 * Tests that measure damage first set health back to 100.
 */
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Every actor behaviour of the creature lab (stage 3), met by the player as the level joins them.
 * The player is moved between the rooms by the actor command 14 (a jump to a pixel point), then
 * driven by keys; the actors are the level's own, found by their indexes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BehaviourTest {
    /**
     * Shared by every test, because all of them play within the one stage entered in the class
     * setup.
     */
    static GameScreen s;
    static Actor me;

    @BeforeClass
    public static void enterTheLab() {
        s = Emu.atMainMenu();
        // Set before the menu choices below, so the stage they start is stage 3.
        s.savedStage = 3;
        Emu.choose(29);
        Emu.choose(30);
        Emu.waitState(41);
        // Waits until a menu is open and its progress reaches 1000 before fire is pressed.
        Emu.waitFor(() -> s.menuDepth > 0 && s.menuProgress >= 1000, 5000);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> s.isBusy(), 2000);
        // Each press takes about 150 ms (60 held, 90 after), so this loop advances the screen one
        // press at a time until it is no longer busy.
        while (s.isBusy()) {
            Emu.press(Emu.FIRE);
        }
        me = s.player;
    }

    static Actor actor(int index) {
        return s.findActor(index);
    }

    /** Jumps the player to the centre of the map cell (column, row). */
    static void go(double column, double row) {
        // Column and row are scaled by 120/8.5 and 160/9.5 around the cell centre and floored; for
        // example go(5, 3) posts x = floor(5.5 * 120 / 8.5) = 77 and y = floor(3.5 * 160 / 9.5) =
        // 58.
        s.postEvent(0, me.index, 14, (int) Math.floor((column + 0.5) * 120 / 8.5), (int) Math.floor((row + 0.5) * 160 / 9.5));
        // Gives the game loop 150 ms to handle the posted event before the caller checks anything.
        Emu.sleep(150);
    }

    /**
     * Positions are 16.16 fixed point, so 15.75 here is 1032192 in position[0].
     */
    static double x(Actor a) {
        return a.position[0] / 65536.0;
    }

    static double y(Actor a) {
        return a.position[1] / 65536.0;
    }

    @Test
    public void a01_theDroneFliesBackOnItsLineAndTheCameraFollowsItToThePlayersHead() {
        Actor drone = actor(1);
        // Compares array references: the condition holds only once the drone's position is the
        // same array object as the player's.
        Emu.waitFor(() -> drone.position == me.position, 3000);
        // Mask 18 is bits 2 and 16; both must be clear.
        assertEquals(0, drone.actionFlags & 18);
        Emu.waitFor(() -> s.messagePending, 500);
        assertEquals(me.position[1] + GameScreen.offsetYFor(0, -12), s.cursorY);
    }

    @Test
    public void a03_theWalkerWaitsAtItsStopAndThePlayerHoldsItUp() {
        Actor walker = actor(4);
        // First waits for the walker to stop, then to move again, then to pass x < 3, so the
        // player arrives while it is under way.
        Emu.waitFor(walker::isStopped, 4000);
        Emu.waitFor(() -> !walker.isStopped(), 600);
        Emu.waitFor(() -> x(walker) < 3, 3000);
        go(5, 3);
        int progress = walker.pathProgress;
        Emu.sleep(400);
        // With the player at (5, 3), the walker's path progress must not move for 400 ms.
        assertEquals(progress, walker.pathProgress);
    }

    @Test
    public void a04_fireDivesIntoTheHoleAndThePlayerComesOutAtItsPathsPointBeyondTheWalls() {
        me.health = 100;
        go(12, 32.5);
        Emu.press(Emu.FIRE);
        // The player must sink below z = -1.0 (-65536); 10 health is lost on the way.
        Emu.waitFor(() -> me.position[2] < -65536, 1500);
        assertEquals(90, me.health);
        // The dive ends when the player's target is cleared; the exit point is then checked to
        // within 0.05.
        Emu.waitFor(() -> null == me.target, 4000);
        assertEquals(15.75, x(me), 0.05);
        assertEquals(10.75, y(me), 0.05);
        assertTrue(s.activeObjects.contains(actor(4)));
        // After the exit, actor 4 is among the active objects and actor 6 is not.
        assertFalse(s.activeObjects.contains(actor(6)));
    }

    @Test
    public void a05_fireJumpsOverTheFlashPlate() {
        go(6.56, 10.56);
        Emu.press(Emu.FIRE);
        // The jump must rise above z = 0.5 (32768) before it ends.
        Emu.waitFor(() -> me.position[2] > 32768, 1000);
        Emu.waitFor(() -> null == me.target, 1500);
        // Landing must be more than 1.0 from the plate and on its larger-x side.
        assertTrue(me.distanceTo(actor(6)) > 65536);
        assertTrue(x(me) > x(actor(6)));
        assertTrue(actor(6).hasStateFlag(0x100));
    }

    @Test
    public void a06_theFlashPlateHurtsAPlayerWhoStaysOnIt() {
        me.health = 100;
        go(8, 12);
        Emu.waitFor(() -> 9 == actor(6).currentState(), 1500);
        // The plate reaching state 9 with the player on it costs exactly 20 of the 100 health.
        assertEquals(80, me.health);
    }

    @Test
    public void a07_theScriptWalksTheSentryUpAndHasItShootAtThePlayer() {
        Actor sentry = actor(5);
        me.health = 100;
        go(12, 16);
        // Bit 2 of the sentry's flags must come on and then go off before its position is read.
        Emu.waitFor(() -> 0 != (sentry.actionFlags & 2), 1000);
        Emu.waitFor(() -> 0 == (sentry.actionFlags & 2), 2000);
        // The sentry ends at x = 5.75.
        assertEquals(11.5 / 2, x(sentry), 0.05);
        Emu.waitFor(() -> 7 == me.currentState(), 2000);
        Emu.waitFor(() -> me.health < 100, 1000);
    }

    @Test
    public void a08_fireAtTheSpawnerFillsASlotWithACritter() {
        Actor spawner = actor(10);
        // Counted before the spawn, so the final wait proves exactly one actor was added.
        int count = s.actors.size();
        go(29, 5.2);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> 0 != spawner.tag, 1000);
        // The spawner's tag becomes 2, and the newest actor is of sprite type 49, placed at the x
        // of the spawner's second contact.
        assertEquals(2, spawner.tag);
        Actor critter = (Actor) s.actors.lastElement();
        assertSame(s.spriteType(49), critter.definition);
        assertEquals(spawner.contacts[1][0], critter.position[0]);
        Emu.waitFor(() -> s.actors.size() == count + 1, 1000);
    }

    @Test
    public void a09_leftTakesCoverAndFireShootsTheCritterFromIt() {
        Actor spawner = actor(10);
        // Relies on a08 having left the critter as the last actor.
        Actor critter = (Actor) s.actors.lastElement();
        go(25.2, 13);
        Emu.press(Emu.LEFT);
        Emu.waitFor(() -> null == me.target, 1500);
        // Left moves the player into cover at y = 6.75.
        assertEquals(6.75, y(me), 0.05);
        Emu.press(Emu.FIRE);
        // Fire from cover puts the player in state 24 holding the critter; the spawner's tag then
        // returns to 0 and the critter gets state flag 8.
        Emu.waitFor(() -> 24 == me.currentState(), 2000);
        assertSame(critter, s.grabbed);
        Emu.waitFor(() -> 0 == spawner.tag, 2000);
        assertTrue(critter.hasStateFlag(8));
        Emu.waitFor(() -> null == me.target, 2000);
        // Nothing is held once the player's target is cleared.
        assertNull(s.grabbed);
    }

    @Test
    public void a10_theTurretShootsAtTheNodeNearTheCrateAndTheShotKnocksItAway() {
        Actor crate = actor(22);
        // The crate's y is saved before the player arrives, to compare after the shot.
        int y = crate.position[1];
        go(37, 16);
        Emu.waitFor(() -> crate.position[2] > 0, 3000);
        assertTrue(crate.health < 100);
        Emu.waitFor(() -> 0 == crate.position[2], 1500);
        // The crate must rise, lose health, land again at z = 0 and end with a smaller y than it
        // started.
        assertTrue(crate.position[1] < y);
    }

    @Test
    public void a11_theLeaperLeapsToANodeAndShootsThePlayer() {
        Actor leaper = actor(23);
        me.health = 100;
        go(45, 9);
        // The leaper must first hold a contact, then the player must lose health.
        Emu.waitFor(() -> null != leaper.heldContact, 3000);
        Emu.waitFor(() -> me.health < 100, 3000);
    }

    @Test
    public void a12_theDuelIsFoughtOverItsRoundAndWon() {
        Actor duelist = actor(30);
        me.health = 100;
        go(4, 27);
        Emu.press(Emu.FIRE);
        // In phase 2 the player stands at x = 3.25.
        Emu.waitFor(() -> 2 == me.phase, 2000);
        assertEquals(3.25, x(me), 0.05);
        Emu.waitFor(() -> null == me.target, 5000);
        assertTrue(duelist.hasStateFlag(0x100));
        // Winning leaves the duelist with flag 0x100 and costs the player 8 health.
        assertEquals(92, me.health);
    }

    @Test
    public void a13_upTakesTheRopeAndDownOnTheBackSwingLetsGoBeyondTheDitch() {
        Actor rope = actor(40);
        go(21, 24);
        // Clears old messages so the later wait for messagePending sees only one raised after the
        // rope is taken.
        s.clearMessages();
        Emu.press(Emu.UP);
        Emu.waitFor(() -> me.position[2] > 0, 1000);
        assertSame(rope, me.target);
        Emu.waitFor(() -> s.messagePending, 1000);
        // Down is held with keyPressed, not press, so it stays down until the player lets go; it
        // is released afterwards.
        Emu.display().keyPressed(Emu.DOWN);
        Emu.waitFor(() -> null == me.target, 3000);
        Emu.display().keyReleased(Emu.DOWN);
        assertEquals(14.75, x(me), 0.05);
        // The player lands beyond the ditch at x = 14.75 and z = 0.
        assertEquals(0, me.position[2]);
    }

    @Test
    public void a14_fireRidesTheSlideAlongItsPathFromWhereThePlayerStands() {
        Actor slide = actor(41);
        // Each row is cloned, so the final deepEquals compares against a copy no later change to
        // the slide's rows can alter.
        int[][] path = Arrays.stream(slide.path).map(int[]::clone).toArray(int[][]::new);
        go(20, 29);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> me == slide.target, 1000);
        Emu.waitFor(() -> null == me.target, 3000);
        assertEquals(11.25, x(me), 0.05);
        assertEquals(16.75, y(me), 0.05);
        // The ride ends at (11.25, 16.75) and must leave the slide's path unchanged.
        assertTrue(Arrays.deepEquals(path, slide.path));
    }

    @Test
    public void a15_fireRidesTheTrackAndJumpsOnIt() {
        Actor track = actor(42);
        int[][] path = Arrays.stream(track.path).map(int[]::clone).toArray(int[][]::new);
        go(29, 26);
        Emu.press(Emu.FIRE);
        // State 13 with z above 0 is the jump made while riding.
        Emu.waitFor(() -> 13 == me.currentState() && me.position[2] > 0, 1000);
        Emu.waitFor(() -> null == me.target, 5000);
        assertEquals(14.25, x(me), 0.05);
        assertEquals(17.75, y(me), 0.05);
        // The ride ends at (14.25, 17.75) and must leave the track's path unchanged.
        assertTrue(Arrays.deepEquals(path, track.path));
    }

    @Test
    public void a16_theRunnerIsTakenByItsKeySequence() {
        Actor runner = actor(50);
        me.health = 100;
        go(44, 28);
        // Fire is pressed only after the runner's flag 256 has cleared.
        Emu.waitFor(() -> !runner.hasStateFlag(256), 1000);
        Emu.press(Emu.FIRE);
        // Waits until the sequence exists and its element 4 is 3; element 2 then selects the row
        // of animation data holding the keys.
        Emu.waitFor(() -> null != Actor.inputSequence && 3 == Actor.inputSequence[4], 2000);
        // Maps the values 0 to 4 in that row to up, down, left, right and fire.
        int[] keys = {Emu.UP, Emu.DOWN, Emu.LEFT, Emu.RIGHT, Emu.FIRE};
        for (short k : GameScreen.animationData[2][Actor.inputSequence[2]]) {
            Emu.press(keys[k]);
        }
        Emu.waitFor(() -> 16 == me.currentState(), 3000);
        Emu.waitFor(() -> !s.actors.contains(runner), 4000);
        // Following the sequence leads to state 16 and removes the runner with no health lost.
        assertEquals(100, me.health);
    }

    @Test
    public void a17_theTrapIsBrokenByPressingTheKeyItBlinks() {
        Actor trap = actor(51);
        go(38, 25);
        Emu.waitFor(() -> trap == me.target, 1000);
        // Presses right while the first timer value is under 500, otherwise left, until the trap
        // lets go or its timer reaches state 2.
        while (trap == me.target && 2 != s.timerState(Actor.trapTimer)) {
            Emu.press(Actor.trapTimer[0] < 500 ? Emu.RIGHT : Emu.LEFT);
        }
        // Breaking the trap sets counter 2 to 1 before the trap is removed.
        assertEquals(1, s.counters[2]);
        Emu.waitFor(() -> !s.actors.contains(trap), 2000);
    }

    @Test
    public void a18_withRunnerAndTrapGoneTheDoorOpensWhileThePlayerWaits() {
        Actor door = actor(52);
        // Relies on a16 and a17: the door starts its timing only with both gone.
        Emu.waitFor(() -> door.phaseTime > 0, 2000);
        assertEquals(0, me.mode);
        Emu.waitFor(() -> 2 == me.mode, 3000);
        // The player's mode is 0 while the door times and 2 once it has opened; phaseTime is then
        // 1000 and counter 8 is 1.
        assertEquals(1000, door.phaseTime);
        assertEquals(1, s.counters[8]);
    }

    @Test
    public void a19_theCrusherHurtsWhileItCrushesAndTheTorchKeepsBurning() {
        Actor crusher = actor(54);
        me.health = 100;
        go(38.5, 34);
        Emu.waitFor(() -> 10 == crusher.currentState(), 2500);
        // While the crusher is in state 10, the player loses exactly 10 health.
        Emu.waitFor(() -> 90 == me.health, 500);
        // The crusher's frames are the same object loadFrames(67) returns, and it holds a slot.
        assertSame(GameCanvas.loadFrames(67), crusher.frames);
        assertTrue(null != GameScreen.getSlot(crusher.slotIndex));
        // Actor 55's slot must name actor 55 as its owner.
        assertSame(actor(55), GameScreen.getSlot(actor(55).slotIndex).owner);
    }

    @Test
    public void a20_itemsAreTakenByTouch() {
        // Cleared so the second pickup can be seen setting it to 4.
        s.unlockedStages = 0;
        int bonus = s.counters[7];
        go(20, 15.5);
        // actor(12) is looked up again on each poll; the first item counts only once it has left
        // the actor list and counter 7 has gone up by one.
        Emu.waitFor(() -> !s.actors.contains(actor(12)) && bonus + 1 == s.counters[7], 1000);
        go(31, 15.5);
        Emu.waitFor(() -> 4 == s.unlockedStages, 1000);
        go(2, 14.6);
        Emu.waitFor(() -> s.isBusy(), 1000);
        // Touching the cell at (2, 14.6) makes the screen busy; fire is pressed until it is free
        // again.
        while (s.isBusy()) {
            Emu.press(Emu.FIRE);
        }
    }
}
