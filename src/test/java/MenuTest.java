/*
 * Drives the main menu in the emulated MIDlet through options, data reset, help, about and exit,
 * with items picked by id through Emu.choose. Tests run in name order on one shared screen; each
 * returns to the menu state 17 for the next, except t6, which ends the MIDlet and so must run
 * last. t2 leaves sound on, which t3's option labels rely on.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The main menu's items, options, help, about and exit, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameScreen s;

    @BeforeClass
    public static void start() {
        // Reaches the menu with sound off, as the sound prompt is answered with the left soft key.
        s = Emu.atMainMenu();
    }

    @Test
    public void t1_submenuBackReturnsToTheParentWithItsSelection() {
        // Item 20 opens the options menu on top of the main one, so the stack holds two menus.
        Emu.choose(20);
        assertSame(GameScreen.optionsMenu, Emu.topMenu());
        assertEquals(2, s.menuStack.size());
        Emu.press(Emu.SOFT_LEFT);
        assertSame(GameScreen.mainMenu, Emu.topMenu());
        // Back returns to the main menu with the selection still on item 20's position, 1.
        assertEquals(1, s.selection);
        assertArrayEquals(new int[]{3, -1}, s.softKeyLabels);
    }

    @Test
    public void t2_soundAndVibrationSwapTheirLabels() {
        Emu.choose(20);
        // Choosing an entry toggles its setting and swaps its id: sound goes 24 to 23 when turned
        // on, vibration 25 to 26 when turned off, and back.
        assertArrayEquals(new int[]{24, 25}, (int[]) s.menuStack.peek());
        Emu.choose(24);
        assertTrue(GameCanvas.isSoundEnabled());
        assertArrayEquals(new int[]{23, 25}, (int[]) s.menuStack.peek());
        Emu.choose(25);
        assertFalse(GameCanvas.isVibrationEnabled());
        assertArrayEquals(new int[]{23, 26}, (int[]) s.menuStack.peek());
        Emu.choose(26);
        assertTrue(GameCanvas.isVibrationEnabled());
        Emu.press(Emu.SOFT_LEFT);
    }

    @Test
    public void t3_resetDataAsksAndThenClearsTheStageList() {
        // Set to 2 so the first, declined reset can be seen to keep it.
        s.unlockedStages = 2;
        Emu.choose(20);
        assertEquals(40, ((int[]) s.menuStack.peek())[0]);
        Emu.press(Emu.FIRE);
        Emu.waitState(19);
        // Fire on the first options entry, 40, opens the confirm screen (state 19) for action 40.
        assertEquals(40, s.confirmAction);
        // The left soft key declines: back in options with the stages unchanged.
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitState(17);
        assertSame(GameScreen.optionsMenu, Emu.topMenu());
        assertEquals(2, s.unlockedStages);
        Emu.press(Emu.FIRE);
        Emu.waitState(19);
        // The right soft key accepts: stages drop to 0 and options show sound on and vibration on.
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitState(17);
        assertEquals(0, s.unlockedStages);
        assertSame(GameScreen.optionsMenu, Emu.topMenu());
        assertArrayEquals(new int[]{23, 25}, (int[]) s.menuStack.peek());
        Emu.press(Emu.SOFT_LEFT);
    }

    @Test
    public void t4_helpPagesWithTheScrollBarAndBackReturns() {
        Emu.choose(27);
        Emu.waitState(19);
        // The help text is longer than flashAlpha, so it pages.
        assertTrue(s.menuEntries.size() > s.flashAlpha);
        assertArrayEquals(new int[]{6, 10}, s.softKeyLabels);
        Emu.press(Emu.DOWN);
        // Down moves ammoReserve on by flashAlpha and up returns it to 0.
        assertEquals(s.flashAlpha, s.ammoReserve);
        Emu.press(Emu.UP);
        assertEquals(0, s.ammoReserve);
        Emu.press(Emu.FIRE, 5);
        // Five fire presses reach the last page, where the left soft label becomes -1.
        assertTrue(s.ammoReserve + s.flashAlpha >= s.menuEntries.size());
        assertEquals(-1, s.softKeyLabels[0]);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitState(17);
    }

    @Test
    public void t5_aboutShowsVersionOneWithoutTheProperty() {
        Emu.choose(28);
        Emu.waitState(19);
        // The about text fits on one page.
        assertTrue(s.menuEntries.size() <= s.flashAlpha);
        // No extra arguments are passed to Emu.start, so the version shown is 1.0.
        assertTrue(String.join(" ", s.menuEntries).contains("1.0"));
        assertArrayEquals(new int[]{-1, 10}, s.softKeyLabels);
        Emu.press(Emu.CLEAR);
        Emu.waitState(17);
    }

    @Test
    public void t6_exitAsksNoReturnsYesPlaysTheOutroAndEnds() {
        Emu.choose(18);
        Emu.waitState(19);
        // Declining exit returns to the menu; accepting it starts scene 1 in state 23, after which
        // the MIDlet must stop running within 5 seconds.
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitState(17);
        Emu.choose(18);
        Emu.waitState(19);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitState(23);
        assertEquals(1, s.sceneType);
        Emu.waitFor(() -> !StarWars.running, 5000);
    }
}
