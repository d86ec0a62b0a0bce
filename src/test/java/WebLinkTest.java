/*
 * Writes a temporary JAD with a name, version, vendor and info URL, then starts the MIDlet with it
 * and answers the sound prompt. It checks that item 28 lists the version in its entries and that
 * item 41 prints the info URL to standard output. System.out is replaced by a buffer while item 41
 * runs and restored in finally, even when the wait fails.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** With the MIDlet's properties: the About version and the web link item. */
public class WebLinkTest {
    @Test
    public void aboutShowsTheVersionAndTheLinkItemOpensThePropertysAddress() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: game\nMIDlet-Version: 2.5\nMIDlet-Vendor: test\nMIDlet-Info-URL: http://localhost/info\n");
        w.close();
        Emu.start("--propertiesjad", jad.getPath());
        Emu.toMainMenu(0, Emu.SOFT_LEFT);
        GameScreen s = GameScreen.current;
        Emu.choose(28);
        Emu.waitState(19);
        assertTrue(String.join(" ", s.menuEntries).contains("2.5"));
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitState(17);

        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            Emu.choose(41);
            Emu.waitFor(() -> seen.toString().contains("http://localhost/info"), 3000);
        } finally {
            System.setOut(out);
        }
        // Opening the link leaves the game in the main menu state 17.
        assertEquals(17, GameScreen.currentState);
    }
}
