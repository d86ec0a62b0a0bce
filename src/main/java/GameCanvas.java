import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas base of GameScreen: the screen painter, key state per frame, soft-key labels, text with
 * BitmapFont, frames by id, resource banks, data streams, 16.16 fixed-point and vector math,
 * sound and vibration. Fixed point is 16.16 (65536 = 1.0), angles are 16.16 radians (411776 =
 * 2 pi), boxes are [left, top, right, bottom] and circles [x, y, r].
 */
public abstract class GameCanvas extends Canvas {

    public static MIDlet midlet;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /** Milliseconds of the current frame, set by the frame loop. */
    public static long currentTime = System.currentTimeMillis();

    public static final int FRAME_COUNT = 1200;
    /** Per frame id: x offset, y offset, width, height; all zero while its bank is not loaded. */
    public static short[] frameRects = new short[4 * FRAME_COUNT];
    /** Per frame id: bank and source x, y in that bank's sheet. */
    private static short[] frameSources = new short[3 * FRAME_COUNT];
    public static final int RESOURCE_COUNT = 64;
    /** Per resource bank: 0 not loaded, 1 waiting to load, 2 loaded. */
    public static int[] resourceState = new int[RESOURCE_COUNT];
    private static BmpImage[] resourceSheets = new BmpImage[RESOURCE_COUNT];
    private static short[][] resourceFrames = new short[RESOURCE_COUNT][];
    /** Animation frame sets: [set][direction][step] = frame id. */
    public static short[][][] frameSets;

    public static int velocityX, velocityY;

    private static boolean soundEnabled;
    private static boolean vibrationEnabled = true;
    private static final Random rng = new Random();
    private static final int[] SIN = new int[257];

    static {
        for (int i = 0; i <= 256; i++) {
            SIN[i] = (int) (Math.sin(i * Math.PI / 512) * 65536);
        }
    }

    /** Current soft-key label text ids: slot 0 right (key -7), slot 1 left (key -6); -1 = none. */
    public int[] softKeyLabels = {-1, -1};
    private final Stack softKeyStack = new Stack();

    public int state;
    public int paintMode;
    public int screenMode;
    public int scrollMode;
    public long frameTimer;
    public long inputTimer;
    public boolean paused;
    public boolean autoPaint = true;
    public Painter screenPainter;

    // Key state: pending edges come from the event thread and become visible at frameStart.
    private final Vector pendingPressed = new Vector();
    private final Vector pendingReleased = new Vector();
    private final Vector pressed = new Vector();
    private final Vector released = new Vector();
    private final Vector held = new Vector();

    protected GameCanvas() {
        setFullScreenMode(true);
    }

    // ----- hooks the screen implements -----

    public abstract void paintState(Painter painter);

    public abstract void handleScreenInput(int keyCode);

    public abstract String readString(int id);

    public abstract void drawCaptions(Painter painter, int left, int top, int right, int bottom, String[] captions);

    // ----- painting -----

    protected final void paint(Graphics g) {
        if (null == screenPainter) {
            screenPainter = new Painter(screenWidth, screenHeight);
        }
        Painter painter = screenPainter;
        painter.attach(g);
        paintState(painter);
        painter.setClip(0, 0, screenWidth, screenHeight);
        String[] captions = new String[2];
        for (int i = 0; i < 2; i++) {
            if (softKeyLabels[i] >= 0) {
                captions[i] = readString(softKeyLabels[i]);
            }
        }
        drawCaptions(painter, 0, 0, screenWidth, screenHeight, captions);
        painter.flush();
    }

    /** Paints a frame now, from whatever thread is blocked in a load. */
    public final void repaintScreen() {
        try {
            repaint();
            serviceRepaints();
        } catch (RuntimeException e) {
        }
    }

    public final void requestRepaint(boolean resetFrameTimer) {
        if (resetFrameTimer) {
            frameTimer = 0L;
        }
        repaintScreen();
    }

    public static final void setAutoPaint(boolean on) {
        GameScreen.current.autoPaint = on;
    }

    public static final void setPaused(boolean on) {
        GameScreen.current.paused = on;
    }

    public static final long currentTime() {
        return currentTime;
    }

    public static final void exitApp() {
        GameUtil.destroy();
        midlet.notifyDestroyed();
    }

    /** The loading overlay was confirmed: the key that confirmed it and the loading time are dropped. */
    public final void confirmSelection() {
        clearKeyState();
        frameTimer = 0L;
    }

    /** The player's target changed: its prompt starts from the first frame. */
    public final void onTargetChanged() {
        clearKeyState();
    }

    /** Entering or leaving the score screen; screenMode 2 while it is shown. */
    public static final void setActive(boolean on) {
        GameScreen.current.screenMode = on ? 2 : 0;
    }

    /** Drops the soft-key labels kept for closed screens and any pending key. */
    public static final void resetSession() {
        GameCanvas c = GameScreen.current;
        c.softKeyStack.removeAllElements();
        c.clearKeyState();
    }

    /** Leaves the current screen for the main menu. */
    public static final void leaveScreen() {
        GameScreen.current.setPendingState(17, null);
    }

    /** Removes and returns the oldest key press of this frame, or null when there is none. */
    public final Object pollEvent() {
        if (pressed.isEmpty()) {
            return null;
        }
        Object e = pressed.elementAt(0);
        pressed.removeElementAt(0);
        return e;
    }

    public void resetState() {
        clearKeyState();
        pendingPressed.removeAllElements();
        pendingReleased.removeAllElements();
        autoPaint = true;
    }

    // ----- keys -----

    protected void keyPressed(int keyCode) {
        synchronized (pendingPressed) {
            pendingPressed.addElement(new Integer(keyCode));
        }
        held.addElement(new Integer(keyCode));
        handleScreenInput(keyCode);
    }

    protected void keyReleased(int keyCode) {
        synchronized (pendingPressed) {
            pendingReleased.addElement(new Integer(keyCode));
        }
        held.removeElement(new Integer(keyCode));
    }

    /** Makes the keys pressed and released since the last frame visible to this frame. */
    public final void frameStart() {
        synchronized (pendingPressed) {
            copy(pendingPressed, pressed);
            copy(pendingReleased, released);
        }
    }

    private static void copy(Vector from, Vector to) {
        to.removeAllElements();
        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
        from.removeAllElements();
    }

    public final void clearKeyState() {
        pressed.removeAllElements();
        released.removeAllElements();
    }

    private int actionOf(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public final boolean isKeyPressed(int keyCode) {
        return pressed.contains(new Integer(keyCode));
    }

    public final boolean wasKeyReleased(int keyCode) {
        return released.contains(new Integer(keyCode));
    }

    public final boolean isActionPressed(int action) {
        for (int i = 0; i < pressed.size(); i++) {
            if (actionOf(((Integer) pressed.elementAt(i)).intValue()) == action) {
                return true;
            }
        }
        return false;
    }

    public final boolean isKeyDown(int action) {
        for (int i = 0; i < held.size(); i++) {
            if (actionOf(((Integer) held.elementAt(i)).intValue()) == action) {
                return true;
            }
        }
        return false;
    }

    /** Angle of the held direction keys, or Integer.MIN_VALUE when none is held. */
    public final int inputAngle() {
        int dx = (isKeyDown(RIGHT) ? 1 : 0) - (isKeyDown(LEFT) ? 1 : 0);
        int dy = (isKeyDown(DOWN) ? 1 : 0) - (isKeyDown(UP) ? 1 : 0);
        if (0 == dx && 0 == dy) {
            return Integer.MIN_VALUE;
        }
        return orientation(dx, dy);
    }

    // ----- soft keys -----

    public final void setSoftKeys(int label0, int label1) {
        softKeyLabels[0] = label0;
        softKeyLabels[1] = label1;
    }

    public final void setSoftKey(int index, int label) {
        softKeyLabels[index] = label;
    }

    public final void initSoftKeys(int label0, int label1) {
        softKeyStack.push(new int[]{softKeyLabels[0], softKeyLabels[1]});
        setSoftKeys(label0, label1);
    }

    public final void restoreSoftKeys() {
        if (!softKeyStack.empty()) {
            int[] labels = (int[]) softKeyStack.pop();
            setSoftKeys(labels[0], labels[1]);
        }
    }

    // ----- sound and vibration -----

    public static final void setSoundEnabled(boolean on) {
        soundEnabled = on;
    }

    public static final boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static final void toggleSound() {
        soundEnabled = !soundEnabled;
    }

    public static final boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static final void toggleVibration() {
        vibrationEnabled = !vibrationEnabled;
    }

    /** Plays sound id as a short tone; its pitch follows the id. */
    public static final void playSound(int id) {
        if (soundEnabled && id >= 0) {
            try {
                Manager.playTone(60 + id % 24, 120, 80);
            } catch (Exception e) {
            }
        }
    }

    public static final void vibrate(int ms) {
        if (vibrationEnabled) {
            Display.getDisplay(midlet).vibrate(ms);
        }
    }

    // ----- text -----

    public static final int getLineHeight(int font) {
        return BitmapFont.getFont(font).lineHeight;
    }

    public static final int textWidth(int font, String s) {
        return BitmapFont.getFont(font).measure(s);
    }

    public static final void drawText(Painter p, String s, int font, int x, int y, int anchor, int color) {
        if (null == s) {
            return;
        }
        BitmapFont old = p.font;
        p.font = BitmapFont.getFont(font);
        p.color = color;
        p.drawString(s, x, y, anchor);
        p.font = old;
    }

    /** Draws one line per line height; the vertical anchor places the whole block. */
    public static final void drawLines(Painter p, Vector lines, int font, int x, int y, int anchor, int color) {
        int h = getLineHeight(font);
        int total = lines.size() * h;
        if (0 != (anchor & (Graphics.BOTTOM | Graphics.BASELINE))) {
            y -= total;
        } else if (0 != (anchor & Graphics.VCENTER)) {
            y -= total / 2;
        }
        anchor = (anchor & ~(Graphics.BOTTOM | Graphics.BASELINE | Graphics.VCENTER)) | Graphics.TOP;
        for (int i = 0; i < lines.size(); i++) {
            drawText(p, (String) lines.elementAt(i), font, x, y + i * h, anchor, color);
        }
    }

    /** Splits text into lines no wider than maxWidth; a newline always breaks. */
    public static final Vector wrapText(String s, int font, int maxWidth) {
        Vector lines = new Vector();
        if (null == s) {
            return lines;
        }
        BitmapFont f = BitmapFont.getFont(font);
        int start = 0;
        while (start <= s.length()) {
            int nl = s.indexOf('\n', start);
            String para = s.substring(start, nl < 0 ? s.length() : nl);
            String line = "";
            int i = 0;
            while (i < para.length()) {
                int sp = para.indexOf(' ', i);
                String word = para.substring(i, sp < 0 ? para.length() : sp);
                String tryLine = line.length() == 0 ? word : line + " " + word;
                if (f.measure(tryLine) <= maxWidth) {
                    line = tryLine;
                } else {
                    if (line.length() > 0) {
                        lines.addElement(line);
                    }
                    // a word wider than the line is cut into pieces that fit
                    while (f.measure(word) > maxWidth && word.length() > 1) {
                        int k = word.length() - 1;
                        while (k > 1 && f.measure(word.substring(0, k)) > maxWidth) {
                            k--;
                        }
                        lines.addElement(word.substring(0, k));
                        word = word.substring(k);
                    }
                    line = word;
                }
                i = sp < 0 ? para.length() : sp + 1;
            }
            lines.addElement(line);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        return lines;
    }

    /** Replaces {0}, {1}, ... in the pattern by the arguments. */
    public static final String format(String pattern, Object[] args) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int end = pattern.indexOf('}', i);
            if ('{' == c && end > i + 1) {
                try {
                    out.append(args[Integer.parseInt(pattern.substring(i + 1, end))]);
                    i = end + 1;
                    continue;
                } catch (RuntimeException e) {
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    // ----- frames -----

    public static final short spriteWidth(int id) {
        return frameRects[4 * id + 2];
    }

    public static final short spriteHeight(int id) {
        return frameRects[4 * id + 3];
    }

    /** Draws frame id with (x, y) as its reference point, clipped by the painter. */
    public static final void drawFrame(Painter p, int id, int x, int y) {
        if (id < 0 || id >= FRAME_COUNT || frameRects[4 * id + 2] <= 0 || frameRects[4 * id + 3] <= 0) {
            return;
        }
        BmpImage sheet = resourceSheets[frameSources[3 * id]];
        if (null != sheet) {
            p.drawImage(sheet, frameSources[3 * id + 1], frameSources[3 * id + 2], frameRects[4 * id + 2],
                    frameRects[4 * id + 3], x + frameRects[4 * id], y + frameRects[4 * id + 1], false, false, null);
        }
    }

    public static final void frameBounds(short id, int x, int y, int[] box, int margin) {
        box[0] = x + frameRects[4 * id] - margin;
        box[1] = y + frameRects[4 * id + 1] - margin;
        box[2] = box[0] + frameRects[4 * id + 2] + 2 * margin;
        box[3] = box[1] + frameRects[4 * id + 3] + 2 * margin;
    }

    /** Frame ids per direction and step of an animation set, or null when there is none. */
    public static final short[][] loadFrames(int id) {
        if (null == frameSets || id < 0 || id >= frameSets.length) {
            return null;
        }
        return frameSets[id];
    }

    public static final short[][][] readSequences(DataInputStream in) throws IOException {
        short[][][] sets = new short[in.readShort()][][];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = new short[in.readShort()][];
            for (int j = 0; j < sets[i].length; j++) {
                sets[i][j] = new short[in.readShort()];
                for (int k = 0; k < sets[i][j].length; k++) {
                    sets[i][j][k] = in.readShort();
                }
            }
        }
        return sets;
    }

    public static final void saveClip(Painter p, int[] box) {
        box[0] = p.getClipX();
        box[1] = p.getClipY();
        box[2] = box[0] + p.getClipWidth();
        box[3] = box[1] + p.getClipHeight();
    }

    public static final void setClip(Painter p, int[] box) {
        p.setClip(box[0], box[1], box[2] - box[0], box[3] - box[1]);
    }

    public static final void restoreClip(Painter p, int[] box) {
        setClip(p, box);
    }

    // ----- resources -----

    public static final void queueResource(int id) {
        if (0 == resourceState[id]) {
            resourceState[id] = 1;
        }
    }

    public static final void requestResource(int id) {
        queueResource(id);
        loadPendingResources(false, 0, 0);
    }

    public static final boolean isResourceLoaded(int id) {
        return 2 == resourceState[id];
    }

    /**
     * Loads every bank waiting to load. With progress on, the loading bar moves from "from" to
     * "to" (of 1000) as the banks arrive. A bank file holds a frame table (short count; per frame
     * short id, source x, source y, width, height, x offset, y offset) and then its sheet bitmap.
     */
    public static final void loadPendingResources(boolean progress, int from, int to) {
        int waiting = 0;
        for (int id = 0; id < RESOURCE_COUNT; id++) {
            if (1 == resourceState[id]) {
                waiting++;
            }
        }
        int done = 0;
        for (int id = 0; id < RESOURCE_COUNT; id++) {
            if (1 != resourceState[id]) {
                continue;
            }
            try {
                DataInputStream in = new DataInputStream(openFile("/res" + id + ".bin"));
                short[] frames = new short[in.readShort()];
                for (int k = 0; k < frames.length; k++) {
                    int f = frames[k] = in.readShort();
                    frameSources[3 * f] = (short) id;
                    frameSources[3 * f + 1] = in.readShort();
                    frameSources[3 * f + 2] = in.readShort();
                    frameRects[4 * f + 2] = in.readShort();
                    frameRects[4 * f + 3] = in.readShort();
                    frameRects[4 * f] = in.readShort();
                    frameRects[4 * f + 1] = in.readShort();
                }
                resourceSheets[id] = BmpImage.load(in);
                resourceFrames[id] = frames;
                in.close();
            } catch (IOException e) {
            }
            resourceState[id] = 2;
            done++;
            if (progress) {
                GameScreen.current.advanceMenuTimer(from + (to - from) * done / waiting);
            }
        }
    }

    public static final void unloadResource(int id) {
        short[] frames = resourceFrames[id];
        if (null != frames) {
            for (int k = 0; k < frames.length; k++) {
                for (int j = 0; j < 4; j++) {
                    frameRects[4 * frames[k] + j] = 0;
                }
            }
        }
        resourceFrames[id] = null;
        resourceSheets[id] = null;
        resourceState[id] = 0;
    }

    public static final InputStream openFile(String name) throws IOException {
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        if (null == in) {
            throw new IOException(name);
        }
        return in;
    }

    /**
     * A stream positioned at block "entry" of a packed file: a short block count, then per block
     * an int length and that many bytes.
     */
    public static final DataInputStream openStream(String name, int entry) throws IOException {
        DataInputStream in = new DataInputStream(openFile(name));
        int count = in.readShort();
        if (entry < 0 || entry >= count) {
            in.close();
            throw new IOException(name + " " + entry);
        }
        for (int k = 0; k < entry; k++) {
            int length = in.readInt();
            while (length > 0) {
                length -= (int) in.skip(length);
            }
        }
        in.readInt();
        return in;
    }

    public static final String[] readStrings(DataInputStream in) throws IOException {
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    // ----- scalar math -----

    public static final int fixedMul(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    public static final int fixedDiv(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    public static final int toFixed(int n) {
        return n << 16;
    }

    public static final int toFixed(int whole, int num, int den) {
        return (whole << 16) + (int) (((long) num << 16) / den);
    }

    public static final int fromFixed(int f) {
        return f >> 16;
    }

    private static int isqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        long r = (long) Math.sqrt(v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return (int) r;
    }

    public static final int sqrt(int x) {
        return isqrt((long) x << 16);
    }

    public static final int distance(int dx, int dy) {
        return isqrt((long) dx * dx + (long) dy * dy);
    }

    public static final int floorDiv(int a, int b) {
        int q = a / b;
        if ((a % b != 0) && ((a < 0) != (b < 0))) {
            q--;
        }
        return q;
    }

    /** a at t0, b at t1; a range of no length (a path segment of no length) gives b. */
    public static final int interpolate(int a, int b, int t0, int t1, int t) {
        if (t1 == t0) {
            return b;
        }
        return a + (int) ((long) (b - a) * (t - t0) / (t1 - t0));
    }

    public static final int random(int n) {
        return n > 0 ? (rng.nextInt() & 0x7fffffff) % n : 0;
    }

    // ----- angles -----

    public static final int wrapAngle(int a) {
        a %= 411776;
        return a < 0 ? a + 411776 : a;
    }

    public static final int sin(int a) {
        // 1024 steps per turn; the table covers a quarter turn.
        int i = (int) (((long) wrapAngle(a) * 1024) / 411776);
        int q = i >> 8, k = i & 255;
        switch (q) {
            case 0:
                return SIN[k];
            case 1:
                return SIN[256 - k];
            case 2:
                return -SIN[k];
            default:
                return -SIN[256 - k];
        }
    }

    public static final int cos(int a) {
        return sin(a + 102944);
    }

    /** Angle of the vector (dx, dy) in [0, 2 pi), measured from +x towards +y. */
    public static final int orientation(int dx, int dy) {
        if (0 == dx && 0 == dy) {
            return 0;
        }
        long ax = Math.abs((long) dx), ay = Math.abs((long) dy);
        // atan of the smaller over the larger by binary search on the sine table, then the octant.
        long num = Math.min(ax, ay), den = Math.max(ax, ay);
        int lo = 0, hi = 128;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if ((long) SIN[mid] * den <= (long) SIN[256 - mid] * num) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        int a = lo * 411776 / 1024;
        if (ay > ax) {
            a = 102944 - a;
        }
        if (dx < 0) {
            a = 205888 - a;
        }
        if (dy < 0) {
            a = 411776 - a;
        }
        return wrapAngle(a);
    }

    public static final int orientation(int[] v) {
        return orientation(v[0], v[1]);
    }

    public static final void computeVelocity(int angle, int length) {
        velocityX = fixedMul(length, cos(angle));
        velocityY = fixedMul(length, sin(angle));
    }

    public static final void fromAngle(int[] dst, int angle, int length) {
        computeVelocity(angle, length);
        dst[0] = velocityX;
        dst[1] = velocityY;
        dst[2] = 0;
    }

    /** The nearest of count direction frames for the angle; frame 0 faces +x. */
    public static final int angleToIndex(int angle, int count, boolean flag) {
        return (int) (((long) wrapAngle(angle + 411776 / (2 * count)) * count) / 411776) % count;
    }

    // ----- vectors -----

    public static final void copyVector(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    public static final void sub(int[] d, int[] a, int[] b) {
        d[0] = a[0] - b[0];
        d[1] = a[1] - b[1];
        d[2] = a[2] - b[2];
    }

    public static final void add(int[] d, int[] a, int[] b) {
        d[0] = a[0] + b[0];
        d[1] = a[1] + b[1];
        d[2] = a[2] + b[2];
    }

    public static final void scale(int[] d, int[] v, int s) {
        d[0] = fixedMul(v[0], s);
        d[1] = fixedMul(v[1], s);
        d[2] = fixedMul(v[2], s);
    }

    public static final void divide(int[] d, int[] v, int s) {
        d[0] = fixedDiv(v[0], s);
        d[1] = fixedDiv(v[1], s);
        d[2] = fixedDiv(v[2], s);
    }

    public static final int dot(int[] a, int[] b) {
        return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]) + fixedMul(a[2], b[2]);
    }

    public static final int lengthSq(int[] v) {
        return dot(v, v);
    }

    public static final int length(int[] v) {
        return isqrt((long) v[0] * v[0] + (long) v[1] * v[1] + (long) v[2] * v[2]);
    }

    public static final int distance(int[] a, int[] b) {
        long dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return isqrt(dx * dx + dy * dy + dz * dz);
    }

    public static final int distanceSquared(int[] a, int[] b) {
        int dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return fixedMul(dx, dx) + fixedMul(dy, dy) + fixedMul(dz, dz);
    }

    /** v turned a quarter turn in x and y. */
    public static final void perpendicular(int[] d, int[] v) {
        int x = v[0];
        d[0] = -v[1];
        d[1] = x;
        d[2] = v[2];
    }

    public static final void interpolate(int[] d, int[] a, int[] b, int t0, int t1, int t) {
        for (int i = 0; i < 3; i++) {
            d[i] = interpolate(a[i], b[i], t0, t1, t);
        }
    }

    // ----- boxes and circles -----

    public static final boolean intersect(int[] a, int[] b, int[] out) {
        out[0] = Math.max(a[0], b[0]);
        out[1] = Math.max(a[1], b[1]);
        out[2] = Math.min(a[2], b[2]);
        out[3] = Math.min(a[3], b[3]);
        return out[0] < out[2] && out[1] < out[3];
    }

    public static final boolean boxesOverlap(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static final boolean boxHitsCircle(int[] box, int[] c) {
        long nx = Math.max(box[0], Math.min(c[0], box[2])) - (long) c[0];
        long ny = Math.max(box[1], Math.min(c[1], box[3])) - (long) c[1];
        return nx * nx + ny * ny < (long) c[2] * c[2];
    }

    public static final boolean circlesOverlap(int[] a, int[] b) {
        long dx = a[0] - b[0], dy = a[1] - b[1], r = (long) a[2] + b[2];
        return dx * dx + dy * dy < r * r;
    }

    public static final void union(int[] a, int[] b) {
        a[0] = Math.min(a[0], b[0]);
        a[1] = Math.min(a[1], b[1]);
        a[2] = Math.max(a[2], b[2]);
        a[3] = Math.max(a[3], b[3]);
    }
}
