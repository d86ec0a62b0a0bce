/*
 * Loads an uncompressed BMP into a palette plus one short index per byte of pixel data, stored top
 * row first, and copies rectangles of those indices onto an int pixel buffer through a palette.
 * readBitmap fills palette, transparentIndex, rowStride, indices and height, and blit reads them,
 * so readBitmap must run before any blit. Pixels whose index equals transparentIndex leave the
 * destination untouched. A negative source width or height makes blit walk the source backwards,
 * which mirrors the copy.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Palette-indexed image. blit treats each entry of indices as one pixel.
 */
public final class BmpImage {

	/** the magic color (0xff00ff) is reserved for transparency */
	protected static final int transparentColor = Painter.packRgb(255, 0, 255);
	/**
	 * palette holds packed 0xRRGGBB values; transparentIndex keeps its prior value, 0 on a new
	 * image, when no palette entry equals the magic color.
	 */
	int[] palette;
	/**
	 * rowStride is the padded byte count of one row and also the index distance between rows in
	 * indices.
	 */
	int colorCount, transparentIndex, rowStride, height;
	short[] indices;

	BmpImage() {
	}

	/**
	 * Copies |sourceWidth| by |sourceHeight| indices starting at (sourceX, sourceY). The
	 * destination always advances right and down, while a negative size makes the source step left
	 * or up, which is how drawImage flips. A null palette falls back to the image's own, so
	 * callers can recolor by passing another table.
	 */
	final void blit(int[] destinationBuffer, int destinationRowStride,
			int sourceX, int sourceY, int sourceWidth, int sourceHeight,
			int destinationX, int destinationY, int[] palette) {
		if (null == palette) {
			palette = this.palette;
		}
		int sourceHorizontalOffset = sourceWidth > 0 ? 1 : -1;
		int sourceVerticalOffset = sourceHeight > 0 ? 1 : -1;
		int sourceRowOffset = sourceVerticalOffset * rowStride;
		int sourcePos, sourcePosLimit, destinationPos, destinationIndex, y, yEnd, sourceIndex, i;
		sourcePos = sourceY * rowStride + sourceX;
		destinationPos = destinationY * destinationRowStride + destinationX;
		for (y = sourceY, yEnd = y + sourceHeight; y != yEnd; y += sourceVerticalOffset) {
			// Each row runs sourceWidth >> 3 unrolled passes of eight pixels, then the while loop
			// finishes the rest: width 19 gives two passes (16 pixels) plus 3. A negative width
			// gives a negative count, so only the while loop runs, stepping back to
			// sourcePosLimit.
			for (sourceIndex = sourcePos, sourcePosLimit = sourcePos + sourceWidth, destinationIndex = destinationPos, i = sourceWidth >> 3; i > 0; --i) {

				if (transparentIndex != indices[sourceIndex]) {
					destinationBuffer[destinationIndex] = palette[indices[sourceIndex]];
				}
				sourceIndex += sourceHorizontalOffset;
				destinationIndex++;

				if (transparentIndex != indices[sourceIndex]) {
					destinationBuffer[destinationIndex] = palette[indices[sourceIndex]];
				}
				sourceIndex += sourceHorizontalOffset;
				destinationIndex++;

				if (transparentIndex != indices[sourceIndex]) {
					destinationBuffer[destinationIndex] = palette[indices[sourceIndex]];
				}
				sourceIndex += sourceHorizontalOffset;
				destinationIndex++;

				if (transparentIndex != indices[sourceIndex]) {
					destinationBuffer[destinationIndex] = palette[indices[sourceIndex]];
				}
				sourceIndex += sourceHorizontalOffset;
				destinationIndex++;

				if (transparentIndex != indices[sourceIndex]) {
					destinationBuffer[destinationIndex] = palette[indices[sourceIndex]];
				}
				sourceIndex += sourceHorizontalOffset;
				destinationIndex++;

				if (transparentIndex != indices[sourceIndex]) {
					destinationBuffer[destinationIndex] = palette[indices[sourceIndex]];
				}
				sourceIndex += sourceHorizontalOffset;
				destinationIndex++;

				if (transparentIndex != indices[sourceIndex]) {
					destinationBuffer[destinationIndex] = palette[indices[sourceIndex]];
				}
				sourceIndex += sourceHorizontalOffset;
				destinationIndex++;

				if (transparentIndex != indices[sourceIndex]) {
					destinationBuffer[destinationIndex] = palette[indices[sourceIndex]];
				}
				sourceIndex += sourceHorizontalOffset;
				destinationIndex++;
			}
			while (sourceIndex != sourcePosLimit) {
				if (transparentIndex != indices[sourceIndex]) {
					destinationBuffer[destinationIndex] = palette[indices[sourceIndex]];
				}
				sourceIndex += sourceHorizontalOffset;
				destinationIndex++;
			}
			sourcePos += sourceRowOffset;
			destinationPos += destinationRowStride;
		}
	}

	/**
	 * The stream is wrapped but not closed here; the caller keeps ownership of it.
	 */
	static final BmpImage load(InputStream in) throws IOException {
		BmpImage image;
		(image = new BmpImage()).readBitmap(new DataInputStream(in));
		return image;
	}

	/**
	 * BMP fields are little-endian, so the first byte read is the low one; DataInputStream's own
	 * readShort and readInt are big-endian and would swap the bytes.
	 */
	protected static final int readUint16(DataInputStream in) throws IOException {
		return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
	}

	protected static final int readUint32(DataInputStream in) throws IOException {
		return in.readUnsignedByte()
				| (in.readUnsignedByte() << 8)
				| (in.readUnsignedByte() << 16)
				| (in.readUnsignedByte() << 24);
	}

	public final void readBitmap(DataInputStream in) throws IOException {
		// BmpHeader
		int i, r, g, b, bmpPixelDepth, bmpWidth, bmpHeight, bmpImageSize, infoHeaderSize, bmpColorsUsed;
		readUint16(in); //bmpHeader.signature
		readUint32(in); //bmpHeader.fileSize
		readUint16(in); //bmpHeader.reserved1
		readUint16(in); //bmpHeader.reserved2
		readUint32(in); //bmpHeader.bitmapDataOffset
		// BmpBitmapHeader
		infoHeaderSize = readUint32(in);
		bmpWidth = readUint32(in);
		bmpHeight = readUint32(in);
		readUint16(in); //bmpPlanes
		bmpPixelDepth = readUint16(in);
		readUint32(in); //bmpCompression
		bmpImageSize = readUint32(in);
		readUint32(in); //bmpPixelsPerMeterX
		readUint32(in); //bmpPixelsPerMeterY
		bmpColorsUsed = readUint32(in);
		readUint32(in); //bmpNoOfImportantColors
		// Skips the rest of the info header: the 14-byte file header plus infoHeaderSize, minus
		// the 54 bytes already read, so longer headers are passed over.
		in.skip(14 + infoHeaderSize - 54);

		// A zero colors-used field means a full table of 2^depth entries, 256 at 8 bits.
		colorCount = 0 != bmpColorsUsed ? bmpColorsUsed : 1 << bmpPixelDepth;
		palette = new int[colorCount];
		for (i = 0; i < colorCount; ++i) {
			// Palette entries are stored blue, green, red, then a reserved byte.
			b = in.readUnsignedByte();
			g = in.readUnsignedByte();
			r = in.readUnsignedByte();
			in.readUnsignedByte();
			palette[i] = Painter.packRgb(r, g, b);
			if (palette[i] == transparentColor) {
				transparentIndex = i;
			}
		}
		// Bytes per row rounded up to a multiple of 4: width 10 at 8 bits gives 10 bytes, padded
		// to 12.
		rowStride = ((((bmpWidth * bmpPixelDepth) + 7) / 8) + 3) & ~0x03;
		indices = new short[rowStride * bmpHeight + 8];
		byte[] row = new byte[rowStride];
		// BMP rows run bottom-up, so filling from the last row back puts the top row at index 0.
		// Each row is read whole, then widened unsigned, so 128 to 255 stay valid palette entries.
		for (r = rowStride * bmpHeight - rowStride; r >= 0; r -= rowStride) {
			in.readFully(row);
			for (i = 0; i < rowStride; i++) {
				indices[r + i] = (short) (row[i] & 0xff);
			}
		}
		if (0 != bmpImageSize) {
			in.skip(2);
		}
		height = bmpHeight;
	}
}
