import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Build-time generator of the placeholder resources. Run by Maven as
 * {@code java -Djava.awt.headless=true src/build/GenResources.java <outDir>} (Java 17 single-file
 * launch, JDK only). It writes Fonts.bin, Languages.bin, lan1.png, lan2.png, the frame banks
 * res<N>.bin, Data.bin and Levels.bin. All pictures are flat colours, the text is drawn with the
 * small pixel font defined below and all wording is plain placeholder text. Output is
 * deterministic. No AWT font is used, so it runs on machines without fonts.
 */
public class GenResources {

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        writeFonts(new File(dir, "Fonts.bin"));
        writeLanguages(new File(dir, "Languages.bin"));
        writeLanImage(new File(dir, "lan1.png"), false);
        writeLanImage(new File(dir, "lan2.png"), true);
        writeBanks(dir);
        writeData(new File(dir, "Data.bin"));
        writeLevels(new File(dir, "Levels.bin"));
    }

    // ===================================================================================== font

    /**
     * Pixel font, 5 columns by 9 rows per glyph: rows 0-6 are the body (capitals 7 rows tall,
     * lowercase rows 2-6), rows 7-8 the descender. One string per glyph, one character per row,
     * top row first, in base 32 ("0"-"9", "A"-"V"); bit 4 is the leftmost column. Example: "E" =
     * 01110 = .###. Entries are chars 32..126 in order.
     */
    static final String[] GLYPHS = {
        "000000000", // space
        "444440400", // !
        "AAA000000", // "
        "AAVAVAA00", // #
        "4FKE5U400", // $
        "OP248J300", // %
        "CIK8LID00", // &
        "448000000", // '
        "248884200", // (
        "842224800", // )
        "04LEL4000", // *
        "044V44000", // +
        "00000CC48", // ,
        "000V00000", // -
        "00000CC00", // .
        "11248GG00", // /
        "EHJLPHE00", // 0
        "4C4444E00", // 1
        "EH1248V00", // 2
        "V2421HE00", // 3
        "26AIV2200", // 4
        "VGU11HE00", // 5
        "68GUHHE00", // 6
        "V12488800", // 7
        "EHHEHHE00", // 8
        "EHHF12C00", // 9
        "0CC0CC000", // :
        "0CC0CC480", // ;
        "248G84200", // <
        "00V0V0000", // =
        "842124800", // >
        "EH1240400", // ?
        "EHNLNGF00", // @
        "EHHVHHH00", // A
        "UHHUHHU00", // B
        "EHGGGHE00", // C
        "UHHHHHU00", // D
        "VGGUGGV00", // E
        "VGGUGGG00", // F
        "EHGNHHF00", // G
        "HHHVHHH00", // H
        "E44444E00", // I
        "72222IC00", // J
        "HIKOKIH00", // K
        "GGGGGGV00", // L
        "HRLLHHH00", // M
        "HHPLJHH00", // N
        "EHHHHHE00", // O
        "UHHUGGG00", // P
        "EHHHLID00", // Q
        "UHHUKIH00", // R
        "FGGE11U00", // S
        "V44444400", // T
        "HHHHHHE00", // U
        "HHHHHA400", // V
        "HHHLLLA00", // W
        "HHA4AHH00", // X
        "HHA444400", // Y
        "V1248GV00", // Z
        "E88888E00", // [
        "GG8421100", // backslash
        "E22222E00", // ]
        "4AH000000", // ^
        "000000V00", // _
        "840000000", // `
        "00E1FHF00", // a
        "GGUHHHU00", // b
        "00EGGHE00", // c
        "11FHHHF00", // d
        "00EHVGE00", // e
        "698S88800", // f
        "00FHHHF1E", // g
        "GGMPHHH00", // h
        "40C444E00", // i
        "2062222IC", // j
        "GGIKOKI00", // k
        "C44444E00", // l
        "00QLLLL00", // m
        "00MPHHH00", // n
        "00EHHHE00", // o
        "00UHHHUGG", // p
        "00FHHHF11", // q
        "00MPGGG00", // r
        "00FGE1U00", // s
        "88S889600", // t
        "00HHHJD00", // u
        "00HHHA400", // v
        "00HHLLA00", // w
        "00HA4AH00", // x
        "00HHHHF1E", // y
        "00V248V00", // z
        "244844200", // {
        "444444400", // |
        "844244800", // }
        "008L20000", // ~
    };

    /** Glyphs outside ASCII: code (char & 0xFF; U+0153 is drawn with 156), then rows as above. */
    static final Object[][] EXTRA = {
        {156, "00ALNKB00"}, // oe ligature
        {223, "CIIKIIM00"}, // sharp s
        {161, "404444400"}, // inverted !
        {191, "4048GHE00"}, // inverted ?
    };

    /**
     * Latin-1 letters 0xE0..0xFF: base letter and accent mark (` grave, ' acute, ^ circumflex,
     * ~ tilde, : diaeresis, o ring, , cedilla, space none). Capitals 0xC0..0xDE use the capital
     * base letter without the mark.
     */
    static final String LATIN_BASE = "aaaaaaaceeeeiiiidnoooooxouuuuypy";
    static final String LATIN_MARK = "`'^~:o ,`'^:`'^: ~`'^~:  `'^:' :";
    static final String MARKS = "`'^~:o,";
    /** Two rows per mark: rows -1 and 0 above a lowercase letter (cedilla: rows 7 and 8). */
    static final int[] MARK_ROWS = {8, 4, 2, 4, 4, 10, 13, 18, 0, 10, 14, 10, 4, 12};

    /** Rows -1..8 (10 ints, 5 bits each) of the glyph for code 0..255, or null when blank. */
    static int[] glyph(int code) {
        String s = null;
        if (code >= 32 && code < 127) {
            s = GLYPHS[code - 32];
        }
        for (Object[] e : EXTRA) {
            if ((Integer) e[0] == code) {
                s = (String) e[1];
            }
        }
        if (s != null) {
            int[] rows = new int[10];
            for (int r = 0; r < 9; r++) {
                rows[r + 1] = Integer.parseInt(s.substring(r, r + 1), 32);
            }
            return rows;
        }
        if (code >= 0xC0) {
            char base = LATIN_BASE.charAt((code - 0xC0) & 31);
            if (code < 0xE0) {
                return glyph(Character.toUpperCase(base));
            }
            int[] rows = glyph(base);
            int m = MARKS.indexOf(LATIN_MARK.charAt(code - 0xE0));
            if (m == 6) {
                rows[8] = MARK_ROWS[12];
                rows[9] = MARK_ROWS[13];
            } else if (m >= 0) {
                rows[0] = MARK_ROWS[2 * m];
                rows[1] = MARK_ROWS[2 * m + 1];
            }
            return rows;
        }
        return null;
    }

    /** Draws s with the pixel font into an RGB array; (x, y) is the top-left of glyph row 0. */
    static void drawText(int[] px, int width, String s, int x, int y, int colour) {
        for (int i = 0; i < s.length(); i++, x += 6) {
            int[] rows = glyph(s.charAt(i) == '\u0153' ? 156 : s.charAt(i) & 0xFF);
            for (int r = 0; rows != null && r < 10; r++) {
                for (int c = 0; c < 5; c++) {
                    if ((rows[r] >> (4 - c) & 1) != 0) {
                        px[(y + r - 1) * width + x + c] = colour;
                    }
                }
            }
        }
    }

    /** Line height and advance of fonts 0, 1 and 2. Font 2 is font 0's glyphs, wider spaced. */
    static final int[][] FONT_METRICS = {{11, 6}, {12, 6}, {14, 7}};

    /**
     * Fonts.bin: the 3 fonts back to back, big-endian, as BitmapFont.readFont reads them:
     * short 256 (glyph count); per glyph 13 bytes: short sourceX, short 0, short advance,
     * short 0, short 0, short 0, byte 0; then short 0; then the sheet as an 8-bit BMP (writeBmp)
     * whose height is the line height. The sheet holds one cell (advance wide) per distinct
     * glyph, glyph row 0 at y = (height - 8) / 2; ink is palette index 1 (recoloured by the
     * reader), background index 0 = 0xFF00FF (transparent). Blank glyphs share cell 0.
     */
    static void writeFonts(File file) throws IOException {
        DataOutputStream out = open(file);
        for (int[] m : FONT_METRICS) {
            int height = m[0], adv = m[1], top = (height - 8) / 2, left = (adv - 5) / 2;
            List<int[]> cells = new ArrayList<>();
            cells.add(new int[10]);
            int[] cellOf = new int[256];
            for (int g = 0; g < 256; g++) {
                int[] rows = glyph(g);
                if (rows == null) {
                    continue;
                }
                int k = 0;
                while (k < cells.size() && !Arrays.equals(cells.get(k), rows)) {
                    k++;
                }
                if (k == cells.size()) {
                    cells.add(rows);
                }
                cellOf[g] = k;
            }
            int width = cells.size() * adv;
            byte[] px = new byte[width * height];
            for (int k = 0; k < cells.size(); k++) {
                for (int r = 0; r < 10; r++) {
                    for (int c = 0; c < 5; c++) {
                        if ((cells.get(k)[r] >> (4 - c) & 1) != 0) {
                            px[(top + r - 1) * width + k * adv + left + c] = 1;
                        }
                    }
                }
            }
            out.writeShort(256);
            for (int g = 0; g < 256; g++) {
                out.writeShort(cellOf[g] * adv);
                out.writeShort(0);
                out.writeShort(adv);
                out.write(new byte[7]);
            }
            out.writeShort(0);
            writeBmp(out, width, height, px, new int[] {0xFF00FF, 0xFFFFFF});
        }
        out.close();
    }

    /**
     * 8-bit BMP as BmpImage.readBitmap reads it, little-endian: 14-byte file header ("BM", file
     * size, 0, pixel offset), 40-byte info header (biSize 40, width, height > 0, planes 1,
     * bitCount 8, compression 0, biSizeImage 0 so the reader skips nothing after the pixels,
     * 2835 ppm twice, clrUsed = palette size, 0), the palette as B, G, R, 0, then the rows bottom
     * row first, each padded to 4 bytes. Drawn pixels must use indices 0..127.
     */
    static void writeBmp(DataOutputStream o, int w, int h, byte[] px, int[] pal) throws IOException {
        int stride = (w + 3) & ~3, offset = 54 + 4 * pal.length;
        o.writeShort(0x424D);
        int[] head = {offset + stride * h, 0, offset, 40, w, h, 0x80001, 0, 0, 2835, 2835, pal.length, 0};
        for (int v : head) {
            o.writeInt(Integer.reverseBytes(v));
        }
        for (int c : pal) {
            o.writeInt(Integer.reverseBytes(c & 0xFFFFFF));
        }
        for (int y = h - 1; y >= 0; y--) {
            o.write(px, y * w, w);
            o.write(new byte[stride - w]);
        }
    }

    // ================================================================================ languages

    static final String[] LANGUAGE_NAMES = {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"};
    /** Prefix of every string of each language except 1 (the name) and 64..74 (keypad). */
    static final String[] LANGUAGE_PREFIX = {"", "[FR] ", "[IT] ", "[DE] ", "[ES] "};

    // ==================== STRING TABLE (one entry per string id; edit here) ====================
    // English placeholder wording. Ids 183..239 are reserved for stage data (titles, briefings):
    // fill them in when the stages are written. Id 1 is replaced by each language's own name.
    static final String[] STRINGS = {
        "Text 0", // 0
        "English", // 1 language name
        "Loading...", // 2 loading screen
        "OK", // 3 soft key: choose
        "Skip", // 4 soft key: skip / start
        "Text 5", // 5
        "More", // 6 soft key: next page
        "Delete", // 7 soft key: name entry delete
        "Yes", // 8 soft key
        "No", // 9 soft key
        "Back", // 10 soft key
        "Text 11", // 11
        "Pause", // 12 soft key in play
        "Clear", // 13 soft key: clear high scores
        "Text 14", // 14
        "Next", // 15 soft key: after the stage results
        "Change", // 16 soft key: options
        "Menu", // 17 soft key: high scores back to the menu
        "Exit", // 18 main menu item
        "Resume", // 19 pause menu item
        "Options", // 20 menu item and options title
        "Quit", // 21 menu item
        "No", // 22 menu item in the quit/restart questions (also the Back action)
        "Sound: on", // 23 options item
        "Sound: off", // 24 options item
        "Vibration: on", // 25 options item
        "Vibration: off", // 26 options item
        "Help", // 27 menu item and help title
        "About", // 28 menu item and about title
        "Play", // 29 menu item and play menu title
        "Continue", // 30 play menu item
        "New game", // 31 play menu item
        "Restart", // 32 menu item
        "Retry from checkpoint", // 33 game over menu item
        "High scores", // 34 main menu item
        "Stage list", // 35 play menu item and stage list title
        "Yes", // 36 quit question item
        "Exit", // 37 exit without question
        "Yes", // 38 restart question item
        "Difficulty", // 39 difficulty menu title
        "Reset data", // 40 options item
        "Website", // 41 main menu item
        // 42 help text
        "Moving: use the arrow keys or the keys 2, 4, 6 and 8.\n\n"
            + "Action: press FIRE or the key 5. Some stages let you hold it down to charge.\n\n"
            + "Menus: move with up and down, choose with FIRE or the right soft key, and go back "
            + "with the left soft key or the clear key.\n\n"
            + "Stages: every stage has its own goal, shown on the briefing screen before it "
            + "starts. Read it with up and down, then press FIRE to begin.\n\n"
            + "Checkpoints: once a checkpoint is reached, a retry starts from there instead of "
            + "from the start of the stage.\n\n"
            + "Pause: press the Pause soft key to stop the game. From the pause menu you can "
            + "resume, restart, change the options, read this help or quit.\n\n"
            + "Scores: at the end of a stage the bonuses are added to your score. The best "
            + "results are kept in the high score table.",
        // 43 about text; {0} is replaced by the version
        "Placeholder build\nVersion {0}\n\n"
            + "The pictures, fonts and texts of this version are simple placeholders made for "
            + "testing. They will be replaced later.",
        "Text 44", // 44
        "Text 45", // 45
        "Please confirm", // 46 question title
        "Exit the game?", // 47
        "Start a new game? The saved progress will be lost.", // 48
        "Restart from the last checkpoint?", // 49
        "Restart this stage from the beginning?", // 50
        "Quit to the main menu? You can go on from the last checkpoint later.", // 51
        "Quit to the main menu? The progress in this stage will be lost.", // 52
        "Clear all high scores?", // 53
        "Reset all saved data? Stages and scores will be cleared.", // 54
        "Text 55", // 55
        "Text 56", // 56
        "Paused", // 57 pause menu title
        "Text 58", // 58
        "Turn sound on?", // 59 sound question
        "No scores yet.", // 60 empty high score table
        "Text 61", // 61
        "Enter your name", // 62
        "Text 63", // 63
        " 0", // 64 name entry key 0
        ".,!?1", // 65 key 1
        "abc2", // 66 key 2
        "def3", // 67 key 3
        "ghi4", // 68 key 4
        "jkl5", // 69 key 5
        "mno6", // 70 key 6
        "pqrs7", // 71 key 7
        "tuv8", // 72 key 8
        "wxyz9", // 73 key 9
        "-*", // 74 key *
        "Easy", // 75 difficulty
        "Normal", // 76 difficulty
        "Hard", // 77 difficulty
        "High scores", // 78 high score title
        "Text 79", // 79
        "Text 80", // 80
        "Text 81", // 81
        "Text 82", // 82
        "Text 83", // 83
        "Loading", // 84 briefing loading bar
        "Game over", // 85 game over menu title
        "Text 86", // 86
        "Text 87", // 87
        "Text 88", // 88
        "Text 89", // 89
        "Text 90", // 90
        "Text 91", // 91
        "Text 92", // 92
        "Text 93", // 93
        "Text 94", // 94
        "Text 95", // 95
        "Text 96", // 96
        "Text 97", // 97
        "Text 98", // 98
        "Text 99", // 99
        "Text 100", // 100
        "Text 101", // 101
        "Text 102", // 102
        "Text 103", // 103
        "Text 104", // 104
        "Text 105", // 105
        "Text 106", // 106
        "Text 107", // 107
        "Text 108", // 108
        "Text 109", // 109
        "Text 110", // 110
        "Text 111", // 111
        "Text 112", // 112
        "Text 113", // 113
        "Text 114", // 114
        "Text 115", // 115
        "Text 116", // 116
        "Text 117", // 117
        "Text 118", // 118
        "Text 119", // 119
        "Text 120", // 120
        "Text 121", // 121
        "Text 122", // 122
        "Text 123", // 123
        "Text 124", // 124
        "Text 125", // 125
        "Text 126", // 126
        "Text 127", // 127
        "Text 128", // 128
        "Text 129", // 129
        "Text 130", // 130
        "Text 131", // 131
        "Text 132", // 132
        "Text 133", // 133
        "Text 134", // 134
        "Text 135", // 135
        "Text 136", // 136
        "Text 137", // 137
        "Text 138", // 138
        "Text 139", // 139
        "Text 140", // 140
        "Text 141", // 141
        "Text 142", // 142
        "Text 143", // 143
        "Text 144", // 144
        "Text 145", // 145
        "Text 146", // 146
        "Text 147", // 147
        "Text 148", // 148
        "Welcome!", // 149 intro caption
        "Too close!", // 150 chase warning
        "Checkpoint reached", // 151
        "Fully charged!", // 152
        "Area filled!", // 153
        "Bonus found!", // 154
        "Distance", // 155 chase bar label
        "Stage complete", // 156 results title
        "Stage score", // 157
        "Total score", // 158
        "Survival bonus", // 159
        "Text 160", // 160
        "Text 161", // 161
        "Text 162", // 162
        "Text 163", // 163
        "Text 164", // 164
        "Text 165", // 165
        "Text 166", // 166
        "Text 167", // 167
        "Text 168", // 168
        "Text 169", // 169
        "Text 170", // 170
        "Text 171", // 171
        "Text 172", // 172
        "Text 173", // 173
        "Text 174", // 174
        "Text 175", // 175
        "Text 176", // 176
        "Text 177", // 177
        "Thanks for playing!", // 178 outro caption
        "Text 179", // 179
        "Text 180", // 180
        "Text 181", // 181
        "Game paused. Press FIRE to continue.", // 182 interruption screen
        "Training yard", // 183
        "Star run", // 184
        "Night run", // 185
        "Creature lab", // 186
        "Text 187", // 187
        "Text 188", // 188
        "Text 189", // 189
        "Text 190", // 190
        "Reach the exit of the yard. Walls stop you, the slopes make you slide. Pick up the green box for health and the gold ones for the bonus. Watch out for the guards: they shoot.", // 191
        "Fly through the star field. Dodge the falling rocks or shoot them with FIRE, escape the chaser by holding FIRE, catch the parts on the board.", // 192
        "The same run by night, over another background.", // 193
        "Meet every creature of the lab and find the way out.", // 194
        "Text 195", // 195
        "Text 196", // 196
        "Text 197", // 197
        "Text 198", // 198
        "Time", // 199
        "Damage", // 200
        "Difficulty", // 201
        "Parts caught", // 202
        "Bonus items", // 203
        "Hits taken", // 204
        "Retries", // 205
        "Traps", // 206
        "Falls", // 207
        "Hint", // 208
        "Use the arrow keys to walk. Walls stop you; the corner slopes let you slide along them.", // 209
        "Gold boxes count for the bonus, the green box heals. Touch the red beacon on the right to finish.", // 210
        "This is a sign. Signs explain things the first time you touch them.", // 211
        "Halfway there!", // 212
        "Keep going, the beacon is on the right.", // 213
        "FIRE shoots what falls at you, LEFT and RIGHT step aside. Hold FIRE to charge a burst when the chaser comes.", // 214
        "The outpost. Walk around with the arrow keys; the run goes on by itself.", // 215
        "Text 216", // 216
        "Text 217", // 217
        "Text 218", // 218
        "Text 219", // 219
        "Text 220", // 220
        "Text 221", // 221
        "Text 222", // 222
        "Text 223", // 223
        "Text 224", // 224
        "Text 225", // 225
        "Text 226", // 226
        "Text 227", // 227
        "Text 228", // 228
        "Text 229", // 229
        "The camera drone is back with you.", // 230
        "Something stirs in the dark corner. Press FIRE to face it, then press the keys it shows before it reaches you.", // 231
        "You broke free of the trap!", // 232
        "The trap bit you before it broke.", // 233
        "Both creatures are gone: the door to the exit opens.", // 234
        "The door is open. Checkpoint reached.", // 235
        "You won the duel!", // 236
        "The rope creaks.", // 237
        "Welcome to the creature lab. Walk with the arrow keys. When a key prompt shows next to you, press that key: FIRE starts most encounters, UP grabs a rope, DOWN lets go of it.", // 238
        "Every creature here does something different: some shoot, some leap, some run at you, some can be ridden. Find the exit behind the door in the lower right room.", // 239
    };
    // ================================================================= END OF STRING TABLE

    /**
     * Languages.bin, big-endian, as GameScreen.loadLanguages reads it: short L (5); per language
     * int blockLen, short S (240), then S strings by writeUTF (unsigned short length + modified
     * UTF-8). blockLen counts everything after itself: 2 + sum of (2 + UTF length). Language
     * order: English, French, Italian, German, Spanish. The non-English tables are the English
     * wording with a code prefix, except string 1 (the language's own name) and the keypad
     * strings 64..74.
     */
    static void writeLanguages(File file) throws IOException {
        if (STRINGS.length != 240) {
            throw new IllegalStateException("string table has " + STRINGS.length + " entries");
        }
        DataOutputStream out = open(file);
        out.writeShort(LANGUAGE_NAMES.length);
        for (int l = 0; l < LANGUAGE_NAMES.length; l++) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(block);
            b.writeShort(STRINGS.length);
            for (int i = 0; i < STRINGS.length; i++) {
                b.writeUTF(i == 1 ? LANGUAGE_NAMES[l] : i >= 64 && i <= 74 ? STRINGS[i] : LANGUAGE_PREFIX[l] + STRINGS[i]);
            }
            out.writeInt(block.size());
            block.writeTo(out);
        }
        out.close();
    }

    /**
     * lan1.png / lan2.png: 100x70 RGB PNG, 5 rows of 14 px, row i = LANGUAGE_NAMES[i] centred in
     * the pixel font (glyph rows -1..8 at y 14i+2..14i+11). lan1 is light text on black; lan2 the
     * highlighted version: black text on a bright bar covering y 14i+1..14i+12 of every row (the
     * rows LanguageCanvas shows through its clip).
     */
    static void writeLanImage(File file, boolean highlight) throws IOException {
        int w = 100, h = 70;
        int[] px = new int[w * h];
        for (int i = 0; i < 5; i++) {
            if (highlight) {
                Arrays.fill(px, (14 * i + 1) * w, (14 * i + 13) * w, 0xFFC830);
            }
            String s = LANGUAGE_NAMES[i];
            drawText(px, w, s, (w - 6 * s.length() + 1) / 2, 14 * i + 3, highlight ? 0x000000 : 0xE0E0E0);
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, px, 0, w);
        ImageIO.write(image, "png", file);
    }

    // ==================================================================================== banks

    /** Offset marker: centre the frame on the draw point (offset = -size / 2). */
    static final int C = Integer.MIN_VALUE;
    /** Colours that frame ranges cycle through (colour -n in FRAMES = first n of these). */
    static final int[] HUES = {0xC03030, 0x30A030, 0x3050C0, 0xC0A030, 0xA030A0, 0x30A0A0, 0xE07020, 0x909090,
        0xFF8080, 0x80FF80, 0x8080FF, 0xFFFF80, 0xFF80FF, 0x80FFFF, 0xFFC080, 0xD0D0D0};
    static final int DARK = 0x282830, PANEL = 0x141C30;

    /**
     * BANK TABLE: one row per range of frame ids: bank, first id, last id, width, height,
     * x offset, y offset (C = centred), colour (0xRRGGBB, or -n to cycle the first n HUES by id),
     * border (1 = 1-px darker border). Add banks or frames by adding rows.
     */
    static final int[][] FRAMES = {
        // intro/outro pictures
        {9, 1128, 1128, 160, 120, C, C, 0x2850C0, 1},
        {12, 1124, 1124, 160, 120, C, C, 0x30A040, 1},
        {0, 1127, 1127, 160, 120, C, C, 0xC04030, 1},
        // menu UI
        {15, 1056, 1056, 9, 5, C, C, 0xF0D040, 0}, // arrow down
        {15, 1059, 1059, 9, 5, C, C, 0xF0D040, 0}, // arrow up
        {15, 1060, 1060, 220, 300, C, C, PANEL, 0},
        {15, 1061, 1061, 230, 310, C, C, PANEL, 0},
        {15, 1062, 1062, 236, 80, C, C, 0x1C2840, 0}, // help window
        {15, 1063, 1063, 180, 60, -90, -140, 0x6040A0, 1}, // logo
        {15, 1064, 1064, 230, 310, C, C, PANEL, 0}, // loading panel
        // HUD
        {30, 6, 6, 12, 12, C, C, 0x505050, 1}, // marker off
        {30, 7, 7, 12, 12, C, C, 0xFF4040, 1}, // marker on
        {30, 440, 452, 16, 16, C, C, -16, 1}, // icons
        {30, 900, 900, 12, 12, C, C, 0x40C0FF, 1},
        {30, 918, 918, 211, 9, C, C, DARK, 1}, // back
        {30, 919, 919, 211, 9, C, C, 0x40E040, 1}, // front
        {30, 922, 922, 167, 9, C, C, DARK, 1}, // back
        {30, 923, 923, 167, 9, C, C, 0xE0C030, 1}, // front
        {30, 925, 925, 240, 14, C, C, 0x101010, 0}, // bar background
        {30, 926, 926, 23, 42, C, C, 0x40A0FF, 1}, // front
        {30, 927, 927, 23, 42, C, C, DARK, 1}, // back
        {30, 946, 946, 120, 10, C, C, 0x303030, 1}, // gauge background
        {30, 947, 947, 4, 8, C, C, 0xE04040, 0}, // gauge tile
        {30, 948, 948, 6, 8, C, C, 0xFFA040, 0}, // gauge end
        {30, 950, 950, 96, 12, C, C, 0xFFE040, 1}, // front
        {30, 951, 951, 96, 12, C, C, DARK, 1}, // back
        {30, 1106, 1106, 40, 64, C, C, 0x4080C0, 1},
        {30, 1107, 1107, 40, 64, C, C, 0xC08040, 1},
        {30, 1112, 1112, 12, 29, C, C, DARK, 1}, // back
        {30, 1113, 1113, 12, 29, C, C, 0x40FFC0, 1}, // front
        {30, 1119, 1119, 12, 40, C, C, DARK, 1}, // back
        {30, 1120, 1120, 12, 40, C, C, 0xFF6020, 1}, // front
        {30, 1121, 1121, 16, 4, C, C, 0xFFFFFF, 0}, // marker
        // level art for the placeholder levels
        {20, 100, 100, 15, 17, C, C, 0x6A6A78, 1}, // wall tile (one collision cell)
        {20, 101, 101, 15, 17, C, C, 0x8A7A50, 1}, // slope tile
        {20, 102, 102, 15, 17, C, C, 0x4A6A4A, 1}, // low wall tile
        {20, 103, 103, 16, 16, 0, 0, 0x14161C, 0}, // floor, drawn from its top-left corner
        {20, 104, 131, 16, 16, C, C, -8, 1}, // objects
        {20, 200, 263, 16, 16, C, C, -16, 1}, // actors
        {20, 300, 315, 16, 16, C, C, -16, 1}, // lab player, one frame per state
        {20, 320, 349, 16, 16, C, C, -16, 1}, // lab creatures
        {20, 350, 350, 21, 17, -21, -8, 0xA06030, 1}, // door, left half
        {20, 351, 351, 21, 17, 0, -8, 0xA06030, 1}, // door, right half
        {20, 352, 355, 18, 14, C, C, -8, 1}, // lab objects
        {20, 360, 360, 8, 8, -4, -10, 0x40E040, 0}, // key glyphs, row 0: up, down, left, right, fire
        {20, 361, 361, 8, 8, -4, 2, 0x4080FF, 0},
        {20, 362, 362, 8, 8, -10, -4, 0xF0E040, 0},
        {20, 363, 363, 8, 8, 2, -4, 0xF040F0, 0},
        {20, 364, 364, 8, 8, -4, -4, 0xF04040, 0},
        {20, 365, 365, 8, 8, -4, -10, 0xFFFFFF, 0}, // row 1 (lit)
        {20, 366, 366, 8, 8, -4, 2, 0xFFFFFF, 0},
        {20, 367, 367, 8, 8, -10, -4, 0xFFFFFF, 0},
        {20, 368, 368, 8, 8, 2, -4, 0xFFFFFF, 0},
        {20, 369, 369, 8, 8, -4, -4, 0xFFFFFF, 0},
        {20, 370, 370, 8, 8, -4, -10, 0x506050, 0}, // row 2 (pressed)
        {20, 371, 371, 8, 8, -4, 2, 0x505870, 0},
        {20, 372, 372, 8, 8, -10, -4, 0x686040, 0},
        {20, 373, 373, 8, 8, 2, -4, 0x684068, 0},
        {20, 374, 374, 8, 8, -4, -4, 0x704040, 0},
        {20, 375, 375, 24, 24, C, C, 0x203050, 1}, // glyph backgrounds of rows 0, 1 and 2
        {20, 376, 376, 24, 24, C, C, 0x4070C0, 1},
        {20, 377, 377, 24, 24, C, C, 0x303030, 1},
        {20, 380, 388, 12, 12, C, C, -8, 0}, // lab effects and the rope's end
        {20, 1075, 1076, 24, 24, C, C, -4, 1}, // floaters
        {20, 1083, 1083, 24, 24, C, C, 0xE0E0FF, 1},
        // action sequences: ship, its burst, chaser, rocks, board part
        {20, 264, 265, 20, 24, C, C, 0x50B0FF, 1},
        {20, 266, 266, 20, 28, C, C, 0xFFFF60, 1},
        {20, 267, 267, 36, 28, C, C, 0x802020, 1},
        {20, 268, 269, 28, 28, C, C, 0x8A6A4A, 1},
        {20, 270, 270, 22, 16, C, C, 0x40C040, 1},
    };

    /**
     * res<N>.bin, big-endian, as GameCanvas.loadPendingResources reads it: short frameCount; per
     * frame short frameId, sourceX, sourceY, width, height, xOffset, yOffset (the frame is drawn
     * at draw point + offset); then one 8-bit BMP sheet (writeBmp) holding all frames as flat
     * blocks. Sheet index 0 = 0xFF00FF (transparent), then one index per colour used. Frames of
     * the same size, colour and border share one block, and a borderless frame may use the
     * top-left part of a larger borderless block of its colour.
     */
    static void writeBanks(File dir) throws IOException {
        TreeSet<Integer> banks = new TreeSet<>();
        for (int[] row : FRAMES) {
            banks.add(row[0]);
        }
        for (int bank : banks) {
            List<int[]> frames = new ArrayList<>(); // id, w, h, ox, oy, colour, border, sx, sy
            int sheetW = 256;
            for (int[] r : FRAMES) {
                for (int id = r[1]; r[0] == bank && id <= r[2]; id++) {
                    int colour = r[7] >= 0 ? r[7] : HUES[(id - r[1]) % -r[7]];
                    frames.add(new int[] {id, r[3], r[4], r[5] == C ? -r[3] / 2 : r[5], r[6] == C ? -r[4] / 2 : r[6],
                        colour, r[8], 0, 0});
                    sheetW = Math.max(sheetW, r[3]);
                }
            }
            // shelf packing, tallest first
            List<int[]> order = new ArrayList<>(frames);
            order.sort((a, b) -> a[2] != b[2] ? b[2] - a[2] : a[1] != b[1] ? b[1] - a[1] : a[0] - b[0]);
            List<int[]> blocks = new ArrayList<>();
            int x = 0, y = 0, shelf = 0;
            for (int[] f : order) {
                int[] use = null;
                for (int[] b : blocks) {
                    if (b[5] == f[5] && b[6] == f[6] && (b[6] == 0 ? b[1] >= f[1] && b[2] >= f[2] : b[1] == f[1] && b[2] == f[2])) {
                        use = b;
                        break;
                    }
                }
                if (use == null) {
                    if (x + f[1] > sheetW) {
                        x = 0;
                        y += shelf;
                        shelf = 0;
                    }
                    f[7] = x;
                    f[8] = y;
                    x += f[1];
                    shelf = Math.max(shelf, f[2]);
                    blocks.add(use = f);
                }
                f[7] = use[7];
                f[8] = use[8];
            }
            int sheetH = y + shelf;
            List<Integer> palette = new ArrayList<>(List.of(0xFF00FF));
            byte[] px = new byte[sheetW * sheetH];
            for (int[] b : blocks) {
                int fill = index(palette, b[5]), edge = index(palette, b[6] != 0 ? (b[5] >> 1) & 0x7F7F7F : b[5]);
                for (int j = 0; j < b[2]; j++) {
                    for (int i = 0; i < b[1]; i++) {
                        boolean border = i == 0 || j == 0 || i == b[1] - 1 || j == b[2] - 1;
                        px[(b[8] + j) * sheetW + b[7] + i] = (byte) (border ? edge : fill);
                    }
                }
            }
            if (palette.size() > 128) {
                throw new IllegalStateException("bank " + bank + " uses more than 127 colours");
            }
            DataOutputStream out = open(new File(dir, "res" + bank + ".bin"));
            out.writeShort(frames.size());
            for (int[] f : frames) {
                for (int k : new int[] {0, 7, 8, 1, 2, 3, 4}) {
                    out.writeShort(f[k]);
                }
            }
            int[] pal = new int[palette.size()];
            for (int i = 0; i < pal.length; i++) {
                pal[i] = palette.get(i);
            }
            writeBmp(out, sheetW, sheetH, px, pal);
            out.close();
        }
    }

    static int index(List<Integer> palette, int colour) {
        if (!palette.contains(colour)) {
            palette.add(colour);
        }
        return palette.indexOf(colour);
    }

    // ========================================================= data

    /**
     * Data.bin, big-endian, read by GameUtil.initialize in this order: effect types
     * (EffectType.load), projectile types (GameScreen.loadShotTypes), sprite types
     * (SpriteType.readAll), state tables (SpriteType.readStateTables), frame sets and input
     * sequences (GameCanvas.readSequences), help items (GameScreen.readItems), stages, difficulty
     * rows, bonus types and key glyphs (GameScreen.readStages).
     */
    static void writeData(File file) throws IOException {
        DataOutputStream out = open(file);
        // Effect types: int duration ms, int frame set, int layer. Ids 0-9 yard, 10-19 action
        // sequences, 20-29 creature lab; unused ids repeat effect 0.
        int[][][] effects = {
            {{300, 10, 4}, {400, 11, 4}, {200, 12, 3}}, // 0-9 yard: spark, sparkle, flash
            {}, // 10-19 action sequences
            {{600, 78, 4}, {400, 79, 3}, {600, 68, 4}, {300, 10, 4}}}; // 20-29 lab: burst, sparks, flame, hit
        out.writeShort(30);
        for (int i = 0; i < 30; i++) {
            int[][] part = effects[i / 10];
            writeInts(out, i % 10 < part.length ? part[i % 10] : effects[0][0]);
        }
        // Projectile types: int damage, int speed (16.16 units/s), int effect on an actor, int
        // effect on a wall, short unused, int longest trail squared (pixels), int core colour,
        // int edge colour, int lifetime ms.
        int[][] shots = {
            {10, 393216, 0, 0, 0, 64, 0xFFFF40, 0xA02000, 2000},
            {20, 524288, 0, 0, 0, 100, 0x80FFFF, 0x2040A0, 1500},
            {5, 327680, 1, 1, 0, 36, 0xFFFFFF, 0x606060, 2500},
            {10, 393216, 0, 0, 0, 64, 0xFF80FF, 0x600060, 2000},
            {10, 393216, 0, 0, 0, 64, 0xFF80FF, 0x600060, 2000},
            {10, 393216, 0, 0, 0, 64, 0xFF80FF, 0x600060, 2000},
            {8, 262144, 0, 0, 0, 49, 0xFFA040, 0x803000, 1800},
            {10, 393216, 0, 0, 0, 64, 0x40FF40, 0x006000, 2000}};
        out.writeShort(shots.length);
        for (int[] t : shots) {
            for (int j = 0; j < 9; j++) {
                if (4 == j) {
                    out.writeShort(t[j]);
                } else {
                    out.writeInt(t[j]);
                }
            }
        }
        byte[][] types = spriteTypes();
        out.writeShort(types.length);
        for (byte[] t : types) {
            out.write(t);
        }
        // State tables: state id, loop mode (0 wrap, 1 hold, 2 stop on the last frame), flags.
        int[][] states = {{5, 2, 0}, {13, 2, 0}, {17, 2, 0}, {7, 2, 0}, {8, 2, 0}, {9, 2, 0}, {12, 2, 0}, {15, 1, 0},
            {16, 2, 0}, {24, 2, 0}, {25, 2, 0}, {33, 2, 0}};
        out.writeShort(states.length);
        for (int[] st : states) {
            writeInts(out, st);
        }
        writeSequences(out, FRAME_SETS);
        // Key sequences of the absorb encounter, glyphs 0 up, 1 down, 2 left, 3 right, 4 fire: set
        // 2 holds those drawn at random (set 1 would hold the fixed ones a creature names).
        writeSequences(out, new short[][][] {{}, {}, {{0, 1, 4}, {2, 3, 4}, {3, 2, 0}}});
        // Help items: short label count; per label int id, short value, int text id; short item
        // count; per item byte key, short text count, per text int label id and int text id.
        out.writeShort(1);
        out.writeInt(0);
        out.writeShort(0);
        out.writeInt(208);
        int[][] items = {{1, 209, 210}, {18, 211},
            {2, 214}, // 2: the action sequences' hint
            {19, 238, 239}};
        out.writeShort(items.length);
        for (int[] item : items) {
            out.writeByte(item[0]);
            out.writeShort(item.length - 1);
            for (int k = 1; k < item.length; k++) {
                out.writeInt(0);
                out.writeInt(item[k]);
            }
        }
        // Stages: 8 ints (title index, graphics bank, Levels.bin block, state, alternative
        // background, HUD bar type, bonus mask, time limit ms), banks, title and briefing ids.
        int[][] stages = {
            {0, 20, 0, 41, 0, 3, 1 | 2 | 4 | 16 | 64, 120000},
            {1, 20, 1, 42, 0, 4, 1 | 4 | 8 | 32, 180000},
            {2, 20, 2, 42, 1, 4, 1 | 4 | 8, 180000},
            {3, 20, 3, 41, 0, 2, 1 | 2 | 4 | 64 | 128, 240000}};
        out.writeShort(stages.length);
        for (int i = 0; i < stages.length; i++) {
            for (int v : stages[i]) {
                out.writeInt(v);
            }
            out.writeShort(2);
            out.writeShort(20);
            out.writeShort(30);
            out.writeInt(183 + i);
            out.writeInt(191 + i);
        }
        // Difficulty rows of 16.16 factors: max health of scaled types, pickup health, damage to
        // scaled types, unused, score multiplier (plain int), trap time, charge gain.
        int[][] rows = {
            {65536, 98304, 32768, 0, 1, 98304, 98304},
            {65536, 65536, 65536, 0, 2, 65536, 65536},
            {98304, 49152, 98304, 0, 3, 49152, 49152}};
        out.writeShort(rows.length);
        for (int[] row : rows) {
            out.writeShort(row.length);
            for (int v : row) {
                out.writeInt(v);
            }
        }
        out.writeShort(9); // bonus types: flag and label text id
        for (int i = 0; i < 9; i++) {
            out.writeInt(1 << i);
            out.writeInt(199 + i);
        }
        // Key glyphs (GameScreen.drawGlyph): rows normal, lit and pressed of up, down, left, right
        // and fire, then one background frame per row.
        out.writeShort(3);
        for (int row = 0; row < 3; row++) {
            out.writeShort(5);
            for (int g = 0; g < 5; g++) {
                out.writeShort(360 + 5 * row + g);
            }
        }
        out.writeShort(3);
        for (int row = 0; row < 3; row++) {
            out.writeShort(375 + row);
        }
        out.close();
    }

    static void writeInts(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeInt(v);
        }
    }

    /** GameCanvas.readSequences layout: short sets; per set short rows; per row short n, n shorts. */
    static void writeSequences(DataOutputStream out, short[][][] sets) throws IOException {
        out.writeShort(sets.length);
        for (short[][] set : sets) {
            out.writeShort(set.length);
            for (short[] row : set) {
                out.writeShort(row.length);
                for (short v : row) {
                    out.writeShort(v);
                }
            }
        }
    }

    /**
     * Frame sets: [set][direction][step] = frame id (bank 20). Sets 0-19 serve the yard, 20-39
     * the action sequences, 40-79 the creature lab; unused ids repeat set 0.
     */
    static final short[][][] FRAME_SETS = sections(new short[][][][] {
        { // 0-19 yard
            {{200}}, {{201, 202}}, {{203}}, {{204, 205}}, // 0-3 player idle, walk, pain, death
            {{210}}, {{211, 212}}, {{220}}, {{221, 222}}, {{223}}, {{224}}, // 4-9 guard, walker, items
            {{225, 226, 227}}, {{228, 229}}, {{230}}, // 10-12 effects: spark, sparkle, flash
        },
        { // 20-39 action sequences
            {{264, 265}}, {{266}}, {{267}}, {{268}}, {{269}}, {{270}}, // 20-25 ship, burst, chaser, rocks, part
        },
        { // 40-79 creature lab
            {{300}}, {{301, 302}}, {{303}}, {{304}}, {{305}}, {{306}}, // 40-45 player idle, walk, pain, death, block, ride
            {{307}}, {{308}}, {{309, 310, 311, 312}}, {{313}}, {{314}}, {{315}}, // 46-51 jump, swing, caught, absorb, shoot, dive
            {{320, 321}}, {{322, 323}}, {{324}}, {{325}}, {{326, 327}}, {{328}}, // 52-57 drone, walker, sentry, flash, firing, cover
            {{329}}, {{330}}, {{331, 332, 333}}, {{334, 335}}, {{336}}, {{337, 338}}, // 58-63 crate, spawner, puff, critter, turret, leaper
            {{339, 340}}, {{341, 342}}, {{343}}, {{344, 345}}, {{385, 386, 387}}, {{350, 351}}, // 64-69 runner, trap, crusher, crushing, flame, door
            {{346}}, {{347}}, {{348}}, {{349}}, {{352}}, {{353}}, {{354}}, {{355}}, // 70-77 duelist, struck, hole, rope, slide, track, key, gem
            {{380, 381, 382}}, {{383, 384}}, // 78-79 effects: burst, sparks
        }}, new int[] {0, 20, 40, 80});

    /** Joins sections of sets so that section k starts at index starts[k]; gaps repeat set 0. */
    static short[][][] sections(short[][][][] parts, int[] starts) {
        short[][][] all = new short[starts[starts.length - 1]][][];
        for (int k = 0; k < parts.length; k++) {
            for (int i = starts[k]; i < starts[k + 1]; i++) {
                all[i] = i - starts[k] < parts[k].length ? parts[k][i - starts[k]] : parts[0][0];
            }
        }
        return all;
    }

    // ============================================================================ sprite types

    /** 16.16 fixed point of a decimal value. */
    static int fx(double v) {
        return (int) Math.round(v * 65536);
    }

    /**
     * One SpriteType record (SpriteType.read): int kind, short health, int option flags, int
     * initial state flags, short tag count, then each tag as int tag and its payload.
     */
    static final class Type {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream tags = new DataOutputStream(bytes);
        final int kind, health, flags, initialFlags;
        int count;

        Type(int kind, int health, int flags, int initialFlags) {
            this.kind = kind;
            this.health = health;
            this.flags = flags;
            this.initialFlags = initialFlags;
        }

        Type tag(int tag, int... ints) throws IOException {
            count++;
            tags.writeInt(tag);
            for (int v : ints) {
                tags.writeInt(v);
            }
            return this;
        }

        /** Tag 0: state animations, rows of state, frame set, second frame set, duration ms. */
        Type anims(int... rows) throws IOException {
            count++;
            tags.writeInt(0);
            tags.writeInt(0);
            tags.writeShort(rows.length / 4);
            for (int v : rows) {
                tags.writeInt(v);
            }
            return this;
        }

        /** Tag 2: collision mask, pass mask, slides along walls. */
        Type moves(int mask, int pass, boolean slides) throws IOException {
            count++;
            tags.writeInt(2);
            tags.writeInt(mask);
            tags.writeInt(pass);
            tags.writeBoolean(slides);
            return this;
        }

        /** Tags 5 and 16: attack rows of 12 ints, each without muzzle offsets. */
        Type attacks(int[]... rows) throws IOException {
            count += 2;
            tags.writeInt(5);
            tags.writeShort(rows.length);
            for (int[] r : rows) {
                for (int v : r) {
                    tags.writeInt(v);
                }
            }
            tags.writeInt(16);
            tags.writeShort(rows.length);
            for (int i = 0; i < rows.length; i++) {
                tags.writeShort(0);
            }
            return this;
        }

        /** Tag 6: interval between bursts in ms. */
        Type interval(int ms) throws IOException {
            count++;
            tags.writeInt(6);
            tags.writeInt(ms);
            tags.writeBoolean(true);
            tags.writeInt(0);
            return this;
        }

        /** Tag 24: absorb key sequence (-1 random, else one of the fixed ones), finish at once. */
        Type absorbs(int slot, boolean atOnce) throws IOException {
            count++;
            tags.writeInt(24);
            tags.writeInt(slot);
            tags.writeBoolean(atOnce);
            return this;
        }

        /** Tag 18: body tag required on the path, starts walking. */
        Type walks(int mask, boolean starts) throws IOException {
            count++;
            tags.writeInt(18);
            tags.writeInt(mask);
            tags.writeBoolean(starts);
            return this;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(all);
            o.writeInt(kind);
            o.writeShort(health);
            o.writeInt(flags);
            o.writeInt(initialFlags);
            o.writeShort(count);
            o.write(bytes.toByteArray());
            return all.toByteArray();
        }
    }

    static int abilities(int... bits) {
        int a = 0;
        for (int b : bits) {
            a |= 1 << b;
        }
        return a;
    }

    /** Option bits: 1 the player (counts damage), 2 an enemy. Pass-through state flag 0x10000. */
    static final int PLAYER = 1, ENEMY = 2, PASS = 0x10000;

    /**
     * SPRITE TYPE TABLE: the index in this list is the type id used by levels and scripts. Ids
     * 0-19 serve the yard, 20-39 the action sequences, 40-79 the creature lab.
     */
    static byte[][] spriteTypes() throws IOException {
        List<Type> t = new ArrayList<>();
        yardTypes(t);
        pad(t, 20);
        sequenceTypes(t);
        pad(t, 40);
        labTypes(t);
        pad(t, 80);
        sequenceCodeTypes(t);
        byte[][] out = new byte[t.size()][];
        for (int i = 0; i < out.length; i++) {
            out[i] = t.get(i).bytes();
        }
        return out;
    }

    /** Fills the list up to size with plain bodies (kind 44: touching them does nothing). */
    static void pad(List<Type> t, int size) throws IOException {
        while (t.size() < size) {
            t.add(new Type(44, 1, 0, PASS).tag(1, 0, fx(0.1), 0).tag(3, abilities(1), 3));
        }
    }

    /** Action sequence types, ids 20-39. */
    static void sequenceTypes(List<Type> t) throws IOException {
        // 20 ship (the player): sidesteps and moves by walked paths (ability 8) at 6 units/s,
        // shoots shot type 1 every 0.3 s, state 10 is its burst
        t.add(new Type(2, 100, PLAYER, 0).anims(1, 20, -1, 300, 10, 21, -1, 300)
            .tag(1, 0, fx(0.3), 0).tag(3, abilities(0, 1, 8), 3).tag(4, 1, 1, 1).tag(8, fx(6)).tag(15, 3)
            .attacks(new int[] {0, 1, -1, 0, 0, 0, 300, 0, 0, 0, 3, 0}));
    }

    /**
     * Types the action sequence code spawns by number: 7 hit effect, 11 chaser, 12 board and wave
     * part, 13 camera, 41 and 42 falling rocks. They replace the padding at those ids.
     */
    static void sequenceCodeTypes(List<Type> t) throws IOException {
        // 13 camera (kind 13): the view centres on it
        t.set(13, new Type(13, 1, 0, PASS));
        // 7 hit effect: shares the player's position and shows nothing
        t.set(7, new Type(44, 1, 0, PASS));
        // 11 chaser
        t.set(11, new Type(3, 50, 0, PASS).anims(1, 22, -1, 400).tag(3, abilities(0), 3));
        // 41, 42 falling rocks: one hit breaks them
        for (int set = 23; set <= 24; set++) {
            t.set(41 + set - 23, new Type(3, 1, ENEMY, 0).anims(1, set, -1, 400).tag(1, 0, fx(0.5), 0).tag(3, abilities(0, 1), 3));
        }
        // 12 board and wave part: walks at 5 units/s, shoots shot type 0
        t.set(12, new Type(3, 10, ENEMY, 0).anims(1, 25, -1, 400).tag(1, 0, fx(0.3), 0).tag(3, abilities(0, 1, 8), 3)
            .tag(4, 1, 1, 1).tag(8, fx(5)).attacks(new int[] {0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 3, 0}));
    }

    /**
     * Creature lab types, ids 40-79. Kinds 9, 10, 13, 43, 75 and 76 select behaviours; the
     * others only need to avoid the kinds that touching reacts to (0, 1, 12, 16, 21, 44).
     */
    static void labTypes(List<Type> t) throws IOException {
        // 40 player: walks, takes targets, has an attach point above its head and shoots from
        // cover; state flag 2048 lets line tests pass it, 0x40000 lets weapons hit it
        t.add(new Type(2, 100, PLAYER, 2048 | 0x40000).anims(1, 40, -1, 400, 2, 41, -1, 300, 3, 42, -1, 300,
                5, 43, -1, 600, 7, 44, -1, 300, 8, 42, -1, 300, 11, 45, -1, 400, 12, 46, -1, 300, 13, 46, -1, 500,
                14, 47, -1, 400, 15, 48, -1, 800, 16, 49, -1, 400, 17, 49, -1, 400, 24, 50, -1, 300, 25, 50, -1, 200,
                30, 44, -1, 300, 33, 51, -1, 300)
            .tag(1, 0, fx(0.18), 0).moves(PASS | 2, 0, true).tag(3, abilities(0, 1, 2, 3, 7, 14), 3).tag(4, 1, 2, 3)
            .tag(8, fx(2)).tag(14, 0, -12).attacks(new int[] {0, 0, -1, 0, 0, 0, 0, 0, 25, 0, 3, 0}));
        // 41, 42: the sequence's falling rocks (sequenceCodeTypes)
        t.add(null);
        t.add(null);
        // 43 sentry: walks and shoots when the script tells it to
        t.add(new Type(5, 30, 0, 0).anims(1, 54, -1, 400).tag(1, 0, fx(0.25), 0).tag(3, abilities(0, 1, 6, 7), 3)
            .tag(4, 1, 1, 1).tag(8, fx(1.5)).attacks(new int[] {0, 7, -1, 0, 0, 0, 500, 0, 0, 0, 3, 0}));
        // 44 flash plate: flashes at a player standing on it; the player can jump over it
        t.add(new Type(6, 1, 0, PASS).anims(1, 55, -1, 400, 9, 56, -1, 400).tag(1, 0, fx(0.8), 0)
            .tag(3, abilities(0, 1, 22), 1).tag(10, 0, -1, 20));
        // 45 cover: LEFT takes cover along its path, FIRE shoots from its contact point
        t.add(new Type(7, 1, 0, 0).anims(1, 57, -1, 400).tag(1, 1, fx(0.5), 0).tag(3, abilities(0, 15, 19), 3)
            .tag(10, 11, -1, 0).tag(25, 2));
        // 46 crate with physics: a shot knocks it away
        t.add(new Type(8, 100, 0, 0).anims(1, 58, -1, 400).tag(1, 0, fx(0.3), 0).moves(0, 0, false)
            .tag(3, abilities(0, 1, 2, 20), 3).tag(4, 1, 1, 1).tag(23, fx(27), fx(0.5)));
        // 47 spawner: FIRE fills one of its 3 slots with a critter (48 puffs up as it does)
        t.add(new Type(8, 1, 0, 0).anims(1, 59, -1, 400).tag(1, 1, fx(0.4), 0).tag(3, abilities(0, 1, 11), 3)
            .tag(21, 3, 48).tag(11, 49));
        // 48 puff (kind 44): goes when touched
        t.add(new Type(44, 1, 0, PASS).anims(1, 60, -1, 600).tag(1, 0, fx(0.5), 0).tag(3, abilities(0, 1), 4));
        // 49 critter: an enemy the cover's shot takes
        t.add(new Type(14, 10, ENEMY, 0).anims(1, 61, -1, 400).tag(1, 0, fx(0.2), 0).tag(3, abilities(0, 1), 3));
        // 50 turret: shoots at the node nearest to the player
        t.add(new Type(3, 30, 0, 0).anims(1, 62, -1, 400).tag(1, 1, fx(0.3), 0).tag(3, abilities(0, 1, 21), 3)
            .tag(4, 1, 1, 1).attacks(new int[] {0, 2, -1, 0, 0, 0, 0, 0, 0, 4096, 3, 0}).interval(1200).tag(17, 65536));
        // 51 nodes: contact points marked for shooters (state flag 1024), not drawn
        t.add(new Type(19, 1, 0, 1024).tag(3, 0, 1));
        // 52 leaper: lurks, then leaps to a node near the player and shoots
        t.add(new Type(3, 30, 0, 0).anims(1, 63, -1, 400, 2, 63, -1, 300).tag(1, 0, fx(0.25), 0)
            .tag(3, abilities(0, 1, 10), 3).tag(4, 1, 2, 1).tag(8, fx(4)).tag(22, fx(1.5))
            .attacks(new int[] {0, 6, -1, 0, 0, 0, 800, 0, 0, 0, 3, 0}));
        // 53 runner: FIRE makes it run at the player, who must key in its sequence first
        t.add(new Type(15, 30, 8, PASS).anims(1, 64, -1, 300).tag(1, 0, fx(0.25), 0).tag(3, abilities(0, 1, 16), 3)
            .tag(8, fx(2)).tag(10, 16, 20, 0).absorbs(-1, false));
        // 54 trap: snaps the player (state flag 16) once the script arms it
        t.add(new Type(17, 1, 8, 16 | PASS).anims(1, 65, -1, 400).tag(1, 0, fx(0.4), 0).tag(3, abilities(0, 1, 18), 1)
            .tag(10, 15, -1, 0));
        // 55 crusher: every 1.2 s it crushes for 0.6 s, with sparks; not solid (state flag 2), as
        // state flag 0x10000 would keep its effect from playing
        t.add(new Type(18, 1, 0, 2).anims(1, 66, -1, 1200, 10, 67, -1, 600).tag(1, 0, fx(0.35), 0)
            .tag(3, abilities(0, 1, 13), 3).tag(10, 3, 21, 10));
        // 56 torch: a flame that never goes out
        t.add(new Type(19, 1, 0, 0).tag(3, abilities(17), 3).tag(10, 0, 22, 0));
        // 57 door: opened and closed by the script
        t.add(new Type(20, 1, 0, 0).tag(1, 2, fx(0.75), fx(0.25)).tag(3, abilities(1, 9), 3).tag(19, fx(0.75), 0, 69, 3));
        // 58 duelist (kind 43): a timing duel over the rounds its path names
        t.add(new Type(43, 30, 0, 0).anims(1, 70, -1, 400, 2, 70, -1, 300, 3, 71, -1, 300, 19, 71, -1, 2000)
            .tag(1, 0, fx(0.25), 0).tag(3, abilities(0, 1, 23), 3).tag(4, 1, 2, 3).tag(8, fx(2)).tag(10, 0, 23, 0));
        // 59 hole (kind 75): FIRE dives in, the player comes out at its own path's point
        t.add(new Type(75, 1, 0, PASS).anims(1, 72, -1, 400).tag(1, 0, fx(0.35), 0).tag(3, abilities(0, 1), 1));
        // 60 rope (kind 76): UP takes it, DOWN on the back swing lets go at its far end
        t.add(new Type(76, 1, 0, PASS).anims(1, 73, -1, 400).tag(1, 0, fx(0.5), 0).tag(3, abilities(0, 5), 3)
            .tag(8, fx(2)).tag(20, fx(2.9), fx(3), 0xC0A060, 388));
        // 61 slide (kind 9) and 62 track (kind 10): FIRE rides their paths; on the track FIRE jumps
        t.add(new Type(9, 1, 0, PASS).anims(1, 74, -1, 400).tag(1, 0, fx(0.4), 0).tag(3, abilities(0, 1, 15), 1)
            .tag(10, 11, -1, 0));
        t.add(new Type(10, 1, 0, PASS).anims(1, 75, -1, 400).tag(1, 0, fx(0.4), 0).tag(3, abilities(0, 1, 15), 1)
            .tag(10, 11, -1, 0));
        // 63 key (kind 16): opens the next stage; 64 gem (kind 12): collected
        t.add(new Type(16, 1, 0, PASS).anims(1, 76, -1, 400).tag(1, 0, fx(0.2), 0).tag(3, abilities(0, 1), 3));
        t.add(new Type(12, 1, 0, PASS).anims(1, 77, -1, 400).tag(1, 0, fx(0.2), 0).tag(3, abilities(0, 1), 3));
        // 65 camera drone (kind 13): flies back to the player on a line, the camera follows it
        t.add(new Type(13, 1, 0, 0).anims(1, 52, -1, 300).tag(3, abilities(0, 7), 4).tag(4, 1, 1, 1));
        // 66 walker: loops its path, waits at stops, is held up by the player; always active
        t.add(new Type(4, 30, 0x20, 0).anims(1, 53, -1, 400, 2, 53, -1, 300).tag(1, 0, fx(0.25), 0)
            .tag(3, abilities(0, 1, 8), 3).tag(4, 1, 2, 1).tag(8, fx(1.5)).walks(2048, true));
    }

    /** Yard types, ids 0-19. */
    static void yardTypes(List<Type> t) throws IOException {
        // 0 player: animation, body, walls, hunter; walks by the keys at 2 units/s
        t.add(new Type(2, 100, PLAYER, 0).anims(1, 0, -1, 400, 2, 1, -1, 300, 3, 2, -1, 300, 5, 3, -1, 600)
            .tag(1, 0, fx(0.18), 0).moves(PASS, 0, true).tag(3, abilities(0, 1, 2, 3), 3).tag(4, 1, 2, 3)
            .tag(8, fx(2)));
        // 1 guard: shoots straight ahead (state flag 16) every 1.5 s
        t.add(new Type(3, 30, ENEMY, 16).anims(1, 4, -1, 400).tag(1, 1, fx(0.2), fx(0.2))
            .tag(3, abilities(0, 1, 21), 3).tag(4, 1, 1, 1)
            .attacks(new int[] {0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 3, 0}).interval(1500));
        // 2 walker: walks its path once at 1 unit/s
        t.add(new Type(4, 30, ENEMY, 0).anims(1, 5, -1, 400).tag(1, 0, fx(0.2), 0)
            .tag(3, abilities(0, 1, 8), 3).tag(4, 1, 1, 1).tag(8, fx(1)).walks(0, true));
        // 3 health pickup (kind 0): its health is what it gives
        t.add(new Type(0, 25, 0, PASS).anims(1, 6, -1, 400).tag(1, 0, fx(0.15), 0).tag(3, abilities(0, 1), 3));
        // 4 bonus item (state flag 32768): counted in the HUD
        t.add(new Type(5, 1, 0, PASS | 32768).anims(1, 7, -1, 400).tag(1, 0, fx(0.15), 0).tag(3, abilities(0, 1), 3));
        // 5 exit beacon (kind 1): touching it completes the stage
        t.add(new Type(1, 1, 0, PASS).anims(1, 8, -1, 400).tag(1, 0, fx(0.2), 0).tag(3, abilities(0, 1), 3));
        // 6 sign (kind 21): the first touch opens help item 18
        t.add(new Type(21, 1, 0, PASS).anims(1, 9, -1, 400).tag(1, 0, fx(0.2), 0).tag(3, abilities(0, 1), 3));
    }

    // ================================================================================== levels

    /** World units per collision cell (16.16); one screen is 8.5 x 9.5 units. */
    static final int CELL = fx(0.5);

    /** Pixel x, y of a world point, as GameScreen.projectX/projectY give it. */
    static int px(double ux) {
        return (int) Math.floor(ux * 240 / 8.5);
    }

    static int py(double uy) {
        return (int) Math.floor(uy * 320 / 9.5);
    }

    /**
     * A tile level block: the map (GameScreen.readMap), the script (GameScreen.readScript) and
     * the actors (GameScreen.readActors). grid rows: '#' wall, '/' slope, '=' low wall (shots
     * pass), anything else free.
     */
    static final class Level {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        final ByteArrayOutputStream script = new ByteArrayOutputStream();
        final DataOutputStream s = new DataOutputStream(script);
        int entries;
        final ByteArrayOutputStream actors = new ByteArrayOutputStream();
        final DataOutputStream a = new DataOutputStream(actors);
        int actorCount;

        void map(String[] grid, int[][] anchors) throws IOException {
            int cols = grid[0].length(), rows = grid.length;
            List<int[]> tiles = new ArrayList<>();
            byte[] bits = new byte[(cols * rows + 3) / 4];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int type = "#=/".indexOf(grid[r].charAt(c)) + 1;
                    if (type > 0) {
                        int cell = c + r * cols;
                        bits[cell >> 2] |= type << (6 - 2 * (cell & 3));
                        tiles.add(new int[] {px((c + 0.5) * 0.5), py((r + 0.5) * 0.5), type == 1 ? 100 : type == 2 ? 102 : 101});
                    }
                }
            }
            out.writeShort(103);
            out.writeShort(16);
            out.writeShort(16);
            out.writeByte(3);
            out.writeByte(0);
            out.writeShort(tiles.size());
            out.writeByte(0);
            out.writeShort(0);
            out.writeByte(0);
            out.writeShort(0);
            for (int[] tile : tiles) {
                out.writeShort(tile[0]);
                out.writeShort(tile[1]);
                out.writeShort(tile[2]);
                out.writeByte(0);
            }
            out.writeShort(cols);
            out.writeShort(rows);
            out.writeInt(CELL);
            out.writeInt(CELL);
            out.writeByte(1);
            out.writeByte(1);
            out.writeByte(0);
            out.write(bits);
            out.writeByte(anchors.length);
            for (int[] p : anchors) {
                out.writeShort(p[0]);
                out.writeShort(p[1]);
            }
        }

        /** A script entry: the trigger bytes written by the caller, then its commands. */
        DataOutputStream entry(int trigger) throws IOException {
            entries++;
            s.writeByte(trigger);
            return s;
        }

        /** Commands of the entry: op 11 = int delay, ubyte actor, ubyte code, int, int. */
        void commands(int[]... ops) throws IOException {
            s.writeShort(ops.length);
            for (int[] op : ops) {
                s.writeByte(op[0]);
                switch (op[0]) {
                    case 11:
                        s.writeInt(op[1]);
                        s.writeByte(op[2]);
                        s.writeByte(op[3]);
                        s.writeInt(op[4]);
                        s.writeInt(op[5]);
                        break;
                    case 24:
                        s.writeInt(op[1]);
                        s.writeByte(0);
                        break;
                    case 1:
                    case 3:
                    case 4:
                    case 7:
                    case 8:
                    case 20:
                        s.writeByte(op.length > 1 ? op[1] : 0);
                        break;
                    default:
                        break;
                }
            }
        }

        /** Area trigger (4 inside, 5 outside): centre in pixels, half size in 1/8 units, actor. */
        void area(int trigger, int x, int y, int w, int h, int actor) throws IOException {
            entry(trigger);
            s.writeShort(x);
            s.writeShort(y);
            s.writeByte(w / 2);
            s.writeByte(h / 2);
            s.writeByte(actor);
            s.writeByte(0);
        }

        /** Event trigger (2): code and two values. */
        void event(int code, int p1, int p2) throws IOException {
            entry(2);
            s.writeByte(code);
            s.writeInt(p1);
            s.writeInt(p2);
        }

        /** An actor at a cell; parts as GameScreen.readActors reads them. */
        DataOutputStream actor(int type, int index, double col, double row, int parts) throws IOException {
            actorCount++;
            a.writeShort(type);
            a.writeByte(index);
            a.writeShort(px((col + 0.5) * 0.5));
            a.writeShort(py((row + 0.5) * 0.5));
            a.writeShort(0);
            a.writeByte(parts);
            return a;
        }

        /** Path record (Actor.readPath): count, per point byte mode, short x, short y (px), int. */
        void path(double[][] cells) throws IOException {
            a.writeByte(cells.length);
            for (double[] c : cells) {
                a.writeByte((int) c[2]);
                a.writeShort(px((c[0] + 0.5) * 0.5));
                a.writeShort(py((c[1] + 0.5) * 0.5));
                a.writeInt(0);
            }
        }

        /** Contact points (Actor.readContacts): count, then short x, short y (px) each. */
        void contacts(double[][] cells) throws IOException {
            a.writeByte(cells.length);
            for (double[] c : cells) {
                a.writeShort(px((c[0] + 0.5) * 0.5));
                a.writeShort(py((c[1] + 0.5) * 0.5));
            }
        }

        /** Hit box (Actor.readHitBox): a square of the half size (units) around the actor. */
        void hitBox(double half) throws IOException {
            writeInts(a, -fx(half), -fx(half), fx(half), fx(half));
        }

        /** Line back to the owner (readActors bit 4): index, attach index, speed, event value. */
        void line(int owner, int attach, double speed, int value) throws IOException {
            a.writeByte(owner);
            a.writeByte(attach);
            a.writeInt(fx(speed));
            a.writeInt(value);
        }

        /** Op 11 posting code with p1, p2 to the actor after delay ms (255 = the level). */
        static int[] post(int delay, int actor, int code, int p1, int p2) {
            return new int[] {11, delay, actor, code, p1, p2};
        }

        byte[] bytes() throws IOException {
            out.writeByte(entries);
            out.write(script.toByteArray());
            out.writeShort(actorCount);
            out.write(actors.toByteArray());
            return bytes.toByteArray();
        }
    }

    /** Stage 0, the training yard: two screens side by side, 34 x 19 cells. */
    static byte[] yard() throws IOException {
        Level l = new Level();
        l.map(new String[] {
            "##################################",
            "#/..............##..............##",
            "#...............##...............#",
            "#...............##...............#",
            "#.....####......##...............#",
            "#.....####......##.....=====.....#",
            "#.....####/.....##...............#",
            "#.........#.....##...............#",
            "#...............##...............#",
            "#...............##...............#",
            "#...............##...............#",
            "#...............##...............#",
            "#...............##...............#",
            "#................................#",
            "#................................#",
            "#................................#",
            "#................................#",
            "#/...............................#",
            "##################################"}, new int[0][]);
        // on load: the player (index 0) takes the keys (command 13, mode 2); help item 1 opens
        l.entry(1);
        l.commands(new int[] {11, 0, 0, 13, 2, 0}, new int[] {1, 1});
        // the player enters the gap between the screens: letterbox, ended by event 50 after 2 s
        l.area(4, px(8.5), py(7.5), 8, 16, 255);
        l.commands(new int[] {7, 1}, new int[] {11, 2000, 255, 50, 0, 0});
        l.event(50, 0, 0);
        l.commands(new int[] {8});
        // the letterbox closed (event 9 with its number): message, checkpoint
        l.event(9, 1, 0);
        l.commands(new int[] {20, 212}, new int[] {24, 1});
        // after 60 s of play: a reminder
        l.entry(6);
        l.s.writeInt(60000);
        l.commands(new int[] {20, 213});
        l.actor(0, 0, 3, 15, 8 | 0x80).writeByte(1);
        l.actor(1, 1, 1, 11, 0);
        l.actor(2, 2, 8, 14, 1);
        l.path(new double[][] {{13, 14, 1}, {13, 10, 1}, {8, 10, 1}});
        l.actor(3, 3, 3, 3, 0);
        l.actor(4, 4, 11, 2, 0);
        l.actor(4, 5, 27, 15, 0);
        l.actor(6, 6, 6, 16, 0);
        l.actor(5, 7, 30, 8, 0);
        return l.bytes();
    }

    /**
     * An action list (GameScreen.readLevelObjects): four shorts of camera range (0: the screen
     * centre), short count, per action int type and its payload. Points are screen pixels of the
     * 240 x 320 scene, offsets and speeds world units (16.16).
     */
    static final class Actions {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        int count;

        Actions ints(int type, int... values) throws IOException {
            count++;
            out.writeInt(type);
            writeInts(out, values);
            return this;
        }

        /** Type 0 (also the tail of 1): per rock x offset (px), fall speed, delay ms, star speed. */
        Actions waves(int[]... rows) throws IOException {
            out.writeShort(rows.length);
            for (int[] r : rows) {
                out.writeInt(fx(r[0] * 8.5 / 240));
                out.writeInt(r[1]);
                out.writeShort(r[2]);
                out.writeInt(r[3]);
                out.writeBoolean(true);
            }
            return this;
        }

        /** Type 2 (spawn ms, rest ms, start x, y, column, row) or 6 (reload ms, start x, y, end x, y). */
        Actions table(int[]... rows) throws IOException {
            out.writeShort(rows.length);
            for (int[] r : rows) {
                writeInts(out, r);
            }
            return this;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(all);
            o.write(new byte[8]);
            o.writeShort(count);
            o.write(bytes.toByteArray());
            return all.toByteArray();
        }
    }

    /** Rocks of a wave: x offsets in pixels, one every 700 ms. */
    static int[][] rocks(int speed, int... xs) {
        int[][] rows = new int[xs.length][];
        for (int i = 0; i < xs.length; i++) {
            rows[i] = new int[] {xs[i], speed, 700, speed / 2};
        }
        return rows;
    }

    /**
     * Stage 1, the star run: an action sequence (GameScreen.readLevelObjects) with every action
     * type: scene (10), rocks (0), checkpoint message (11), hint (5), two moves (7), chase (1),
     * slot board (2), timed parts (6), the outpost sub-level (9) and the scene again.
     */
    static byte[] run() throws IOException {
        Actions a = new Actions();
        a.ints(10, 20, 120, 240).ints(0).waves(rocks(fx(2), 0, -60, 60, 0, 60, -60));
        a.ints(11).ints(5).out.writeByte(2);
        a.ints(7, 180, 240).ints(7, 120, 240);
        a.ints(1, fx(1.5), fx(1), fx(2)).waves(rocks(fx(3), -40, 40));
        a.ints(2).table(new int[] {0, 3000, -20, 60, 0, 0}, new int[] {400, 3000, 260, 100, 4, 1},
            new int[] {1200, 2500, 120, -20, 2, 0}, new int[] {2000, 3000, -20, 180, 1, 2});
        a.ints(6, 5000).table(new int[] {1500, 40, 340, 40, 300}, new int[] {1200, 200, 340, 200, 300});
        a.ints(9, 4).ints(10, 20, 120, 240);
        return a.bytes();
    }

    /** Stage 2, the night run over the alternative background: rocks, a chase and a move. */
    static byte[] night() throws IOException {
        Actions a = new Actions();
        a.ints(10, 20, 120, 240).ints(0).waves(rocks(fx(3), 0, -40, 40));
        a.ints(1, fx(1.5), fx(1), fx(2)).waves(rocks(fx(3), -40, 40));
        a.ints(7, 60, 240);
        return a.bytes();
    }

    /**
     * Stage 3, the creature lab: a tile level with one actor of each behaviour, six screens of 17
     * x 19 cells. Top row: A the start (drone, walker, sentry, flash plate), B cover and spawner,
     * C turret and leaper; bottom row: D duel and hole, E rope over a ditch with the slide and the
     * track, F trap and runner guarding the door to the exit.
     */
    static byte[] lab() throws IOException {
        char[][] g = new char[38][51];
        for (int r = 0; r < 38; r++) {
            for (int c = 0; c < 51; c++) {
                boolean wall = r == 0 || r == 37 || c == 0 || c == 50 || r == 18 || r == 19
                    || c == 16 || c == 17 || c == 33 || c == 34 || (r == 31 && c > 34);
                g[r][c] = wall ? '#' : 24 <= c && c <= 26 && r > 19 ? '=' : '.';
            }
        }
        // openings A|B, B|C, D|E, E|F (rows), A/D, C/F (columns), and the door's gap in F
        int[][] gaps = {{8, 16}, {8, 33}, {27, 16}, {27, 33}};
        for (int[] o : gaps) {
            for (int k = 0; k < 3; k++) {
                g[o[0] + k][o[1]] = g[o[0] + k][o[1] + 1] = '.';
            }
        }
        for (int k = 0; k < 3; k++) {
            g[18][7 + k] = g[19][7 + k] = g[18][41 + k] = g[19][41 + k] = g[31][41 + k] = '.';
        }
        String[] rows = new String[38];
        for (int r = 0; r < 38; r++) {
            rows[r] = new String(g[r]);
        }
        Level l = new Level();
        l.map(rows, new int[0][]);
        // on load: the player takes the keys, the help opens, the trap and the runner wait
        l.entry(1);
        l.commands(Level.post(0, 0, 13, 2, 0), new int[] {1, 19}, Level.post(0, 50, 5, 256, 0),
            Level.post(0, 51, 5, 256, 0));
        l.event(33, 1, 0); // the drone is back
        l.commands(new int[] {20, 230});
        l.area(4, px(6.25), py(8.25), 16, 16, 255); // the sentry walks up and shoots
        l.commands(Level.post(0, 5, 8, px(5.75), py(7.25)), Level.post(1500, 5, 3, 0, 1));
        l.area(4, px(23), py(12.25), 28, 48, 255); // the runner wakes
        l.commands(Level.post(0, 50, 6, 256, 0), new int[] {20, 231});
        l.area(4, px(18.75), py(12.25), 16, 16, 255); // the trap is armed
        l.commands(Level.post(0, 51, 6, 256, 0));
        l.event(13, 51, 0); // the trap lost: it breaks
        l.commands(new int[] {20, 232}, Level.post(0, 51, 4, -100, 0));
        l.event(13, 51, 1); // the trap won: it bites, then breaks
        l.commands(new int[] {20, 233}, Level.post(0, 0, 4, -30, 1), Level.post(0, 51, 4, -100, 0));
        l.entry(3); // runner and trap gone: the door opens while the player waits
        l.s.writeByte(2);
        l.s.writeByte(50);
        l.s.writeByte(51);
        l.commands(new int[] {20, 234}, Level.post(500, 52, 1, 0, 1));
        l.event(200, 52, 52); // the door is open
        l.commands(new int[] {20, 235}, new int[] {24, 1});
        l.event(12, 0, 0); // the duel is won
        l.commands(new int[] {20, 236});
        l.event(32, 0, fx(2)); // the player takes the rope: the rope is told its line moved
        l.commands(Level.post(0, 40, 27, 0, 0));
        l.event(34, 0, 0);
        l.commands(new int[] {20, 237});
        // A: player (its path names where the hole lets it out), drone, sign, health, walker,
        // sentry, flash plate
        l.actor(40, 0, 3, 9, 1 | 8 | 0x80);
        l.path(new double[][] {{31, 21, 1}, {31, 21, 1}});
        l.a.writeByte(1);
        l.actor(65, 1, 13, 3, 8 | 16).writeByte(1);
        l.line(0, 0, 8, 1);
        l.actor(6, 2, 2, 15, 0);
        l.actor(3, 3, 5, 16, 0);
        l.actor(66, 4, 5, 3, 1);
        l.path(new double[][] {{9, 3, 4}, {5, 3, 2}});
        l.actor(43, 5, 14, 13, 0);
        l.actor(44, 6, 8, 12, 1);
        l.path(new double[0][]);
        // B: spawner with its three slots, cover, gem, key, bonus
        l.actor(47, 10, 29, 4, 4);
        l.contacts(new double[][] {{27, 2}, {31, 7}, {26, 6}});
        l.actor(45, 11, 24, 12, 1 | 4);
        l.path(new double[][] {{24, 13, 1}});
        l.contacts(new double[][] {{24, 10}});
        l.actor(64, 12, 20, 16, 0);
        l.actor(63, 13, 31, 16, 0);
        l.actor(4, 14, 19, 2, 0);
        // C: nodes, turret, crate in the line of fire, leaper
        l.actor(51, 20, 42, 9, 4);
        l.contacts(new double[][] {{37, 14}, {42, 14}, {47, 14}, {42, 5}});
        l.actor(50, 21, 42, 2, 0);
        l.actor(46, 22, 40, 7, 0);
        l.actor(52, 23, 47, 3, 1);
        l.path(new double[][] {{47, 7, 1}});
        // D: duelist (one round, fought from 6, 27), hole
        l.actor(58, 30, 3, 27, 1 | 2);
        l.path(new double[][] {{6, 27, 1}});
        l.hitBox(0.6);
        l.actor(59, 31, 12, 33, 0);
        // E: rope over the ditch, slide on the left, track on the right
        l.actor(60, 40, 21, 23, 1);
        l.path(new double[][] {{29, 23, 1}});
        l.actor(61, 41, 20, 30, 1);
        l.path(new double[][] {{22, 31, 1}, {22, 34, 1}});
        l.actor(62, 42, 29, 27, 1);
        l.path(new double[][] {{29, 30, 1}, {31, 33, 1}, {28, 35, 1}});
        // F: the trap before the runner (the first one armed takes the player), door, exit,
        // crusher, torch
        l.actor(54, 51, 37, 24, 0);
        l.actor(53, 50, 47, 21, 1);
        l.path(new double[][] {{47, 28, 1}, {38, 28, 1}});
        l.actor(57, 52, 42, 31, 0);
        l.actor(5, 53, 42, 35, 0);
        l.actor(55, 54, 39, 34, 0);
        l.actor(56, 55, 48, 35, 0);
        return l.bytes();
    }

    /**
     * Block 4: the sub-level a sequence loads with its action of type 9, one screen of open
     * ground. On load the yard's player (index 0) takes the keys and the letterbox opens (the
     * left soft key skips the action with event 38); event 50 after 3 s closes it and shows a
     * message, and event 28 4 s later ends the action.
     */
    static byte[] outpost() throws IOException {
        Level l = new Level();
        String row = ".................";
        String[] grid = new String[19];
        java.util.Arrays.fill(grid, row);
        l.map(grid, new int[0][]);
        l.entry(1);
        l.commands(new int[] {11, 0, 0, 13, 2, 0}, new int[] {7, 1}, new int[] {11, 3000, 255, 50, 0, 0});
        l.event(50, 0, 0);
        l.commands(new int[] {8}, new int[] {20, 215}, new int[] {11, 4000, 255, 28, 0, 0});
        l.actor(0, 0, 8, 12, 8 | 0x80).writeByte(1);
        l.actor(4, 1, 4, 5, 0);
        return l.bytes();
    }

    /**
     * Levels.bin, big-endian, as GameCanvas.openStream reads it: short block count, then per
     * block int length and that many bytes. Block n is named by column 2 of the stage table and
     * by the sub-level actions of the sequences.
     */
    static void writeLevels(File file) throws IOException {
        byte[][] blocks = {yard(), run(), night(), lab(), outpost()};
        DataOutputStream out = open(file);
        out.writeShort(blocks.length);
        for (byte[] b : blocks) {
            out.writeInt(b.length);
            out.write(b);
        }
        out.close();
    }

    static DataOutputStream open(File file) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    }
}
