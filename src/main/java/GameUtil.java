import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The engine the MIDlet drives: it builds the one GameScreen, hands over the language chosen on
 * the language list, loads the strings and tables, and runs the frame loop on the MIDlet's thread.
 */
public final class GameUtil {
    /** Frame period in milliseconds. */
    static final int FRAME_MS = 40;
    /** Longest step one frame may take, so a stall does not jump the game ahead. */
    static final int MAX_STEP = 200;

    private GameScreen screen;
    private volatile boolean suspended;

    GameUtil(MIDlet midlet) {
        GameCanvas.midlet = midlet;
    }

    /** Fonts, the screen, the chosen language's strings, then the tables every state needs. */
    void initialize() throws Exception {
        BitmapFont.loadAll(GameCanvas.openFile("/Fonts.bin"), 3);
        screen = GameScreen.current = new GameScreen();
        GameScreen.languageIndex = StarWars.languageIndex;
        screen.languageChosen = true;
        screen.loadLanguages();
        screen.isLoaded = true;
        DataInputStream in = new DataInputStream(GameCanvas.openFile("/Data.bin"));
        GameScreen.loadEffectTables(in);
        screen.loadShotTypes(in);
        screen.spriteTypes = SpriteType.readAll(in);
        SpriteType.readStateTables(in);
        GameCanvas.frameSets = GameCanvas.readSequences(in);
        screen.readAnimations(in);
        screen.readItems(in);
        screen.readStages(in);
        in.close();
        screen.loadGame();
        GameScreen.webLink = GameCanvas.midlet.getAppProperty("MIDlet-Info-URL");
        if (null != GameScreen.webLink) {
            GameScreen.mainMenu = new int[]{29, 20, 34, 27, 28, 41, 18};
        }
        screen.initStars();
        Display.getDisplay(GameCanvas.midlet).setCurrent(screen);
    }

    /** Requests state id with the given arguments; the frame loop enters it. */
    void handleEvent(int id, short[] args) {
        int[] values = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i];
        }
        screen.setPendingState(id, values);
    }

    void mainLoop() {
        while (StarWars.running) {
            long start = System.currentTimeMillis();
            if (!suspended) {
                step(start);
            }
            try {
                Thread.sleep(Math.max(10, FRAME_MS - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: elapsed time, the state's update, the commit of the pending state, repaint. */
    final void step(long now) {
        int elapsed = 0 == screen.frameTimer ? 0 : (int) Math.min(now - screen.frameTimer, MAX_STEP);
        screen.frameTimer = now;
        GameCanvas.currentTime = now;
        screen.frameStart();
        screen.updateSteps(elapsed);
        screen.commitState(elapsed);
        if (screen.autoPaint) {
            screen.repaintScreen();
        }
    }

    void pause() {
        suspended = true;
    }

    void resume() {
        screen.frameTimer = 0L;
        screen.resetCursor(false);
        Display.getDisplay(GameCanvas.midlet).setCurrent(screen);
        suspended = false;
    }

    static void destroy() {
        StarWars.running = false;
    }
}
