/*
 * Follows the MIDlet in name order from its start to the main menu: the language list, the intro
 * scenes, the sound prompt (state 24) and the main menu (state 17), then a pause and resume by the
 * platform. Each test begins in the state the previous one left.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The MIDlet from its start to the main menu, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() {
        Emu.start();
        Emu.waitLanguageList();
    }

    @Test
    public void t1_languageListMovesAndStopsAtItsEnds() {
        // The list stops at both ends: UP at index 0 stays at 0, and six DOWN presses stop at
        // index 4.
        Emu.press(Emu.UP);
        assertEquals(0, StarWars.languageIndex);
        Emu.press(Emu.DOWN, 6);
        assertEquals(4, StarWars.languageIndex);
        // Key code 50 pressed three times moves the cursor up from 4 to 1.
        Emu.press(50, 3);
        assertEquals(1, StarWars.languageIndex);
        Emu.press(Emu.FIRE);
        Emu.waitState(23);
    }

    @Test
    public void t2_chosenLanguageGivesTheStrings() {
        assertEquals(1, GameScreen.languageIndex);
        // String 29 read in language 1 begins with "[FR]".
        assertTrue(GameScreen.current.readString(29).startsWith("[FR]"));
    }

    @Test
    public void t3_introShowsThreeScenesThenTheSoundPrompt() {
        GameScreen s = GameScreen.current;
        assertEquals(0, s.sceneType);
        Emu.waitFor(() -> 1 == s.sceneIndex, 3000);
        long start = System.currentTimeMillis();
        Emu.waitFor(() -> 2 == s.sceneIndex, 3000);
        // More than 1.5 seconds must pass between the second scene and the third.
        assertTrue(System.currentTimeMillis() - start > 1500);
        Emu.waitState(24);
        assertArrayEquals(new int[]{8, 9}, s.softKeyLabels);
    }

    @Test
    public void t4_rightSoftKeyTurnsSoundOnAndOpensTheMainMenu() {
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitState(17);
        assertTrue(GameCanvas.isSoundEnabled());
    }

    @Test
    public void t5_mainMenuShowsItsItemsAndMoves() {
        GameScreen s = GameScreen.current;
        assertArrayEquals(GameScreen.mainMenu, (int[]) s.menuStack.peek());
        assertEquals(0, s.selection);
        Emu.press(Emu.DOWN, 2);
        assertEquals(2, s.selection);
        Emu.press(Emu.UP);
        assertEquals(1, s.selection);
    }

    @Test
    public void t6_pauseByThePhoneStopsTheLoopAndStartContinuesIt() throws Exception {
        // After pauseApp, currentTime must not change during 400 ms. The first 150 ms are not
        // checked, and startApp must then get the clock moving again within two seconds.
        Emu.midlet.pauseApp();
        Emu.sleep(150);
        long paused = GameCanvas.currentTime;
        Emu.sleep(400);
        assertEquals(paused, GameCanvas.currentTime);
        Emu.midlet.startApp();
        Emu.waitFor(() -> GameCanvas.currentTime > paused, 2000);
    }
}
