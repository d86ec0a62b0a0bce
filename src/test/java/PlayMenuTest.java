/*
 * Drives the play menu through the emulator from the main menu, with the tests run in name order
 * on one shared GameScreen, so each test starts where the last one left off. The menu opened by
 * item 29 holds item 31 alone until a saved stage exists, and items 30 and 31 after that. Fields
 * such as savedStage and unlockedStages are set directly before the menus are opened. Tests that
 * start a stage reach state 41 and use backFromLoading to return to state 17.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The play menu: continue, new game with its difficulty menu, and the stage list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMenuTest {
    /**
     * Set once in start and shared by every test, so menu and save state carry over from one test
     * to the next.
     */
    static GameScreen s;

    @BeforeClass
    public static void start() {
        s = Emu.atMainMenu();
    }

    /** Leaves the loading overlay of a stage for the main menu. */
    static void backFromLoading() {
        // CLEAR is pressed only once the overlay is open and its progress has reached 1000; the
        // wait gives up after five seconds.
        Emu.waitFor(() -> s.menuDepth > 0 && s.menuProgress >= 1000, 5000);
        Emu.press(Emu.CLEAR);
        Emu.waitState(17);
    }

    @Test
    public void t1_withoutASaveOnlyNewGameIsOfferedAndLeadsToTheDifficulties() {
        Emu.choose(29);
        assertArrayEquals(new int[]{31}, (int[]) s.menuStack.peek());
        Emu.choose(31);
        assertSame(GameScreen.difficultyMenu, Emu.topMenu());
        assertArrayEquals(new int[]{3, 10}, s.softKeyLabels);
        Emu.press(Emu.SOFT_LEFT);
        assertSame(GameScreen.playMenu, Emu.topMenu());
        // Backing out of the difficulty menu returns to the play menu, and the source stack still
        // records the main menu as where the play menu came from.
        assertSame(GameScreen.mainMenu, s.menuSourceStack.elementAt(0));
    }

    @Test
    public void t2_aDifficultyStartsTheCampaignsFirstStage() {
        Emu.choose(31);
        Emu.choose(77);
        Emu.waitState(41);
        // The campaign starts at row 0 of stageTable, and the chosen difficulty is stored both for
        // this run and for the campaign.
        assertArrayEquals(s.stageTable[0], s.stateArgs);
        assertEquals(2, s.difficulty);
        assertEquals(2, s.campaignDifficulty);
        assertEquals(0, s.getStateSlot());
        backFromLoading();
    }

    @Test
    public void t3_continueIsOfferedForASavedStageAndResumesIt() {
        // A saved stage is set up by writing savedStage and counters[8] directly; from here on the
        // play menu offers item 30 before 31.
        s.savedStage = 3;
        s.counters[8] = 3;
        Emu.choose(29);
        assertArrayEquals(new int[]{30, 31}, (int[]) s.menuStack.peek());
        Emu.choose(30);
        Emu.waitState(41);
        assertArrayEquals(s.stageTable[3], s.stateArgs);
        assertEquals(3, s.counters[8]);
        backFromLoading();
    }

    @Test
    public void t4_newGameOverASaveAsksFirst() {
        // With the save left by t3, item 31 first goes to state 19; SOFT_LEFT there returns to the
        // play menu, and FIRE goes on to the difficulty menu.
        Emu.choose(29);
        Emu.choose(31);
        Emu.waitState(19);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitState(17);
        assertSame(GameScreen.playMenu, Emu.topMenu());
        Emu.choose(31);
        Emu.waitState(19);
        Emu.press(Emu.FIRE);
        Emu.waitState(17);
        assertSame(GameScreen.difficultyMenu, Emu.topMenu());
        // Only one entry is on the menu stack while the difficulty menu is up, yet SOFT_LEFT still
        // returns to the play menu.
        assertEquals(1, s.menuStack.size());
        Emu.press(Emu.SOFT_LEFT);
        assertSame(GameScreen.playMenu, Emu.topMenu());
        Emu.press(Emu.SOFT_LEFT);
    }

    @Test
    public void t5_theStageListOpensTheChosenStage() {
        s.unlockedStages = 4;
        Emu.choose(29);
        Emu.choose(35);
        Emu.waitState(22);
        // Five DOWN presses over four unlocked stages leave the cursor on index 3, so the list
        // stops at its last entry instead of wrapping.
        Emu.press(Emu.DOWN, 5);
        assertEquals(3, s.cursorIndex);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitState(17);
        assertSame(GameScreen.playMenu, Emu.topMenu());
        Emu.choose(35);
        Emu.waitState(22);
        Emu.press(Emu.DOWN, 3);
        Emu.press(Emu.FIRE);
        Emu.waitState(17);
        assertSame(GameScreen.difficultyMenu, Emu.topMenu());
        // The difficulty menu keeps the stage index 3 chosen in the list, and SOFT_LEFT here
        // returns to the list (state 22), not to the play menu.
        assertEquals(3, s.currentMenuIndex);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitState(22);
        Emu.press(Emu.DOWN, 3);
        Emu.press(Emu.FIRE);
        Emu.waitState(17);
        Emu.choose(75);
        Emu.waitState(41);
        assertArrayEquals(s.stageTable[3], s.stateArgs);
        // A stage started from the list uses state slot 1, where the new campaign in t2 used slot
        // 0.
        assertEquals(1, s.getStateSlot());
        backFromLoading();
    }
}
