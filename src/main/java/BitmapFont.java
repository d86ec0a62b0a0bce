import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapFont {

	BitmapFont(DataInputStream in) throws IOException {
		readFont(in);
	}

	/**
	 * Reads count fonts back to back, closes the stream and replaces any earlier font array.
	 */
	static final void loadAll(InputStream in, int count) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		fonts = new BitmapFont[count];
		for (int i = 0; i < count; i++) {
			fonts[i] = new BitmapFont(dis);
		}
		in.close();
	}

	static final BitmapFont getFont(int id) {
		return fonts[id];
	}

	static final BitmapFont getDefault() {
		return getFont(0);
	}

	final int measureChars(char[] s, int start, int length) {
		int w = 0, i;
		for (i = start; i < start + length; ++i) {
			// Only the low byte of each char is used, so codes above 0xFF share entries; U+0153
			// is drawn with glyph 156 and measured with it too.
			w += advances[s[i] == '\u0153' ? 156 : s[i] & 0xff];
		}
		return w;
	}

	final int charWidth(char c) {
		return advances[c & 0xff];
	}

	final int measure(String s) {
		return measureRange(s, 0, s.length());
	}

	final int measureRange(String s, int start, int length) {
		return measureChars(s.toCharArray(), start, length);
	}

	/**
	 * posSourceX is the pen position inside the text's box. destX advances only by the visible
	 * width. Example: clipOffsetX 5 and a first advance of 8 draw 3 columns from sx + 5.
	 */
	final void drawGlyphs(Painter buffer, char[] s, int start, int length,
			int clipOffsetX, int clipOffsetY, int clipWidth, int clipHeight,
			int destX, int destY) {
		// sx is the left edge of the glyph in the font sheet;
		// glyph width is taken from the advance table, height from the sheet.
		int sourceOffsetY, h;
		int g, sx, sw;
		int posSourceX = 0;
		sourceOffsetY = Math.max(0, clipOffsetY);
		h = Math.min(0 + lineHeight, clipOffsetY + clipHeight) - sourceOffsetY;
		if (h <= 0) {
			return;
		}

		// colorize font
		sheet.palette[1] = buffer.color;

		for (int src = 0; src < length; src++) {

			if (s[start + src] == '\u0153') { // U+0153 is drawn with glyph 156
				g = 156;
			} else {
				g = s[start + src] & 0xff;
			}

			sx = sourceX[g];
			sw = advances[g];

			int visibleX;
			visibleX = Math.max(posSourceX, clipOffsetX);
			int w = Math.min(posSourceX + sw, clipOffsetX + clipWidth)
					- visibleX;

			if (w > 0) {
				sheet.blit(buffer.pixels, buffer.width,
						// sx
						sx + (visibleX - posSourceX),
						// sy
						sourceOffsetY,
						// sw
						w,
						// sh
						h,
						// dx
						destX,
						// dy
						destY, null);
				destX += w;
			}
			// advance
			posSourceX += advances[g];
		}
	}

	/**
	 * Big-endian: a glyph count, then 13 bytes per glyph, then a short, then the sheet bitmap.
	 */
	protected final void readFont(DataInputStream in) throws IOException {
		short g, glyphCount;
		glyphCount = in.readShort();
		advances = new short[glyphCount];
		sourceX = new short[glyphCount];
		for (g = 0; g < glyphCount; g++) {
			sourceX[g] = in.readShort();
			in.readShort(); // unused
			advances[g] = in.readShort();
			in.readShort(); // unused
			in.readShort(); // unused
			in.readShort(); // unused
			in.readByte(); // unused
		}
		in.readShort(); // unused
		sheet = new BmpImage();
		sheet.readBitmap(in);
		// Every glyph is as tall as the whole sheet.
		lineHeight = sheet.height;
	}

	BmpImage sheet;
	short[] advances, sourceX;
	int lineHeight;
	static BitmapFont[] fonts;
}
