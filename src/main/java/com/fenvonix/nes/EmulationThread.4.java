package com.fenvonix.nes;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class EmulationThread extends Thread {

	private static int cycleX;
	private static int colStride;
	private static char[] charTable;
	protected static long frameTimeA;
	protected static EmulatorHost app;
	private static byte[] vramBytes;
	private static int[] stateBuffer;
	protected static long frameTimeB;
	private static byte[] prgRom; // stored at offset 10240 inside the array
	private static byte[] trainer;
	private static int frameCounter;
	private static int scanlineCounter;
	private static boolean running = false;
	private static int sampleCounter = 0;
	private static int pulseCounter = 0;
	private static int triangleCounter = 0;
	private static int noiseCounter = 0;
	private static int dmcCounter = 0;
	private static int apuCounter = 0;
	private static int mapperCounter = 0;
	private static int bankCounter = 0;
	private static int tileCounter = 0;
	private static int attrCounter = 0;
	private static int latchCounter = 0;
	private static int scrollCounter = 0;
	private static int irqLatch = 0;
	private static int irqCounter = 0;
	private static int bankRegister6 = 0;
	private static int bankRegister7 = 1;
	private static int bankRegister0 = 0;
	private static int bankRegister1 = 0;
	private static int bankRegister2 = 0;
	private static int bankRegister3 = 0;
	private static int bankRegister4 = 0;
	private static int bankRegister5 = 0;
	private static boolean mirrorFlag = false;

	// Joypad state
	private static int frameStatus = 0;
	private static int joy1ShiftReg = 0;

	// Configurable control mapping (13 keys)
	protected static int[] keys;
	private static boolean turboAToggle;
	private static boolean turboBToggle;
	protected static boolean active;
	private static boolean selectHeld;
	private static long lastSelectTime;
	protected static int mixLevelA;
	protected static int mixLevelB;
	private static int[] tempBuffer;
	private static int controlBits;
	protected static int renderFlags;
	private static int ppuStatus;
	private static int bankOffsetA;
	private static int attrShift;

	// Scroll latches
	private static int vramAddress;
	private static int attributeIndex;
	private static int fineXScroll;
	private static int latchP;
	private static int latchQ;

	// OAM
	private static byte[] oam;
	private static int ppuReadBuffer;
	private static int oamAddr;
	private static int bitmapCounter;
	private static boolean nmiPending;

	// Name-table / pattern base offsets
	private static int[] nameTableBase; // 12 entries
	private static int[] patternBase; // 8 entries
	protected static boolean fourScreen;
	private static boolean verticalMirror;
	private static int bankIndex;
	private static int lastBank;
	private static int currentBank;

	// Framebuffer
	private static int[] frameBuffer;

	// Column / row offset tables (avoid per-pixel multiplies)
	private static int[] flippedColumnOffsets;
	private static int[] columnOffsets;
	private static int[] rowBaseOffsets;
	private static boolean[] hideColumn;
	private static boolean[] hideScanline;
	private static int[] palette;
	private static int[] oamCache;

	protected static boolean audioEnabled;
	protected static boolean debugMode;
	protected static boolean paused;
	protected static boolean frameSkip;
	protected static int volume;
	protected static int speed;
	private static int lastKey;
	private static int lastButton;

	// ROM header values
	private static int inputIndex;
	private static int inputPhase;
	private static int chrBanks;
	private static boolean trainerPresent;
	private static boolean batteryRam;
	protected static boolean initialized;
	protected static int prgSize;
	protected static int chrSize;
	private static int[] timerPeriods;
	protected static boolean stateDirty;
	protected static boolean stopRequested;
	protected static boolean saveRequested;
	protected static boolean loadRequested;
	protected static boolean interruptRequested;
	protected static boolean stateChanged;
	protected static int stateSlot;

	// -------------------------------------------------------------------------
	// Screen rendering
	// -------------------------------------------------------------------------

	/**
	 * Renders the background and sprites for one frame and calls app.repaint().
	 */
	private static final void renderFrame() {
		// Runs before the locals below copy the array fields, so the loops draw into whatever
		// arrays are current after it returns.
		checkResize();

		// Cache fields in locals for tighter inner loops
		final int[] buf = frameBuffer;
		final byte[] vMem = vramBytes;
		final byte[] oamMem = oam;
		final boolean[] col8 = hideColumn;
		final boolean[] hideScan = hideScanline;
		final char[] chars = charTable;
		final int[] pal = palette;

		// Bits 0x02 and 0x04 allow background and sprites in columns 0-7, while bits 0x08 and 0x10
		// enable each pass.
		final boolean showBgLeft = (renderFlags & 0x02) != 0;
		final boolean showSprLeft = (renderFlags & 0x04) != 0;
		// dx is the buf step between columns and dy the step between rows.
		final int dx = cycleX, dy = colStride;

		// ---- Background pass ----
		vramAddress = attributeIndex;
		if ((renderFlags & 0x08) != 0) {
			for (int y = 0; y < 240;) {
				int v = vramAddress;
				int ntBase = nameTableBase[((v >> 10) & 0x3) + 0x8];
				int ntAddr = ntBase + (v & 0x03FF);
				int tileRow = (v >> 12) & 7; // fine Y within character
				// The attribute byte sits at 0x3C0 + (coarse Y / 4) * 8 + coarse X / 4 within the
				// name table.
				int atBits = vMem[ntBase + 0x03C0 + ((v >> 4) & 0x38) + ((v >> 2) & 7)] & 0xFF;
				// Coarse Y bit 1 gives 4 and coarse X bit 1 gives 2, so coarse X 2 with coarse Y 2
				// selects shift 6, the bottom-right quadrant.
				int shift = (((v >> 4) & 4) | (v & 2)); // 0, 2, 4, 6
				int pBits4 = ((atBits >> shift) & 3) << 2; // attribute bits shifted to palette byte

				// Starting at minus the fine scroll leaves the first tile partly off the left
				// edge, where xStart clips it. A non-zero fine scroll makes the row 33 tiles
				// instead of 32.
				int xs = -fineXScroll;
				while (true) {
					int chrCode = vMem[ntAddr] & 0xFF;
					int patAddr = patternBase[bankOffsetA + (chrCode >> 6)] + ((chrCode & 0x3F) << 3) + tileRow;
					int xStart = xs < 0 ? 0 : xs;
					int yEnd = y + 8 - tileRow;
					// Draw up to 8 pixels in a row, clipped at screen left edge
					int baseIdx = rowBaseOffsets[y] + columnOffsets[xs + 7];
					for (int ty = y; ty < yEnd; ty++, patAddr++) {
						if (!hideScan[ty]) {
							int cByte = chars[patAddr];
							int idx = baseIdx;
							// Each chars entry packs one pattern row at 2 bits per pixel. The low
							// pair is the rightmost pixel, which is drawn first.
							for (int tx = xs + 7; tx >= xStart; tx--) {
								if (!col8[tx]) {
									if (showBgLeft || tx >= 8)
										buf[idx] = pal[(cByte & 3) | pBits4];
									// The output index moves only for visible columns, so hidden
									// columns take no space in buf. baseIdx likewise advances only
									// on visible scanlines.
									idx -= dx;
								}
								cByte >>= 2;
							}
							baseIdx += dy;
						}
					}

					// Even coarse row: also draw the tile of the row below
					if ((v & 0x20) == 0) {
						// With bit 0x20 clear, OR 0x20 addresses the tile one coarse row down in
						// the same table. It reuses pBits4 because coarse Y bit 0 never changes
						// the attribute shift.
						int chrCode2 = vMem[(ntAddr | 0x20)] & 0xFF;
						int patAddr2 = patternBase[bankOffsetA + (chrCode2 >> 6)] + ((chrCode2 & 0x3F) << 3);
						int yEnd2 = yEnd + 8;
						for (; yEnd < yEnd2; yEnd++, patAddr2++) {
							if (!hideScan[yEnd]) {
								int cByte = chars[patAddr2];
								int idx = baseIdx;
								for (int tx = xs + 7; tx >= xStart; tx--) {
									if (!col8[tx]) {
										if (showBgLeft || tx >= 8)
											buf[idx] = pal[(cByte & 3) | pBits4];
										idx -= dx;
									}
									cByte >>= 2;
								}
								baseIdx += dy;
							}
						}
					}

					xs += 8;
					if (xs >= 256)
						break;
					v++;
					ntAddr++;
					// Switch attribute byte and name table at boundaries
					if ((v & 1) == 0) {
						if ((v & 3) == 0) {
							if ((v & 0x1F) == 0) {
								// Wrap to next nametable horizontally
								v = (v - 0x20) ^ 0x400;
								ntBase = nameTableBase[((v >> 10) & 0x3) + 0x8];
								ntAddr = ntBase + (v & 0x03FF);
							}
							atBits = vMem[ntBase + 0x03C0 + ((v >> 4) & 0x38) + ((v >> 2) & 7)] & 0xFF;
							shift = ((v >> 4) & 4) | (v & 2);
						} else {
							// Moves to the right half of the same attribute byte; a new byte is
							// read only every 4 tiles.
							shift += 2;
						}
						pBits4 = ((atBits >> shift) & 3) << 2;
					}
				}
				// Advance vramAddress past the rows drawn
				int advance = 8 - tileRow + (((v) & 0x20) == 0 ? 8 : 0);
				y += advance;
				for (int l = advance; l > 0; l--) {
					// Steps fine Y once per drawn line. At fine Y 7 it clears bits 12-14 and bumps
					// coarse Y, which wraps at row 29 (0x3A0) with a vertical table switch and at
					// row 31 (0x3E0) without one.
					if ((vramAddress & 0x7000) == 0x7000) {
						vramAddress &= 0x8FFF;
						if ((vramAddress & 0x3E0) == 0x3A0) {
							vramAddress ^= 0x800;
							vramAddress &= 0xFC1F;
						} else if ((vramAddress & 0x3E0) == 0x3E0) {
							vramAddress &= 0xFC1F;
						} else {
							vramAddress += 0x20;
						}
					} else {
						vramAddress += 0x1000;
					}
				}
			}
		}

		// ---- Sprite pass ----
		if ((renderFlags & 0x10) != 0) {
			// Bit 0x20 of controlBits selects 16-row sprites.
			int size = (controlBits & 0x20) != 0 ? 16 : 8; // 8 or 16
			// Walking OAM from the last entry down paints lower-numbered sprites last, so they
			// cover higher ones.
			for (int i = 252; i >= 0; i -= 4) {
				// After the add, entries at 240 and above are skipped.
				int sy = (oamMem[i] & 0xFF) + 1;
				int tile = oamMem[i + 1] & 0xFF;
				int attr = oamMem[i + 2] & 0xFF;
				int sx = oamMem[i + 3] & 0xFF;
				if (sy >= 240)
					continue;

				boolean flipH = (attr & 0x80) != 0;
				boolean flipV = (attr & 0x40) != 0;
				boolean bgPri = (attr & 0x20) != 0;
				// Sprite colours come from palette entries 16-31.
				int sprPalHigh = ((attr & 3) << 2) | 0x10;

				// For 8×16 sprites bit 0 of tile selects CHR bank (0 or 4)
				int basePatBase = patternBase[size == 16 ? ((tile & 1) << 2) + (tile >> 6)
						: attrShift + (tile >> 6)];
				int tIdx = basePatBase
						+ (size == 16 ? (tile & 0x3E) << 3 : (tile & 0x3F) << 3);
				int yIdx = sy;
				int rIdx = rowBaseOffsets[yIdx];

				for (int r = size; r > 0; r--, yIdx++) {
					if (hideScan[yIdx])
						continue;
					// Attribute bit 0x80 reverses the row order and bit 0x40 reverses the column
					// direction. OR acts as addition only while tIdx has its low 4 bits clear.
					int row = flipH ? chars[(r - 1) | tIdx] : chars[(size - r) | tIdx];
					int xBase = flipV ? sx : sx + 7;
					int x = flipV ? flippedColumnOffsets[xBase] + rIdx : columnOffsets[xBase] + rIdx;
					for (int c = 0; c < 8; c++, row >>= 2) {
						if (!col8[xBase]) {
							int pi = row & 3;
							// Background priority: only draw behind if background pixel is
							// transparent
							if (pi != 0 && (showSprLeft || xBase >= 8 && xBase < 248)
									&& (!bgPri || (buf[x] >> 24) == 0))
								buf[x] = pal[sprPalHigh | pi];
							if (flipV)
								x += dx;
							else
								x -= dx;
						}
						xBase += flipV ? 1 : -1;
					}
					rIdx += dy;
				}
			}
		}

		app.repaint();
	}

	// =========================================================================
	// Input handling
	// =========================================================================

	protected static final void control(int key) {
		// While the select key is held, button keys toggle instead of press
		if (selectHeld) {
			if (key == keys[0])
				frameStatus ^= 0x10;
			else if (key == keys[1])
				frameStatus ^= 0x20;
			else if (key == keys[2])
				frameStatus ^= 0x40;
			else if (key == keys[3])
				frameStatus ^= 0x80;
			else if (key == keys[4])
				frameStatus ^= 1;
			else if (key == keys[5])
				frameStatus ^= 2;
			else if (key == keys[6])
				frameStatus ^= 8;
			else if (key == keys[7])
				frameStatus ^= 4;
			else if (key == keys[8]) {
				// Clears bit 0x01, the bit keys[4] sets, before flipping turbo A; keys[9] does the
				// same with 0x02.
				frameStatus &= 0xFE;
				turboAToggle = !turboAToggle;
			} else if (key == keys[9]) {
				frameStatus &= 0xFD;
				turboBToggle = !turboBToggle;
			}
		} else {
			if (key == keys[0])
				frameStatus |= 0x10;
			else if (key == keys[1])
				frameStatus |= 0x20;
			else if (key == keys[2])
				frameStatus |= 0x40;
			else if (key == keys[3])
				frameStatus |= 0x80;
			else if (key == keys[4])
				frameStatus |= 1;
			else if (key == keys[5])
				frameStatus |= 2;
			else if (key == keys[6])
				frameStatus |= 8;
			else if (key == keys[7])
				frameStatus |= 4;
			else if (key == keys[8])
				turboAToggle = true;
			else if (key == keys[9])
				turboBToggle = true;
			else if (key == keys[10]) {
				// Select: pressing twice within 500 ms releases all buttons and turbo
				long now = System.currentTimeMillis();
				if (now - lastSelectTime < 500) {
					frameStatus = 0;
					turboBToggle = false;
					turboAToggle = false;
				}
				// The timestamp updates on every press, so each press is measured against the one
				// before it.
				lastSelectTime = now;
				selectHeld = true;
			} else if (key == keys[11]) {
				// Quick save
				stateSlot = 0;
				saveRequested = true;
				// stateChanged is raised alongside every request flag, as in shutdown.
				stateChanged = true;
			} else if (key == keys[12]) {
				// Quick load
				stateSlot = 0;
				loadRequested = true;
				stateChanged = true;
			}
		}
	}

	protected static final void controlFree(int key) {
		// While select is held only its own release is handled, so buttons toggled in this mode
		// stay as set.
		if (selectHeld) {
			if (key == keys[10]) {
				selectHeld = false;
			}
		} else {
			if (key == keys[0])
				frameStatus &= 0xEF;
			else if (key == keys[1])
				frameStatus &= 0xDF;
			else if (key == keys[2])
				frameStatus &= 0xBF;
			else if (key == keys[3])
				frameStatus &= 0x7F;
			else if (key == keys[4])
				frameStatus &= 0xFE;
			else if (key == keys[5])
				frameStatus &= 0xFD;
			else if (key == keys[6])
				frameStatus &= 0xF7;
			else if (key == keys[7])
				frameStatus &= 0xFB;
			else if (key == keys[8]) {
				frameStatus &= 0xFE;
				turboAToggle = false;
			} else if (key == keys[9]) {
				frameStatus &= 0xFD;
				turboBToggle = false;
			}
		}
	}

	protected static final byte[] readResource(String name) {
		return null;
	}

	// =========================================================================
	// ROM / initialisation
	// =========================================================================

	protected static final int rom(byte[] data) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		int ret;

		// Verify NES magic header ($4E $45 $53)
		if (in.read() == 0x4E && in.read() == 0x45 && in.read() == 0x53) {
			in.read(); // skip $1A marker byte
		}

		inputPhase = in.read(); // PRG ROM size in 16 KB units
		chrBanks = in.read(); // CHR ROM size in 8 KB units
		int flags6 = in.read();
		verticalMirror = (flags6 & 1) != 0;
		batteryRam = (flags6 & 2) != 0;
		trainerPresent = (flags6 & 4) != 0;
		fourScreen = (flags6 & 8) != 0;
		// The mapper number takes its low nibble from the high nibble of flags 6 and its high
		// nibble from flags 7.
		int mapperLow = flags6 >> 4 & 0xF;
		int mapperHigh = in.read() & 0xF0;
		inputIndex = mapperLow | mapperHigh;

		// If any reserved bytes are non-zero, mask out the high nibble
		for (int r = 0; r < 8; r++)
			if (in.read() != 0)
				inputIndex &= 0xF;

		// Return codes are 0 for loaded, 18 for an unsupported mapper, 19 for zero PRG units and
		// 20 for an exception while reading.
		switch (inputIndex) {
			default: // Unsupported mapper
				ret = 18;
				break;
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 8:
			case 11:
			case 15: {
				if (inputPhase == 0) {
					ret = 19;
					break;
				}
				ret = 20; // default = error until proven otherwise
				try {
					// PRG data is stored after a 10240-byte prefix
					prgSize = inputPhase * 16384;
					// The 10240-byte prefix holds the trainer at 6144-6655. For example, 2 PRG
					// units give 32768 data bytes and a 43008-byte array.
					prgRom = new byte[prgSize + 10240];

					if (trainerPresent) {
						trainer = new byte[512];
						for (int t = 0; t < 512; t++) {
							// Trainer is also copied into the PRG buffer at offset 6144
							prgRom[t + 6144] = trainer[t] = (byte) in.read();
						}
					} else {
						trainer = null;
						for (int t = 0; t < 512; t++)
							prgRom[t + 6144] = 0;
					}

					// Past the end of data, read() returns -1, which is stored as 0xFF, so a short
					// image still reaches ret = 0.
					for (int t = 0; t < prgSize; t++)
						prgRom[t + 10240] = (byte) in.read();

					// Without CHR ROM a 16 KB buffer is allocated instead.
					chrSize = chrBanks * 8192;
					// CHR data always starts at byte 8192. One 8 KB bank therefore needs 16384
					// bytes, the same size used when there is no CHR ROM.
					int chrAlloc = chrSize == 0 ? 16384 : chrSize + 1024 * 8;
					vramBytes = new byte[chrAlloc];

					for (int v = 0; v < chrSize; v++)
						vramBytes[v + 32768 / 4] = (byte) in.read();

					ret = 0;

					in.close();
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	/**
	 * When pal is false every entry stays null.
	 */
	protected static final String[] buildSlotLabels(boolean pal) {
		String[] labels = new String[10];
		for (int i = 0; i < 10; i++)
			if (pal)
				labels[i] = "Slot " + (i + 1) + " Unregistered";
		return labels;
	}

	protected static final void init() {
		System.gc();
		frameCounter = 0;
		scanlineCounter = 0;
		running = false;
		sampleCounter = 0;
		pulseCounter = 0;
		triangleCounter = 0;
		noiseCounter = 0;
		dmcCounter = 0;
		apuCounter = 0;
		mapperCounter = 0;
		bankCounter = 0;
		tileCounter = 0;
		attrCounter = 0;
		latchCounter = 0;
		scrollCounter = 0;
		stateBuffer = null;
		irqLatch = 0;
		irqCounter = 0;
		bankRegister6 = 0;
		bankRegister7 = 1;
		bankRegister0 = 0;
		bankRegister1 = 0;
		bankRegister2 = 0;
		bankRegister3 = 0;
		bankRegister4 = 0;
		bankRegister5 = 0;
		mirrorFlag = false;
		frameStatus = 0;
		joy1ShiftReg = 0;
		turboAToggle = false;
		turboBToggle = false;
		active = false;
		selectHeld = false;
		lastSelectTime = 0L;
		mixLevelA = 128;
		mixLevelB = 128;
		tempBuffer = new int[32];
		controlBits = 0;
		renderFlags = 0;
		ppuStatus = 0;
		bankOffsetA = 0;
		attrShift = 4;
		latchP = 0;
		vramAddress = 0;
		attributeIndex = 0;
		fineXScroll = 0;
		latchQ = 0;
		oam = new byte[256];
		ppuReadBuffer = 0;
		oamAddr = 0;
		bitmapCounter = 0;
		vramBytes = null;
		charTable = null;
		nmiPending = false;
		nameTableBase = new int[12];
		patternBase = new int[8];
		fourScreen = false;
		verticalMirror = false;
		bankIndex = 1;
		lastBank = -1;
		currentBank = -1;
		frameBuffer = new int[0];
		// 276 columns cover a sprite at X 255 plus 7, and 260 rows cover Y 239 plus 16.
		flippedColumnOffsets = new int[276];
		columnOffsets = new int[276];
		rowBaseOffsets = new int[260];
		hideColumn = new boolean[276];
		hideScanline = new boolean[260];
		cycleX = 0;
		colStride = 0;
		oamCache = new int[64];
		palette = new int[32];
		audioEnabled = true;
		debugMode = false;
		paused = false;
		frameSkip = false;
		volume = 100;
		speed = 5;
		lastKey = -1;
		lastButton = -1;
		inputIndex = 0;
		inputPhase = 0;
		chrBanks = 0;
		trainerPresent = false;
		batteryRam = false;
		initialized = true;
		prgRom = null;
		trainer = null;
		prgSize = 0;
		chrSize = 0;
		timerPeriods = new int[8];
		stateDirty = false;
		stopRequested = false;
		saveRequested = false;
		loadRequested = false;
		interruptRequested = false;
		stateChanged = false;
		stateSlot = 0;
		frameTimeA = 0L;
		frameTimeB = 0L;
		System.gc();
	}

	// Ask the emulation loop to stop
	static void shutdown() {
		active = false;
		stateChanged = true;
		stopRequested = true;
	}

	protected static final boolean load(byte[] data) {
		boolean result;
		try {
			rom(data);
			reset();
			int t = 0;
			while (t < timerPeriods.length) {
				// Entry 3 gets 2048 extra. For example, t = 1 gives -8192 and t = 3 gives 2048 -
				// 24576 = -22528.
				if (t == 3)
					timerPeriods[t] = 2048 - (t << 13);
				else
					timerPeriods[t] = -(t << 13);
				t++;
			}
			allocateState();

			result = true;
		} catch (Exception err) {
			result = true;
		}
		return result;
	}

	protected static final void setChannelPeriod(int ch, int val) {
		int idx = ch + 4;
		// Needs a non-zero prgSize, and ch 0-3 to stay within the 8 entries. For example, ch 0,
		// val 40000 and prgSize 32768 give 7232 - 32768 + 10240 = -15296. A negative val leaves a
		// negative remainder.
		timerPeriods[idx] = val % prgSize - (idx << 13) + 10240;
	}
}
