/*
 * Draws a language menu centered on a 128x160 screen and overlays a cursor image clipped to the
 * selected row. Key presses move the shared StarWars.languageIndex within 0 to 4, or set
 * StarWars.languageConfirmed.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LanguageCanvas extends FullCanvas {

	Image langImage;
	Image cursorImage;

	int imageHeight, imageWidth;
	int rowHeight = 14; //height of each row

	public LanguageCanvas(){
		try
		{
			langImage = Image.createImage("/lan1.png");
			cursorImage = Image.createImage("/lan2.png");

			imageHeight = langImage.getHeight();
			imageWidth = langImage.getWidth();
		}
		catch (Exception e)
		{
		}
	}

	protected final void paint(final Graphics g)
	{
			g.setClip(0, 0, 128, 160);
			g.setColor(0);
			g.fillRect(0, 0, 128, 160);
			g.setColor(16777215);

			//((128-imageWidth)/2) aligns the image at the horizontal center
			g.setClip(((128-imageWidth)/2), ((160-imageHeight)/2)+1, imageWidth, imageHeight);
			g.drawImage(langImage ,((128-imageWidth)/2), ((160-imageHeight)/2), 0);

			// highlight only the currently selected row
			g.setClip(((128-imageWidth)/2), (((160-imageHeight)/2)+(rowHeight*StarWars.languageIndex))+1, imageWidth, rowHeight-2);
			// The cursor image shares the menu's origin, so the clip alone picks the row: index 2
			// exposes a 12-pixel band starting 29 pixels below the menu top.
			g.drawImage(cursorImage ,((128-imageWidth)/2), ((160-imageHeight)/2), 0);

	}

	public final void keyPressed(final int key) {
		switch (key) {
		case -1:	// up arrow
		case 50:  // 2 key
		if(StarWars.languageIndex > 0){
			StarWars.languageIndex--;
			break;
		}
		break;

		case -2:	// down arrow
		case 56:	// 8 key
		// The upper bound 4 allows five rows, indices 0 to 4.
		if(StarWars.languageIndex < 4){
			StarWars.languageIndex++;
		}
		break;

		case -5:	// OK key of mobile
		case 53:	// 5 key
		// StarWars.run polls this flag to leave its repaint loop and start the game.
		StarWars.languageConfirmed = true;
		break;

		}
	}

	public final void keyReleased(int keyCode) {}

}
