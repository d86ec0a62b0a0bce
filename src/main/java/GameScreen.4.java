import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public final class GameScreen extends GameCanvas {
    public static GameScreen instance;
    public static int[] spawnPoint = new int[3];
    public static int[] auxPoint = new int[3];
    public static int[] auxVector = new int[3];
    public static int[] auxRect = new int[4];
    public int updateFlags;
    public int mode;
    public int phase;
    public int stage;
    public int tick;
    public int cameraX;
    public int cameraY;
    public int timer;
    public int originX;
    public int originY;
    public int score;
    public int bonus;
    public int total;
    public static int defaultSpacing = 16;
    public int spacing = 16;
    public static String lastText = null;
    public int counter;
    public Actor player;
    public int posX;
    public int posY;
    public int posZ;
    public boolean altBackground;
    public static int globalState;
    public int selection;
    public int choice;
    public String[][] textTable;
    public static int globalCounter;
    public int levelIndex;
    public int worldIndex;
    public int lives;
    private Stack history = new Stack<>();
    private byte[] buffer;
    public int frameCount = 0;
    private Layer backLayer;
    public Layer frontLayer;
    public byte[][] dataBlocks = new byte[1][];
    public int marginX;
    public int marginY;
    public int margin;
    public Layer mainLayer = new Layer();
    public int[] counters = new int[16];
    public byte[][] extraBlocks = new byte[1][];
    public int[][] grid;
    public String[] names;
    public Stack actionQueue = new Stack<>();
    public Stack callStack = new Stack<>();
    public int queueDepth = 0;
    public Actor subActor2;
    public Object[] actionList;
    public int[] actionTypes;
    public int currentAction;
    public boolean advancePending;
    public int anchorX;
    public int anchorY;
    public int shiftX = 0;
    public int shiftY = 0;
    public int refX;
    public int refY;
    public Actor subActor1;
    public int trackWidth;
    public short[] starX;
    public short[] starY;
    public int[][] floaters;
    public int fallSpeed;
    public int[] spawnOffsets;
    public int[] fallSpeeds;
    public short[] spawnDelays;
    public int[] waveSpeeds;
    public boolean[] warnFlags;
    public Vector fallingActors;
    public int waveIndex;
    public int nearestAbove;
    public int spawnTimer;
    public int dropTimer;
    public int[] chaseParams;
    public Actor chaser;
    public int chaseSpeed;
    public int chaseVelocity;
    public int chaseAccel;
    public int charge;
    public boolean escaped;
    public int escapeTimer;
    public int firstIndex = -1;
    public int lastIndex = -1;
    public int rangeStart;
    public int rangeEnd;
    public int rangeStep;
    public int rangeCount;
    public int rangeLimit;
    public static short[][] frameData;
    public static short[][][] animData;
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    public int boundWidth;
    public int boundHeight;
    public StringBuffer nameBuffer;
    public char inputChar;
    public static final int[][] paletteTable;
    public static int[] active;

    /**
     * The current action is exited first, so the actors it owns are removed before the lists are
     * dropped.
     */
    public final void releaseActions() {
        removeObject(subActor1);
        subActor1 = null;
        if (currentAction >= 0 && currentAction < actionList.length) {
            exitAction(currentAction);
        }
        actionList = null;
        actionTypes = null;
    }

    public final void updateTimer(int dt) {
        // startAction can call finishAction immediately (types 5, 10, 11 and scene entry). The
        // loop chains all such instant actions in one frame before the new current one runs.
        while (advancePending) {
            stepAction();
        }
        runAction(dt, currentAction);
    }

    public final void paintOverlay(Painter lb) {
        if (null == player) {
            return;
        }
        paintAction(lb, currentAction);
    }

    public final void setAnchor(int x, int y, int xOffset, int yOffset) {
        anchorX = offsetXFor(x, y);
        anchorY = offsetYFor(x, y);
    }

    public final void beginActions() {
        for (int index = 0; index < counters[8]; index++) {
            initAction(index);
        }
        restoreState();
        currentAction = counters[8];
        stepAction();
    }

    // Starts the action at the given index according to its type
    public final void startAction(int index) {
        if (index < actionTypes.length && index >= 0) {
            switch (actionTypes[index]) {
                case 0:
                    initWaves(actionList[index]);
                    return;
                case 1:
                    initChase(actionList[index]);
                    return;
                case 2:
                    initDodge(actionList[index]);
                    return;
                case 5:
                    runCommand(0, new Object[]{actionList[index], new Integer(0)});
                    finishAction();
                    return;
                case 6:
                    initRace(actionList[index]);
                    return;
                case 7:
                    moveTo(actionList[index]);
                    return;
                case 9:
                    loadLevel(actionList[index]);
                    return;
                case 10:
                    enterScene(actionList[index]);
                    return;
                case 11:
                    // If flag 8 is set, the action stays current without finishing. Type 11 has no
                    // per-frame handler, so only key 28 or a skip moves past it.
                    if (player.hasFlag(8)) {
                        return;
                    }
                    showMessage(getText(151), 12);
                    recordAction(index);
                    finishAction();
                    break;
                default:
                    break;
            }
            return;
        }
    }

    public final void exitAction(int index) {
        if (index < actionTypes.length && index >= 0) {
            switch (actionTypes[index]) {
                case 0:
                    releaseWaves();
                    return;
                case 1:
                    releaseChase();
                    return;
                case 2:
                    releaseDodge();
                    return;
                case 6:
                    releaseRace();
                    return;
                case 7:
                    return;
                case 9:
                    resetLevel();
                    break;
                default:
                    break;
            }
            return;
        }
    }

    public final void runAction(int dt, int index) {
        if (index < actionTypes.length && index >= 0) {
            switch (actionTypes[index]) {
                case 0:
                    updateWaves(dt);
                    return;
                case 1:
                    updateChase(dt);
                    return;
                case 2:
                    updateDodge(dt);
                    return;
                case 6:
                    updateRace(dt);
                    return;
                case 7:
                    waitForPlayer(dt);
                    return;
                case 9:
                    tickLevel(dt);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    public final void paintAction(Painter lb, int index) {
        if (index < actionTypes.length && index >= 0) {
            switch (actionTypes[index]) {
                case 0:
                    paintWaves(lb);
                    return;
                case 1:
                    paintChase(lb);
                    return;
                case 2:
                    paintDodge(lb);
                    return;
                case 6:
                    paintRace(lb);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    // Applies an action that is skipped over without running it
    public final void initAction(int index) {
        if (index < actionTypes.length && index >= 0) {
            switch (actionTypes[index]) {
                case 0:
                    skipWaves(actionList[index]);
                    return;
                case 1:
                    skipChase(actionList[index]);
                    return;
                case 7:
                    shiftTo(actionList[index]);
                    return;
                case 10:
                    restoreScene(actionList[index]);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    public final void stepAction() {
        if (currentAction >= 0) {
            exitAction(currentAction);
        }
        currentAction++;
        advancePending = false;
        if (currentAction < actionList.length) {
            startAction(currentAction);
            return;
        }
        endActions(true);
    }

    /**
     * This assumes currentAction is in range of actionTypes.
     */
    public final int currentActionType() {
        return actionTypes[currentAction];
    }

    /**
     * This only raises a flag. The advance happens in updateTimer or skipActions, so an action's
     * exit code never runs from inside its own update.
     */
    public final void finishAction() {
        advancePending = true;
    }

    public final boolean handleKey(int key, int x, int y) {
        // When no action list is loaded, every key is left unhandled.
        if (null == actionTypes) {
            return false;
        }
        if (28 == key) {
            finishAction();
            return true;
        }
        if (38 == key) {
            skipActions();
            return true;
        }
        return false;
    }

    public final void steerPlayer(int step) {
        // Steering only starts while the player is idle. Left is checked first and wins when both
        // keys are held.
        if (0 == player.motion && isInputEnabled()) {
            int direction = 0;
            if (isKeyDown(2)) {
                direction = -1;
            } else if (isKeyDown(5)) {
                direction = 1;
            }
            if (0 != direction) {
                GameCanvas.playSound(20);
                player.motion = 2;
                player.startMove(player.pos[0] + step * direction, player.pos[1], player.pos[0], player.pos[1]);
            }
        }
    }

    public final boolean isOffScreen(int x, int y, int sprite) {
        // This counts as on screen unless the top edge is past y 320, or the right edge is left of
        // 0 while y is positive. Items above the top are kept, so new ones can enter from there.
        if (y - GameCanvas.spriteHeight(sprite) / 2 <= 320 && (x + GameCanvas.spriteWidth(sprite) / 2 >= 0 || y <= 0)) {
            return false;
        }
        return true;
    }

    public final boolean isActorOffScreen(Actor la, int border) {
        int x = screenX(la.pos) - (cameraX - originX);
        int y;
        // Positions are first made relative to the camera. border plays the role of the half-size
        // used in isOffScreen.
        if ((y = screenY(la.pos) - (cameraY - originY)) - border <= 320 && (x + border >= 0 || y <= 0)) {
            return false;
        }
        return true;
    }

    public final Object readIntPair(DataInputStream stream) throws IOException {
        int[] values = new int[2];
        for (int n = 0; n < values.length; n++) {
            values[n] = stream.readInt();
        }
        return values;
    }

    public final void moveTo(Object o) {
        int[] target;
        // refX and refY hold the last target, so each target is applied as a delta from the
        // previous one. moveTo animates the player there, while shiftTo places it instantly. Both
        // keep the chain consistent.
        int dx = (target = (int[]) o)[0] - refX;
        int dy = target[1] - refY;
        refX = target[0];
        refY = target[1];
        player.motion = 2;
        player.moveTowards(player.pos[0] + offsetXFor(dx, dy), player.pos[1] + offsetYFor(dx, dy));
    }

    public final void shiftTo(Object o) {
        int[] target;
        int dx = (target = (int[]) o)[0] - refX;
        int dy = target[1] - refY;
        refX = target[0];
        refY = target[1];
        player.pos[0] = player.pos[0] + offsetXFor(dx, dy);
        player.pos[1] = player.pos[1] + offsetYFor(dx, dy);
    }

    public final void waitForPlayer(int dt) {
        if (0 == player.motion) {
            finishAction();
        }
    }

    public final Object readIntValue(DataInputStream stream) throws IOException {
        return new Integer(stream.readInt());
    }

    /**
     * The sections are read in file order: sprite data, script, then collision boxes. The entry
     * state and camera are applied after the read, whether or not it completed.
     */
    public final void loadLevel(Object o) {
        int intValue = (Integer) o;
        resetObjects();
        initBuffers();
        try {
            DataInputStream stream = GameCanvas.openStream("/Levels.bin", intValue);
            readSpriteData(stream);
            readScript(stream);
            readCollisionBoxes(stream);
            stream.close();
        } catch (Exception e1) {}
        applyEntryState((byte) 1);
        recomputePosition(false);
        updateCamera(0, true);
    }

    public final void resetLevel() {
        releaseSpriteData();
        releaseBuffers();
        resetTriggers();
        clearObjects();
    }

    public final void tickLevel(int dt) {
        flushLinks();
    }

    /**
     * This advances past the current action plus any that finish as soon as they start. It stops
     * at the first action that needs frames to complete.
     */
    public final void skipActions() {
        resetInput();
        finishAction();
        while (advancePending) {
            stepAction();
        }
    }

    public final Object readIntTriple(DataInputStream stream) throws IOException {
        int[] values = new int[3];
        for (int n = 0; n < 3; n++) {
            values[n] = stream.readInt();
        }
        return values;
    }

    public final void enterScene(Object o) {
        int[] values = (int[]) o;
        refX = values[1];
        refY = values[2];
        subActor1 = spawnActor(13, false, 0, anchorX, anchorY, 0);
        subActor1.layer = 1;
        // The shift is measured from the centre (120, 160) of the 240x320 area used by the
        // starfield.
        shiftX = offsetXFor(refX - 120, refY - 160);
        shiftY = offsetYFor(refX - 120, refY - 160);
        spawnActor(values[0], false, 0, anchorX + shiftX, anchorY + shiftY, 0);
        player.setOrientation(GameCanvas.orientation(0, -1));
        player.setState(0);
        recomputePosition(true);
        updateCamera(0, false);
        finishAction();
    }

    public final void restoreScene(Object o) {
        enterScene(o);
    }

    public final void initBackground() {
        trackWidth = projectX(offsetXFor(240, 320), 0, 0);
        if (!altBackground) {
            initStarfield();
        } else {
            initAltBackground();
        }
        resetInput();
        updateFlags |= 0x200001;
    }

    public final void start() {
        active = paletteTable[1];
        resetScene();
        initBackground();
        if (counters[8] > 0) {
            beginActions();
            return;
        }
        stepAction();
    }

    public final void stop() {
        if (!altBackground) {
            releaseStarfield();
        } else {
            releaseAltBackground();
        }
        releaseActions();
        cleanupScene();
    }

    public final void updateScene(int dt) {
        if (!altBackground) {
            updateStarfield(dt);
        } else {
            updateAltBackground(dt);
        }
        updateTimer(dt);
    }

    public final void paintScene(Painter lb) {
        if (null == player) {
            return;
        }
        if (0 == getSceneMode()) {
            return;
        }
        paintWorld(lb);
        paintOverlay(lb);
    }

    /**
     * Only layers 0 and 1 are drawn. Layer 0 is the star backdrop and layer 1 the floaters.
     */
    public final void paintLayer(Painter lb, byte layer) {
        if (0 != layer && 1 != layer) {
            return;
        }
        if (!altBackground) {
            paintStarfield(lb, layer);
            return;
        }
        paintAltBackground(lb, layer);
    }

    public final void paintGauge(Painter lb) {
        // The gauge y is clipY + 285 plus up to 29 in proportion to energy: 285 at zero energy and
        // 314 at full. maxEnergy must be non-zero.
        drawGauge(lb, 223, 299, lb.clipX(), lb.clipY() + 285 + player.energy * 29 / player.info.maxEnergy(), lb.clipWidth(), lb.clipHeight(), 1112, 1113);
    }

    public final void initStarfield() {
        fallSpeed = 65536;
        createStars();
        floaters = createFloaters(4, 1083);
    }

    public final void releaseStarfield() {
        releaseStars();
        floaters = (int[][]) null;
    }

    public final void updateStarfield(int dt) {
        moveFloaters(dt, floaters, GameCanvas.mul(fallSpeed, 163840), 1083);
    }

    public final void paintStarfield(Painter lb, byte layer) {
        if (0 == layer) {
            paintStars(lb);
            return;
        }
        if (1 == layer) {
            enterWorld(lb);
            paintFloaters(lb, floaters, 1083);
            leaveWorld(lb);
        }
    }

    public final void createStars() {
        starX = new short[400];
        starY = new short[400];
        for (int n = 0; n < 400; n++) {
            starX[n] = (short) GameCanvas.random(240);
            starY[n] = (short) GameCanvas.random(320);
        }
    }

    public final void releaseStars() {
        starX = null;
        starY = null;
    }

    // Switches colour at each seventh of the star list
    public final void setStarColor(Painter lb, int index, int count) {
        if (0 == index) {
            lb.setColor(11114751);
            return;
        }
        // With count 400 the colour changes at indices 0, 57, 114, 171, 228, 285 and 342. Every
        // star in between keeps the last colour set.
        if (1 * count / 7 == index) {
            lb.setColor(9601264);
            return;
        }
        if (2 * count / 7 == index) {
            lb.setColor(16777215);
            return;
        }
        if (3 * count / 7 == index) {
            lb.setColor(3613585);
            return;
        }
        if (4 * count / 7 == index) {
            lb.setColor(4600996);
            return;
        }
        if (5 * count / 7 == index) {
            lb.setColor(1048685);
            return;
        }
        if (6 * count / 7 == index) {
            lb.setColor(13155327);
        }
    }

    public final void paintStars(Painter lb) {
        lb.setColor(0);
        // The whole clip area is cleared to black before the 400 stars are plotted as single
        // points.
        lb.fillRect(lb.clipX(), lb.clipY(), lb.clipWidth(), lb.clipHeight());
        for (int n = 0; n < 400; n++) {
            setStarColor(lb, n, 400);
            int x = lb.clipX() + 0 + starX[n];
            int y = lb.clipY() + 0 + starY[n];
            lb.drawLine(x, y, x, y);
        }
    }

    public final int[][] createFloaters(int count, int sprite) {
        int[][] items = new int[count][3];
        for (int n = 0; n < count; n++) {
            placeFloater(n, items, sprite, true);
        }
        return items;
    }

    public final void moveFloaters(int dt, int[][] items, int speed, int sprite) {
        int delta = GameCanvas.mul(speed, GameCanvas.toFixed(0, dt, 1000));
        for (int n = 0; n < items.length; n++) {
            items[n][1] += delta;
            if (isOffScreen(screenX(items[n]), screenY(items[n]), sprite)) {
                respawnFloater(n, items, sprite);
            }
        }
    }

    public final void paintFloaters(Painter lb, int[][] items, int sprite) {
        for (int n = 0; n < items.length; n++) {
            GameCanvas.drawSprite(lb, sprite, screenX(items[n]), screenY(items[n]));
        }
    }

    public final void respawnFloater(int index, int[][] items, int sprite) {
        placeFloater(index, items, sprite, false);
    }

    /**
     * On first placement, items are spread evenly: with 4 items, index i sits at i/5 of
     * offsetYFor(0, 320). On respawn, top is the minimum of 0 and every item's y, so the new item
     * goes above the highest one.
     */
    public final void placeFloater(int index, int[][] items, int sprite, boolean initial) {
        int top = 0;
        if (initial) {
            top = index * offsetYFor(0, 320) / (items.length + 1);
        } else {
            for (int n = 0; n < items.length; n++) {
                top = Math.min(top, items[n][1]);
            }
        }
        int minGap = trackWidth / 4;
        int maxGap = trackWidth * 3 / 4;
        int previous = 0 == index ? 0 : GameCanvas.fromFixed(items[index - 1][0] * 16);
        // The horizontal gap from the previous item is between a quarter and three quarters of
        // trackWidth, wrapped around trackWidth. With trackWidth 240 the gap starts at 60 and
        // stays under 180.
        int gap = GameCanvas.random(maxGap - minGap) + minGap;
        items[index][0] = GameCanvas.toFixed(0, (previous + gap) % trackWidth, 16);
        items[index][1] = top - offsetYFor(0, GameCanvas.spriteHeight(sprite));
        int floaterX = screenX(items[index]);
        int floaterY = screenY(items[index]);
        // If a respawned item would still poke into view, it is pushed up until its bottom edge
        // sits at screen y 0.
        if (!initial && floaterY + GameCanvas.spriteHeight(sprite) / 2 > 0) {
            items[index][1] -= offsetYFor(floaterX, floaterY) - offsetYFor(floaterX, -GameCanvas.spriteHeight(sprite) / 2);
        }
    }

    /**
     * The count is a signed short, and a negative value makes the allocation throw. Each record is
     * laid out as int offset, int speed, short delay, int scroll speed, boolean warning.
     */
    public final Object readWaveData(DataInputStream stream) throws IOException {
        short count;
        int[] offsets = new int[count = stream.readShort()];
        int[] speeds = new int[count];
        short[] delays = new short[count];
        int[] scrollSpeeds = new int[count];
        boolean[] warnings = new boolean[count];
        for (int n = 0; n < count; n++) {
            offsets[n] = stream.readInt();
            speeds[n] = stream.readInt();
            delays[n] = stream.readShort();
            scrollSpeeds[n] = stream.readInt();
            warnings[n] = stream.readBoolean();
        }
        return new Object[]{offsets, speeds, delays, scrollSpeeds, warnings};
    }

    /**
     * waveIndex starts at -1, so the first spawnNext spawns wave 0 once the timer reaches zero.
     * With no waves the timer is 0, and the first update marks the list exhausted.
     */
    public final void initWaves(Object o) {
        Object[] data = (Object[]) o;
        spawnOffsets = (int[]) data[0];
        fallSpeeds = (int[]) data[1];
        spawnDelays = (short[]) data[2];
        waveSpeeds = (int[]) data[3];
        warnFlags = (boolean[]) data[4];
        fallingActors = new Vector<>();
        waveIndex = -1;
        if (spawnDelays.length > 0) {
            spawnTimer = spawnDelays[0];
        } else {
            spawnTimer = 0;
        }
        dropTimer = 2000;
    }

    /**
     * This sets fallSpeed to the final wave's speed without playing the waves. It needs at least
     * one wave, otherwise the index is out of range.
     */
    public final void skipWaves(Object o) {
        initWaves(o);
        fallSpeed = waveSpeeds[waveSpeeds.length - 1];
        releaseWaves();
    }

    public final void releaseWaves() {
        for (int n = 0; n < fallingActors.size(); n++) {
            removeObject((Actor) fallingActors.elementAt(n));
        }
        fallingActors = null;
        spawnOffsets = null;
        fallSpeeds = null;
        spawnDelays = null;
        waveSpeeds = null;
    }

    public final void updateWaves(int dt) {
        updateFalling(dt, false);
    }

    // When clearing, every falling actor is destroyed and nothing new spawns
    public final void updateFalling(int dt, boolean clearing) {
        // This is reset every frame and set by updateFallingActor to the tag of the first listed
        // actor above the player, or -1 if none.
        nearestAbove = -1;
        for (int n = 0; n < fallingActors.size(); n++) {
            if (updateFallingActor(dt, n, clearing)) {
                removeObject((Actor) fallingActors.elementAt(n));
                // The post-decrement keeps n on the element that slid into the removed slot, so
                // none is skipped.
                fallingActors.removeElementAt(n--);
            }
        }
        autoAim();
        spawnTimer -= dt;
        if (spawnTimer <= 0 && !clearing) {
            spawnNext();
        }
        if (!clearing) {
            steerPlayer(180224);
        }
        dropTimer = Math.max(0, dropTimer - dt);
        if (0 == dropTimer && !clearing) {
            // spawnPoint is a shared static scratch array. It is filled fresh each time and not
            // kept.
            GameCanvas.copyVector(spawnPoint, player.pos);
            // This adds a horizontal jitter of up to 131072 either side of the player, and places
            // the point 327680 above on y.
            spawnPoint[0] += GameCanvas.random(262144) - 131072;
            spawnPoint[1] += 327680;
            spawnProjectile(6, spawnPoint, GameCanvas.orientation(0, -1), GameCanvas.distance(player.pos, spawnPoint), 0, player.team, -1, 0, -1, 4, 2);
            dropTimer = 2000;
        }
        // The sequence ends only when every wave has spawned, none are still falling, the player
        // is idle, and the current action is plain waves (type 0). Chase shares this code but ends
        // in updateChase.
        if (0 == fallingActors.size() && spawnOffsets.length == waveIndex && 0 == currentActionType() && 0 == player.motion) {
            finishAction();
        }
    }

    public final boolean updateFallingActor(int dt, int index, boolean clearing) {
        int step = GameCanvas.toFixed(0, dt, 1000);
        Actor la = (Actor) fallingActors.elementAt(index);
        if (nearestAbove < 0 && la.pos[1] < player.pos[1]) {
            nearestAbove = la.tag;
        }
        // tag holds the wave index given at spawn time, so each actor falls at its own wave's
        // speed.
        la.pos[1] += GameCanvas.mul(fallSpeeds[la.tag], step);
        // A collision is only tested for actors without flag 8. An actor that is hit is not
        // removed here: it keeps falling until it leaves the screen.
        if (clearing || !la.hasFlag(8) && player.collides(la.pos[0], la.pos[1], la.info.radius)) {
            la.damage(-1, true);
            if (!clearing) {
                player.damage(-13, false);
                GameCanvas.playSound(player.info.hitSound());
                Actor effect;
                (effect = spawnEffect(7, false, 0, player.pos)).pos = player.pos;
            }
        }
        if (isActorOffScreen(la, 16)) {
            return true;
        }
        return false;
    }

    public final void paintWaves(Painter lb) {
        for (int n = 0; n < fallingActors.size(); n++) {
            Actor la;
            // Only the first qualifying actor gets the warning sprite, drawn between leaveWorld
            // and enterWorld. autoAim uses the same test.
            if ((la = (Actor) fallingActors.elementAt(n)).pos[1] < player.pos[1] && warnFlags[la.tag] && !la.hasFlag(8)) {
                leaveWorld(lb);
                GameCanvas.drawSprite(lb, 1107, screenX(la.pos), screenY(la.pos));
                enterWorld(lb);
                break;
            }
        }
        paintGauge(lb);
    }

    public final void spawnNext() {
        // waveIndex is clamped at the wave count. Once exhausted, spawnTimer is never reloaded and
        // stays at or below zero, so this is called every frame and returns here.
        waveIndex = Math.min(spawnOffsets.length, waveIndex + 1);
        if (spawnOffsets.length == waveIndex) {
            return;
        }
        int spawnX;
        int spawnY = offsetYFor(projectX(spawnX = offsetXFor(refX, refY) + spawnOffsets[waveIndex], 0, 0), -8);
        Actor la;
        (la = spawnActor(GameCanvas.random(2) > 0 ? 41 : 42, false, 0, spawnX, spawnY, 0)).tag = waveIndex;
        fallingActors.addElement(la);
        fallSpeed = waveSpeeds[waveIndex];
        if (waveIndex + 1 < spawnOffsets.length) {
            spawnTimer = spawnDelays[waveIndex + 1];
        }
    }

    public final void autoAim() {
        if (!isKeyDown(8)) {
            return;
        }
        for (int n = 0; n < fallingActors.size(); n++) {
            Actor la;
            // The player aims at the first listed actor above it that has warnings on and lacks
            // flag 8.
            if ((la = (Actor) fallingActors.elementAt(n)).pos[1] < player.pos[1] && warnFlags[la.tag] && !la.hasFlag(8)) {
                player.aimAt(la.pos, 0);
                return;
            }
        }
    }

    /**
     * Three ints come first: the target speed, the fall-speed factor and the chaser's starting y
     * offset. A wave block follows.
     */
    public final Object readChaseData(DataInputStream stream) throws IOException {
        int[] params = new int[3];
        for (int n = 0; n < params.length; n++) {
            params[n] = stream.readInt();
        }
        Object waves = readWaveData(stream);
        return new Object[]{params, waves};
    }

    public final void initChase(Object o) {
        chaseParams = (int[]) ((Object[]) o)[0];
        initWaves(((Object[]) o)[1]);
        chaser = spawnActor(11, false, 0, player.pos[0], player.pos[1] + chaseParams[2], 0);
        player.shieldTime = 2000;
        chaseSpeed = 65536;
        chaseVelocity = 0;
        chaseAccel = 0;
        charge = 0;
        escaped = false;
        escapeTimer = 0;
    }

    public final void skipChase(Object o) {
        initChase(o);
        fallSpeed = waveSpeeds[waveSpeeds.length - 1];
        releaseChase();
    }

    public final void releaseChase() {
        releaseWaves();
        removeObject(chaser);
        chaser = null;
    }

    public final void updateChase(int dt) {
        if (escaped) {
            updateEscape(dt);
            return;
        }
        int step = GameCanvas.toFixed(0, dt, 1000);
        // Charge can only change while below 65536. It is locked once full, so the burst that sets
        // chaseVelocity and chaseAccel fires exactly once.
        if (charge < 65536) {
            if (isKeyDown(8)) {
                // Gain does not depend on dt, so it is added per frame held. Decay below scales
                // with the elapsed step instead.
                int gain = GameCanvas.mul(2162, Actor.speedFactor(6));
                charge = Math.min(65536, charge + gain);
                if (65536 == charge) {
                    chaseVelocity = 196608;
                    chaseAccel = -65536;
                    player.setAnimation(10);
                    showMessage(getText(152), 12);
                }
            } else {
                charge = Math.max(0, charge - GameCanvas.mul(step, 6553));
            }
        }
        // After the burst, the positive velocity and negative acceleration make chaseSpeed rise
        // and then fall. The action finishes once it drops back under 65536.
        chaseVelocity += GameCanvas.mul(chaseAccel, step);
        chaseSpeed += GameCanvas.mul(chaseVelocity, step);
        // The chaser closes in at chaseParams[0] minus the current speed. A speed above
        // chaseParams[0] makes it drop back.
        int closing = chaseParams[0] - chaseSpeed;
        fallSpeed = GameCanvas.mul(chaseParams[1], chaseSpeed);
        chaser.pos[1] -= GameCanvas.mul(step, closing);
        chaser.pos[0] = player.pos[0];
        // Once charge is full, updateFalling runs in clearing mode: every falling actor is
        // destroyed, and no spawns, steering or timed drops happen.
        updateFalling(dt, charge == 65536);
        // The chaser is removed and nulled here, so the return is needed: the shield check below
        // dereferences chaser. From then on only updateEscape runs.
        if (chaser.pos[1] <= player.pos[1]) {
            escaped = true;
            removeObject(chaser);
            chaser = null;
            return;
        }
        if (65536 == charge) {
            if (chaseVelocity < 0) {
                player.setAnimation(1);
            }
            if (chaseSpeed < 65536) {
                finishAction();
            }
        }
        // While the shield lasts, a chaser close to the player is tagged 1 and the method returns.
        // Once the shield is over, the tag is cleared.
        if (player.shieldTime > 0) {
            if (GameCanvas.distance(player.pos, chaser.pos) < 1310720) {
                GameCanvas.playSound(0);
                chaser.tag = 1;
                return;
            }
        } else {
            chaser.tag = 0;
        }
    }
}
