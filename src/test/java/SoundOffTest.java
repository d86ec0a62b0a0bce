/*
 * Starts the MIDlet afresh and answers the sound prompt with the left soft key, after which sound
 * must be off.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class SoundOffTest {
    @Test
    public void leftSoftKeyLeavesSoundOffAndOpensTheMainMenu() {
        Emu.start();
        Emu.toMainMenu(0, Emu.SOFT_LEFT);
        assertFalse(GameCanvas.isSoundEnabled());
    }
}
