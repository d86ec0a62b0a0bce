import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public final class GameScreen extends GameCanvas {

	public static GameScreen instance;

	/** Work point (x, y, z) for target calculations. */
	public static int[] scratch = new int[3];
	public static int[] tempPoint = new int[3];
	public static int[] auxPoint = new int[3];

	public int cameraX;
	public int cameraY;
	public int cameraZ;
	public int ammo2;
	public int elapsed;
	public int comboCount2;
	public static int defaultSpacing = 16;
	public int transitionTimer = 16;
	public static String cachedText = null;
	public int levelNumber;
	public Actor player;
	public int viewX;
	public int viewY;
	public int viewZ;
	public static int globalTick;
	public int stageTimer;
	public int stagePhase;
	public int stageFlags;
	public int currentLevel = 0;
	public boolean growing = true;
	public int selectedItem = -1;
	private Loader loader;
	public int counter;
	public int enemyCount;
	public int bossHealth;

	/** HUD counters; [5] counts removed slot sprites, [6] spawned slot sprites. */
	public int[] counters = new int[16];

	public byte[][] scriptsB = new byte[1][];
	public int[][] bs;
	public String[] itemNames;
	public int[][] bonusTable;
	public byte ch;
	public byte cr;
	public byte difficulty2;

	public static int[] defaultCodes = { 19, 32, 20, 27, 21 };

	public static final int[][] MENU_DEFAULTS = { { 0, 3, 10, 29 }, { 0, 16, 10, 20 }, { 1, -1, -1, 46 },
			{ 1, -1, -1, 46 }, { 0, 3, 10, 39 }, { 0, -1, -1, 85 } };

	public Stack actionQueue = new Stack();
	public int scrollTop = 0;
	public int pendingIndex = -1;
	public Vector dialogQueue = null;
	public long startTime;
	public Actor focusSprite;
	public int anchorY;
	public int originX;
	public int originY;
	public int[] bossOffsets;
	public Actor bossSprite;
	public int bossScale;
	public int bossRage;
	public boolean bossDefeated;
	public int boardStep;

	/** Slot table: spawn time, timer, start x, start y, column, row. */
	public int[][] hitGrid;
	/** Cursor column (0..4) on the slot board. */
	public int lastBoardIndex = -1;
	/** Cursor row (0..2) on the slot board. */
	public int initStars = -1;
	public Actor[] slotSprites;
	public Actor[][] slotGrid;
	public int bonusTimer;
	public int slotTime;
	/** Slot sprites still to be released; reaching 0 ends the round. */
	public int count;
	public int waveDuration;
	public int[][] spawnSchedule;
	public int hazardY;
	public Actor[] bossParts;
	public int[][] routeNodes;
	public int[][] routeCosts;

	/** Key codes for the symbols of an input sequence. */
	public static int[] keyActions = { 1, 6, 2, 5, 8 };

	public static short[][] glyphs;
	public static short[] fontWidths;
	public static short[][][] animationData;

	/** Nesting depth of open menus. */
	public int frozenTicks;
	/** Menu progress, 0..1000. */
	public int clearBoss;
	/** Menu layout: 0 loading bar, 1 text list. */
	private int bonusBase;
	public boolean busy;
	public int[] pendingMenu;
	public boolean exiting;
	public int fadeAlpha;
	public int fadeTime;
	public Vector menuEntries;
	/** First visible line of the menu list. */
	public int ammoReserve;
	/** Number of visible lines of the menu list. */
	public int flashAlpha;
	public int bonusScore;
	public int cancelScreen;
	public int continuesLeft;
	public StringBuffer nameBuffer;
	public int actionId;
	public int animStep;
	public static EffectType[] effectSprites;
	public static Slot[] effectImages;

	public final void paintOverlay2(Painter g) {
		if (bossDefeated) {
			paintBossFight(g);
			return;
		}
		if (bossRage >= 65536)
			return;
		paintEnemies(g);
		// bossRage is a 16.16 fraction and nothing is drawn once it reaches 65536; the clipped
		// strip rises 40 pixels over the full range, so a value of 32768 puts its top at 281 - 20
		// = 261.
		drawClipped(g, 221, 259, g.getClipX(), g.getClipY() + 281 - 40 * bossRage / 65536, g.getClipWidth(),
				g.getClipHeight(), 1119, 1120);
		GameCanvas.drawImage(g, 1121, 221, 281 - 40 * bossRage / 65536);
		GameCanvas.drawImage(g, isBlinkOn() ? 7 : 6, 222, 229);
		final int dy = bossSprite.position[1] - player.position[1];
		// The bar is 96 pixels wide when the two sprites share a y position and shrinks to 0 when
		// dy equals bossOffsets[2], which must not be 0.
		drawClipped(g, 90, 17, 42, 0, (bossOffsets[2] - dy) * 96 / bossOffsets[2], g.getClipHeight(), 951, 950);
		GameCanvas.drawString(g, readString(155), 0, 89, 33, 3, 0xffffff);
		// 1310720 is 20 << 16 in the same fixed-point units as the positions.
		if (isBlinkOn() && GameCanvas.distance(player.position, bossSprite.position) < 1310720) {
			if (0 == bossSprite.tag)
				return;
			GameCanvas.drawString(g, readString(150), 2, 123, 159, 3, 0xff0000);
		}
	}

	/**
	 * Raises the fill height by 80 pixels per second until it reaches the screen height.
	 */
	public final void advanceFill(int t) {
		if (boardStep >= GameCanvas.screenHeight)
			return;
		// t is in milliseconds and integer division drops fractions, so t = 16 adds 1 pixel but a
		// frame shorter than 13 ms adds nothing.
		boardStep = Math.min(boardStep + 80 * t / 1000, GameCanvas.screenHeight);
		// The early return above keeps this message and trigger from firing more than once.
		if (GameCanvas.screenHeight == boardStep) {
			queueMessage(readString(153), 12);
			addTriggerEntry(2000, -1, 39, 0, 0);
		}
	}

	/**
	 * Draws diagonal lines up to the current fill height.
	 */
	public final void paintBossFight(Painter g) {
		g.setColor(0);
		final int width = g.getClipWidth();
		final int step = this.boardStep;
		final int x2 = g.getClipX() + g.getClipWidth();
		final int y2 = g.getClipY() + g.getClipHeight();
		// Lines are 2 pixels apart and slope 45 degrees; running x past the right edge by step
		// lets lines that start off screen still cross into the fill.
		for (int x = x2 - width + step % 2, y = y2 - step; x < x2 + step; x += 2)
			g.drawLine(x, y, x - step, y2);
	}

	/**
	 * Layout: a short row count, then 6 ints per row in the order given on hitGrid.
	 */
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
		// The cursor keeps its position from the previous round and is centred only when it was
		// never set.
		if (lastBoardIndex < 0)
			lastBoardIndex = 2;
		if (initStars < 0)
			initStars = 1;
		// Each sprite leaving the board decrements this, so the round ends after every row has
		// been released once.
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
	 * Afterwards updateGame2 and isCursorFree must not run until setSlotConfig is called again,
	 * because they dereference the nulled arrays.
	 */
	public final void releaseSlots() {
		for (int i = 0; i < slotSprites.length; i++)
			removeObject(slotSprites[i]);
		hitGrid = null;
		slotGrid = null;
		slotSprites = null;
	}

	public final void updateGame2(int t) {
		slotTime += t;
		// createSlotSprite fills the entry, so each row spawns once, on the first frame after its
		// spawn time.
		for (int i = 0; i < hitGrid.length; i++)
			if (null == slotSprites[i] && slotTime > this.hitGrid[i][0])
				createSlotSprite(i);
		bonusTimer = Math.max(0, bonusTimer - t);
		// cursor movement and firing
		if (isKeyPressed(2))
			lastBoardIndex = Math.max(lastBoardIndex - 1, 0);
		else if (isKeyPressed(5))
			lastBoardIndex = Math.min(lastBoardIndex + 1, 4);
		else if (isKeyPressed(1))
			initStars = Math.max(initStars - 1, 0);
		else if (isKeyPressed(6))
			initStars = Math.min(initStars + 1, 2);
		else if (isKeyPressed(8) && 0 == bonusTimer && isCursorFree()) {
			final int dx = slotX(lastBoardIndex) - originX;
			final int dy = slotY(initStars) - originY;
			final Actor la = slotGrid[lastBoardIndex][initStars];
			scratch[0] = player.position[0] + offsetXFor(dx, dy);
			scratch[1] = player.position[1] + offsetYFor(dx, dy);
			scratch[2] = 0;
			player.moveTo(0, scratch, la.id, 0);
			bonusTimer = 0;
			if (null != la)
				la.timer = hitGrid[la.tag][1];
		}
		for (int i = 0; i < slotSprites.length; i++) {
			final Actor la = slotSprites[i];
			// A timer of 0 means the sprite was already released, which keeps releaseSprite from
			// running twice for it.
			if (null == la || la.hasFlag(8) || 0 == la.timer)
				continue;
			// Timers run only while the sprite rests in its cell (state 0), not while it travels.
			if (0 == la.state)
				la.timer = Math.max(0, la.timer - t);
			if (0 == la.timer) {
				// send the sprite back to its start position
				final int dx = this.hitGrid[la.tag][2] - originX;
				final int dy = this.hitGrid[la.tag][3] - originY;
				la.state = 2;
				la.setTarget(player.position[0] + offsetXFor(dx, dy), player.position[1] + offsetYFor(dx, dy));
				la.aimAt(player.position, 0);
				releaseSprite(la, 2000);
			}
		}
	}

	public final void paintTrack(Painter g) {
		GameCanvas.drawImage(g, isCursorFree() ? 1107 : 1106, slotX(lastBoardIndex), slotY(initStars));
		paintHud(g);
	}

	/** Screen x of the centre of a board column. */
	public final int slotX(int i) {
		// Columns are 42 pixels wide, so centres run from 34 (column 0) to 202 (column 4).
		return 13 + i * 42 + 21;
	}

	/** Screen y of the centre of a board row. */
	public final int slotY(int i) {
		// Rows are 67 pixels high, so centres run from 41 (row 0) to 175 (row 2).
		return 8 + i * 67 + 33;
	}

	public final void createSlotSprite(int p) {
		final int l[] = hitGrid[p], dx = l[2] - originX, dy = l[3] - originY;
		final Actor la = spawnObjectAt(12, false, 0, player.position[0] + offsetXFor(dx, dy),
				player.position[1] + offsetYFor(dx, dy), 0);
		slotSprites[p] = la;
		counters[6]++;
		la.tag = p;
		la.timer = l[1];
		la.cell[0] = la.cell[1] = -1;
		final int column = l[4], row = l[5];
		// A later row naming the same cell replaces the earlier sprite in the grid.
		slotGrid[column][row] = la;
		la.cell[0] = column;
		la.cell[1] = row;
		// move to its board cell
		final int cellDx = slotX(column) - originX;
		final int cellDy = slotY(row) - originY;
		// State 2 while travelling keeps the timer frozen until the sprite arrives.
		la.state = 2;
		la.setTarget(player.position[0] + offsetXFor(cellDx, cellDy), player.position[1] + offsetYFor(cellDx, cellDy));
	}

	public final void removeAndDelay(Actor la) {
		releaseSprite(la, 1000);
		counters[5]++;
		GameCanvas.vibrate(700);
	}

	/** Whether the cell under the cursor holds a resting sprite. */
	public final boolean isCursorFree() {
		final Actor la = slotGrid[lastBoardIndex][initStars];
		if (null != la && 0 == la.state)
			return true;
		else
			return false;
	}

	public final void releaseSprite(Actor la, int t) {
		// A cell of -1 means the sprite is not on the board. The count still drops on every call,
		// and the end trigger fires only when it hits exactly 0.
		final int r = la.cell[0], c = la.cell[1];
		if (r >= 0 && c >= 0)
			slotGrid[r][c] = null;
		count--;
		if (0 == count)
			addTriggerEntry(t, -1, 28, 0, 0);
	}

	/**
	 * Layout: an int duration, a short row count, then 5 ints per row: reload time, start x, start
	 * y, end x, end y.
	 */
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
		// hazardY counts down from the duration read with the schedule.
		hazardY = waveDuration;
		bossParts = new Actor[spawnSchedule.length];
		for (int i = 0; i < bossParts.length; i++) {
			final int dx = spawnSchedule[i][1] - originX;
			final int dy = spawnSchedule[i][2] - originY;
			bossParts[i] = spawnObjectAt(12, false, 0, player.position[0] + offsetXFor(dx, dy),
					player.position[1] + offsetYFor(dx, dy), 0);
			final int moveDx = spawnSchedule[i][3] - spawnSchedule[i][1];
			final int moveDy = spawnSchedule[i][4] - spawnSchedule[i][2];
			bossParts[i].state = 2;
			bossParts[i].setTarget(bossParts[i].position[0] + offsetXFor(moveDx, moveDy),
					bossParts[i].position[1] + offsetYFor(moveDx, moveDy));
			// tag serves as the part's countdown and is reloaded from column 0.
			bossParts[i].tag = spawnSchedule[i][0];
		}
	}

	public final void loadBlockTables() {
		routeNodes = createSpriteRows(2, 1075);
		routeCosts = createSpriteRows(2, 1076);
	}

	public final void releaseWaveSprites() {
		for (int i = 0; i < bossParts.length; i++)
			removeObject(bossParts[i]);
		bossParts = null;
		spawnSchedule = null;
	}

	public final void clearBlockTables() {
		routeNodes = null;
		routeCosts = null;
	}

	public final void animateBlocks(int t) {
		// The products are 5 × 1.2 and 5 × 1.5 in 16.16, roughly 0x60000 and 0x78000.
		placeSprites(t, routeNodes, GameCanvas.fixedMul(0x50000, 0x13333), 1075);
		placeSprites(t, routeCosts, GameCanvas.fixedMul(0x50000, 0x18000), 1076);
	}

	public final void updateWaves(int t) {
		if (hazardY > 0) {
			hazardY = Math.max(0, hazardY - t);
			for (int i = 0; i < bossParts.length; i++) {
				if (0 == bossParts[i].state)
					bossParts[i].tag = Math.max(0, bossParts[i].tag - t);
				if (0 == bossParts[i].tag) {
					GameCanvas.copyPoint(scratch, bossParts[i].position);
					scratch[1] -= 655360;
					bossParts[i].aimAt(scratch, 0);
					bossParts[i].tag = spawnSchedule[i][0];
				}
			}
			// When the wave time runs out, every part is sent back to its start.
			if (0 == hazardY)
				resetWaveSprites();
		} else if (0 == player.state) {
			// finished once every part has come to rest
			int i;
			// The empty loop stops at the first part still moving.
			for (i = 0; i < bossParts.length && 0 == bossParts[i].state; i++)
				;
			if (bossParts.length == i)
				destroyBoss();
		}
		// Movement continues while the wave runs or while the player fails the clearance check.
		if (hazardY > 0 || !checkClearance(player))
			moveCursor(0x2c000);
	}

	public final void paintDrawables(Painter g, byte l) {
		if (1 != l)
			return;
		applyViewport(g);
		drawSprites(g, routeNodes, 1075);
		drawSprites(g, routeCosts, 1076);
		restoreViewport(g);
	}

	public final void paintScene(Painter g) {
		paintHud(g);
	}

	/** Sends every wave sprite back to its start position. */
	public final void resetWaveSprites() {
		for (int i = 0; i < bossParts.length; i++) {
			final int dx = spawnSchedule[i][1] - spawnSchedule[i][3];
			final int dy = spawnSchedule[i][2] - spawnSchedule[i][4];
			bossParts[i].state = 2;
			bossParts[i].setTarget(bossParts[i].position[0] + offsetXFor(dx, dy),
					bossParts[i].position[1] + offsetYFor(dx, dy));
		}
	}

	public final void readAnimations(DataInputStream k) throws IOException {
		animationData = GameCanvas.readSequences(k);
	}

	/** Draws one sequence symbol on its background, kept inside the clip. */
	public static final void drawGlyph(Painter g, int x, int y, int glyph, int row) {
		// If the glyph is wider than the clip, the left clamp runs last and wins.
		final int halfWidth = GameCanvas.imageWidth(glyphs[row][glyph]) / 2;
		if (x + halfWidth > g.getClipX() + g.getClipWidth())
			x = g.getClipX() + g.getClipWidth() - halfWidth;
		if (x - halfWidth < g.getClipX())
			x = g.getClipX() + halfWidth;
		GameCanvas.drawImage(g, fontWidths[row], x, y);
		GameCanvas.drawImage(g, glyphs[row][glyph], x, y);
	}

	public static final boolean isBlinkOn() {
		// Toggles every 200 ms, giving a 400 ms blink cycle.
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
		// The time left does not drop during phase 1. A wrong key is ignored, and only the
		// expected key advances q[6].
		final int l = q[4];
		if (1 != l)
			q[5] = Math.max(q[5] - dt, 0);
		switch (l) {
			case 1:
				q[4]++;
				if (q[3] < 0)
					q[2] = GameCanvas.randomInt(animationData[q[1]].length);
				else
					q[2] = q[3];
				break;
			case 2:
				q[4]++;
				// Unless q[7] is 1, each symbol gets the full time limit; with 1, one limit covers
				// the whole sequence.
				if (1 != q[7])
					q[5] = q[0];
				break;
			case 3:
				if (0 == q[5]) {
					// On timeout the time is refilled and phase 6 reports failure on the next
					// step.
					q[4] = 6;
					q[5] = q[0];
				} else {
					final short[] s = animationData[q[1]][q[2]];
					final int pos = q[6];
					if (GameScreen.instance.isKeyPressed(GameScreen.keyActions[s[pos]])) {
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

	/**
	 * Reports the same codes as stepAnimState without advancing the state.
	 */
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
		final boolean cb = !GameScreen.instance.busy && isBlinkOn();
		// With anchor bit 1 set the row is centred: 5 symbols of 32 pixels shift x left by 80.
		if (0 != (1 & anchor))
			x -= 32 * s.length / 2;
		for (int j = 0; j < s.length; j++) {
			// Entered symbols use font row 2 and pending ones row 0; the current one blinks to row
			// 1 while waiting for input.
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
		// Only the outermost open sets up the menu; nested opens just deepen the count, and each
		// must be matched by leaveMenu.
		if (frozenTicks++ == 0) {
			bonusBase = mode;
			if (bonusBase != 0)
				GameCanvas.setAutoPaint(false);
			ammoReserve = 0;
			// A 14-pixel line gives 15 visible lines. A font taller than 217 pixels gives 0, and
			// the page arithmetic in paintList then divides by zero.
			flashAlpha = 217 / GameCanvas.fontHeight(1);
			if (param != null)
				menuEntries = GameCanvas.wrapText(param, 1, 199);
			else
				menuEntries = null;
			clearBoss = 0;
			pushSoftkeys(-1, -1);
		}
		if (bonusBase == 1)
			super.paintMode = 1;
		advanceMenuTimer(0);
	}

	public final void finishMenu(boolean abort) {
		// Completing sets progress to 1000 so the accept keys in updateMenu become active.
		advanceMenuTimer(1000);
		if (abort)
			flushKeys();
		else
			leaveMenu();
	}

	public final void advanceMenuTimer(int t) {
		// Progress never goes back, and repaints happen only while a menu is open.
		if (frozenTicks > 0 && t >= clearBoss) {
			clearBoss = t;
			repaintScreen();
		}
	}

	public final void updateMenu() {
		super.inputTimer = 0L;
		// set while the last page of the list is shown
		boolean disabled = true;
		if (null != menuEntries) {
			disabled = ammoReserve + flashAlpha < menuEntries.size() ? false : true;
			if (isKeyPressed(1))
				ammoReserve = ammoReserve - flashAlpha >= 0 ? ammoReserve - flashAlpha : 0;
			else if (isKeyPressed(6) || isKeyPressed(8) || isKeyCodePressed(-7))
				ammoReserve = disabled ? ammoReserve : ammoReserve + flashAlpha;
		}
		if (clearBoss >= 1000) {
			// The confirm softkey appears only on the last page; before that the right softkey
			// pages forward.
			setSoftkeys(disabled ? 3 : 6, disabled ? -1 : 4);
			if (isKeyCodePressed(-8)) {
				flushKeys();
				leaveMenu();
				setPendingState(17, null);
				return;
			}
			if (disabled && (isKeyPressed(8) || isKeyCodePressed(-7))
					|| super.softkeys[1] == 4 && isKeyCodePressed(-6)) {
				super.confirmSelection();
				leaveMenu();
				resetAndCollect();
			}
		}
	}

	public final void leaveMenu() {
		// Only closing the outermost menu clears its state.
		if (--frozenTicks == 0) {
			menuEntries = null;
			if (bonusBase == 1)
				super.paintMode = 1;
			setSoftkeys(-1, -1);
		}
	}

	public final void paintMenu(Painter g) {
		switch (bonusBase) {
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
		GameCanvas.drawString(g, readString(2), 0, g.getClipWidth() / 2, g.getClipHeight() / 2, 3, 0xffffff);
		g.setColor(0xffffff);
		final int x = (GameCanvas.screenWidth - 84) / 2;
		final int y = GameCanvas.screenHeight - 20;
		g.drawRect(x - 2, y - 2, 87, 7);
		// The bar is 84 pixels at 1000, so progress 500 fills 42.
		g.fillRect(x, y, 84 * clearBoss / 1000, 4);
	}

	/** Scrollable text list with a title. */
	private void paintList(Painter g) {
		drawBackground(g, 0, 0, 240, 320);
		GameCanvas.drawImage(g, 1064, 120, 162);
		GameCanvas.drawLines(g, GameCanvas.wrapText(itemNames[cr], 2, 240), 2, 120, 6, 3, 0xa0e6ff);
		if (null != menuEntries && !menuEntries.isEmpty()) {
			final int lineH = GameCanvas.fontHeight(1);
			for (int row = ammoReserve; row < Math.min(menuEntries.size(), ammoReserve + flashAlpha); row++)
				GameCanvas.drawString(g, (String) menuEntries.elementAt(row), 1, 15,
						57 + (row - ammoReserve) * lineH, 20, 0xa0e6ff);
			// line count rounded up to whole pages
			final int pages = ((menuEntries.size() - 1) / flashAlpha + 1) * flashAlpha;
			if (1000 == clearBoss)
				drawScrollBar(g, 224, 63, 267, 63 + ammoReserve * 204 / pages,
						63 + (ammoReserve + flashAlpha) * 204 / pages, 10, true, ammoReserve > 0,
						ammoReserve + flashAlpha <= menuEntries.size() - 1);
		}
		if (1000 != clearBoss) {
			GameCanvas.drawString(g, readString(84), 2, 120, 302, 17, 0xa0e6ff);
			g.setColor(0xa0e6ff);
			g.fillRect(6, 298, 228 * clearBoss / 1000, 4);
		}
	}

	public final void showDefaultMenu() {
		toggleMenu(defaultCodes);
	}

	public final boolean canOpenMenu() {
		// With its initial value 16 this bit is set, so the menu stays blocked until the bit is
		// cleared.
		if (0 != (defaultSpacing & 0x10)) return false;
		if (frozenTicks > 0) return false;
		return true;
	}

	public final void toggleMenu(int[] codes) {
		if (!canOpenMenu()) return;
		menuEntries = null;
		pendingMenu = codes;
		// Each call flips between paused-with-menu and resumed.
		busy = !busy;
		GameCanvas.setPaused(busy);
		if (busy) {
			pushSoftkeys(-1, -1);
			showMenu(pendingMenu);
		} else {
			resetAnchor();
			resumeGame();
		}
	}

	public final void updatePending() {
		if (exiting) {
			if (isBackKeyPressed()) {
				clearMessage();
				exiting = false;
			}
			scrollMessage();
		}
	}

	public final void paintSubmenu(Painter g) {
		if (!busy)
			return;
		if (exiting) {
			paintMessage(g);
		} else {
			GameCanvas.drawImage(g, 1060, 121, 0x9a);
			if (null == menuEntries) {
				final Vector lines = GameCanvas.wrapText(readString(57), 2, 232);
				// Lines are stacked upward so the last one sits at y 22.
				for (int i = 0; i < lines.size(); i++)
					GameCanvas.drawString(g, (String) lines.elementAt(i), 2, 119,
							22 + (i - lines.size() + 1) * GameCanvas.fontHeight(2), 0x21, 0xa3e6ff);
			} else if (null != dialogQueue)
				GameCanvas.drawLines(g, dialogQueue, 2, 119, 22, 0x21, 0xa3e6ff);
			if (menuEntries != null)
				GameCanvas.drawLines(g, menuEntries, 0, 120, 135, 3, 0xa3e6ff);
			int offset = 0;
			if (menuEntries != null)
				offset = menuEntries.size() * GameCanvas.fontHeight(0);
			// The box shrinks by the height of the entries drawn above it.
			drawMessageBox(g, 20, 25 + offset, 200, 265 - offset);
		}
	}
}
