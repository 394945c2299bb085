package com.fenvonix.nes;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EmulationThread extends Thread {

    private static int oamAddr;
    private static int fineXScroll;
    private static int attributeIndex;
    private static int paletteMap[];
    protected static EmulatorHost app;
    private static byte vram[];
    private static int irqCounter = 0;
    private static int latchQ;
    private static int controlBits;
    private static int lastKey;
    private static int latchP;
    private static char patternChars[];
    private static int lastBank;
    private static boolean irqEnabled = false;
    private static final short sinTable[];
    protected static int saturation;
    private static int attrShift;
    protected static int scalePercent;
    protected static int hue;
    private static int bankOffsets[];
    private static int bankOffsetA;
    private static int bankIndex;
    private static byte spriteData[];
    private static int colStride;
    protected static boolean stretchAspect;
    private static int xOffsetsAdj[];
    private static int bankBase[];
    private static int irqLatch = 0;
    private static int palette32[];
    protected static int renderFlags;
    private static boolean sprite0Flag;
    private static int vramAddress;
    private static int lastButton;
    protected static boolean fourScreen;
    private static int ppuStatus;
    private static int bitmapCounter;
    private static int inputIndex;
    private static boolean verticalMirror;
    private static boolean duplicateX[];
    private static boolean duplicateY[];

    // Returns 3 when the counter expires, 0 otherwise.
    private static final int the_writing_on_the_wall(int i) {
        // Mode 4 counts visible lines while rendering is on; mode 6 adds 133 per call, fires on
        // the 493rd call and restarts at 0, dropping the excess. Other modes never fire.
        switch(inputIndex) {
        case 4: // '\004'
            if(irqEnabled && i >= 0 && i < 240 && (renderFlags & 0x18) != 0) {
                irqLatch--;
                if(irqLatch < 0) {
                    // Reloading means the next expiry comes after irqCounter + 1 more lines.
                    irqLatch = irqCounter;
                    return 3;
                }
            }
            break;

        case 6: // '\006'
            if(irqEnabled) {
                irqLatch += 133;
                if(irqLatch >= 65535) {
                    irqLatch = 0;
                    return 3;
                }
            }
            break;
        }
        return 0;
    }

    private static final void setBanks8k(int i, int j, int k, int l) {
        setChannelPeriod(0, i << 13);
        setChannelPeriod(1, j << 13);
        setChannelPeriod(2, k << 13);
        setChannelPeriod(3, l << 13);
    }

    private static final void setBanks1k(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        scaledSin(0, i << 10);
        scaledSin(1, j << 10);
        scaledSin(2, k << 10);
        scaledSin(3, l << 10);
        scaledSin(4, i1 << 10);
        scaledSin(5, j1 << 10);
        scaledSin(6, k1 << 10);
        scaledSin(7, l1 << 10);
    }

    protected static final void buildPalette() {
        if(hue < 0) hue = 0;
        if(hue > 255) hue = 255;
        if(saturation < 0) saturation = 0;
        if(saturation > 255) saturation = 255;
        // Shifts all angles by 312-351 degrees, 332 at hue 128; hue 0 gives 312.
        int i = ((hue - 128) * 40) / 256 + 332;
        int j[] = new int[16];
        j[1] = 240;
        j[2] = 210;
        j[3] = 180;
        j[4] = 150;
        j[5] = 120;
        j[6] = 90;
        j[7] = 60;
        j[8] = 30;
        j[10] = 330;
        j[11] = 300;
        j[12] = 270;
        int k[] = {
            128, 192, 256, 256
        };
        int l[] = {
            74, 115, 187, 230
        };
        int i1[] = new int[4];
        i1[1] = 61;
        i1[2] = 120;
        i1[3] = 197;
        for(int j1 = 0; j1 < 4; j1++) {
            for(int k1 = 0; k1 < 16; k1++) {
                int l1 = 0;
                int i2 = 0;
                // Columns 0 and 13 are grey with per-row brightness, 14 and 15 black; only 1-12
                // carry saturation.
                if(k1 == 0) {
                    i2 = k[j1];
                } else
                if(k1 == 13) {
                    i2 = i1[j1];
                } else
                if(k1 == 14 || k1 == 15) {
                    i2 = 0;
                } else {
                    l1 = saturation;
                    i2 = l[j1];
                }
                // The sum stays within 312-681, so one modulo gives the 0-359 range scaledSin
                // needs.
                int j2 = (j[k1] + i) % 360;
                int k2 = i2 + scaledSin(l1, j2);
                int i3 = i2 - ((scaledSin(l1, j2) * 27 + scaledCos(l1, j2) * 10) / 53);
                int j3 = i2 - scaledCos(l1, j2);
                // Bits 0xe0 select one of seven channel scalings.
                if((renderFlags & 0xe0) != 0) {
                    switch(renderFlags & 0xe0) {
                    case 32: // ' '
                        i3 = (i3 * 8) / 10;
                        j3 = (j3 * 73) / 100;
                        break;

                    case 64: // '@'
                        k2 = (k2 * 73) / 100;
                        j3 = (j3 * 7) / 10;
                        break;

                    case 96: // '`'
                        k2 = (k2 * 76) / 100;
                        i3 = (i3 * 78) / 100;
                        j3 = (j3 * 58) / 100;
                        break;

                    case 128: // '\200'
                        k2 = (k2 * 86) / 100;
                        i3 = (i3 * 8) / 10;
                        break;

                    case 160: // '\240'
                        k2 = (k2 * 83) / 100;
                        i3 = (i3 * 68) / 100;
                        j3 = (j3 * 85) / 100;
                        break;

                    case 192: // '\300'
                        k2 = (k2 * 67) / 100;
                        i3 = (i3 * 77) / 100;
                        j3 = (j3 * 83) / 100;
                        break;

                    case 224: // 'à'
                        k2 = (k2 * 68) / 100;
                        i3 = (i3 * 68) / 100;
                        j3 = (j3 * 68) / 100;
                        break;

                    default:
                        break;
                    }
                }
                if(k2 > 255) k2 = 255;
                if(i3 > 255) i3 = 255;
                if(j3 > 255) j3 = 255;
                if(k2 < 0) k2 = 0;
                if(i3 < 0) i3 = 0;
                if(j3 < 0) j3 = 0;
                int l2 = (j1 << 4) + k1;
                paletteRgb[l2] = (k2 << 16) | (i3 << 8) | j3;
            }

        }
        int k1 = 0;
        do {
            if(k1 < 32) {
                // Entries 0, 4, 8 and so on get a zero top byte, so a background pixel of value 0
                // counts as transparent when sprites are composited.
                palette32[k1] = paletteRgb[paletteMap[k1]] | (k1 & 3) << 24;
                k1++;
            } else {
                return;
            }
        } while(true);
    }

    private static final void clearFrame() {
        for(int i = 0; i < frameBuffer.length; i++)
            frameBuffer[i] = 0;

    }

    /**
     * Angle must be 0-359; quadrants fold onto table entries 0-90, read as thousandths of i.
     */
    private static final int scaledSin(int i, int j) {
        int k;
        if(j < 90) k = sinTable[j];
        else
        if(j < 180) k = sinTable[180 - j];
        else
        if(j < 270) k = -sinTable[j - 180];
        else
        k = -sinTable[360 - j];
        return (k * i) / 1000;
    }

    private static final int scaledCos(int i, int j) {
        int k;
        if(j < 90) k = sinTable[90 - j];
        else
        if(j < 180) k = -sinTable[j - 90];
        else
        if(j < 270) k = -sinTable[270 - j];
        else
        k = sinTable[j - 270];
        return (k * i) / 1000;
    }

    private static final void reset() {
        controlBits = 0;
        renderFlags = 0;
        ppuStatus = 0;
        for(int i = 0; i < 8192; i++)
            vram[i] = 0;

        for(int j = 0; j < 12; j++)
            if(j < 8) {
                bankBase[j] = 8192 + j * 1024;
                bankOffsets[j] = j * 512;
            } else {
                bankBase[j] = 0;
            }

        // Four-screen uses all tables; otherwise 0,0,1,1 or 0,1,0,1.
        if(fourScreen) setNameTables(0, 1, 2, 3);
        else
        if(!verticalMirror) setNameTables(0, 0, 1, 1);
        else
        if(verticalMirror) setNameTables(0, 1, 0, 1);
        else
        setNameTables(0, 1, 2, 3);
        patternChars = new char[vram.length / 2 - 4096];
        for(int k = 8192; k < vram.length; k++)
            if((k & 8) == 0) {
                int l = vram[k] & 0xff;
                int i1 = vram[k | 8] & 0xff;
                // A 16-byte tile becomes 8 chars, so byte offsets are halved; subtracting 4096
                // drops the 8192 bytes in front of pattern data.
                int j1 = ((k & -16) >> 1 | k & 7) - 4096;
                // Interleaves the two planes so each pixel takes two bits, the rightmost pixel in
                // bits 0-1; both planes 0x80 give 0xC000, the leftmost pixel with value 3.
                patternChars[j1] = (char)((l & 1) | ((l & 2) << 1) | ((l & 4) << 2) | ((l & 8) << 3) | ((l & 0x10) << 4) | ((l & 0x20) << 5) | ((l & 0x40) << 6) | ((l & 0x80) << 7) | ((i1 & 1) << 1) | ((i1 & 2) << 2) | ((i1 & 4) << 3) | ((i1 & 8) << 4) | ((i1 & 0x10) << 5) | ((i1 & 0x20) << 6) | ((i1 & 0x40) << 7) | ((i1 & 0x80) << 8));
            }

        oamAddr = 0;
        bitmapCounter = 0;
        for(int l = 0; l < spriteData.length; l++)
            spriteData[l] = 0;

        bankOffsetA = 0;
        attrShift = 0;
        sprite0Flag = false;
        vramAddress = 0;
        attributeIndex = 0;
        fineXScroll = 0;
        latchP = latchQ = 0;
        bankIndex = 1;
        // Rebuilt after renderFlags is cleared, so emphasis is dropped.
        buildPalette();
    }

    private static final void checkResize() {
        int width = app.getWidth();
        int height = app.getHeight();
        // Both fields start at 0, so the first call builds buffers for any non-empty window.
        if(width != lastKey || height != lastButton) resizeBuffers();
        lastKey = width;
        lastButton = height;
    }

    protected static void resizeBuffers() {
        // Rotated layout: NES columns run up the buffer's rows, column 0 at the bottom, and lines
        // run across; cycleX = -lastBank steps one row up.
        if(scaleEnabled) {
            currentBank = (app.getHeight() * scalePercent) / 100;
            if(stretchAspect) lastBank = (currentBank * 240) / 256;
            else
            lastBank = (app.getWidth() * scalePercent) / 100;
            if(currentBank > 256) currentBank = 256;
            if(lastBank > 240) lastBank = 240;
            if(currentBank < 64) currentBank = 64;
            if(lastBank < 60) lastBank = 60;
            // The old buffer is dropped before the new one is allocated, so both are not held at
            // once.
            app.renderData = frameBuffer = null;
            System.gc();
            app.renderData = frameBuffer = new int[lastBank * currentBank];
            for(int i = 0; i < xOffsets.length; i++)
                xOffsets[i] = ((256 - i - 1) * currentBank / 256) * lastBank;

            for(int i1 = 0; i1 < yOffsets.length; i1++)
                yOffsets[i1] = (i1 * lastBank) / 240;

            cycleX = -lastBank;
            colStride = 1;
        } else {
            // lastBank is width (64-256) and currentBank height (60-240); with stretchAspect width
            // 200 gives height 187.
            lastBank = (app.getWidth() * scalePercent) / 100;
            if(stretchAspect)
                currentBank = (lastBank * 240) / 256;
            else
                currentBank = (app.getHeight() * scalePercent) / 100;
            if(lastBank > 256) lastBank = 256;
            if(currentBank > 240) currentBank = 240;
            if(lastBank < 64) lastBank = 64;
            if(currentBank < 60) currentBank = 60;
            app.renderData = frameBuffer = null;
            System.gc();
            app.renderData = frameBuffer = new int[lastBank * currentBank];
            for(int j = 0; j < xOffsets.length; j++)
                xOffsets[j] = (j * lastBank) / 256;

            for(int j1 = 0; j1 < yOffsets.length; j1++)
                yOffsets[j1] = ((j1 * currentBank) / 240) * lastBank;

            cycleX = 1;
            colStride = lastBank;
        }
        // Indices past 255 and 239 repeat the last column and row, since tiles and sprites reach
        // 262 (255 + 7).
        for(int k = 256; k < xOffsets.length; k++)
            xOffsets[k] = xOffsets[255];

        for(int i2 = 240; i2 < yOffsets.length; i2++)
            yOffsets[i2] = yOffsets[239];

        // With width capped at 256, neighbouring pixels' columns differ by zero or one step; a
        // pixel whose column equals the next one's is not drawn.
        for(int j2 = 0; j2 < xOffsets.length; j2++) {
            duplicateX[j2] = j2 < xOffsets.length - 1 && xOffsets[j2] == xOffsets[j2 + 1];
            xOffsetsAdj[j2] = xOffsets[j2] - (duplicateX[j2] ? cycleX : 0);
        }

        for(int k2 = 0; k2 < yOffsets.length; k2++)
            duplicateY[k2] = k2 < yOffsets.length - 1 && yOffsets[k2] == yOffsets[k2 + 1];

        app.frameWidth = lastBank;
        app.frameHeight = currentBank;
        app.frameResized = true;
    }

    protected static final void setNameTables(int i, int j, int k, int l) {
        bankBase[8] = 0 + ((i & 3) << 10);
        bankBase[9] = 0 + ((j & 3) << 10);
        bankBase[10] = 0 + ((k & 3) << 10);
        bankBase[11] = 0 + ((l & 3) << 10);
    }

    protected static final void setWrappedBank(int i, int j) {
        // wrapPeriod 0 leaves the slot as is; with 8192, j = 9216 gives base 9216 and char offset
        // 512.
        if(wrapPeriod != 0) {
            int k = j % wrapPeriod;
            bankBase[i & 7] = 8192 + k;
            bankOffsets[i & 7] = k >> 1;
        }
    }

    /**
     * Slots 0-7 take 16 pattern banks, 8-11 four name tables; other slots are ignored.
     */
    protected static final void setBank1k(int i, int j) {
        if(i < 8) {
            bankBase[i] = 8192 + ((j & 0xf) << 10);
            bankOffsets[i] = ((j & 0xf) << 10) >> 1;
        } else
        if(i < 12) bankBase[i] = 0 + ((j & 3) << 10);
    }

    protected static final void readState(InputStream inputstream1) throws IOException {
    }

    protected static final void writeState(OutputStream outputstream1) throws IOException {
    }

    private static final void renderScanline(int y) {
        checkResize();
        int frameIdx = yOffsets[y];
        int buf[] = frameBuffer;
        byte b1[] = spriteData;
        byte vram[] = EmulationThread.vram;
        int palette[] = palette32;
        // Bit 2 allows background in columns 0-7; bit 4 allows sprites in columns 0-7 and 248-255.
        boolean flag = (renderFlags & 2) != 0;
        boolean flag1 = (renderFlags & 4) != 0;
        if((renderFlags & 8) != 0) {
            int l = vramAddress;
            int i1 = bankBase[8 + ((l >> 10) & 3)];
            int j1 = (l >> 12) & 7;
            // Attribute byte sits at 960 + (coarse Y / 4) * 8 + coarse X / 4.
            int attr = vram[i1 + 960 + ((l >> 4) & 0x38) + ((l >> 2) & 7)] & 0xff;
            // Coarse X bit 1 adds 2 and coarse Y bit 1 adds 4; coarse X 2 with coarse Y 2 selects
            // bits 6-7.
            int l1 = (((l >> 4) & 4) | (l & 2));
            int i2 = ((attr >> l1) & 3) << 2;
            // Starting at minus the fine scroll lets the first tile begin left of the screen;
            // start clamps drawing at column 0.
            int j2 = -fineXScroll;
            do {
                int bitmap = vram[i1 + (l & 0x3ff)] & 0xff;
                // xOffsetsAdj starts one step back when pixel j2+7 is skipped, so the first
                // written pixel lands in the column before the shared one.
                int buff_idx = xOffsetsAdj[j2 + 7] + frameIdx;
                int start;
                if(j2 < 0) start = 0;
                else start = j2;

                // The tile number's top two bits pick a 1 KB slot, the low six one of its 64
                // tiles; each tile row is one char.
                int bmp = patternChars[bankOffsets[bankOffsetA + (bitmap >> 6)] + ((bitmap & 0x3f) << 3) + j1];

                // Walks right to left because the lowest bits of bmp hold the rightmost pixel.
                for (int i = j2 + 7; i >= start; i--)
                {
                    // A skipped pixel shares its output column with the next one; bmp still shifts
                    // so later pixels stay aligned.
                    if (!duplicateX[i])
                    {
                        if (i < 256 && (i >= 8 || flag))
                        {
                            buf[buff_idx] = palette[(bmp & 3) | i2];
                        }
                        buff_idx -= cycleX;
                    }
                    bmp >>= 2;
                }

                j2 += 8;
                if(j2 >= 256) break;
                l++;
                // Every two tiles the attribute quadrant changes and every four a new attribute
                // byte is read.
                if((l & 1) == 0) {
                    if((l & 3) == 0) {
                        if((l & 0x1f) == 0) {
                            // At tile 32, l++ has carried into coarse Y; subtracting 32 undoes
                            // that and flipping 0x400 moves to the adjacent name table.
                            l -= 32;
                            l ^= 0x400;
                            i1 = bankBase[8 + ((l >> 10) & 3)];
                        }
                        attr = vram[i1 + 960 + ((l >> 4) & 0x38) + ((l >> 2) & 7)] & 0xff;
                        // The shift was raised by 2 for the second pair, so lowering it restores
                        // the left quadrant in the new byte.
                        l1 -= 2;
                    } else {
                        l1 += 2;
                    }
                    i2 = ((attr >> l1) & 3) << 2;
                }
            } while(true);
        }
        if((renderFlags & 0x10) != 0) {
            byte byte0 = (byte)((controlBits & 0x20) != 0 ? 16 : 8);
            int i1 = 0;
            do {
                // 64 sprites of 4 bytes: Y, tile, attributes, X.
                if(i1 >= 256) break;
                // A sprite shows from the line after its stored Y.
                int j1 = y - ((b1[i1] & 0xff) + 1);
                int l1 = b1[i1 + 1] & 0xff;
                int k2 = b1[i1 + 2] & 0xff;
                int l2 = b1[i1 + 3] & 0xff;
                if(j1 >= 0 && j1 < byte0) {
                    boolean flag2 = (k2 & 0x80) != 0;
                    boolean flag3 = (k2 & 0x40) != 0;
                    boolean flag4 = (k2 & 0x20) != 0;
                    // Sprite colours come from palette entries 16-31.
                    k2 = ((k2 & 3) << 2) | 0x10;
                    int m2;
                    // In 8x16 mode tile bit 0 picks slots 4-7 or 0-3 and the pair starts at the
                    // even tile, so rows 8-15 reach the next tile through m2 | j1.
                    if(byte0 == 16) m2 = bankOffsets[((l1 & 1) << 2) + (l1 >> 6)] + ((l1 & 0x3e) << 3);
                    else
                    m2 = bankOffsets[attrShift + (l1 >> 6)] + ((l1 & 0x3f) << 3);
                    int bmp;
                    if(flag2) bmp = patternChars[m2 | (byte0 - 1 - j1)];
                    else
                    bmp = patternChars[m2 | j1];
                    int k1;
                    // Bit 0x40 draws from the left edge, which with the right-to-left bit order
                    // mirrors the sprite.
                    if(flag3) k1 = l2;
                    else
                    k1 = l2 + 7;
                    int bit_mask = xOffsets[k1] + frameIdx;
                    // Going right needs no step back: a skipped first pixel shares its column with
                    // the next one.
                    if(!flag3) bit_mask -= duplicateX[k1] ? cycleX : 0;
                    for(int bit = 0; bit < 8; bit++) {
                        if(!duplicateX[k1]) {
                            if(k1 < 256) {
                                // The top byte of each pixel holds the background's 2-bit value in
                                // bits 24-25 and, in bit 26, a mark that a sprite already took the
                                // pixel, so lower-numbered sprites win.
                                int d = buf[bit_mask] >> 24;
                                if((d & 4) == 0 && (bmp & 3) != 0) {
                                    // Sprite 0 hit is set before the edge and priority checks.
                                    if(i1 == 0 && d != 0) ppuStatus |= 0x40;
                                    if((flag1 || (k1 >= 8 && k1 < 248))) {
                                        // A behind-background pixel over opaque background only
                                        // gets the mark, keeping the background colour and hiding
                                        // later sprites there.
                                        if(flag4 && d != 0) buf[bit_mask] |= 0x4000000;
                                        else
                                        buf[bit_mask] = palette[k2 | (bmp & 3)] | 0x4000000;
                                    }
                                }
                            }
                            if(flag3) bit_mask += cycleX;
                            else
                            bit_mask -= cycleX;
                        }
                        bmp >>= 2;
                        if(flag3) k1++;
                        else
                        k1--;
                    }

                }
                i1 += 4;
            } while(true);
        }
    }

    /**
     * Looser than renderScanline: any non-zero row of sprite 0 on the line sets the hit, whatever
     * its x or the background.
     */
    private static final void checkSprite0Hit(int lNum) {
        byte spriteHeight = (byte)((controlBits & 0x20) != 0 ? 16 : 8);
        int i1 = lNum - ((spriteData[0] & 0xff) + 1);
        if(i1 >= 0 && i1 < spriteHeight)
        {
            int j1 = spriteData[0 + 1] & 0xff;
            int k1 = spriteData[0 + 2] & 0xff;
            boolean flag1 = (k1 & 0x80) != 0;
            int spritePalette = ((k1 & 3) << 2) | 0x10;
            int i2 = 0;
            if((controlBits & 0x20) != 0)
                i2 = bankOffsets[((j1 & 1) << 2) + (j1 >> 6)] + ((j1 & 0x3e) << 3);
            else
                i2 = bankOffsets[attrShift + (j1 >> 6)] + ((j1 & 0x3f) << 3);
            char l2;
            if(flag1)
                l2 = patternChars[i2 | spriteHeight - 1 - i1];
            else
                l2 = patternChars[i2 | i1];
            if(l2 != 0)
                ppuStatus |= 0x40;
        }
    }

    protected static int wrapPeriod;

    private static int frameBuffer[];

    private static int xOffsets[];
    private static int yOffsets[];

    private static int paletteRgb[];

    protected static boolean scaleEnabled;

    private static int currentBank;

    private static int cycleX;
}
