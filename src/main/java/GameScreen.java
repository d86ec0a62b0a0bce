/*
 * Runs the whole game screen as one state machine. States 17 to 24 are the menus, messages, name
 * entry, score tables, scenes and splash, and states 41 and 42 are the two kinds of play.
 * setPendingState records a change, and commitState(int) carries it out through enterState, which
 * calls exitState, resetState and enterMode and shows a loading menu around play states. Play
 * keeps actors, a tile and collision map, a script of triggers read from level data, posted
 * events, projectile slots in hitRegions and effect slots; tick advances them and paintWorld draws
 * them through a fixed projection matrix. A stack of command frames lays paged item texts (command
 * 0) or a full-screen text (command 1) over play and holds back world updates while one is open,
 * and a second pair of stacks holds the nested menus. Stage progress, unlocked stages and the high
 * score table are written to a record store by saveGame and read back by loadGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main gameplay canvas: levels, actors, menus and rendering.
/**
 * Game screen states: score summary, scrolling messages, name entry, high
 * score table, selection list and moving sprites.
 */
public final class GameScreen extends GameCanvas {
    /**
     * Static handle on the instance for code that has no instance of its own: stepAnimState reads
     * key presses through it and stepEntity calls isPartlyOnScreen on it.
     */
    public static GameScreen current;
    /**
     * Sample point that traceLine moves along the segment; when a sample lands in a matching solid
     * cell it is copied into the caller's hit point.
     */
    public static int[] tracePoint = new int[3];
    public static int[] workPoint = new int[3];
    public static int[] workRect = new int[4];
    public int flags;
    public int offsetX;
    public int offsetY;
    public int selectedIndex;
    public int hoverIndex;
    public int tick;
    public int phase;
    public int step;
    public int delay;
    public int bufferWidth;
    public int bufferHeight;
    public int cameraX2;
    public int cameraY2;
    public int viewWidth;
    public int viewHeight;
    public static TaskList tasks = new TaskList();
    /**
     * Static state id. Bit 0x10 is set in the menu-like states 16 to 24 and clear in the play
     * states 41 and 42, and many checks test that bit rather than the id. It holds 16 from the old
     * state's exit until the new state's enterMode has returned.
     */
    public static int currentState = 16;
    /**
     * State that commitState(int) enters on its next call; setPendingState writes it, and while it
     * differs from currentState updateSteps runs nothing.
     */
    public int pendingState = 16;
    /**
     * Arguments of the running state. commitState(int) compares them with pendingArgs by
     * reference, so a fresh array restarts a state even when the id is unchanged.
     */
    public int[] stateArgs = null;
    public int[] pendingArgs = null;
    public boolean bufferReady = false;
    /**
     * Box scratch arrays shared by collidesAt and the two slope tests, each as left, top, right,
     * bottom: queryBox is the square being tested, tileBox the solid cell and overlapBox the
     * overlap of the two. The slope tests read what collidesAt wrote, so they are only meaningful
     * when called from it.
     */
    public static int[] queryBox = new int[5];
    public static int[] tileBox = new int[5];
    public static int[] overlapBox = new int[5];
    /**
     * Frame tiled over map layer 0 by paintLayer; -1 turns the tiling off.
     */
    public short backgroundFrame;
    public short backgroundTileWidth;
    public short backgroundTileHeight;
    /**
     * Map objects as (x, y, frame) short triples for all layers together; layer l owns objects
     * layerStarts[l] up to layerStarts[l + 1] - 1, and objectFlags has one byte per object in the
     * same order.
     */
    public short[] layerObjects;
    public int[] layerStarts;
    /**
     * Kind byte per map layer; paintLayer draws a layer only while its kind is 0, so setCellKind
     * can hide a whole layer.
     */
    public byte[] layerModes;
    /**
     * Per-object flag byte; paintLayer draws an object only while its byte is 0, and setCellFlag
     * sets or clears bit 0.
     */
    public byte[] objectFlags;
    public short gridColumns;
    public short gridRows;
    /**
     * Size of one collision cell in world units; collidesAt and traceLine turn world points into
     * cells by floor division with these values.
     */
    public int cellWidth;
    public int cellHeight;
    /**
     * Two bytes per collision layer: its type (1 a packed cell grid, 2 one rectangle of cells) and
     * its state, where only state 0 counts as solid. Script ops 3 and 4 set the state to 0 and 1.
     */
    public byte[] collisionLayerInfo;
    /**
     * One entry per collision layer in the order of collisionLayerInfo: a byte array for grid
     * layers and a short[4] rectangle for the rest.
     */
    public Vector collisionLayers;
    /**
     * Kind of the solid cell found last by isSolidCell: the 2-bit grid value, or 1 for a rectangle
     * layer. Kind 3 is the slope that the slope tests handle, and traceLine matches the kind
     * against its mask.
     */
    public static byte hitType;
    public boolean useTileLayers;
    /**
     * Chooses the test collidesAt applies to an overlapping solid cell: 0 uses hitsSlopeCorner and
     * 1 uses hitsSlopeCenter. With any other value collidesAt reports no hit.
     */
    public static int collisionMode;
    /**
     * Screen-size image that caches the drawing of layer 0 while flag bit 1 is set;
     * paintBackBuffer fills it.
     */
    public Image backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    public Painter bufferPainter;
    /**
     * Clip origin the back buffer was last drawn for; resetCursor(false) sets both to
     * Integer.MAX_VALUE so the next paintBackBuffer redraws the cache.
     */
    public int bufferedX;
    public int bufferedY;
    /**
     * Start of each string inside currentStream. Each stored string is a 2-byte length followed by
     * its bytes, which is the layout readUTF expects, so seeking to an offset is enough to read a
     * string.
     */
    public static int[] stringOffsets;
    /**
     * String block of the chosen language, held in memory. readString resets it before each seek,
     * which returns to position 0 because a ByteArrayInputStream with no mark resets to its start.
     */
    public static DataInputStream currentStream = null;
    public String[][] languages;
    /**
     * Language highlighted in the language list; after loadLanguages it is the language whose
     * strings are loaded.
     */
    public static int languageIndex;
    public boolean languageChosen;
    // Each row: duration, background colour, image, text id, text colour
    public static final int[][] introScenes = {{2000, 0, 1128, 149, 16777215}, {2000, 0, 1124, 149, 16777215},
            {2000, 16777215, 1127, 149, 16777215}};
    /**
     * Same row layout as introScenes, with one scene; the application exits after it.
     */
    public static final int[][] outroScenes = {{2000, 0, 1128, 178, 16777215}};
    public int sceneType;
    public int sceneIndex;
    public int sceneTime;
    /**
     * Scene table being played in state 23, either introScenes or outroScenes.
     */
    public int[][] scenes;
    private String[] labels;
    public int cursorIndex = 0;
    public int menuIndex = 0;
    public int focusIndex = -1;
    private TaskList localTasks;
    public int[] slots;
    public int itemOffset;
    /**
     * Per-stage tallies. The shown code uses [0] play time in ms, [1] lost attempts, [1] to [4] as
     * counts that cost points in the summary, [5] board parts shot down, [6] board parts spawned,
     * [7] collected items, [8] the checkpoint action index, and [15]. startStage zeroes every slot
     * but [1] and [9], and it keeps [8] when resuming.
     */
    public int[] counters = new int[16];
    public int[][] stageResources;
    public String[] stageTitles;
    public String[] stageBriefings;
    public byte selectedStage;
    public int counter = 0;
    public int limit;
    public static int globalCounter = 0;
    public int currentStage;
    public int timer = 0;
    public int threshold;
    public int lastValue;
    public int previousIndex = -1;
    /**
     * Nesting depth of the loading and briefing screen opened by openMenu. While it is above 0,
     * enterState refuses to run, updateSteps only runs updateMenu and paintState only paints that
     * screen.
     */
    public int menuDepth;
    private int repeatTimer;
    public boolean inputLocked;
    public int frame;
    public static int flashTimer;
    public static int[] tempVec = new int[3];
    public static int[] tempVec2 = new int[3];
    public static int[] tempRect = new int[4];
    public static int[] tempRect2 = new int[4];

    /**
     * Flag bits kept in flags. MODE_SCROLL is set while the letterbox bars of startCountdown are
     * up, IF_VIEWTEXT keeps recomputePosition from moving the cursor, and IF_PAUSED keeps
     * updateActors from running; openItem sets the last two.
     */
    private static final int MODE_SCROLL = 0x00000200;
    private static final int IF_VIEWTEXT = 0x00010000;
    private static final int IF_PAUSED   = 0x00020000;
    public int elapsed;

    public static boolean dirty = false;

    public int itemOffsetsSize;
    public int[] itemOffsets = new int[20];

    public static int[] animFrames = new int[5];
    public static int[] animDelays = new int[5];

    public int sweepDirection;
    public int sweepPos;

    public static int frameTick;

    public int bonus;
    public int comboCount;

    public String[][] labelTable;
    public static int depth;

    public int itemState;
    public int elemState;
    public int blinkCounter;

    // per command: mode mask, state on push, state on pop
    private static final int[][] commandModes = {{4, 0, 0}, {1, 0, 0}};

    /**
     * Open command frames, bottom first, each an Object[]{Integer id, Integer mode, param}. The
     * mode comes from commandModes[id][0]: bit 1 starts a repaint in replayCommands and makes
     * anyBlockingCommand true, bit 2 makes topAllowsInput false, and bit 4 puts the frame into
     * replay mode 4 instead of mode 1.
     */
    private Stack commandStack = new Stack();
    /**
     * Commands that canRunCommand refused, as Object[]{Integer id, args}, oldest first;
     * processQueues retries only the oldest one each tick and removes it once it runs.
     */
    private Stack deferredEvents = new Stack();

    /**
     * Key of each text group; openItem opens the group whose key equals its argument.
     */
    private byte[] itemKeys;
    /**
     * Page ranges of the groups: group i owns pages itemStarts[i] up to itemStarts[i + 1] - 1 in
     * eventQueue and itemTexts.
     */
    private byte[] itemStarts;
    /**
     * Value and label per data id, indexed by the id read from the stream; paintItems shows the
     * label that belongs to the page's data id.
     */
    private int[] itemValues;
    private String[] itemLabels;
    /**
     * Data id of each page, in step with itemTexts, which holds the page texts.
     */
    private Vector eventQueue;
    private Vector itemTexts;
    /**
     * Index of the open text group, or -1 while none is open; every item method returns early on
     * -1.
     */
    private byte lastInput = -1;
    /**
     * Page currently shown, as an index into eventQueue and itemTexts.
     */
    private byte highlightIndex;
    private int addedFlags;

    /**
     * Wrapped lines of the page being shown; null when no group is open.
     */
    private Vector effects;
    /**
     * First line of the visible screen of the page. letterIndex is one past its last line, so
     * lastState equal to letterIndex means no line is shown.
     */
    private byte lastState;
    private byte letterIndex;

    /**
     * Height of each letterbox bar in pixels; tickCountdown grows it up to 27 and shrinks it back
     * to 0.
     */
    public int barHeight = 0;
    /**
     * True while the letterbox bars grow or hold, and false once they shrink; stopCountdown also
     * reads it to decide whether the soft keys still need restoring.
     */
    public boolean zooming = true;
    /**
     * Value given to startCountdown, sent back as the first value of events 9 and 38; -1 when no
     * letterbox is up.
     */
    public int selectedItem = -1;
    public boolean scriptActive;

    private IntBuffer camera;
    private IntBuffer cameraTarget;
    private IntBuffer codeBuffer;
    private IntBuffer argBuffer;
    public IntBuffer removedActorIds;
    public boolean actorRemoved;
    public byte[][] rows = new byte[1][];
    public int[] focusPoint;

    public String[] entryNames = new String[0];
    public long startTime;
    public int prevIndex;
    public Actor focusSprite;
    public int lastItem;
	public static int[] m_mark1 = new int[3];
	public static int[] m_mark2 = new int[3];
	public static int[] savedClip = new int[4];
	public int areaLeft;
	public int areaTop;
	public int areaRight;
	public int areaBottom;
	public int areaSpan;
	public int cursorX;
	public int cursorY;
	public int startX;
	public int startY;
	public int targetX;
	public int targetY;
	public static String webLink = null;
	public Actor player;
	public Vector actors = new Vector<>();
	public byte[] mapBytes;
	public short combatState;
	public Vector channels;
	public boolean fullMode;
	public static int sharedState;
	public int mapWidth;
	public int mapHeight;
	public int mapLayers;
	public int[][] cellGrid;
	private Stack stateStack = new Stack<>();
	private byte[] linkTable;
	private byte[] gridBytes;
	private int[] auxValues;
	public int waveIndex = 0;
	public boolean growing = true;
	public byte[][] byteBlocks = new byte[1][];
	public int progress;
	public byte unlockedStages = 0;
	public int[][] points;
	public int[][] stageTable;
	public String[] texts;
	public byte savedStage;
	public byte campaignDifficulty;
	public byte difficulty;
	public static int[] gameOverMenu = { 33, 32, 21 };
	public static int[] difficultyMenu = {75, 76, 77};
	public static int[] quitMenu = {36, 22};
	public static int[] restartMenu = {38, 22};
	public static int[] optionsMenu = {40, 23, 25};
	public static int[] playMenu = {30, 31, 35};
	public static final int[][] menuTable = {playMenu, optionsMenu, quitMenu, restartMenu, difficultyMenu, gameOverMenu};
	// per menu: initial selection, left and right soft key labels, title text id
	public static final int[][] menuSettings = {{0, 3, 10, 29}, {0, 16, 10, 20}, {1, -1, -1, 46}, {1, -1, -1, 46},
			{0, 3, 10, 39}, {0, -1, -1, 85}};
	public Stack menuStack = new Stack<>();
	public Stack menuSourceStack = new Stack<>();
	public int selection = 0;
	public int scrollTop = 0;
	public int pendingItem = -1;
	public Vector dialogQueue = null;
	public Vector savedSelections = new Vector<>();
	public long starStartTime;
	public int[] menuStarX = null;
	public int[] menuStarY = null;
	public int starAreaWidth;
	public int starAreaHeight;
	public int gameState;
	public int stateTimer;
	public Actor targetActor;
	public boolean hasTargets;
	public Object[] actionList;
	public int[] actionTypes;
	public int currentAction;
	public int scrollX = 0;
	public int scrollY = 0;
	public int zoneIndex;
	public int zoneCount;
	public int bonusCount;
	public int timeLeft;
	public int score;
	public Actor[] actorPool;
	public Actor[][] actorGroups;
	public static short[][] shapeTable;
	public static short[][][] shapeSets;
	public boolean busy;
	public boolean showingHelp;
	public Vector menuEntries;
	public String nameText;
	public int actionCounter;
	public byte currentMenuIndex = -1;
	public static final int[][] paletteTable = new int[2][];
	public static int[] activePalette;
    public static int[] spawnPoint = new int[3];
    public static int[] auxVector = new int[3];
    public static int[] auxRect = new int[4];
    public int mode;
    public int stage;
    public int viewX;
    public int viewY;
    public int total;
    public int posX;
    public int posY;
    public int posZ;
    public boolean altBackground;
    public static int globalState;
    public int choice;
    public String[][] textTable;
    public int levelIndex;
    public int worldIndex;
    public int lives;
    private Stack history = new Stack<>();
    private byte[] buffer;
    public int frameCount = 0;
    public byte[][] dataBlocks = new byte[1][];
    public int marginX;
    public int marginY;
    public int margin;
    public byte[][] extraBlocks = new byte[1][];
    public int[][] grid;
    public String[] names;
    public Stack actionQueue = new Stack<>();
    public Stack callStack = new Stack<>();
    public int queueDepth = 0;
    public Actor subActor2;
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
    public int nearestAbove;
    public int spawnTimer;
    public int dropTimer;
    public int[] chaseParams;
    public Actor chaser;
    public int chaseSpeed;
    public int chaseVelocity;
    public int chaseAccel;
    public int charge;
    public boolean caught;
    public int fillHeight;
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

	/** Work point (x, y, z) for target calculations. */
	public static int[] scratch = new int[3];
	public static int[] tempPoint = new int[3];
	public int cameraZ;
	public int comboCount2;
	public int levelNumber;
	public int viewZ;
	public static int globalTick;
	public int stageTimer;
	public int stagePhase;
	public int stageFlags;
	public int enemyCount;
	public int bossHealth;

	public byte[][] scriptsB = new byte[1][];
	public int[][] difficultyTable;

	public static int[] pauseMenu = { 19, 32, 20, 27, 21 };
	public int bossScale;

	/** Slot table: spawn time, timer, start x, start y, column, row. */
	public int[][] hitGrid;
	/** Cursor column (0..4) on the slot board. */
	public int cursorColumn = -1;
	/** Cursor row (0..2) on the slot board. */
	public int cursorRow = -1;
	public Actor[] slotSprites;
	public Actor[][] slotGrid;
	public int bonusTimer;
	public int slotTime;
	/** Slot sprites still to be released; reaching 0 ends the round. */
	public int count;
	public int waveDuration;
	public int[][] spawnSchedule;
	public int waveTimeLeft;
	public Actor[] bossParts;
	public int[][] slowFloaters;
	public int[][] fastFloaters;

	/** Key codes for the symbols of an input sequence. */
	public static int[] keyActions = { 1, 6, 2, 5, 8 };

	public static short[][] glyphs;
	public static short[] glyphBackgrounds;
	public static short[][][] animationData;
	/** Menu progress, 0..1000. */
	public int menuProgress;
	/** Menu layout: 0 loading bar, 1 text list. */
	private int menuLayout;
	public int[] pendingMenu;
	public int messageMode;
	public int messageTextId;
	/** First visible line of the menu list. */
	public int ammoReserve;
	/** Number of visible lines of the menu list. */
	public int flashAlpha;
	public int confirmAction;
	public int cancelScreen;
	public int titleTextId;
	public int lastKeyCode;
	public int animStep;
	public static EffectType[] effectSprites;
	public static Slot[] effectImages;

	/** No menu entry selected. */
	private static final int FIRST_MENU_INDEX = -1;

	private static final int RELEASE_MSG = 43;

	private static final int STATE_MENU = 17;

	private static final int ACTION_NEW_GAME = 31;

	private static final int ACTION_RESET_DATA = 40;

	private static final int ACTION_MAIN_MENU = 59;

	private static final int TEXT_STAGE_LIST = 35;

	private static final int TEXT_EMPTY_DATABASE = 60;

	private static final int TEXT_HIGHEST_SCORES = 78;

	public static int[] edgePoint = new int[3];

	public static int[] nextShotPos = new int[3];

	public static int[] hitBounds = new int[4];

	public int levelScore;
	public int coordX;
	public int coordY;
    
    public boolean hasSelf;

	public int cc;

	public int ammo;

	public int endIndex;
	public int battack;
	private int bonusPoints;
    public int []resultScores;
    public int [][]stageResults;
    public int highScores[][] = new int[0][2];
    public int heroCount;
    public int heroIndex;

    public boolean[] enabledFlags;

    /** Bonus flag and its label text for each score bonus. */
    public static int[][] bonusTypes;

    public boolean showingResults;
    public Vector labels3 = new Vector();
    public Vector inventory = new Vector();

    public boolean centredText;
	public long lastKeyTime;
	public int maxNameLength;
	public char lastChar;

    public boolean hasScores = false;

    public int [][]shotTypes = null;
    public int [][]hitRegions = null;

	public static int counter2;

    public int drawFlags;
    public int lastCenterX;
    public int lastCenterY;
    public int cameraX;
    public int cameraY;
    public static boolean drawImmediate = true;
    public static boolean drawSorted;
    public static IntBuffer animator = new IntBuffer();
    public Vector activeObjects = new Vector<>();
    public int[] anchorPoints = new int[20];
    public short mapId;
    public short mapVariant;
    public byte[] mapData;
    public byte[] tileData;
    public boolean terrainEnabled;
    public Painter backPainter;
    public int tickCount;
    public boolean isLoaded;
    private String[] messageLines;
    private byte messageState;
    public boolean messagePending;
    private IntBuffer commandBuffer;
    public int scriptIndex;
    public int scriptState;
    public byte pauseState = 0;
    public String[] menuLabels;
    public Stack screenStack = new Stack<>();
    public int waveTimer;
    public static int lastResult = 0;
    public int stepCounter;
    public int turnCounter;
    public Actor selectedActor;
    public int unitCount;
    public int lastKey;
    public Actor focusActor;
    public Actor[] partyActors;
    public final int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    public static int sortKey;
    public static int[] projection = {1850429, 0, 0, 2207529, 2321, 0, 0, 1946};

    public final void paintLayer(Painter painter, byte pass) {
        int layer = 3;
        if (pass == 0) {
            layer = 0;
        } else if (pass == 3) {
            layer = 1;
        } else if (pass == 4) {
            layer = 2;
        }
        if (layer != 3 && getCellKind(layer) == 0) {
            int clipX = painter.getClipX();
            int clipY = painter.getClipY();
            int right = clipX + painter.getClipWidth();
            int bottom = clipY + painter.getClipHeight();
            if (layer == 0 && backgroundFrame != -1) {
                int startX = GameCanvas.floorDiv(clipX, backgroundTileWidth) * backgroundTileWidth;
                int startY = GameCanvas.floorDiv(clipY, backgroundTileHeight) * backgroundTileHeight;
                for (int x = startX; x < right; x += backgroundTileWidth) {
                    for (int y = startY; y < bottom; y += backgroundTileHeight) {
                        GameCanvas.drawFrame(painter, backgroundFrame, x, y);
                    }
                }
            }
            int objectIndex;
            int start = (objectIndex = layerStarts[layer]) * 3;
            int end = layerStarts[layer + 1] * 3;
            // layerObjects holds (x, y, frame) triples; objectFlags is indexed per object
            for (int k = start; k < end; k += 3, objectIndex++) {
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
                if (0 == objectFlags[objectIndex]) {
                    queueDraw(painter, layerObjects[k + 2], layerObjects[k + 0], layerObjects[k + 1]);
                }
            }
        }
    }

    public static final void setCollisionMode(int mode) {
        collisionMode = mode;
    }

    public final boolean hitsSlopeCorner(int column, int row) {
        if (hitType != 3) {
            return true;
        }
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
        return false;
    }

    public final boolean hitsSlopeCenter(int column, int row) {
        int centerX = (queryBox[0] + queryBox[2]) / 2;
        int centerY = (queryBox[1] + queryBox[3]) / 2;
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
        if (overlapBox[3] - overlapBox[1] >= (queryBox[2] - queryBox[0]) / 2 - (overlapBox[2] - overlapBox[0])) {
            return true;
        }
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
        hitType = 0;
        if (collisionLayers == null) {
            return false;
        }
        queryBox[0] = x - radius;
        queryBox[2] = x + radius;
        queryBox[1] = y - radius;
        queryBox[3] = y + radius;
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
                if (getCellState(layer) == 0) {
                    // A column outside the grid is empty, as a row outside it is.
                    if (collisionLayerInfo[2 * layer + 0] == 1 && column >= 0 && column < gridColumns) {
                        // grid packed as 2 bits per cell, 4 cells per byte
                        byte[] bits = (byte[]) collisionLayers.elementAt(layer);
                        int cell = column + row * gridColumns;
                        hitType = (byte) ((bits[cell >> 2] << ((cell & 3) << 1) & 0xff) >> 6);
                        if (0 != hitType) {
                            return true;
                        }
                    }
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
        int steps = (length + stepSize - 1) / stepSize;
        for (int k = 1; k <= steps; k++) {
            GameCanvas.interpolate(tracePoint, start, end, 0, steps, k);
            if (isSolidCell(Math.max(GameCanvas.floorDiv(tracePoint[0], cellWidth), 0),
                    Math.max(GameCanvas.floorDiv(tracePoint[1], cellHeight), 0)) && (-1 == mask || 0 != (mask & hitType))) {
                if (null != hitOut) {
                    GameCanvas.copyVector(hitOut, tracePoint);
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
            bufferedX = Integer.MAX_VALUE;
            bufferedY = Integer.MAX_VALUE;
        }
    }

    public final void paintBackBuffer(Painter painter) {
        boolean unchanged = painter.getClipX() == bufferedX && painter.getClipY() == bufferedY;
        if (!unchanged) {
            this.bufferPainter.attach(backBuffer.getGraphics());
            Painter target = this.bufferPainter;
            target.translate(painter.getTranslateX() - target.getTranslateX(), painter.getTranslateY() - target.getTranslateY());
            target.setClip(painter.getClipX(), painter.getClipY(), painter.getClipWidth(), painter.getClipHeight());
            // A layer that leaves places undrawn shows black there, not the last view.
            target.setColor(0);
            target.fillRect(painter.getClipX(), painter.getClipY(), painter.getClipWidth(), painter.getClipHeight());
            if (useTileLayers) {
                paintLayer(target, (byte) 0);
            } else {
                paintOverlay(target, (byte) 0);
            }
            bufferedX = painter.getClipX();
            bufferedY = painter.getClipY();
            this.bufferPainter.flush();
            super.frameTimer = 0L;
        }
        // The cached layer goes under everything drawn after it.
        painter.copyPixelsFrom(bufferPainter.pixels);
    }

    public final void loadLanguages() throws IOException {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/Languages.bin"));
        languages = new String[stream.readShort()][];
        for (int k = 0; k < languages.length; k++) {
            stream.readInt();
            languages[k] = GameCanvas.readStrings(stream);
        }
        stream.close();
        while (!languageChosen) {
            repaintScreen();
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {}
        }
        languages = null;
        DataInputStream languageStream = new DataInputStream(getClass().getResourceAsStream("/Languages.bin"));
        languageStream.readShort();
        // skip the headers of the languages before the chosen one
        for (int k = 0; k < languageIndex; k++) {
            languageStream.readInt();
            GameCanvas.readStrings(languageStream);
        }
        byte[] data = new byte[languageStream.readInt() - 2];
        short count = languageStream.readShort();
        languageStream.readFully(data);
        currentStream = new DataInputStream(new ByteArrayInputStream(data));
        stringOffsets = new int[count];
        int offset = 0;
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
        switch (getGameAction(keyCode)) {
            case 1:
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
        int rowHeight = GameCanvas.getLineHeight(0) + 4;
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
        if (id >= 0 && id < stringOffsets.length) {
            try {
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
                if (0 == GameCanvas.resourceState[9]) {
                    GameCanvas.queueResource(9);
                    GameCanvas.queueResource(12);
                    GameCanvas.queueResource(0);
                    GameCanvas.loadPendingResources(false, 0, 0);
                }
                scenes = introScenes;
                return;
            case 1:
                GameCanvas.queueResource(9);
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
        if (sceneTime >= scenes[sceneIndex][0]) {
            sceneIndex++;
            sceneTime = 0;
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
        GameCanvas.drawLines(painter, GameCanvas.wrapText(readString(scenes[sceneIndex][3]), 0, width), 0, centerX, y + height, 33,
                scenes[sceneIndex][4]);
    }

    private void initSplash() {
        setSoftKeys(8, 9);
    }

    private void exitSplash() {
        pollEvent();
    }

    private void updateTransition() {
        if (!isKeyPressed(-7) && !isActionPressed(8)) {
            if (isKeyPressed(-6)) {
                setPendingState(STATE_MENU, null);
            }
            return;
        }
        GameCanvas.setSoundEnabled(true);
        setPendingState(STATE_MENU, null);
    }

    private void paintSplash(Painter painter) {
        paintStarLayer(painter, 0, 0, 240, 320);
        GameCanvas.drawFrame(painter, 1060, 120, 160);
        GameCanvas.drawLines(painter, GameCanvas.wrapText(readString(59), 2, 220), 2, 120, 159, 3, 10741503);
    }

    public final void prepareSwap() {
        System.gc();
        createBackBuffer(bufferWidth, bufferHeight);
        bufferReady = true;
    }

    public final void enterState(int state, int[] args) {
        int mode = state & ~0x40;
        if (menuDepth > 0) {
            return;
        }
        exitState();
        currentState = 16;
        if (0 == (mode & 0x10)) {
            openMenu(stageTitles[args[0]], stageBriefings[args[0]]);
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
        flags = 0;
        cameraX2 = 0;
        cameraY2 = 0;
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
            currentStage = selectedStage;
            for (int k = 0; k < stageResources[currentStage].length; k++) {
                GameCanvas.queueResource(stageResources[currentStage][k]);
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
                loadLevelObjects();
                break;
            default:
                break;
        }
        if ((flags & 1) != 0) {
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
                stop();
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
        if (currentCommandId() != 1 && !inputLocked && (currentState & 0x10) != 0 && 18 != currentState && 24 != currentState
                && 0 == menuDepth) {
            return true;
        }
        return false;
    }

    public final void updateSteps(int elapsed) {
        if (pendingState != currentState) {
            return;
        }
        if (menuDepth > 0) {
            updateMenu();
            return;
        }
        // counters[0] accumulates time only in states without bit 0x10.
        if ((currentState & 0x10) == 0) {
            counters[0] += elapsed;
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
        if (menuDepth > 0) {
            paintMenu(painter);
            return;
        }
        switch (currentState) {
            case 17:
                paintDialog(painter);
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
                paintScene(painter);
                return;
            default:
                break;
        }
    }

    public final void paintOverlay(Painter painter, byte pass) {
        if (menuDepth <= 0) {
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
        if (0 != currentCommandId()) {
            painter.fillRect(painter.getClipX(), painter.getClipY() + painter.getClipHeight() - thickness, painter.getClipWidth(), thickness);
        }
    }

    public final void drawSelectionBox(Painter painter, int centerX, int top, int bottom, int innerTop, int innerBottom, int width,
            boolean flag, boolean showUp, boolean showDown) {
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
    
    public final void resetAndCollect() 
    {
        if (41 == currentState || 42 == currentState) 
        {
            clearPending();
        	initSoftKeys(-1, 12);
        	checkSpriteLimit(currentState);
        }
        System.gc();
    }
    
    public final void commitState(boolean won) 
    {        
    	if (41 == currentState || 42 == currentState) 
    	{
    		restoreSoftKeys();
            if (won) playSound(21); else playSound(7);               
        }

        if (isCountdownActive()) stopCountdown();
        advanceState(won);
    	advanceIndex(won);
    	
        if (won) 
        {
            // When bit 0x20 of currentState is set, state 18 is set with {1} and nothing is
            // saved.
            if (0 == (0x20 & currentState)) 
            {
            	updateSelection();
            	saveGame();
            } 
            else setPendingState(18, new int[] { 1 });            
        } 
        else setPendingState(18, new int[] { 0 });
        clearPending();
    }
    
    public final void applyCell(Actor sprite) 
    {
        markCell(sprite);        
    }

    public final boolean hasPendingCommands() 
    {
        return false == commandStack.empty() || false == deferredEvents.empty();
    }
    
    public final void queueCommand(int cmdID, Object[] args) 
    {
    	deferredEvents.push(new Object[] { new Integer(cmdID), args });
    }

    public final void runCommand(int cmdID, Object[] arg) 
    {
        if (canRunCommand(cmdID) == false) 
        {
        	queueCommand(cmdID, arg);
            return;
        }
    	Object[] frame = new Object[3];
        Object param = null;
        int mode  = commandModes[cmdID][0];
        
        switch (cmdID) 
        {
        	case 0: if (false == openItem(arg)) return; break;
        	case 1: exitDialog(); break;
        	default: return;
        }

    	frame[0] = new Integer(cmdID);
        frame[1] = new Integer(mode);
        frame[2] = param;
        
    	commandStack.push(frame);
        
        if (0 != commandModes[cmdID][1]) super.state = commandModes[cmdID][1];
        
        clearKeyState();
    }

    public final int currentCommandId() 
    {
        if (true == commandStack.empty()) return -1;
        return ((Integer)((Object[])commandStack.peek())[0]).intValue();
    }

    public final boolean anyBlockingCommand() 
    {
        for (int i = 0; i < commandStack.size(); i++) if (0 != (((Integer)((Object[])commandStack.elementAt(i))[1]).intValue() & 1)) return true;
        return false;
    }

    public final boolean topAllowsInput() 
    {
        return !(commandStack.empty()) && (((Integer)((Object[])commandStack.peek())[1]).intValue() & 2) == 0;
    }

    /**
     * A command is refused while menuDepth > 0 or while the same id is already on the stack.
     * Because a mode with bit 4 is never zero, such a command is refused whenever any frame is on
     * the stack.
     */
    private boolean canRunCommand(int test) 
    {
        if(menuDepth > 0) return false;
    	
        for (int i = 0; i < commandStack.size(); i++) 
        {
        	int mode   = ((Integer)((Object[])commandStack.elementAt(i))[1]).intValue();
            int cmdID = ((Integer)((Object[])commandStack.elementAt(i))[0]).intValue();
            
            if (test == cmdID) return false;
            
            if ((0 != (4 & commandModes[test][0]))
                    && ((0 == (mode & 2)) || (0 != commandModes[test][0]))) return false;
        }
        
        return true;
    }

    public final void processQueues(int dt) 
    {    	
        switch (currentCommandId()) 
        {            
            case 0: handleInput(dt); 	break;
            case 1: handleBack(); 		break;
        }

        if (true == deferredEvents.empty()) return;
    	Object[] frame = (Object[]) deferredEvents.elementAt(0);
        
        int cmdID = ((Integer)(frame)[0]).intValue();   
        if (canRunCommand(cmdID)) 
        {
        	runCommand(cmdID, (Object[])(frame)[1]);
            deferredEvents.removeElementAt(0);
        }
    }

    private void dispatchCommand(Painter g, int cmdId, Object param) 
    {        
        switch (cmdId) 
        {
        	case 0: paintItems(g); 	    break;        
        	case 1: paintHelp(g);		break;
        }
    }

    public final boolean matchesMask(int mask, int mode) 
    {
        switch (mode) 
        {            
            case 1: return 0 == (mask & 4);            
            case 4: return 0 != (mask & 4);            
        }
        return false;
    }   
    
    public final void replayCommands(Painter g, int mode) 
    {
        int sz = commandStack.size();
        if (0 == sz) return;

        // find the topmost matching layer that starts a repaint
        int top;
        for (top = sz - 1; top > 0; top--) 
        {
        	Object[] frame = (Object[]) commandStack.elementAt(top);
            int pType  = ((Integer)frame[1]).intValue();
            if(false == matchesMask(pType, mode)) continue;
            if (0 != (pType & 1)) break;
        }

        // paint from that layer up to the top
        for (int i = top; i < sz; i++) 
        {
        	Object[] pType = (Object[]) commandStack.elementAt(i);
            int cmdID = ((Integer)(pType)[0]).intValue();
            int type  = ((Integer)(pType)[1]).intValue();

            if (false == matchesMask(type,mode)) continue;
            dispatchCommand(g, cmdID, pType[2]);
        }
    }

    public final void popCommand() 
    {
        undoCommand(commandStack.empty() ? null : (Object[]) commandStack.pop());
    }

    public final void undoCommand(Object[] frame) 
    {
        if (null == frame) return;
        
    	int cmdId = ((Integer)frame[0]).intValue();
        if (0 != commandModes[cmdId][2]) super.state = commandModes[cmdId][2];
        switch (cmdId) 
        {
			case 0: closeItem(); break;
			case 1: finishClose(); break;
        }
    }

    public final void removeCommand(int cmdID) 
    {
        for (int i = commandStack.size() - 1; i >= 0; i--) 
        {
        	Object[] frame = (Object[]) commandStack.elementAt(i);
            if (cmdID == ((Integer)frame[0]).intValue()) 
            {
                undoCommand(frame);
                commandStack.removeElementAt(i);
                return;
            }
        }
    }

    public final void clearCommands() 
    {
	    deferredEvents.removeAllElements(); // remove pending elements in queue
        while (!commandStack.empty()) popCommand();
    }
	    
	public final void readItems(DataInputStream in) throws IOException 
	{
	    byte count = (byte) in.readShort();
	    itemValues = new int[count];
	    itemLabels = new String[count];
	    for (byte i = 0; i < count; i++) 
	    {
	        int dataID = in.readInt();
	        itemValues[dataID] = in.readShort();
	        itemLabels[dataID] = readString(in.readInt());        
	    }
	
	    count = (byte) in.readShort();
	    itemKeys = new byte[count];
	    itemStarts = new byte[count + 1];
	
	    eventQueue = new Vector();
	    itemTexts = new Vector();
	
	    for (int i = 0; i < count; i++) 
	    {
	        itemKeys[i] = in.readByte();
	        byte lineCount = (byte) in.readShort();
	        if (0 == i) itemStarts[i] = 0;

	        itemStarts[i + 1] = (byte) (itemStarts[i] + lineCount);

	        for (byte j = 0; j < lineCount; j++) 
	        {
	            eventQueue.addElement(new Integer(in.readInt()));
	            itemTexts.addElement(readString(in.readInt()));
	        }
	    }
	}

	public final boolean openItem(Object[] arg) 
	{
	    if (lastInput != -1) return false;
   	
	    addedFlags = 0;
	    
	    byte key = (byte)((Integer)arg[0]).intValue();

	    lastInput = -1;
	    // find the item whose key matches
	    for (int i = 0; i < itemKeys.length; i++) 
	    {
	        if (itemKeys[i] == key) 
	        {
	            lastInput = (byte) i;
	            break;
	        }
	    }
	    if (-1 == lastInput) return false;
	
	    try 
	    {
	        flags |= IF_VIEWTEXT;
	        flags |= IF_PAUSED;
            // addedFlags records the flag bits this open added, so closeItem clears exactly those.
            addedFlags |= (IF_VIEWTEXT | IF_PAUSED);
            
	        lastState = 0;
	        letterIndex = 0;
	        initSoftKeys(-1, -1);	        
	        
	        advanceItem(itemStarts[lastInput]);
	        
	        int itemsInGroup = itemStarts[lastInput + 1] - itemStarts[lastInput];
	        setSoftKeys((itemsInGroup > 1) ? 6 : 3, letterIndex >= effects.size() && itemsInGroup <= 1 ? -1 : 4);
	        scrollPage(false, false);	         
	        return true;	        
	    }catch (Exception e) 
	    {
	        closeItem();
	    }
	    return false;
	}
	
	public final void handleInput(int dt) 
	{
	    if (lastInput == -1) return;
	
	    if (-1 != super.softKeyLabels[1] && isKeyPressed(-6)) 
	    {
	        clearKeyState();
	        popCommand();
	        return;
	    }
	    if (((super.softKeyLabels[0] == 3) || (super.softKeyLabels[0] == 6)) && wasKeyReleased(-7) || isActionPressed(8) || isActionPressed(6))
	    {
	    	scrollPage(true, !isActionPressed(6));
	        clearKeyState();
	        return;
	    }
	    if (isActionPressed(1)) 
	    {
	    	scrollPage(false, false);
	        clearKeyState();
	        return;
	    }
	}
	
	public final void paintItems(Painter g) 
	{
	    if (lastInput == -1) return;
	    drawFrame(g, 1062, 120, 261);
	    
	    int e = ((Integer) eventQueue.elementAt(highlightIndex)).intValue();
	    int deltaY = getLineHeight(0);
	    for (int i = lastState; i < letterIndex; i++) 
	    {
	        String line = ((String) effects.elementAt(i));
	        drawText(g, line, 0, 12, 236 + deltaY * (i - lastState), 20, 10544895);
	    }
	    drawText(g, itemLabels[e], 1, 12, 288, 6, 2031615);
	
	    // pageSize is the number of lines in the 49-pixel text area. A 16-pixel font gives 3.
	    // getLineHeight(0) must not exceed 49, or pageSize is 0 and the division below fails.
	    int pageSize = (238 - 189) / deltaY;
	    int scrollRange = ((effects.size() - 1) / pageSize + 1) * pageSize;
	    if (pageSize < effects.size()) 
	    {
	        drawSelectionBox(g, 223, 237, 276, 237 + lastState * (276 - 237) / scrollRange, 237 + (lastState + pageSize) * (276 - 237) / scrollRange, 13, true, lastState > 0, lastState + pageSize <= effects.size() - 1);
	    }
	}
	
	public final void closeItem() 
	{
	    if (lastInput == -1) return;
	    postEvent(0, -1, 4, itemKeys[lastInput], 0);
	    restoreSoftKeys();
	
	    lastInput = -1;
	
	    effects = null;
	    flags &= ~addedFlags;
	}

	public final void showPage() 
	{
	    if (lastInput == -1) return;
	
	    lastState = 0;
	    letterIndex = 0;
	    int maxWidth = 203;
	    loadPageLines(maxWidth);
	    if (effects.size() <= (238 - 189) / getLineHeight(0)) 
	    {
	        // no scroll bar needed, use the wider text area
	        maxWidth = 218;
	        loadPageLines(maxWidth);
	    }
	    scrollPage(true, true);
	    return;
	}

	public final void loadPageLines(int width) 
	{
	    effects = wrapText(((String) itemTexts.elementAt(highlightIndex)), 0, width);
	}
	
	public final void scrollPage(boolean down, boolean custom) 
	{
	    if (lastInput == -1) return;
	
	    boolean lastPage = false;
	
	    if (effects != null) 
	    {	//find page boundaries for text display
	        if (down && (letterIndex != effects.size() || custom)) 
	        {
	            lastState = letterIndex;
	            letterIndex = (byte) Math.min(effects.size(), lastState + ((238 - 189) / getLineHeight(0)));
	        } 
	        else if (!down && 0 != lastState) 
	        {
	            letterIndex = lastState;
	            lastState = (byte) Math.max(0, letterIndex - ((238 - 189) / getLineHeight(0)));
	        }
	
	        lastPage = (letterIndex == effects.size())
	                && (highlightIndex >= itemStarts[lastInput + 1] - 1);
	
	        setSoftKey(0, lastPage ? 3 : 6);
	        setSoftKey(1, lastPage ? -1 : 4);
	     }
	
	   if (custom && lastState == letterIndex) advanceItem((byte) (highlightIndex + 1));
	   return;
	}
	
	public final boolean advanceItem(byte index) 
	{
	    highlightIndex = index;
	    if (highlightIndex < itemStarts[lastInput + 1]) 
	    {
	        showPage();
	        return true;
	    } 
	    else popCommand();
	    return false;
	}
	
	public final void exitDialog() 
	{
	    setFrozen(true);
	    initSoftKeys(-1, -1);
	}

	public final void finishClose() 
	{
	    restoreSoftKeys();
	}
	
	// command 1
	public final void handleBack() 
	{
	    if (!isActionPressed(8)) return;
	    popCommand();
	    clearKeyState();
	}
	
	public final void paintHelp(Painter g) 
	{
	    g.setColor(0x000000);
	    g.fillRect(0, 0, 240, 320);
	    drawLines(g, wrapText(readString(182), 2, 240),
	             2, 120, 160, 3, 0x000000);	    
	}
	
	public final void startCountdown(int target) 
	{
	    selectedItem = target;
	    flags |= MODE_SCROLL;
	    barHeight = 0;
	    zooming = true;
	    initSoftKeys(-1, 4);    
	}
	
	public final void stopCountdown() 
	{
	    flags &= ~MODE_SCROLL;
	    postEvent(0, -1, 9, selectedItem, 0);
	    selectedItem = -1;
	    if (zooming) restoreSoftKeys();
	}
	
	public final void stopGrowing() 
	{
	    if (!zooming) return;
	    
	    zooming = false;
	    restoreSoftKeys();
	}

	public final void resetGrowth() 
	{
	    setFrozen(false);
	    stopGrowing();
	}
	
	public final boolean isCountdownActive() 
	{
	    return (MODE_SCROLL == (MODE_SCROLL & flags));
	}

	private boolean tickCountdown(int dt) 
	{
	    if (false == isCountdownActive()) return false;
	
	    if (zooming) 
	    {
	        if (barHeight < 27) barHeight += Math.max((50 * dt) / 1000, 1);
	        if (barHeight > 27) barHeight = 27;
	    } 
	    else 
	    {
	        if (barHeight >  0) barHeight -= Math.max((50 * dt) / 1000, 1);
	        if (barHeight <= 0) 
	        {
	            barHeight = 0;
	            stopCountdown();
	            return true;
	        }
	    }
	
	    if (zooming && wasKeyReleased(-6)) 
	    {
	        clearKeyState();
	        resetGrowth();
	        checkTriggerAt(-1, 38, selectedItem, 0);
	    }
	    return true;
	}
	
	public final void paintCountdown(Painter g) 
	{
	    if (false == isCountdownActive()) return;
	    
	    paintProgress(g);
	}
	
	public final void paintProgress(Painter g) 
	{
	    paintBorder(g, barHeight);
	}
	
	public final void initBuffers() 
	{
	    counter = 0;
	    camera = new IntBuffer();
	    cameraTarget = new IntBuffer();
	    codeBuffer = new IntBuffer();
	    argBuffer = new IntBuffer();
	    removedActorIds = new IntBuffer();
	
	    scriptActive = true;
	    focusPoint = new int[3];
	    focusPoint[2] = -1;
	}

	public final void releaseBuffers() 
	{
	    focusPoint = null;
	    camera = null;
	    cameraTarget = null;
	    codeBuffer = null;
	    argBuffer = null;
	    removedActorIds = null;	    
	    scriptActive = false;
	}
	
	public final void readScript(DataInputStream in) throws IOException 
	{
	    int cnt = in.readUnsignedByte();	   
	    
	    for (int i = 0; i < cnt; i++) 
	    {
	        // entry header: trigger type, fired flag, first and end command index
	        int offset = cameraTarget.size;
	        cameraTarget.reserve(4);
	        byte trigger;        
	        switch(trigger = in.readByte()) 
	        {                
                case 2:
                {
                    cameraTarget.add(in.readUnsignedByte());
                    cameraTarget.add(in.readInt());
                    cameraTarget.add(in.readInt());
            	} break;
                case 3:
                {
                    int len = in.readUnsignedByte();
                    cameraTarget.add(len);
                    for(int j = 0; j < len; j++) 
                    {
                        cameraTarget.add(in.readUnsignedByte());
                    }
            	} break;
                case 4:
                case 5:
                {
                    short value = in.readShort();
                    short method = in.readShort();                    
                    cameraTarget.add(offsetXFor(value, method));
                    cameraTarget.add(offsetYFor(value, method));
                    cameraTarget.add((in.readUnsignedByte() << 1) << 12);
                    cameraTarget.add((in.readUnsignedByte() << 1) << 12);
                    cameraTarget.add(in.readUnsignedByte());
                    cameraTarget.add(in.readUnsignedByte());
                } break;
                case 6:
                {
                    cameraTarget.add(in.readInt());
                } break;
            }

            short commandcnt = in.readShort();
            
            for(int j = 0; j < commandcnt; j++) {
                codeBuffer.add(argBuffer.size);
        	    byte op = in.readByte();
                argBuffer.add(op);
                switch(op) 
                {
                case 1:
                    argBuffer.add(in.readByte());
                    break;
                case 3:
                case 4:
                case 14:
                case 15:
        		    argBuffer.add(in.readByte());
        	        break;
                case 5:
                case 6:
                case 12:
                case 13:
                {
                    int len = in.readUnsignedByte();                    
                    argBuffer.add(len);
                    for(int f = 0; f < len; f++) 
                    {
                        argBuffer.add(in.readUnsignedByte());
                    }
        	    } break;
                case 7:
                    argBuffer.add(in.readUnsignedByte());
                    break;
                case 8:
                    argBuffer.add(in.readUnsignedByte());
                    break;
                case 9:
                case 10:
                {
                    int len = in.readUnsignedByte();
                    argBuffer.add(len);
                    for(int f = 0; f < len; f++) 
                    {
                        argBuffer.add(in.readShort());
                    }
        	    } break;
                case 11:
                {
                    argBuffer.add(in.readInt());
                    int value = in.readUnsignedByte();
                    argBuffer.add(255 == value ? -1 : value);
                    argBuffer.add(in.readUnsignedByte());
                    argBuffer.add(in.readInt());
                    argBuffer.add(in.readInt());
                } break;
                case 16:
                case 17:
                case 21:
                    argBuffer.add(in.readShort());
                    argBuffer.add(in.readByte());
                    break;
                case 18:
                {
                    short next = in.readShort();
                    short method = in.readShort();
                    argBuffer.add(in.readInt());
                    argBuffer.add(offsetXFor(next, method));
                    argBuffer.add(offsetYFor(next, method));
                    argBuffer.add(in.readShort() << 12);
                } break;
                case 19:
                {                    
                    argBuffer.add(in.readByte());                    
                    argBuffer.add(in.readUnsignedByte());
                    argBuffer.add(in.readInt());
                    argBuffer.add(in.readByte());
                    int sz = in.readUnsignedByte();
                    argBuffer.add(sz);
                    for(int f = 0; f < sz; f++) 
                    {
                        argBuffer.add(in.readShort());
                    }
                } break;
                case 20: argBuffer.add(in.readUnsignedByte());  break;
                case 22: argBuffer.add(in.readByte());          break;
                case 24:
                    argBuffer.add(in.readInt());
                    argBuffer.add(in.readByte());
                    break;
        	    } 
            }

	        camera.add(offset);
            cameraTarget.data[offset + 0] = trigger;
            cameraTarget.data[offset + 1] = 0;
            cameraTarget.data[offset + 2] = codeBuffer.size - commandcnt;
            cameraTarget.data[offset + 3] = codeBuffer.size;
	    }
	}

	public final void unmarkCell(Actor sprite) 
	{
	    if (!scriptActive) return;
	    if (sprite.index != -1) removedActorIds.removeValue(sprite.index);
	}

	public final void markCell(Actor sprite) 
	{
	    if (!scriptActive) return;
	    // Only sprites whose template has flag 8 and whose id is not -1 are tracked. actorRemoved
	    // stays set until runPendingTriggers clears it.
	    if (0 != (sprite.definition.flags & 8) && sprite.index != -1) actorRemoved |= removedActorIds.addIfAbsent(sprite.index);
	}

	public final void runPendingTriggers() 
	{
	    if (!scriptActive) return;
	    // Type 3 triggers run only after markCell has set actorRemoved since the last call. Types 4
	    // and 5 are checked on every call.
	    if (actorRemoved) 
	    {
	        actorRemoved = false;
	        runTriggers((byte) 3);
	    }
	    runTriggers((byte) 4);
	    runTriggers((byte) 5);
	}

	public final void saveTriggerStates() 
	{
	    rows[0] = new byte[camera.size];
	    for (int i = 0; i < camera.size; i++) 
	    {
	        rows[0][i] = (byte) cameraTarget.data[camera.data[i] + 1];
	    }
	}

	public final void restoreTriggerStates() 
	{
	    if (rows[0] == null) return;
	    for (int i = 0; i < camera.size; i++) 
	    {
	        cameraTarget.data[camera.data[i] + 1] = rows[0][i];
	    }
	}

	public final void runTriggers(byte type) 
	{
	    if (!scriptActive) return;
	    for (int i = 0; i < camera.size; i++) 
	    {
	        int offset = camera.data[i];
	        // run each matching entry once, marking it as fired
	        if (cameraTarget.data[offset + 0] == type && cameraTarget.data[offset + 1] == 0 && isTriggerReady(offset)) 
	        {
	            cameraTarget.data[offset + 1] = 1;
	            int begin = cameraTarget.data[offset + 2];
	            int end = cameraTarget.data[offset + 3];
	            for (int k = begin; k < end; k++) 
	            {
	                runScriptOp(codeBuffer.data[k]);
	            }
	        }
	    }
	}

	public final void paintMenuItems(Painter painter, int x, int y, int width, int height) {
		int[] currentMenu = (int[]) menuStack.peek();
		int cellHeight = getLineHeight(2);
		int visibleItemCount = Math.min(height / cellHeight, currentMenu.length);
		int space = (height - visibleItemCount * cellHeight) / 2;
		y += space;

		scrollTop = Math.min(selection, Math.max(scrollTop, selection - visibleItemCount + 1));

		final int last = scrollTop + Math.min(visibleItemCount, currentMenu.length - scrollTop) - 1;

		final int offset = scrollTop * cellHeight;
		painter.translate(0, y - offset);
		for (int i = scrollTop; i <= last; i++) {
			drawMenuItem(painter, readString(currentMenu[i]),
					2, x + width / 2, i * cellHeight,
					i == selection);
		}
		painter.translate(0, -y + offset);
	}

	public final void drawMenuItem(Painter painter, String text, int style, int x, int y, boolean selected) {
		drawText(painter, text, style, x, y, 17, 0x8EC7D6);

		if (selected) {
			final int height = getLineHeight(style);
			final int width = textWidth(style, text);
			int sX = x - width / 2;

			painter.setColor(0xA3E6FF);
			painter.drawRoundRect(sX - 2 - 1, y + 1 - 2, width + 4, height, 5, 5);
		}
	}

	public final void initStars() {

		starStartTime = currentTime();

		menuStarX = new int[120];
		menuStarY = new int[120];

		starAreaWidth = 240;
		starAreaHeight = 320;

		for (int i = 0; i < 120; i++) {
			menuStarX[i] = random(starAreaWidth);
			menuStarY[i] = random(starAreaHeight);

		}

	}

	public final void paintStarLayer(Painter painter, int x, int y, int width, int height) {
		painter.setColor(0);

		painter.fillRect(x, y, width, height);

		int mx = fixedMul((int) (currentTime() - starStartTime), 983);
		int my = fixedMul((int) (currentTime() - starStartTime), 0);

		for (int i = 0; i < 120; i++) {

			setStarColor(painter, i, 120);

			int px = x + (menuStarX[i] + mx) % width;
			int py = y + (menuStarY[i] + my) % height;

			painter.drawLine(px, py, px, py);

		}

	}

	public final void paintIntroScreen(Painter painter) {
		drawFrame(painter, 1063, 120, 160);
	}

	public final void paintOutroScreen(Painter painter) {
		drawFrame(painter, 1061, 120, 160);
	}

	public final void paintDialog(Painter painter) {
		synchronized (this) {

			paintStarLayer(painter, 0, 0, 240, 320);

			menuSourceStack.peek();
			if (null != dialogQueue) {
				paintOutroScreen(painter);
				drawLines(painter, dialogQueue, 2, 119, 1, 17, 0xA0E6FF);
				paintMenuItems(painter, 20, 25,
						200, 265);
			} else {

				paintIntroScreen(painter);
				paintMenuItems(painter, 22, 192,
						195, 122);
			}

		}
	}

	public final void handleKey(int keyCode) {

		synchronized (this) {

			// is there active menu?
			if (menuStack.empty()) {
				return;
			}

			int[] currentMenu = (int[]) menuStack.peek();

			if (null == currentMenu) {
				return;
			}

			try {

				int handler = getGameAction(keyCode);

				if (!showingHelp) {

					switch (handler) {

						case Canvas.UP:
							selection--;
							break;

						case Canvas.DOWN:
							selection++;
							break;

						case Canvas.FIRE:
							pendingItem = currentMenu[selection];
							break;

						default:
							break;
					}

				}
			} catch (IllegalArgumentException ex) {
			}

			if (keyCode == -8) {

				if (hasItem(19)) {
					pendingItem = 19;
				} else if (hasItem(18)) {
					pendingItem = 18;
				} else if (hasItem(22)) {
					pendingItem = 22;
				} else if (super.softKeyLabels[1] == 10) {
					pendingItem = 22;

				}

			} else if (keyCode == -7 && (super.softKeyLabels[0] == 3 || super.softKeyLabels[0] == 16)) {
				pendingItem = currentMenu[selection];
			} else if (keyCode == -6 && super.softKeyLabels[1] == 10 && !showingHelp) {
				pendingItem = 22;
			}

			if (-1 != pendingItem) {
				clearKeyState();

			}

			if (menuStack.empty()) {
				return;
			}
			currentMenu = (int[]) menuStack.peek();
			selection = Math.max(0, selection);
			selection = Math.min(selection, currentMenu.length - 1);

			syncSelection();
		}

	}

	public final void syncSelection() {
		int[] currentMenu = (int[]) menuStack.peek();
		if (optionsMenu == menuSourceStack.peek()) {
			setSoftKey(0, 40 == currentMenu[selection] ? 3 : 16);
		}
	}

	public final void refreshSoftKeys() {
		int i = 0, j = 0;
		if (!isSoundEnabled()) {
			i = 23;
			j = 24;
		}
		if (isSoundEnabled()) {
			i = 24;
			j = 23;
		}
		replaceEntries(i, j);
		{
			replaceValue(i, j, optionsMenu);
		}
		i = 0;
		j = 0;
		if (!isVibrationEnabled()) {
			i = 25;
			j = 26;
		}
		if (isVibrationEnabled()) {
			i = 26;
			j = 25;
		}
		replaceEntries(i, j);
		{
			replaceValue(i, j, optionsMenu);
		}
	}

	public final boolean isItemEnabled(int item) {
		boolean res = true;
		switch (item) {
			case 23:
			case 24:
				res = !busy;
				break;
			case 30:
				res = savedStage > 0 && savedStage < stageTable.length;
				break;
			case 33:
				res = counters[8] > 0;
				break;
			case 35:
				res = 0 != unlockedStages;
				break;
			case 40:
				res = 0 != unlockedStages && !busy;
				break;
			default:
				break;
		}
		return res;
	}

	public final boolean hasItem(int item) {
		int[] currentMenu = (int[]) menuStack.peek();
		for (int i = 0; i < currentMenu.length; i++) {
			if (currentMenu[i] == item) {
				return true;
			}
		}
		return false;
	}

	public final void runMenuAction(int item) {
		switch (item) {
			case 18:
				setPendingState(19, new int[]{46, 47, item, 17, 1});
				break;
			case 19:
				clearKeyState();
				showDefaultMenu();
				break;
			case 20:
				pushMenu(optionsMenu);
				refreshSoftKeys();
				break;
			case 21:
				pushMenu(quitMenu);
				break;
			case 22:
				if (currentMenuIndex != FIRST_MENU_INDEX && !busy
						&& currentState != 18) {
					setPendingState(22, null);
					break;
				}
				if (menuSourceStack.peek() == difficultyMenu) {
					replaceMenu(playMenu);
				} else {
					popMenu();
				}
				break;
			case 23:
			case 24:
				toggleSound();
				refreshSoftKeys();
				if (isSoundEnabled()) {
					if (!busy) {
						playSound(15);
					} else {
						playSound(11);
					}
				}
				break;
			case 25:
			case 26:
				toggleVibration();
				refreshSoftKeys();
				if (isVibrationEnabled()) {
					vibrate(1000);
				}
				break;
			case 27:
				if (busy) {
					showingHelp = true;
					showScreen(27, 42, false);
				} else {
					setPendingState(19, new int[]{27, 42});
				}
				break;
			case 28:
				setPendingState(19, new int[]{28, 43});
				break;
			case 29:
				pushMenu(playMenu);
				refreshSoftKeys();
				break;
			case 30:
				selectStateBuffer(0, true);
				difficulty = campaignDifficulty;
				startStage(true);
				break;
			case 31:
				selectStateBuffer(0, true);
				if (savedStage > 0 && savedStage < stageTable.length) {
					setPendingState(19, new int[]{46, 48, 31, 17, 1});
				} else {
					pushMenu(difficultyMenu);
				}
				break;
			case 32:
				pushMenu(restartMenu);
				break;
			case 33:
				showDefaultMenu();
				restoreSoftKeys();
				startStage(true);
				resetCounters();
				break;
			case 34:
				nameText = null;
				setPendingState(21, null);
				break;
			case 35:
				selectStateBuffer(1, true);
				setPendingState(22, null);
				break;
			case 36:
				showDefaultMenu();
				popCommand();
				setPendingState(STATE_MENU, null);
				resetCounters();
				requestRepaint(true);
				break;
			case 37:
				setPendingState(23, new int[]{1});
				break;
			case 38:
				showDefaultMenu();
				restoreSoftKeys();
				popCommand();
				if (currentState != 18) {
					advanceState(false);
				}
				startStage(false);
				resetCounters();
				break;
			case 40:
				setPendingState(19, new int[]{46, 54, item, 17, 1});
				break;
			case 41:
				try {
					GameCanvas.midlet.platformRequest(webLink);
				} catch (Exception ex) {
				}

				break;
			case 75:
			case 76:
			case 77:
				difficulty = (byte) selection;
				if (currentMenuIndex != FIRST_MENU_INDEX) {
					startStage(false);
				} else {
					confirmSelection((byte) 0);
				}
				break;
			default:
				break;
		}
	}

	public final void confirmSelection(byte confirm) {

		requestRepaint(true);

		resetSelection();

		resetStageResults();

		setFade(false, 0, 0);
		campaignDifficulty = difficulty;
		startStage(false);

	}

	public final void replaceEntries(int a, int b) {
		for (int i = 0; i < this.menuStack.size(); i++) {
			replaceValue(a, b, (int[]) this.menuStack.elementAt(i));
		}
	}

	public final void replaceValue(int a, int b, int[] arr) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == a) {
				arr[i] = b;
			}
		}
	}

	public final int collectEnabled(int[] m, int[] items) {
		int k = 0;
		for (int i = 0; i < m.length; i++) {
			if (isItemEnabled(m[i])) {
				if (null != items) {
					items[k] = m[i];
				}
				k++;
			}

		}

		return k;
	}

	public final void resetCounters() {
		for (int i = 0; i < savedSelections.size(); i++) {
			savedSelections.setElementAt(new Integer(0), i);
		}
	}

	public final void openRootMenu(int[] m) {
		this.menuSourceStack.removeAllElements();
		this.menuStack.removeAllElements();
		scrollTop = 0;
		savedSelections.setSize(5);
		for (int i = 0; i < savedSelections.size(); i++) {
			if (null == savedSelections.elementAt(i)) {
				savedSelections.setElementAt(new Integer(0), i);
			}
		}
		pushMenu(m);
		menuEntries = null;
	}

	public final void pushMenu(int[] m) {
		savedSelections.setElementAt(new Integer(selection), this.menuStack.size());

		int[] items = new int[collectEnabled(m, null)];
		collectEnabled(m, items);

		this.menuStack.push(items);
		this.menuSourceStack.push(m);
		scrollTop = 0;
		selection = ((Integer) savedSelections.elementAt(this.menuStack.size()))
				.intValue();
		dialogQueue = null;
		for (int i = 0; i < menuTable.length; i++) {
			if (m != menuTable[i]) {
				continue;
			}
			selection = menuSettings[i][0];
			if (menuSettings[i][1] != -1 || menuSettings[i][2] != -1) {
				initSoftKeys(
						menuSettings[i][1], menuSettings[i][2]);
			}
			if (menuSettings[i][3] >= 0) {
				dialogQueue = wrapText(readString(menuSettings[i][3]), 2,
						223);
			}
			break;
		}

		if (restartMenu == m) {
			setMessage(readString(!busy && counters[8] <= 0 ? 50 : 49));
		}
		if (quitMenu == m) {
			setMessage(readString(!busy && counters[8] <= 0 ? 52 : 51));
		}
		syncSelection();
	}

	public final void popMenu() {
		savedSelections.setElementAt(new Integer(selection), this.menuStack.size());
		int[] m = (int[]) this.menuSourceStack.peek();
		this.menuStack.pop();
		this.menuSourceStack.pop();
		int[] currentMenu = this.menuSourceStack.isEmpty() ? null : (int[]) this.menuSourceStack
				.peek();
		scrollTop = 0;
		dialogQueue = null;

		for (int i = 0; i < menuTable.length; i++) {
			if (m == menuTable[i]) {
				if (menuSettings[i][1] != -1 || menuSettings[i][2] != -1) {
					restoreSoftKeys();
				}
			} else if (currentMenu == menuTable[i] && menuSettings[i][3] >= 0) {
				dialogQueue = wrapText(readString(menuSettings[i][3]), 2,
						223);
			}
		}

		selection = ((Integer) savedSelections.elementAt(this.menuStack.size()))
				.intValue();
		menuEntries = null;
	}

	public final void replaceMenu(int[] menu) {
		enterState(STATE_MENU, null);
		pushMenu(menu);
	}

	public final void decrementFlash(int d) {
		flashTimer = Math.max(0, flashTimer - d);
	}

	public final void resetFlash() {
		flashTimer = 1000;
	}

	public final void paintPlayerBar(Painter painter) {

		if (null == player || isCountdownActive() || hasPendingCommands()
				|| busy) {
			return;
		}

		// bar
		switch (stageTable[selectedStage][5]) {

			case 0:
			case 1: {
				paintTimerBar(painter);

				break;
			}
			case 2: {
				paintEnergyBar(painter);
				break;
			}
			case 3: {
				paintHealthBar(painter);
				break;
			}
			default:
				break;
		}
		drawFrame(painter, 900, 9, 313);
	}

	public final void paintTimerBar(Painter painter) {

		drawFrame(painter, 925, 120, 313);

		drawCappedBar(painter, 121, 313, 38, 309, 167 * player.health
				/ player.definition.maxHealth(), 9, 922, 923);

		if (1 == stageTable[selectedStage][5]) {

			drawText(painter, "" + counters[7] + "/" + 5, 0, 281, 312,
					3, 0xFFFFFF);

			if (flashTimer == 0 || 0 == (flashTimer / 100 % 2)) {
				drawCappedBar(painter, 227, 298, 216, 319 - 42 * counters[7]
						/ 5, 23, 42, 927, 926);
			}

		}

	}

	public final void paintEnergyBar(Painter painter) {

		drawFrame(painter, 925, 120, 313);
		paintGauge(painter, 946, 97, 313, 947, 948, 65, 313, 109 * (player.definition.maxHealth() - player.health)
				/ player.definition.maxHealth());

	}

	public final void paintHealthBar(Painter painter) {
		drawFrame(painter, 925, 120, 313);
		drawCappedBar(painter, 125, 312, 20, 308, 211 * player.health
				/ player.definition.maxHealth(), 9, 918, 919);

	}

	public final void paintGauge(Painter painter, int background, int background_x,
			int background_y, int gauge_last, int gauge_first,
			int gauge_x, int gauge_y, int width) {

		drawFrame(painter, background, background_x, background_y);

		width = width - spriteWidth(gauge_first) / 2;

		// table render unit size

		short unit = spriteWidth(gauge_last);

		saveClip(painter, savedClip);
		painter.setClip(gauge_x, painter.getClipY(), width, painter.getClipHeight());

		// tile repeat draw

		for (int k = 0; k <= width / unit; k++) {
			drawFrame(painter, gauge_last, gauge_x + k * unit
					+ unit / 2, gauge_y);
		}
		restoreClip(painter, savedClip);

		// last sprite draw

		drawFrame(painter, gauge_first, gauge_x + width, gauge_y);
	}

	public final void drawCappedBar(Painter painter, int x, int y, int clipX, int clipY,
			int width, int height, int back, int front) {
		saveClip(painter, savedClip);

		drawFrame(painter, back, x, y);
		painter.setClip(painter.getClipX() + clipX, painter.getClipY() + clipY, width,
				height);

		drawFrame(painter, front, x, y);
		restoreClip(painter, savedClip);

	}

	public final void startLevel() {
		activePalette = paletteTable[0];
		offsetX = 0;
		offsetY = 0;
		cursorX = startX;
		cursorY = startY;
		flags |= 0x1001;
		stage = selectedStage;
		resetObjects();
		initBuffers();
		clearGrid();
		loadLevelGraphics(stateArgs[1]);
		advanceMenuTimer(800);
		try {
			DataInputStream stream = openStream("/Levels.bin", stateArgs[2]);
			readMap(stream);
			advanceMenuTimer(850);
			readScript(stream);
			readActors(stream);
			stream.close();
		} catch (Exception ex) {
		}
		System.gc();
		gameState = 1;
		targetActor = null;
		hasTargets = false;
		advanceMenuTimer(900);
		runTriggers((byte) 1);
		advanceMenuTimer(950);
		recomputePosition(true);
		updateCamera(0, false);
		advanceMenuTimer(1000);
		checkTriggerAt(-1, 35, counters[8], 0);
		if (counters[8] > 0) {
			resumeSavedState();
		}
	}

	public final void tickWorld() {
		flushLinks();
	}

	public final void resumeSavedState() {
		restoreTriggerStates();
		restoreActors();
	}

	public final void releaseLevel() {
		clearActors();
		clearMap();
		clearEffects();
		clearResources();
	}

	public final void updateGame(int elapsed) {
		if (!paused) {
			decrementFlash(elapsed);
		}
		Vector list = this.actors;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Actor actor = (Actor) list.elementAt(i);
			if (actor != player && actor.collides(player)) {
				switch (actor.definition.type) {
					case 0:
						playSound(10);
						player.addHealth(fixedMul(actor.health, setting(1)), false);
						break;
					case 1:
					case 12:
					case 16:
					case 21:
						// Touching these kinds ends the stage, collects, unlocks or explains.
						actor.onTouched();
						continue;
					case 44:
						break;
					default:
						if (actor.hasStateFlag(32768)) {
							resetFlash();
							showMessage(readString(154), 12);
							counters[7]++;
							break;
						}
						if (actor.hasAbility(12) && 1 == actor.phase) {
							collectActor(actor);
							break;
						}
						continue;
				}
				postEvent(0, -1, 0, actor.index, 0);
			}
		}
		flushLinks();
		switch (gameState) {
			case 1:
				if (!isFlagSet(8)) {
					findTarget();
				}
				if (0 == player.getNextState()) {
					player.setNextState(21);
					if (null != player.target && null != player.target.contacts && null != targetActor) {
						player.faceTo(targetActor.position);
					}
				}
				break;
			default:
				break;
		}
	}

	public final void paintHud(Painter painter) {
		if (!paused) {
			paintPlayerBar(painter);
		}
	}

	// Picks the first enemy outside the player's zone; keeps the current one while it stays outside.
	public final void findTarget() {
		if (null != player && null != player.target && null != player.target.contacts) {
			int[] area = player.target.contacts[0];
			if (null != targetActor && !traceLine(area, targetActor.position, null, null, 1) && !targetActor.hasStateFlag(8)) {
				return;
			}
			targetActor = null;
			hasTargets = false;
			Vector list = this.actors;
			int size = list.size();
			for (int i = 0; i < size; i++) {
				Actor actor = (Actor) list.elementAt(i);
				if (actor.definition.isEnemy() && !actor.hasStateFlag(8)) {
					hasTargets = true;
					if (!traceLine(area, actor.position, null, null, 1)) {
						targetActor = actor;
						return;
					}
				}
			}
		}
	}

	public final void readLevelObjects(DataInputStream stream) throws IOException {
		short left = stream.readShort();
		short top = stream.readShort();
		short right = stream.readShort();
		short bottom = stream.readShort();
		if (0 == left && 0 == top && 0 == right && 0 == bottom) {
			setAnchor(120, 160, 120, 160);
		} else {
			setAnchor(left, top, right, bottom);
		}
		short count = stream.readShort();
		actionList = new Object[count];
		actionTypes = new int[count];
		for (int i = 0; i < count; i++) {
			actionTypes[i] = stream.readInt();
			actionList[i] = null;
			// the payload layout depends on the object's type code
			switch (actionTypes[i]) {
				case 0:
					actionList[i] = readWaveData(stream);
					break;
				case 1:
					actionList[i] = readChaseData(stream);
					break;
				case 2:
					actionList[i] = readSpawnTable(stream);
					break;
				case 5:
					actionList[i] = new Integer(stream.readByte());
					break;
				case 6:
					actionList[i] = readWaveSchedule(stream);
					break;
				case 7:
					actionList[i] = readIntPair(stream);
					break;
				case 9:
					actionList[i] = readIntValue(stream);
					break;
				case 10:
					actionList[i] = readIntTriple(stream);
					break;
				default:
					break;
			}
		}
	}

	public final void loadLevelObjects() {
		advanceMenuTimer(800);
		try {
			DataInputStream stream = openStream("/Levels.bin", stateArgs[2]);
			readLevelObjects(stream);
			advanceMenuTimer(850);
			stream.close();
		} catch (Exception ex) {
		}
		currentAction = -1;
		start();
	}

    public final void releaseActions() {
        removeActor(subActor1);
        subActor1 = null;
        if (currentAction >= 0 && currentAction < actionList.length) {
            exitAction(currentAction);
        }
        actionList = null;
        actionTypes = null;
    }

    public final void updateTimer(int dt) {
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
        recenter();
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
                    setSlotConfig(actionList[index]);
                    return;
                case 5:
                    runCommand(0, new Object[]{actionList[index], new Integer(0)});
                    finishAction();
                    return;
                case 6:
                    applyWaveSchedule(actionList[index]);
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
                    if (player.hasStateFlag(8)) {
                        return;
                    }
                    showMessage(readString(151), 12);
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
                    releaseSlots();
                    return;
                case 6:
                    releaseWaveSprites();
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
                    updateGame2(dt);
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
                    paintOverlay2(lb);
                    return;
                case 2:
                    paintTrack(lb);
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
        commitState(true);
    }

    public final int currentActionType() {
        return actionTypes[currentAction];
    }

    public final void finishAction() {
        advancePending = true;
    }

    public final boolean handleActionEvent(int event, int x, int y) {
        // When no action list is loaded, every event is left unhandled.
        if (null == actionTypes) {
            return false;
        }
        // 39 comes 2 s after the chase's escape fill is full and ends the chase like 28.
        if (28 == event || 39 == event) {
            finishAction();
            return true;
        }
        if (38 == event) {
            skipActions();
            return true;
        }
        // Level event 0 removes a dead actor: a board part shot down is caught.
        if (0 == event && null != slotSprites) {
            for (int i = 0; i < slotSprites.length; i++) {
                if (null != slotSprites[i] && x == slotSprites[i].index) {
                    removeAndDelay(slotSprites[i]);
                }
            }
        }
        return false;
    }

    public final void steerPlayer(int step) {
        if (0 == player.actionFlags && isInputEnabled()) {
            int direction = 0;
            if (isKeyDown(2)) {
                direction = -1;
            } else if (isKeyDown(5)) {
                direction = 1;
            }
            if (0 != direction) {
                GameCanvas.playSound(20);
                player.actionFlags = 2;
                player.walkVia(player.position[0] + step * direction, player.position[1], player.position[0], player.position[1]);
            }
        }
    }

    public final boolean isOffScreen(int x, int y, int sprite) {
        if (y - GameCanvas.spriteHeight(sprite) / 2 <= 320 && (x + GameCanvas.spriteWidth(sprite) / 2 >= 0 || y <= 0)) {
            return false;
        }
        return true;
    }

    public final boolean isActorOffScreen(Actor la, int border) {
        int x = entityScreenX(la.position) - (viewX - cameraX2);
        int y;
        if ((y = entityScreenY(la.position) - (viewY - cameraY2)) - border <= 320 && (x + border >= 0 || y <= 0)) {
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
        int dx = (target = (int[]) o)[0] - refX;
        int dy = target[1] - refY;
        refX = target[0];
        refY = target[1];
        player.actionFlags = 2;
        player.walkTo(player.position[0] + offsetXFor(dx, dy), player.position[1] + offsetYFor(dx, dy));
    }

    public final void shiftTo(Object o) {
        int[] target;
        int dx = (target = (int[]) o)[0] - refX;
        int dy = target[1] - refY;
        refX = target[0];
        refY = target[1];
        player.position[0] = player.position[0] + offsetXFor(dx, dy);
        player.position[1] = player.position[1] + offsetYFor(dx, dy);
    }

    public final void waitForPlayer(int dt) {
        if (0 == player.actionFlags) {
            finishAction();
        }
    }

    public final Object readIntValue(DataInputStream stream) throws IOException {
        return new Integer(stream.readInt());
    }

    public final void loadLevel(Object o) {
        int intValue = (Integer) o;
        resetObjects();
        initBuffers();
        try {
            DataInputStream stream = GameCanvas.openStream("/Levels.bin", intValue);
            readMap(stream);
            readScript(stream);
            readActors(stream);
            stream.close();
        } catch (Exception e1) {}
        runTriggers((byte) 1);
        recomputePosition(false);
        updateCamera(0, true);
    }

    public final void resetLevel() {
        clearMap();
        releaseBuffers();
        resetTriggers();
        clearObjects();
    }

    public final void tickLevel(int dt) {
        flushLinks();
    }

    public final void skipActions() {
        clearKeyState();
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
        // the view centres on this camera actor (kind 13); only weighted actors steer it
        subActor1.cameraWeight = 1;
        shiftX = offsetXFor(refX - 120, refY - 160);
        shiftY = offsetYFor(refX - 120, refY - 160);
        spawnActor(values[0], false, 0, anchorX + shiftX, anchorY + shiftY, 0);
        player.setAngle(GameCanvas.orientation(0, -1));
        player.setNextState(0);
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
            loadBlockTables();
        }
        clearKeyState();
        flags |= 0x200001;
    }

    public final void start() {
        activePalette = paletteTable[1];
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
            clearBlockTables();
        }
        releaseActions();
        cleanupScene();
    }

    public final void updateScene(int dt) {
        if (!altBackground) {
            updateStarfield(dt);
        } else {
            animateBlocks(dt);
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

    public final void paintByType(Painter lb, byte layer) {
        if (0 != layer && 1 != layer) {
            return;
        }
        if (!altBackground) {
            paintStarfield(lb, layer);
            return;
        }
        paintDrawables(lb, layer);
    }

    public final void paintGauge(Painter lb) {
        // The gauge y is clipY + 285 plus up to 29 in proportion to energy: 285 at zero energy and
        // 314 at full. maxHealth() must be non-zero.
        drawCappedBar(lb, 223, 299, lb.getClipX(), lb.getClipY() + 285 + player.health * 29 / player.definition.maxHealth(), lb.getClipWidth(), lb.getClipHeight(), 1112, 1113);
    }

    public final void initStarfield() {
        fallSpeed = 65536;
        createStars();
        floaters = createFloaters(4, 1083);
    }

    public final void releaseStarfield() {
        releaseStars();
        floaters = null;
    }

    public final void updateStarfield(int dt) {
        moveFloaters(dt, floaters, GameCanvas.fixedMul(fallSpeed, 163840), 1083);
    }

    public final void paintStarfield(Painter lb, byte layer) {
        if (0 == layer) {
            paintStars(lb);
            return;
        }
        if (1 == layer) {
            restoreViewport(lb);
            paintFloaters(lb, floaters, 1083);
            applyViewport(lb);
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
        lb.fillRect(lb.getClipX(), lb.getClipY(), lb.getClipWidth(), lb.getClipHeight());
        for (int n = 0; n < 400; n++) {
            setStarColor(lb, n, 400);
            int x = lb.getClipX() + 0 + starX[n];
            int y = lb.getClipY() + 0 + starY[n];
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
        int delta = GameCanvas.fixedMul(speed, GameCanvas.toFixed(0, dt, 1000));
        for (int n = 0; n < items.length; n++) {
            items[n][1] += delta;
            if (isOffScreen(entityScreenX(items[n]), entityScreenY(items[n]), sprite)) {
                respawnFloater(n, items, sprite);
            }
        }
    }

    public final void paintFloaters(Painter lb, int[][] items, int sprite) {
        for (int n = 0; n < items.length; n++) {
            GameCanvas.drawFrame(lb, sprite, entityScreenX(items[n]), entityScreenY(items[n]));
        }
    }

    public final void respawnFloater(int index, int[][] items, int sprite) {
        placeFloater(index, items, sprite, false);
    }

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
        int gap = GameCanvas.random(maxGap - minGap) + minGap;
        items[index][0] = GameCanvas.toFixed(0, (previous + gap) % trackWidth, 16);
        items[index][1] = top - offsetYFor(0, GameCanvas.spriteHeight(sprite));
        int floaterX = entityScreenX(items[index]);
        int floaterY = entityScreenY(items[index]);
        if (!initial && floaterY + GameCanvas.spriteHeight(sprite) / 2 > 0) {
            items[index][1] -= offsetYFor(floaterX, floaterY) - offsetYFor(floaterX, -GameCanvas.spriteHeight(sprite) / 2);
        }
    }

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

    public final void skipWaves(Object o) {
        initWaves(o);
        fallSpeed = waveSpeeds[waveSpeeds.length - 1];
        releaseWaves();
    }

    public final void releaseWaves() {
        for (int n = 0; n < fallingActors.size(); n++) {
            removeActor((Actor) fallingActors.elementAt(n));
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
        nearestAbove = -1;
        for (int n = 0; n < fallingActors.size(); n++) {
            if (updateFallingActor(dt, n, clearing)) {
                removeActor((Actor) fallingActors.elementAt(n));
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
            GameCanvas.copyVector(spawnPoint, player.position);
            spawnPoint[0] += GameCanvas.random(262144) - 131072;
            spawnPoint[1] += 327680;
            addSprite(6, spawnPoint, GameCanvas.orientation(0, -1), GameCanvas.distance(player.position, spawnPoint), 0, player.index, -1, 0, -1, 4, 2);
            dropTimer = 2000;
        }
        if (0 == fallingActors.size() && spawnOffsets.length == waveIndex && 0 == currentActionType() && 0 == player.actionFlags) {
            finishAction();
        }
    }

    public final boolean updateFallingActor(int dt, int index, boolean clearing) {
        int step = GameCanvas.toFixed(0, dt, 1000);
        Actor la = (Actor) fallingActors.elementAt(index);
        if (nearestAbove < 0 && la.position[1] < player.position[1]) {
            nearestAbove = la.tag;
        }
        la.position[1] += GameCanvas.fixedMul(fallSpeeds[la.tag], step);
        if (clearing || !la.hasStateFlag(8) && player.hitsCircle(la.position[0], la.position[1], la.definition.radius)) {
            la.addHealth(-1, true);
            if (!clearing) {
                player.addHealth(-13, false);
                GameCanvas.playSound(player.definition.hitSound());
                spawnActor(7, false, 0, player.position).position = player.position;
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
            if ((la = (Actor) fallingActors.elementAt(n)).position[1] < player.position[1] && warnFlags[la.tag] && !la.hasStateFlag(8)) {
                applyViewport(lb);
                GameCanvas.drawFrame(lb, 1107, entityScreenX(la.position), entityScreenY(la.position));
                restoreViewport(lb);
                break;
            }
        }
        paintGauge(lb);
    }

    public final void spawnNext() {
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
            if ((la = (Actor) fallingActors.elementAt(n)).position[1] < player.position[1] && warnFlags[la.tag] && !la.hasStateFlag(8)) {
                player.shootAt(la.position, 0);
                return;
            }
        }
    }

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
        chaser = spawnActor(11, false, 0, player.position[0], player.position[1] + chaseParams[2], 0);
        player.waitTimer = 2000;
        chaseSpeed = 65536;
        chaseVelocity = 0;
        chaseAccel = 0;
        charge = 0;
        caught = false;
        fillHeight = 0;
    }

    public final void skipChase(Object o) {
        initChase(o);
        fallSpeed = waveSpeeds[waveSpeeds.length - 1];
        releaseChase();
    }

    public final void releaseChase() {
        releaseWaves();
        removeActor(chaser);
        chaser = null;
    }

    public final void updateChase(int dt) {
        if (caught) {
            advanceFill(dt);
            return;
        }
        int step = GameCanvas.toFixed(0, dt, 1000);
        if (charge < 65536) {
            if (isKeyDown(8)) {
                int gain = GameCanvas.fixedMul(2162, setting(6));
                charge = Math.min(65536, charge + gain);
                if (65536 == charge) {
                    chaseVelocity = 196608;
                    chaseAccel = -65536;
                    player.setStateId(10);
                    showMessage(readString(152), 12);
                }
            } else {
                charge = Math.max(0, charge - GameCanvas.fixedMul(step, 6553));
            }
        }
        chaseVelocity += GameCanvas.fixedMul(chaseAccel, step);
        chaseSpeed += GameCanvas.fixedMul(chaseVelocity, step);
        int closing = chaseParams[0] - chaseSpeed;
        fallSpeed = GameCanvas.fixedMul(chaseParams[1], chaseSpeed);
        chaser.position[1] -= GameCanvas.fixedMul(step, closing);
        chaser.position[0] = player.position[0];
        updateFalling(dt, charge == 65536);
        // The chaser is removed and nulled here, so the return is needed: the shield check below
        // dereferences chaser. From then on only advanceFill runs.
        if (chaser.position[1] <= player.position[1]) {
            caught = true;
            removeActor(chaser);
            chaser = null;
            return;
        }
        if (65536 == charge) {
            if (chaseVelocity < 0) {
                player.setStateId(1);
            }
            if (chaseSpeed < 65536) {
                finishAction();
            }
        }
        if (player.waitTimer > 0) {
            if (GameCanvas.distance(player.position, chaser.position) < 1310720) {
                GameCanvas.playSound(0);
                chaser.tag = 1;
                return;
            }
        } else {
            chaser.tag = 0;
        }
    }

	public final void paintOverlay2(Painter g) {
		if (caught) {
			paintBossFight(g);
			return;
		}
		if (charge >= 65536)
			return;
		paintWaves(g);
		// charge is a 16.16 fraction and nothing is drawn once it reaches 65536; the clipped
		// strip rises 40 pixels over the full range, so a value of 32768 puts its top at 281 - 20
		// = 261.
		drawCappedBar(g, 221, 259, g.getClipX(), g.getClipY() + 281 - 40 * charge / 65536, g.getClipWidth(),
				g.getClipHeight(), 1119, 1120);
		GameCanvas.drawFrame(g, 1121, 221, 281 - 40 * charge / 65536);
		GameCanvas.drawFrame(g, isBlinkOn() ? 7 : 6, 222, 229);
		final int dy = chaser.position[1] - player.position[1];
		// The bar is 96 pixels wide when the two sprites share a y position and shrinks to 0 when
		// dy equals chaseParams[2], which must not be 0.
		drawCappedBar(g, 90, 17, 42, 0, (chaseParams[2] - dy) * 96 / chaseParams[2], g.getClipHeight(), 951, 950);
		GameCanvas.drawText(g, readString(155), 0, 89, 33, 3, 0xffffff);
		if (isBlinkOn() && GameCanvas.distance(player.position, chaser.position) < 1310720) {
			if (0 == chaser.tag)
				return;
			GameCanvas.drawText(g, readString(150), 2, 123, 159, 3, 0xff0000);
		}
	}

	/**
	 * Raises the fill height by 80 pixels per second until it reaches the screen height.
	 */
	public final void advanceFill(int t) {
		if (fillHeight >= GameCanvas.screenHeight)
			return;
		fillHeight = Math.min(fillHeight + 80 * t / 1000, GameCanvas.screenHeight);
		if (GameCanvas.screenHeight == fillHeight) {
			showMessage(readString(153), 12);
			postEvent(2000, -1, 39, 0, 0);
		}
	}

	/**
	 * Draws diagonal lines up to the current fill height.
	 */
	public final void paintBossFight(Painter g) {
		g.setColor(0);
		final int width = g.getClipWidth();
		final int step = this.fillHeight;
		final int x2 = g.getClipX() + g.getClipWidth();
		final int y2 = g.getClipY() + g.getClipHeight();
		for (int x = x2 - width + step % 2, y = y2 - step; x < x2 + step; x += 2)
			g.drawLine(x, y, x - step, y2);
	}

	public final Object readSpawnTable(DataInputStream k) throws IOException {
		final int n = k.readShort();
		final int[][] l = new int[n][6];
		for (int i = 0; i < l.length; i++)
			for (int j = 0; j < 6; j++)
				l[i][j] = k.readInt();
		return l;
	}

	public final void setSlotConfig(Object o) {
		hitGrid = (int[][]) o;
		if (cursorColumn < 0)
			cursorColumn = 2;
		if (cursorRow < 0)
			cursorRow = 1;
		count = hitGrid.length;
		slotSprites = new Actor[hitGrid.length];
		slotGrid = new Actor[5][3];
		for (int i = 0; i < slotSprites.length; i++)
			slotSprites[i] = null;
		for (int i = 0; i < slotGrid.length; i++)
			for (int j = 0; j < slotGrid[i].length; j++)
				slotGrid[i][j] = null;
		slotTime = 0;
		bonusTimer = 0;
	}

	/**
	 * Afterwards updateGame2 and isCursorOnPart must not run until setSlotConfig is called again,
	 * because they dereference the nulled arrays.
	 */
	public final void releaseSlots() {
		for (int i = 0; i < slotSprites.length; i++)
			removeActor(slotSprites[i]);
		hitGrid = null;
		slotGrid = null;
		slotSprites = null;
	}

	public final void updateGame2(int t) {
		slotTime += t;
		for (int i = 0; i < hitGrid.length; i++)
			if (null == slotSprites[i] && slotTime > this.hitGrid[i][0])
				createSlotSprite(i);
		bonusTimer = Math.max(0, bonusTimer - t);
		// cursor movement and firing
		if (isActionPressed(2))
			cursorColumn = Math.max(cursorColumn - 1, 0);
		else if (isActionPressed(5))
			cursorColumn = Math.min(cursorColumn + 1, 4);
		else if (isActionPressed(1))
			cursorRow = Math.max(cursorRow - 1, 0);
		else if (isActionPressed(6))
			cursorRow = Math.min(cursorRow + 1, 2);
		else if (isActionPressed(8) && 0 == bonusTimer && isCursorOnPart()) {
			final int dx = slotX(cursorColumn) - refX;
			final int dy = slotY(cursorRow) - refY;
			final Actor la = slotGrid[cursorColumn][cursorRow];
			scratch[0] = player.position[0] + offsetXFor(dx, dy);
			scratch[1] = player.position[1] + offsetYFor(dx, dy);
			scratch[2] = 0;
			player.shoot(0, scratch, la.index, 0);
			bonusTimer = 0;
			if (null != la)
				la.timer = hitGrid[la.tag][1];
		}
		for (int i = 0; i < slotSprites.length; i++) {
			final Actor la = slotSprites[i];
			if (null == la || la.hasStateFlag(8) || 0 == la.timer)
				continue;
			if (0 == la.actionFlags)
				la.timer = Math.max(0, la.timer - t);
			if (0 == la.timer) {
				// send the sprite back to its start position
				final int dx = this.hitGrid[la.tag][2] - refX;
				final int dy = this.hitGrid[la.tag][3] - refY;
				la.actionFlags = 2;
				la.walkTo(player.position[0] + offsetXFor(dx, dy), player.position[1] + offsetYFor(dx, dy));
				la.shootAt(player.position, 0);
				releaseSprite(la, 2000);
			}
		}
	}

	public final void paintTrack(Painter g) {
		GameCanvas.drawFrame(g, isCursorOnPart() ? 1107 : 1106, slotX(cursorColumn), slotY(cursorRow));
		paintHud(g);
	}

	/** Screen x of the centre of a board column. */
	public final int slotX(int i) {
		return 13 + i * 42 + 21;
	}

	/** Screen y of the centre of a board row. */
	public final int slotY(int i) {
		return 8 + i * 67 + 33;
	}

	public final void createSlotSprite(int p) {
		final int l[] = hitGrid[p], dx = l[2] - refX, dy = l[3] - refY;
		final Actor la = spawnActor(12, false, 0, player.position[0] + offsetXFor(dx, dy),
				player.position[1] + offsetYFor(dx, dy), 0);
		slotSprites[p] = la;
		counters[6]++;
		la.tag = p;
		la.timer = l[1];
		la.cell[0] = la.cell[1] = -1;
		final int column = l[4], row = l[5];
		slotGrid[column][row] = la;
		la.cell[0] = column;
		la.cell[1] = row;
		// move to its board cell
		final int cellDx = slotX(column) - refX;
		final int cellDy = slotY(row) - refY;
		la.actionFlags = 2;
		la.walkTo(player.position[0] + offsetXFor(cellDx, cellDy), player.position[1] + offsetYFor(cellDx, cellDy));
	}

	public final void removeAndDelay(Actor la) {
		releaseSprite(la, 1000);
		counters[5]++;
		GameCanvas.vibrate(700);
	}

	/** Whether the cell under the cursor holds a resting sprite. */
	public final boolean isCursorOnPart() {
		final Actor la = slotGrid[cursorColumn][cursorRow];
		if (null != la && 0 == la.actionFlags)
			return true;
		else
			return false;
	}

	public final void releaseSprite(Actor la, int t) {
		final int column = la.cell[0], row = la.cell[1];
		if (column >= 0 && row >= 0)
			slotGrid[column][row] = null;
		count--;
		if (0 == count)
			postEvent(t, -1, 28, 0, 0);
	}

	public final Object readWaveSchedule(DataInputStream k) throws IOException {
		final int n = k.readInt(), m = k.readShort();
		final int[][] table = new int[m][];
		for (int i = 0; i < table.length; i++) {
			table[i] = new int[5];
			for (int j = 0; j < 5; j++)
				table[i][j] = k.readInt();
		}
		return new Object[] { new Integer(n), table };
	}

	public final void applyWaveSchedule(Object o) {
		waveDuration = (Integer) ((Object[]) o)[0];
		spawnSchedule = (int[][]) ((Object[]) o)[1];
		// waveTimeLeft counts down from the duration read with the schedule.
		waveTimeLeft = waveDuration;
		bossParts = new Actor[spawnSchedule.length];
		for (int i = 0; i < bossParts.length; i++) {
			final int dx = spawnSchedule[i][1] - refX;
			final int dy = spawnSchedule[i][2] - refY;
			bossParts[i] = spawnActor(12, false, 0, player.position[0] + offsetXFor(dx, dy),
					player.position[1] + offsetYFor(dx, dy), 0);
			final int moveDx = spawnSchedule[i][3] - spawnSchedule[i][1];
			final int moveDy = spawnSchedule[i][4] - spawnSchedule[i][2];
			bossParts[i].actionFlags = 2;
			bossParts[i].walkTo(bossParts[i].position[0] + offsetXFor(moveDx, moveDy),
					bossParts[i].position[1] + offsetYFor(moveDx, moveDy));
			bossParts[i].tag = spawnSchedule[i][0];
		}
	}

	public final void loadBlockTables() {
		slowFloaters = createFloaters(2, 1075);
		fastFloaters = createFloaters(2, 1076);
	}

	public final void releaseWaveSprites() {
		for (int i = 0; i < bossParts.length; i++)
			removeActor(bossParts[i]);
		bossParts = null;
		spawnSchedule = null;
	}

	public final void clearBlockTables() {
		slowFloaters = null;
		fastFloaters = null;
	}

	public final void animateBlocks(int t) {
		moveFloaters(t, slowFloaters, GameCanvas.fixedMul(0x50000, 0x13333), 1075);
		moveFloaters(t, fastFloaters, GameCanvas.fixedMul(0x50000, 0x18000), 1076);
	}

	public final void updateRace(int t) {
		if (waveTimeLeft > 0) {
			waveTimeLeft = Math.max(0, waveTimeLeft - t);
			for (int i = 0; i < bossParts.length; i++) {
				if (0 == bossParts[i].actionFlags)
					bossParts[i].tag = Math.max(0, bossParts[i].tag - t);
				if (0 == bossParts[i].tag) {
					GameCanvas.copyVector(scratch, bossParts[i].position);
					scratch[1] -= 655360;
					bossParts[i].shootAt(scratch, 0);
					bossParts[i].tag = spawnSchedule[i][0];
				}
			}
			if (0 == waveTimeLeft)
				resetWaveSprites();
		} else if (0 == player.actionFlags) {
			// finished once every part has come to rest
			int i;
			for (i = 0; i < bossParts.length && 0 == bossParts[i].actionFlags; i++)
				;
			if (bossParts.length == i)
				finishAction();
		}
		if (waveTimeLeft > 0 || !checkClearance(player))
			steerPlayer(0x2c000);
	}

	public final void paintDrawables(Painter g, byte l) {
		if (1 != l)
			return;
		applyViewport(g);
		paintFloaters(g, slowFloaters, 1075);
		paintFloaters(g, fastFloaters, 1076);
		restoreViewport(g);
	}

	public final void paintRace(Painter g) {
		paintHud(g);
	}

	/** Sends every wave sprite back to its start position. */
	public final void resetWaveSprites() {
		for (int i = 0; i < bossParts.length; i++) {
			final int dx = spawnSchedule[i][1] - spawnSchedule[i][3];
			final int dy = spawnSchedule[i][2] - spawnSchedule[i][4];
			bossParts[i].actionFlags = 2;
			bossParts[i].walkTo(bossParts[i].position[0] + offsetXFor(dx, dy),
					bossParts[i].position[1] + offsetYFor(dx, dy));
		}
	}

	public final void readAnimations(DataInputStream k) throws IOException {
		animationData = GameCanvas.readSequences(k);
	}

	/** Draws one sequence symbol on its background, kept inside the clip. */
	public static final void drawGlyph(Painter g, int x, int y, int glyph, int row) {
		final int halfWidth = GameCanvas.spriteWidth(glyphs[row][glyph]) / 2;
		if (x + halfWidth > g.getClipX() + g.getClipWidth())
			x = g.getClipX() + g.getClipWidth() - halfWidth;
		if (x - halfWidth < g.getClipX())
			x = g.getClipX() + halfWidth;
		GameCanvas.drawFrame(g, glyphBackgrounds[row], x, y);
		GameCanvas.drawFrame(g, glyphs[row][glyph], x, y);
	}

	public static final boolean isBlinkOn() {
		return GameCanvas.currentTime / 200L % 2L != 0L;
	}

	/**
	 * Creates an input sequence state with a random sequence.
	 * q[0] time limit, q[1] sequence set, q[2] sequence, q[3] fixed sequence (-1 random),
	 * q[4] phase, q[5] time left, q[6] input position, q[7] timer mode.
	 */
	public static final int[] newAnimState(int time, int index, int width) {
		int[] q = new int[8];
		q[0] = time;
		q[1] = index;
		q[4] = 1;
		q[3] = -1;
		q[5] = time;
		q[7] = width;
		return q;
	}

	/** Creates an input sequence state with the given sequence. */
	public static final int[] newAnimStateFull(int time, int index, int tid, int width) {
		int[] q = new int[8];
		q[0] = time;
		q[1] = index;
		q[4] = 1;
		q[3] = tid;
		q[5] = time;
		q[7] = width;
		return q;
	}

	/**
	 * Advances an input sequence.
	 * 
	 * @return 0 while running, 1 when completed, 2 when the time ran out.
	 */
	public static final int stepAnimState(int dt, int[] q) {
		final int l = q[4];
		if (1 != l)
			q[5] = Math.max(q[5] - dt, 0);
		switch (l) {
			case 1:
				q[4]++;
				if (q[3] < 0)
					q[2] = GameCanvas.random(animationData[q[1]].length);
				else
					q[2] = q[3];
				break;
			case 2:
				q[4]++;
				if (1 != q[7])
					q[5] = q[0];
				break;
			case 3:
				if (0 == q[5]) {
					q[4] = 6;
					q[5] = q[0];
				} else {
					final short[] s = animationData[q[1]][q[2]];
					final int pos = q[6];
					if (GameScreen.current.isActionPressed(GameScreen.keyActions[s[pos]])) {
						q[6]++;
						if (q[6] >= s.length)
							q[4] = 5;
						else
							q[4] = 2;
					}
				}
				break;
			case 5:
				return 1;
			case 6:
				return 2;
		}
		return 0;
	}

	public static final int animStateOutcome(int[] q) {
		switch (q[4]) {
			case 5:
				return 1;
			case 6:
				return 2;
		}
		return 0;
	}

	public static final void drawAnimation(Painter g, int[] q, int x, int y, int anchor) {
		if (0 == q[4] || 1 == q[4])
			return;
		final short[] s = animationData[q[1]][q[2]];
		final int i = q[6];
		final boolean cb = !GameScreen.current.busy && isBlinkOn();
		if (0 != (1 & anchor))
			x -= 32 * s.length / 2;
		for (int j = 0; j < s.length; j++) {
			int font = 2;
			if (j == i) {
				if (3 == q[4] && cb)
					font = 1;
				else
					font = 0;
			} else if (j > i)
				font = 0;
			drawGlyph(g, x + j * 32, y, s[j], font);
		}
	}

	public final void openMenu(String message, String param) {
		openMenuWith(message, param, 1);
	}

	public final void openMenuWith(String message, String param, int mode) {
		if (menuDepth++ == 0) {
			menuLayout = mode;
			if (menuLayout != 0)
				GameCanvas.setAutoPaint(false);
			ammoReserve = 0;
			flashAlpha = 217 / GameCanvas.getLineHeight(1);
			if (param != null)
				menuEntries = GameCanvas.wrapText(param, 1, 199);
			else
				menuEntries = null;
			menuProgress = 0;
			initSoftKeys(-1, -1);
		}
		if (menuLayout == 1)
			super.paintMode = 1;
		advanceMenuTimer(0);
	}

	public final void finishMenu(boolean abort) {
		advanceMenuTimer(1000);
		if (abort)
			clearKeyState();
		else
			leaveMenu();
	}

	public final void advanceMenuTimer(int t) {
		if (menuDepth > 0 && t >= menuProgress) {
			menuProgress = t;
			repaintScreen();
		}
	}

	public final void updateMenu() {
		super.inputTimer = 0L;
		// set while the last page of the list is shown
		boolean disabled = true;
		if (null != menuEntries) {
			disabled = ammoReserve + flashAlpha < menuEntries.size() ? false : true;
			if (isActionPressed(1))
				ammoReserve = ammoReserve - flashAlpha >= 0 ? ammoReserve - flashAlpha : 0;
			else if (isActionPressed(6) || isActionPressed(8) || isKeyPressed(-7))
				ammoReserve = disabled ? ammoReserve : ammoReserve + flashAlpha;
		}
		if (menuProgress >= 1000) {
			setSoftKeys(disabled ? 3 : 6, disabled ? -1 : 4);
			if (isKeyPressed(-8)) {
				clearKeyState();
				leaveMenu();
				setPendingState(STATE_MENU, null);
				return;
			}
			if (disabled && (isActionPressed(8) || isKeyPressed(-7))
					|| super.softKeyLabels[1] == 4 && isKeyPressed(-6)) {
				super.confirmSelection();
				leaveMenu();
				resetAndCollect();
			}
		}
	}

	public final void leaveMenu() {
		if (--menuDepth == 0) {
			menuEntries = null;
			if (menuLayout == 1)
				super.paintMode = 1;
			setSoftKeys(-1, -1);
		}
	}

	public final void paintMenu(Painter g) {
		switch (menuLayout) {
			case 0:
				paintTitle(g);
				break;
			case 1:
				paintList(g);
				break;
		}
	}

	/** Loading screen with a progress bar. */
	private void paintTitle(Painter g) {
		g.setColor(0x000000);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		GameCanvas.drawText(g, readString(2), 0, g.getClipWidth() / 2, g.getClipHeight() / 2, 3, 0xffffff);
		g.setColor(0xffffff);
		final int x = (GameCanvas.screenWidth - 84) / 2;
		final int y = GameCanvas.screenHeight - 20;
		g.drawRect(x - 2, y - 2, 87, 7);
		g.fillRect(x, y, 84 * menuProgress / 1000, 4);
	}

	/** Scrollable text list with a title. */
	private void paintList(Painter g) {
		paintStarLayer(g, 0, 0, 240, 320);
		GameCanvas.drawFrame(g, 1064, 120, 162);
		GameCanvas.drawLines(g, GameCanvas.wrapText(stageTitles[selectedStage], 2, 240), 2, 120, 6, 3, 0xa0e6ff);
		if (null != menuEntries && !menuEntries.isEmpty()) {
			final int lineH = GameCanvas.getLineHeight(1);
			for (int row = ammoReserve; row < Math.min(menuEntries.size(), ammoReserve + flashAlpha); row++)
				GameCanvas.drawText(g, (String) menuEntries.elementAt(row), 1, 15,
						57 + (row - ammoReserve) * lineH, 20, 0xa0e6ff);
			// line count rounded up to whole pages
			final int pages = ((menuEntries.size() - 1) / flashAlpha + 1) * flashAlpha;
			if (1000 == menuProgress)
				drawSelectionBox(g, 224, 63, 267, 63 + ammoReserve * 204 / pages,
						63 + (ammoReserve + flashAlpha) * 204 / pages, 10, true, ammoReserve > 0,
						ammoReserve + flashAlpha <= menuEntries.size() - 1);
		}
		if (1000 != menuProgress) {
			GameCanvas.drawText(g, readString(84), 2, 120, 302, 17, 0xa0e6ff);
			g.setColor(0xa0e6ff);
			g.fillRect(6, 298, 228 * menuProgress / 1000, 4);
		}
	}

	public final void showDefaultMenu() {
		toggleMenu(pauseMenu);
	}

	public final boolean canOpenMenu() {
		if (0 != (currentState & 0x10)) return false;
		if (menuDepth > 0) return false;
		return true;
	}

	public final void toggleMenu(int[] codes) {
		if (!canOpenMenu()) return;
		menuEntries = null;
		pendingMenu = codes;
		busy = !busy;
		GameCanvas.setPaused(busy);
		if (busy) {
			initSoftKeys(-1, -1);
			openRootMenu(pendingMenu);
		} else {
			exitMenu();
			resumeGame();
		}
	}

	public final void updatePending() {
		if (showingHelp) {
			if (isBackKeyPressed()) {
				clearMessage();
				showingHelp = false;
			}
			scrollMessage();
		}
	}

	public final void paintSubmenu(Painter g) {
		if (!busy)
			return;
		if (showingHelp) {
			paintMessage(g);
		} else {
			GameCanvas.drawFrame(g, 1060, 121, 0x9a);
			if (null == menuEntries) {
				final Vector lines = GameCanvas.wrapText(readString(57), 2, 232);
				for (int i = 0; i < lines.size(); i++)
					GameCanvas.drawText(g, (String) lines.elementAt(i), 2, 119,
							22 + (i - lines.size() + 1) * GameCanvas.getLineHeight(2), 0x21, 0xa3e6ff);
			} else if (null != dialogQueue)
				GameCanvas.drawLines(g, dialogQueue, 2, 119, 22, 0x21, 0xa3e6ff);
			if (menuEntries != null)
				GameCanvas.drawLines(g, menuEntries, 0, 120, 135, 3, 0xa3e6ff);
			int offset = 0;
			if (menuEntries != null)
				offset = menuEntries.size() * GameCanvas.getLineHeight(0);
			paintMenuItems(g, 20, 25 + offset, 200, 265 - offset);
		}
	}

	/**
	 * Builds the score summary list or, when no results are shown, opens the main menu.
	 */
	public final void buildScoreSummary() {
        super.screenMode = 2;
        
        // A zero in stateArgs[0] means no results to show, so the main menu opens instead.
        showingResults = 0 != stateArgs[0];
        messageMode = 0;
        
        if (!showingResults) {
            setSoftKeys(3, -1);
            openRootMenu(gameOverMenu);
            return;
        }
        
        setSoftKeys(15, -1);
        labels3.removeAllElements();
        inventory.removeAllElements();

        final int SURVIVAL_POINTS = 2000;
        
        int p3 = SURVIVAL_POINTS;
        
        labels3.addElement(readString(0x9f));
        inventory.addElement("" + SURVIVAL_POINTS);
        
        int bm = stageTable[selectedStage][6];
        
        for (int i = 0; i < bonusTypes.length; i++) {
            if (0 != (bm &bonusTypes[i][0])) {
                int p2 = 0;
                switch(bonusTypes[i][0]) {
                case 1:
                    inventory.addElement(formatTime(counters[0], false, true, true, false));
                    // Adds 5 points per 1000 units left under the limit in stageTable[selectedStage][7]. For example,
                    // 60000 left gives 300. Running over the limit makes the bonus negative.
                    p2 = (stageTable[selectedStage][7] - counters[0]) * 5 / 1000;
                    break;
                case 2:
                    inventory.addElement("" + counters[4]);
                    p2 = counters[4] * -2;
                    break;
                case 4:
                    inventory.addElement(readString(75 + difficulty));
                    break;
                case 8:
                    inventory.addElement("" + counters[5] + "/" + counters[6]);
                    p2 = counters[5] * 20;
                    break;
                case 16:
                    inventory.addElement("" + counters[7] + "/" + 5);
                    p2 = counters[7] * 200;
                    break;
                case 32:
                    inventory.addElement("" + counters[4]);
                    p2 = counters[4] * -10;
                    break;
                case 64:
                    inventory.addElement("" + counters[1]);
                    p2 = counters[1] * -100;
                    if (0 == counters[1]) {
                    }
                    break;
                case 128:
                    inventory.addElement("" + counters[2]);
                    p2 = counters[2] * -50;
                    break;
                case 256:
                    inventory.addElement("" + counters[3]);
                    p2 = counters[3] * - 50;
                    break;
                default:
                    break;
                }
                
                labels3.addElement(readString(bonusTypes[i][1]));
                // The difficulty bonus multiplies, all others add.
                p3 = (4 == bonusTypes[i][0]) ? (p3 * difficultyTable[difficulty][4]) : (p3 + p2);
            }
        }
        
        p3 = Math.max(0, p3);
        
        final int FIRST_SCORE = 0;
        final int p2 = (0 == getStateSlot() && selectedStage > 0) ? stageResults[selectedStage - 1][1] : FIRST_SCORE;
        resultScores = getLastScore();
        resultScores[0] = p3;
        resultScores[1] = p2 + p3;
        if (0 == getStateSlot()) {
            setStageResult(resultScores);
        }
        
        counters[15] = -1;
    }

	/**
	 * Leaves the score summary state.
	 */
	public final void exitGame() {
		if (!showingResults) {
			exitMenu();
		}
        messageMode = 0;
        clearKeyState();
        GameCanvas.setActive(false);
	}

    /**
	 * Called each frame to manage the actions done by the user.
	 */
    public final void handleInput() {
        // messageMode selects a message overlay: 0 means none, 1 reloads the item on confirm, and 2
        // goes to the menu state.
        if (messageMode > 0) {
            if (isKeyPressed(-6) || isKeyPressed(-8)) {
                messageMode = 0;
                clearMessage();
            } else if (isKeyPressed(-7) || isActionPressed(8)) {
                switch (messageMode) {
                case 1:
                    // With no stage chosen from the list, savedStage steps back one before the stage restarts.
                    if (currentMenuIndex == FIRST_MENU_INDEX) {
                        savedStage--;
                    }
                    startStage(false);
                    break;
                    
                case 2:
                    setPendingState(STATE_MENU, null);
                    break;
                default:
                    break;
                }
            }
        } else if (showingResults) {
            if (isKeyPressed(-7)  || isActionPressed(8)) {
                updateSelection();
                clearKeyState();
            } else if (isKeyPressed(-8)) {
                clearKeyState();
                // In slot 0, savedStage equal to stageTable.length means every entry has been played, so a message
                // is shown instead of returning to selection.
                if (0 == getStateSlot() && savedStage == stageTable.length) {
                    showScreen(46, 51, true);
                    messageMode = 2;
                } else {
                    setPendingState(STATE_MENU, null);
                }
            }
        } else if (isKeyPressed(-8)) {
            showScreen(46, (counters[8] > 0) ? 51 : 52, true);
            messageMode = 2;
            clearKeyState();
        }
    }

	/**
	 * Paint the current state.
	 * 
	 * @param g2
	 *            the painter where the drawings are done.
	 */
	public final void paint(Painter g2) {
        if (messageMode > 0) {
            paintMessage(g2);
        } else {
            paintStarLayer(g2, 0, 0, 240, 320);
            GameCanvas.drawFrame(g2, 1061, 120, 160);
            if (!showingResults) {
                paintMenuList(g2);
            } else {
                paintResults(g2);
            }
        }
    }
	
	public final void paintMenuList(Painter g2) {
        if (null != dialogQueue) {
            if (null != menuEntries) {
                GameCanvas.drawLines(g2, dialogQueue, 2, 120, 10, 3, 10544895);
            } else {
                GameCanvas.drawLines(g2, dialogQueue, 2, 120, 99, 3, 10741503);
            }
        }
        if (menuEntries != null) {
            GameCanvas.drawLines(g2, menuEntries, 0, 120, 135, 3, 10741503);
        }
        int y = 0;
        if (menuEntries != null) {
            y = menuEntries.size() * GameCanvas.getLineHeight(0);
        }

        paintMenuItems(g2, 10, 25 + y, 219, 275 - y);
    }
	
	public final void paintResults(Painter g2) {
        GameCanvas.drawText(g2, readString(0x9c), 2, 120, 10, 3, 10544895);
        for (int i = 0; i < labels3.size(); i++) {
            GameCanvas.drawText(g2, (String)labels3.elementAt(i), 2, 13, 40 + i * 17, 6, 10544895);
            GameCanvas.drawText(g2, (String)inventory.elementAt(i), 2, 227, 40 + i * 17, 10, 10544895);
        }
        g2.setColor(10544895);
        g2.drawLine(13, 142, 227, 142);
        GameCanvas.drawText(g2, readString(0x9d), 1, 14, 152, 6, 10544895);
        GameCanvas.drawText(g2, "" + resultScores[0], 1, 222, 152, 10, 10544895);
        if (0 == getStateSlot()) {
            GameCanvas.drawText(g2, readString(0x9e), 1, 14, 170, 6, 10544895);
            GameCanvas.drawText(g2, "" + resultScores[1], 1, 222, 170, 10, 10544895);
        }
    }

	public final boolean hasExtraAction() {
		return false;
    }
	
	public final void initMessage() {
        messageTextId = stateArgs[1];
        if (RELEASE_MSG != messageTextId) {
            setMessage(readString(messageTextId));
        } else {
            String version = GameCanvas.midlet.getAppProperty("MIDlet-Version");
            if (null == version) {
                version = "1.0";
            }
            setMessage(GameCanvas.format(readString(messageTextId), new Object[]{version}));
        }

        // stateArgs layout: [0] title text, [1] message text, then the optional [2] confirm action (-1 if
        // absent), [3] cancel state (default 17) and [4] single-text flag.
        if (stateArgs.length > 2) {
            confirmAction = stateArgs[2];
        } else {
            confirmAction = -1;
        }

        if(stateArgs.length > 3) {
            this.cancelScreen = stateArgs[3];
        } else {
            this.cancelScreen = STATE_MENU;
        }

        titleTextId = stateArgs[0];
        centredText = false;
        if (stateArgs.length > 4) {
            centredText = 0 != stateArgs[4];
        }
        updateSoftKeys();
    }

    /**
     * Shows a message with the given title.
     *
     * @param titleId the title text id
     * @param messageId the message text id
     * @param centred {@code true} to show the message as a single centred text
     */
    public final void showScreen(int titleId, int messageId, boolean centred) {
        titleTextId = titleId;
        if (centred) {
            messageTextId = messageId;
        } else {
            setMessage(readString(messageId));
        }
        confirmAction = -1;
        cancelScreen = STATE_MENU;
        centredText = centred;
        updateSoftKeys();
        clearKeyState();
    }

    public final void updateSoftKeys() {
        int softRight = hasExtraAction() ? 15 : -1;
        int softLeft = hasExtraAction() ? 18 : 10;
        if (-1 == confirmAction && !centredText) {
            // When there is no confirm action and the text is longer than one page, the right soft
            // key becomes the scroll key.
            setSoftKeys((menuEntries.size() > flashAlpha) ? 6 : softRight, softLeft);
        } else {
            setSoftKeys(8, 9);
        }
    }
    
    public final void setMessage(String text) {
		if (null == text) {
			menuEntries = null;
		} else {
			ammoReserve = 0;
			flashAlpha = 176 / GameCanvas.getLineHeight(0);
			menuEntries = GameCanvas.wrapText(text, 0, 205);
		}
	}

	public final void clearMessage() {
		menuEntries = null;
		centredText = false;
		clearKeyState();
	}

    // ACTIONS
    public final void handleCommand(int action) {
        switch (action) {
        case 18:
            setPendingState(23, new int[]{1});
            return;
        case ACTION_NEW_GAME:
            enterState(STATE_MENU, difficultyMenu);
            return;
        case 34:
            highScores = new int[0][0];
            entryNames = new String[0];
            saveGame();
            setPendingState(21, null);
            return;
        case ACTION_RESET_DATA:
            unlockedStages = 0;
            resetSelection();
            replaceMenu(optionsMenu);
            break;
        case ACTION_MAIN_MENU:
            GameCanvas.resetSession();
            setPendingState(cancelScreen, null);
            return;
        default:
            break;
        }
    }

	public final void handleCommandRelease(int action) {
        switch(action) {
        case ACTION_NEW_GAME:
            replaceMenu(playMenu);
            break;
        case ACTION_RESET_DATA:
            replaceMenu(optionsMenu);
            break;
        default:
            if (hasExtraAction()) {
                GameCanvas.leaveScreen();
            } else {
                setPendingState(cancelScreen, null);
            }
            break;
        }
    }

	public final void handleKeys() {
		// check "Back" buttons
        if (isBackKeyPressed()) {
            // With no confirm action, confirmAction is -1 and falls to the default case, which leaves
            // for cancelScreen.
            handleCommandRelease(confirmAction);
        }

        if (-1 != confirmAction) {
            // check confirm button
            if (isActionPressed(8) || isKeyPressed(-7)) {

                handleCommand(confirmAction);
            }
            return;
        }
        
        if (hasExtraAction() && 15 == super.softKeyLabels[0]) {
            if (isActionPressed(8) || isKeyPressed(-7)) {
                setPendingState(cancelScreen, null);
            }
        }
        
        scrollMessage();
    }

    public final boolean isBackKeyPressed() {
        return isKeyPressed(-6) || isKeyPressed(-8);
    }

	public final void scrollMessage() {
		if (null == menuEntries) {
			return;
		}
		if (isActionPressed(1)) {
			ammoReserve = Math.max(0, flashAlpha * ((ammoReserve / flashAlpha) - 1));
            if (ammoReserve + flashAlpha < menuEntries.size()) {
                setSoftKey(0, 6);
            }
        } else if (isActionPressed(6) || isActionPressed(8) || isKeyPressed(-7)) {
            int i = 0;
            if (ammoReserve + flashAlpha < menuEntries.size()) {
                i = ammoReserve + flashAlpha;
            } else {
                i = ammoReserve;
            }

            int softRight = hasExtraAction() ? 15 : -1;
            // Once the shown page reaches the end, the scroll key is removed from the right soft
            // key.
            if (i + flashAlpha >= menuEntries.size()) {
                setSoftKey(0, softRight);
            }
            if (i != ammoReserve) {
                ammoReserve = i;
            }
        }
    }

	/**
	 * Paints the message.
	 */
    public final void paintMessage(Painter g2) {
        paintStarLayer(g2, 0, 0, 240, 320);
        GameCanvas.drawFrame(g2, 1061, 120, 160);

        GameCanvas.drawLines(g2, GameCanvas.wrapText(readString(titleTextId), 2, 240), 2, 120, 2,
          17, 10544895);

        if (centredText) {
        	GameCanvas.drawLines(g2, GameCanvas.wrapText(readString(messageTextId), 2, 217), 2, 120, 120,
               3, 16777215);
            return;
        }

        if (null == menuEntries) {
            return;
        }

        int lineH = GameCanvas.getLineHeight(0);
        int min = Math.min(menuEntries.size(), ammoReserve + flashAlpha);
        int startY = 122 - (min * lineH) / 2;
        for (int i = ammoReserve; i < min; i++) {
            if (-1 != confirmAction) {
                GameCanvas.drawText(g2, (String)menuEntries.elementAt(i), 0, 114, startY + (i - ammoReserve) * lineH,
                  17, 10544895);
            } else {
                GameCanvas.drawText(g2, (String)menuEntries.elementAt(i), 0, 12, 34 + (i - ammoReserve) * lineH,
                  20, 10544895);

            }
        }

        int pageCount = ((menuEntries.size() - 1)/flashAlpha + 1) * flashAlpha;
        int top = 35 + ammoReserve * 157/pageCount;
        int bottom = 35 + (ammoReserve + flashAlpha) * 157/pageCount;

        if (flashAlpha < menuEntries.size()) {
        	drawSelectionBox(g2, 224, 35, 192, top, bottom, 10,
              true, ammoReserve > 0, ammoReserve + flashAlpha <= menuEntries.size() - 1);
        }

    }

	public final void startNameEntry() {
        lastChar = '\0';
		nameBuffer = new StringBuffer();
		nameText = nameBuffer.toString();
        maxNameLength = 6;

		setSoftKeys(3, 7);
	}

	public final void endNameEntry() {
        nameBuffer = null;
        clearKeyState();
    }

	public final void updateNameEntry() {
		if (isKeyPressed(-7) || (isActionPressed(8) && !isKeyPressed(53))) {
            commitPendingChar();
            // forward to next screen
            if (nameText.length() > 0) {
                setPendingState(stateArgs[1], null);
            }
		} else if (isKeyPressed(-6) || isKeyPressed(-8)) {
            // Remove pending characters
            if ('\0' != lastChar) {
                lastChar = '\0';
            } else if (nameBuffer.length() > 0) {
				nameBuffer.deleteCharAt(nameBuffer.length() - 1);
				nameText = nameBuffer.toString();
			}
		}
		
        // A pending character is committed after one second without input.
        if((int)(GameCanvas.currentTime() - lastKeyTime) >= 1000) {
            commitPendingChar();
        }
	}

    /**
     * @return {@code true} if a pending character was appended to the name
     */
    public final boolean commitPendingChar() {
        // Commit pending character
        if (nameBuffer.length() < maxNameLength && '\0' != lastChar) {
            nameBuffer.append(lastChar);
            nameText = nameBuffer.toString();
            lastChar = '\0';
            return true;
        }
        return false;
    }

	public final void handleDigitKey(int keyCode) {
		switch (keyCode) {
		case 42:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57: {
            String text = 42 == keyCode
                          ? readString(74)
                          : readString(64 + keyCode - 48);
			// Pressing the same key again cycles through its characters.
			if (keyCode == this.lastKeyCode && '\0' != lastChar
					&& 1 < text.length()) {
				int i = text.indexOf(lastChar);
				lastChar = text.charAt((-1 == i) ? 0 : ((i + 1) % text
						.length()));
			} else {
				commitPendingChar();
				if (nameBuffer.length() < maxNameLength) {
					lastChar = text.charAt(0);
				}
			}
			this.lastKeyCode = keyCode;
			lastKeyTime = GameCanvas.currentTime();
			break;
		}
		default:
			break;
		}
	}

    public final void paintNameEntry(Painter g2) {
        g2.setColor(0);
        g2.fillRect(0, 0, 240, 320);

        GameCanvas.drawLines(g2, GameCanvas.wrapText(readString(stateArgs[0]), 1, 226), 1, 120, 88,
          33, 10544895);

        g2.setColor(0);
        g2.fillRect(40, 95, 158, 23);
        g2.setColor(16777215);
        g2.drawRect(40, 95, 158, 23);

        GameCanvas.drawText(g2, nameText, 1, 49, 106, 6, 10544895);
        if ('\0' != lastChar) {
            GameCanvas.drawText(g2, String.valueOf(lastChar), 1, 49 + GameCanvas.textWidth(1,
            	nameText), 106, 6, 10511615);
        }
    }

	public final void confirmName() {
		cursorIndex = 0;
		if (null != nameText) {
			addHighScore(nameText, getLastScore());
			nameText = null;
		}
        // The right soft key appears only when there are scores to show.
        setSoftKeys(((highScores.length > 0) ? 13 : -1),
          hasScores ? 17 : 10);
	}

	public final void resetNameFocus() {
        cursorIndex = 0;
        scrollTop = 0;
        clearKeyState();
	}

	public final void handleScoresKey() {
		if (isKeyPressed(-6) || isKeyPressed(-8)) {
			hasScores = false;
			setPendingState(STATE_MENU, null);
		} else if (isKeyPressed(-7) && entryNames.length > 0) {
			setPendingState(19, new int[] {46, 53, 34, 21, 1});
		}
	}

    public final void paintScores(Painter g2) {
        paintStarLayer(g2, 0, 0, 240, 320);
        GameCanvas.drawFrame(g2, 1061, 120, 160);
        GameCanvas.drawLines(g2, GameCanvas.wrapText(readString(TEXT_HIGHEST_SCORES), 2, 240), 2, 119,
          2, 17, 10544895);

        if (0 == highScores.length) {
            GameCanvas.drawLines(g2, GameCanvas.wrapText(readString(TEXT_EMPTY_DATABASE), 2, 233), 2, 119, 164,
              3, 10544895);
        } else {
            // Table columns: position, name and score
            Vector pos = new Vector();
            Vector nList = new Vector();
            Vector sList = new Vector();
            for (int i = 0; i < 5; i++) {
                pos.addElement(Integer.toString(i + 1) + ".");
                nList.addElement((i < entryNames.length) ? entryNames[i] : "");
                sList.addElement((i < highScores.length) ? Integer.toString(
                  highScores[i][1]) : "");
            }

            GameCanvas.drawLines(g2, pos, 1, 14, 38, 20, 10544895);
            GameCanvas.drawLines(g2, nList, 1, 29, 38, 20, 10544895);
            GameCanvas.drawLines(g2, sList, 1, 226, 38, 24, 10544895);
        }
    }

	public final void startRanking() {
        currentMenuIndex = FIRST_MENU_INDEX;
		setSoftKeys(3, 10);
        cursorIndex = 0;
        scrollTop = 0;
        dialogQueue = GameCanvas.wrapText(readString(TEXT_STAGE_LIST), 2, 228);
	}

	public final void resetRanking() {
        cursorIndex = 0;
        scrollTop = 0;
        clearKeyState();
	}

	public final void handleRankingKeys() {
        if (isKeyPressed(-6) || isKeyPressed(-8)) {
			replaceMenu(playMenu);
			return;
		}
        if (isActionPressed(1)) {
            cursorIndex--;
        } else if(isActionPressed(6)) {
            cursorIndex++;
        } else if ((isActionPressed(8) || isKeyPressed(-7)) && cursorIndex >= 0 && cursorIndex < unlockedStages) {
            clearKeyState();
            currentMenuIndex = (byte) cursorIndex;
            setPendingState(STATE_MENU, difficultyMenu);
        }
        if(cursorIndex < 0) {
            cursorIndex = 0;
        } else if(cursorIndex > unlockedStages - 1) {
            cursorIndex = unlockedStages - 1;
        }
	}

    public final void paintRanking(Painter g2) {
        paintStarLayer(g2, 0, 0, 240, 320);
        paintOutroScreen(g2);

        // Paint text
        GameCanvas.drawLines(g2, dialogQueue, 2, 120, 0, 17, 9357270);
        
        // Paint menu, at most ten rows at a time
        byte totalItems = this.unlockedStages;

        scrollTop = Math.max(Math.min(cursorIndex, scrollTop), cursorIndex - 10 + 1);
        
        for (int i = scrollTop; i < scrollTop + Math.min(10, totalItems); i++) {
            drawMenuItem(g2, stageTitles[i], 2, 115 + ((10 < totalItems) ? 0 : 5),
              45 + (i - scrollTop) * 24, i == cursorIndex);
        }

        // Paint scrollbar
        int count = totalItems + 1;
        if (10 < totalItems) {
          drawSelectionBox(g2, 226, 36, 280,
              36 + scrollTop * 244 / count,
              36 + (scrollTop + 10 + 1) * 244 / count, 10, true, scrollTop > 0,
              scrollTop + 10 <= totalItems - 1);
        }
    }

    public final void loadShotTypes(DataInputStream in) throws IOException {
        hitRegions = new int[19][];
        for (int i = 0; i < hitRegions.length; i++) {
            hitRegions[i] = new int[18];
		}
        shotTypes = new int[in.readShort()][9];
        for (int i = 0; i < shotTypes.length; i++) {
            for (int j = 0; j < 9; j++) {
                if (j != 4) {
                    shotTypes[i][j] = in.readInt();
                } else {
                    shotTypes[i][j] = in.readShort();
    			}
    		}
		}
	}

    public final void clearSpriteSlots() {
		// Mark all slots as unused.
        for (int i = 0; i < hitRegions.length; i++) {
            // hitRegions exists only after loadShotTypes, which must run first.
            hitRegions[i][12] = -1;
		}
	}

	public final void resetSpriteSlots() {
		// Mark all slots as unused.
		clearSpriteSlots();
	}

	public final void reinitSpriteSlots() {
		// Mark all slots as unused.
		clearSpriteSlots();
	}

	public final void addSprite(int type, int[] auxPoint, int entityForward,
			int value, int value2, int state, int frameCount,
			int spoints, int effect, int screen, int priority) {
        // Find a free slot; slot[12] holds the type, -1 when unused
        int i = 0;
        int[] slot = null;
		for (; i < hitRegions.length; i++) {
			slot = hitRegions[i];
            if(-1 == slot[12]) {
                break;
			}
		}

		if (i == hitRegions.length) {
			return;
		}

        GameCanvas.copyVector(slot, auxPoint);
        int speed = shotTypes[type][1];
		GameCanvas.computeVelocity(entityForward, speed);
		slot[3] = GameCanvas.velocityX;
		slot[4] = GameCanvas.velocityY;
        slot[15] = slot[2];
        if (0 != value) {
            slot[5] = GameCanvas.fixedMul(value2, GameCanvas.fixedMul(value,
              speed));
            slot[15] += value2;
        }
        slot[13] = 0;
		slot[10] = state;
		slot[11] = frameCount;
        slot[12] = type;
		slot[14] = priority;
		slot[16] = screen;

		// Update sprite position
		int msec = 1000 * spoints / speed;
		if (stepEntity(slot, msec)) {
			// Destroy the newly created sprite
            slot[12] = -1;
        } else {
            slot[6] = entityScreenX(slot);
            slot[7] = entityScreenY(slot);
        }

        if (effect >= 0) {
            spawnEffect(effect, slot, slot);
        }
	}

	public final void updateSprites(int deltaTime) {
        for (int i = 0; i < hitRegions.length; i++) {
			// Ignore sprites that don't exist
            int[] sprite = hitRegions[i];
            if(-1 != sprite[12]) {
                // Update the sprite
                if (stepEntity(sprite, deltaTime)) {
                    // Destroy the finished sprite
                    sprite[12] = -1;
                    continue;
                }
            }
        }

	}

	public final void paintSprites(Painter g2, int paintLayer) {
        // No slots exist before loadShotTypes.
        if(null == hitRegions) {
            return;
        }
        
        for (int i = 0; i < hitRegions.length; i++) {
			// Ignore sprites that don't exist
            int[] sprite = hitRegions[i];
            if (-1 != sprite[12]
					&& paintLayer == sprite[16]) {
				// Paint the sprite currently at the given layer.
                drawDirection(sprite, g2);
			}
		}
	}

    /**
     * Moves a projectile by dt milliseconds; returns true when it hit something or ran out of life.
     */
    public final boolean stepEntity(int[] shot, int dt) {
        // Shot layout as used here: 0-2 position, 3-5 velocity per 1000 ms, 6-7 previous screen
        // point, 8-9 screen point, 10 owner id, 11 target id or -1, 12 type index into shotTypes, 13
        // age in ms, 14 flags, 15 z limit, 17 on-screen flag.
        int[] shotType = this.shotTypes[shot[12]];
        nextShotPos[0] = shot[0] + dt * shot[3] / 1000;
        nextShotPos[1] = shot[1] + dt * shot[4] / 1000;
        nextShotPos[2] = shot[2] + dt * shot[5] / 1000;
        int limitZ = shot[15];
        if (shot[5] > 0 && nextShotPos[2] > limitZ) {
            nextShotPos[2] = limitZ;
        }
        if (shot[5] < 0 && nextShotPos[2] < limitZ) {
            nextShotPos[2] = limitZ;
        }
        Object hit = 0 != (2 & shot[14]) ? null
                : findTouched(shot, nextShotPos, edgePoint, null, shot[10], -1, 3, 1, true, true);
        int moved = null == hit ? 1 : 0;
        if (null != hit && hit instanceof Actor && -1 != shot[11] && shot[11] != ((Actor) hit).index) {
            moved = 1;
        }
        if (moved != 0) {
            GameCanvas.copyVector(shot, nextShotPos);
            shot[13] += dt;
        }
        shot[8] = entityScreenX(shot);
        shot[9] = entityScreenY(shot);
        shot[17] = shot[8] >= this.viewX && shot[8] < this.viewX + this.viewWidth && shot[9] >= this.viewY
                && shot[9] < this.viewY + this.viewHeight ? 1 : 0;
        if (moved == 0) {
            int effectId;
            if (shot[17] > 0 && (effectId = hit instanceof Actor ? shotType[2] : shotType[3]) >= 0) {
                spawnEffect(effectId, edgePoint, null);
            }
            if (hit instanceof Actor) {
                Actor target = (Actor) hit;
                int damage = shotType[0];
                if (target.definition.isScaled()) {
                    damage = GameCanvas.fixedMul(damage, setting(2));
                }
                if (current.isPartlyOnScreen(target) && damage > 0) {
                    target.addHealth(-damage, true);
                }
                target.onHit();
                checkTriggerAt(-1, 11, target.index, 0);
            }
            return true;
        }
        if (shot[13] >= shotType[8]) {
            return true;
        }
        return false;
    }

    public final void drawDirection(int[] shot, Painter painter) {
        edgePoint[0] = shot[8];
        edgePoint[1] = shot[9];
        if (0 == shot[17]) {
            return;
        }
        scratch[0] = edgePoint[0] - shot[6];
        scratch[1] = edgePoint[1] - shot[7];
        int lengthSquared = scratch[0] * scratch[0] + scratch[1] * scratch[1];
        int[] shotType;
        int maxLengthSquared = (shotType = this.shotTypes[shot[12]])[5];
        if (lengthSquared > maxLengthSquared) {
            int length = GameCanvas.sqrt(lengthSquared);
            int maxLength = GameCanvas.sqrt(maxLengthSquared);
            scratch[0] = GameCanvas.interpolate(0, scratch[0], 0, length, maxLength);
            scratch[1] = GameCanvas.interpolate(0, scratch[1], 0, length, maxLength);
        }
        painter.setColor(shotType[7]);
        for (int index = 0; index < this.directions.length; index++) {
            painter.drawLine(edgePoint[0] - scratch[0] + this.directions[index][0],
                    edgePoint[1] - scratch[1] + this.directions[index][1],
                    edgePoint[0] + this.directions[index][0],
                    edgePoint[1] + this.directions[index][1]);
        }
        painter.setColor(shotType[6]);
        painter.drawLine(edgePoint[0] - scratch[0], edgePoint[1] - scratch[1], edgePoint[0], edgePoint[1]);
    }

    /**
     * True when every region whose slot 12 is not -1 passes isMovingAway; with no such regions it is
     * true.
     */
    public final boolean checkClearance(Actor actor) {
        for (int index = 0; index < this.hitRegions.length; index++) {
            int[] region = this.hitRegions[index];
            if (-1 != region[12] && !this.isMovingAway(region, actor)) {
                return false;
            }
        }
        return true;
    }

    public final boolean isMovingAway(int[] region, Actor actor) {
        scratch[0] = region[0] + 20 * region[3] / 1000;
        scratch[1] = region[1] + 20 * region[4] / 1000;
        scratch[2] = region[2];
        int before = GameCanvas.distanceSquared(actor.position, region);
        if (GameCanvas.distanceSquared(actor.position, scratch) > before && before > 32768) {
            return true;
        }
        return false;
    }

    public static final void loadEffectTables(DataInputStream stream) throws IOException {
        effectImages = new Slot[32];
        for (int index = 0; index < effectImages.length; index++) {
            effectImages[index] = new Slot();
        }
        effectSprites = new EffectType[stream.readShort()];
        for (int index = 0; index < effectSprites.length; index++) {
            effectSprites[index] = new EffectType();
            effectSprites[index].load(stream);
        }
    }

    public static final void resetSlots() {
        for (int index = 0; index < effectImages.length; index++) {
            effectImages[index].reset();
        }
    }

    public static final void updateSlots(int dt) {
        int length = effectImages.length;
        for (int index = 0; index < length; index++) {
            Slot slot = effectImages[index];
            if (null != slot.effect && !slot.effect.update(slot, dt)) {
                releaseSlot(index);
            }
        }
    }

    public static final void drawSlots(Painter painter, byte layer) {
        if (null == effectImages) {
            return;
        }
        for (int index = 0; index < effectImages.length; index++) {
            Slot slot = effectImages[index];
            if (null != slot.effect) {
                slot.effect.draw(slot, painter, layer);
            }
        }
    }

    public static final int spawnEffect(int effectId, int[] position, Object source) {
        for (int index = 0; index < effectImages.length; index++) {
            Slot slot = effectImages[index];
            if (null == slot.effect) {
                slot.effect = effectSprites[effectId];
                slot.effect.start(slot, position, source);
                return index;
            }
        }
        return -1;
    }

    public static final void releaseSlot(int index) {
        if (index == -1) {
            return;
        }
        effectImages[index].reset();
    }

    public static final Slot getSlot(int index) {
        if (index == -1) {
            return null;
        }
        if (null == effectImages[index].effect) {
            return null;
        }
        return effectImages[index];
    }

    public final void tick(int dt) {
        if (0 == this.menuDepth && !this.busy) {
            this.processQueues(dt);
        }
        if (!this.busy && 0 == this.menuDepth && !this.topAllowsInput() && 0 == (0x10 & currentState)) {
            this.runPendingTriggers();
            this.updateActors(dt);
        }
        if (!this.busy && 0 == this.menuDepth && 0 == (0x10 & currentState)
                && isKeyPressed(-6) && super.softKeyLabels[1] == 12) {
            clearKeyState();
            this.showDefaultMenu();
        }
        if (this.busy) {
            this.updatePending();
        } else if (!this.topAllowsInput() && (this.flags & 0x80000) == 0) {
            this.tickCountdown(dt);
            if (0 == this.menuDepth) {
                this.updateSprites(dt);
                updateSlots(dt);
                this.updateEvents(dt);
                this.updateHud(dt);
            }
        }
        if (!this.busy) {
            this.recomputePosition(false);
            this.updateCamera(dt, true);
            if (Math.abs(this.viewX - this.lastCenterX) > 40 || Math.abs(this.viewY - this.lastCenterY) > 40) {
                this.activeObjects.removeAllElements();
                int centerX = this.viewX + GameCanvas.screenWidth / 2;
                int centerY = this.viewY + GameCanvas.screenHeight / 2;
                int size = this.actors.size();
                for (int index = 0; index < size; index++) {
                    Actor actor = (Actor) this.actors.elementAt(index);
                    if (0 != (actor.definition.flags & 0x20)) {
                        this.activeObjects.addElement(actor);
                    } else {
                        actor.getPosition(scratch, 1);
                        int distanceX = Math.abs(scratch[0] - centerX) - GameCanvas.screenWidth / 2;
                        int distanceY = Math.abs(scratch[1] - centerY) - GameCanvas.screenHeight / 2;
                        if (distanceX <= 60 && distanceY <= 60) {
                            actor.flags &= ~0x40;
                            this.activeObjects.addElement(actor);
                        } else {
                            actor.flags |= 0x40;
                        }
                    }
                }
                this.updateClipBounds(centerX, centerY);
                this.lastCenterX = this.viewX;
                this.lastCenterY = this.viewY;
            }
            if ((this.flags & 1) != 0) {
                this.resetCursor(true);
            }
        }
    }

    public final void commitState(int dt) {
        if (-1 != this.pendingItem) {
            this.runMenuAction(this.pendingItem);
            this.pendingItem = -1;
        }
        if (!this.topAllowsInput() && (this.pendingState != currentState || this.stateArgs != this.pendingArgs)) {
            this.enterState(this.pendingState, this.pendingArgs);
        }
    }

    public final void updateActors(int dt) {
        if ((this.flags & IF_PAUSED) != 0) {
            return;
        }
        Vector activeObjects;
        int size = (activeObjects = this.activeObjects).size();
        for (int index = 0; index < size; index++) {
            ((Actor) activeObjects.elementAt(index)).update(dt);
        }
    }

    /**
     * Moves the cursor to the weighted centre of the actors that carry a camera weight.
     */
    public final void recomputePosition(boolean force) {
        // IF_VIEWTEXT locks the cursor unless forced.
        if (!force && (this.flags & IF_VIEWTEXT) != 0) {
            return;
        }
        int targetX = this.cursorX - this.offsetX;
        int targetY = this.cursorY - this.offsetY;
        int totalWeight = 0;
        scratch[0] = 0;
        scratch[1] = 0;
        int size = this.actors.size();
        for (int index = 0; index < size; index++) {
            Actor actor;
            byte weight;
            if ((weight = (actor = (Actor) this.actors.elementAt(index)).cameraWeight) != 0) {
                totalWeight += weight;
                int x = actor.position[0];
                int y = actor.position[1];
                if (actor.hasAbility(14)) {
                    x += offsetXFor(actor.definition.attachX, actor.definition.attachY);
                    y += offsetYFor(actor.definition.attachX, actor.definition.attachY);
                }
                if (13 == actor.definition.type) {
                    totalWeight = 1;
                    if (null != actor.owner && 0 == actor.attachIndex && actor.owner.hasAbility(14)) {
                        x += offsetXFor(actor.owner.definition.attachX, actor.owner.definition.attachY);
                        y += offsetYFor(actor.owner.definition.attachX, actor.owner.definition.attachY);
                    }
                    scratch[0] = x;
                    scratch[1] = y;
                    break;
                }
                scratch[0] += weight * x;
                scratch[1] += weight * y;
            }
        }
        if (totalWeight != 0) {
            targetX = scratch[0] / totalWeight;
            targetY = scratch[1] / totalWeight;
        }
        int newX = targetX + this.offsetX;
        int newY = targetY + this.offsetY;
        if (force) {
            this.buildNearbyBoxes(newX, newY);
        }
        this.cursorX = newX;
        this.cursorY = newY;
    }

    public final void recenter() {
        this.recomputePosition(true);
        this.updateCamera(0, true);
    }

    /**
     * Places the view on a grid of 8.5 x 9.5 fixed-point cells, aligned to the nearest anchor point.
     */
    public final void updateCamera(int dt, boolean snap) {
        int viewX = projectX(this.cursorX, this.cursorY, 0) - this.viewWidth / 2;
        int viewY = projectY(this.cursorX, this.cursorY, 0) - this.viewHeight / 2;
        if (this.anchorPoints[0] != Integer.MAX_VALUE) {
            int nearestDistance = Integer.MAX_VALUE;
            int nearestIndex = -1;
            for (int index = 0; index < this.anchorPoints.length && this.anchorPoints[index] != Integer.MAX_VALUE;
                    index += 2) {
                int distance;
                if ((distance = GameCanvas.distance(this.cursorX - this.anchorPoints[index],
                        this.cursorY - this.anchorPoints[index + 1])) < nearestDistance) {
                    nearestDistance = distance;
                    nearestIndex = index;
                }
            }
            int anchorX = this.anchorPoints[nearestIndex];
            int anchorY = this.anchorPoints[nearestIndex + 1];
            if (this.cursorX >= anchorX - 278528 && this.cursorX < anchorX + 278528 && this.cursorY >= anchorY - 311296
                    && this.cursorY < anchorY + 311296) {
                this.cameraX = anchorX
                        - (GameCanvas.fixedMul(GameCanvas.fixedDiv(anchorX, 557056) & ~0xffff, 557056) - 0 + 278528);
                this.cameraY = anchorY
                        - (GameCanvas.fixedMul(GameCanvas.fixedDiv(anchorY, 622592) & ~0xffff, 622592) - 0 + 311296);
            }
        }
        int centerX = this.cameraX
                + GameCanvas.fixedMul(GameCanvas.fixedDiv(this.cursorX - this.cameraX, 557056) & ~0xffff, 557056)
                - 0 + 278528;
        int centerY = this.cameraY
                + GameCanvas.fixedMul(GameCanvas.fixedDiv(this.cursorY - this.cameraY, 622592) & ~0xffff, 622592)
                - 0 + 311296;
        if (0 == (this.flags & 0x200000)) {
            viewX = projectX(centerX, centerY, 0) - this.viewWidth / 2;
            viewY = projectY(centerX, centerY, 0) - this.viewHeight / 2;
        }
        if (viewX != this.viewX || viewY != this.viewY) {
            this.buildNearbyBoxes(centerX, centerY);
        }
        if (viewX != this.viewX || viewY != this.viewY || !snap) {
            this.viewX = viewX;
            this.viewY = viewY;
        }
    }

    public final boolean paintWorld(Painter painter) {
        if (!this.isLoaded) {
            this.paintLanguageMenu(painter);
            return false;
        }
        if (this.menuDepth == 0 && 0 == (this.flags & 0x100000)) {
            if (!this.topAllowsInput() && currentState != this.pendingState) {
                return false;
            }
            if (!this.isMenuOpen()) {
                this.applyViewport(painter);
                if ((this.flags & 1) != 0) {
                    this.paintBackBuffer(painter);
                } else {
                    this.paintLayer(painter, 0, true, false);
                }
                this.paintLayer(painter, 1, true, false);
                this.paintSprites(painter, 1);
                this.paintLayer(painter, 2, true, false);
                this.paintLayer(painter, 3, true, true);
                this.paintSprites(painter, 3);
                this.paintLayer(painter, 4, true, false);
                this.paintSprites(painter, 4);
                this.restoreViewport(painter);
            }
            this.replayCommands(painter, 1);
        }
        if (!this.isMenuOpen()) {
            this.paintHud(painter);
        }
        this.replayCommands(painter, 4);
        this.drawMessages(painter);
        this.paintCountdown(painter);
        if (this.busy) {
            this.paintSubmenu(painter);
        }
        return true;
    }

    public final IntBuffer paintLayer(Painter painter, int layer, boolean immediate, boolean sorted) {
        this.paintOverlay(painter, (byte) layer);
        drawImmediate = immediate;
        drawSorted = sorted;
        animator.clear();
        if (layer == 0 && (this.flags & 0x100) != 0) {
            painter.setColor(this.drawFlags);
            painter.fillRect(this.viewX, this.viewY, this.bufferWidth, this.bufferHeight);
        }
        if (this.terrainEnabled) {
            this.paintLayer(painter, (byte) layer);
        }
        Vector activeObjects;
        int size = (activeObjects = this.activeObjects).size();
        for (int index = 0; index < size; index++) {
            ((Actor) activeObjects.elementAt(index)).render(painter, (byte) layer);
        }
        drawSlots(painter, (byte) layer);
        if (immediate && sorted) {
            for (int offset = 0; offset < animator.size; offset += 8) {
                this.drawQueued(painter, animator, offset);
            }
        }
        return null;
    }

    /**
     * Draws a frame at once, or queues it with the current clip (8 ints per entry),
     * kept ordered by sort key when sorting is on.
     */
    public static final void queueDraw(Painter painter, int id, int x, int y) {
        if (drawImmediate && !drawSorted) {
            GameCanvas.drawFrame(painter, id, x, y);
            return;
        }
        if (-1 == sortKey) {
            sortKey = y;
        }
        int at = animator.size;
        if (drawSorted) {
            for (at = 0; at < animator.size && animator.data[at + 3] <= sortKey; at += 8) {}
        }
        animator.insertSpace(8, at);
        animator.data[at++] = id;
        animator.data[at++] = x;
        animator.data[at++] = y;
        animator.data[at++] = sortKey;
        animator.data[at++] = painter.getClipX();
        animator.data[at++] = painter.getClipY();
        animator.data[at++] = painter.getClipWidth();
        animator.data[at] = painter.getClipHeight();
        sortKey = -1;
    }

    public final void drawQueued(Painter painter, IntBuffer buffer, int offset) {
        int clipX = painter.getClipX();
        int clipY = painter.getClipY();
        int clipWidth = painter.getClipWidth();
        int clipHeight = painter.getClipHeight();
        painter.intersectClip(buffer.data[offset + 4], buffer.data[offset + 5], buffer.data[offset + 6],
                buffer.data[offset + 7]);
        GameCanvas.drawFrame(painter, buffer.data[offset + 0], buffer.data[offset + 1], buffer.data[offset + 2]);
        painter.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawCaptions(Painter painter, int left, int top, int right, int bottom, String[] captions) {
        if (null != captions[1]) {
            GameCanvas.drawText(painter, captions[1], 2, 2, 320, 36, 10741503);
        }
        if (null != captions[0]) {
            GameCanvas.drawText(painter, captions[0], 2, 238, 320, 40, 10741503);
        }
    }

    public final String formatTime(int time, boolean showHours, boolean showMinutes, boolean showSeconds,
            boolean showMillis) {
        String text = "";
        if (showHours) {
            int hours;
            if ((hours = time / 3600000) < 10) {
                text = new StringBuffer().append(text).append("0").toString();
            }
            text = new StringBuffer().append(text).append(hours).toString();
            if (showMinutes) {
                text = new StringBuffer().append(text).append(":").toString();
            }
            time %= 3600000;
        }
        if (showMinutes) {
            int minutes;
            if ((minutes = time / 60000) < 10) {
                text = new StringBuffer().append(text).append("0").toString();
            }
            text = new StringBuffer().append(text).append(minutes).toString();
            if (showSeconds) {
                text = new StringBuffer().append(text).append(":").toString();
            }
            time %= 60000;
        }
        if (showSeconds) {
            int seconds;
            if ((seconds = time / 1000) < 10) {
                text = new StringBuffer().append(text).append("0").toString();
            }
            text = new StringBuffer().append(text).append(seconds).toString();
            if (showMillis) {
                text = new StringBuffer().append(text).append(":").toString();
            }
            time %= 1000;
        }
        if (showMillis) {
            int millis = time;
            if (time < 10) {
                text = new StringBuffer().append(text).append("0").toString();
            }
            if (millis < 100) {
                text = new StringBuffer().append(text).append("0").toString();
            }
            text = new StringBuffer().append(text).append(millis).toString();
        }
        return text;
    }

    public final Object findAt(int x, int y, int z, boolean includeTerrain, boolean includeActors, Actor exclude,
            int requiredTag, int excludedTag) {
        if (includeActors) {
            Vector activeObjects;
            int size = (activeObjects = this.activeObjects).size();
            for (int index = 0; index < size; index++) {
                Actor actor;
                if ((actor = (Actor) activeObjects.elementAt(index)) != exclude && actor.hasStateFlag(requiredTag)
                        && !actor.hasStateFlag(excludedTag) && actor.hitsCircle(x, y, z)) {
                    return actor;
                }
            }
        }
        if (includeTerrain && this.terrainEnabled && this.collidesAt(x, y, z)) {
            return this;
        }
        return null;
    }

    public final Object findOverlapping(Actor source, int requiredTag, int excludedTag) {
        Vector activeObjects;
        int size = (activeObjects = this.activeObjects).size();
        for (int index = 0; index < size; index++) {
            Actor actor;
            if ((actor = (Actor) activeObjects.elementAt(index)) != source && actor.hasStateFlag(requiredTag)
                    && !actor.hasStateFlag(excludedTag) && actor.overlaps(source)) {
                return actor;
            }
        }
        return null;
    }

    public final Object findTouched(int[] start, int[] end, int[] hitPoint, int[] normal, int ownerId,
            int requiredTag, int excludedTag, int terrainMode, boolean includeActors, boolean includeTerrain) {
        if (includeActors) {
            Vector activeObjects;
            int size = (activeObjects = this.activeObjects).size();
            for (int index = 0; index < size; index++) {
                Actor actor;
                if ((actor = (Actor) activeObjects.elementAt(index)).index != ownerId && actor.hasStateFlag(requiredTag)
                        && !actor.hasStateFlag(excludedTag) && actor.intersectsLine(start, end, hitPoint, normal)) {
                    return actor;
                }
            }
        }
        if (includeTerrain && this.terrainEnabled && this.traceLine(start, end, hitPoint, normal, terrainMode)) {
            return this;
        }
        return null;
    }

    public final boolean isOnScreen(int x, int y) {
        if (x >= this.viewX && x < this.viewX + this.viewWidth && y >= this.viewY && y < this.viewY + this.viewHeight) {
            return true;
        }
        return false;
    }

    public final boolean isPointOnScreen(int[] point) {
        return isOnScreen(entityScreenX(point), entityScreenY(point));
    }

    /**
     * Tests the actor's centre and four points around it against the visible area.
     */
    public final boolean isPartlyOnScreen(Actor actor) {
        if (actor.hasAbility(1)) {
            for (int sample = 0; sample < 5; sample++) {
                actor.getPosition(scratch, 0);
                if (sample > 0) {
                    int axis = (sample - 1) / 2;
                    int side = (sample - 1) % 2;
                    switch (actor.definition.shape) {
                        case 0:
                            // Shape 0 tests points radius away along +x, -x, +y and -y.
                            scratch[0] += actor.definition.radius * (1 - axis) * (1 - 2 * side);
                            scratch[1] += actor.definition.radius * axis * (1 - 2 * side);
                            break;
                        case 1:
                        case 2:
                            // Shapes 1 and 2 test the four corners radius by halfDepth; other shapes
                            // test only the centre.
                            scratch[0] += actor.definition.radius * (1 - 2 * axis);
                            scratch[1] += actor.definition.halfDepth * (1 - 2 * side);
                            break;
                        default:
                            break;
                    }
                }
                if (isPointOnScreen(scratch)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final int projectX(int x, int y, int z) {
        return GameCanvas.fromFixed(GameCanvas.fixedMul(x, projection[0]) + GameCanvas.fixedMul(y, projection[2]));
    }

    public static final int projectY(int x, int y, int z) {
        return GameCanvas.fromFixed(GameCanvas.fixedMul(x, projection[1]) + GameCanvas.fixedMul(y, projection[3]))
                - (z >> 12);
    }

    public static final int entityScreenX(int[] position) {
        return projectX(position[0], position[1], position[2]);
    }

    public static final int entityScreenY(int[] position) {
        return projectY(position[0], position[1], position[2]);
    }

    public static final int offsetXFor(int x, int y) {
        return GameCanvas.fixedMul(GameCanvas.toFixed(x), projection[4])
                + GameCanvas.fixedMul(GameCanvas.toFixed(y), projection[6]);
    }

    public static final int offsetYFor(int x, int y) {
        return GameCanvas.fixedMul(GameCanvas.toFixed(x), projection[5])
                + GameCanvas.fixedMul(GameCanvas.toFixed(y), projection[7]);
    }

    public final void restoreViewport(Painter painter) {
        painter.translate(this.viewX - this.cameraX2, this.viewY - this.cameraY2);
        painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final void applyViewport(Painter painter) {
        painter.setClip(this.cameraX2, this.cameraY2, this.bufferWidth, this.bufferHeight);
        painter.translate(this.cameraX2 - this.viewX, this.cameraY2 - this.viewY);
    }

    public final void requestMenu() {
        if (this.canOpenMenu()) {
            this.runCommand(1, null);
        }
    }

    public final boolean isIdle() {
        if (!this.busy) {
            return true;
        }
        return false;
    }

    public final void handleScreenInput(int keyCode) {
        if (!this.isLoaded) {
            this.handleLanguageKey(keyCode);
            return;
        }
        // Menu input runs for screen 17 until its sequence ends, screen 18 while unarmed with no
        // fade, or while busy and not showingHelp.
        if (currentState == 17 && !this.isSequenceDone()
                || currentState == 18 && !this.showingResults && 0 == this.messageMode
                || this.busy && !this.showingHelp) {
            this.handleKey(keyCode);
        }
        if (currentState == 20) {
            this.handleDigitKey(keyCode);
        }
    }

    /** Root menu of state 17 when it is entered without a menu: play, options, scores, help, about, exit. */
    public static int[] mainMenu = {29, 20, 34, 27, 28, 18};
    /** 0 while a campaign is played, 1 for a single stage chosen from the stage list. */
    public int stateSlot;
    /** Stage score and running total of the last result, kept until the name is entered. */
    public int[] lastScore = new int[2];
    public SpriteType[] spriteTypes;

    public final void initMenu() {
        if (null != stateArgs) {
            openRootMenu(stateArgs);
            return;
        }
        currentMenuIndex = FIRST_MENU_INDEX;
        setSoftKeys(3, -1);
        openRootMenu(mainMenu);
    }

    /** Closes every open menu with its title and message lines. */
    public final void exitMenu() {
        menuStack.removeAllElements();
        menuSourceStack.removeAllElements();
        dialogQueue = null;
        menuEntries = null;
    }

    /** Back to play after the pause menu: the labels it replaced return. */
    public final void resumeGame() {
        restoreSoftKeys();
    }

    /** True once the open menu has led to a state change that is still to come. */
    public final boolean isSequenceDone() {
        return pendingState != currentState;
    }

    public final void selectStateBuffer(int slot, boolean load) {
        stateSlot = slot;
    }

    public final int getStateSlot() {
        return stateSlot;
    }

    /**
     * Starts the campaign's next stage (slot 0) or the stage chosen from the list (slot 1) at the
     * chosen difficulty. Resuming keeps the checkpoint in counters[8].
     */
    public final void startStage(boolean resume) {
        int stage = 0 == stateSlot ? savedStage : currentMenuIndex;
        if (stage != selectedStage) {
            counters[1] = 0;
        }
        selectedStage = (byte) stage;
        int checkpoint = resume ? counters[8] : 0;
        for (int i = 0; i < counters.length; i++) {
            if (1 != i && 9 != i) {
                counters[i] = 0;
            }
        }
        counters[8] = checkpoint;
        altBackground = 0 != stageTable[stage][4];
        // a copy, so that starting the same stage again is a change of state
        int[] row = new int[8];
        System.arraycopy(stageTable[stage], 0, row, 0, 8);
        setPendingState(row[3], row);
    }

    /** Forgets the campaign: Continue is no longer offered. */
    public final void resetSelection() {
        savedStage = 0;
        counters[8] = 0;
        saveGame();
    }

    public final void resetStageResults() {
        stageResults = new int[stageTable.length][2];
    }

    public final int[] getLastScore() {
        return lastScore;
    }

    /** Keeps a campaign result: its stage score and the running total. */
    public final void setStageResult(int[] coords) {
        stageResults[selectedStage][0] = coords[0];
        stageResults[selectedStage][1] = coords[1];
        saveGame();
    }

    /** Enters a name and its score into the table of five, best total first. */
    public final void addHighScore(String name, int[] coords) {
        int at = 0;
        while (at < highScores.length && highScores[at][1] >= coords[1]) {
            at++;
        }
        int size = Math.min(5, highScores.length + 1);
        if (at < size) {
            int[][] scores = new int[size][];
            String[] names = new String[size];
            for (int i = 0, from = 0; i < size; i++) {
                if (i == at) {
                    scores[i] = new int[]{coords[0], coords[1]};
                    names[i] = name;
                } else {
                    scores[i] = highScores[from];
                    names[i] = entryNames[from++];
                }
            }
            highScores = scores;
            entryNames = names;
            hasScores = true;
            saveGame();
        }
    }

    /**
     * The way on from a won stage: the campaign's next stage, or the name entry once the last
     * stage is won; a stage from the list returns to the list.
     */
    public final void updateSelection() {
        if (1 == stateSlot) {
            setPendingState(22, null);
        } else if (savedStage >= stageTable.length) {
            setPendingState(20, new int[]{62, 21});
        } else {
            startStage(false);
        }
    }

    /** A won campaign stage moves the campaign on and opens the stage in the stage list. */
    public final void advanceIndex(boolean won) {
        if (won) {
            if (0 == stateSlot) {
                savedStage = (byte) (selectedStage + 1);
            }
            unlockedStages = (byte) Math.max(unlockedStages, Math.min(selectedStage + 1, stageTable.length));
            saveGame();
        }
    }

    /** End of an attempt: a lost or restarted one counts against the stage. */
    public final void advanceState(boolean won) {
        if (!won) {
            counters[1]++;
        }
    }

    /** A checkpoint action of the sequence was reached. */
    public final void recordAction(int index) {
        counters[8] = index;
    }

    /** Play starts or ends: a message still showing is dropped. */
    public final void clearPending() {
        messagePending = false;
    }

    /** Play begins: the projectile slots start empty. */
    public final void checkSpriteLimit(int state) {
        clearSpriteSlots();
    }

    public final void setFade(boolean on, int alpha, int time) {
        messageMode = on ? alpha : 0;
        messageTextId = time;
    }

    /** 16.16 factor i of the chosen difficulty's row. */
    public final int setting(int i) {
        return difficultyTable[difficulty][i];
    }

    public final SpriteType spriteType(int i) {
        return i >= 0 && i < spriteTypes.length ? spriteTypes[i] : null;
    }

    /**
     * Stage table: short count; per stage 8 ints (title index, graphics bank, Levels.bin block,
     * play state 41 or 42, alternative background, HUD bar type, bonus mask, time limit), short k
     * and k resource banks, int title text id, int briefing text id. Then the difficulty rows
     * (short count; per row short n and n ints), the bonus types (short count; flag and label text
     * id each), and the key glyph frames (short rows; per row short n and n frame ids) with their
     * background frames (short n; n frame ids).
     */
    public final void readStages(DataInputStream in) throws IOException {
        int n = in.readShort();
        stageTable = new int[n][8];
        stageResources = new int[n][];
        stageTitles = new String[n];
        stageBriefings = new String[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 8; j++) {
                stageTable[i][j] = in.readInt();
            }
            stageResources[i] = new int[in.readShort()];
            for (int j = 0; j < stageResources[i].length; j++) {
                stageResources[i][j] = in.readShort();
            }
            stageTitles[i] = readString(in.readInt());
            stageBriefings[i] = readString(in.readInt());
        }
        stageResults = new int[n][2];
        difficultyTable = new int[in.readShort()][];
        for (int i = 0; i < difficultyTable.length; i++) {
            difficultyTable[i] = new int[in.readShort()];
            for (int j = 0; j < difficultyTable[i].length; j++) {
                difficultyTable[i][j] = in.readInt();
            }
        }
        bonusTypes = new int[in.readShort()][2];
        for (int i = 0; i < bonusTypes.length; i++) {
            bonusTypes[i][0] = in.readInt();
            bonusTypes[i][1] = in.readInt();
        }
        glyphs = new short[in.readShort()][];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = new short[in.readShort()];
            for (int j = 0; j < glyphs[i].length; j++) {
                glyphs[i][j] = in.readShort();
            }
        }
        glyphBackgrounds = new short[in.readShort()];
        for (int i = 0; i < glyphBackgrounds.length; i++) {
            glyphBackgrounds[i] = in.readShort();
        }
    }

    /**
     * Record 1: saved stage, campaign difficulty, stage-list size, checkpoint, then the stage
     * results (short count; score and total each). Record 2: the high scores (short count; name,
     * score and total each).
     */
    public final void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(savedStage);
            out.writeByte(campaignDifficulty);
            out.writeByte(unlockedStages);
            out.writeInt(counters[8]);
            out.writeShort(stageResults.length);
            for (int i = 0; i < stageResults.length; i++) {
                out.writeInt(stageResults[i][0]);
                out.writeInt(stageResults[i][1]);
            }
            byte[] progress = bytes.toByteArray();
            bytes.reset();
            out.writeShort(highScores.length);
            for (int i = 0; i < highScores.length; i++) {
                out.writeUTF(entryNames[i]);
                out.writeInt(highScores[i][0]);
                out.writeInt(highScores[i][1]);
            }
            byte[] scores = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            if (0 == store.getNumRecords()) {
                store.addRecord(progress, 0, progress.length);
                store.addRecord(scores, 0, scores.length);
            } else {
                store.setRecord(1, progress, 0, progress.length);
                store.setRecord(2, scores, 0, scores.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final String SAVE_STORE = "save";

    /** Reads what saveGame kept, when a previous run saved anything. */
    public final void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            if (store.getNumRecords() >= 2) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                savedStage = in.readByte();
                campaignDifficulty = in.readByte();
                unlockedStages = in.readByte();
                counters[8] = in.readInt();
                int n = in.readShort();
                for (int i = 0; i < n && i < stageResults.length; i++) {
                    stageResults[i][0] = in.readInt();
                    stageResults[i][1] = in.readInt();
                }
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
                highScores = new int[in.readShort()][2];
                entryNames = new String[highScores.length];
                for (int i = 0; i < highScores.length; i++) {
                    entryNames[i] = in.readUTF();
                    highScores[i][0] = in.readInt();
                    highScores[i][1] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ----- play: world lists, events, level data -----

    /** Actors with contact points: leapers jump between them, shooters aim from them. */
    public Vector anchors = new Vector();
    /** World distance within which a leaper strikes at the player. */
    public static int attackRange = 262144;
    /** The enemy the player's grab shoots at. */
    public Actor grabbed;
    public boolean promptsEnabled = true;
    /** Posted events still waiting: delay in ms, actor index or -1, code, two values. */
    public Vector pendingEvents = new Vector();
    /** The event being dispatched, for trigger type 2. */
    public int eventCode = -1, eventA, eventB;
    /** Index given to the next spawned actor; level actors use 0 to 254. */
    public int nextIndex = 256;
    /** The player's position at the last checkpoint of the level script. */
    public int[] checkpointPoint;
    private int messageTime;

    public final void enterPlay() {
        useTileLayers = true;
        startLevel();
    }

    public final void exitPlay() {
        releaseLevel();
        useTileLayers = false;
        terrainEnabled = false;
    }

    public final void tickPlay(int dt) {
        tick(dt);
        updateGame(dt);
    }

    public final void paintPlay(Painter painter) {
        paintWorld(painter);
    }

    public final void tickBoard(int dt) {
        tick(dt);
        updateScene(dt);
    }

    public final boolean isMenuOpen() {
        return busy;
    }

    public final boolean isInputEnabled() {
        return !inputLocked && !isBusy();
    }

    /** A scripted sequence runs: the player takes no input and no damage. */
    public final boolean isBusy() {
        return isCountdownActive() || hasPendingCommands();
    }

    public final boolean isCutscene() {
        return isCountdownActive();
    }

    public final boolean isHudHidden() {
        return null == player || isCountdownActive() || hasPendingCommands() || busy;
    }

    public final boolean isFlagSet(int mask) {
        return 0 != (flags & mask);
    }

    public final int getSceneMode() {
        return null == actionList ? 0 : 1;
    }

    /** Frozen, timers, projectiles, effects and events stand still (flag 0x80000). */
    public final void setFrozen(boolean frozen) {
        flags = frozen ? flags | 0x80000 : flags & ~0x80000;
    }

    public final void resetScene() {
        player = null;
        refX = 0;
        refY = 0;
        shiftX = 0;
        shiftY = 0;
    }

    public final void cleanupScene() {
        removeActor(player);
        player = null;
    }

    public final void resetObjects() {
        actors.removeAllElements();
        activeObjects.removeAllElements();
        anchors.removeAllElements();
        player = null;
        targetActor = null;
        grabbed = null;
        anchorPoints[0] = Integer.MAX_VALUE;
        refreshActors();
    }

    public final void clearObjects() {
        resetObjects();
    }

    public final void clearActors() {
        resetObjects();
    }

    /** Forces the active set to be rebuilt on the next tick, after actors jumped. */
    public final void refreshActors() {
        lastCenterX = Integer.MIN_VALUE / 2;
    }

    /** The view moved to another cell: the actors near it become active on the next tick. */
    public final void buildNearbyBoxes(int x, int y) {
        refreshActors();
    }

    /** Keeps the area the active set was built for, in screen pixels. */
    public final void updateClipBounds(int centerX, int centerY) {
        hitBounds[0] = centerX - GameCanvas.screenWidth / 2 - 60;
        hitBounds[1] = centerY - GameCanvas.screenHeight / 2 - 60;
        hitBounds[2] = centerX + GameCanvas.screenWidth / 2 + 60;
        hitBounds[3] = centerY + GameCanvas.screenHeight / 2 + 60;
    }

    public final Actor findActor(int index) {
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.index == index) {
                return actor;
            }
        }
        return null;
    }

    /** Takes the actor out of the world; a tracked actor counts for the kill triggers. */
    public final void removeActor(Actor actor) {
        if (null == actor) {
            return;
        }
        applyCell(actor);
        actors.removeElement(actor);
        activeObjects.removeElement(actor);
        anchors.removeElement(actor);
    }

    public final Actor spawnActor(int type, boolean b, int n, int[] position) {
        return spawnActor(type, b, n, position[0], position[1], position[2]);
    }

    /** Creates an actor of the type at the world point; the type that counts damage is the player. */
    public final Actor spawnActor(int type, boolean b, int n, int x, int y, int z) {
        Actor actor = new Actor(spriteType(type), nextIndex++);
        actor.position[0] = x;
        actor.position[1] = y;
        actor.position[2] = z;
        actors.addElement(actor);
        activeObjects.addElement(actor);
        if (actor.definition.countsDamage()) {
            player = actor;
        }
        return actor;
    }

    /** A minion died: its spawner (kept in the minion's tag) may fill the slot again. */
    public final void releaseSpawn(byte slot, boolean b, int n, Actor actor) {
        Actor spawner = findActor(actor.tag);
        if (null != spawner) {
            spawner.tag &= ~(1 << slot);
        }
    }

    /** A touched item counts for the bonus; level event 0 takes it out on the next tick. */
    public final void collectActor(Actor actor) {
        counters[7]++;
        postEvent(0, -1, 0, actor.index, 0);
    }

    /** The stage list offers the next stage from now on. */
    public final void unlockStage() {
        byte count = (byte) Math.max(unlockedStages, Math.min(selectedStage + 2, stageTable.length));
        if (count != unlockedStages) {
            unlockedStages = count;
            saveGame();
        }
    }

    /** A leaper struck at the player. */
    public final void onStrike(Actor actor) {
        GameCanvas.vibrate(200);
    }

    /** The player's grab takes the enemy that the targeting picked. */
    public final void startGrab() {
        findTarget();
        grabbed = targetActor;
    }

    /**
     * Tug of war of the trap: t[0] is the progress in thousandths from start. A press of the key
     * the trap's prompt blinks (right below 500, left above) raises it by five steps, each 100 ms
     * lowers it by one step; it is won at 1000 and lost at 0 or when the time limit runs out.
     * t = {progress, step, limit ms, elapsed ms}.
     */
    public final int[] startTimer(int start, int step, int limit) {
        return new int[]{start, step, limit, 0};
    }

    public final void tickTimer(int ms, int[] t) {
        t[3] += ms;
        if (isActionPressed(t[0] < 500 ? 5 : 2)) {
            t[0] += 5 * t[1];
        }
        t[0] = Math.max(0, Math.min(1000, t[0] - t[1] * ms / 100));
    }

    public final int timerState(int[] t) {
        if (t[0] >= 1000) {
            return 2;
        }
        return t[0] <= 0 || t[3] >= t[2] ? 1 : 0;
    }

    /** Queues an event: after delay ms it goes to actor index, or to the level when index is -1. */
    public final void postEvent(int delay, int index, int code, int a, int b) {
        pendingEvents.addElement(new int[]{delay, index, code, a, b});
    }

    public final void updateEvents(int dt) {
        for (int i = 0; i < pendingEvents.size(); i++) {
            int[] e = (int[]) pendingEvents.elementAt(i);
            e[0] -= dt;
            if (e[0] <= 0) {
                pendingEvents.removeElementAt(i--);
                checkTriggerAt(e[1], e[2], e[3], e[4]);
            }
        }
    }

    public final void resetTriggers() {
        pendingEvents.removeAllElements();
    }

    /**
     * Dispatches an event now: to the actor with that index, or for index -1 to the level. Level
     * event 0 removes actor a; every level event goes to the action sequence and then to the
     * script entries waiting for it.
     */
    public final void checkTriggerAt(int index, int code, int a, int b) {
        if (index >= 0) {
            Actor actor = findActor(index);
            if (null != actor) {
                actor.handleCommand(code, a, b);
            }
            return;
        }
        if (0 == code) {
            removeActor(findActor(a));
            if (null != player && a == player.index) {
                // the player's death animation is over: the stage is lost
                commitState(false);
            }
        }
        levelEvent(code, a, b);
        handleActionEvent(code, a, b);
        eventCode = code;
        eventA = a;
        eventB = b;
        runTriggers((byte) 2);
        eventCode = -1;
    }

    /**
     * What the level itself does with an actor's event: 11 (a shot hit actor a) knocks an actor
     * with physics away from the player; 17 fills slot b of spawner a, unless taken, with a
     * minion of the spawner type's target type at the spawner's contact point b (or on the
     * spawner). The spawner's tag keeps its taken slots, the minion's tag its spawner.
     */
    public final void levelEvent(int code, int a, int b) {
        Actor actor = findActor(a);
        if (null != actor && 11 == code && actor.hasAbility(20)) {
            actor.launchUp(0);
        }
        if (null != actor && 17 == code && 0 == (actor.tag & 1 << b)) {
            int[] at = null == actor.contacts ? actor.position : actor.contacts[b];
            Actor minion = spawnActor(actor.definition.target, false, 0, at[0], at[1], 0);
            minion.spawnSlot = (byte) b;
            minion.tag = a;
            actor.tag |= 1 << b;
        }
    }

    /**
     * Condition of the script entry at offset; its payload starts at offset + 4. 2: the event
     * being dispatched; 3: every listed actor is gone; 4 and 5: the actor (255 the player) is
     * inside (4) or outside (5) the area around x, y; 6: play time reached the value in ms.
     */
    public final boolean isTriggerReady(int offset) {
        int[] d = cameraTarget.data;
        int at = offset + 4;
        switch (d[offset]) {
            case 2:
                return d[at] == eventCode && d[at + 1] == eventA && d[at + 2] == eventB;
            case 3:
                for (int i = 0; i < d[at]; i++) {
                    if (removedActorIds.indexOf(d[at + 1 + i]) < 0) {
                        return false;
                    }
                }
                return true;
            case 4:
            case 5:
                Actor actor = 255 == d[at + 4] ? player : findActor(d[at + 4]);
                if (null == actor) {
                    return false;
                }
                boolean inside = Math.abs(actor.position[0] - d[at]) <= d[at + 2]
                        && Math.abs(actor.position[1] - d[at + 1]) <= d[at + 3];
                return inside == (4 == d[offset]);
            case 6:
                return counters[0] >= d[at];
            default:
                return true;
        }
    }

    /**
     * Runs the script command whose op stands at argBuffer index k, its arguments after it.
     * 1 opens help item a; 3 and 4 turn collision layer a on and off; 7 starts the letterbox
     * with a; 8 ends it; 11 posts an event; 18 places an actor of type a; 20 shows text a;
     * 24 records checkpoint a. Other ops do nothing here.
     */
    public final void runScriptOp(int k) {
        int[] d = argBuffer.data;
        switch (d[k]) {
            case 1:
                runCommand(0, new Object[]{new Integer(d[k + 1]), new Integer(0)});
                break;
            case 3:
            case 4:
                setCellState(d[k + 1], (byte) (3 == d[k] ? 0 : 1));
                break;
            case 7:
                startCountdown(d[k + 1]);
                break;
            case 8:
                stopGrowing();
                break;
            case 11:
                postEvent(d[k + 1], d[k + 2], d[k + 3], d[k + 4], d[k + 5]);
                break;
            case 18:
                spawnActor(d[k + 1], false, 0, d[k + 2], d[k + 3], d[k + 4]);
                break;
            case 20:
                showMessage(readString(d[k + 1]), 12);
                break;
            case 24:
                counters[8] = d[k + 1];
                saveTriggerStates();
                checkpointPoint = new int[3];
                GameCanvas.copyVector(checkpointPoint, player.position);
                break;
            default:
                break;
        }
    }

    /** Per-frame check of the timed script entries. */
    public final void flushLinks() {
        runTriggers((byte) 6);
    }

    /** A resumed level puts the player back where its checkpoint was reached. */
    public final void restoreActors() {
        if (null != checkpointPoint && null != player) {
            player.setPosition(checkpointPoint);
        }
    }

    public final void clearGrid() {
        layerObjects = null;
        layerStarts = null;
        layerModes = null;
        objectFlags = null;
        collisionLayerInfo = null;
        collisionLayers = null;
        terrainEnabled = false;
    }

    public final void clearMap() {
        clearGrid();
        releaseBuffers();
    }

    public final void clearEffects() {
        resetSlots();
        clearSpriteSlots();
    }

    public final void loadLevelGraphics(int bank) {
        GameCanvas.queueResource(bank);
        GameCanvas.loadPendingResources(true, 700, 800);
    }

    public final void clearResources() {
        GameCanvas.unloadResource(stateArgs[1]);
    }

    /**
     * Map section of a level block: short background frame (-1 none), short tile width and
     * height; byte layer count, per layer byte kind and short object count, then per object short
     * x, y, frame and byte flags (pixels); short grid columns and rows, int cell width and height
     * (16.16 world units); byte collision layer count, per layer byte type and byte state, then
     * for type 1 the cells at 2 bits each, first cell in the top bits, for type 2 short left,
     * top, right, bottom in cells; byte anchor count and per anchor short x, y in pixels.
     */
    public final void readMap(DataInputStream in) throws IOException {
        backgroundFrame = in.readShort();
        backgroundTileWidth = in.readShort();
        backgroundTileHeight = in.readShort();
        int n = in.readByte();
        layerModes = new byte[n];
        layerStarts = new int[n + 1];
        int[] counts = new int[n];
        for (int l = 0; l < n; l++) {
            layerModes[l] = in.readByte();
            counts[l] = in.readShort();
            layerStarts[l + 1] = layerStarts[l] + counts[l];
        }
        layerObjects = new short[3 * layerStarts[n]];
        objectFlags = new byte[layerStarts[n]];
        for (int i = 0; i < objectFlags.length; i++) {
            layerObjects[3 * i] = in.readShort();
            layerObjects[3 * i + 1] = in.readShort();
            layerObjects[3 * i + 2] = in.readShort();
            objectFlags[i] = in.readByte();
        }
        gridColumns = in.readShort();
        gridRows = in.readShort();
        cellWidth = in.readInt();
        cellHeight = in.readInt();
        n = in.readByte();
        collisionLayerInfo = new byte[2 * n];
        collisionLayers = new Vector();
        for (int l = 0; l < n; l++) {
            collisionLayerInfo[2 * l] = in.readByte();
            collisionLayerInfo[2 * l + 1] = in.readByte();
            if (1 == collisionLayerInfo[2 * l]) {
                byte[] bits = new byte[(gridColumns * gridRows + 3) / 4];
                in.readFully(bits);
                collisionLayers.addElement(bits);
            } else {
                short[] rect = new short[4];
                for (int j = 0; j < 4; j++) {
                    rect[j] = in.readShort();
                }
                collisionLayers.addElement(rect);
            }
        }
        terrainEnabled = null != collisionLayers;
        n = in.readByte();
        for (int i = 0; i < n; i++) {
            short x = in.readShort(), y = in.readShort();
            anchorPoints[2 * i] = offsetXFor(x, y);
            anchorPoints[2 * i + 1] = offsetYFor(x, y);
        }
        if (2 * n < anchorPoints.length) {
            anchorPoints[2 * n] = Integer.MAX_VALUE;
        }
    }

    /**
     * Actor section of a level block: short count; per actor short type, ubyte index (255 none),
     * short x, y in pixels, short z, byte parts; parts bit 0 a path follows (Actor.readPath),
     * bit 1 a hit box, bit 2 contact points (the actor is then an anchor), bit 3 a camera weight
     * byte, bit 4 a line back to an actor read before it (ubyte its index, byte attach index, int
     * speed, int the value event 33 carries when the actor is back), bit 7 marks the player.
     */
    public final void readActors(DataInputStream in) throws IOException {
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            int type = in.readShort();
            int index = in.readUnsignedByte();
            Actor actor = new Actor(spriteType(type), 255 == index ? nextIndex++ : index);
            short x = in.readShort(), y = in.readShort();
            actor.position[0] = offsetXFor(x, y);
            actor.position[1] = offsetYFor(x, y);
            actor.position[2] = in.readShort() << 12;
            int parts = in.readByte();
            if (0 != (parts & 1)) {
                actor.readPath(in);
            }
            if (0 != (parts & 2)) {
                actor.readHitBox(in);
            }
            if (0 != (parts & 4)) {
                actor.readContacts(in);
                anchors.addElement(actor);
            }
            if (0 != (parts & 8)) {
                actor.cameraWeight = in.readByte();
            }
            if (0 != (parts & 16)) {
                Actor owner = findActor(in.readUnsignedByte());
                actor.attachIndex = in.readByte();
                actor.startAction(18);
                actor.attachTo(owner, in.readInt(), in.readInt());
            }
            if (0 != (parts & 0x80)) {
                player = actor;
            }
            actors.addElement(actor);
        }
        refreshActors();
    }

    /** A short message over play; time is its display time in quarter seconds. */
    public final void showMessage(String text, int time) {
        messageLines = new String[]{text};
        messagePending = true;
        messageTime = 250 * time;
    }

    public final void clearMessages() {
        messageLines = null;
        messagePending = false;
    }

    public final void updateHud(int dt) {
        if (messagePending) {
            messageTime -= dt;
            if (messageTime <= 0) {
                clearMessages();
            }
        }
    }

    public final void drawMessages(Painter painter) {
        if (messagePending) {
            GameCanvas.drawLines(painter, GameCanvas.wrapText(messageLines[0], 1, 220), 1, 120, 60, 3, 0xffffff);
        }
    }
}
