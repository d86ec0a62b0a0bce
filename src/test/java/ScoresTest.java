/*
 * Runs the end-of-stage flow in name order on one shared GameScreen: first a lost stage, then a
 * won stage whose summary leads to name entry (state 20) and to the high-score table (state 21).
 * setPendingState with 18 opens the summary, and its single argument marks the outcome. The name
 * is typed with multi-tap keys, and the table is checked for its order, its limit of five entries
 * and its clearing through the confirmation state 19.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Score summary, name entry and the high-score table, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {
    static GameScreen s;

    @BeforeClass
    public static void start() {
        s = Emu.atMainMenu();
    }

    @Test
    public void t1_lostStageOpensTheGameOverMenuAndClearLeavesIt() {
        // Argument 0 gives the game-over menu with items 32 and 21 and one dialog waiting in the
        // queue; CLEAR sets messageMode 2, and FIRE then returns to state 17.
        s.setPendingState(18, new int[]{0});
        Emu.waitState(18);
        assertArrayEquals(new int[]{32, 21}, (int[]) s.menuStack.peek());
        assertSame(GameScreen.gameOverMenu, Emu.topMenu());
        assertEquals(1, s.dialogQueue.size());
        Emu.press(Emu.CLEAR);
        assertEquals(2, s.messageMode);
        Emu.press(Emu.FIRE);
        Emu.waitState(17);
    }

    @Test
    public void t2_summaryAddsTheStageBonusesAndTheRunningTotal() {
        // The summary uses the previous stage's total of 5000 from stageResults[2] and the
        // counters set below, so this stage scores 2630 and the running total becomes 5000 + 2630
        // = 7630.
        s.selectStateBuffer(0, true);
        s.selectedStage = 3;
        s.savedStage = 4;
        s.difficulty = 0;
        s.stageResults[2][1] = 5000;
        s.counters[0] = 60000;
        s.counters[4] = 10;
        s.counters[1] = 2;
        s.counters[2] = 1;
        s.setPendingState(18, new int[]{1});
        Emu.waitState(18);
        assertEquals(6, s.labels3.size());
        // counters[0] is shown as minutes and seconds, so 60000 appears as 01:00, which means it
        // counts milliseconds.
        assertEquals("01:00", s.inventory.elementAt(1));
        assertArrayEquals(new int[]{2630, 7630}, s.getLastScore());
        assertArrayEquals(new int[]{2630, 7630}, s.stageResults[3]);
        assertArrayEquals(new int[]{15, -1}, s.softKeyLabels);
    }

    @Test
    public void t3_theLastStageWonLeadsToTheNameEntry() {
        Emu.press(Emu.FIRE);
        Emu.waitState(20);
        // Stage 3 won with savedStage at 4 opens name entry with the arguments 62 and 21.
        assertArrayEquals(new int[]{62, 21}, s.stateArgs);
    }

    @Test
    public void t4_multiTapTypesCommitsAndDeletes() {
        // Two presses of '2' step to 'b'. Left alone, the letter is committed to nameText after a
        // delay, which the test waits for for up to 2.5 s.
        Emu.press('2', 2);
        assertEquals('b', s.lastChar);
        Emu.waitFor(() -> "b".equals(s.nameText), 2500);
        Emu.press('4');
        assertEquals('g', s.lastChar);
        // SOFT_LEFT drops the 'g' that is not yet committed, CLEAR then deletes the committed 'b',
        // and SOFT_RIGHT with an empty name keeps the entry open in state 20.
        Emu.press(Emu.SOFT_LEFT);
        assertEquals('\0', s.lastChar);
        assertEquals("b", s.nameText);
        Emu.press(Emu.CLEAR);
        assertEquals("", s.nameText);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.sleep(200);
        assertEquals(20, GameScreen.currentState);
        // Key code 42 types '-'. Pressing '9' commits it and starts 'w', and SOFT_RIGHT stores
        // "-w" and opens the table.
        Emu.press(42);
        assertEquals('-', s.lastChar);
        Emu.press('9');
        assertEquals("-", s.nameText);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitState(21);
    }

    @Test
    public void t5_theNewScoreStandsInTheTable() {
        assertArrayEquals(new String[]{"-w"}, s.entryNames);
        assertArrayEquals(new int[]{2630, 7630}, s.highScores[0]);
        assertArrayEquals(new int[]{13, 17}, s.softKeyLabels);
    }

    @Test
    public void t6_scoresKeepTheBestFiveInOrder() {
        // Six totals go into a table that already holds 7630 under "-w". Only the best five by
        // total remain, so 50 and 20 drop out and 100 comes last.
        int[] totals = {100, 9000, 7630, 50, 8000, 20};
        for (int i = 0; i < totals.length; i++) {
            s.addHighScore("p" + i, new int[]{0, totals[i]});
        }
        assertEquals(5, s.highScores.length);
        assertArrayEquals(new String[]{"p1", "p4", "-w", "p2", "p0"}, s.entryNames);
        assertEquals(100, s.highScores[4][1]);
    }

    @Test
    public void t7_clearingAsksAndEmptiesTheTable() {
        // SOFT_RIGHT asks first in state 19. SOFT_LEFT there keeps all five entries, while
        // SOFT_RIGHT empties the table, after which the left soft key has no label (-1).
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitState(19);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitState(21);
        assertEquals(5, s.highScores.length);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitState(19);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitState(21);
        assertEquals(0, s.highScores.length);
        assertArrayEquals(new int[]{-1, 17}, s.softKeyLabels);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitState(17);
    }
}
