/*
 * Loads a binary sprite resource into parallel tables: elements (bitmaps or coloured rectangles),
 * groups of positioned parts, animation frames that place groups, ARGB palettes and compressed
 * per-element pixel data. One of the two loaders must run first. buildImages or buildImagesRange
 * then decode pixels into the shared static buffer and turn them into Images, one row per palette
 * layer, after which the pixel and palette data can be freed. Drawing walks animation frame to
 * group to part to element, combining flip flags at each level. The current layer, paletteIndex,
 * is shared state read by decoding and drawing. Bitmap-font text is drawn through the same groups
 * via charMap, and is set up by static flags that each draw call resets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSet {
	byte lastByte;

	/**
	 * Number of elements, indexed 0..elementCount-1; sizes widths, heights, types, colors,
	 * pixelOffset and each row of images.
	 */
	int elementCount;

	/**
	 * Current layer: decodePixels reads palettes[paletteIndex] and drawElement reads
	 * images[paletteIndex]. It is changed by setLayer, by extended parts while drawing, and by
	 * text control characters.
	 */
	private int paletteIndex;

	// extra spacing added between text lines
	private int lineSpacing = 0;

	// parts carry a palette byte and take 5 bytes instead of 4
	boolean extendedParts;

	/**
	 * Set true whenever a loaded palette entry is not fully opaque and never cleared in this
	 * class; buildImagesRange passes it to every image it creates.
	 */
	boolean hasAlpha;

	int paletteCount;
	/**
	 * Element kind, as drawElement uses it: 1 outline rectangle, 2 filled rectangle, 3 bitmap.
	 */
	byte types[];
	/**
	 * Index into GameCanvas.colorTable for rectangle elements; a lookup miss of -1 is stored as
	 * the byte 0xff and read back as 255.
	 */
	byte colors[];
	/**
	 * When non-null, buildImagesRange skips an element on a layer whose bit (layerMask[frame] >>
	 * layer) is clear; it is cleared after every buildImagesRange call, so it applies to one call
	 * only.
	 */
	byte layerMask[];
	byte widths[];
	/**
	 * Maps a character code 0..255 to the group that draws its glyph.
	 */
	byte charMap[];
	byte heights[];
	byte partCounts[];
	/**
	 * Index of each group's first record in partData; partCounts gives how many records follow.
	 */
	short partStart[];
	/**
	 * Four bytes per group: signed x and y offset, then unsigned width and height, read by
	 * computeGroupBounds.
	 */
	byte groupBounds[];
	/**
	 * Part records: element or group index, signed dx, signed dy, then flags; with extendedParts a
	 * palette byte sits before the flags, making 5 bytes per record.
	 */
	byte partData[];
	byte sequenceLengths[];
	short frameStart[];
	/**
	 * Five-byte animation frame records: group index, a flag byte, signed dx, signed dy, and flip
	 * bits in the low 4 bits of the last byte.
	 */
	byte frameData[];
	/**
	 * Indexed [layer][element]; a layer row can share Image objects with another row when it was
	 * filled by copying.
	 */
	Image images[][];

	int palettes[][];
	/**
	 * Shared by all instances and allocated with 3800 ints by buildImages. decodePixels returns
	 * this same array, so width*height of any decoded element must fit in it, and each decode
	 * overwrites the last. buildImagesRange does not allocate it, so buildImages must have run
	 * once first.
	 */
	static int pixelBuffer[];
	static int textWidth;
	static int textHeight;
	static SpriteSet instance = null;
	/**
	 * Code that selects the decoding branch in decodePixels.
	 */
	int compression;
	/**
	 * For the run-length format, codeMask selects the palette bits of a code byte and codeShift
	 * the start of the run count; see the derivation in the loaders.
	 */
	int codeMask;
	int codeShift;
	/**
	 * Start of each element's bytes in pixelData; stored as short and read with & 0xffff, so
	 * offsets up to 65535 work.
	 */
	short pixelOffset[];
	byte pixelData[];
	/**
	 * A '<' followed by a digit sets escapeLevel. A digit above textLevel hides the following text
	 * behind '_' until '>', and a digit equal to it switches to layer 1.
	 */
	static int textLevel;
	static int escapeLevel;
	static boolean maskText;
	/**
	 * Lets '%' toggle bold during the next drawTextLines call; reset at the end of that call.
	 */
	static boolean allowCodes;
	static boolean allowEscapes;
	/**
	 * Bold state that measureText starts from; drawTextLines sets it only around its measureText
	 * calls.
	 */
	static boolean bold;
	/**
	 * Bold state left at the end of the last measured text.
	 */
	static boolean endBold;
	/**
	 * Character range used by measureText and drawTextLines; -1 means the start or end of the
	 * string.
	 */
	static int textStart = -1;
	static int textEnd = -1;

	static {
		allowCodes = false;
		textLevel = 0;
		bold = false;
	}

	/**
	 * Linear search of colorTable, read as RGB triples, comparing only the low 24 bits so alpha is
	 * ignored. It returns the triple number, for example 2 for a match at i = 6, or -1 when
	 * nothing matches.
	 */
	private static int findColorTableIndex(int rgb) {
		for (int i = 0; i < GameCanvas.colorTable.length; i += 3) {
			if ((rgb & 0xffffff) == (((GameCanvas.colorTable[i] & 0xff) << 16
					| (GameCanvas.colorTable[i + 1] & 0xff) << 8 | GameCanvas.colorTable[i + 2] & 0xff) & 0xffffff))
				return i / 3;
		}
		return -1;
	}

	/**
	 * The bound index*3 < length-2 keeps index*3+2 inside the table; any other index yields
	 * magenta 0xff00ff.
	 */
	private static int getColorTableRgb(int index) {
		if (index >= 0 && index * 3 < GameCanvas.colorTable.length - 2)
			return ((GameCanvas.colorTable[index * 3] & 0xff) << 16
					| (GameCanvas.colorTable[index * 3 + 1] & 0xff) << 8 | GameCanvas.colorTable[index * 3 + 2] & 0xff) & 0xffffff;
		return 0xff00ff;
	}

	/**
	 * Reads, in order: element table, part records, groups with their bounds, animation records,
	 * sequenceLengths, then (only when elements exist) palettes, compression code and pixel blocks. All
	 * multi-byte values are little-endian. limit, unless -1, enlarges the palettes array to at
	 * least that many slots, leaving the extra slots null. Any exception, such as reading past the
	 * end of buffer, is caught and ignored, so fields parsed before it stay set and later ones
	 * keep their previous values.
	 */
	final void loadFrames(byte buffer[], int offset, int limit) {
		try {
			// skip the header
			offset++;
			offset++;
			offset++;
			offset++;
			offset++;
			offset++;
			elementCount = (buffer[offset++] & 0xff)
					+ ((buffer[offset++] & 0xff) << 8);
			if (elementCount > 0) {
				widths = new byte[elementCount];
				heights = new byte[elementCount];
				types = new byte[elementCount];
				colors = new byte[elementCount];
				for (int frameIndex = 0; frameIndex < elementCount; frameIndex++) {
					byte header;
					// A first byte of -1 (outline) or -2 (filled) is followed by 4 little-endian
					// colour bytes, width and height. Any other byte is itself the width of a
					// bitmap element, followed by its height.
					if ((header = buffer[offset++]) == -1) {
						int b0 = buffer[offset++] & 0xff;
						int b1 = buffer[offset++] & 0xff;
						int b2 = buffer[offset++] & 0xff;
						int b3 = buffer[offset++] & 0xff;
						widths[frameIndex] = (byte) (buffer[offset++] & 0xff);
						heights[frameIndex] = (byte) (buffer[offset++] & 0xff);
						types[frameIndex] = 1;
						colors[frameIndex] = (byte) findColorTableIndex((b3 << 24)
								| (b2 << 16) | (b1 << 8) | b0);
					} else if (header == -2) {
						int b0 = buffer[offset++] & 0xff;
						int b1 = buffer[offset++] & 0xff;
						int b2 = buffer[offset++] & 0xff;
						int b3 = buffer[offset++] & 0xff;
						widths[frameIndex] = (byte) (buffer[offset++] & 0xff);
						heights[frameIndex] = (byte) (buffer[offset++] & 0xff);
						types[frameIndex] = 2;
						colors[frameIndex] = (byte) findColorTableIndex((b3 << 24)
								| (b2 << 16) | (b1 << 8) | b0);
					} else {
						widths[frameIndex] = header;
						heights[frameIndex] = buffer[offset++];
						types[frameIndex] = 3;
					}
				}

			}
			// This loader always uses 4-byte part records and leaves extendedParts unchanged.
			int cellsCount = (buffer[offset++] & 0xff)
					+ ((buffer[offset++] & 0xff) << 8);
			if (cellsCount > 0) {
				partData = new byte[cellsCount << 2];
				System.arraycopy(buffer, offset, partData, 0,
						partData.length);
				offset += partData.length;
			}
			cellsCount = (buffer[offset++] & 0xff)
					+ ((buffer[offset++] & 0xff) << 8);
			if (cellsCount > 0) {
				partCounts = new byte[cellsCount];
				partStart = new short[cellsCount];
				// Each group entry is 4 bytes: part count, one skipped byte, 16-bit first-part
				// index.
				for (int groupIndex = 0; groupIndex < cellsCount; groupIndex++) {
					partCounts[groupIndex] = buffer[offset++];
					offset++;
					partStart[groupIndex] = (short) ((buffer[offset++] & 0xff) + ((buffer[offset++] & 0xff) << 8));
				}

				// The per-group bound quads follow all group entries, 4 bytes per group.
				int groupsSize = cellsCount << 2;
				groupBounds = new byte[groupsSize];
				for (int offsetIndex = 0; offsetIndex < groupsSize; offsetIndex++)
					groupBounds[offsetIndex] = buffer[offset++];

			}
			cellsCount = (buffer[offset++] & 0xff)
					+ ((buffer[offset++] & 0xff) << 8);
			if (cellsCount > 0) {
				frameData = new byte[cellsCount * 5];
				System.arraycopy(buffer, offset, frameData, 0,
						frameData.length);
				offset += frameData.length;
			}
			cellsCount = (buffer[offset++] & 0xff)
					+ ((buffer[offset++] & 0xff) << 8);
			if (cellsCount > 0) {
				sequenceLengths = new byte[cellsCount];
				frameStart = new short[cellsCount];
				// Each animation entry is 4 bytes: a byte kept in sequenceLengths, one skipped byte,
				// 16-bit first-record index into frameData.
				for (int anchorIndex = 0; anchorIndex < cellsCount; anchorIndex++) {
					sequenceLengths[anchorIndex] = buffer[offset++];
					offset++;
					frameStart[anchorIndex] = (short) ((buffer[offset++] & 0xff) + ((buffer[offset++] & 0xff) << 8));
				}

			}
			// Without elements there are no palettes or pixel data to read.
			if (elementCount <= 0)
				return;
			// count is reused here as the colour format code of the palettes.
			int count = (buffer[offset++] & 0xff)
					+ ((buffer[offset++] & 0xff) << 8);
			paletteCount = buffer[offset++] & 0xff;
			int paletteSize = buffer[offset++] & 0xff;
			// A stored palette size of 0 means 256 entries.
			if (paletteSize == 0)
				paletteSize = 256;
			// With paletteCount 3 and limit 5 this gives 5 slots, 2 of them null; with limit 2 it
			// gives 3.
			palettes = new int[limit == -1 ? paletteCount
					: paletteCount > limit ? paletteCount : limit][];
			for (int paletteNumber = 0; paletteNumber < paletteCount; paletteNumber++) {
				palettes[paletteNumber] = new int[paletteSize];
				if (count == 34952) {
					// 32-bit ARGB
					for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
						int rgb = (buffer[offset++] & 0xff)
								+ ((buffer[offset++] & 0xff) << 8)
								+ ((buffer[offset++] & 0xff) << 16)
								+ ((buffer[offset++] & 0xff) << 24);
						if ((rgb & 0xff000000) != 0xff000000)
							hasAlpha = true;
						palettes[paletteNumber][colorIndex] = rgb;
					}

				} else if (count == 17476) {
					// 16-bit ARGB 4444
					for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
						int rgb = (buffer[offset++] & 0xff)
								+ ((buffer[offset++] & 0xff) << 8);
						if ((rgb & 0xf000) != 61440)
							hasAlpha = true;
						// Each 4-bit channel is copied into both nibbles of its byte: 0xF80C
						// becomes 0xFF8800CC.
						palettes[paletteNumber][colorIndex] = ((rgb & 0xf000) << 16)
								| ((rgb & 0xf000) << 12)
								| ((rgb & 0xf00) << 12)
								| ((rgb & 0xf00) << 8)
								| ((rgb & 0xf0) << 8)
								| ((rgb & 0xf0) << 4)
								| ((rgb & 0xf) << 4) | (rgb & 0xf);
					}

				} else if (count == 21781) {
					// 16-bit ARGB 1555
					for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
						int rgb = (buffer[offset++] & 0xff)
								+ ((buffer[offset++] & 0xff) << 8);
						int alphaMask;
						if ((rgb & 0x8000) == 32768)
							alphaMask = 0xff000000;
						else {
							alphaMask = 0;
							hasAlpha = true;
						}
						// Each 5-bit channel moves to the top of its byte with the low 3 bits
						// zero, so 0x1f becomes 0xf8. A clear top bit makes the pixel fully
						// transparent.
						palettes[paletteNumber][colorIndex] = alphaMask
								| ((rgb & 0x7c00) << 9)
								| ((rgb & 0x3e0) << 6)
								| ((rgb & 0x1f) << 3);
					}

				} else if (count == 25861) {
					// 16-bit RGB 565, magenta is transparent
					for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
						int rgb = (buffer[offset++] & 0xff)
								+ ((buffer[offset++] & 0xff) << 8);
						int alphaMask;
						// Only the exact value 63519 gets alpha 0; every other value is opaque.
						if (rgb == 63519) {
							alphaMask = 0;
							hasAlpha = true;
						} else {
							alphaMask = 0xff000000;
						}
						palettes[paletteNumber][colorIndex] = alphaMask
								| ((rgb & 0xf800) << 8)
								| ((rgb & 0x7e0) << 5)
								| ((rgb & 0x1f) << 3);
					}

				}
			}
			compression = (buffer[offset++] & 0xff)
					+ ((buffer[offset++] & 0xff) << 8);
			// Worked example for 16 palette entries: maxIndex starts at 15 and the loop runs 4 times,
			// giving codeMask 16 and codeShift 5, then codeMask 15. Bits 0-3 index the palette,
			// bit 4 is ignored and the run count starts at bit 5.
			if (compression == 25840) {
				// run-length codes: low bits index the palette, high bits hold the run
				codeShift = 1;
				int maxIndex = paletteSize - 1;
				codeMask = 1;
				while (maxIndex != 0) {
					maxIndex >>= 1;
					codeMask <<= 1;
					codeShift++;
				}
				codeMask--;
			}
			// Two passes: the first scans ahead with dataIndex, leaving offset untouched, to sum
			// the block sizes and record each start. The second copies each length-prefixed block
			// into one array.
			if (elementCount > 0) {
				pixelOffset = new short[elementCount];
				count = 0;
				int dataIndex = offset;
				for (int frameIndex = 0; frameIndex < elementCount; frameIndex++) {
					int frameSize = (buffer[dataIndex++] & 0xff)
							+ ((buffer[dataIndex++] & 0xff) << 8);
					pixelOffset[frameIndex] = (short) count;
					dataIndex += frameSize;
					count += frameSize;
				}

				pixelData = new byte[count];
				for (int pixelIndex = 0; pixelIndex < elementCount; pixelIndex++) {
					cellsCount = (buffer[offset++] & 0xff)
							+ ((buffer[offset++] & 0xff) << 8);
					System.arraycopy(buffer, offset, pixelData,
							pixelOffset[pixelIndex] & 0xffff, cellsCount);
					offset += cellsCount;
				}

			}
		} catch (Exception _ex) {
		}
	}

	/**
	 * Same layout as loadFrames, but with a 2-byte prefix and a 32-bit flag word. Bit 0x4000
	 * selects 5-byte part records, and bit 1 says whether an element table is present. When bit 1
	 * is clear, elementCount and the element arrays keep their previous values. Exceptions reach the
	 * caller, and the palettes array always gets 255 slots, enough for any paletteCount read from
	 * one byte.
	 */
	final void loadFramesFlagged(byte source[], int offset) throws Exception {
		int flags = 0;
		int count = 0;
		offset++;
		offset++;
		flags = (source[offset++] & 0xff)
				+ ((source[offset++] & 0xff) << 8)
				+ ((source[offset++] & 0xff) << 16)
				+ ((source[offset++] & 0xff) << 24);
		extendedParts = (flags & 0x4000) != 0;
		// Without this bit, the counts that decide whether palettes and pixels are read come from
		// the element table already loaded.
		if ((flags & 1) != 0) {
			elementCount = (source[offset++] & 0xff)
					+ ((source[offset++] & 0xff) << 8);
			if (elementCount > 0) {
				widths = new byte[elementCount];
				heights = new byte[elementCount];
				types = new byte[elementCount];
				colors = new byte[elementCount];
				for (int frameIndex = 0; frameIndex < elementCount; frameIndex++) {
					byte type;
					if ((type = source[offset++]) == -1) {
						int b0 = source[offset++] & 0xff;
						int b1 = source[offset++] & 0xff;
						int b2 = source[offset++] & 0xff;
						int b3 = source[offset++] & 0xff;
						widths[frameIndex] = (byte) (source[offset++] & 0xff);
						heights[frameIndex] = (byte) (source[offset++] & 0xff);
						types[frameIndex] = 1;
						colors[frameIndex] = (byte) findColorTableIndex((b3 << 24)
								| (b2 << 16) | (b1 << 8) | b0);
						continue;
					}
					if (type == -2) {
						int b0 = source[offset++] & 0xff;
						int b1 = source[offset++] & 0xff;
						int b2 = source[offset++] & 0xff;
						int b3 = source[offset++] & 0xff;
						widths[frameIndex] = (byte) (source[offset++] & 0xff);
						heights[frameIndex] = (byte) (source[offset++] & 0xff);
						types[frameIndex] = 2;
						colors[frameIndex] = (byte) findColorTableIndex((b3 << 24)
								| (b2 << 16) | (b1 << 8) | b0);
						continue;
					}
					widths[frameIndex] = type;
					heights[frameIndex] = source[offset++];
					types[frameIndex] = 3;
				}

			}
		}
		count = (source[offset++] & 0xff)
				+ ((source[offset++] & 0xff) << 8);
		if (count > 0) {
			// The 5-byte record holds a palette byte that drawPart and findHitRect read when
			// extendedParts is set.
			int partSize = 4;
			if (extendedParts)
				partSize = 5;
			partData = new byte[count * partSize];
			System.arraycopy(source, offset, partData, 0,
					partData.length);
			offset += partData.length;
		}
		count = (source[offset++] & 0xff)
				+ ((source[offset++] & 0xff) << 8);
		if (count > 0) {
			partCounts = new byte[count];
			partStart = new short[count];
			for (int groupIndex = 0; groupIndex < count; groupIndex++) {
				partCounts[groupIndex] = source[offset++];
				offset++;
				partStart[groupIndex] = (short) ((source[offset++] & 0xff) + ((source[offset++] & 0xff) << 8));
			}

			int groupsSize = count << 2;
			groupBounds = new byte[groupsSize];
			for (int offsetIndex = 0; offsetIndex < groupsSize; offsetIndex++)
				groupBounds[offsetIndex] = source[offset++];

		}
		count = (source[offset++] & 0xff)
				+ ((source[offset++] & 0xff) << 8);
		if (count > 0) {
			frameData = new byte[count * 5];
			System.arraycopy(source, offset, frameData, 0,
					frameData.length);
			offset += frameData.length;
		}
		count = (source[offset++] & 0xff)
				+ ((source[offset++] & 0xff) << 8);
		if (count > 0) {
			sequenceLengths = new byte[count];
			frameStart = new short[count];
			for (int anchorIndex = 0; anchorIndex < count; anchorIndex++) {
				sequenceLengths[anchorIndex] = source[offset++];
				offset++;
				frameStart[anchorIndex] = (short) ((source[offset++] & 0xff) + ((source[offset++] & 0xff) << 8));
			}

		}
		if (elementCount <= 0)
			return;
		int colorFormat = (source[offset++] & 0xff)
				+ ((source[offset++] & 0xff) << 8);
		paletteCount = source[offset++] & 0xff;
		int paletteSize = source[offset++] & 0xff;
		if (paletteSize == 0)
			paletteSize = 256;
		palettes = new int[255][];
		for (int paletteNumber = 0; paletteNumber < paletteCount; paletteNumber++) {
			palettes[paletteNumber] = new int[paletteSize];
			if (colorFormat == 34952) {
				// 32-bit ARGB
				for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
					int rgb = (source[offset++] & 0xff)
							+ ((source[offset++] & 0xff) << 8)
							+ ((source[offset++] & 0xff) << 16)
							+ ((source[offset++] & 0xff) << 24);
					if ((rgb & 0xff000000) != 0xff000000)
						hasAlpha = true;
					palettes[paletteNumber][colorIndex] = rgb;
				}

			} else if (colorFormat == 17476) {
				// 16-bit ARGB 4444
				for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
					int rgb = (source[offset++] & 0xff)
							+ ((source[offset++] & 0xff) << 8);
					if ((rgb & 0xf000) != 61440)
						hasAlpha = true;
					palettes[paletteNumber][colorIndex] = ((rgb & 0xf000) << 16)
							| ((rgb & 0xf000) << 12)
							| ((rgb & 0xf00) << 12)
							| ((rgb & 0xf00) << 8)
							| ((rgb & 0xf0) << 8) | ((rgb & 0xf0) << 4)
							| ((rgb & 0xf) << 4) | (rgb & 0xf);
				}

			} else if (colorFormat == 21781) {
				// 16-bit ARGB 1555
				for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
					int rgb = (source[offset++] & 0xff)
							+ ((source[offset++] & 0xff) << 8);
					int alphaMask;
					if ((rgb & 0x8000) == 32768)
						alphaMask = 0xff000000;
					else {
						alphaMask = 0;
						hasAlpha = true;
					}
					palettes[paletteNumber][colorIndex] = alphaMask | ((rgb & 0x7c00) << 9)
							| ((rgb & 0x3e0) << 6) | ((rgb & 0x1f) << 3);
				}

			} else if (colorFormat == 25861) {
				// 16-bit RGB 565, magenta is transparent
				for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
					int rgb = (source[offset++] & 0xff)
							+ ((source[offset++] & 0xff) << 8);
					int alphaMask;
					if (rgb == 63519) {
						alphaMask = 0;
						hasAlpha = true;
					} else {
						alphaMask = 0xff000000;
					}
					palettes[paletteNumber][colorIndex] = alphaMask | ((rgb & 0xf800) << 8)
							| ((rgb & 0x7e0) << 5) | ((rgb & 0x1f) << 3);
				}

			}
		}

		compression = (source[offset++] & 0xff)
				+ ((source[offset++] & 0xff) << 8);
		if (compression == 25840) {
			// run-length codes: low bits index the palette, high bits hold the run
			codeShift = 1;
			// Same mask and shift derivation as in loadFrames, from paletteSize.
			int maxIndex = paletteSize - 1;

			codeMask = 1;
			while (maxIndex != 0) {
				maxIndex >>= 1;

				codeMask <<= 1;
				codeShift++;
			}
			codeMask--;
		}
		if (elementCount > 0) {
			pixelOffset = new short[elementCount];
			count = 0;
			int dataIndex = offset;
			for (int frameIndex = 0; frameIndex < elementCount; frameIndex++) {
				int frameSize = (source[dataIndex++] & 0xff) + ((source[dataIndex++] & 0xff) << 8);
				pixelOffset[frameIndex] = (short) count;
				dataIndex += frameSize;
				count += frameSize;
			}

			pixelData = new byte[count];
			for (int pixelIndex = 0; pixelIndex < elementCount; pixelIndex++) {
				int blockSize = (source[offset++] & 0xff)
						+ ((source[offset++] & 0xff) << 8);
				System.arraycopy(source, offset, pixelData,
						pixelOffset[pixelIndex] & 0xffff, blockSize);
				offset += blockSize;
			}

		}
	}

	/**
	 * After this, decodePixels returns null, so any later build call creates no new images.
	 */
	final void releasePixels() {
		pixelData = null;
		pixelOffset = null;
		System.gc();
	}

	/**
	 * Once palettes is null, building images while pixelData is still present fails when
	 * decodePixels indexes palettes.
	 */
	final void releasePalettes() {
		if (palettes != null) {
			for (int i = 0; i < palettes.length; i++)
				if (palettes[i] != null)
					palettes[i] = null;

			palettes = null;
		}
	}

	/**
	 * With sourceLayer >= 0, copies Image references from that layer into destinationLayer.
	 * Otherwise it decodes the elements in the range with the given palette and stores them in
	 * destinationLayer. toFrame -1 means the last element. The images array is sized paletteCount
	 * on first use, so layer indices must be below it. paletteIndex is saved and restored because
	 * decodePixels reads it.
	 */
	final void buildImages(int palette, int fromFrame, int toFrame,
			int sourceLayer, int destinationLayer) {
		if (elementCount == 0)
			return;
		if (pixelBuffer == null)
			pixelBuffer = new int[3800];
		if (toFrame == -1)
			toFrame = elementCount - 1;
		if (images == null)
			images = new Image[paletteCount][];
		if (images[destinationLayer] == null)
			images[destinationLayer] = new Image[elementCount];
		if (sourceLayer >= 0) {
			for (int frame = fromFrame; frame <= toFrame; frame++)
				images[destinationLayer][frame] = images[sourceLayer][frame];

		} else {
			int savedIndex = paletteIndex;
			paletteIndex = palette;
			for (int frame = fromFrame; frame <= toFrame; frame++)
				if (types[frame] == 3) {
					int width = widths[frame]
							& 0xff;
					int height = heights[frame] & 0xff;
					if (width > 0 && height > 0) {
						int pixels[] = decodePixels(frame);
						if (pixels != null) {
							boolean translucent = false;
							int pixelCount;
							// Each image gets alpha only if one of its own pixels is not fully
							// opaque, unlike buildImagesRange.
							if ((pixelCount = width * height) > 0)
								for (int i = 0; i < pixelCount; i++)
									if ((pixels[i] & 0xff000000) != 0xff000000) {
										translucent = true;
										break;
									}

							images[destinationLayer][frame] = Image
									.createRGBImage(pixels, width, height,
											translucent);
						}
					}
				}

			paletteIndex = savedIndex;
		}
	}

	/**
	 * Builds layer 'targetLayer' with palette 'targetLayer', or every layer 0..paletteCount-1 when
	 * extendedParts is set, because parts then choose their palette one by one. The copy path
	 * requires images[targetLayer] to exist already, since only the decoding path allocates rows.
	 */
	final void buildImagesRange(int targetLayer, int from, int to, int sourceLayer) {
		if (elementCount == 0)
			return;
		if (to == -1)
			to = elementCount - 1;
		if (images == null)
			images = new Image[paletteCount][];
		if (sourceLayer >= 0) {
			for (int frameIndex = from; frameIndex <= to; frameIndex++)
				images[targetLayer][frameIndex] = images[sourceLayer][frameIndex];

		} else {
			int startLayer = targetLayer;
			int endLayer = targetLayer + 1;
			if (extendedParts) {
				startLayer = 0;
				endLayer = paletteCount;
			}
			int savedIndex = paletteIndex;
			for (int layer = startLayer; layer < endLayer; layer++) {
				if (images[layer] == null)
					images[layer] = new Image[elementCount];
				paletteIndex = layer;
				for (int frame = from; frame <= to; frame++) {
					if (layerMask != null
							&& ((layerMask[frame] >> layer) & 1) == 0)
						continue;
					if (types[frame] == 3) {
						int width = widths[frame] & 0xff;
						int height = heights[frame] & 0xff;
						if (width > 0 && height > 0) {
							int pixels[] = decodePixels(frame);
							if (pixels != null)
								images[layer][frame] = Image.createRGBImage(
										pixels, width, height, hasAlpha);
						}
					}
				}

			}

			paletteIndex = savedIndex;
		}
		layerMask = null;
	}

	final void releaseImages() {
		images = null;
	}

	/**
	 * Example: frameStart[a] = 3 and offset 2 select record 5, whose flag byte is at index 26.
	 */
	final int getFrameDuration(int frameIndex, int offset) {
		return frameData[(frameStart[frameIndex] + offset) * 5 + 1] & 0xff;
	}

	final int getSequenceLength(int anchorIndex) {
		return sequenceLengths[anchorIndex] & 0xff;
	}

	/**
	 * Uses a 4-byte record stride and returns the signed dx of part partIndex in group groupIndex;
	 * getPartY returns dy the same way.
	 */
	final int getPartX(int groupIndex, int partIndex) {
		partIndex = (partStart[groupIndex] + partIndex) << 2;
		return (partData[partIndex + 1]);
	}

	final int getPartY(int groupIndex, int partIndex) {
		partIndex = (partStart[groupIndex] + partIndex) << 2;
		return (partData[partIndex + 2]);
	}

	/**
	 * Resolves the animation record to its group and moves the origin by the record's dx and dy.
	 * The sign of each move depends on the flip bits, which are then XORed with the record's own
	 * flip bits for the group.
	 */
	final void computeFrameBounds(int bounds[], int animIndex, int frameIndex,
			int x, int y, int flags, int originX, int originY) {
		int frameOffset = (frameStart[animIndex] + frameIndex) * 5;
		int groupIndex = frameData[frameOffset] & 0xff;
		if ((flags & 1) != 0)
			originX = originX + frameData[frameOffset + 2];
		else
			originX = originX - frameData[frameOffset + 2];
		if ((flags & 2) != 0)
			originY = originY + frameData[frameOffset + 3];
		else
			originY = originY - frameData[frameOffset + 3];
		computeGroupBounds(bounds, groupIndex, x, y, flags
				^ (frameData[frameOffset + 4] & 0xf), originX, originY);
	}

	/**
	 * Results are in 8.8 fixed point: pixel offsets are shifted left by 8 and subtracted from the
	 * fixed-point position. Example with flags 0, partOffsetX -3 and originX 0: originX becomes 3,
	 * so bounds[0] = offsetX - 768. Flipped horizontally, originX becomes -3 + 10 = 7 for width 10,
	 * mirroring the box.
	 */
	final void computeGroupBounds(int bounds[], int groupIndex, int offsetX,
			int offsetY, int flags, int originX, int originY) {
		groupIndex <<= 2;
		byte partOffsetX = groupBounds[groupIndex++];
		byte partOffsetY = groupBounds[groupIndex++];
		int partWidth = groupBounds[groupIndex++] & 0xff;
		int partHeight = groupBounds[groupIndex] & 0xff;
		if ((flags & 1) != 0)
			originX += partOffsetX + partWidth;
		else
			originX -= partOffsetX;
		if ((flags & 2) != 0)
			originY += partOffsetY + partHeight;
		else
			originY -= partOffsetY;
		bounds[0] = offsetX - (originX << 8);
		bounds[1] = offsetY - (originY << 8);
		bounds[2] = bounds[0] + (partWidth << 8);
		bounds[3] = bounds[1] + (partHeight << 8);
	}

	/**
	 * Element size in the same 8.8 fixed point as computeGroupBounds.
	 */
	final void computeElementBounds(int spriteBounds[], int spriteIndex,
			int left, int top) {
		spriteBounds[0] = left;
		spriteBounds[1] = top;
		spriteBounds[2] = left + ((widths[spriteIndex] & 0xff) << 8);
		spriteBounds[3] = top + ((heights[spriteIndex] & 0xff) << 8);
	}

	/**
	 * Adjusts hitRect in place by the frame record's offset. It then counts only outline-rectangle
	 * parts (type 1) of the frame's group and returns hitRect moved by the offset of the
	 * hitIndex-th one: hitIndex 1 skips the first such part and uses the second. It returns null
	 * when there are too few, and hitRect keeps the frame adjustment either way. In extended mode
	 * it also changes paletteIndex.
	 */
	final int[] findHitRect(int frameIndex, int partIndex, int hitRect[],
			int flags, int hitIndex) {
		frameIndex = (frameStart[frameIndex] + partIndex) * 5;
		int groupIndex = frameData[frameIndex] & 0xff;
		if ((flags & 1) != 0)
			hitRect[0] += -frameData[frameIndex + 2];
		else
			hitRect[0] -= -frameData[frameIndex + 2];
		if ((flags & 2) != 0)
			hitRect[1] += -frameData[frameIndex + 3];
		else
			hitRect[1] -= -frameData[frameIndex + 3];
		int partCount = partCounts[groupIndex] & 0xff;
		for (int partNumber = 0; partNumber < partCount; partNumber++) {
			partIndex = extendedParts ? (partStart[groupIndex] + partNumber) * 5
					: partStart[groupIndex]
							+ partNumber << 2;
			int element = partData[partIndex] & 0xff;
			if (extendedParts)
				paletteIndex = partData[partIndex + 3];
			if (types[element] == 1) {
				if (hitIndex == 0) {
					if ((flags & 1) != 0)
						hitRect[0] -= partData[partIndex + 1];
					else
						hitRect[0] += partData[partIndex + 1];
					if ((flags & 2) != 0)
						hitRect[1] -= partData[partIndex + 2];
					else
						hitRect[1] += partData[partIndex + 2];
					return hitRect;
				}
				hitIndex--;
			}
		}

		return null;
	}

	/**
	 * The group is drawn at x - originX, so with flags 0, dx 5 and originX 0 it lands at x + 5.
	 */
	final void drawFrame(Graphics g, int animIndex, int frameIndex, int x,
			int y, int flags, int originX, int originY) {
		int frameOffset = (frameStart[animIndex] + frameIndex) * 5;
		int groupIndex = frameData[frameOffset] & 0xff;
		if ((flags & 1) != 0)
			originX += frameData[frameOffset + 2];
		else
			originX -= frameData[frameOffset + 2];
		if ((flags & 2) != 0)
			originY += frameData[frameOffset + 3];
		else
			originY -= frameData[frameOffset + 3];
		drawGroup(g, groupIndex, x - originX, y - originY, flags
				^ (frameData[frameOffset + 4] & 0xf), originX, originY);
	}

	/**
	 * Parts are drawn in record order, so later parts paint over earlier ones. The last two
	 * arguments are only passed on.
	 */
	final void drawGroup(Graphics g, int groupIndex, int originX, int originY,
			int flipFlags, int offset, int originY2) {
		int partCount = partCounts[groupIndex] & 0xff;
		for (int partIndex = 0; partIndex < partCount; partIndex++)
			drawPart(g, groupIndex, partIndex, originX, originY, flipFlags,
					offset, originY2);
	}

	/**
	 * flipFlags carries the accumulated flip bits. Flag bit 0x10 makes the part a nested group,
	 * drawn recursively with combined flips. Otherwise, a horizontally flipped element is also
	 * shifted left by its width so it mirrors: x 100, dx 10, width 20 gives 70..90, the mirror of
	 * 110..130.
	 */
	private void drawPart(Graphics g, int groupIndex, int partIndex,
			int originX, int originY, int flipFlags, int spriteRow,
			int rowHeight) {
		partIndex = extendedParts ? (partStart[groupIndex] + partIndex) * 5
				: (partStart[groupIndex] + partIndex) << 2;
		int flags = partData[partIndex + (extendedParts ? 4 : 3)] & 0xff;
		int elementOrGroup = partData[partIndex] & 0xff;
		if ((flipFlags & 1) != 0)
			originX -= partData[partIndex + 1];
		else
			originX += partData[partIndex + 1];
		if ((flipFlags & 2) != 0)
			originY -= partData[partIndex + 2];
		else
			originY += partData[partIndex + 2];
		// The palette chosen by an extended part stays in paletteIndex after drawing.
		if (extendedParts)
			paletteIndex = partData[partIndex + 3];
		if ((flags & 0x10) != 0) {
			drawGroup(g, elementOrGroup, originX, originY, flipFlags
					^ (flags & 0xf), spriteRow, rowHeight);
		} else {
			if ((flipFlags & 1) != 0)
				originX -= widths[elementOrGroup] & 0xff;
			if ((flipFlags & 2) != 0)
				originY -= heights[elementOrGroup] & 0xff;
			drawElement(g, elementOrGroup, originX, originY, flipFlags
					^ (flags & 0xf));
		}
	}

	/**
	 * Flip bits map to drawRegion transforms: horizontal to 2 (mirror), vertical to 1 (mirror
	 * rotated 180), both to 3 (rotate 180). Anchor 0 places the top-left corner. A bitmap without
	 * a built image on the current layer is skipped silently.
	 */
	final void drawElement(Graphics g, int element, int originX, int originY,
			int flipFlags) {
		if (types[element] == 3) {
			int width = widths[element] & 0xff;
			int height = heights[element] & 0xff;
			if (width > 0 && height > 0) {
				Image img = null;
				if (images != null && images[paletteIndex] != null)
					img = images[paletteIndex][element];
				if (img == null)
					return;
				if ((flipFlags & 1) != 0)
					if ((flipFlags & 2) != 0)
						g.drawRegion(img, 0, 0, width, height, 3, originX,
								originY, 0);
					else
						g.drawRegion(img, 0, 0, width, height, 2, originX,
								originY, 0);
				else if ((flipFlags & 2) != 0)
					g.drawRegion(img, 0, 0, width, height, 1, originX, originY,
							0);
				else
					g.drawRegion(img, 0, 0, width, height, 0, originX, originY,
							0);
			}
		} else if (types[element] == 1) {
			g.setColor(getColorTableRgb(colors[element] & 0xff));
			// drawRect covers width+1 by height+1 pixels, which the fillRect call below matches
			// with its +1.
			g.drawRect(originX, originY, widths[element] & 0xff,
					heights[element] & 0xff);
		} else if (types[element] == 2) {
			g.setColor(getColorTableRgb(colors[element] & 0xff));
			g.fillRect(originX, originY, (widths[element] & 0xff) + 1,
					(heights[element] & 0xff) + 1);
		}
	}

	/**
	 * Fills and returns the shared pixelBuffer with width*height ARGB values using the current
	 * palette, or returns null when pixel data or that palette is gone. Packed formats round up to
	 * whole bytes, so a 3x1 element at 4 bits writes 4 entries. An unknown compression code
	 * returns the buffer with its previous contents.
	 */
	private int[] decodePixels(int frameIndex) {
		if (pixelData == null || pixelOffset == null)
			return null;
		int width = widths[frameIndex] & 0xff;
		int height = heights[frameIndex] & 0xff;
		int pixels[] = pixelBuffer;
		int pixelCount = 0;
		int pixelIndex = 0;
		int palette[] = null;
		if ((palette = palettes[paletteIndex]) == null)
			return null;
		byte data[] = pixelData;
		int dataOffset = 0;
		dataOffset = pixelOffset[frameIndex] & 0xffff;
		pixelIndex = 0;
		pixelCount = width * height;
		if (compression == 5632) {
			// 4 bits per pixel
			while (pixelIndex < pixelCount) {
				pixels[pixelIndex++] = palette[(data[dataOffset] >> 4) & 0xf];
				pixels[pixelIndex++] = palette[data[dataOffset] & 0xf];
				dataOffset++;
			}
		} else if (compression == 25840) {
			// palette index and run length packed in one byte
			while (pixelIndex < pixelCount) {
				int code = data[dataOffset++] & 0xff;
				int paletteValue = palette[code & codeMask];
				// The loop runs run+1 times. Byte 99 with codeMask 15 and codeShift 5 writes
				// palette[3] four times.
				for (int repeatCount = code >> codeShift; repeatCount-- >= 0;)
					pixels[pixelIndex++] = paletteValue;

			}
		} else if (compression == 22018) {
			// 8 bits per pixel
			while (pixelIndex < pixelCount)
				pixels[pixelIndex++] = palette[data[dataOffset++] & 0xff];
		} else if (compression == 10225) {
			// run of one color or a single pixel
			do {
				// A byte above 127 means a run: 0x85 0x07 writes palette[7] five times. Smaller
				// bytes are single palette indices.
				if (pixelIndex >= pixelCount)
					break;
				int code = data[dataOffset++] & 0xff;
				if (code > 127) {
					int color = palette[data[dataOffset++] & 0xff];
					for (code -= 128; code-- > 0;)
						pixels[pixelIndex++] = color;

				} else {
					pixels[pixelIndex++] = palette[code];
				}
			} while (true);
		} else if (compression == 22258) {
			// run of literal pixels or run of one color
			do {
				if (pixelIndex >= pixelCount)
					break;
				// A byte above 127 means that many minus 128 literal indices follow. A smaller
				// byte is a count for the next index: 0x03 0x09 writes palette[9] three times.
				int code = data[dataOffset++] & 0xff;
				if (code > 127) {
					for (code -= 128; code-- > 0;)
						pixels[pixelIndex++] = palette[data[dataOffset++] & 0xff];

				} else {
					int color = palette[data[dataOffset++] & 0xff];
					for (; code-- > 0;)
						pixels[pixelIndex++] = color;

				}
			} while (true);
		} else if (compression == 1024) {
			// 2 bits per pixel
			while (pixelIndex < pixelCount) {
				pixels[pixelIndex++] = palette[(data[dataOffset] >> 6) & 0x3];
				pixels[pixelIndex++] = palette[(data[dataOffset] >> 4) & 0x3];
				pixels[pixelIndex++] = palette[(data[dataOffset] >> 2) & 0x3];
				pixels[pixelIndex++] = palette[data[dataOffset] & 0x3];
				dataOffset++;
			}
		} else if (compression == 512) {
			// 1 bit per pixel
			while (pixelIndex < pixelCount) {
				pixels[pixelIndex++] = palette[(data[dataOffset] >> 7) & 0x1];
				pixels[pixelIndex++] = palette[(data[dataOffset] >> 6) & 0x1];
				pixels[pixelIndex++] = palette[(data[dataOffset] >> 5) & 0x1];
				pixels[pixelIndex++] = palette[(data[dataOffset] >> 4) & 0x1];
				pixels[pixelIndex++] = palette[(data[dataOffset] >> 3) & 0x1];
				pixels[pixelIndex++] = palette[(data[dataOffset] >> 2) & 0x1];
				pixels[pixelIndex++] = palette[(data[dataOffset] >> 1) & 0x1];
				pixels[pixelIndex++] = palette[data[dataOffset] & 0x1];
				dataOffset++;
			}
		}
		return pixels;
	}

	final void setLayer(int layer) {
		paletteIndex = layer;
	}

	final int getLineSpacing() {
		return lineSpacing;
	}

	final void drawTextWithCodes(Graphics g, String text, int x, int y,
			int align, int layer, int unused) {
		allowCodes = true;
		drawTextAligned(g, text, x, y, align, layer);
	}

	final void drawTextAligned(Graphics g, String text, int x, int y,
			int align, int layer) {
		boolean isBold;
		if (isBold = layer == 1) {
			layer = 0;
		}
		drawTextLines(g, text, x, y, align, layer, isBold);
	}

	/**
	 * Width is the sum of glyph advances (glyph width, its first part's dx, letter spacing
	 * partData[1], and 1 more when bold) with the trailing spacing removed. For glyphs 6+0+1 and
	 * 5+1+1 that gives 14 - 1 = 13. Height is heights[0] plus heights[0] + lineSpacing per
	 * newline. '%' always toggles bold here, and '<' also skips its digit.
	 */
	final void measureText(String text) {
		textWidth = 0;
		textHeight = heights[0] & 0xff;
		int lineWidth = 0;
		int start = textStart >= 0 ? textStart : 0;
		int end = textEnd >= 0 ? textEnd : text.length();
		boolean isBold = bold;
		for (int index = start; index < end; index++) {
			char text_char = text.charAt(index);
			if (text_char != '>' && text_char != '<' && text_char != '%') {
				int glyph;
				int xAdvance;
				if (text_char > ' ') {
					// Characters above 255 use charMap[0].
					if (text_char > 255)
						text_char = 0;
					glyph = charMap[text_char] & 0xFF;
				} else {
					// Control characters other than space, newline and code 2 add no width.
					if (text_char == ' ') {
						xAdvance = (widths[0] & 0xff) + partData[1] + (isBold ? 1 : 0);
						lineWidth += xAdvance;
						continue;
					}
					if (text_char == '\n') {
						if (lineWidth > textWidth)
							textWidth = lineWidth;

						lineWidth = 0;
						textHeight += lineSpacing + (heights[0] & 0xff);
						continue;
					}
					// code 2 is followed by a raw glyph index
					if (text_char == 2)
						glyph = text.charAt(++index);
					else
						continue;
				}
				int frame = partData[partStart[glyph] * 4] & 0xff;
				// glyph width, glyph offset and letter spacing
				xAdvance = (widths[frame] & 0xff)
						+ partData[(partStart[glyph] * 4) + 1]
						+ partData[1]
						+ (isBold ? 1 : 0);
				lineWidth += xAdvance;
			} else {
				if (text_char == '%')
					isBold = !isBold;
				if (text_char == '<')
					index++;
			}
		}

		if (lineWidth > textWidth)
			textWidth = lineWidth;
		if (textWidth > 0)
			textWidth -= partData[1];
		endBold = isBold;
	}

	/**
	 * Bits 2, 8 or 0x20 in align measure the whole text first: 8 right-aligns, 0x20
	 * bottom-aligns, and 2 centres vertically. Bit 1 centres each line separately. The start y is
	 * raised by partData[2], the first part's dy. Static flags are reset at the end, so allowCodes
	 * and allowEscapes must be set before each call.
	 */
	final void drawTextLines(Graphics g, String text, int xOffset, int y,
			int align, int layer, boolean isBold) {
		setLayer(layer);
		int x = xOffset;
		int textY = y - partData[2];
		int lineMeasured = 0;
		if ((align & 0x2a) != 0) {
			bold = isBold;
			measureText(text);
			if ((align & 8) != 0)
				x -= textWidth;
			if ((align & 0x20) != 0)
				textY -= textHeight;
			else if ((align & 2) != 0)
				textY -= textHeight >> 1;
			bold = false;
		}
		int penX = x;
		int penY = textY;
		// The queued rectangle uses textWidth and textHeight from the most recent measureText,
		// which this call only refreshes when an alignment bit is set.
		if ((GloftDEHO.currentStringIndex == 2 || GloftDEHO.currentStringIndex == 3
				|| GloftDEHO.currentStringIndex == 303 || GloftDEHO.currentStringIndex == 304)
				&& (GameCanvas.screenId == 48 || GameCanvas.screenId == 49 || GameCanvas.screenId == 33)) {
			GameCanvas.queueSimulatedAction(penX - 5, penY, textWidth + 4,
					textHeight + 4, 53);
		}
		int savedPaletteIndex = paletteIndex;
		int index = textStart >= 0 ? textStart : 0;
		int endIndex = textEnd >= 0 ? textEnd : text.length();

		for (int i = index; i < endIndex; i++) {
			// centered text: measure each line before drawing it
			if (lineMeasured == 0 && (align & 1) != 0) {
				lineMeasured = 1;
				int lineEnd = text.indexOf('\n', i);
				bold = isBold;
				// The line runs to its newline or to the end of the range, and is measured whole:
				// measureText would apply the range to the line's own indices.
				int rangeStart = textStart;
				int rangeEnd = textEnd;
				textStart = -1;
				textEnd = -1;
				if (lineEnd != -1 && lineEnd < endIndex)
					measureText(text.substring(i, lineEnd));
				else
					measureText(text.substring(i, endIndex));
				textStart = rangeStart;
				textEnd = rangeEnd;
				bold = false;
				penX -= textWidth >> 1;
			}
			char charToDraw = text.charAt(i);
			// While masked, every character except the closing '>' is drawn as '_'.
			if (maskText && charToDraw != '>')
				charToDraw = '_';
			int glyph;
			if (charToDraw > ' '
					&& (!allowCodes || charToDraw != '%')
					&& (!allowEscapes || charToDraw != '<' && charToDraw != '>')) {
				if (charToDraw > 255)
					charToDraw = 0;
				glyph = charMap[charToDraw] & 0xff;
			} else {
				if (charToDraw == ' ') {
					penX += (widths[0] & 0xff) + partData[1]
							+ (isBold ? 1 : 0);
					continue;
				}
				if (charToDraw == '\n') {
					lineMeasured = 0;
					penX = x;
					penY += lineSpacing + (heights[0] & 0xff);
					continue;
				}
				if (charToDraw == '%' && allowCodes) {
					isBold = !isBold;
					continue;
				}
				if (charToDraw == '<' && allowEscapes) {
					// The character after '<' is read as a digit level and consumed.
					escapeLevel = text.charAt(++i) - '0';
					if (escapeLevel > textLevel) {
						maskText = true;
						continue;
					}
					if (escapeLevel == textLevel)
						setLayer(1);
					continue;
				}
				if (charToDraw == '>') {
					setLayer(layer);
					maskText = false;
					continue;
				}
				// Character codes 0 and 1 switch to palettes 1 and 3 for the following glyphs.
				if (charToDraw == 0) {
					paletteIndex = 1;
					continue;
				}
				if (charToDraw == 0x1) {
					paletteIndex = 3;
					continue;
				}
				if (charToDraw != 0x2)
					continue;
				// Code 2 takes the next character's value as a group index directly, bypassing
				// charMap.
				glyph = text.charAt(++i);
			}
			int frame = partData[partStart[glyph] * 4] & 0xff;
			drawGroup(g, glyph, penX, penY, 0, 0, 0);
			// Bold is drawn by painting the glyph again one pixel to the right, matching the extra
			// 1 in the advance.
			if (isBold)
				drawGroup(g, glyph, penX + 1, penY, 0, 0, 0);
			penX += (widths[frame] & 0xff) + partData[(partStart[glyph] * 4) + 1]
					+ partData[1]
					+ (isBold ? 1 : 0);
		}

		// Restores the caller's layer and clears the one-call text flags; textStart and textEnd
		// are left as they were.
		paletteIndex = savedPaletteIndex;
		allowEscapes = false;
		allowCodes = false;
		maskText = false;
	}
}
