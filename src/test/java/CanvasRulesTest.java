/*
 * Checks static helpers of GameCanvas and the BMP loader directly, without the emulator:
 * fixed-point maths and floor division, angles and velocity, text wrapping and formatting, blocks
 * of a resource file, frame banks that load and unload, and an 8-bit image. Fonts are loaded once
 * before any test.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The base-class rules the screens rest on: fixed point, angles, text, streams and frames. */
public class CanvasRulesTest {
    @BeforeClass
    public static void fonts() throws Exception {
        BitmapFont.loadAll(GameCanvas.openFile("/Fonts.bin"), 3);
    }

    @Test
    public void fixedPointAndFloorDivision() {
        // 16.16 fixed point: 3.0 * 0.5 = 1.5 = 98304, and -1.0 / 2.0 = -0.5 = -32768.
        assertEquals(98304, GameCanvas.fixedMul(65536 * 3, 32768));
        assertEquals(-32768, GameCanvas.fixedDiv(-65536, 131072));
        // Rounds toward negative infinity, so -5 / 16 gives -1 where Java's / gives 0.
        assertEquals(-1, GameCanvas.floorDiv(-5, 16));
        assertEquals(0, GameCanvas.floorDiv(5, 16));
        // sqrt works in fixed point (4.0 gives 2.0 = 131072), while distance works on plain
        // integers (3, -4 gives 5).
        assertEquals(131072, GameCanvas.sqrt(4 << 16));
        assertEquals(5, GameCanvas.distance(3, -4));
        // 250 out of 1000 gives 0.25, which is 16384.
        assertEquals(16384, GameCanvas.toFixed(0, 250, 1000));
    }

    @Test
    public void velocityPointsAlongTheOrientation() {
        int[][] dirs = {{1, 0}, {0, 1}, {-3, 2}, {5, -7}, {-1, -1}};
        for (int[] d : dirs) {
            // The velocity must match the unit direction times 100 to within 1.0; for (-3, 2), of
            // length about 3.606, that is about (-83.2, 55.5).
            GameCanvas.computeVelocity(GameCanvas.orientation(d[0], d[1]), 65536 * 100);
            double len = Math.hypot(d[0], d[1]);
            assertEquals(d[0] / len * 100, GameCanvas.velocityX / 65536.0, 1.0);
            assertEquals(d[1] / len * 100, GameCanvas.velocityY / 65536.0, 1.0);
        }
        assertEquals(0, GameCanvas.wrapAngle(411776));
        // Straight up, (0, -1), falls in index 3 of 4.
        assertEquals(3, GameCanvas.angleToIndex(GameCanvas.orientation(0, -1), 4, false));
    }

    @Test
    public void wrapTextKeepsLinesWithinTheWidth() {
        // Every line must fit 60 pixels; the newline forces "next" onto its own last line, and the
        // first line stops at "one two".
        Vector lines = GameCanvas.wrapText("one two three four five six seven\nnext", 0, 60);
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(GameCanvas.textWidth(0, (String) lines.elementAt(i)) <= 60);
        }
        assertEquals("next", lines.lastElement());
        assertEquals("one two", lines.firstElement());
        // Null text gives an empty list.
        assertEquals(0, GameCanvas.wrapText(null, 0, 60).size());
        // {0} is filled from the first argument; {x} has no argument and is left as written.
        assertEquals("Version 1.2 ok {x}", GameCanvas.format("Version {0} ok {x}", new Object[]{"1.2"}));
    }

    @Test
    public void openStreamSkipsToItsBlockAndRefusesMissingOnes() throws Exception {
        // Block 0 opens with the short 240; block 99 does not exist, so opening it must throw
        // IOException.
        DataInputStream in = GameCanvas.openStream("/Languages.bin", 0);
        assertEquals(240, in.readShort());
        in.close();
        try {
            GameCanvas.openStream("/Languages.bin", 99);
            throw new AssertionError("no block 99");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void framesOfABankDrawOnlyWhileItIsLoaded() {
        Painter p = new Painter(240, 320);
        GameCanvas.queueResource(9);
        GameCanvas.loadPendingResources(false, 0, 0);
        assertTrue(GameCanvas.isResourceLoaded(9));
        // With bank 9 loaded, sprite 1128 is 160 wide and drawing it at (120, 160) changes pixel
        // 160 * 240 + 120 = 38520.
        assertEquals(160, GameCanvas.spriteWidth(1128));
        GameCanvas.drawFrame(p, 1128, 120, 160);
        int drawn = p.pixels[160 * 240 + 120];
        assertTrue(0 != drawn);
        GameCanvas.unloadResource(9);
        // After unloading, the width is 0 and drawing leaves the cleared pixel at 0.
        assertEquals(0, GameCanvas.spriteWidth(1128));
        p.pixels[160 * 240 + 120] = 0;
        GameCanvas.drawFrame(p, 1128, 120, 160);
        assertEquals(0, p.pixels[160 * 240 + 120]);
    }

    @Test
    public void anImageOfAllTwoHundredFiftySixColoursDrawsItsHighIndexes() throws Exception {
        // Builds a 2 by 1 8-bit BMP in memory: 54 header bytes, a 1024-byte palette of 256
        // four-byte entries, and one row of two pixels padded to four bytes.
        ByteBuffer bmp = ByteBuffer.allocate(54 + 1024 + 4).order(ByteOrder.LITTLE_ENDIAN);
        bmp.putShort((short) 0x4d42).putInt(bmp.capacity()).putInt(0).putInt(54 + 1024);
        bmp.putInt(40).putInt(2).putInt(1).putShort((short) 1).putShort((short) 8);
        bmp.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        // Palette entry 200 (offset 54 + 800) is 0x123456 and entry 130 is 0xff00ff; the two
        // pixels use indexes 200 and 130.
        bmp.putInt(54 + 4 * 200, 0x123456).putInt(54 + 4 * 130, 0xff00ff);
        bmp.put(54 + 1024, (byte) 200).put(54 + 1025, (byte) 130);
        BmpImage image = BmpImage.load(new ByteArrayInputStream(bmp.array()));
        int[] drawn = {7, 7};
        image.blit(drawn, 2, 0, 0, 2, 1, 0, 0, null);
        assertEquals(0x123456, drawn[0]);
        // The index-200 pixel is drawn, while the pixel whose colour is 0xff00ff leaves the
        // target's 7 in place.
        assertEquals(7, drawn[1]);
    }
}
