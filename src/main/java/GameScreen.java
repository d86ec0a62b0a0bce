import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    public static GameScreen instance;
    public static int[] tracePoint = new int[3];
    public static int[] auxPoint = new int[3];
    public static int[] workPoint = new int[3];
    public static int[] workRect = new int[4];
    public int stateFlags;
    public int offsetX;
    public int offsetY;
    public int selectedIndex;
    public int hoverIndex;
    public int tick;
    public int phase;
    public int step;
    public int delay;
    public int level;
    public int bufferWidth;
    public int bufferHeight;
    public int originX;
    public int originY;
    public int viewWidth;
    public int viewHeight;
    public static TaskList tasks = new TaskList();
    public int subState;
    public static int currentState = 16;
    public int pendingState = 16;
    public int[] stateArgs = null;
    public int[] pendingArgs = null;
    public boolean bufferReady = false;
    public static String statusText = null;
    public Vector entries = new Vector<>();
    public static int[] queryBox = new int[5];
    public static int[] tileBox = new int[5];
    public static int[] overlapBox = new int[5];
    public short backgroundFrame;
    public short backgroundTileWidth;
    public short backgroundTileHeight;
    public short[] layerObjects;
    public int[] layerStarts;
    public byte[] layerModes;
    public byte[] objectFlags;
    public short gridColumns;
    public short gridRows;
    public int cellWidth;
    public int cellHeight;
    public byte[] collisionLayerInfo;
    public Vector collisionLayers;
    public static byte hitType;
    public boolean useTileLayers;
    public static int collisionMode;
    public Image backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    public Painter bufferPainter;
    public int bufferedX;
    public int bufferedY;
    public static int[] stringOffsets;
    public static DataInputStream currentStream = null;
    public String[][] languages;
    public static int languageIndex;
    public boolean languageChosen;
    // Each row: duration, background colour, image, text id, text colour
    public static final int[][] introScenes = {{2000, 0, 1128, 149, 16777215}, {2000, 0, 1124, 149, 16777215},
            {2000, 16777215, 1127, 149, 16777215}};
    public static final int[][] outroScenes = {{2000, 0, 1128, 178, 16777215}};
    public int sceneType;
    public int sceneIndex;
    public int sceneTime;
    public int[][] scenes;
    private String[] labels;
    private int cursorIndex;
    public int menuIndex = 0;
    public int focusIndex = -1;
    private TaskList localTasks;
    public int[] slots;
    public int itemCount;
    public int itemOffset;
    public int[] stats = new int[16];
    public int[][] stageResources;
    public String[] stateTitles;
    public String[] stateTexts;
    public byte selectedStage;
    public int counter = 0;
    public int limit;
    public static int globalCounter = 0;
    public int currentStage;
    public int timer = 0;
    public int threshold;
    public int lastValue;
    public int previousIndex = -1;
    public int overlayDepth;
    private int repeatTimer;
    public boolean inputLocked;
    public int frame;
    public static int flashTimer;

    public final void paintLayer(Painter painter, byte pass) {
        // Pass 0 draws layer 0, pass 3 layer 1, pass 4 layer 2; any other pass draws nothing.
        int layer = 3;
        if (pass == 0) {
            layer = 0;
        } else if (pass == 3) {
            layer = 1;
        } else if (pass == 4) {
            layer = 2;
        }
        // A layer is drawn only while its kind byte is 0.
        if (layer != 3 && getCellKind(layer) == 0) {
            int clipX = painter.getClipX();
            int clipY = painter.getClipY();
            int right = clipX + painter.getClipWidth();
            int bottom = clipY + painter.getClipHeight();
            if (layer == 0 && backgroundFrame != -1) {
                // floorDiv aligns the first tile to the tile grid even for negative clip origins.
                // Example: clipX -5 with 16-wide tiles starts at -16.
                int startX = GameCanvas.floorDiv(clipX, backgroundTileWidth) * backgroundTileWidth;
                int startY = GameCanvas.floorDiv(clipY, backgroundTileHeight) * backgroundTileHeight;
                for (int x = startX; x < right; x += backgroundTileWidth) {
                    for (int y = startY; y < bottom; y += backgroundTileHeight) {
                        GameCanvas.drawFrame(painter, backgroundFrame, x, y);
                    }
                }
            }
            int objectIndex;
            // A layer's objects run from layerStarts[layer] to layerStarts[layer + 1], so
            // layerStarts needs one more entry than the drawn layers; objectIndex advances with k.
            int start = (objectIndex = layerStarts[layer]) * 3;
            int end = layerStarts[layer + 1] * 3;
            // layerObjects holds (x, y, frame) triples; objectFlags is indexed per object
            for (int k = start; k < end; k += 3, objectIndex++) {
                // Only layer 0 objects are culled against the clip, using the frame's four-int
                // rectangle in frameRects: x offset, y offset, width, height.
                if (0 == layer) {
                    int rect = layerObjects[k + 2] * 4;
                    int top = GameCanvas.frameRects[rect + 1] + layerObjects[k + 1];
                    int objectBottom = GameCanvas.frameRects[rect + 3] + top;
                    if (Math.max(clipY, top) >= Math.min(bottom, objectBottom)) {
                        continue;
                    }
                    int left = GameCanvas.frameRects[rect + 0] + layerObjects[k + 0];
                    int objectRight = GameCanvas.frameRects[rect + 2] + left;
                    if (Math.max(clipX, left) >= Math.min(right, objectRight)) {
                        continue;
                    }
                }
                // Drawn only when the whole flag byte is zero, not just bit 0.
                if (0 == objectFlags[objectIndex]) {
                    queueDraw(painter, layerObjects[k + 2], layerObjects[k + 0], layerObjects[k + 1]);
                }
            }
        }
    }

    public static final void setRenderMode(int mode) {
        collisionMode = mode;
    }

    public final boolean hitsSlopeCorner(int column, int row) {
        // Only hit type 3 cells are sloped; any other hit type counts as a full solid block.
        if (hitType != 3) {
            return true;
        }
        // The two solid neighbours pick the filled half. Left and top fill the upper-left
        // triangle, right and top the upper-right, right and bottom the lower-right, left and
        // bottom the lower-left. The overlap corner nearest that triangle is tested against the
        // line x + y = tileBox[0] + tileBox[3] or y - tileBox[1] = x - tileBox[0], which run
        // corner to corner when cells are square.
        if (isSolidCell(column - 1, row) && isSolidCell(column, row - 1)) {
            if (overlapBox[1] < tileBox[3] - overlapBox[0] + tileBox[0]) {
                return true;
            }
        } else if (isSolidCell(column + 1, row) && isSolidCell(column, row - 1)) {
            if (overlapBox[1] - tileBox[1] < overlapBox[2] - tileBox[0]) {
                return true;
            }
        } else if (isSolidCell(column + 1, row) && isSolidCell(column, row + 1)) {
            if (overlapBox[3] > tileBox[3] - overlapBox[2] + tileBox[0]) {
                return true;
            }
        } else if (isSolidCell(column - 1, row) && isSolidCell(column, row + 1)
                && overlapBox[3] - tileBox[1] > overlapBox[0] - tileBox[0]) {
            return true;
        }
        // A slope cell with none of these neighbour pairs never counts as a hit.
        return false;
    }

    public final boolean hitsSlopeCenter(int column, int row) {
        int centerX = (queryBox[0] + queryBox[2]) / 2;
        int centerY = (queryBox[1] + queryBox[3]) / 2;
        // For a slope cell the diagonal test applies only while the query centre is not beyond the
        // two cell edges next to the solid neighbours; otherwise it falls through to the general
        // rules below.
        if (hitType == 3) {
            if (isSolidCell(column - 1, row) && isSolidCell(column, row - 1)) {
                if (centerX >= tileBox[0] && centerY >= tileBox[1]) {
                    if (queryBox[0] + centerY < tileBox[0] + tileBox[3]) {
                        return true;
                    }
                    return false;
                }
            } else if (isSolidCell(column + 1, row) && isSolidCell(column, row - 1)) {
                if (centerX < tileBox[2] && centerY >= tileBox[1]) {
                    if (-centerX + queryBox[1] < -tileBox[0] + tileBox[1]) {
                        return true;
                    }
                    return false;
                }
            } else if (isSolidCell(column + 1, row) && isSolidCell(column, row + 1)) {
                if (centerX < tileBox[2] && centerY < tileBox[3]) {
                    if (centerX + queryBox[3] > tileBox[0] + tileBox[3]) {
                        return true;
                    }
                    return false;
                }
            } else if (isSolidCell(column - 1, row) && isSolidCell(column, row + 1) && centerX >= tileBox[0]
                    && centerY < tileBox[3]) {
                if (-queryBox[0] + centerY > -tileBox[0] + tileBox[1]) {
                    return true;
                }
                return false;
            }
        }
        // Hit when the overlap is at least as tall as half the query width minus the overlap
        // width. Example: radius 8 gives a 16-wide query, half 8; an overlap 3 wide and 5 tall
        // hits, since 5 >= 8 - 3.
        if (overlapBox[3] - overlapBox[1] >= (queryBox[2] - queryBox[0]) / 2 - (overlapBox[2] - overlapBox[0])) {
            return true;
        }
        // Otherwise a hit needs the query centre's column or row to lie inside the overlap.
        if (centerX >= overlapBox[0] && centerX < overlapBox[2]) {
            return true;
        }
        if (centerY >= overlapBox[1] && centerY < overlapBox[3]) {
            return true;
        }
        return false;
    }

    // Tests the square of the given radius around (x, y) against the solid cells of the collision grid
    public final boolean collidesAt(int x, int y, int radius) {
        // Cleared first so a call that finds no layers leaves hit type 0.
        hitType = 0;
        if (collisionLayers == null) {
            return false;
        }
        queryBox[0] = x - radius;
        queryBox[2] = x + radius;
        queryBox[1] = y - radius;
        queryBox[3] = y + radius;
        // floorDiv keeps negative coordinates in the right cell and the range is clamped to the
        // grid, so a box wholly outside the grid loops over nothing and returns false. Example:
        // cellWidth 16, x 20, radius 8 give 12..28, columns 0..1.
        int firstColumn = Math.max(GameCanvas.floorDiv(queryBox[0], cellWidth), 0);
        int lastColumn = Math.min(GameCanvas.floorDiv(queryBox[2], cellWidth), gridColumns - 1);
        int firstRow = Math.max(GameCanvas.floorDiv(queryBox[1], cellHeight), 0);
        int lastRow = Math.min(GameCanvas.floorDiv(queryBox[3], cellHeight), gridRows - 1);
        for (int column = firstColumn; column <= lastColumn; column++) {
            for (int row = firstRow; row <= lastRow; row++) {
                if (isSolidCell(column, row)) {
                    tileBox[0] = column * cellWidth;
                    tileBox[2] = tileBox[0] + cellWidth;
                    tileBox[1] = row * cellHeight;
                    tileBox[3] = tileBox[1] + cellHeight;
                    if (GameCanvas.intersect(queryBox, tileBox, overlapBox)) {
                        // Mode 0 uses the corner test and mode 1 the centre test; any other mode
                        // never reports a hit.
                        if (0 == collisionMode && hitsSlopeCorner(column, row)) {
                            return true;
                        }
                        if (1 == collisionMode && hitsSlopeCenter(column, row)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public final boolean isSolidCell(int column, int row) {
        try {
            for (int layer = 0; layer < collisionLayers.size(); layer++) {
                // Only layers whose state byte is 0 take part; the info array holds two bytes per
                // layer, the type at 2 * layer and the state at 2 * layer + 1.
                if (getCellState(layer) == 0) {
                    if (collisionLayerInfo[2 * layer + 0] == 1) {
                        // grid packed as 2 bits per cell, 4 cells per byte
                        byte[] bits = (byte[]) collisionLayers.elementAt(layer);
                        int cell = column + row * gridColumns;
                        // Shifting left by 2 * (cell & 3) brings the cell's bit pair to bits 7-6,
                        // the mask drops sign-extension bits, and >> 6 gives 0..3, so cell 0 of a
                        // byte uses the top pair. Example: byte 0x63 (01 10 00 11) and cell 5 give
                        // shift 2, 0x8C after masking, hit type 2.
                        hitType = (byte) ((bits[cell >> 2] << ((cell & 3) << 1) & 0xff) >> 6);
                        if (0 != hitType) {
                            return true;
                        }
                    }
                    // A type 2 layer is one rectangle in cell units, [left, top, right, bottom)
                    // with right and bottom excluded; any cell inside it is solid with hit type 1.
                    if (collisionLayerInfo[2 * layer + 0] == 2) {
                        short[] rect = (short[]) collisionLayers.elementAt(layer);
                        if (column >= rect[0] && column < rect[2] && row >= rect[1] && row < rect[3]) {
                            hitType = 1;
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    public final boolean traceLine(int[] start, int[] end, int[] hitOut, int[] reserved, int mask) {
        int length = GameCanvas.distance(start[0] - end[0], start[1] - end[1]);
        int stepSize = Math.min(cellWidth, cellHeight);
        // One sample per smaller cell side, rounded up. Example: length 50 with 16 x 24 cells
        // gives step 16 and 4 samples. Sample 1 lies past the start and the last is the end point,
        // so the start is never tested and a zero length returns false.
        int steps = (length + stepSize - 1) / stepSize;
        for (int k = 1; k <= steps; k++) {
            GameCanvas.interpolate(tracePoint, start, end, 0, steps, k);
            // Only negative cell indexes are clamped. Mask -1 accepts any hit type; otherwise the
            // hit type must share a bit with mask.
            if (isSolidCell(Math.max(GameCanvas.floorDiv(tracePoint[0], cellWidth), 0),
                    Math.max(GameCanvas.floorDiv(tracePoint[1], cellHeight), 0)) && (-1 == mask || 0 != (mask & hitType))) {
                if (null != hitOut) {
                    GameCanvas.copyPoint(hitOut, tracePoint);
                }
                return true;
            }
        }
        return false;
    }

    public final void setCellState(int layer, byte state) {
        collisionLayerInfo[2 * layer + 1] = state;
    }

    public final byte getCellState(int layer) {
        return collisionLayerInfo[2 * layer + 1];
    }

    public final void setCellKind(int layer, byte kind) {
        layerModes[1 * layer + 0] = kind;
    }

    public final byte getCellKind(int layer) {
        return layerModes[1 * layer + 0];
    }

    public final void setCellFlag(int index, byte flag) {
        // Only 0 and 1 change bit 0; other values are ignored and the other bits are kept.
        if (flag == 1) {
            objectFlags[index] |= 1;
            return;
        }
        if (flag == 0) {
            objectFlags[index] &= ~1;
        }
    }

    public final void createBackBuffer(int width, int height) {
        bufferPainter = new Painter(width, height);
    }

    public final void resetCursor(boolean keep) {
        if (!keep) {
            // Integer.MAX_VALUE matches no clip origin, so the next paintBackBuffer redraws.
            bufferedX = Integer.MAX_VALUE;
            bufferedY = Integer.MAX_VALUE;
        }
    }

    public final void paintBackBuffer(Painter painter) {
        // The cached image is reused while the clip origin matches the last redraw; a change of
        // clip size alone does not redraw.
        boolean unchanged = painter.getClipX() == bufferedX && painter.getClipY() == bufferedY;
        if (!unchanged) {
            this.bufferPainter.setGraphics(backBuffer.getGraphics());
            Painter target = this.bufferPainter;
            // Moves the buffer painter by the difference so it ends with the same translation as
            // painter.
            target.translate(painter.getTranslateX() - target.getTranslateX(), painter.getTranslateY() - target.getTranslateY());
            target.setClip(painter.getClipX(), painter.getClipY(), painter.getClipWidth(), painter.getClipHeight());
            if (useTileLayers) {
                paintLayer(target, (byte) 0);
            } else {
                paintOverlay(target, (byte) 0);
            }
            bufferedX = painter.getClipX();
            bufferedY = painter.getClipY();
            this.bufferPainter.release();
            super.frameTimer = 0L;
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        painter.graphics.drawImage(backBuffer, painter.getClipX(), painter.getClipY(), 20);
    }

    public final void loadLanguages() throws IOException {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/Languages.bin"));
        // Layout: a short language count, then per language an int block length followed by the
        // strings that readStrings reads.
        languages = new String[stream.readShort()][];
        for (int k = 0; k < languages.length; k++) {
            stream.readInt();
            languages[k] = GameCanvas.readStrings(stream);
        }
        stream.close();
        // Blocks here, pumping a frame every 100 ms, until handleLanguageKey confirms a choice.
        while (!languageChosen) {
            pumpFrame();
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {}
        }
        // With the list cleared, language keys and the language menu do nothing.
        languages = (String[][]) null;
        // Opened again to read from the start, the first stream having been read through and
        // closed.
        DataInputStream languageStream = new DataInputStream(getClass().getResourceAsStream("/Languages.bin"));
        languageStream.readShort();
        // skip the headers of the languages before the chosen one
        for (int k = 0; k < languageIndex; k++) {
            languageStream.readInt();
            GameCanvas.readStrings(languageStream);
        }
        // The block length includes the 2-byte string count read next, hence the minus 2.
        byte[] data = new byte[languageStream.readInt() - 2];
        short count = languageStream.readShort();
        languageStream.read(data);
        currentStream = new DataInputStream(new ByteArrayInputStream(data));
        stringOffsets = new int[count];
        int offset = 0;
        // Each entry is in readUTF form, a 2-byte length then the bytes, so the next starts length
        // + 2 further on. Example: lengths 5 and 3 give offsets 0 and 7.
        for (short s = 0; s < count; s++) {
            short length = currentStream.readShort();
            stringOffsets[s] = offset;
            offset += length + 2;
            currentStream.skip(length);
        }
        languageStream.close();
        System.gc();
    }

    public final void handleLanguageKey(int keyCode) {
        if (null == languages) {
            return;
        }
        // Game actions 1, 6 and 8 are Canvas.UP, DOWN and FIRE.
        switch (getGameAction(keyCode)) {
            case 1:
                // Adding the length before the modulo keeps the index non-negative, so UP on the
                // first entry wraps to the last. Example: 3 languages, index 0 becomes 2.
                languageIndex = (languageIndex - 1 + languages.length) % languages.length;
                return;
            case 6:
                languageIndex = (languageIndex + 1) % languages.length;
                break;
            case 8:
                languageChosen = true;
                return;
            default:
                break;
        }
    }

    public final void paintLanguageMenu(Painter painter) {
        if (null == languages) {
            return;
        }
        // Nothing is drawn until every language entry is filled.
        for (int k = 0; k < languages.length; k++) {
            if (null == languages[k]) {
                return;
            }
        }
        int x = painter.getClipX();
        int y = painter.getClipY();
        int width = painter.getClipWidth();
        int height = painter.getClipHeight();
        painter.setColor(0);
        painter.fillRect(x, y, width, height);
        int rowHeight = GameCanvas.fontHeight(0) + 4;
        int top = height / 2 - languages.length * rowHeight / 2;
        for (int k = 0; k < languages.length; k++) {
            if (k == languageIndex) {
                painter.setColor(4220804);
                painter.fillRect(x + (width - 80) / 2, y + top + k * rowHeight, 80, rowHeight);
            }
            GameCanvas.drawText(painter, languages[k][1], 0, x + width / 2, y + top + k * rowHeight + rowHeight / 2, 3,
                    k == languageIndex ? 0 : 4220804);
        }
    }

    public final String readString(int id) {
        // Ids outside the table and read errors give null.
        if (id >= 0 && id < stringOffsets.length) {
            try {
                // reset returns to the start of the byte array, so the offsets count from the
                // start of data.
                currentStream.reset();
                currentStream.skip(stringOffsets[id]);
                return currentStream.readUTF();
            } catch (IOException ioexception) {
                return null;
            }
        }
        return null;
    }

    public final void initMenuScene() {
        sceneType = stateArgs[0];
        sceneIndex = 0;
        sceneTime = 0;
        switch (sceneType) {
            case 0:
                // Intro resources are loaded only if resource 9 is not yet loaded; exitMenuScene
                // unloads the same set.
                if (0 == GameCanvas.resourceState[9]) {
                    GameCanvas.loadResource(9);
                    GameCanvas.loadResource(12);
                    GameCanvas.loadResource(0);
                    GameCanvas.loadPendingResources(false, 0, 0);
                }
                scenes = introScenes;
                return;
            case 1:
                GameCanvas.loadResource(9);
                GameCanvas.loadPendingResources(false, 0, 0);
                scenes = outroScenes;
                break;
            default:
                break;
        }
    }

    public final void exitMenuScene() {
        switch (sceneType) {
            case 0:
                GameCanvas.unloadResource(9);
                GameCanvas.unloadResource(12);
                GameCanvas.unloadResource(0);
                return;
            case 1:
                GameCanvas.unloadResource(9);
                break;
            default:
                break;
        }
    }

    public final void advanceMenuTimer2(int elapsed) {
        sceneTime += elapsed;
        // Time past the scene's duration is dropped, not carried into the next scene.
        if (sceneTime >= scenes[sceneIndex][0]) {
            sceneIndex++;
            sceneTime = 0;
            // After the last scene the intro moves to state 24 and the outro quits; sceneIndex
            // equals scenes.length until the state changes, which paintMenuScene guards against.
            if (sceneIndex == scenes.length) {
                switch (sceneType) {
                    case 0:
                        setPendingState(24, null);
                        return;
                    case 1:
                        GameCanvas.exitApp();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void paintMenuScene(Painter painter) {
        if (sceneIndex >= scenes.length) {
            return;
        }
        int x = painter.getClipX();
        int y = painter.getClipY();
        int width = painter.getClipWidth();
        int height = painter.getClipHeight();
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        painter.setColor(scenes[sceneIndex][1]);
        painter.fillRect(x, y, width, height);
        GameCanvas.drawFrame(painter, scenes[sceneIndex][2], centerX, centerY);
        GameCanvas.drawText(painter, GameCanvas.wrapText(readString(scenes[sceneIndex][3]), 0, width), 0, centerX, y + height, 33,
                scenes[sceneIndex][4]);
    }

    private void initSplash() {
        setSoftKeys(8, 9);
    }

    private void exitSplash() {
        pollEvent();
    }

    private void updateTransition() {
        // Key -7 or the fire action turns sound on before going to state 17; key -6 goes to state
        // 17 and leaves the sound setting as it is.
        if (!isKeyPressed(-7) && !isActionPressed(8)) {
            if (isKeyPressed(-6)) {
                setPendingState(17, null);
            }
            return;
        }
        GameCanvas.setSoundEnabled(true);
        setPendingState(17, null);
    }

    private void paintSplash(Painter painter) {
        // Fixed 240 x 320 layout with its centre at 120, 160.
        drawBackground(painter, 0, 0, 240, 320);
        GameCanvas.drawFrame(painter, 1060, 120, 160);
        GameCanvas.drawText(painter, GameCanvas.wrapText(readString(59), 2, 220), 2, 120, 159, 3, 10741503);
    }

    public final void prepareSwap() {
        // Collects garbage before allocating the new buffer painter.
        System.gc();
        createBackBuffer(bufferWidth, bufferHeight);
        bufferReady = true;
    }

    public final void enterState(int state, int[] args) {
        // Bit 0x40 is dropped. Bit 0x10 marks states 16 to 24, which skip the menu; 41 and 42 lack
        // it.
        int mode = state & ~0x40;
        // Ignored while an overlay menu is open.
        if (overlayDepth > 0) {
            return;
        }
        // The old state exits first, since exitState reads currentState and currentStage to
        // unload.
        exitState();
        // 16 is a neutral state, so code run while entering sees neither the old nor the new state
        // as current.
        currentState = 16;
        if (0 == (mode & 0x10)) {
            // States without bit 0x10 need args, since args[0] picks the title and text.
            openMenu(stateTitles[args[0]], stateTexts[args[0]]);
            if (!bufferReady) {
                prepareSwap();
            }
        }
        resetState();
        pendingState = mode;
        this.stateArgs = args;
        pendingArgs = args;
        enterMode(mode);
        currentState = mode;
        if (0 == (mode & 0x10)) {
            finishMenu(true);
        }
    }

    public final void setPendingState(int state, int[] args) {
        pendingState = state;
        this.pendingArgs = args;
    }

    public final void resetState() {
        super.resetState();
        stopCountdown();
        stateFlags = 0;
        originX = 0;
        originY = 0;
        offsetX = 0;
        offsetY = 0;
        selectedIndex = -1;
        hoverIndex = -1;
        tick = 0;
        phase = 0;
        step = 0;
        delay = 0;
        bufferWidth = viewWidth = GameCanvas.screenWidth;
        bufferHeight = viewHeight = GameCanvas.screenHeight;
        clearCommands();
        clearMessages();
        resetTriggers();
        resetSlots();
        clearSpriteSlots();
        // drain pending events
        while (null != pollEvent()) {}
        inputLocked = false;
    }

    public final void enterMode(int mode) {
        resetObjects();
        if (41 == mode || 42 == mode) {
            GameCanvas.unloadResource(2);
            // currentStage is fixed here, so later changes to selectedStage do not change what
            // exitState unloads.
            currentStage = selectedStage;
            for (int k = 0; k < stageResources[currentStage].length; k++) {
                GameCanvas.loadResource(stageResources[currentStage][k]);
            }
            GameCanvas.loadPendingResources(true, 100, 700);
        }
        switch (mode) {
            case 17:
                initMenu();
                break;
            case 18:
                buildScoreSummary();
                break;
            case 19:
                initMessage();
                break;
            case 20:
                startNameEntry();
                break;
            case 21:
                confirmName();
                break;
            case 22:
                startRanking();
                break;
            case 23:
                initMenuScene();
                break;
            case 24:
                initSplash();
                break;
            case 41:
                enterPlay();
                break;
            case 42:
                enterBoard();
                break;
            default:
                break;
        }
        // Bit 0 of stateFlags, set by a state's init, forces the back buffer to redraw.
        if ((stateFlags & 1) != 0) {
            resetCursor(false);
        }
    }

    public final void exitState() {
        if (41 == currentState || 42 == currentState) {
            for (int k = 0; k < stageResources[currentStage].length; k++) {
                GameCanvas.unloadResource(stageResources[currentStage][k]);
            }
        }
        switch (currentState) {
            case 17:
                exitMenu();
                break;
            case 18:
                exitGame();
                break;
            case 19:
                clearMessage();
                break;
            case 20:
                endNameEntry();
                break;
            case 21:
                resetNameFocus();
                break;
            case 22:
                resetRanking();
                break;
            case 23:
                exitMenuScene();
                break;
            case 24:
                exitSplash();
                break;
            case 41:
                exitPlay();
                break;
            case 42:
                exitBoard();
                break;
            default:
                break;
        }
        tasks.reset();
        clearObjects();
    }

    public final void updateFocus() {
        if (!isInteractive()) {
            return;
        }
        if (!GameCanvas.isResourceLoaded(15)) {
            GameCanvas.requestResource(15);
        }
    }

    public final boolean isInteractive() {
        // Interactive only in states with bit 0x10 other than 18 and 24, with no overlay, input
        // unlocked and command id not 1.
        if (currentCommandId() != 1 && !inputLocked && (currentState & 0x10) != 0 && 18 != currentState && 24 != currentState
                && 0 == overlayDepth) {
            return true;
        }
        return false;
    }

    public final void updateSteps(int elapsed) {
        // Nothing runs while a state change is pending.
        if (pendingState != currentState) {
            return;
        }
        if (overlayDepth > 0) {
            updateMenu();
            return;
        }
        // stats[0] accumulates time only in states without bit 0x10.
        if ((currentState & 0x10) == 0) {
            stats[0] += elapsed;
        }
        switch (currentState) {
            case 18:
                handleInput();
                break;
            case 19:
                handleKeys();
                break;
            case 20:
                updateNameEntry();
                break;
            case 21:
                handleScoresKey();
                break;
            case 22:
                handleRankingKeys();
                break;
            case 23:
                advanceMenuTimer2(elapsed);
                break;
            case 24:
                updateTransition();
                break;
            case 41:
                tickPlay(elapsed);
                break;
            case 42:
                tickBoard(elapsed);
                break;
            default:
                break;
        }
        updateFocus();
    }

    public final void paintState(Painter painter) {
        if (overlayDepth > 0) {
            paintMenu(painter);
            return;
        }
        switch (currentState) {
            case 17:
                paintFrame(painter);
                return;
            case 18:
                paint(painter);
                return;
            case 19:
                paintMessage(painter);
                return;
            case 20:
                paintNameEntry(painter);
                return;
            case 21:
                paintScores(painter);
                return;
            case 22:
                paintRanking(painter);
                return;
            case 23:
                paintMenuScene(painter);
                return;
            case 24:
                paintSplash(painter);
                break;
            case 41:
                paintPlay(painter);
                return;
            case 42:
                paintGame(painter);
                return;
            default:
                break;
        }
    }

    public final void paintOverlay(Painter painter, byte pass) {
        if (overlayDepth <= 0) {
            switch (currentState) {
                case 42:
                    paintByType(painter, pass);
                    break;
                default:
                    break;
            }
        }
    }

    public final void paintBorder(Painter painter, int thickness) {
        painter.setColor(0);
        painter.fillRect(painter.getClipX(), painter.getClipY(), painter.getClipWidth(), thickness);
        // The bottom bar is drawn only when currentCommandId is not 0.
        if (0 != currentCommandId()) {
            painter.fillRect(painter.getClipX(), painter.getClipY() + painter.getClipHeight() - thickness, painter.getClipWidth(), thickness);
        }
    }

    public final void drawSelectionBox(Painter painter, int centerX, int top, int bottom, int innerTop, int innerBottom, int width,
            boolean flag, boolean showUp, boolean showDown) {
        // Nothing, box included, is drawn when neither arrow is shown.
        if (!showUp && !showDown) {
            return;
        }
        if (showUp) {
            GameCanvas.drawFrame(painter, 1059, centerX, top - 6);
        }
        if (showDown) {
            GameCanvas.drawFrame(painter, 1056, centerX, bottom + 6);
        }
        int left = centerX - width / 2;
        painter.setColor(10741503);
        painter.drawRoundRect(left, top, width - 1 - 1, bottom - top - 1 - 1, 2, 2);
        painter.fillRect(left + 2, innerTop + 2, width - 4, innerBottom - innerTop - 4);
    }
}
