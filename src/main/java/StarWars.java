import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class StarWars extends MIDlet implements Runnable
{
	public static GameUtil engine;
	
	public static int languageIndex = 0;
	
	public static volatile boolean languageConfirmed = false;

	LanguageCanvas screen;

	public static volatile boolean running = true;

	private static boolean started;


	/**
	 * The first call starts the game thread; later calls, after a pause, resume the engine instead
	 * of starting a second thread.
	 */
	protected final void startApp() throws MIDletStateChangeException
	{
		if (started)
		{
			engine.resume();
		}
		else
		{
			started = true;
			new Thread(this).start();
		}
	}

	protected final void pauseApp()
	{
		engine.pause();
	}
	
	protected final void destroyApp(boolean force) throws MIDletStateChangeException
	{
		GameUtil.destroy();
	}

	public final void run()
	{
		try
		{
			engine = new GameUtil(this);
			// show the language selection screen until a language is confirmed
			while(!languageConfirmed){
				// The canvas is created and shown once; after that the loop only repaints it until
				// its OK or 5 key sets languageConfirmed.
				if(screen==null){
					screen = new LanguageCanvas();
					Display.getDisplay(this).setCurrent(screen);
				}
				else{
				try {
					screen.repaint();
					Thread.sleep(50);
				} catch (RuntimeException e) {
					// the host may throw from repaint while it sets up the display
				}
				}
			}
			if(screen != null){screen=null;}
			engine.initialize();
			engine.handleEvent(23, new short[]{0});
			engine.mainLoop();
		}
		catch (java.lang.Exception e)
		{
			e.printStackTrace();
		}
	}
}
