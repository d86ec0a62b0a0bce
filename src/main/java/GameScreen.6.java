import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

/**
 * Game screen states: score summary, scrolling messages, name entry, high
 * score table, selection list and moving sprites.
 */
public final class GameScreen extends GameCanvas {

	/** No menu entry selected. */
	private static final int FIRST_MENU_INDEX = -1;

	private static final int RELEASE_MSG = 43;

	private static final int SLOT_SELECT_CHARACTERS = 17;

	private static final int ACTION_OPTIONS_MENU = 31;

	private static final int PAUSE = 40;

	private static final int ACTION_MAIN_MENU = 59;

	private static final int RANKING_TABLE = 35;

	private static final int TEXT_EMPTY_DATABASE = 60;

	private static final int TEXT_HIGHEST_SCORES = 78;

	public static GameScreen instance;

	public static int[] edgePoint = new int[3];

	public static int[] clipBounds = new int[3];

	public static int[] hitBounds = new int[4];

	public int levelScore;
	public int coordX;
	public int coordY;

    public int []ar = null;
    public static String cachedText = null;
    
    public boolean hasSelf;

	public int comboCount;

	/** The used data stream. */
	public static DataInputStream currentStream = null;

	public static int depth;

	public int cc;

	public int ammo;

	public int endIndex;
	public int battack;
	private int bonusPoints;
	private byte subState;

	public int menuCursor = 0;
    public int selectedItem = -1;
    public boolean hasSubmenu;
    public int []counters = new int[16];
    public byte itemCount = 0;
    public int []lastCoords;
    public int [][]coordTable;
    public int level[][] = new int[0][2];
    public String []entryNames = new String[0];
    public int [][]bs;
    public String []itemNames;
    public int [][]bonusTable;
    
    public byte ch;
    public byte cr;
    public byte difficulty2;

	public static int[] OPTIONS_MENU = { 75, 76, 77 };

	public static int[] MAIN_MENU = { 33, 32, 21 };

	public static int[] SLOT_MENU_PHONE = { 40, 23, 25 };

	public static int[] PREVIOUS_MENU = { 30, 31, 35 };

	public static final int[][] SCREEN_TABLE = { { 0, 3, 10, 29 }, { 0, 16, 10, 20 }, { 1, -1, -1, 46 },
	        { 1, -1, -1, 46 }, { 0, 3, 10, 39 }, { 0, -1, -1, 85 } };

    public Stack callStack = new Stack();
    public int cursorIndex = 0;

    public int scrollTop = 0;
    public int pendingIndex = -1;
    public Vector dialogQueue = null;
    public int heroCount;
    public int heroIndex;
    public Actor current;

    public boolean[] enabledFlags;

	private int bonusBase;

    /** Bonus flag and its label text for each score bonus. */
    public static int[][] bonusTypes;

    public boolean armed;
    
    public int fadeAlpha;
    public Vector labels3 = new Vector();
    public Vector inventory = new Vector();
    public int fadeTime;
    public Vector menuEntries;
    public int ammoReserve;
    public int flashAlpha;
    public int bonusScore;
    public int cancelScreen;
    public int continuesLeft;

    public boolean isCheatMode;

	public StringBuffer nameBuffer;

	public String nameText;
	public int actionId;
	public long lastKeyTime;
	public int maxNameLength;
	public char lastChar;

    public boolean hasScores = false;

    public byte currentMenuIndex = -1;

    public int [][]pathMap = null;
    public int [][]hitRegions = null;

	public static int counter2;

	/**
	 * Builds the score summary list or, when no results are shown, opens the main menu.
	 */
	public final void buildScoreSummary() {
        super.screenMode = 2;
        
        // A zero in ar[0] means no results to show, so the main menu opens instead.
        armed = 0 != ar[0];
        fadeAlpha = 0;
        
        if (!armed) {
            setSoftKeys(3, -1);
            showMainMenu(MAIN_MENU);
            return;
        }
        
        setSoftKeys(15, -1);
        labels3.removeAllElements();
        inventory.removeAllElements();

        final int SURVIVAL_POINTS = 2000;
        
        int p3 = SURVIVAL_POINTS;
        
        // labels3 and inventory are parallel lists. paintResults reads both at the same index, so
        // every label needs a matching value.
        labels3.addElement(readString(0x9f));
        inventory.addElement("" + SURVIVAL_POINTS);
        
        int bm = bs[cr][6];
        
        for (int i = 0; i < bonusTypes.length; i++) {
            if (0 != (bm &bonusTypes[i][0])) {
                int p2 = 0, p1 = 0;
                switch(bonusTypes[i][0]) {
                case 1:
                    inventory.addElement(formatTime(counters[0], false, true, true, false));
                    // Adds 5 points per 1000 units left under the limit in bs[cr][7]. For example,
                    // 60000 left gives 300. Running over the limit makes the bonus negative.
                    p2 = (bs[cr][7] - counters[0]) * 5 / 1000;
                    break;
                case 2:
                    inventory.addElement("" + counters[4]);
                    p2 = counters[4] * -2;
                    break;
                case 4:
                    inventory.addElement(readString(75 + difficulty2));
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
                p3 = (4 == bonusTypes[i][0]) ? (p3 * bonusTable[difficulty2][4]) : (p3 + p2);
            }
        }
        
        // Penalties can push the total below zero, so it is clamped to 0.
        p3 = Math.max(0, p3);
        
        final int FIRST_SCORE = 0;
        // A running total is carried over only in state slot 0 and only after the first entry.
        // Otherwise the grand total equals this level's score.
        final int p2 = (0 == getStateSlot() && cr > 0) ? coordTable[cr - 1][1] : FIRST_SCORE;
        lastCoords = getLastCoords();
        lastCoords[0] = p3;
        lastCoords[1] = p2 + p3;
        if (0 == getStateSlot()) {
            setLastCoords(lastCoords);
        }
        
        counters[15] = -1;
    }

	/**
	 * Leaves the score summary state.
	 */
	public final void exitGame() {
		if (!armed) {
			resetAnchor();
		}
        fadeAlpha = 0;
        clearKeys();
        GameCanvas.setActive(false);
	}

    /**
	 * Called each frame to manage the actions done by the user.
	 */
    public final void handleInput() {
        // fadeAlpha selects a message overlay: 0 means none, 1 reloads the item on confirm, and 2
        // goes to the character selection state.
        if (fadeAlpha > 0) {
            if (isKeyPressed(-6) || isKeyPressed(-8)) {
                fadeAlpha = 0;
                clearMessage();
            } else if (isKeyPressed(-7) || isActionPressed(8)) {
                switch (fadeAlpha) {
                case 1:
                    // With no ranking entry chosen, ch steps back one before the item is reloaded.
                    if (currentMenuIndex == FIRST_MENU_INDEX) {
                        ch--;
                    }
                    loadItem(false);
                    break;
                    
                case 2:
                    setPendingState(SLOT_SELECT_CHARACTERS, null);
                    break;
                default:
                    break;
                }
            }
        } else if (armed) {
            if (isKeyPressed(-7)  || isActionPressed(8)) {
                updateSelection();
                releaseKeys();
            } else if (isKeyPressed(-8)) {
                releaseKeys();
                // In slot 0, ch equal to bs.length means every entry has been played, so a message
                // is shown instead of returning to selection.
                if (0 == getStateSlot() && ch == bs.length) {
                    showScreen(46, 51, true);
                    fadeAlpha = 2;
                } else {
                    setPendingState(SLOT_SELECT_CHARACTERS, null);
                }
            }
        } else if (isKeyPressed(-8)) {
            showScreen(46, (counters[8] > 0) ? 51 : 52, true);
            fadeAlpha = 2;
            releaseKeys();
        }
    }

	/**
	 * Paint the current state.
	 * 
	 * @param g2
	 *            the painter where the drawings are done.
	 */
	public final void paint(Painter g2) {
        if (fadeAlpha > 0) {
            paintMessage(g2);
        } else {
            paintBackground(g2, 0, 0, 240, 320);
            GameCanvas.drawImage(g2, 1061, 120, 160);
            if (!armed) {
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

        paintBox(g2, 10, 25 + y, 219, 275 - y);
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
        GameCanvas.drawText(g2, "" + lastCoords[0], 1, 222, 152, 10, 10544895);
        if (0 == getStateSlot()) {
            GameCanvas.drawText(g2, readString(0x9e), 1, 14, 170, 6, 10544895);
            GameCanvas.drawText(g2, "" + lastCoords[1], 1, 222, 170, 10, 10544895);
        }
    }

	public final boolean hasExtraAction() {
		return false;
    }
	
	public final void initMessage() {
        fadeTime = ar[1];
        if (RELEASE_MSG != fadeTime) {
            setMessage(readString(fadeTime));
        } else {
            // The version comes from the MIDlet property, with "1.0" used when it is not set.
            String version = GameCanvas.midlet.getAppProperty("MIDlet-Version");
            if (null == version) {
                version = "1.0";
            }
            setMessage(GameCanvas.format(readString(fadeTime), new Object[]{version}));
        }

        // ar layout: [0] title text, [1] message text, then the optional [2] confirm action (-1 if
        // absent), [3] cancel state (default 17) and [4] single-text flag.
        if (ar.length > 2) {
            bonusScore = ar[2];
        } else {
            bonusScore = -1;
        }

        if(ar.length > 3) {
            this.cancelScreen = ar[3];
        } else {
            this.cancelScreen = SLOT_SELECT_CHARACTERS;
        }

        continuesLeft = ar[0];
        isCheatMode = false;
        if (ar.length > 4) {
            isCheatMode = 0 != ar[4];
        }
        updateSoftKeys();
    }

    /**
     * Shows a message with the given title.
     *
     * @param continues the title text id
     * @param messageId the message text id
     * @param cheat {@code true} to show the message as a single centred text
     */
    public final void showScreen(int continues, int messageId, boolean cheat) {
        continuesLeft = continues;
        if (cheat) {
            fadeTime = messageId;
        } else {
            setMessage(readString(messageId));
        }
        bonusScore = -1;
        cancelScreen = SLOT_SELECT_CHARACTERS;
        isCheatMode = cheat;
        updateSoftKeys();
        releaseKeys();
    }

    public final void updateSoftKeys() {
        // hasExtraAction always returns false here, so these are -1 and 10.
        int softLeft = hasExtraAction() ? 15 : -1;
        int softRight = hasExtraAction() ? 18 : 10;
        if (-1 == bonusScore && !isCheatMode) {
            // When there is no confirm action and the text is longer than one page, the left soft
            // key becomes the scroll key.
            setSoftKeys((menuEntries.size() > flashAlpha) ? 6 : softLeft, softRight);
        } else {
            setSoftKeys(8, 9);
        }
    }
    
    public final void setMessage(String text) {
		if (null == text) {
			menuEntries = null;
		} else {
			ammoReserve = 0;
			// Lines per page. It must stay above zero because scrollMessage and paintMessage
			// divide by it. For example, a 16 px line height gives 11 lines.
			flashAlpha = 176 / GameCanvas.getLineHeight(0);
			menuEntries = GameCanvas.wrapText(text, 0, 205);
		}
	}

	public final void clearMessage() {
		menuEntries = null;
		isCheatMode = false;
		clearKeys();
	}

    // ACTIONS
    public final void handleCommand(int action) {
        switch (action) {
        case 18:
            setPendingState(23, new int[]{1});
            return;
        case ACTION_OPTIONS_MENU:
            enterState(SLOT_SELECT_CHARACTERS, OPTIONS_MENU);
            return;
        case 34:
            level = new int[0][0];
            entryNames = new String[0];
            setPendingState(21, null);
            return;
        case PAUSE:
            itemCount = 0;
            resetSelection();
            selectMenu(SLOT_MENU_PHONE);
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
        case ACTION_OPTIONS_MENU:
            selectMenu(PREVIOUS_MENU);
            break;
        case PAUSE:
            selectMenu(SLOT_MENU_PHONE);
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
            // With no confirm action, bonusScore is -1 and falls to the default case, which leaves
            // for cancelScreen.
            handleCommandRelease(bonusScore);
        }

        if (-1 != bonusScore) {
            // check confirm button
            if (isActionPressed(8) || isKeyPressed(-7)) {

                handleCommand(bonusScore);
            }
            // A message with a confirm action never scrolls.
            return;
        }
        
        if (hasExtraAction() && 15 == super.softKeys[0]) {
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
			// Moves back one page and snaps to a page boundary. With 4 lines per page, top 8
			// becomes 4 and top 0 stays at 0.
			ammoReserve = Math.max(0, flashAlpha * ((ammoReserve / flashAlpha) - 1));
            if (ammoReserve + flashAlpha < menuEntries.size()) {
                setSoftKey(0, 6);
            }
        } else if (isActionPressed(6) || isActionPressed(8) || isKeyPressed(-7)) {
            int i = 0;
            // Advances one page unless the last page is already showing, in which case the top
            // stays put.
            if (ammoReserve + flashAlpha < menuEntries.size()) {
                i = ammoReserve + flashAlpha;
            } else {
                i = ammoReserve;
            }

            int softRight = hasExtraAction() ? 15 : -1;
            // Once the shown page reaches the end, the scroll key is removed from the left soft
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
        paintBackground(g2, 0, 0, 240, 320);
        GameCanvas.drawImage(g2, 1061, 120, 160);

        GameCanvas.drawLines(g2, GameCanvas.wrapText(readString(continuesLeft), 2, 240), 2, 120, 2,
          17, 10544895);

        if (isCheatMode) {
        	GameCanvas.drawLines(g2, GameCanvas.wrapText(readString(fadeTime), 2, 217), 2, 120, 120,
               3, 16777215);
            return;
        }

        if (null == menuEntries) {
            return;
        }

        int lineH = GameCanvas.getLineHeight(0);
        int min = Math.min(menuEntries.size(), ammoReserve + flashAlpha);
        // Confirm messages are centred vertically around y 122. Other messages start at y 34.
        int startY = 122 - (min * lineH) / 2;
        for (int i = ammoReserve; i < min; i++) {
            if (-1 != bonusScore) {
                GameCanvas.drawText(g2, (String)menuEntries.elementAt(i), 0, 114, startY + (i - ammoReserve) * lineH,
                  17, 10544895);
            } else {
                GameCanvas.drawText(g2, (String)menuEntries.elementAt(i), 0, 12, 34 + (i - ammoReserve) * lineH,
                  20, 10544895);

            }
        }

        // The line count is rounded up to whole pages so that the scrollbar thumb matches one
        // page. For example, 10 lines at 4 per page gives 12, and a top of 4 puts the thumb at 35
        // + 4*157/12 = 87.
        int pageCount = ((menuEntries.size() - 1)/flashAlpha + 1) * flashAlpha;
        int top = 35 + ammoReserve * 157/pageCount;
        int bottom = 35 + (ammoReserve + flashAlpha) * 157/pageCount;

        if (flashAlpha < menuEntries.size()) {
        	paintScrollbar(g2, 224, 35, 192, top, bottom, 10,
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
        clearKeys();
    }

	public final void updateNameEntry() {
		// Action 8 does not confirm while key 53 (the 5 key) is held, so that key can still type
		// characters.
		if (isKeyPressed(-7) || (isActionPressed(8) && !isKeyPressed(53))) {
            commitPendingChar();
            // forward to next screen
            if (nameText.length() > 0) {
                // An empty name never leaves the screen.
                setPendingState(ar[1], null);
            }
		} else if (isKeyPressed(-6) || isKeyPressed(-8)) {
            // Remove pending characters
            if ('\0' != lastChar) {
                // Back first discards the pending character. Only when none is pending does it
                // delete a committed one.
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
            // Key 42 (*) uses text 74, and digit keys 0 to 9 use texts 64 to 73. Each text lists
            // that key's characters.
            String text = 42 == keyCode
                          ? readString(74)
                          : readString(64 + keyCode - 48);
			// Pressing the same key again cycles through its characters.
			if (keyCode == this.actionId && '\0' != lastChar
					&& 1 < text.length()) {
				int i = text.indexOf(lastChar);
				lastChar = text.charAt((-1 == i) ? 0 : ((i + 1) % text
						.length()));
			} else {
				commitPendingChar();
				// A new pending character starts only while the name has room.
				if (nameBuffer.length() < maxNameLength) {
					lastChar = text.charAt(0);
				}
			}
			this.actionId = keyCode;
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

        GameCanvas.drawLines(g2, GameCanvas.wrapText(readString(ar[0]), 1, 226), 1, 120, 88,
          33, 10544895);

        g2.setColor(0);
        g2.fillRect(40, 95, 158, 23);
        g2.setColor(16777215);
        g2.drawRect(40, 95, 158, 23);

        GameCanvas.drawText(g2, nameText, 1, 49, 106, 6, 10544895);
        if ('\0' != lastChar) {
            // The pending character is drawn just after the committed text, in its own colour.
            GameCanvas.drawText(g2, String.valueOf(lastChar), 1, 49 + GameCanvas.textWidth(1,
            	nameText), 106, 6, 10511615);
        }
    }

	public final void confirmName() {
		cursorIndex = 0;
		if (null != nameText) {
			addMarker(nameText, getLastCoords());
			nameText = null;
		}
        // The left soft key appears only when there are scores to show.
        setSoftKeys(((level.length > 0) ? 13 : -1),
          hasScores ? 17 : 10);
	}

	public final void resetNameFocus() {
        cursorIndex = 0;
        scrollTop = 0;
        clearKeys();
	}

	public final void handleScoresKey() {
		if (isKeyPressed(-6) || isKeyPressed(-8)) {
			hasScores = false;
			setPendingState(17, null);
		} else if (isKeyPressed(-7) && entryNames.length > 0) {
			setPendingState(19, new int[] {46, 53, 34, 21, 1});
		}
	}

    public final void paintScores(Painter g2) {
        paintBackground(g2, 0, 0, 240, 320);
        GameCanvas.drawImage(g2, 1061, 120, 160);
        GameCanvas.drawLines(g2, GameCanvas.wrapText(readString(TEXT_HIGHEST_SCORES), 2, 240), 2, 119,
          2, 17, 10544895);

        if (0 == level.length) {
            GameCanvas.drawLines(g2, GameCanvas.wrapText(readString(TEXT_EMPTY_DATABASE), 2, 233), 2, 119, 164,
              3, 10544895);
        } else {
            // Table columns: position, name and score
            Vector pos = new Vector();
            Vector nList = new Vector();
            Vector sList = new Vector();
            for (int i = 0; i < 5; i++) {
                pos.addElement(Integer.toString(i + 1) + ".");
                // The table always has five rows, with blanks past the stored entries.
                nList.addElement((i < entryNames.length) ? entryNames[i] : "");
                sList.addElement((i < level.length) ? Integer.toString(
                  level[i][1]) : "");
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
        dialogQueue = GameCanvas.wrapText(readString(RANKING_TABLE), 2, 228);
	}

	public final void resetRanking() {
        cursorIndex = 0;
        scrollTop = 0;
        clearKeys();
	}

	public final void handleRankingKeys() {
        if (isKeyPressed(-6) || isKeyPressed(-8)) {
			selectMenu(PREVIOUS_MENU);
			return;
		}
        if (isActionPressed(1)) {
            cursorIndex--;
        } else if(isActionPressed(6)) {
            cursorIndex++;
        } else if ((isActionPressed(8) || isKeyPressed(-7)) && cursorIndex >= 0 && cursorIndex < itemCount) {
            clearKeys();
            currentMenuIndex = (byte) cursorIndex;
            setPendingState(SLOT_SELECT_CHARACTERS, OPTIONS_MENU);
        }
        // The cursor is clamped after moving, so it never wraps.
        if(cursorIndex < 0) {
            cursorIndex = 0;
        } else if(cursorIndex > itemCount - 1) {
            cursorIndex = itemCount - 1;
        }
	}

    public final void paintRanking(Painter g2) {
        paintBackground(g2, 0, 0, 240, 320);
        paintHeader(g2);

        // Paint text
        GameCanvas.drawLines(g2, dialogQueue, 2, 120, 0, 17, 9357270);
        
        // Paint menu, at most ten rows at a time
        byte totalItems = this.itemCount;

        // Keeps the cursor inside a ten-row window. For example, cursor 12 with top 0 gives top 3,
        // showing rows 3 to 12.
        scrollTop = Math.max(Math.min(cursorIndex, scrollTop), cursorIndex - 10 + 1);
        
        for (int i = scrollTop; i < scrollTop + Math.min(10, totalItems); i++) {
            // Without a scrollbar, rows shift 5 px right.
            paintItem(g2, itemNames[i], 2, 115 + ((10 < totalItems) ? 0 : 5),
              45 + (i - scrollTop) * 24, i == cursorIndex);
        }

        // Paint scrollbar
        int count = totalItems + 1;
        if (10 < totalItems) {
          paintScrollbar(g2, 226, 36, 280,
              36 + scrollTop * 244 / count,
              36 + (scrollTop + 10 + 1) * 244 / count, 10, true, scrollTop > 0,
              scrollTop + 10 <= totalItems - 1);
        }
    }

    public final void loadScoreTable(DataInputStream in) throws IOException {
        // Nineteen sprite slots of 18 ints. Index 12 holds the type (-1 when free), 16 the paint
        // layer, 3 and 4 the velocity, and 6 and 7 the screen position.
        hitRegions = new int[19][];
        for (int i = 0; i < hitRegions.length; i++) {
            hitRegions[i] = new int[18];
		}
        // The stream has a short record count, then per record eight ints with a short at index 4,
        // which is 34 bytes each. Index 1 is the speed.
        pathMap = new int[in.readShort()][9];
        for (int i = 0; i < pathMap.length; i++) {
            for (int j = 0; j < 9; j++) {
                if (j != 4) {
                    pathMap[i][j] = in.readInt();
                } else {
                    pathMap[i][j] = in.readShort();
    			}
    		}
		}
	}

    public final void clearSpriteSlots() {
		// Mark all slots as unused.
        for (int i = 0; i < hitRegions.length; i++) {
            // hitRegions exists only after loadScoreTable, which must run first.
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

		// When every slot is busy, the sprite is silently dropped.
		if (i == hitRegions.length) {
			return;
		}

        GameCanvas.copyPoint(slot, auxPoint);
        int speed = pathMap[type][1];
		GameCanvas.computeVelocity(entityForward, speed);
		slot[3] = GameCanvas.velocityX;
		slot[4] = GameCanvas.velocityY;
        // slot[15] starts at slot[2] and is offset by value2 only when value is nonzero.
        slot[15] = slot[2];
        if (0 != value) {
            slot[5] = GameCanvas.multiply(value2, GameCanvas.multiply(value,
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
		// A sprite that finishes within its first step frees its slot at once. The effect below is
		// still spawned from it.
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
        // No slots exist before loadScoreTable.
        if(null == hitRegions) {
            return;
        }
        
        for (int i = 0; i < hitRegions.length; i++) {
			// Ignore sprites that don't exist
            int[] sprite = hitRegions[i];
            // Only sprites on the requested layer are drawn, so each layer needs its own call.
            if (-1 != sprite[12]
					&& paintLayer == sprite[16]) {
				// Paint the sprite currently at the given layer.
                drawDirection(sprite, g2);
			}
		}
	}

}
