/*
 * Keeps an off-screen int RGB frame of width by height and draws into it through a translation and
 * a clip rectangle, then pushes the frame to an LCDUI Graphics. attach binds a Graphics and resets
 * translation and clip, the drawing calls clip against clipX, clipY, clipWidth and clipHeight
 * (stored in buffer coordinates) before writing pixels, and flush copies the whole frame out and
 * unbinds. Text goes through the default BitmapFont and images through BmpImage.blit. The blend,
 * tint and circle-mask methods build a full frame from other frame-sized arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class Painter {

	Painter(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new int[this.width * this.height];
		// BitmapFont.loadAll must have run before any Painter is built, or getDefault has no
		// font array to read.
		font = BitmapFont.getDefault();
		setClip(0, 0, this.width, this.height);
	}

	final void attach(Graphics g) {
		graphics = g;
		if (null != graphics) {
			// Translating by minus the current offset brings the device Graphics back to the
			// origin, so drawRGB at 0,0 lands at the top left.
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.setClip(0, 0, width, height);
		}
		translateX = 0;
		translateY = 0;
		setClip(0, 0, width, height);
	}

	final void flush() {
		if (null != graphics){
			// Sends the frame in one call with processAlpha false, so the zero alpha byte from
			// packRgb is ignored; clearing graphics makes a repeat flush without attach do
			// nothing.
			graphics.drawRGB(pixels, 0, width, 0, 0, width, height, false);
			graphics = null;
		}
	}

	static final int packRgb(int r, int g, int b) {
		// Alpha is left 0; each component must be 0 to 255 or it spills into its neighbor, e.g.
		// packRgb(255, 0, 255) is 0xFF00FF.
		return (0 << 24) | (r << 16) | (g << 8) | (b << 0);
	}

	/**
	 * Offsets add up and apply to coordinates passed afterwards; the current clip, already stored
	 * in buffer coordinates, does not move.
	 */
	final void translate(int x, int y) {
		translateX += x;
		translateY += y;
	}

	/**
	 * Converts to buffer coordinates and clamps to the frame, never leaving a negative size: with
	 * translateX 10 and width 240, setClip(-20, 0, 50, h) gives clipX 0 and clipWidth 40.
	 */
	final void setClip(int x, int y, int clipWidth, int clipHeight) {
		x += translateX;
		y += translateY;
		clipX = Math.max(0, x);
		clipY = Math.max(0, y);
		this.clipWidth = Math.max(0, Math.min(width, x + clipWidth) - clipX);
		this.clipHeight = Math
				.max(0, Math.min(height, y + clipHeight) - clipY);
	}

	/**
	 * Works in translated coordinates through getClipX and getClipY and lets setClip add the
	 * translation back; rectangles that do not overlap leave a zero-size clip.
	 */
	final void intersectClip(int x, int y, int w, int h) {
		drawX = Math.max(getClipX(), x);
		drawY = Math.max(getClipY(), y);
		setClip(drawX, drawY, Math.min(getClipX() + clipWidth, x + w) - drawX,
				Math.min(getClipY() + clipHeight, y + h) - drawY);
	}

	/**
	 * Reports the clip in the caller's current translated coordinates.
	 */
	final int getClipX() {
		return clipX - translateX;
	}

	final int getClipY() {
		return clipY - translateY;
	}

	final int getClipWidth() {
		return clipWidth;
	}

	final int getClipHeight() {
		return clipHeight;
	}

	final int getTranslateX() {
		return translateX;
	}

	final int getTranslateY() {
		return translateY;
	}

	final void setColor(int c) {
		color = c;
	}

	final void drawImage(BmpImage image, int sourceX, int sourceY,
			int sourceWidth, int sourceHeight, int destX, int destY,
			boolean flipX, boolean flipY, int[] palette) {
		destX += translateX;
		destY += translateY;
		// drawX to drawH is the visible part of the frame in buffer coordinates; drawX - destX is
		// how many source columns the clip cuts off on the left.
		drawX = Math.max(clipX, destX);
		drawY = Math.max(clipY, destY);
		drawW = Math.min(clipX + clipWidth, destX + sourceWidth) - drawX;
		drawH = Math.min(clipY + clipHeight, destY + sourceHeight) - drawY;
		// A frame wholly outside the clip draws nothing (a negative size would walk the sheet).
		if (drawW <= 0 || drawH <= 0) {
			return;
		}
		// With flipX the first visible column maps to the far end of the source: sourceWidth 16,
		// destX 5 and clipX 8 skip 3 columns and start blit at sourceX + 12 with a negative width,
		// so it walks left.
		image.blit(pixels, width,
				sourceX + (flipX ? sourceWidth - (drawX - destX) - 1
				: (drawX - destX)), sourceY
				+ (flipY ? sourceHeight - (drawY - destY) - 1
				: (drawY - destY)), flipX ? -drawW : drawW, flipY ? -drawH
				: drawH, drawX, drawY, palette);
	}

	final void drawString(String s, int x, int y, int anchor) {
		drawChars(s.toCharArray(), 0, s.length(), x, y, anchor);
	}

	final void drawChars(char[] s, int start, int length, int x, int y,
			int anchor) {
		x += translateX;
		y += translateY;
		int w = font.measureChars(s, start, length), h = font.lineHeight;
		if (0 != (anchor & Graphics.RIGHT)) {
			x -= w;
		} else if (0 != (anchor & Graphics.HCENTER)) {
			x -= (w / 2);
		}
		// BASELINE is handled like BOTTOM: the text box is raised by the whole line height.
		if (0 != (anchor & (Graphics.BOTTOM | Graphics.BASELINE))) {
			y -= h;
		} else if (0 != (anchor & Graphics.VCENTER)) {
			y -= (h / 2);
		}
		drawX = Math.max(clipX, x);
		drawY = Math.max(clipY, y);
		drawW = Math.min(clipX + clipWidth, x + w) - drawX;
		drawH = Math.min(clipY + clipHeight, y + h) - drawY;
		// The offsets are the clip's position inside the text box; drawW or drawH may be zero or
		// negative, which drawGlyphs treats as nothing visible. drawGlyphs tints the glyphs with
		// this Painter's color.
		font.drawGlyphs(this, s, start, length, drawX - x, drawY - y, drawW,
				drawH, drawX, drawY);
	}

	/**
	 * Takes buffer coordinates: no translation is added here, unlike the other drawing calls.
	 */
	final void setPixel(int x, int y) {
		if (x >= clipX && x < clipX + clipWidth && y >= clipY
				&& y < clipY + clipHeight) {
			pixels[(y * width) + x] = color;
		}
	}

	final void drawLine(int x1, int y1, int x2, int y2) {
		int o, r, primary, secondary, error, dx, dy;
		x1 += translateX;
		y1 += translateY;
		x2 += translateX;
		y2 += translateY;
		// The line's bounding box clipped to the frame; a negative size means the whole line lies
		// outside and nothing is drawn.
		drawX = Math.max(Math.min(x1, x2), clipX);
		drawY = Math.max(Math.min(y1, y2), clipY);
		drawW = Math.min(Math.max(x1, x2), clipX + clipWidth - 1) - drawX;
		drawH = Math.min(Math.max(y1, y2), clipY + clipHeight - 1) - drawY;
		if (drawW < 0 || drawH < 0) {
			return;
		} else if (y1 == y2) {
			// horizontal line;
			for (dx = (o = (drawY * width) + drawX), r = o + drawW; dx <= r; dx++) {
				pixels[dx] = color;
			}
		} else if (x1 == x2) {
			// vertical line;
			for (dy = (o = (drawY * width) + drawX), r = o + (drawH * width); dy <= r; dy += width) {
				pixels[dy] = color;
			}
		} else {
			// slope init
			drawW = x2 - x1;
			drawH = y2 - y1;
			// drawX and drawY are reused as step signs; the diagonal case plots every point
			// through setPixel, which drops the points outside the clip.
			drawX = (drawW >= 0) ? 1 : -1;
			drawY = (drawH >= 0) ? 1 : -1;

			primary = Math.abs(drawW);
			secondary = Math.abs(drawH);
			error = 0;
			// bresenham line initialized
			setPixel(x1, y1);
			// Steps along the longer axis and moves the other when the error reaches the longer
			// length: (0,0) to (4,2) plots (0,0), (1,0), (2,1), (3,1), (4,2).
			if (primary >= secondary) {
				while (x1 != x2) {
					x1 += drawX;
					error += secondary;
					if (error >= primary) {
						error -= primary;
						y1 += drawY;
					}
					setPixel(x1, y1);
				}
			} else {
				while (y1 != y2) {
					y1 += drawY;
					error += primary;
					if (error >= secondary) {
						error -= secondary;
						x1 += drawX;
					}
					setPixel(x1, y1);
				}
			}
		}
	}

	/**
	 * Outline covers exactly w by h pixels, because the far edges are at x+w-1 and y+h-1.
	 */
	final void drawRect(int x, int y, int w, int h) {
		drawLine(x, y, x + w - 1, y);
		drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		drawLine(x, y, x, y + h - 1);
		drawLine(x + w - 1, y, x + w - 1, y + h - 1);
	}

	/**
	 * Fills x to x+w-1 and y to y+h-1 after clipping; zero or negative sizes draw nothing.
	 */
	final void fillRect(int x, int y, int w, int h) {
		x += translateX;
		y += translateY;
		drawX = Math.max(clipX, x);
		drawY = Math.max(clipY, y);
		drawW = Math.min(clipX + clipWidth, x + w) - drawX;
		drawH = Math.min(clipY + clipHeight, y + h) - drawY;
		if (drawW > 0 && drawH > 0) {
			int rowStart = (drawY * width) + drawX, endY = drawY + drawH, dst, rowEnd;
			while (drawY++ != endY) {
				dst = rowStart;
				rowEnd = rowStart + drawW;
				while (dst != rowEnd) {
					pixels[dst++] = color;
				}
				rowStart += width;
			}
		}
	}

	/**
	 * Straight edges joined by diagonal corner cuts rather than arcs; the far edges sit at x+w and
	 * y+h, so the outline spans w+1 by h+1 pixels, one more each way than drawRect.
	 */
	final void drawRoundRect(int x, int y, int w, int h, int rx, int ry) {
		int right = x + w, bottom = y + h;
		drawLine(x + rx, y, right - rx, y);
		drawLine(x + rx, bottom, right - rx, bottom);
		drawLine(x, y + ry, x, bottom - ry);
		drawLine(right, y + ry, right, bottom - ry);

		drawLine(x, y + ry, x + rx, y);
		drawLine(right - rx, y, right, y + ry);
		drawLine(right, bottom - ry, right - rx, bottom);
		drawLine(x + rx, bottom, x, bottom - ry);
	}

	/**
	 * Copies pixels.length entries, so target must be at least that long or arraycopy throws.
	 */
	final void copyPixelsTo(int[] target) {
		System.arraycopy(pixels, 0, target, 0, pixels.length);
	}

	final void copyPixelsFrom(int[] source) {
		System.arraycopy(source, 0, pixels, 0, pixels.length);
	}

	/**
	 * The loop has no bound of its own: it stops when dp passes the end of the shortest of the
	 * three arrays and the caught exception ends it. Each channel is inverseAlpha*s1/256 +
	 * alpha*s2/256, so with alpha 0 a red of 255 becomes 254, and no channel exceeds 254, so none
	 * carries into the next.
	 */
	final void blendPixels(int[] src1, int[] src2, int alpha) {
		try {
			int rs, gs, bs, s1, s2, inverseAlpha = 255 - alpha, dp = 0;
			do {
				s1 = src1[dp];
				s2 = src2[dp];
				rs = ((((inverseAlpha * ((s1 >> 16) & 255)) >> 8)) + ((alpha * ((s2 >> 16) & 255)) >> 8)) << 16;
				gs = ((((inverseAlpha * ((s1 >> 8) & 255)) >> 8)) + ((alpha * ((s2 >> 8) & 255)) >> 8)) << 8;
				bs = ((((inverseAlpha * ((s1 >> 0) & 255)) >> 8)) + ((alpha * ((s2 >> 0) & 255)) >> 8)) << 0;
				pixels[dp] = rs | gs | bs;
				dp++;
			} while (true);
		} catch (Exception e) {
		}
	}

	final void tintPixels(int[] src, int tint, int alpha) {
		try {
			int rs, gs, bs, inverseAlpha = 255 - alpha, dp = 0, t, tr, tg, tb;
			// The tint's share is worked out once, outside the loop; the loop ends as in
			// blendPixels, when an array index runs out.
			tr = alpha * ((tint >> 16) & 255) >> 8;
			tg = alpha * ((tint >> 8) & 255) >> 8;
			tb = alpha * ((tint >> 0) & 255) >> 8;
			do {
				t = src[dp];
				rs = (((inverseAlpha * ((t >> 16) & 255) >> 8)) + tr) << 16;
				gs = (((inverseAlpha * ((t >> 8) & 255) >> 8)) + tg) << 8;
				bs = (((inverseAlpha * ((t >> 0) & 255) >> 8)) + tb) << 0;
				pixels[dp] = rs | gs | bs;
				dp++;
			} while (true);
		} catch (Exception e) {
		}
	}

	final void maskCircle(int[] srcInside, int[] srcOutside, int angle) {
		try {
			int dp = 0;
			// r is a squared radius compared with squared distances from the center: half the
			// frame diagonal squared, scaled by angle/255. For 240 by 320 and angle 128, 40000 *
			// 128 / 255 is 20078, about 142 pixels; angle 0 makes every pixel take srcOutside.
			int cy, cx, ty, tx, r = (((width * width) / 4) + ((height * height) / 4)) * angle / 255;
			for (cy = 0; cy < height; cy++) {
				ty = cy - (height / 2);
				ty *= ty;
				for (cx = 0; cx < width; cx++) {
					tx = cx - (width / 2);
					pixels[dp] = ((tx * tx) + ty) < r ? srcInside[dp]
							: srcOutside[dp];
					++dp;
				}
			}
		} catch (Exception e) {
		}
	}

	Graphics graphics;
	/**
	 * Set once from BitmapFont.getDefault in the constructor and used for all text.
	 */
	BitmapFont font;
	int width, height, translateX, translateY, clipX, clipY, clipWidth,
			clipHeight, color;
	int[] pixels;

	/**
	 * Scratch values shared by the drawing methods and overwritten on every call; drawLine also
	 * reuses drawX and drawY as step signs.
	 */
	private int drawX, drawY, drawW, drawH;
}
