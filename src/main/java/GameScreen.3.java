import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

// Main gameplay canvas: levels, actors, menus and rendering.
public final class GameScreen extends GameCanvas {
	public static GameScreen screen;
	public static int[] m_mark1 = new int[3];
	public static int[] m_mark2 = new int[3];
	/**
	 * Shared by paintGauge and drawCappedBar, so those calls must not nest.
	 */
	public static int[] savedClip = new int[4];
	public int flags;
	public int areaLeft;
	public int areaTop;
	public int areaRight;
	public int areaBottom;
	public int areaSpan;
	public int posX;
	public int posY;
	public int offsetX;
	public int offsetY;
	public int startX;
	public int startY;
	public int targetX;
	public int targetY;
	public static int gameMode = 16;
	public int[] levelInfo = null;
	public static String webLink = null;
	public Actor player;
	public Vector actors = new Vector<>();
	public byte[] mapBytes;
	public short combatState;
	public Vector channels;
	public boolean fullMode;
	public static int sharedState;
	public static final int[][] splashTable = {{2000, 0, 1128, 178, 16777215}};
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
	public Animation animation;
	public byte[][] byteBlocks = new byte[1][];
	public int progress;
	public int[] counters = new int[16];
	public byte itemCount = 0;
	public int[][] points;
	public int[][] stageTable;
	public String[] texts;
	public byte savedStage;
	public byte chosenStage;
	public byte activeStage;
	public byte pendingStage;
	public static int[] stageMenu = {75, 76, 77};
	public static int[] quitMenu = {36, 22};
	public static int[] restartMenu = {38, 22};
	public static int[] optionsMenu = {40, 23, 25};
	public static int[] playMenu = {30, 31, 35};
	/**
	 * Menus are matched by array identity, not content. refreshSoftKeys rewrites these static
	 * arrays in place, so the references stay the same.
	 */
	public static final int[][] menuTable = {playMenu, optionsMenu, quitMenu, restartMenu, stageMenu, infoMenu};
	// per menu: initial selection, left and right soft key labels, title text id
	public static final int[][] menuSettings = {{0, 3, 10, 29}, {0, 16, 10, 20}, {1, -1, -1, 46}, {1, -1, -1, 46},
			{0, 3, 10, 39}, {0, -1, -1, 85}};
	public Stack menuStack = new Stack<>();
	public Stack menuSourceStack = new Stack<>();
	public int selection = 0;
	public int scrollTop = 0;
	public int pendingItem = -1;
	public Vector menuTitleLines = null;
	public Vector savedSelections = new Vector<>();
	public long starStartTime;
	public int[] starX = null;
	public int[] starY = null;
	public int starAreaWidth;
	public int starAreaHeight;
	public static int flashTimer = 0;
	public int gameState;
	public int stateTimer;
	public Actor targetActor;
	public boolean hasTargets;
	public Object[] levelObjects;
	public int[] levelObjectTypes;
	public int selectedObject;
	public int viewX;
	public int viewY;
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
	public boolean inGame;
	public boolean menuLocked;
	public Vector cachedText;
	public String pendingName;
	public int actionCounter;
	public byte currentMenuIndex = -1;
	public static final int[][] paletteTable;
	public static int[] activePalette;

	public final void paintMenuItems(Painter painter, int x, int y, int width, int height) {
		int[] currentMenu = (int[]) menuStack.peek();
		int cellHeight = fontHeight(2);
		// If the area is shorter than one row, this is 0, last becomes scrollTop - 1 and nothing
		// is drawn.
		int visibleItemCount = Math.min(height / cellHeight, currentMenu.length);
		int space = (height - visibleItemCount * cellHeight) / 2;
		y += space;

		// Clamp scrollTop so the selected row stays visible. For example, with 4 visible rows,
		// selection 6 and scrollTop 0, this gives min(6, max(0, 3)) = 3, so rows 3 to 6 are drawn.
		scrollTop = Math.min(selection, Math.max(scrollTop, selection - visibleItemCount + 1));

		final int last = scrollTop + Math.min(visibleItemCount, currentMenu.length - scrollTop) - 1;

		final int offset = scrollTop * cellHeight;
		// Rows are drawn at i * cellHeight, so shifting by -offset puts row scrollTop at y. The
		// translate at the end must undo exactly this amount.
		painter.translate(0, y - offset);
		for (int i = scrollTop; i <= last; i++) {
			drawMenuItem(painter, readString(currentMenu[i]),
					2, x + width / 2, i * cellHeight,
					i == selection);
		}
		painter.translate(0, -y + offset);
	}

	public final void drawMenuItem(Painter painter, String text, int style, int x, int y, boolean selected) {
		drawString(painter, text, style, x, y, 17, 0x8EC7D6);

		if (selected) {
			final int height = fontHeight(style);
			final int width = stringWidth(style, text);
			int sX = x - width / 2;

			painter.setColor(0xA3E6FF);
			painter.drawRoundRect(sX - 2 - 1, y + 1 - 2, width + 4, height, 5, 5);
		}
	}

	public final void initStars() {

		starStartTime = currentTime();

		starX = new int[120];
		starY = new int[120];

		starAreaWidth = 240;
		starAreaHeight = 320;

		for (int i = 0; i < 120; i++) {
			starX[i] = random(starAreaWidth);
			starY[i] = random(starAreaHeight);

		}

	}

	public final void paintStarLayer(Painter painter, int x, int y, int width, int height) {
		painter.setColor(0);

		painter.fillRect(x, y, width, height);

		int mx = scale((int) (currentTime() - starStartTime), 983);
		int my = scale((int) (currentTime() - starStartTime), 0);

		for (int i = 0; i < 120; i++) {

			paintColorBand(painter, i, 120);

			int px = x + (starX[i] + mx) % width;
			int py = y + (starY[i] + my) % height;

			painter.drawLine(px, py, px, py);

		}

	}

	public final void paintIntroScreen(Painter painter) {
		drawSprite(painter, 1063, 120, 160);
	}

	public final void paintOutroScreen(Painter painter) {
		drawSprite(painter, 1061, 120, 160);
	}

	public final void paintDialog(Painter painter) {
		synchronized (this) {

			paintStarLayer(painter, 0, 0, 240, 320);

			// Stack.peek throws EmptyStackException when no menu is open, so painting here
			// requires an open menu.
			menuSourceStack.peek();
			if (null != menuTitleLines) {
				paintOutroScreen(painter);
				drawLines(painter, menuTitleLines, 2, 119, 1, 17, 0xA0E6FF);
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

			// Canvas.getGameAction throws IllegalArgumentException for codes that are not valid
			// keys. Catching it still lets the soft key checks below run.
			try {

				int handler = getGameAction(keyCode);

				if (!menuLocked) {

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

			// Key -8 picks the first of items 19, 18 and 22 in the open menu. If none is present,
			// it picks 22 when the right soft key label is 10.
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
			} else if (keyCode == -6 && super.softKeyLabels[1] == 10 && !menuLocked) {
				pendingItem = 22;
			}

			if (-1 != pendingItem) {
				startTransition();

			}

			if (menuStack.empty()) {
				return;
			}
			// Re-read the top menu after the transition, so the clamp applies to whatever menu is
			// open now.
			currentMenu = (int[]) menuStack.peek();
			// Clamp to 0 .. length - 1 after UP/DOWN have moved freely. An empty menu leaves
			// selection at -1.
			selection = Math.max(0, selection);
			selection = Math.min(selection, currentMenu.length - 1);

			syncSelection();
		}

	}

	public final void syncSelection() {
		int[] currentMenu = (int[]) menuStack.peek();
		// Within the options menu, the left soft key label is 3 when item 40 is selected and 16
		// otherwise.
		if (optionsMenu == (int[]) menuSourceStack.peek()) {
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
		// Swaps items 23 and 24 in every open filtered menu and in optionsMenu itself, so the
		// change survives the next push.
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
				res = !inGame;
				break;
			case 30:
				// Only a saved stage from 1 to stageTable.length - 1 enables item 30.
				res = savedStage > 0 && savedStage < stageTable.length;
				break;
			case 33:
				res = counters[8] > 0;
				break;
			case 35:
				res = 0 != itemCount;
				break;
			case 40:
				res = 0 != itemCount && !inGame;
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
				startTransition();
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
				if (currentMenuIndex != -1 && !inGame
						&& gameMode != 18) {
					setPendingState(22, null);
					break;
				}
				// Back from the stage menu swaps in the play menu through replaceMenu rather than
				// a plain pop.
				if (menuSourceStack.peek() == stageMenu) {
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
					if (!inGame) {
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
				if (inGame) {
					menuLocked = true;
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
				pendingStage = chosenStage;
				startStage(true);
				break;
			case 31:
				selectStateBuffer(0, true);
				if (savedStage > 0 && savedStage < stageTable.length) {
					setPendingState(19, new int[]{46, 48, 31, 17, 1});
				} else {
					pushMenu(stageMenu);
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
				pendingName = null;
				setPendingState(21, null);
				break;
			case 35:
				selectStateBuffer(1, true);
				setPendingState(22, null);
				break;
			case 36:
				showDefaultMenu();
				popCommand();
				setPendingState(17, null);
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
				if (gameMode != 18) {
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
				// Stage items are never filtered by isItemEnabled, so the row index 0 to 2 is the
				// stage number.
				pendingStage = (byte) selection;
				if (currentMenuIndex != -1) {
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

		resetMarkerTable();

		setFade(false, 0, 0);
		chosenStage = pendingStage;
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
		// One saved selection per menu depth, slots 0 to 4. pushMenu reads the slot one past the
		// current depth, so at most four menus can be nested before elementAt runs past the end.
		// setSize keeps existing entries and only nulls are set to 0.
		savedSelections.setSize(5);
		for (int i = 0; i < savedSelections.size(); i++) {
			if (null == savedSelections.elementAt(i)) {
				savedSelections.setElementAt(new Integer(0), i);
			}
		}
		pushMenu(m);
		cachedText = null;
	}

	public final void pushMenu(int[] m) {
		// The parent's selection is stored at the parent's depth before the push. popMenu stores
		// the child's selection at the child's depth and then reads the parent's slot back, so
		// both sides must keep this indexing.
		savedSelections.setElementAt(new Integer(selection), this.menuStack.size());

		// Two passes over the same items: the first counts the enabled entries, the second fills
		// an array of that size. Enabled state must not change between the passes.
		int[] items = new int[collectEnabled(m, null)];
		collectEnabled(m, items);

		this.menuStack.push(items);
		this.menuSourceStack.push(m);
		scrollTop = 0;
		selection = ((Integer) savedSelections.elementAt(this.menuStack.size()))
				.intValue();
		menuTitleLines = null;
		for (int i = 0; i < menuTable.length; i++) {
			if (m != menuTable[i]) {
				continue;
			}
			// Menus listed in menuTable drop the restored selection in favour of their fixed
			// initial one. Soft key labels of -1, -1 leave the current soft keys untouched.
			selection = menuSettings[i][0];
			if (menuSettings[i][1] != -1 || menuSettings[i][2] != -1) {
				setSoftKeys(
						menuSettings[i][1], menuSettings[i][2]);
			}
			if (menuSettings[i][3] >= 0) {
				menuTitleLines = wrapText(readString(menuSettings[i][3]), 2,
						223);
			}
			break;
		}

		if (restartMenu == m) {
			setMessage(readString(!inGame && counters[8] <= 0 ? 50 : 49));
		}
		if (quitMenu == m) {
			setMessage(readString(!inGame && counters[8] <= 0 ? 52 : 51));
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
		menuTitleLines = null;

		for (int i = 0; i < menuTable.length; i++) {
			if (m == menuTable[i]) {
				// Only menus that set their own soft keys restore the previous ones when closed.
				// The title is rebuilt for the menu now on top, which is null when the stack is
				// empty.
				if (menuSettings[i][1] != -1 || menuSettings[i][2] != -1) {
					restoreSoftKeys();
				}
			} else if (currentMenu == menuTable[i] && menuSettings[i][3] >= 0) {
				menuTitleLines = wrapText(readString(menuSettings[i][3]), 2,
						223);
			}
		}

		selection = ((Integer) savedSelections.elementAt(this.menuStack.size()))
				.intValue();
		cachedText = null;
	}

	public final void replaceMenu(int[] menu) {
		enterState(17, (int[]) null);
		pushMenu(menu);
	}

	public final void decrementFlash(int d) {
		// Never drops below 0, so the blink test at 0 stays stable.
		flashTimer = Math.max(0, flashTimer - d);
	}

	public final void resetFlash() {
		flashTimer = 1000;
	}

	public final void paintPlayerBar(Painter painter) {

		if (null == player || isCountdownActive() || hasPendingCommands()
				|| inGame) {
			return;
		}

		// bar
		switch (stageTable[activeStage][5]) {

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
		drawSprite(painter, 900, 9, 313);
	}

	public final void paintTimerBar(Painter painter) {

		drawSprite(painter, 925, 120, 313);

		// Width scales with health: 50 of 100 gives 167 * 50 / 100 = 83. A max health of 0 would
		// divide by zero.
		drawCappedBar(painter, 121, 313, 38, 309, 167 * player.health
				/ player.type.getMaxHealth(), 9, 922, 923);

		if (1 == stageTable[activeStage][5]) {

			drawString(painter, "" + counters[7] + "/" + 5, 0, 281, 312,
					3, 0xFFFFFF);

			// Blinks while flashTimer runs. It is drawn when the hundreds digit is even, e.g.
			// shown at 850 and hidden at 950.
			if (flashTimer == 0 || 0 == (flashTimer / 100 % 2)) {
				// Fill rises from y 319 by 42 * counters[7] / 5. With counters[7] = 2 this gives
				// 319 - 16 = 303.
				drawCappedBar(painter, 227, 298, 216, 319 - 42 * counters[7]
						/ 5, 23, 42, 927, 926);
			}

		}

	}

	public final void paintEnergyBar(Painter painter) {

		drawSprite(painter, 925, 120, 313);
		// This bar grows as health drops: 25 of 100 gives 109 * 75 / 100 = 81.
		paintGauge(painter, 946, 97, 313, 947, 948, 65, 313, 109 * (player.type.getMaxHealth() - player.health)
				/ player.type.getMaxHealth());

	}

	public final void paintHealthBar(Painter painter) {
		drawSprite(painter, 925, 120, 313);
		drawCappedBar(painter, 125, 312, 20, 308, 211 * player.health
				/ player.type.getMaxHealth(), 9, 918, 919);

	}

	public final void paintGauge(Painter painter, int background, int background_x,
			int background_y, int gauge_last, int gauge_first,
			int gauge_x, int gauge_y, int width) {

		drawSprite(painter, background, background_x, background_y);

		int imageRef_of_gauge_last = gauge_last;

		// Shortened by half the end cap width, so the cap drawn at gauge_x + width is centred on
		// the fill's end.
		width = width - spriteWidth(gauge_first) / 2;

		// table render unit size

		short unit = spriteWidth(gauge_last);

		saveClip(painter, savedClip);
		painter.setClip(gauge_x, painter.getClipX(), width, painter.getClipHeight());

		// tile repeat draw

		for (int k = 0; k <= width / unit; k++) {
			drawSprite(painter, imageRef_of_gauge_last, gauge_x + k * unit
					+ unit / 2, gauge_y);
		}
		restoreClip(painter, savedClip);

		// last sprite draw

		drawSprite(painter, gauge_first, gauge_x + width, gauge_y);
	}

	public final void drawCappedBar(Painter painter, int x, int y, int clipX, int clipY,
			int width, int height, int back, int front) {
		saveClip(painter, savedClip);

		drawSprite(painter, back, x, y);
		// The back sprite is drawn in full. The front is clipped to the filled part relative to
		// the current clip origin, then the clip is restored.
		painter.setClip(painter.getClipX() + clipX, painter.getClipY() + clipY, width,
				height);

		drawSprite(painter, front, x, y);
		restoreClip(painter, savedClip);

	}

	public final void startLevel() {
		activePalette = paletteTable[0];
		offsetX = 0;
		offsetY = 0;
		posX = startX;
		posY = startY;
		flags |= 0x1001;
		resetWorld();
		prepareLevel();
		clearGrid();
		loadLevelGraphics(levelInfo[1]);
		setProgress(800);
		try {
			// Map, waves and actors are read in sequence from one stream, so this order must match
			// the resource layout. Any read error is swallowed and the level continues with
			// whatever was loaded.
			DataInputStream stream = openResource("/Levels.bin", levelInfo[2]);
			readMap(stream);
			setProgress(850);
			readWaves(stream);
			readActors(stream);
			stream.close();
		} catch (Exception ex) {
		}
		System.gc();
		gameState = 1;
		targetActor = null;
		hasTargets = false;
		setProgress(900);
		buildLayers((byte) 1);
		setProgress(950);
		resetCamera(true);
		resetView(0, false);
		setProgress(1000);
		startSequence(-1, 35, counters[8], 0);
		// A saved run restores progress and actors only after the start sequence is set up.
		if (counters[8] > 0) {
			resumeSavedState();
		}
	}

	public final void tickWorld() {
		updateWorld();
	}

	public final void resumeSavedState() {
		restoreProgress();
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
		// The size is captured once, so actors appended during the loop are not visited this
		// frame.
		for (int i = 0; i < size; i++) {
			Actor actor = (Actor) list.elementAt(i);
			if (actor != player && actor.collidesWith(player)) {
				switch (actor.type.kind) {
					case 0:
						playSound(10);
						player.addHealth(scale(actor.health, bonusFactor(1)), false);
						break;
					case 44:
						break;
					default:
						if (actor.hasFlag(32768)) {
							resetFlash();
							showMessage(readString(154), 12);
							counters[7]++;
							break;
						}
						if (actor.inState(12) && 1 == actor.getPhase()) {
							collectItem(actor);
							break;
						}
						// Collisions that match no rule skip the effect. Kinds 0 and 44 and the
						// handled cases all get one.
						continue;
				}
				addEffect(0, -1, 0, actor.id, 0);
			}
		}
		updateActors();
		switch (gameState) {
			case 1:
				if (!isFlagSet(8)) {
					findTarget();
				}
				if (!player.isAnimating()) {
					player.setAnimation(21);
					if (null != player.zone) {
						player.setTarget(player.zone.getTarget());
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
		if (null != player && null != player.zone && null != player.zone.bounds) {
			int[] area = player.zone.bounds[0];
			// Keep the current target while it stays outside the zone and lacks flag 8.
			if (null != targetActor && !intersects(area, targetActor.hitBox, null, null, 1) && !targetActor.hasFlag(8)) {
				return;
			}
			targetActor = null;
			hasTargets = false;
			Vector list = this.actors;
			int size = list.size();
			for (int i = 0; i < size; i++) {
				Actor actor = (Actor) list.elementAt(i);
				if (actor.type.isEnemy() && !actor.hasFlag(8)) {
					// hasTargets is set for any live enemy, even when every one is inside the zone
					// and targetActor stays null.
					hasTargets = true;
					if (!intersects(area, actor.hitBox, null, null, 1)) {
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
		// All-zero bounds fall back to the fixed range 120, 160, 120, 160.
		if (0 == left && 0 == top && 0 == right && 0 == bottom) {
			setCameraRange(120, 160, 120, 160);
		} else {
			setCameraRange(left, top, right, bottom);
		}
		short count = stream.readShort();
		// A negative count makes array creation throw NegativeArraySizeException.
		levelObjects = new Object[count];
		levelObjectTypes = new int[count];
		for (int i = 0; i < count; i++) {
			levelObjectTypes[i] = stream.readInt();
			levelObjects[i] = null;
			// the payload layout depends on the object's type code
			switch (levelObjectTypes[i]) {
				case 0:
					levelObjects[i] = readPoints(stream);
					break;
				case 1:
					levelObjects[i] = readArea(stream);
					break;
				case 2:
					levelObjects[i] = readSpawn(stream);
					break;
				case 5:
					levelObjects[i] = new Integer(stream.readByte());
					break;
				case 6:
					levelObjects[i] = readSwitch(stream);
					break;
				case 7:
					levelObjects[i] = readShapeSets(stream);
					break;
				case 9:
					levelObjects[i] = readAnimation(stream);
					break;
				case 10:
					levelObjects[i] = readTexts(stream);
					break;
				// Other type codes read no payload and keep a null object.
				default:
					break;
			}
		}
	}

	public final void loadLevelObjects() {
		setProgress(800);
		try {
			DataInputStream stream = openResource("/Levels.bin", levelInfo[2]);
			readLevelObjects(stream);
			setProgress(850);
			stream.close();
		} catch (Exception ex) {
		}
		// Runs even if reading failed, so object selection always starts cleared.
		selectedObject = -1;
		startObjects();
	}
}
