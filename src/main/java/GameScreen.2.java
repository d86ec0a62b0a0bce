import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public final class GameScreen extends GameCanvas 
{
    public static GameScreen instance;
    public static int[] tempVec = new int[3];
    public static int[] tempVec2 = new int[3];
    public static int[] tempRect = new int[4];
    public static int[] tempRect2 = new int[4];

    public int flags;

    private static final int MODE_SCROLL = 0x00000200;
    private static final int IF_VIEWTEXT = 0x00010000;
    private static final int IF_PAUSED   = 0x00020000;

    public int cameraX;
    public int cameraY;
    public int bufferX;
    public int bufferY;
    public int bufferWidth;
    public int bufferHeight;
    public int elapsed;

    public static int defaultSpacing = 16;
    public int blockSize = 16;

    public static boolean dirty = false;
    public static String cachedText = null;

    public int itemOffsetsSize;
    public int[] itemOffsets = new int[20];

    public static int[] animFrames = new int[5];
    public static int[] animDelays = new int[5];

    public short cellWidth;
    public byte[] cellFlags;
    public int cellCount;
    public short numColumns;
    public short numRows;

    public int sweepDirection;
    public int sweepPos;

    public static int frameTick;

    public int bonus;
    public int comboCount;

    public String[][] labelTable;
    public static int depth;

    public static final int[][] commandTable = {
            {2000, 0, 1128, 149, 16777215},
            {2000, 0, 1124, 149, 16777215},
            {2000, 16777215, 1127, 149, 16777215}};

    public int itemState;
    public int elemState;
    public int blinkCounter;

    // per command: mode mask, state on push, state on pop
    private static final int[][] commandModes = {{4, 0, 0}, {1, 0, 0}};

    private Stack commandStack = new Stack();
    private Stack deferredEvents = new Stack();

    private byte[] itemKeys;
    private byte[] itemStarts;
    private int[] itemValues;
    private String[] itemLabels;
    private Vector eventQueue;
    private Vector itemTexts;
    private byte lastInput = -1;
    private byte highlightIndex;
    private int menuCursor;

    private Vector effects;
    private byte lastState;
    private byte letterIndex;

    public int currentLevel = 0;
    public boolean zooming = true;
    public int selectedItem = -1;
    public boolean clipEnabled;

    private IntBuffer camera;
    private IntBuffer cameraTarget;
    private IntBuffer codeBuffer;
    private IntBuffer argBuffer;
    public IntBuffer cachedSprite;
    public boolean hasSubmenu;
    public byte[][] rows = new byte[1][];
    public int[] focusPoint;
    public int counter;

    public String[] entryNames = new String[0];
    public long startTime;
    public int prevIndex;
    public Actor focusSprite;
    public int lastItem;
    public int frameTicks;
    
    public final void resetAndCollect() 
    {
        if (41 == defaultSpacing || 42 == defaultSpacing) 
        {
            clearPending();
        	initSoftKeys(12, -1);
        	checkSpriteLimit(defaultSpacing);
        }
        System.gc();
    }
    
    public final void commitState(boolean bFromEdit) 
    {        
    	if (41 == defaultSpacing || 42 == defaultSpacing) 
    	{
    		restoreSoftKeys();
            if (bFromEdit) playSound(21); else playSound(7);               
        }

        // The countdown is stopped before advanceState and advanceIndex run.
        if (isCountdownActive()) stopCountdown();
        advanceState(bFromEdit);
    	advanceIndex(bFromEdit);
    	
        if (bFromEdit) 
        {
            // When bit 0x20 of defaultSpacing is set, state 18 is set with {1} and nothing is
            // saved.
            if (0 == (0x20 & defaultSpacing)) 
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
        // cmdID must be 0 or 1. The table is indexed before the switch, so any other id throws
        // here instead of reaching the default case.
        int mode  = commandModes[cmdID][0];
        
        switch (cmdID) 
        {
        	// If openItem fails, nothing is pushed and the command is dropped rather than queued.
        	case 0: if (false == openItem(arg)) return; break;
        	case 1: exitDialog(); break;
        	default: return;
        }

    	frame[0] = new Integer(cmdID);
        frame[1] = new Integer(mode);
        frame[2] = param;
        
    	commandStack.push(frame);
        
        // A push state of 0 leaves super.state unchanged. The same rule applies to the pop state
        // in undoCommand.
        if (0 != commandModes[cmdID][1]) super.state = commandModes[cmdID][1];
        
        resetKeys();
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
        // This is true only when a frame exists and its mode lacks bit 2.
        return !(commandStack.empty()) && (((Integer)((Object[])commandStack.peek())[1]).intValue() & 2) == 0;
    }

    /**
     * A command is refused while frameTicks > 0 or while the same id is already on the stack.
     * Because a mode with bit 4 is never zero, such a command is refused whenever any frame is on
     * the stack.
     */
    private boolean canRunCommand(int test) 
    {
        if(frameTicks > 0) return false;
    	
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

        // Only the oldest deferred event is tried on each call. It stays at the head, blocking the
        // ones behind it, until it can run.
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

    /**
     * Mode 1 selects frames without bit 4 and mode 4 selects frames with it. Any other mode
     * selects nothing.
     */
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
        // The search walks down from the top to the first matching frame with bit 1 set. Index 0
        // is never tested, so painting starts from the bottom when no such frame exists.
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
            dispatchCommand(g, cmdID, ((Object[]) pType)[2]);
        }
    }

    public final void popCommand() 
    {
        undoCommand((Object[]) (commandStack.empty() ? null : (Object[]) commandStack.pop()));
    }

    public final void undoCommand(Object[] frame) 
    {
        if (null == frame) return;
        
    	int cmdId = ((Integer)frame[0]).intValue();
        int pType = ((Integer)frame[1]).intValue();
        if (0 != commandModes[cmdId][2]) super.state = commandModes[cmdId][2];
        switch (cmdId) 
        {
			case 0: closeItem(); break;
			case 1: finishClose(); break;
        }
    }

    public final void removeCommand(int cmdID) 
    {
        // Only the topmost frame with this id is removed. Its undo runs before removal.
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
	    // The count is narrowed to a byte, so it must stay within 0 to 127. Each dataID must lie
	    // in 0 to count-1.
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

	        // itemStarts holds running totals: item i's lines occupy itemStarts[i] up to
	        // itemStarts[i+1] in eventQueue and itemTexts. Line counts 2 and 3 give {0, 2, 5}. The
	        // totals are bytes, so they must stay at or below 127.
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
	    // Only one item can be open at a time, and lastInput is -1 while none is open.
	    if (lastInput != -1) return false;
   	
	    menuCursor = 0;
	    
	    byte key = (byte)((Integer)arg[0]).intValue();
	    int repeat = ((Integer)arg[1]).intValue();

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
            // menuCursor records the flag bits this open added, so closeItem clears exactly those.
            menuCursor |= (IF_VIEWTEXT | IF_PAUSED);
            
	        lastState = 0;
	        letterIndex = 0;
	        initSoftKeys(-1, -1);	        
	        
	        advanceItem(itemStarts[lastInput]);
	        
	        int itemsInGroup = itemStarts[lastInput + 1] - itemStarts[lastInput];
	        // The left key shows 6 when the group has more than one text and 3 otherwise. The
	        // right key is hidden only for a single text whose lines already fit.
	        setSoftKeys((itemsInGroup > 1) ? 6 : 3, letterIndex >= effects.size() && itemsInGroup <= 1 ? -1 : 4);
	        scrollPage(false, false);	         
	        return true;	        
	    }catch (Exception e) 
	    {
	        popCommand();
	    }
	    return false;
	}
	
	public final void handleInput(int dt) 
	{
	    if (lastInput == -1) return;
	
	    if (-1 != super.softKeys[1] && wasKeyPressed(-6)) 
	    {
	        resetKeys();
	        popCommand();
	        return;
	    }
	    // Action 6 pages with custom false, so it never moves on to the next text. The soft-key
	    // test applies only to the -7 release.
	    if (((super.softKeys[0] == 3) || (super.softKeys[0] == 6)) && wasKeyReleased(-7) || wasActionPressed(8) || wasActionPressed(6))
	    {
	    	scrollPage(true, !wasActionPressed(6));
	        resetKeys();
	        return;
	    }
	    if (wasActionPressed(1)) 
	    {
	    	scrollPage(false, false);
	        resetKeys();
	        return;
	    }
	}
	
	public final void paintItems(Painter g) 
	{
	    if (lastInput == -1) return;
	    drawFrame(g, 1062, 120, 261);
	    
	    int e = ((Integer) eventQueue.elementAt(highlightIndex)).intValue();
	    int deltaY = fontHeight(0);
	    // lastState and letterIndex bound the visible window as a half-open range of wrapped
	    // lines.
	    for (int i = lastState; i < letterIndex; i++) 
	    {
	        String line = ((String) effects.elementAt(i));
	        drawString(g, line, 0, 12, 236 + deltaY * (i - lastState), 20, 10544895);
	    }
	    drawString(g, itemLabels[e], 1, 12, 288, 6, 2031615);
	
	    // pageSize is the number of lines in the 49-pixel text area. A 16-pixel font gives 3.
	    // fontHeight(0) must not exceed 49, or pageSize is 0 and the division below fails.
	    int pageSize = (238 - 189) / deltaY;
	    // The line count is rounded up to whole pages: 7 lines with pageSize 3 give ((7-1)/3+1)*3
	    // = 9. The thumb then spans 237 + lastState*39/9.
	    int scrollRange = ((effects.size() - 1) / pageSize + 1) * pageSize;
	    if (pageSize < effects.size()) 
	    {
	        drawScrollBar(g, 223, 237, 276, 237 + lastState * (276 - 237) / scrollRange, 237 + (lastState + pageSize) * (276 - 237) / scrollRange, 13, true, lastState > 0, lastState + pageSize <= effects.size() - 1);
	    }
	}
	
	public final void closeItem() 
	{
	    if (lastInput == -1) return;
	    addTriggerEntry(0, -1, 4, itemKeys[lastInput], 0);
	    restoreSoftKeys();
	
	    lastInput = -1;
	
	    effects = null;
	    flags &= ~menuCursor;
	}

	public final void showPage() 
	{
	    if (lastInput == -1) return;
	
	    lastState = 0;
	    letterIndex = 0;
	    int maxWidth = 203;
	    loadPageLines(maxWidth);
	    // Wrapping at 203 leaves room for the scroll bar. If the text fits on one page, it is
	    // rewrapped at 218, which cannot produce more lines.
	    if (effects.size() <= (238 - 189) / fontHeight(0)) 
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
	        // A downward move is skipped at the end of the text unless custom is set. A forced
	        // move at the end gives an empty window, which moves on to the next text below.
	        if (down && (letterIndex != effects.size() || custom)) 
	        {
	            lastState = letterIndex;
	            letterIndex = (byte) Math.min(effects.size(), lastState + ((238 - 189) / fontHeight(0)));
	        } 
	        else if (!down && 0 != lastState) 
	        {
	            letterIndex = lastState;
	            lastState = (byte) Math.max(0, letterIndex - ((238 - 189) / fontHeight(0)));
	        }
	
	        // This is the last page only when the whole text is shown and it is the last text of
	        // the group.
	        lastPage = (letterIndex == effects.size())
	                && (highlightIndex >= itemStarts[lastInput + 1] - 1);
	
	        setSoftKey(0, lastPage ? 3 : 6);
	        setSoftKey(1, lastPage ? -1 : 4);
	     }
	
	   // Moving past the group's last text makes advanceItem pop the command.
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
	    if (!wasActionPressed(8)) return;
	    popCommand();
	    resetKeys();
	}
	
	public final void paintHelp(Painter g) 
	{
	    g.setColor(0x000000);
	    g.fillRect(0, 0, 240, 320);
	    drawTextLines(g, wrapText(readString(182), 2, 240),
	             2, 120, 160, 3, 0x000000);	    
	}
	
	public final void startCountdown(int target) 
	{
	    selectedItem = target;
	    flags |= MODE_SCROLL;
	    currentLevel = 0;
	    zooming = true;
	    initSoftKeys(-1, 4);    
	}
	
	public final void stopCountdown() 
	{
	    flags &= ~MODE_SCROLL;
	    addTriggerEntry(0, -1, 9, selectedItem, 0);
	    selectedItem = -1;
	    // If the level is no longer growing, stopGrowing has already restored the soft keys. The
	    // check keeps one restore for each initSoftKeys call in startCountdown.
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
	        // The level rises toward 27 at 50 per second, with at least 1 per tick. dt 100 gives 5
	        // and dt 10 gives 1.
	        if (currentLevel < 27) currentLevel += Math.max((50 * dt) / 1000, 1);
	        if (currentLevel > 27) currentLevel = 27;
	    } 
	    else 
	    {
	        if (currentLevel >  0) currentLevel -= Math.max((50 * dt) / 1000, 1);
	        // The countdown ends when shrinking reaches 0, and the level is clamped so it never
	        // goes negative.
	        if (currentLevel <= 0) 
	        {
	            currentLevel = 0;
	            stopCountdown();
	            return true;
	        }
	    }
	
	    if (zooming && wasKeyReleased(-6)) 
	    {
	        resetKeys();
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
	    paintBorder(g, currentLevel);
	}
	
	public final void initBuffers() 
	{
	    counter = 0;
	    camera = new IntBuffer();
	    cameraTarget = new IntBuffer();
	    codeBuffer = new IntBuffer();
	    argBuffer = new IntBuffer();
	    cachedSprite = new IntBuffer();
	
	    clipEnabled = true;
	    focusPoint = new int[3];
	    // focusPoint[2] starts at -1.
	    focusPoint[2] = -1;
	}

	public final void releaseBuffers() 
	{
	    focusPoint = null;
	    camera = null;
	    cameraTarget = null;
	    codeBuffer = null;
	    argBuffer = null;
	    cachedSprite = null;	    
	    clipEnabled = false;
	}
	
	/**
	 * Each entry puts a 4-slot header at offset in cameraTarget, followed by a payload that
	 * depends on the trigger type. camera records each header's offset. codeBuffer holds one
	 * argBuffer start index per command.
	 */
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
                    // The byte is doubled and then shifted into 12 fractional bits, so a stored 3
                    // becomes 6 << 12 = 24576.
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
                    // 255 is read back as -1, so this field holds either -1 or a value from 0 to
                    // 254.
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
            // The header's [2] and [3] slots give the half-open range of this entry's commands in
            // codeBuffer. For example, if codeBuffer held 5 entries and commandcnt is 3, the range
            // is 5 to 8.
            cameraTarget.data[offset + 2] = codeBuffer.size - commandcnt;
            cameraTarget.data[offset + 3] = codeBuffer.size;
	    }
	}

	public final void unmarkCell(Actor sprite) 
	{
	    // All trigger and cell tracking does nothing between releaseBuffers and the next
	    // initBuffers.
	    if (!clipEnabled) return;
	    if (sprite.id != -1) cachedSprite.removeValue(sprite.id);
	}

	public final void markCell(Actor sprite) 
	{
	    if (!clipEnabled) return;
	    // Only sprites whose template has flag 8 and whose id is not -1 are tracked. hasSubmenu
	    // stays set until runPendingTriggers clears it.
	    if (0 != (sprite.template.flags & 8) && sprite.id != -1) hasSubmenu |= cachedSprite.addIfAbsent(sprite.id);
	}

	public final void runPendingTriggers() 
	{
	    if (!clipEnabled) return;
	    // Type 3 triggers run only after markCell has set hasSubmenu since the last call. Types 4
	    // and 5 are checked on every call.
	    if (hasSubmenu) 
	    {
	        hasSubmenu = false;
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
	        // This assumes camera has the same size as when saveTriggerStates ran, because rows[0]
	        // is indexed by the same positions.
	        cameraTarget.data[camera.data[i] + 1] = rows[0][i];
	    }
	}

	public final void runTriggers(byte type) 
	{
	    if (!clipEnabled) return;
	    // Entries are checked in load order, and each entry runs at most once until its flag is
	    // cleared, for example by restoreTriggerStates.
	    for (int i = 0; i < camera.size; i++) 
	    {
	        int offset = camera.data[i];
	        // run each matching entry once, marking it as fired
	        if (cameraTarget.data[offset + 0] == type && cameraTarget.data[offset + 1] == 0 && isTriggerReady(offset)) 
	        {
	            // The fired flag is set before the ops run, so a nested runTriggers call made from
	            // runScriptOp cannot run this entry a second time.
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
}
