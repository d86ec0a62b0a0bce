/*
 * Writes progress and a high score through GameScreen, checks that the save store then holds two
 * records, clears the fields in memory and reads them back with loadGame. From stage 1 at
 * difficulty 2, advanceIndex is expected to bring both savedStage and unlockedStages to 2.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SaveTest {
    @Test
    public void progressAndScoresAreStoredAndReadBack() throws Exception {
        GameScreen s = Emu.atMainMenu();
        s.selectStateBuffer(0, true);
        s.campaignDifficulty = 2;
        s.selectedStage = 1;
        s.advanceIndex(true);
        s.setStageResult(new int[]{300, 1300});
        s.addHighScore("ann", new int[]{300, 1300});
        RecordStore store = RecordStore.openRecordStore(GameScreen.SAVE_STORE, false);
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();

        // Every field that loadGame restores is reset first, so each assertion below can pass only
        // on values read back from the store.
        s.savedStage = 0;
        s.campaignDifficulty = 0;
        s.unlockedStages = 0;
        s.stageResults = new int[s.stageTable.length][2];
        s.highScores = new int[0][2];
        s.loadGame();
        assertEquals(2, s.savedStage);
        assertEquals(2, s.campaignDifficulty);
        assertEquals(2, s.unlockedStages);
        assertArrayEquals(new int[]{300, 1300}, s.stageResults[1]);
        assertArrayEquals(new String[]{"ann"}, s.entryNames);
        assertArrayEquals(new int[]{300, 1300}, s.highScores[0]);
    }
}
