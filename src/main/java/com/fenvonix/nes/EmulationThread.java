package com.fenvonix.nes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Emulator state and the helpers that map PRG and CHR banks from the bank registers.
/**
 * Runs the emulation on its own thread. Every field is static, so all instances read and write one
 * shared machine state.
 */
public final class EmulationThread extends Thread {

    private static int columnStep;
    private static int rasterLine;
    private static char[] code;
    protected static NesView app;
    private static byte[] romBuffer;
    private static byte[] sram;
    static volatile boolean isRunning;
    private static int commandRegister = 0;
    private static int latchValue = 0;
    private static int prgMode = 0;
    private static int tileColumn = 0;
    private static int irqReload = 0;
    private static int dmcFrequency = 0;
    private static int frameCounterMode = 0;
    /**
     * Starting at 1 rather than 0 means the two switchable 8k slots show banks 0 and 1 before any
     * register write.
     */
    private static int bankRegister7 = 1;
    protected static int[] keys = new int[] {
    50, 56, 52, 54, 49, 51, 
    53, 48, 55, 57, 35, 0, 
    0, 42 };
    private static boolean traceEnabled = false;
    private static boolean debugEnabled = false;
    protected static boolean romLoaded = false;
    private static boolean soundEnabled = false;
    private static long elapsedCycles = 0L;
    /**
     * The 91 entries rise from 0 to 1000 and never decrease, so any index from 0 to 90 is valid.
     */
    private static final short[] sinTable = new short[] {
        0, 17, 35, 52, 70, 87, 105, 122, 
        139, 156, 174, 191, 208, 225, 242, 259, 
        276, 292, 309, 326, 342, 358, 375, 391, 
        407, 423, 438, 454, 469, 485, 500, 515, 
        530, 545, 559, 574, 588, 602, 616, 629, 
        643, 656, 669, 682, 695, 707, 719, 731, 
        743, 755, 766, 777, 788, 799, 809, 819, 
        829, 839, 848, 857, 866, 875, 883, 891, 
        899, 906, 914, 921, 927, 934, 940, 946, 
        951, 956, 961, 966, 970, 974, 978, 982, 
        985, 988, 990, 993, 995, 996, 998, 999, 
        999, 1000, 1000 };
    protected static int sampleCapA = 128;
    protected static int sampleCapB = 128;
    private static int[] paletteBuffer = new int[32];
    private static int attrBits = 0;
    private static int bankOffset = 4;
    private static int fineXScroll = 0;
    private static int tempAddress = 0;
    private static int readBuffer = 0;
    private static byte[] oamRam = new byte[256];
    private static int oamAddr = 0;
    private static int oamWriteCount = 0;
    private static int spriteCount = 0;
    private static boolean spriteZeroHit = false;
    private static int[] channelLevels = new int[12];
    private static int[] channelEnvelopes = new int[8];
    protected static boolean horizontalMirror = false;
    private static boolean irqPending = false;
    private static int vramIncrement = 1;
    private static int frameWidth = -1;
    private static int frameHeight = -1;
    /**
     * This starts as an empty array rather than null, so its length can be read before any table
     * is built.
     */
    private static int[] chrBlockTable = new int[0];
    private static int[] rasterBuffer = new int[276];
    private static int[] pixelRowA = new int[276];
    private static int[] scanlineBuffer = new int[260];
    private static boolean[] pixelDirtyA = new boolean[276];
    private static boolean[] pixelDirtyB = new boolean[260];
    private static int[] attributeBuffer = new int[32];
    private static int[] paletteCache = new int[64];
    protected static boolean renderEnabled = true;
    protected static boolean spritesVisible = false;
    protected static boolean bgVisible = false;
    protected static boolean clipLeft = false;
    protected static int volumeLevel = 100;
    protected static int lineHeight = 5;
    private static int viewWidth = -1;
    private static int viewHeight = -1;
    private static int prgBanks16k = 0;
    private static int chrBanks8k = 0;
    private static boolean trainerLoaded = false;
    protected static boolean vsyncEnabled = true;
    protected static int frameCount = 0;
    protected static int lineCount = 0;
    private static int[] squareDuty = new int[8];
    protected static boolean dmcEnabled = false;
    protected static boolean noiseEnabled = false;
    protected static boolean triangleEnabled = false;
    protected static boolean extraFlagA = false;
    protected static boolean extraFlagB = false;
    protected static boolean extraFlagC = false;
    protected static int delayCounter = 0;

    // Maps four 8k banks from the current 256K block and the low five bits of each slot.
    private final static void mapMmc1PrgBanks() {
        // Each slot is masked to 0..31, so all four banks fall inside the same 32-bank block. For
        // example, prgBlock 2 with slot0 37 gives 2 * 32 + 5 = 69.
        setBanks8k(prgBlock * 32 + (slot0 & 31), prgBlock * 32 + (slot1 & 31), prgBlock * 32 + (slot2 & 31), prgBlock * 32 + (slot3 & 31));
    }

    // Maps the two switchable 8k banks and the two fixed last banks, swapped when bit 6 is set.
    private final static void mapMmc3PrgBanks() {
        // prgBanks8k - 2 and prgBanks8k - 1 are the last two banks, so with 16 banks they are 14 and
        // 15. A prgBanks8k below 2 would produce a negative bank number.
        if (isPrgSwapped()) setBanks8k(prgBanks8k - 2, bankRegister7, bankRegister6, prgBanks8k - 1);
        else setBanks8k(bankRegister6, bankRegister7, prgBanks8k - 2, prgBanks8k - 1);
    }

    // Maps the eight 1k banks, with the 2k pairs moved to the upper half when bit 7 is set.
    private final static void mapMmc3ChrBanks() {
        // Both chrBanks1k branches place the same banks in the same slots. Nonzero mode maps all
        // eight in one call, and zero mode maps them one slot at a time. bankRegister0 and
        // bankRegister1 each fill two adjacent slots with consecutive banks, so a value of 4 maps
        // banks 4 and 5.
        if (chrBanks1k!=0) if (isChrInverted()) setBanks1k(bankRegister2,
        bankRegister3, bankRegister4, bankRegister5, bankRegister0,
        bankRegister0 + 1, bankRegister1, bankRegister1 + 1); else
        setBanks1k(bankRegister0, bankRegister0 + 1, bankRegister1,
        bankRegister1 + 1, bankRegister2, bankRegister3, bankRegister4,
        bankRegister5);
        else if (isChrInverted()) {
            // With bit 7 set, the four single 1k registers go to the lower slots 0..3 and the two
            // pairs go to slots 4..7.
            setChrBank(0, bankRegister2);
            setChrBank(1, bankRegister3);
            setChrBank(2, bankRegister4);
            setChrBank(3, bankRegister5);
            setChrBank(4, bankRegister0 + 0);
            setChrBank(5, bankRegister0 + 1);
            setChrBank(6, bankRegister1 + 0);
            setChrBank(7, bankRegister1 + 1);
        }
        else {
            // With bit 7 clear, the pairs take the lower slots 0..3 and the single registers take
            // slots 4..7.
            setChrBank(0, bankRegister0 + 0);
            setChrBank(1, bankRegister0 + 1);
            setChrBank(2, bankRegister1 + 0);
            setChrBank(3, bankRegister1 + 1);
            setChrBank(4, bankRegister2);
            setChrBank(5, bankRegister3);
            setChrBank(6, bankRegister4);
            setChrBank(7, bankRegister5);
        }
    }

    private final static boolean isChrInverted() {
        // registers must already hold at least one entry before any flush runs. Otherwise this
        // read throws instead of returning false.
        return (registers[0] & 0x80) != 0;
    }

    private final static boolean isPrgSwapped() {
        return (registers[0] & 0x40) != 0;
    }

    /**
     * All mapper state is static and shared by every method; mapperNumber picks the branch of each
     * switch, and a value with no matching case leaves everything unchanged.
     */

    /**
     * Applies one CPU write to the mapper selected by mapperNumber. Only address bits matter here,
     * never the bus value of other writes, except for the serial state kept between calls in case
     * 1.
     */
    private static final void writeRegister(int address, int value) {
        switch (mapperNumber) {
            case 1:
                // Bits 13-14 pick one of four register groups. A write to a different group than
                // the previous write discards a partly shifted value, so five writes count only if
                // they all go to one group.
                if ((address & 0x6000) != (lastAddress & 0x6000)) {
                    shiftCount = 0;
                    shiftValue = 0;
                }
                lastAddress = address;
                // Bit 7 aborts a serial load; the register itself is left as it was.
                if ((value & 0x80) != 0) {
                    shiftCount = 0;
                    shiftValue = 0;
                } else {
                    // serial load: five writes fill one register, lowest bit first
                    if ((value & 0x1) != 0) {
                        shiftValue |= (1 << shiftCount);
                    }
                    shiftCount++;
                    // shiftCount stays in 0..4 between calls; the fifth bit commits the value and
                    // starts a new load.
                    if (shiftCount >= 5) {
                        // Address bits 13-14 give the register index 0..3, for example 0xA000
                        // gives 1 and 0xE000 gives 3. This matches the four-entry array made in
                        // allocateState.
                        int number = (address & 0x7FFF) >> 13;
                        registers[number] = shiftValue;
                        shiftCount = 0;
                        // From here on value is the completed 5-bit register, 0..31, not the byte
                        // that was written.
                        value = shiftValue;
                        shiftValue = 0;
                        switch (number) {
                            case 0:
                                // The low two bits of register 0 choose among the four
                                // setNameTables layouts.
                                if ((registers[0] & 0x2) != 0) {
                                    if ((registers[0] & 0x1) != 0) {
                                        setNameTables(0, 0, 1, 1);
                                    } else {
                                        setNameTables(0, 1, 0, 1);
                                    }
                                } else {
                                    if ((registers[0] & 0x1) != 0) {
                                        setNameTables(1, 1, 1, 1);
                                    } else {
                                        setNameTables(0, 0, 0, 0);
                                    }
                                }
                                break;
                            case 1:
                                if (prgSizeKb == 1024) {
                                    if ((registers[0] & 0x10) != 0) {
                                        // With bit 4 of register 0 set, the first such write only
                                        // arms latchToggle. The second one combines bit 4 of
                                        // registers 1 and 2 into prgBlock (0..3) before
                                        // mapMmc1PrgBanks runs.
                                        if (latchToggle != 0) {
                                            prgBlock = (registers[1] & 0x10) >> 4;
                                            if ((registers[0] & 0x08) != 0) {
                                                prgBlock |= (registers[2] & 0x10) >> 3;
                                            }
                                            mapMmc1PrgBanks();
                                            latchToggle = 0;
                                        } else {
                                            latchToggle = 1;
                                        }
                                    } else {
                                        // Without that mode, one bit picks either block 0 or 3.
                                        prgBlock = (registers[1] & 0x10) != 0 ? 3 : 0;
                                        mapMmc1PrgBanks();
                                    }
                                } else if (prgSizeKb == 512 && chrBanks1k == 0) {
                                    prgBlock = (registers[1] & 0x10) >> 4;
                                    mapMmc1PrgBanks();
                                } else if (chrBanks1k != 0) {
                                    if ((registers[0] & 0x10) != 0) {
                                        // value << 2 turns a 4 KB selection into its first 1 KB
                                        // bank, and << 10 turns a bank into a byte offset. For
                                        // example, value 3 gives banks 12..15 at offsets
                                        // 0x3000..0x3C00.
                                        setChrOffset(0, (value << 2) << 10);
                                        setChrOffset(1, ((value << 2) + 1) << 10);
                                        setChrOffset(2, ((value << 2) + 2) << 10);
                                        setChrOffset(3, ((value << 2) + 3) << 10);
                                    } else {
                                        // Maps eight consecutive 1 KB banks starting at value * 4,
                                        // so value 2 gives banks 8..15.
                                        setBanks1k(
                                                value << 2, (value << 2) + 1,
                                                (value << 2) + 2, (value << 2) + 3,
                                                (value << 2) + 4, (value << 2) + 5,
                                                (value << 2) + 6, (value << 2) + 7
                                        );
                                    }
                                } else if ((registers[0] & 0x10) != 0) {
                                    setChrBank(0, (value << 2));
                                    setChrBank(1, (value << 2) + 1);
                                    setChrBank(2, (value << 2) + 2);
                                    setChrBank(3, (value << 2) + 3);
                                }
                                break;
                            case 2:
                                // This uses the same two-write latch as register 1, but it only
                                // arms when bit 3 of register 0 is set.
                                if (prgSizeKb == 1024) {
                                    if ((registers[0] & 0x08) != 0) {
                                        if (latchToggle != 0) {
                                            prgBlock = (registers[1] & 0x10) >> 4;
                                            prgBlock |= (registers[2] & 0x10) >> 3;
                                            mapMmc1PrgBanks();
                                            latchToggle = 0;
                                        } else {
                                            latchToggle = 1;
                                        }
                                    }
                                }
                                if (chrBanks1k == 0 && (registers[0] & 0x10) != 0) {
                                    setChrBank(4, (value << 2));
                                    setChrBank(5, (value << 2) + 1);
                                    setChrBank(6, (value << 2) + 2);
                                    setChrBank(7, (value << 2) + 3);
                                } else if ((registers[0] & 0x10) != 0) {
                                    setChrOffset(4, (value << 2) << 10);
                                    setChrOffset(5, ((value << 2) + 1) << 10);
                                    setChrOffset(6, ((value << 2) + 2) << 10);
                                    setChrOffset(7, ((value << 2) + 3) << 10);
                                }
                                break;
                            case 3:
                                // The selection is in 16 KB units, so it is doubled to reach 8 KB
                                // bank numbers. Value 5 gives banks 10 and 11.
                                value = (value << 1);
                                if ((registers[0] & 0x08) != 0) {
                                    if ((registers[0] & 0x04) != 0) {
                                        slot0 = value;
                                        slot1 = value + 1;
                                        slot2 = fixedBank2;
                                        slot3 = fixedBank3;
                                    } else if (prgSizeKb == 1) {
                                        slot0 = 0;
                                        slot1 = 1;
                                        slot2 = value;
                                        slot3 = value + 1;
                                    }
                                } else {
                                    slot0 = value;
                                    slot1 = value + 1;
                                    if (prgSizeKb == 1) {
                                        slot2 = value + 2;
                                        slot3 = value + 3;
                                    }
                                }
                                // mapMmc1PrgBanks runs even when neither slot branch changed
                                // anything.
                                mapMmc1PrgBanks();
                                break;
                        }
                    }
                }
                break;
            case 2:
                // The mask keeps value below prgBanks8k when that count is a power of two. With 16
                // banks, 0x13 gives banks 6 and 7, and 14 and 15 stay fixed in the upper slots.
                value &= (prgBanks8k - 1);
                setBanks8k(
                        value * 2, value * 2 + 1,
                        prgBanks8k - 2, prgBanks8k - 1
                );
                break;
            case 3:
                // The mask uses half the 1 KB bank count, and << 3 selects eight consecutive
                // banks. With 64 banks, value 3 gives banks 24..31.
                value = (value & ((chrBanks1k >> 1) - 1)) << 3;
                setBanks1k(
                        value, value + 1,
                        value + 2, value + 3,
                        value + 4, value + 5,
                        value + 6, value + 7
                );
                break;
            case 4:
                // Only bits 13-15 and bit 0 decode, so every address in 0x8000-0xFFFF folds onto
                // one of eight registers. For example, 0x9FFF acts as 0x8001.
                switch (address & 0xE001) {
                    case 0x8000:
                        registers[0] = value;
                        // A write here re-runs both flushes, because bits 0-2 change which bank
                        // register later 0x8001 writes reach.
                        mapMmc3ChrBanks();
                        mapMmc3PrgBanks();
                        break;
                    case 0x8001:
                        registers[1] = value;
                        // The low three bits of register 0 choose which bank register receives
                        // this write.
                        switch (registers[0] & 0x07) {
                            case 0:
                                // Bit 0 is cleared, so registers 0 and 1 always hold even bank
                                // numbers.
                                bankRegister0 = (value & 0xFE);
                                mapMmc3ChrBanks();
                                break;
                            case 1:
                                bankRegister1 = (value & 0xFE);
                                mapMmc3ChrBanks();
                                break;
                            case 2:
                                bankRegister2 = value;
                                mapMmc3ChrBanks();
                                break;
                            case 3:
                                bankRegister3 = value;
                                mapMmc3ChrBanks();
                                break;
                            case 4:
                                bankRegister4 = value;
                                mapMmc3ChrBanks();
                                break;
                            case 5:
                                bankRegister5 = value;
                                mapMmc3ChrBanks();
                                break;
                            case 6:
                                // Registers 6 and 7 are flushed through mapMmc3PrgBanks, and the
                                // other six through mapMmc3ChrBanks.
                                bankRegister6 = value;
                                mapMmc3PrgBanks();
                                break;
                            case 7:
                                bankRegister7 = value;
                                mapMmc3PrgBanks();
                                break;
                        }
                        break;
                    case 0xA000:
                        registers[2] = value;
                        // While fourScreen is set, mirroring writes are stored but take no
                        // effect.
                        if (!fourScreen) {
                            if ((value & 0x01) != 0) {
                                setNameTables(0, 0, 1, 1);
                            } else {
                                setNameTables(0, 1, 0, 1);
                            }
                        }
                        break;
                    case 0xA001:
                        registers[3] = value;
                        // Only bit 7 decides saveRamWritable; the other bits are kept in registers[3]
                        // alone.
                        saveRamWritable = (value & 0x80) == 0x80;
                        break;
                    case 0xC000:
                        registers[4] = value;
                        irqCounter = registers[4];
                        break;
                    case 0xC001:
                        // Writing the reload register also loads the counter directly.
                        registers[5] = value;
                        irqReloadValue = registers[5];
                        break;
                    case 0xE000:
                        registers[6] = value;
                        irqEnabled = false;
                        break;
                    case 0xE001:
                        registers[7] = value;
                        irqEnabled = true;
                        break;
                }
                break;
            case 6: {
                // Bits 2-5 pick a 16 KB PRG bank and bits 0-1 pick an 8 KB CHR bank. For value
                // 0x0D, prgBank is 3, giving offsets 0xC000 and 0xE000, and chrBank is 1, giving
                // banks 8..15.
                int prgBank = (value & 0x3C) >> 2;
                int chrBank = value & 0x03;
                setPrgOffset(0, (prgBank * 2 + 0) << 13);
                setPrgOffset(1, (prgBank * 2 + 1) << 13);
                setChrBank(0, chrBank * 8 + 0);
                setChrBank(1, chrBank * 8 + 1);
                setChrBank(2, chrBank * 8 + 2);
                setChrBank(3, chrBank * 8 + 3);
                setChrBank(4, chrBank * 8 + 4);
                setChrBank(5, chrBank * 8 + 5);
                setChrBank(6, chrBank * 8 + 6);
                setChrBank(7, chrBank * 8 + 7);
                break;
            }
            case 7: {
                // Bits 0-2 pick a 32 KB bank as four 8 KB banks, and bit 4 picks the single
                // nametable. Value 0x13 maps banks 12..15 and nametable 1.
                int bank = (value & 0x07) << 2;
                setBanks8k(
                        bank, bank + 1,
                        bank + 2, bank + 3
                );
                if ((value & 0x10) != 0) {
                    setNameTables(1, 1, 1, 1);
                } else {
                    setNameTables(0, 0, 0, 0);
                }
                break;
            }
            case 8: {
                // Bits 3-7 pick the 16 KB PRG bank and bits 0-2 pick the 8 KB CHR bank, with the
                // same offset arithmetic as case 6.
                int prgBank = (value & 0xF8) >> 3;
                int chrBank = value & 0x07;
                setPrgOffset(0, (prgBank * 2 + 0) << 13);
                setPrgOffset(1, (prgBank * 2 + 1) << 13);
                setChrOffset(0, (chrBank * 8 + 0) << 10);
                setChrOffset(1, (chrBank * 8 + 1) << 10);
                setChrOffset(2, (chrBank * 8 + 2) << 10);
                setChrOffset(3, (chrBank * 8 + 3) << 10);
                setChrOffset(4, (chrBank * 8 + 4) << 10);
                setChrOffset(5, (chrBank * 8 + 5) << 10);
                setChrOffset(6, (chrBank * 8 + 6) << 10);
                setChrOffset(7, (chrBank * 8 + 7) << 10);
                break;
            }
            case 11: {
                // Bit 0 picks a 32 KB PRG bank and bits 4-6 pick an 8 KB CHR bank. Value 0x21
                // gives PRG offsets from 0x8000 and CHR banks 16..23.
                int lower = value & 0x1;
                int upper = (value & 0x70) >> 4;
                setPrgOffset(0, (lower * 4 + 0) << 13);
                setPrgOffset(1, (lower * 4 + 1) << 13);
                setPrgOffset(2, (lower * 4 + 2) << 13);
                setPrgOffset(3, (lower * 4 + 3) << 13);
                setChrOffset(0, (upper * 8 + 0) << 10);
                setChrOffset(1, (upper * 8 + 1) << 10);
                setChrOffset(2, (upper * 8 + 2) << 10);
                setChrOffset(3, (upper * 8 + 3) << 10);
                setChrOffset(4, (upper * 8 + 4) << 10);
                setChrOffset(5, (upper * 8 + 5) << 10);
                setChrOffset(6, (upper * 8 + 6) << 10);
                setChrOffset(7, (upper * 8 + 7) << 10);
                break;
            }
            case 15:
                // Addresses must match exactly here, so mirrors of these four registers are
                // ignored.
                switch (address) {
                    case 0x8000:
                        // Bits 0-5 pick a 16 KB bank, bit 7 swaps the two 8 KB halves within each
                        // pair, and bit 6 picks the mirroring.
                        if ((value & 0x80) == 0x80) {
                            setPrgOffset(0, ((value & 0x3f) * 2 + 1) << 13);
                            setPrgOffset(1, ((value & 0x3f) * 2 + 0) << 13);
                            setPrgOffset(2, ((value & 0x3f) * 2 + 3) << 13);
                            setPrgOffset(3, ((value & 0x3f) * 2 + 2) << 13);
                        } else {
                            setPrgOffset(0, ((value & 0x3f) * 2 + 0) << 13);
                            setPrgOffset(1, ((value & 0x3f) * 2 + 1) << 13);
                            setPrgOffset(2, ((value & 0x3f) * 2 + 2) << 13);
                            setPrgOffset(3, ((value & 0x3f) * 2 + 3) << 13);
                        }
                        if ((value & 0x40) != 0) {
                            setNameTables(0, 0, 1, 1);
                        } else {
                            setNameTables(0, 1, 0, 1);
                        }
                        break;
                    case 0x8001:
                        if ((value & 0x80) == 0x80) {
                            setPrgOffset(2, ((value & 0x3f) * 2 + 1) << 13);
                            setPrgOffset(3, ((value & 0x3f) * 2 + 0) << 13);
                        } else {
                            setPrgOffset(2, ((value & 0x3f) * 2 + 0) << 13);
                            setPrgOffset(3, ((value & 0x3f) * 2 + 1) << 13);
                        }
                        break;
                    case 0x8002:
                        // Bit 7 picks which 8 KB half of the 16 KB bank fills all four slots.
                        if ((value & 0x80) == 0x80) {
                            setPrgOffset(0, ((value & 0x3f) * 2 + 1) << 13);
                            setPrgOffset(1, ((value & 0x3f) * 2 + 1) << 13);
                            setPrgOffset(2, ((value & 0x3f) * 2 + 1) << 13);
                            setPrgOffset(3, ((value & 0x3f) * 2 + 1) << 13);
                        } else {
                            setPrgOffset(0, ((value & 0x3f) * 2 + 0) << 13);
                            setPrgOffset(1, ((value & 0x3f) * 2 + 0) << 13);
                            setPrgOffset(2, ((value & 0x3f) * 2 + 0) << 13);
                            setPrgOffset(3, ((value & 0x3f) * 2 + 0) << 13);
                        }
                        break;
                    case 0x8003:
                        if ((value & 0x80) == 0x80) {
                            setPrgOffset(2, ((value & 0x3f) * 2 + 1) << 13);
                            setPrgOffset(3, ((value & 0x3f) * 2 + 0) << 13);
                        } else {
                            setPrgOffset(2, ((value & 0x3f) * 2 + 0) << 13);
                            setPrgOffset(3, ((value & 0x3f) * 2 + 1) << 13);
                        }
                        if ((value & 0x40) != 0) {
                            setNameTables(0, 0, 1, 1);
                        } else {
                            setNameTables(0, 1, 0, 1);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Only mapperNumber 6 reacts, and only to the five exact addresses below.
     */
    private static final void writeMapper6Register(int address, int value) {
        switch (mapperNumber) {
            case 6:
                switch (address) {
                    case 0x42FE:
                        if ((value & 0x10) != 0) {
                            setNameTables(1, 1, 1, 1);
                        } else {
                            setNameTables(0, 0, 0, 0);
                        }
                        break;
                    case 0x42FF:
                        if ((value & 0x10) != 0) {
                            setNameTables(0, 0, 1, 1);
                        } else {
                            setNameTables(0, 1, 0, 1);
                        }
                        break;
                    case 0x4501:
                        irqEnabled = false;
                        break;
                    case 0x4502:
                        // irqCounter is assembled from two byte writes, low byte first or in any
                        // order. Only the high-byte write enables the IRQ.
                        irqCounter = (irqCounter & 0xff00) | (value & 0xff);
                        break;
                    case 0x4503:
                        irqCounter = (irqCounter & 0xff) | (value << 8);
                        irqEnabled = true;
                        break;
                }
                break;
        }
    }

    /**
     * Must run before resetState, loadState or saveState: those index registers for cases 1 and 4,
     * and array lengths fix how many bytes are read and written.
     */
    private static final void allocateState() {
        switch (mapperNumber) {
            case 1:
                registers = new int[4];
                break;
            case 4:
                registers = new int[8];
                break;
        }
        // Sizes are in bytes, so 131072 bytes of PRG gives 16 banks and 8192 bytes of CHR gives 8
        // banks.
        prgBanks8k = (prgSize >> 13);
        chrBanks1k = (chrSize >> 10);
        resetState();
    }

    private static final void resetState() {
        // Default layout: the first two PRG banks at the bottom and the last two at the top. With
        // 16 banks that is 0, 1, 14, 15.
        setBanks8k(0, 1, prgBanks8k - 2, prgBanks8k - 1);
        setBanks1k(0, 1, 2, 3, 4, 5, 6, 7);
        switch (mapperNumber) {
            case 1:
                shiftCount = 0;
                shiftValue = 0;
                // Bits 2 and 3 set make register 3 writes start by swapping slots 0-1 while slots
                // 2-3 stay fixed.
                registers[0] = 0x0C;
                registers[1] = 0;
                registers[2] = 0;
                registers[3] = 0;
                // prgBanks8k * 8 is the PRG size in KB, so 64 banks gives 512.
                if ((prgBanks8k * 8) == 1024) {
                    prgSizeKb = 1024;
                } else if ((prgBanks8k * 8) == 512) {
                    prgSizeKb = 512;
                } else {
                    prgSizeKb = 1;
                }
                prgBlock = 0;
                latchToggle = 0;
                if (prgSizeKb == 1) {
                    fixedBank2 = prgBanks8k - 2;
                    fixedBank3 = prgBanks8k - 1;
                } else {
                    // For the 512 KB and 1024 KB sizes the fixed banks are always 30 and 31,
                    // whatever the real bank count.
                    fixedBank2 = 30;
                    fixedBank3 = 31;
                }
                slot0 = 0;
                slot1 = 1;
                slot2 = fixedBank2;
                slot3 = fixedBank3;
                mapMmc1PrgBanks();
                break;
            case 3:
                if (prgBanks8k > 2) {
                    setBanks8k(0, 1, 2, 3);
                } else {
                    setBanks8k(0, 1, 0, 1);
                }
                break;
            case 4:
                hasScanlineIrq = true;
                for (int i = 0; i < 8; i++) {
                    registers[i] = 0;
                }
                // Registers 6 and 7 are set and mapped before the six CHR registers.
                bankRegister6 = 0;
                bankRegister7 = 1;
                mapMmc3PrgBanks();
                bankRegister0 = 0;
                bankRegister1 = 2;
                bankRegister2 = 4;
                bankRegister3 = 5;
                bankRegister4 = 6;
                bankRegister5 = 7;
                mapMmc3ChrBanks();
                irqEnabled = false;
                irqCounter = 0;
                irqReloadValue = 0;
                break;
            case 6:
                hasScanlineIrq = true;
                // Banks 14 and 15 are fixed here regardless of PRG size.
                setBanks8k(0, 1, 14, 15);
                if (chrBanks1k > 0) {
                    setBanks1k(0, 1, 2, 3, 4, 5, 6, 7);
                } else {
                    setChrBank(0, 0);
                    setChrBank(1, 1);
                    setChrBank(2, 2);
                    setChrBank(3, 3);
                    setChrBank(4, 4);
                    setChrBank(5, 5);
                    setChrBank(6, 6);
                    setChrBank(7, 7);
                }
                break;
            case 11:
                setNameTables(0, 1, 0, 1);
                break;
        }
    }

    /**
     * The byte layout must match saveState field for field. Each field is a single byte 0..255,
     * except where two bytes are read.
     */
    private static final void loadState(InputStream input) throws IOException {
        switch (mapperNumber) {
            case 1:
                // lastAddress and prgSizeKb are stored high byte first.
                lastAddress = (input.read() & 0xFF) << 8;
                lastAddress |= (input.read() & 0xFF);
                shiftCount = (input.read() & 0xFF);
                shiftValue = (input.read() & 0xFF);
                // The count is registers.length, 4 or 8, so allocateState must already have run
                // for the same mapperNumber.
                for (int i = 0; i < registers.length; i++) {
                    registers[i] = input.read() & 0xFF;
                }
                slot0 = input.read() & 0xFF;
                slot1 = input.read() & 0xFF;
                slot2 = input.read() & 0xFF;
                slot3 = input.read() & 0xFF;
                prgSizeKb = (input.read() & 0xFF) << 8;
                prgSizeKb |= (input.read() & 0xFF);
                prgBlock = input.read() & 0xFF;
                latchToggle = input.read() & 0xFF;
                fixedBank2 = input.read() & 0xFF;
                fixedBank3 = input.read() & 0xFF;
                // Case 1 rebuilds its mapping with mapMmc1PrgBanks after reading, while cases 4 and 6
                // only restore fields.
                mapMmc1PrgBanks();
                break;
            case 4:
                irqCounter = input.read() & 0xFF;
                // Only a stored 0xFF restores the IRQ as enabled. Any other byte, including end of
                // stream, leaves it disabled.
                irqEnabled = (input.read() == 0xFF);
                irqReloadValue = input.read() & 0xFF;
                for (int i = 0; i < registers.length; i++) {
                    registers[i] = input.read() & 0xFF;
                }
                bankRegister6 = input.read() & 0xFF;
                bankRegister7 = input.read() & 0xFF;
                bankRegister0 = input.read() & 0xFF;
                bankRegister1 = input.read() & 0xFF;
                bankRegister2 = input.read() & 0xFF;
                bankRegister3 = input.read() & 0xFF;
                bankRegister4 = input.read() & 0xFF;
                bankRegister5 = input.read() & 0xFF;
                break;
            case 6:
                // The 16-bit latch is read high byte first, as saveState writes it.
                irqCounter = (input.read() << 8) + input.read();
                irqEnabled = (input.read() == 0xFF);
                break;
        }
    }

    /**
     * Each field is written as one byte, so larger values lose their upper bits. Case 1 writes
     * lastAddress and prgSizeKb, and case 6 irqCounter, as two bytes.
     */
    private static final void saveState(OutputStream output) throws IOException {
        switch (mapperNumber) {
            case 1:
                output.write((lastAddress >> 8) & 0xFF);
                output.write(lastAddress & 0xFF);
                output.write(shiftCount & 0xFF);
                output.write(shiftValue & 0xFF);
                for (int i = 0; i < registers.length; i++) {
                    output.write(registers[i] & 0xFF);
                }
                output.write(slot0 & 0xFF);
                output.write(slot1 & 0xFF);
                output.write(slot2 & 0xFF);
                output.write(slot3 & 0xFF);
                output.write((prgSizeKb >> 8) & 0xFF);
                output.write(prgSizeKb & 0xFF);
                output.write(prgBlock & 0xFF);
                output.write(latchToggle & 0xFF);
                output.write(fixedBank2 & 0xFF);
                output.write(fixedBank3 & 0xFF);
                break;
            case 4:
                // In case 4 irqCounter is saved as its low byte only.
                output.write(irqCounter & 0xFF);
                output.write(irqEnabled ? 0xFF : 0x00);
                output.write(irqReloadValue & 0xFF);
                for (int i = 0; i < registers.length; i++) {
                    output.write(registers[i] & 0xFF);
                }
                output.write(bankRegister6 & 0xFF);
                output.write(bankRegister7 & 0xFF);
                output.write(bankRegister0 & 0xFF);
                output.write(bankRegister1 & 0xFF);
                output.write(bankRegister2 & 0xFF);
                output.write(bankRegister3 & 0xFF);
                output.write(bankRegister4 & 0xFF);
                output.write(bankRegister5 & 0xFF);
                break;
            case 6:
                output.write((irqCounter & 0xFF00) >> 8);
                output.write(irqCounter & 0xFF);
                output.write(irqEnabled ? 0xFF : 0x00);
                break;
        }
    }
    private static int[] registers; // mapper registers
    private static int prgBanks8k; // number of 8 KB PRG banks
    private static int chrBanks1k; // number of 1 KB CHR banks
    private static int lastAddress = 0x0000; // mapper 001
    /**
     * Holds 0..4 between writes; see the serial load in writeRegister.
     */
    private static int shiftCount = 0; // mapper 001
    private static int shiftValue = 0; // mapper 001
    private static int slot0 = 0; // mapper 001
    private static int slot1 = 0; // mapper 001
    private static int slot2 = 0; // mapper 001
    private static int slot3 = 0; // mapper 001
    private static int prgSizeKb = 0; // mapper 001
    private static int prgBlock = 0; // mapper 001
    /**
     * Either 0 or 1: whether the first of a latch write pair has been seen.
     */
    private static int latchToggle = 0; // mapper 001
    private static int fixedBank2 = 0; // mapper 001
    private static int fixedBank3 = 0; // mapper 001
    private static int irqCounter = 0; // mappers 004 and 006
    private static int irqReloadValue = 0; // mapper 004
    private static int bankRegister6 = 0; // mapper 004
    private static int bankRegister0 = 0; // mapper 004
    private static int bankRegister1 = 0; // mapper 004
    private static int bankRegister2 = 0; // mapper 004
    private static int bankRegister3 = 0; // mapper 004
    private static int bankRegister4 = 0; // mapper 004
    private static int bankRegister5 = 0; // mapper 004
    private static boolean irqEnabled = false; // mappers 004 and 006
    protected static boolean fourScreen; // mapper 004
    private static int mapperNumber; // selects the mapper behaviour
    protected static boolean saveRamWritable; // mapper 004
    protected static int prgSize; // PRG-ROM size
    protected static int chrSize; // CHR-ROM size

    private static int ppuOpenBus;
    private static int vramReadBuffer;
    protected static int saturation;
    private static int spritePatternSlot;
    protected static int scalePercent;
    protected static int hue;
    private static int bgPatternSlot;
    private static int rowStep;
    protected static boolean keepAspect;
    private static int columnOffsets[];
    private static boolean sprite0Flag;
    private static boolean verticalMirror;
    private static boolean duplicateX[];

    // Returns 3 when the counter expires, 0 otherwise.
    private static final int scanlineIrq(int line) {
        // Mapper 4 counts visible lines while rendering is on; mapper 6 adds 133 per call, fires
        // on the 493rd call and restarts at 0, dropping the excess. Other mappers never fire.
        switch(mapperNumber) {
        case 4:
            if(irqEnabled && line >= 0 && line < 240 && (renderFlags & 0x18) != 0) {
                irqCounter--;
                if(irqCounter < 0) {
                    // Reloading means the next expiry comes after irqReloadValue + 1 more lines.
                    irqCounter = irqReloadValue;
                    return 3;
                }
            }
            break;

        case 6:
            if(irqEnabled) {
                irqCounter += 133;
                if(irqCounter >= 65535) {
                    irqCounter = 0;
                    return 3;
                }
            }
            break;
        }
        return 0;
    }

    private static final void setBanks8k(int bank0, int bank1, int bank2, int bank3) {
        setPrgOffset(0, bank0 << 13);
        setPrgOffset(1, bank1 << 13);
        setPrgOffset(2, bank2 << 13);
        setPrgOffset(3, bank3 << 13);
    }

    private static final void setBanks1k(int bank0, int bank1, int bank2, int bank3, int bank4, int bank5, int bank6, int bank7) {
        setChrOffset(0, bank0 << 10);
        setChrOffset(1, bank1 << 10);
        setChrOffset(2, bank2 << 10);
        setChrOffset(3, bank3 << 10);
        setChrOffset(4, bank4 << 10);
        setChrOffset(5, bank5 << 10);
        setChrOffset(6, bank6 << 10);
        setChrOffset(7, bank7 << 10);
    }

    protected static final void buildPalette() {
        if(hue < 0) hue = 0;
        if(hue > 255) hue = 255;
        if(saturation < 0) saturation = 0;
        if(saturation > 255) saturation = 255;
        // Shifts all angles by 312-351 degrees, 332 at hue 128; hue 0 gives 312.
        int hueShift = ((hue - 128) * 40) / 256 + 332;
        int angles[] = new int[16];
        angles[1] = 240;
        angles[2] = 210;
        angles[3] = 180;
        angles[4] = 150;
        angles[5] = 120;
        angles[6] = 90;
        angles[7] = 60;
        angles[8] = 30;
        angles[10] = 330;
        angles[11] = 300;
        angles[12] = 270;
        int greyLevels[] = {
            128, 192, 256, 256
        };
        int lumaLevels[] = {
            74, 115, 187, 230
        };
        int darkGreyLevels[] = new int[4];
        darkGreyLevels[1] = 61;
        darkGreyLevels[2] = 120;
        darkGreyLevels[3] = 197;
        for(int row = 0; row < 4; row++) {
            for(int column = 0; column < 16; column++) {
                int chroma = 0;
                int luma = 0;
                // Columns 0 and 13 are grey with per-row brightness, 14 and 15 black; only 1-12
                // carry saturation.
                if(column == 0) {
                    luma = greyLevels[row];
                } else
                if(column == 13) {
                    luma = darkGreyLevels[row];
                } else
                if(column == 14 || column == 15) {
                    luma = 0;
                } else {
                    chroma = saturation;
                    luma = lumaLevels[row];
                }
                // The sum stays within 312-681, so one modulo gives the 0-359 range scaledSin
                // needs.
                int angle = (angles[column] + hueShift) % 360;
                int red = luma + scaledSin(chroma, angle);
                int green = luma - ((scaledSin(chroma, angle) * 27 + scaledCos(chroma, angle) * 10) / 53);
                int blue = luma - scaledCos(chroma, angle);
                // Bits 0xe0 select one of seven channel scalings.
                if((renderFlags & 0xe0) != 0) {
                    switch(renderFlags & 0xe0) {
                    case 32:
                        green = (green * 8) / 10;
                        blue = (blue * 73) / 100;
                        break;

                    case 64:
                        red = (red * 73) / 100;
                        blue = (blue * 7) / 10;
                        break;

                    case 96:
                        red = (red * 76) / 100;
                        green = (green * 78) / 100;
                        blue = (blue * 58) / 100;
                        break;

                    case 128:
                        red = (red * 86) / 100;
                        green = (green * 8) / 10;
                        break;

                    case 160:
                        red = (red * 83) / 100;
                        green = (green * 68) / 100;
                        blue = (blue * 85) / 100;
                        break;

                    case 192:
                        red = (red * 67) / 100;
                        green = (green * 77) / 100;
                        blue = (blue * 83) / 100;
                        break;

                    case 224:
                        red = (red * 68) / 100;
                        green = (green * 68) / 100;
                        blue = (blue * 68) / 100;
                        break;

                    default:
                        break;
                    }
                }
                if(red > 255) red = 255;
                if(green > 255) green = 255;
                if(blue > 255) blue = 255;
                if(red < 0) red = 0;
                if(green < 0) green = 0;
                if(blue < 0) blue = 0;
                int index = (row << 4) + column;
                colorLookup[index] = (red << 16) | (green << 8) | blue;
            }

        }
        int entry = 0;
        do {
            if(entry < 32) {
                // Entries 0, 4, 8 and so on get a zero top byte, so a background pixel of value 0
                // counts as transparent when sprites are composited.
                paletteValues[entry] = colorLookup[paletteSlots[entry]] | (entry & 3) << 24;
                entry++;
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
    private static final int scaledSin(int amplitude, int degrees) {
        int sine;
        if(degrees < 90) sine = sinTable[degrees];
        else
        if(degrees < 180) sine = sinTable[180 - degrees];
        else
        if(degrees < 270) sine = -sinTable[degrees - 180];
        else
        sine = -sinTable[360 - degrees];
        return (sine * amplitude) / 1000;
    }

    private static final int scaledCos(int amplitude, int degrees) {
        int cosine;
        if(degrees < 90) cosine = sinTable[90 - degrees];
        else
        if(degrees < 180) cosine = -sinTable[degrees - 90];
        else
        if(degrees < 270) cosine = -sinTable[270 - degrees];
        else
        cosine = sinTable[degrees - 270];
        return (cosine * amplitude) / 1000;
    }

    private static final void reset() {
        controlBits = 0;
        renderFlags = 0;
        ppuStatus = 0;
        for(int i = 0; i < 8192; i++)
            vram[i] = 0;

        for(int slot = 0; slot < 12; slot++)
            if(slot < 8) {
                nameTableBases[slot] = 8192 + slot * 1024;
                chrBankOffsets[slot] = slot * 512;
            } else {
                nameTableBases[slot] = 0;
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
        for(int address = 8192; address < vram.length; address++)
            if((address & 8) == 0) {
                int plane0 = vram[address] & 0xff;
                int plane1 = vram[address | 8] & 0xff;
                // A 16-byte tile becomes 8 chars, so byte offsets are halved; subtracting 4096
                // drops the 8192 bytes in front of pattern data.
                int charIndex = ((address & -16) >> 1 | address & 7) - 4096;
                // Interleaves the two planes so each pixel takes two bits, the rightmost pixel in
                // bits 0-1; both planes 0x80 give 0xC000, the leftmost pixel with value 3.
                patternChars[charIndex] = (char)((plane0 & 1) | ((plane0 & 2) << 1) | ((plane0 & 4) << 2) | ((plane0 & 8) << 3) | ((plane0 & 0x10) << 4) | ((plane0 & 0x20) << 5) | ((plane0 & 0x40) << 6) | ((plane0 & 0x80) << 7) | ((plane1 & 1) << 1) | ((plane1 & 2) << 2) | ((plane1 & 4) << 3) | ((plane1 & 8) << 4) | ((plane1 & 0x10) << 5) | ((plane1 & 0x20) << 6) | ((plane1 & 0x40) << 7) | ((plane1 & 0x80) << 8));
            }

        oamAddr = 0;
        oamWriteCount = 0;
        for(int l = 0; l < oamData.length; l++)
            oamData[l] = 0;

        bgPatternSlot = 0;
        spritePatternSlot = 0;
        sprite0Flag = false;
        vramAddress = 0;
        tempVramAddress = 0;
        fineXScroll = 0;
        vramReadBuffer = ppuOpenBus = 0;
        vramIncrement = 1;
        // Rebuilt after renderFlags is cleared, so emphasis is dropped.
        buildPalette();
    }

    private static final void checkResize() {
        int width = app.getWidth();
        int height = app.getHeight();
        // Both fields start at -1, so the first call builds buffers whatever the window size.
        if(width != viewWidth || height != viewHeight) resizeBuffers();
        viewWidth = width;
        viewHeight = height;
    }

    protected static void resizeBuffers() {
        // Rotated layout: NES columns run up the buffer's rows, column 0 at the bottom, and lines
        // run across; columnStep = -frameWidth steps one row up.
        if(rotatedLayout) {
            frameHeight = (app.getHeight() * scalePercent) / 100;
            if(keepAspect) frameWidth = (frameHeight * 240) / 256;
            else
            frameWidth = (app.getWidth() * scalePercent) / 100;
            if(frameHeight > 256) frameHeight = 256;
            if(frameWidth > 240) frameWidth = 240;
            if(frameHeight < 64) frameHeight = 64;
            if(frameWidth < 60) frameWidth = 60;
            // The old buffer is dropped before the new one is allocated, so both are not held at
            // once.
            app.renderData = frameBuffer = null;
            System.gc();
            app.renderData = frameBuffer = new int[frameWidth * frameHeight];
            for(int i = 0; i < xOffsets.length; i++)
                xOffsets[i] = ((256 - i - 1) * frameHeight / 256) * frameWidth;

            for(int i1 = 0; i1 < yOffsets.length; i1++)
                yOffsets[i1] = (i1 * frameWidth) / 240;

            columnStep = -frameWidth;
            rowStep = 1;
        } else {
            // frameWidth is width (64-256) and frameHeight height (60-240); with keepAspect width
            // 200 gives height 187.
            frameWidth = (app.getWidth() * scalePercent) / 100;
            if(keepAspect)
                frameHeight = (frameWidth * 240) / 256;
            else
                frameHeight = (app.getHeight() * scalePercent) / 100;
            if(frameWidth > 256) frameWidth = 256;
            if(frameHeight > 240) frameHeight = 240;
            if(frameWidth < 64) frameWidth = 64;
            if(frameHeight < 60) frameHeight = 60;
            app.renderData = frameBuffer = null;
            System.gc();
            app.renderData = frameBuffer = new int[frameWidth * frameHeight];
            for(int j = 0; j < xOffsets.length; j++)
                xOffsets[j] = (j * frameWidth) / 256;

            for(int j1 = 0; j1 < yOffsets.length; j1++)
                yOffsets[j1] = ((j1 * frameHeight) / 240) * frameWidth;

            columnStep = 1;
            rowStep = frameWidth;
        }
        // Indices past 255 and 239 all take the place one step past the last column and row, so
        // they share it and are not drawn, since tiles and sprites reach 262 (255 + 7).
        for(int k = 256; k < xOffsets.length; k++)
            xOffsets[k] = xOffsets[255] + columnStep;

        for(int i2 = 240; i2 < yOffsets.length; i2++)
            yOffsets[i2] = yOffsets[239] + rowStep;

        // With width capped at 256, neighbouring pixels' columns differ by zero or one step; a
        // pixel whose column equals the next one's is not drawn.
        for(int j2 = 0; j2 < xOffsets.length; j2++) {
            duplicateX[j2] = j2 < xOffsets.length - 1 && xOffsets[j2] == xOffsets[j2 + 1];
            columnOffsets[j2] = xOffsets[j2] - (duplicateX[j2] ? columnStep : 0);
        }

        for(int k2 = 0; k2 < yOffsets.length; k2++)
            hideScanline[k2] = k2 < yOffsets.length - 1 && yOffsets[k2] == yOffsets[k2 + 1];

        app.screenWidth = frameWidth;
        app.screenHeight = frameHeight;
        app.frameResized = true;
    }

    protected static final void setNameTables(int table0, int table1, int table2, int table3) {
        nameTableBases[8] = (table0 & 3) << 10;
        nameTableBases[9] = (table1 & 3) << 10;
        nameTableBases[10] = (table2 & 3) << 10;
        nameTableBases[11] = (table3 & 3) << 10;
    }

    protected static final void setChrOffset(int slot, int byteOffset) {
        // chrSize 0 leaves the slot as is; with 8192, byteOffset = 9216 gives base 9216 and char
        // offset 512.
        if(chrSize != 0) {
            int offset = byteOffset % chrSize;
            nameTableBases[slot & 7] = 8192 + offset;
            chrBankOffsets[slot & 7] = offset >> 1;
        }
    }

    /**
     * Slots 0-7 take 16 pattern banks, 8-11 four name tables; other slots are ignored.
     */
    protected static final void setChrBank(int slot, int bank) {
        if(slot < 8) {
            nameTableBases[slot] = 8192 + ((bank & 0xf) << 10);
            chrBankOffsets[slot] = ((bank & 0xf) << 10) >> 1;
        } else
        if(slot < 12) nameTableBases[slot] = (bank & 3) << 10;
    }

    protected static final void readState(InputStream input) throws IOException {
    }

    protected static final void writeState(OutputStream output) throws IOException {
    }

    private static final void renderScanline(int y) {
        checkResize();
        int frameIdx = yOffsets[y];
        int buf[] = frameBuffer;
        byte oam[] = oamData;
        byte vram[] = EmulationThread.vram;
        int palette[] = paletteValues;
        // Bit 0x02 allows background in columns 0-7; bit 0x04 allows sprites in columns 0-7.
        boolean showBgLeft = (renderFlags & 2) != 0;
        boolean showSpritesLeft = (renderFlags & 4) != 0;
        if((renderFlags & 8) != 0) {
            int address = vramAddress;
            int nameTable = nameTableBases[8 + ((address >> 10) & 3)];
            int fineY = (address >> 12) & 7;
            // Attribute byte sits at 960 + (coarse Y / 4) * 8 + coarse X / 4.
            int attr = vram[nameTable + 960 + ((address >> 4) & 0x38) + ((address >> 2) & 7)] & 0xff;
            // Coarse X bit 1 adds 2 and coarse Y bit 1 adds 4; coarse X 2 with coarse Y 2 selects
            // bits 6-7.
            int attributeShift = (((address >> 4) & 4) | (address & 2));
            int paletteHigh = ((attr >> attributeShift) & 3) << 2;
            // Starting at minus the fine scroll lets the first tile begin left of the screen;
            // start clamps drawing at column 0.
            int tileX = -fineXScroll;
            do {
                int tileIndex = vram[nameTable + (address & 0x3ff)] & 0xff;
                // columnOffsets starts one step back when pixel tileX+7 is skipped, so the first
                // written pixel lands in the column before the shared one.
                int buff_idx = columnOffsets[tileX + 7] + frameIdx;
                int start;
                if(tileX < 0) start = 0;
                else start = tileX;

                // The tile number's top two bits pick a 1 KB slot, the low six one of its 64
                // tiles; each tile row is one char.
                int bmp = patternChars[chrBankOffsets[bgPatternSlot + (tileIndex >> 6)] + ((tileIndex & 0x3f) << 3) + fineY];

                // Walks right to left because the lowest bits of bmp hold the rightmost pixel.
                for (int i = tileX + 7; i >= start; i--)
                {
                    // A skipped pixel shares its output column with the next one; bmp still shifts
                    // so later pixels stay aligned.
                    if (!duplicateX[i])
                    {
                        if (i < 256 && (i >= 8 || showBgLeft))
                        {
                            buf[buff_idx] = palette[(bmp & 3) | paletteHigh];
                        }
                        buff_idx -= columnStep;
                    }
                    bmp >>= 2;
                }

                tileX += 8;
                if(tileX >= 256) break;
                address++;
                // Every two tiles the attribute quadrant changes and every four a new attribute
                // byte is read.
                if((address & 1) == 0) {
                    if((address & 3) == 0) {
                        if((address & 0x1f) == 0) {
                            // At tile 32, address++ has carried into coarse Y; subtracting 32
                            // undoes that and flipping 0x400 moves to the adjacent name table.
                            address -= 32;
                            address ^= 0x400;
                            nameTable = nameTableBases[8 + ((address >> 10) & 3)];
                        }
                        attr = vram[nameTable + 960 + ((address >> 4) & 0x38) + ((address >> 2) & 7)] & 0xff;
                        // The shift was raised by 2 for the second pair, so lowering it restores
                        // the left quadrant in the new byte.
                        attributeShift -= 2;
                    } else {
                        attributeShift += 2;
                    }
                    paletteHigh = ((attr >> attributeShift) & 3) << 2;
                }
            } while(true);
        }
        if((renderFlags & 0x10) != 0) {
            int spriteHeight = (controlBits & 0x20) != 0 ? 16 : 8;
            int spriteOffset = 0;
            do {
                // 64 sprites of 4 bytes: Y, tile, attributes, X.
                if(spriteOffset >= 256) break;
                // A sprite shows from the line after its stored Y.
                int row = y - ((oam[spriteOffset] & 0xff) + 1);
                int tile = oam[spriteOffset + 1] & 0xff;
                int attributes = oam[spriteOffset + 2] & 0xff;
                int spriteX = oam[spriteOffset + 3] & 0xff;
                if(row >= 0 && row < spriteHeight) {
                    boolean flipV = (attributes & 0x80) != 0;
                    boolean flipH = (attributes & 0x40) != 0;
                    boolean behindBackground = (attributes & 0x20) != 0;
                    // Sprite colours come from palette entries 16-31.
                    attributes = ((attributes & 3) << 2) | 0x10;
                    int patternBase;
                    // In 8x16 mode tile bit 0 picks slots 4-7 or 0-3 and the pair starts at the
                    // even tile, so rows 8-15 reach the next tile through patternBase | row.
                    if(spriteHeight == 16) patternBase = chrBankOffsets[((tile & 1) << 2) + (tile >> 6)] + ((tile & 0x3e) << 3);
                    else
                    patternBase = chrBankOffsets[spritePatternSlot + (tile >> 6)] + ((tile & 0x3f) << 3);
                    int bmp;
                    if(flipV) bmp = patternChars[patternBase | (spriteHeight - 1 - row)];
                    else
                    bmp = patternChars[patternBase | row];
                    int column;
                    // Bit 0x40 draws from the left edge, which with the right-to-left bit order
                    // mirrors the sprite.
                    if(flipH) column = spriteX;
                    else
                    column = spriteX + 7;
                    int pixelIndex = xOffsets[column] + frameIdx;
                    // Going right needs no step back: a skipped first pixel shares its column with
                    // the next one.
                    if(!flipH) pixelIndex -= duplicateX[column] ? columnStep : 0;
                    for(int bit = 0; bit < 8; bit++) {
                        if(!duplicateX[column]) {
                            if(column < 256) {
                                // The top byte of each pixel holds the background's 2-bit value in
                                // bits 24-25 and, in bit 26, a mark that a sprite already took the
                                // pixel, so lower-numbered sprites win.
                                int background = buf[pixelIndex] >> 24;
                                if((background & 4) == 0 && (bmp & 3) != 0) {
                                    // Sprite 0 hit is set before the edge and priority checks.
                                    if(spriteOffset == 0 && background != 0) ppuStatus |= 0x40;
                                    if((showSpritesLeft || column >= 8)) {
                                        // A behind-background pixel over opaque background only
                                        // gets the mark, keeping the background colour and hiding
                                        // later sprites there.
                                        if(behindBackground && background != 0) buf[pixelIndex] |= 0x4000000;
                                        else
                                        buf[pixelIndex] = palette[attributes | (bmp & 3)] | 0x4000000;
                                    }
                                }
                            }
                            if(flipH) pixelIndex += columnStep;
                            else
                            pixelIndex -= columnStep;
                        }
                        bmp >>= 2;
                        if(flipH) column++;
                        else
                        column--;
                    }

                }
                spriteOffset += 4;
            } while(true);
        }
    }

    /**
     * Looser than renderScanline: any non-zero row of sprite 0 on the line sets the hit, whatever
     * its x or the background.
     */
    private static final void checkSprite0Hit(int line) {
        int spriteHeight = (controlBits & 0x20) != 0 ? 16 : 8;
        int row = line - ((oamData[0] & 0xff) + 1);
        if(row >= 0 && row < spriteHeight)
        {
            int tile = oamData[1] & 0xff;
            int attributes = oamData[2] & 0xff;
            boolean flipV = (attributes & 0x80) != 0;
            int patternBase = 0;
            if((controlBits & 0x20) != 0)
                patternBase = chrBankOffsets[((tile & 1) << 2) + (tile >> 6)] + ((tile & 0x3e) << 3);
            else
                patternBase = chrBankOffsets[spritePatternSlot + (tile >> 6)] + ((tile & 0x3f) << 3);
            char pattern;
            if(flipV)
                pattern = patternChars[patternBase | spriteHeight - 1 - row];
            else
                pattern = patternChars[patternBase | row];
            if(pattern != 0)
                ppuStatus |= 0x40;
        }
    }

    private static int yOffsets[];

    protected static boolean rotatedLayout;

	private static int sampleCounter = 0;
	private static int pulseCounter = 0;
	private static int triangleCounter = 0;
	private static int bankCounter = 0;
	private static int attrCounter = 0;
	private static int latchCounter = 0;
	private static int scrollCounter = 0;
	private static boolean mirrorFlag = false;

	// Joypad state

	private static boolean turboAToggle;
	private static boolean turboBToggle;
	private static boolean selectHeld;
	private static long lastSelectTime;

	// OAM
	private static byte[] oamData;
	private static boolean writeToggle;

	// Name-table / pattern base offsets
	private static int[] nameTableBases; // 12 entries
	private static int[] chrBankOffsets; // 8 entries

	// Framebuffer
	private static int[] frameBuffer;

	// Column / row offset tables (avoid per-pixel multiplies)
	private static int[] xOffsets;

	protected static boolean paused;

	// ROM header values
	private static boolean trainerPresent;
	private static boolean batteryRam;
	protected static boolean saveRequested;
	protected static boolean loadRequested;
	protected static boolean resetRequested;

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
		final byte[] vMem = vram;
		final byte[] oamMem = oamData;
		final boolean[] duplicate = duplicateX;
		final boolean[] hideScan = hideScanline;
		final char[] chars = patternChars;
		final int[] pal = paletteValues;

		// Bits 0x02 and 0x04 allow background and sprites in columns 0-7, while bits 0x08 and 0x10
		// enable each pass.
		final boolean showBgLeft = (renderFlags & 0x02) != 0;
		final boolean showSprLeft = (renderFlags & 0x04) != 0;
		// dx is the buf step between columns and dy the step between rows.
		final int dx = columnStep, dy = rowStep;

		// ---- Background pass ----
		vramAddress = tempVramAddress;
		if ((renderFlags & 0x08) != 0) {
			for (int y = 0; y < 240;) {
				int v = vramAddress;
				int ntBase = nameTableBases[((v >> 10) & 0x3) + 0x8];
				int ntAddr = ntBase + (v & 0x03FF);
				int tileRow = (v >> 12) & 7; // fine Y within character
				// The attribute byte sits at 0x3C0 + (coarse Y / 4) * 8 + coarse X / 4 within the
				// name table.
				int atBits = vMem[ntBase + 0x03C0 + ((v >> 4) & 0x38) + ((v >> 2) & 7)] & 0xFF;
				// Coarse Y bit 1 gives 4 and coarse X bit 1 gives 2, so coarse X 2 with coarse Y 2
				// selects shift 6, the bottom-right quadrant.
				int shift = (((v >> 4) & 4) | (v & 2)); // 0, 2, 4, 6
				int pBits4 = ((atBits >> shift) & 3) << 2; // attribute bits shifted to paletteValues byte

				// Starting at minus the fine scroll leaves the first tile partly off the left
				// edge, where xStart clips it. A non-zero fine scroll makes the row 33 tiles
				// instead of 32.
				int xs = -fineXScroll;
				while (true) {
					int chrCode = vMem[ntAddr] & 0xFF;
					int patAddr = chrBankOffsets[bgPatternSlot + (chrCode >> 6)] + ((chrCode & 0x3F) << 3) + tileRow;
					int xStart = xs < 0 ? 0 : xs;
					int yEnd = y + 8 - tileRow;
					// Draw up to 8 pixels in a row, clipped at screen left edge
					int baseIdx = yOffsets[y] + columnOffsets[xs + 7];
					for (int ty = y; ty < yEnd; ty++, patAddr++) {
						if (!hideScan[ty]) {
							int cByte = chars[patAddr];
							int idx = baseIdx;
							// Each chars entry packs one pattern row at 2 bits per pixel. The low
							// pair is the rightmost pixel, which is drawn first.
							for (int tx = xs + 7; tx >= xStart; tx--) {
								if (!duplicate[tx]) {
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
						int patAddr2 = chrBankOffsets[bgPatternSlot + (chrCode2 >> 6)] + ((chrCode2 & 0x3F) << 3);
						int yEnd2 = yEnd + 8;
						for (; yEnd < yEnd2; yEnd++, patAddr2++) {
							if (!hideScan[yEnd]) {
								int cByte = chars[patAddr2];
								int idx = baseIdx;
								for (int tx = xs + 7; tx >= xStart; tx--) {
									if (!duplicate[tx]) {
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
								ntBase = nameTableBases[((v >> 10) & 0x3) + 0x8];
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

				boolean flipV = (attr & 0x80) != 0;
				boolean flipH = (attr & 0x40) != 0;
				boolean bgPri = (attr & 0x20) != 0;
				// Sprite colours come from paletteValues entries 16-31.
				int sprPalHigh = ((attr & 3) << 2) | 0x10;

				// For 8×16 sprites bit 0 of tile selects CHR bank (0 or 4)
				int basePatBase = chrBankOffsets[size == 16 ? ((tile & 1) << 2) + (tile >> 6)
						: spritePatternSlot + (tile >> 6)];
				int tIdx = basePatBase
						+ (size == 16 ? (tile & 0x3E) << 3 : (tile & 0x3F) << 3);
				int yIdx = sy;
				int rIdx = yOffsets[yIdx];

				for (int r = size; r > 0; r--, yIdx++) {
					if (hideScan[yIdx])
						continue;
					// Attribute bit 0x80 reverses the row order and bit 0x40 reverses the column
					// direction. OR acts as addition only while tIdx has its low 4 bits clear.
					int row = flipV ? chars[(r - 1) | tIdx] : chars[(size - r) | tIdx];
					int xBase = flipH ? sx : sx + 7;
					int x = flipH ? xOffsets[xBase] + rIdx : columnOffsets[xBase] + rIdx;
					for (int c = 0; c < 8; c++, row >>= 2) {
						if (!duplicate[xBase]) {
							int pi = row & 3;
							// Background priority: only draw behind if background pixel is
							// transparent
							if (pi != 0 && (showSprLeft || xBase >= 8)
									&& (!bgPri || (buf[x] >> 24) == 0))
								buf[x] = pal[sprPalHigh | pi];
							if (flipH)
								x += dx;
							else
								x -= dx;
						}
						xBase += flipH ? 1 : -1;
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
				joypadButtons ^= 0x10;
			else if (key == keys[1])
				joypadButtons ^= 0x20;
			else if (key == keys[2])
				joypadButtons ^= 0x40;
			else if (key == keys[3])
				joypadButtons ^= 0x80;
			else if (key == keys[4])
				joypadButtons ^= 1;
			else if (key == keys[5])
				joypadButtons ^= 2;
			else if (key == keys[6])
				joypadButtons ^= 8;
			else if (key == keys[7])
				joypadButtons ^= 4;
			else if (key == keys[8]) {
				// Clears bit 0x01, the bit keys[4] sets, before flipping turbo A; keys[9] does the
				// same with 0x02.
				joypadButtons &= 0xFE;
				turboAToggle = !turboAToggle;
			} else if (key == keys[9]) {
				joypadButtons &= 0xFD;
				turboBToggle = !turboBToggle;
			}
		} else {
			if (key == keys[0])
				joypadButtons |= 0x10;
			else if (key == keys[1])
				joypadButtons |= 0x20;
			else if (key == keys[2])
				joypadButtons |= 0x40;
			else if (key == keys[3])
				joypadButtons |= 0x80;
			else if (key == keys[4])
				joypadButtons |= 1;
			else if (key == keys[5])
				joypadButtons |= 2;
			else if (key == keys[6])
				joypadButtons |= 8;
			else if (key == keys[7])
				joypadButtons |= 4;
			else if (key == keys[8])
				turboAToggle = true;
			else if (key == keys[9])
				turboBToggle = true;
			else if (key == keys[10]) {
				// Select: pressing twice within 500 ms releases all buttons and turbo
				long now = System.currentTimeMillis();
				if (now - lastSelectTime < 500) {
					joypadButtons = 0;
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
				// stopRequested is raised alongside every request flag, as in shutdown.
				stopRequested = true;
			} else if (key == keys[12]) {
				// Quick load
				stateSlot = 0;
				loadRequested = true;
				stopRequested = true;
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
				joypadButtons &= 0xEF;
			else if (key == keys[1])
				joypadButtons &= 0xDF;
			else if (key == keys[2])
				joypadButtons &= 0xBF;
			else if (key == keys[3])
				joypadButtons &= 0x7F;
			else if (key == keys[4])
				joypadButtons &= 0xFE;
			else if (key == keys[5])
				joypadButtons &= 0xFD;
			else if (key == keys[6])
				joypadButtons &= 0xF7;
			else if (key == keys[7])
				joypadButtons &= 0xFB;
			else if (key == keys[8]) {
				joypadButtons &= 0xFE;
				turboAToggle = false;
			} else if (key == keys[9]) {
				joypadButtons &= 0xFD;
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

	protected static final int readRom(byte[] data) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		int ret;

		// Verify NES magic header ($4E $45 $53)
		if (in.read() == 0x4E && in.read() == 0x45 && in.read() == 0x53) {
			in.read(); // skip $1A marker byte
		} else
			return 20;

		prgBanks16k = in.read(); // PRG ROM size in 16 KB units
		chrBanks8k = in.read(); // CHR ROM size in 8 KB units
		int flags6 = in.read();
		verticalMirror = (flags6 & 1) != 0;
		batteryRam = (flags6 & 2) != 0;
		trainerPresent = (flags6 & 4) != 0;
		fourScreen = (flags6 & 8) != 0;
		// The mapper number takes its low nibble from the high nibble of flags 6 and its high
		// nibble from flags 7.
		int mapperLow = flags6 >> 4 & 0xF;
		int mapperHigh = in.read() & 0xF0;
		mapperNumber = mapperLow | mapperHigh;

		// If any reserved bytes are non-zero, mask out the high nibble
		for (int r = 0; r < 8; r++)
			if (in.read() != 0)
				mapperNumber &= 0xF;

		// Return codes are 0 for loaded, 18 for an unsupported mapper, 19 for zero PRG units and
		// 20 for a missing header or an exception while reading.
		switch (mapperNumber) {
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
				if (prgBanks16k == 0) {
					ret = 19;
					break;
				}
				ret = 20; // default = error until proven otherwise
				try {
					// PRG data is stored after a 10240-byte prefix
					prgSize = prgBanks16k * 16384;
					// The 10240-byte prefix holds the trainer at 6144-6655. For example, 2 PRG
					// units give 32768 data bytes and a 43008-byte array.
					memory = new byte[prgSize + 10240];

					if (trainerPresent) {
						trainer = new byte[512];
						for (int t = 0; t < 512; t++) {
							// Trainer is also copied into the PRG buffer at offset 6144
							memory[t + 6144] = trainer[t] = (byte) in.read();
						}
					} else {
						trainer = null;
						for (int t = 0; t < 512; t++)
							memory[t + 6144] = 0;
					}

					// Past the end of data, read() returns -1, which is stored as 0xFF, so a short
					// image still reaches ret = 0.
					for (int t = 0; t < prgSize; t++)
						memory[t + 10240] = (byte) in.read();

					// Without CHR ROM a 16 KB buffer is allocated instead.
					chrSize = chrBanks8k * 8192;
					// CHR data always starts at byte 8192. One 8 KB bank therefore needs 16384
					// bytes, the same size used when there is no CHR ROM.
					int chrAlloc = chrSize == 0 ? 16384 : chrSize + 1024 * 8;
					vram = new byte[chrAlloc];

					for (int v = 0; v < chrSize; v++)
						vram[v + 32768 / 4] = (byte) in.read();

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
		prgBanks8k = 0;
		chrBanks1k = 0;
		hasScanlineIrq = false;
		sampleCounter = 0;
		pulseCounter = 0;
		triangleCounter = 0;
		slot0 = 0;
		slot1 = 0;
		slot2 = 0;
		slot3 = 0;
		bankCounter = 0;
		prgBlock = 0;
		attrCounter = 0;
		latchCounter = 0;
		scrollCounter = 0;
		registers = null;
		irqCounter = 0;
		irqReloadValue = 0;
		bankRegister6 = 0;
		bankRegister7 = 1;
		bankRegister0 = 0;
		bankRegister1 = 0;
		bankRegister2 = 0;
		bankRegister3 = 0;
		bankRegister4 = 0;
		bankRegister5 = 0;
		mirrorFlag = false;
		joypadButtons = 0;
		joy1ShiftReg = 0;
		turboAToggle = false;
		turboBToggle = false;
		running = false;
		selectHeld = false;
		lastSelectTime = 0L;
		hue = 128;
		saturation = 128;
		paletteSlots = new int[32];
		controlBits = 0;
		renderFlags = 0;
		ppuStatus = 0;
		bgPatternSlot = 0;
		spritePatternSlot = 4;
		vramReadBuffer = 0;
		vramAddress = 0;
		tempVramAddress = 0;
		fineXScroll = 0;
		ppuOpenBus = 0;
		oamData = new byte[256];
		sprite0Y = 0;
		oamAddr = 0;
		oamWriteCount = 0;
		vram = null;
		patternChars = null;
		writeToggle = false;
		nameTableBases = new int[12];
		chrBankOffsets = new int[8];
		fourScreen = false;
		verticalMirror = false;
		vramIncrement = 1;
		frameWidth = -1;
		frameHeight = -1;
		frameBuffer = new int[0];
		// 276 columns cover a sprite at X 255 plus 7, and 260 rows cover Y 239 plus 16.
		xOffsets = new int[276];
		columnOffsets = new int[276];
		yOffsets = new int[260];
		duplicateX = new boolean[276];
		hideScanline = new boolean[260];
		columnStep = 0;
		rowStep = 0;
		colorLookup = new int[64];
		paletteValues = new int[32];
		keepAspect = true;
		rotatedLayout = false;
		paused = false;
		wholeFrame = false;
		scalePercent = 100;
		frameInterval = 5;
		viewWidth = -1;
		viewHeight = -1;
		mapperNumber = 0;
		prgBanks16k = 0;
		chrBanks8k = 0;
		trainerPresent = false;
		batteryRam = false;
		saveRamWritable = true;
		memory = null;
		trainer = null;
		prgSize = 0;
		chrSize = 0;
		prgBankOffsets = new int[8];
		pauseRequested = false;
		exitRequested = false;
		saveRequested = false;
		loadRequested = false;
		resetRequested = false;
		stopRequested = false;
		stateSlot = 0;
		emulationMillis = 0L;
		renderMillis = 0L;
		System.gc();
	}

	// Ask the emulation loop to stop
	static void shutdown() {
		running = false;
		stopRequested = true;
		exitRequested = true;
	}

	protected static final boolean load(byte[] data) {
		boolean result;
		try {
			if (readRom(data) != 0)
				return false;
			reset();
			int t = 0;
			while (t < prgBankOffsets.length) {
				// Entry 3 gets 2048 extra. For example, t = 1 gives -8192 and t = 3 gives 2048 -
				// 24576 = -22528.
				if (t == 3)
					prgBankOffsets[t] = 2048 - (t << 13);
				else
					prgBankOffsets[t] = -(t << 13);
				t++;
			}
			allocateState();

			result = true;
		} catch (Exception err) {
			result = false;
		}
		return result;
	}

	protected static final void setPrgOffset(int slot, int byteOffset) {
		int idx = slot + 4;
		// Needs a non-zero prgSize, and slot 0-3 to stay within the 8 entries. For example, slot
		// 0, byteOffset 40000 and prgSize 32768 give 7232 - 32768 + 10240 = -15296. A negative
		// byteOffset leaves a negative remainder.
		prgBankOffsets[idx] = byteOffset % prgSize - (idx << 13) + 10240;
	}

    // Emulation loop and state engine
    private static char[] patternChars; // 解码后的图块数据

    private static byte[] vram;      // PPU 内存 ( 图块列表 Tiles & 图案表 Patterns )

    private static int joy1ShiftReg = 0;     // 手柄1的移位寄存器值

    // PPU Registers
    private static int[] paletteSlots;  // 调色板数组
    private static int[] paletteValues; // 调色板颜色值
    private static int[] colorLookup;   // 颜色索引 -> 颜色值

    /**
     * Reads fields in exactly the order saveState2 writes them, and any change to one must be made
     * in the other. Ints are four bytes, low byte first. At end of stream read() returns -1, which
     * becomes 0xFF in byte fields and 255 in masked ones; nothing here detects a short stream.
     */
    private static final void loadState2(InputStream is) throws IOException {
        int i, cnt;

        // 10240 = 0x2800 bytes: 2K of RAM at 0x000-0x7FF, then 8K of SaveRAM at 0x800-0x27FF,
        // since CPU 0x6000 minus 0x5800 is 0x800.
        for (i = 0; i < 10240; i++) {
            memory[i] = (byte) is.read();
        }
        for (i=0; i<prgBankOffsets.length; i++) {
            prgBankOffsets[i] =  (is.read() & 0xFF);
            prgBankOffsets[i] |= ((is.read() & 0xFF) << 8);
            prgBankOffsets[i] |= ((is.read() & 0xFF) << 16);
            prgBankOffsets[i] |= ((is.read() & 0xFF) << 24);
        }
        // Only 255 counts as true, matching the 255/0 that saveState2 writes.
        saveRamWritable = (is.read() == 255);
        joy1ShiftReg = (is.read());

        for (i = 0; i < paletteSlots.length; i++) {
            paletteSlots[i] = (is.read() & 0xFF);
        }
        controlBits = (is.read() & 0xFF);
        renderFlags = (is.read() & 0xFF);
        ppuStatus = (is.read() & 0xFF);
        bgPatternSlot = (is.read() & 0xFF);
        spritePatternSlot = (is.read() & 0xFF);
        vramAddress =  (is.read() & 0xFF);
        vramAddress |= ((is.read() & 0xFF) << 8);
        vramAddress |= ((is.read() & 0xFF) << 16);
        vramAddress |= ((is.read() & 0xFF) << 24);
        tempVramAddress =  (is.read() & 0xFF);
        tempVramAddress |= ((is.read() & 0xFF) << 8);
        tempVramAddress |= ((is.read() & 0xFF) << 16);
        tempVramAddress |= ((is.read() & 0xFF) << 24);
        fineXScroll = (is.read() & 0xFF);
        oamWriteCount = (is.read() & 0xFF);
        vramReadBuffer = (is.read() & 0xFF);
        ppuOpenBus = (is.read() & 0xFF);

        for (i = 0; i < nameTableBases.length; i++) {
            nameTableBases[i] = (is.read() & 0xFF);
            nameTableBases[i] |= ((is.read() & 0xFF) << 8);
            nameTableBases[i] |= ((is.read() & 0xFF) << 16);
            nameTableBases[i] |= ((is.read() & 0xFF) << 24);
        }
        for (i = 0; i < chrBankOffsets.length; i++) {
            chrBankOffsets[i] = (is.read() & 0xFF);
            chrBankOffsets[i] |= ((is.read() & 0xFF) << 8);
            chrBankOffsets[i] |= ((is.read() & 0xFF) << 16);
            chrBankOffsets[i] |= ((is.read() & 0xFF) << 24);
        }

        // The CHR byte count depends on chrSize, so a state must be loaded with the same chrSize
        // it was saved with.
        cnt = 0x2000;
        if (chrSize == 0) {
            cnt = 0x4000;
        }
        for (i = 0; i < cnt; i++) {
            char d;

            vram[i] = (byte)is.read();
            // Bytes from 0x2000 up are also decoded into patternChars. This waits for the byte
            // with bit 3 set, because its partner at i^8 was read 8 iterations earlier and is
            // already in place.
            if ((i & 8) != 0 && i >= 0x2000) {
                int v, v2, pos;

                v = vram[i^8] & 0xFF;
                v2 = vram[i] & 0xFF;
                // Each 16-byte group becomes 8 chars: i=0x2008 gives pos 0, i=0x200F gives 7, and
                // i=0x2018 gives 8.
                pos = (((i & ~0xF) >> 1) | (i & 7)) - 0x1000;

                // Interleaves the two planes. Bit k of v goes to bit 2k and bit k of v2 to bit
                // 2k+1, so each 2-bit pair is one pixel, with bit 7 of each byte in the top pair.
                d =  (char)(
                        ((v & 0x80)  << 7)  | ((v & 0x40)  << 6)  |
                        ((v & 0x20)  << 5)  | ((v & 0x10)  << 4)  |
                        ((v & 0x08)  << 3)  | ((v & 0x04)  << 2)  |
                        ((v & 0x02)  << 1)  |
                        ((v & 0x01)));
                d = (char)((d) | ((v2 & 1) << 1));
                d = (char)((d) | ((v2 & 2) << 2));
                d = (char)((d) | ((v2 & 4) << 3));
                d = (char)((d) | ((v2 & 8) << 4));
                d = (char)((d) | ((v2 & 16) << 5));
                d = (char)((d) | ((v2 & 32) << 6));
                d = (char)((d) | ((v2 & 64) << 7));
                d = (char)((d) | ((v2 & 128) << 8));
                patternChars[pos] = d;
            }
        }

        writeToggle = (is.read() == 255);
        vramIncrement = (is.read() & 0xFF);

        for (i = 0; i < oamData.length; i++) {
            oamData[i] = (byte)is.read();
        }
        // sprite0Y is not in the stream. It is rebuilt from OAM byte 0, as after a DMA.
        sprite0Y = (oamData[0] & 0xFF);
        oamAddr = (is.read() & 0xFF);

        // Must run after paletteSlots and renderFlags are restored. paletteValues is not stored and is
        // rebuilt here.
        buildPalette();
    }

    /**
     * patternChars and paletteValues are not written. loadState2 rebuilds them from vram
     * and paletteSlots.
     */
    private static final void saveState2(OutputStream os) throws IOException {
        int i, cnt;

        for (i = 0; i < 10240; i++) {
            os.write(memory[i] & 0xFF);
        }
        for (i = 0; i < prgBankOffsets.length; i++) {
            os.write((prgBankOffsets[i]>>0) & 0xFF);
            os.write((prgBankOffsets[i]>>8) & 0xFF);
            os.write((prgBankOffsets[i]>>16) & 0xFF);
            os.write((prgBankOffsets[i]>>24) & 0xFF);
        }
        os.write((saveRamWritable ? 255 : 0));
        os.write((joy1ShiftReg & 0xFF));
        for (i = 0; i < paletteSlots.length; i++) {
            os.write(paletteSlots[i] & 0xFF);
        }

        os.write((controlBits & 0xFF));
        os.write((renderFlags & 0xFF));
        os.write((ppuStatus & 0xFF));
        os.write((bgPatternSlot & 0xFF));
        os.write((spritePatternSlot & 0xFF));
        os.write((vramAddress>>0) & 0xFF);
        os.write((vramAddress>>8) & 0xFF);
        os.write((vramAddress>>16) & 0xFF);
        os.write((vramAddress>>24) & 0xFF);
        os.write((tempVramAddress>>0) & 0xFF);
        os.write((tempVramAddress>>8) & 0xFF);
        os.write((tempVramAddress>>16) & 0xFF);
        os.write((tempVramAddress>>24) & 0xFF);
        os.write((fineXScroll & 0xFF));
        os.write((oamWriteCount) & 0xFF);
        os.write((vramReadBuffer & 0xFF));
        os.write((ppuOpenBus & 0xFF));

        for (i = 0; i < nameTableBases.length; i++) {
            os.write((nameTableBases[i]>>0) & 0xFF);
            os.write((nameTableBases[i]>>8) & 0xFF);
            os.write((nameTableBases[i]>>16) & 0xFF);
            os.write((nameTableBases[i]>>24) & 0xFF);
        }
        for (i = 0; i < chrBankOffsets.length; i++) {
            os.write((chrBankOffsets[i]>>0) & 0xFF);
            os.write((chrBankOffsets[i]>>8) & 0xFF);
            os.write((chrBankOffsets[i]>>16) & 0xFF);
            os.write((chrBankOffsets[i]>>24) & 0xFF);
        }

        cnt = 0x2000;
        if (chrSize == 0) {
            cnt = 0x4000;
        }
        for (i = 0; i < cnt; i++) {
            os.write(vram[i] & 0xFF);
        }

        os.write((writeToggle ? 255 : 0));
        os.write((vramIncrement & 0xFF));
        for (i = 0; i < oamData.length; i++) {
            os.write(oamData[i] & 0xFF);
        }
        os.write((oamAddr & 0xFF));
    }

    /**
     * Dispatches on the 8K region: 0 is RAM, 1 the PPU registers, 2 the ports at 0x4000-0x5FFF, 3
     * SaveRAM, and 4-7 PRG.
     */
    private static final int readByte(int addr) {
        // Read Registers

        switch (addr >> 13) {
            // RAM
            case 0: {
                // The 2K of RAM repeats four times across 0x0000-0x1FFF.
                return memory[addr&0x7FF] & 0xFF;
            }
            // PPU registers
            case 1: {
                // The eight registers repeat every 8 bytes up to 0x3FFF.
                switch (addr & 7) {
                    // Read status
                    case 2: {
                        writeToggle = false;
                        int val;
                        val = ppuStatus;
                        // The returned value still has bit 7. It is cleared only for later reads.
                        // The low 5 bits come from ppuOpenBus.
                        ppuStatus &= 0x7F;
                        ppuOpenBus = (val & 0xE0) | (ppuOpenBus & 0x1F);
                        return ppuOpenBus;
                    }
                    // 读取 PPU 内存数据寄存器
                    case 7: {
                        // Buffered read: this returns the byte fetched by the previous read and
                        // fetches the next one, so the first read after setting an address returns
                        // stale data.
                        ppuOpenBus = vramReadBuffer;
                        addr = vramAddress & 0x3FFF;
                        vramAddress += vramIncrement;

                        if (addr < 0x3000) {
                            vramReadBuffer = vram[(nameTableBases[addr >> 10]) + (addr & 0x03FF)] & 0xFF;
                            return ppuOpenBus;
                        }

                        // 0x3000-0x3FFF is folded onto 0x2000-0x2FFF, which also covers 0x3F00 and
                        // up on reads.
                        vramReadBuffer = vram[(nameTableBases[((addr & 0xEFFF) >> 10)] + (addr & 0x03FF))] & 0xFF;
                        return ppuOpenBus;
                    }
                    default:
                        return ppuOpenBus;
                }
            }
            // Joystick
            case 2: {
                if (addr == 0x4016) {
                    int val = joy1ShiftReg; // shift
                    joy1ShiftReg >>= 1;
                    return val & 1;
                }
                if (addr < 0x4018) {
                    return 0;
                }
                // Above 0x4017 the high address byte is returned, so 0x5000 reads as 0x50.
                return (addr >> 8);
            }
            // Cart SaveRAM
            case 3: {
                return memory[addr - 0x5800] & 0xFF;
            }
            // Cart PRG-ROM nn8K bank area.
            default: {
                // prgBankOffsets is indexed 4-7 here, and each offset is added to the CPU address
                // itself, not to an offset within the bank.
                return memory[(prgBankOffsets[addr >> 13] + addr)] & 0xFF;
            }
        }
    }

    private static final void writeByte(int addr, int value) {
        // Write Registers

        switch (addr >> 13) {
            // RAM area
            case 0: {
                memory[addr&0x7FF] = (byte) value;
                break;
            }
            case 1: {
                // Every register write lands in ppuOpenBus, which reads of write-only registers
                // return.
                ppuOpenBus = value;
                switch (addr & 7) {
                    // PPU Control
                    case 0: {
                        controlBits = value;

                        // Bit 4 selects 4, bit 3 sets spritePatternSlot, and bit 2 picks a step of 32
                        // rather than 1 after each data access.
                        bgPatternSlot = ((value & 0x10) != 0) ? 4 : 0;
                        spritePatternSlot = ((value & 0x08) != 0) ? 4 : 0;
                        vramIncrement = ((value & 0x04) != 0) ? 32 : 1;
                        // Bits 0-1 go to bits 10-11 and leave the rest of tempVramAddress intact.
                        tempVramAddress &= 0xF3FF;
                        tempVramAddress |= ((value & 3) << 10);
                        break;
                    }
                    // PPU mask
                    case 1: {
                        int old = renderFlags;
                        renderFlags = value;
                        // The palette is rebuilt only when bits 5-7 change.
                        if ((old & 0xE0) != (value & 0xE0)) {
                            buildPalette();
                        }
                        break;
                    }
                    // OAM access
                    case 3: {
                        oamAddr = value;
                        // The counter starts at the low 3 bits, so writes that follow land in OAM
                        // bytes 0-7 first.
                        oamWriteCount = (value & 7);
                        break;
                    }
                    case 4: {
                        // While the counter is below 8, oamAddr is ignored. After that, bytes 0-7
                        // are protected.
                        if (oamWriteCount >= 8) {
                            if (oamAddr >= 8) {
                                oamData[oamAddr] = (byte) value;
                            }
                        } else {
                            oamData[oamWriteCount] = (byte) value;
                            if (oamWriteCount == 0) {
                                sprite0Y = value;
                            }
                        }
                        // oamAddr wraps at 256, so oamData needs at least 256 entries. This also
                        // holds for the DMA copy.
                        oamAddr = (oamAddr + 1) & 0xFF;
                        oamWriteCount = (oamWriteCount + 1) & 0xFF;
                        break;
                    }
                    // PPU scroll
                    case 5: {
                        writeToggle = !writeToggle;
                        if (writeToggle) {
                            // First write: value 0x2B puts 5 in bits 0-4 and 3 in fineXScroll.
                            tempVramAddress &= 0xFFE0;
                            tempVramAddress |= (value >> 3);
                            fineXScroll = (value & 7);
                        } else {
                            // Second write: bits 3-7 go to bits 5-9, and bits 0-2 go to bits
                            // 12-14.
                            tempVramAddress &= 0x8C1F;
                            tempVramAddress |= ((value & 0xF8) << 2);
                            tempVramAddress &= 0x8FFF;
                            tempVramAddress |= ((value & 7) << 12);
                        }
                        break;
                    }
                    // PPU VRAM addr
                    case 6: {
                        writeToggle = !writeToggle;
                        if (writeToggle) {
                            // The 0x00FF mask also clears bit 14, so the 6 bits written become the
                            // whole high part.
                            tempVramAddress &= 0x00FF;
                            tempVramAddress |= ((value & 0x3F) << 8);
                        } else {
                            tempVramAddress &= 0xFF00;
                            tempVramAddress |= value;
                            // Only the second write changes vramAddress. The first changes only
                            // tempVramAddress.
                            vramAddress = tempVramAddress;
                        }
                        break;
                    }
                    // PPU Data, VRAM write
                    case 7: {
                        addr = vramAddress & 0x3FFF;
                        vramAddress += vramIncrement;

                        // 直接写调色板
                        if (addr >= 0x3F00) {
                            int v = value & 63;
                            int loc = addr & 0x001F;

                            // A write to entry 0 or 0x10 sets entries 0, 4, 8, 0x0C and 0x10
                            // together. Other entries whose low 2 bits are 0 are ignored.
                            if ((loc & 0x000F) == 0x0000) {
                                for (int i = 0; i < 0x0014; i += 0x0004) {
                                    paletteSlots[i] = v; // 调色板1 索引值
                                    paletteValues[i] = colorLookup[v]; // 调色板1 颜色值
                                }
                            } else if ((loc & 3) != 0) {
                                paletteSlots[loc] = v;
                                paletteValues[loc] = colorLookup[v] | ((loc & 3) << 24); // Store entry index in bits 24-25
                            }
                            // Palette writes never reach vram.
                            return;
                        }
                        if (addr >= 0x3000) {
                            addr = addr & 0xEFFF;
                        }

                        addr = nameTableBases[(addr >> 10)] + (addr & 0x03FF);

                        // This is an index into vram after mapping. Below 0x2000 the byte is
                        // stored plainly, with no decode.
                        if (addr < 0x2000) {
                            vram[addr] = (byte) value;
                            return;
                        }

                        // CHR RAM used: manually decode bitplanes
                        if (chrSize == 0) {
                            // When chrSize is not 0, writes that map to 0x2000 or higher are
                            // dropped.
                            int v, v2;

                            vram[addr] = (byte) value;

                            // Decoding waits for the byte with bit 3 set and pairs it with the
                            // byte at addr^8. This is the same layout as loadState2.
                            if ((addr & 8) != 0) {
                                v = vram[addr^8] & 0xFF;
                                v2 = value;
                                addr = (((addr & ~0xF) >> 1) | (addr & 7))-0x1000;
                                patternChars[addr] =  (char)(
                                        ((v & 0x80)  << 7)  | ((v & 0x40)  << 6)  |
                                                ((v & 0x20)  << 5)  | ((v & 0x10)  << 4)  |
                                                ((v & 0x08)  << 3)  | ((v & 0x04)  << 2)  |
                                                ((v & 0x02)  << 1)  |
                                                ((v & 0x01))  |
                                                ((v2 & 1) << 1) |
                                                ((v2 & 2) << 2) |
                                                ((v2 & 4) << 3) |
                                                ((v2 & 8) << 4) |
                                                ((v2 & 16) << 5) |
                                                ((v2 & 32) << 6) |
                                                ((v2 & 64) << 7) |
                                                ((v2 & 128) << 8));
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // JoyStick Port
            case 2: {
                if (addr < 0x4018) {
                    switch (addr & 0xFF) {
                        // 触发 DMA 启动 Trigger DMA start
                        case 0x0014: {
                            // The value is the source page: 0x02 copies from 0x0200.
                            int base = value << 8;

                            switch (value >> 5) {
                                case 0: {
                                    // Pages 0x00-0x1F follow the RAM mirror.
                                    base &= 0x07FF;
                                    break;
                                }
                                case 1: {
                                    // Pages from 0x20 to 0x5F are not copied, and OAM is left as
                                    // it was.
                                    return;
                                }
                                case 2: {
                                    return;
                                }
                                case 3: {
                                    base -= 0x5800;
                                    break;
                                }
                                case 4: {
                                    base += prgBankOffsets[base >> 13];
                                    break;
                                }
                                case 5: {
                                    base += prgBankOffsets[base >> 13];
                                    break;
                                }
                                case 6: {
                                    base += prgBankOffsets[base >> 13];
                                    break;
                                }
                                case 7: {
                                    base += prgBankOffsets[base >> 13];
                                    break;
                                }
                            }

                            // This always copies 256 bytes from memory. Bank offsets must keep
                            // base+256 inside the array.
                            System.arraycopy(memory, base, oamData, 0, 256);
                            sprite0Y = oamData[0] & 0xFF;
                            break;
                        }
                        // 手柄读写
                        case 0x16: {
                            if ((value & 1) == 0) {
                                // The buttons are latched only when bit 0 is 0. Reads at 0x4016
                                // then shift them out, low bit first, with zeros after 8.
                                joy1ShiftReg = joypadButtons;

                                // Simulate opposite Direction keys being ignored
                                if ((joy1ShiftReg & 0x30) == 0x30) {
                                    // 0x30 and 0xC0 are the two pairs of direction bits. When both
                                    // bits of a pair are held, both are cleared.
                                    joy1ShiftReg &= 0xCF;
                                }
                                if ((joy1ShiftReg & 0xC0) == 0xC0) {
                                    joy1ShiftReg &= 0x3F;
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } else {
                    // Addresses 0x4018-0x5FFF go to the mapper.
                    writeMapper6Register(addr, value);
                }
                break;
            }
            // SaveRAM
            case 3: {
                // When saveRamWritable is false, SaveRAM writes are dropped but reads still work.
                if (saveRamWritable) {
                    memory[addr - 0x5800] = (byte) value;
                }
                break;
            }
            // Mapper Registers
            default: {
                writeRegister(addr, value);
                break;
            }
        }
    }

    @Override
    public final void run() {
        // isRunning is set before the loop starts.
        isRunning = true;

        emulate();

        // This is reached only when emulate returns. If it throws, isRunning stays true.
        isRunning = false;
    }
    /**
     * This accumulates milliseconds from System.currentTimeMillis: the time spent between
     * timestamps outside the render calls. It is reset to zero at start and when
     * idle detection finishes.
     */
    protected static long emulationMillis;
    /**
     * This is the prefix of the save resource name read by the load path.
     */
    private static String romName;
    /**
     * This accumulates milliseconds spent inside renderFrame and the per-scanline render calls,
     * including the repaint on line 239.
     */
    protected static long renderMillis;
    /**
     * This is CPU-side memory for emulate. It must cover every CPU address plus its banks offset,
     * the stack page at 256 + sp, and the 10240 bytes cleared on reset.
     */
    private static byte[] memory;
    /**
     * When non-null, its first 512 bytes are copied to indices 6144..6655 of memory on every
     * reset, so it must hold at least 512 bytes.
     */
    private static byte[] trainer;
    /**
     * This is read once when emulate starts, to decide whether scanlineIrq is consulted. Later
     * changes have no effect on a running loop.
     */
    private static boolean hasScanlineIrq = false;
    /**
     * Bits 0 and 1 follow the parity of the frame counter while turboAToggle and turboBToggle are set.
     * It is cleared to 0 at start and on reset.
     */
    private static int joypadButtons = 0;
    /**
     * This is set to true when emulate starts and to false only when it returns on an exit
     * request.
     */
    protected static boolean running;
    /**
     * Only bit 7 is read here: when it is set, the vector at 0xFFFA is taken at the start of
     * scanline 242.
     */
    private static int controlBits;
    /**
     * Rendering work happens only while bit 3 or bit 4 (mask 0x18) is set. With both clear, no
     * render call is made, vramAddress is not updated and bit 6 of ppuStatus is not set.
     */
    protected static int renderFlags;
    /**
     * emulate sets bit 7 on scanline 241 and bit 6 on the line after the sprite-zero line in
     * whole-frame mode, and clears both on line 261. Other bits are left alone.
     */
    private static int ppuStatus;
    /**
     * In line-by-line mode this is updated per scanline. Bits 12-14 count 0-7, bits 5-9 step per
     * row and wrap at 29 (flipping bit 11) or 31, and bits 0-4 and 10 are copied from
     * tempVramAddress.
     */
    private static int vramAddress;
    /**
     * In line-by-line mode with rendering enabled, this is copied in full into vramAddress at the
     * start of every frame, and its bits 0-4 and 10 again before each drawn scanline.
     */
    private static int tempVramAddress;
    /**
     * In whole-frame mode the sprite-zero line is sprite0Y + 1; a result of 240 or more disables
     * it for the frame.
     */
    private static int sprite0Y;
    /**
     * This is indexed by scanline 0..239, so it must have at least 240 entries. A set entry makes
     * that line call checkSprite0Hit instead of renderScanline.
     */
    private static boolean[] hideScanline;
    /**
     * When set, the CPU runs in chunks up to the sprite-zero line, 240 and 260, and the whole
     * frame is rendered once on line 240. When clear, each visible line is run and rendered
     * separately.
     */
    protected static boolean wholeFrame;
    /**
     * Every frameInterval-th frame is drawn. It must not be zero, or the modulo in emulate throws
     * ArithmeticException.
     */
    protected static int frameInterval;
    /**
     * This is indexed by CPU address >> 13, giving slot 0..7. Adding the entry to an address in
     * that 8 KB slot gives its index in memory; slot 7 holds the interrupt vectors.
     */
    private static int[] prgBankOffsets;
    /**
     * This is checked once per frame, after the last scanline. While it is set, the emulation
     * thread sleeps in 100 ms steps, and it is also restored from a loaded save.
     */
    protected static boolean pauseRequested;
    /**
     * exitRequested, saveRequested, loadRequested and resetRequested are only acted on in a frame
     * where stopRequested is set. Each is cleared when it is handled.
     */
    protected static boolean exitRequested;
    /**
     * This gates the other requests and is cleared at the end of the frame in which it is seen.
     */
    protected static boolean stopRequested;
    /**
     * This is appended after romName and "save" to name the save resource.
     */
    protected static int stateSlot;

    /**
     * Main emulation loop: runs the CPU scanline by scanline, renders frames and
     * handles pause, save, load, reset and exit requests between frames.
     */
    private static final void emulate() {
        // memory is the array held in the field memory when emulate starts. Writes into that
        // array are seen here, but assigning a new array to the field later is not.
        byte[] memory = EmulationThread.memory;
        int savedCycles = 0;
        int savedAcc = 0;
        // The zero and negative flags are never stored. The zero flag is result == 0 and the
        // negative flag is bit 7 of result, so an initial result of 0 starts with the zero flag
        // set.
        int savedResult = 0;
        int savedX = 0;
        int savedY = 0;
        int savedSp = 255;
        int savedCarry = 0;
        // Interrupt-disable starts set, so the scanline interrupt is refused until the program
        // clears it.
        int savedIrqDisable = 1;
        int savedDecimal = 0;
        int savedBreak = 0;
        int unusedFlag = 0;
        int savedOverflow = 0;
        int spareFlag = 0;
        // No array index is -1, so nothing is skipped as idle during warm-up.
        int idleAddress = -1;
        // This holds 100 candidate jump targets, each with a hit count. A slot whose hit count is
        // 0 is treated as free.
        byte candidateCount = 100;
        int[] idleCandidates = new int[candidateCount];
        int[] idleHits = new int[candidateCount];
        // banks is the array held in prgBankOffsets when emulate starts. Writes to its entries are
        // seen at the next lookup, but assigning a new array to prgBankOffsets is not.
        int[] banks = prgBankOffsets;
        // reset vector
        int savedPc = memory[banks[7] + 65532] & 0xff | (memory[banks[7] + 65533] & 0xff) << 8;
        // savedPc >> 13 picks the 8 KB slot. Example: a reset vector of 0xC000 gives slot 6, so
        // execution starts at index 0xC000 + banks[6].
        int savedBank = banks[savedPc >> 13];
        // ptr, later pos, is the running index into memory. pc only records the last jump or
        // vector target, and ptr - bank recovers the CPU address whenever a return address is
        // pushed.
        int savedPtr = savedPc + savedBank;
        for (int index = 0; index < idleHits.length; index++) {
            idleHits[index] = 0;
        }
        // frame starts 50 frames before zero. Idle-loop detection runs over these warm-up frames
        // and is decided when frame first reaches 0.
        int frame = -50;
        // Idle-loop detection is active only during warm-up; after frame 0 it is switched off for
        // good.
        boolean idleDetect = true;
        int spriteZeroLine = 0;
        // This is a millisecond timestamp that the first frame's timing is measured from.
        long frameStart = System.currentTimeMillis();
        EmulationThread.renderMillis = 0L;
        EmulationThread.emulationMillis = 0L;
        // The scanline interrupt source is consulted only if hasScanlineIrq was set when the loop
        // started.
        boolean useScanlineIrq = hasScanlineIrq;
        clearFrame();
        joypadButtons = 0;
        turboBToggle = false;
        turboAToggle = false;
        running = true;
        // Each pass is one frame of 262 scanlines. The loop ends only on an exit request, and
        // requests are handled after the last scanline, never mid-frame.
        while (true) {
            boolean drawFrame;
            // Java's % keeps the sign, so negative warm-up frames work too. Example: with
            // frameInterval 2, frames -50, -48, ..., 0, 2 are drawn.
            if (frame % frameInterval == 0) {
                drawFrame = true;
            } else {
                drawFrame = false;
            }
            int hitLine;
            if (wholeFrame) {
                // Example: sprite0Y 30 makes hitLine 31, so bit 6 of ppuStatus is set at the
                // start of line 32.
                spriteZeroLine = sprite0Y + 1;
                if (spriteZeroLine >= 240) {
                    spriteZeroLine = -1;
                    hitLine = spriteZeroLine;
                } else {
                    hitLine = spriteZeroLine;
                }
            } else {
                // Each line-by-line frame starts vramAddress from tempVramAddress in full, and the
                // per-line updates build on that.
                if ((renderFlags & 0x18) != 0) {
                    vramAddress = tempVramAddress;
                }
                hitLine = spriteZeroLine;
            }
            int line = 0;
            // These are fresh working copies of the registers for this frame. The saved values are
            // rewritten only after the last scanline, so each register passes through saved,
            // per-line and op copies, and a new register must be added to all three, to save and
            // load, and to reset.
            int irqDisable = savedIrqDisable;
            int bank = savedBank;
            int cycles = savedCycles;
            int breakFlag = savedBreak;
            int acc = savedAcc;
            int carry = savedCarry;
            int pc = savedPc;
            int ptr = savedPtr;
            int result = savedResult;
            int sp = savedSp;
            int x = savedX;
            int overflow = savedOverflow;
            long lineStart = frameStart;
            int decimal = savedDecimal;
            int y = savedY;
            // Lines 0-261 make 262 per frame: 241 sets the status bit, 242 may take the NMI and
            // 261 clears the status bits.
            while (line <= 261) {
                int pos;
                int linePc;
                int lineBank;
                int lineCycles;
                int lineSp;
                // Every path through this block must assign pos and the four line values. The NMI
                // path leaves through break nmi with the vector's position, and the other paths
                // copy the current state unchanged.
                nmi: {
                    if (line == 261) {
                        // This clears bits 6 and 7 of ppuStatus before the next frame; line 261
                        // takes no interrupt.
                        ppuStatus &= 0x3f;
                        pos = ptr;
                        linePc = pc;
                        lineBank = bank;
                        lineCycles = cycles;
                        lineSp = sp;
                    } else if (line == 241) {
                        // The NMI is taken one line later, at 242, so code running during line 241
                        // already sees bit 7 set.
                        ppuStatus |= 0x80;
                        pos = ptr;
                        linePc = pc;
                        lineBank = bank;
                        lineCycles = cycles;
                        lineSp = sp;
                    } else {
                        if (line == 242) {
                            // non-maskable interrupt at the start of vertical blank
                            if ((controlBits & 0x80) != 0) {
                                // The return address is the CPU address of the next instruction,
                                // recovered from the array index by subtracting the current bank
                                // offset.
                                int returnAddr = ptr - bank;
                                int stackTop = sp - 1;
                                // ptr is borrowed as the stack index for the high byte. The resume
                                // position for this line comes from pos below, so the old ptr
                                // value is not needed.
                                ptr = sp + 256;
                                int high = (byte) (returnAddr >> 8);
                                memory[ptr] = (byte) high;
                                int stackMid = stackTop - 1;
                                stackTop += 256;
                                returnAddr = (byte) returnAddr;
                                memory[stackTop] = (byte) returnAddr;
                                int stackLow = stackMid - 1;
                                // The status byte packs carry into bit 0, zero into bit 1,
                                // interrupt-disable into bit 2, overflow into bit 6 and bit 7 of
                                // result into bit 7; decimal and break are not stored. Example:
                                // result 0, carry 1 and irqDisable 1 give 0x07.
                                memory[stackMid + 256] = (byte) ((result == 0 ? 2 : 0) | carry | result >> 7 << 7 | overflow << 6
                                        | irqDisable << 2);
                                // The NMI vector is read from 0xFFFA-0xFFFB, always through slot
                                // 7.
                                int vectorLow = memory[banks[7] + 65530] & 0xff;
                                linePc = (memory[banks[7] + 65531] & 0xff) << 8 | vectorLow;
                                lineBank = banks[linePc >> 13];
                                pos = linePc + lineBank;
                                // The 7 cycles come out of this line's budget before the handler
                                // runs.
                                lineCycles = cycles - 7;
                                lineSp = stackLow;
                                break nmi;
                            }
                        } else if (wholeFrame && line == hitLine + 1 && (renderFlags & 0x18) != 0) {
                            ppuStatus |= 0x40;
                        }
                        pos = ptr;
                        linePc = pc;
                        lineBank = bank;
                        lineCycles = cycles;
                        lineSp = sp;
                    }
                }
                int execLine;
                int execBreak;
                int execSp;
                int execY;
                int execDecimal;
                int execCycles;
                int execAcc;
                int execCarry;
                int execOverflow;
                int execIrqDisable;
                int execX;
                int execResult;
                // When the line starts at the detected idle-loop position, nothing runs for this
                // line. Only an interrupt can move pos away.
                if (pos != idleAddress) {
                    int runLine;
                    if (wholeFrame) {
                        // skip idle scanlines in one step
                        if (line <= 239) {
                            // Past the sprite-zero line, or with hitLine at -1, the rest of the
                            // visible area runs in one chunk that ends as line 240.
                            if (line > hitLine) {
                                // Example: at line 0 with hitLine 31, 31 * 116 = 3596 cycles are
                                // added and the chunk ends as line 31, so the next pass is line
                                // 32.
                                lineCycles += (240 - line) * 116;
                                runLine = 240;
                            } else if (line < hitLine) {
                                lineCycles += (hitLine - line) * 116;
                                runLine = hitLine;
                            } else {
                                runLine = line;
                            }
                        } else if (line >= 242 && line <= 259) {
                            lineCycles += (260 - line) * 116;
                            runLine = 260;
                        } else {
                            // Lines 240, 241, 260 and 261 are never merged, so the render point,
                            // the status bit and the NMI stay on their own lines.
                            runLine = line;
                        }
                    } else {
                        runLine = line;
                    }
                    // Each scanline gets 116 cycles, 30392 per 262-line frame. Leftover cycles
                    // from the previous line, often negative after an overshoot, are carried into
                    // this budget.
                    lineCycles += 116;
                    int opBank = lineBank;
                    int opY = y;
                    int opX = x;
                    int opDecimal = decimal;
                    int opPc = linePc;
                    int opOverflow = overflow;
                    int opIrqDisable = irqDisable;
                    int opResult = result;
                    int opSp = lineSp;
                    int opAcc = acc;
                    int opCycles = lineCycles;
                    // Whole instructions run until the budget is used up. The last one may
                    // overshoot, and the negative remainder comes out of the next line's budget.
                    // Recognised wait loops set the budget to 0 to end the line early.
                    execute: while (opCycles > 0) {
                        // next starts at the first operand byte. Every case must leave pos at the
                        // next opcode to execute.
                        int next = pos + 1;
                        // branchTarget is assigned only on the taken paths that leave the switch
                        // with break. Java's definite-assignment check keeps those two things tied
                        // together.
                        int branchTarget;
                        // Opcodes are read as signed bytes, so case -128 is opcode 0x80 and case
                        // -1 is 0xFF.
                        switch (memory[pos]) {
                            // The operand byte is skipped without being read, so no readByte or
                            // writeByte side effect occurs.
                            case -128:
                                {
                                    pos = next + 1;
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -127:
                                {
                                    pos = next + 1;
                                    // Zero-page indexing wraps within page 0. The operand is a
                                    // signed byte, but masking after the add gives the same
                                    // result. Example: operand 0xF0 (-16) plus x 0x20 is 16, and
                                    // 16 & 0xff = 0x10, just as (0xF0 + 0x20) & 0xff would be.
                                    int pointer = memory[next] + opX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    // Absolute and indirect targets go through writeByte, while
                                    // zero-page targets index memory directly.
                                    writeByte((memory[pointer] & 0xff) << 8 | low, opAcc);
                                    int remaining = opCycles - 6;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -126:
                                {
                                    pos = next + 1;
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -125:
                                pos = next;
                                continue;
                            case -124:
                                {
                                    pos = next + 1;
                                    // Zero-page stores write memory[0..255] directly, without
                                    // calling writeByte.
                                    memory[memory[next] & 0xff] = (byte) opY;
                                    int remaining = opCycles - 3;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -123:
                                {
                                    pos = next + 1;
                                    memory[memory[next] & 0xff] = (byte) opAcc;
                                    int remaining = opCycles - 3;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -122:
                                {
                                    pos = next + 1;
                                    memory[memory[next] & 0xff] = (byte) opX;
                                    int remaining = opCycles - 3;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -121:
                                pos = next;
                                continue;
                            case -120:
                                {
                                    // Masking keeps the register in 0..255, so 0 - 1 wraps to
                                    // 0xFF. result mirrors the register for the zero and negative
                                    // tests.
                                    int newY = opY - 1 & 0xff;
                                    int newResult = newY;
                                    int remaining = opCycles - 2;
                                    opY = newY;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -119:
                                {
                                    pos = next + 1;
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -118:
                                {
                                    int newAcc = opX;
                                    int newResult = opX;
                                    int remaining = opCycles - 2;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -117:
                                pos = next;
                                continue;
                            case -116:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    writeByte((memory[operandPos] & 0xff) << 8 | low, opY);
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -115:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    writeByte((memory[operandPos] & 0xff) << 8 | low, opAcc);
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -114:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    writeByte((memory[operandPos] & 0xff) << 8 | low, opX);
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -113:
                                pos = next;
                                continue;
                            case -112:
                                {
                                    int remaining;
                                    // A taken branch costs 3 cycles (the extra 1 plus the shared
                                    // 2); not taken costs 2.
                                    if (carry == 0) {
                                        int operandPos = next + 1;
                                        byte offset = memory[next];
                                        // The offset is a signed byte relative to the byte after
                                        // the operand. Offset -2 branches back to this opcode, and
                                        // 0x10 skips 16 bytes.
                                        pos = offset + operandPos;
                                        remaining = opCycles - 1;
                                    } else {
                                        pos = next + 1;
                                        remaining = opCycles;
                                    }
                                    remaining -= 2;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -111:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    writeByte(((memory[pointer] & 0xff) << 8 | low) + opY, opAcc);
                                    int remaining = opCycles - 6;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -110:
                                pos = next;
                                continue;
                            case -109:
                                pos = next;
                                continue;
                            case -108:
                                {
                                    pos = next + 1;
                                    memory[memory[next] + opX & 0xff] = (byte) opY;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -107:
                                {
                                    pos = next + 1;
                                    memory[memory[next] + opX & 0xff] = (byte) opAcc;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -106:
                                {
                                    pos = next + 1;
                                    memory[memory[next] + opY & 0xff] = (byte) opX;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -105:
                                pos = next;
                                continue;
                            case -104:
                                {
                                    int newAcc = opY;
                                    int newResult = opY;
                                    int remaining = opCycles - 2;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -103:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    writeByte(((memory[operandPos] & 0xff) << 8 | low) + opY, opAcc);
                                    int remaining = opCycles - 5;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -102:
                                {
                                    // Unlike the other transfers, this one leaves result alone, so
                                    // the zero and negative tests keep their previous value.
                                    int newSp = opX;
                                    int remaining = opCycles - 2;
                                    opSp = newSp;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -101:
                                pos = next;
                                continue;
                            case -100:
                                pos = next;
                                continue;
                            case -99:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    writeByte(((memory[operandPos] & 0xff) << 8 | low) + opX, opAcc);
                                    int remaining = opCycles - 5;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -98:
                                pos = next;
                                continue;
                            case -97:
                                pos = next;
                                continue;
                            case -96:
                                {
                                    pos = next + 1;
                                    next = memory[next];
                                    int newY = next & 0xff;
                                    int newResult = newY;
                                    int remaining = opCycles - 2;
                                    opY = newY;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -95:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] + opX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int newAcc = readByte((memory[pointer] & 0xff) << 8 | low);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -94:
                                {
                                    pos = next + 1;
                                    int newX = memory[next] & 0xff;
                                    int newResult = newX;
                                    int remaining = opCycles - 2;
                                    opX = newX;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -93:
                                pos = next;
                                continue;
                            case -92:
                                {
                                    pos = next + 1;
                                    int newY = memory[memory[next] & 0xff] & 0xff;
                                    int newResult = newY;
                                    int remaining = opCycles - 3;
                                    opY = newY;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -91:
                                {
                                    pos = next + 1;
                                    int newAcc = memory[memory[next] & 0xff] & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 3;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -90:
                                {
                                    pos = next + 1;
                                    int newX = memory[memory[next] & 0xff] & 0xff;
                                    int newResult = newX;
                                    int remaining = opCycles - 3;
                                    opX = newX;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -89:
                                pos = next;
                                continue;
                            case -88:
                                {
                                    int newY = opAcc;
                                    int newResult = opAcc;
                                    int remaining = opCycles - 2;
                                    opY = newY;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -87:
                                {
                                    pos = next + 1;
                                    int newAcc = memory[next] & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 2;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -86:
                                {
                                    int newX = opAcc;
                                    int newResult = opAcc;
                                    int remaining = opCycles - 2;
                                    opX = newX;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -85:
                                pos = next;
                                continue;
                            case -84:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newY = readByte((memory[operandPos] & 0xff) << 8 | low);
                                    int newResult = newY;
                                    int remaining = opCycles - 4;
                                    opY = newY;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -83:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newAcc = readByte((memory[operandPos] & 0xff) << 8 | low);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -82:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newX = readByte((memory[operandPos] & 0xff) << 8 | low);
                                    int newResult = newX;
                                    int remaining = opCycles - 4;
                                    opX = newX;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -81:
                                pos = next;
                                continue;
                            case -80:
                                {
                                    if (carry != 0) {
                                        int operandPos = next + 1;
                                        byte offset = memory[next];
                                        pos = offset + operandPos;
                                        int remaining = opCycles - 3;
                                        opCycles = remaining;
                                        continue;
                                    }
                                    pos = next + 1;
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -79:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int newAcc = readByte(((memory[pointer] & 0xff) << 8 | low) + opY);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 5;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -78:
                                pos = next;
                                continue;
                            case -77:
                                pos = next;
                                continue;
                            case -76:
                                {
                                    pos = next + 1;
                                    int newY = memory[memory[next] + opX & 0xff] & 0xff;
                                    int newResult = newY;
                                    int remaining = opCycles - 4;
                                    opY = newY;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -75:
                                {
                                    pos = next + 1;
                                    int newAcc = memory[memory[next] + opX & 0xff] & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -74:
                                {
                                    pos = next + 1;
                                    int newX = memory[memory[next] + opY & 0xff] & 0xff;
                                    int newResult = newX;
                                    int remaining = opCycles - 4;
                                    opX = newX;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -73:
                                pos = next;
                                continue;
                            case -72:
                                {
                                    int newOverflow = 0;
                                    int remaining = opCycles - 2;
                                    opOverflow = newOverflow;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -71:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newAcc = readByte(((memory[operandPos] & 0xff) << 8 | low) + opY);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -70:
                                {
                                    int newX = opSp;
                                    int newResult = opSp;
                                    int remaining = opCycles - 2;
                                    opX = newX;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -69:
                                pos = next;
                                continue;
                            case -68:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newY = readByte(((memory[operandPos] & 0xff) << 8 | low) + opX);
                                    int newResult = newY;
                                    int remaining = opCycles - 4;
                                    opY = newY;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -67:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newAcc = readByte(((memory[operandPos] & 0xff) << 8 | low) + opX);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -66:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newX = readByte(((memory[operandPos] & 0xff) << 8 | low) + opY);
                                    int newResult = newX;
                                    int remaining = opCycles - 4;
                                    opX = newX;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -65:
                                pos = next;
                                continue;
                            case -64:
                                {
                                    pos = next + 1;
                                    // In a compare, carry is set when the register is at least the
                                    // operand, and result holds the 8-bit difference. Example:
                                    // 0x10 against 0x20 gives diff -16, carry 0 and result 0xF0,
                                    // which tests as negative.
                                    int diff = opY - (memory[next] & 0xff);
                                    int newCarry;
                                    if (diff < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newResult = diff & 0xff;
                                    int remaining = opCycles - 2;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    continue;
                                }
                            case -63:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] + opX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int diff = opAcc - readByte((memory[pointer] & 0xff) << 8 | low);
                                    int newCarry;
                                    if (diff < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newResult = diff & 0xff;
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    continue;
                                }
                            case -62:
                                {
                                    pos = next + 1;
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -61:
                                pos = next;
                                continue;
                            case -60:
                                {
                                    pos = next + 1;
                                    int diff = opY - (memory[memory[next] & 0xff] & 0xff);
                                    int newCarry;
                                    if (diff < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newResult = diff & 0xff;
                                    int remaining = opCycles - 3;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    continue;
                                }
                            case -59:
                                {
                                    pos = next + 1;
                                    int diff = opAcc - (memory[memory[next] & 0xff] & 0xff);
                                    int newCarry;
                                    if (diff < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newResult = diff & 0xff;
                                    int remaining = opCycles - 3;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    continue;
                                }
                            case -58:
                                {
                                    pos = next + 1;
                                    int address = memory[next] & 0xff;
                                    // The pre-decrement wraps inside the byte array (0 becomes -1,
                                    // stored as 0xFF). The mask then gives result in 0..255.
                                    int newResult = --memory[address] & 0xff;
                                    int remaining = opCycles - 5;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -57:
                                pos = next;
                                continue;
                            case -56:
                                {
                                    int newY = opY + 1 & 0xff;
                                    int newResult = newY;
                                    int remaining = opCycles - 2;
                                    opY = newY;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -55:
                                {
                                    pos = next + 1;
                                    int diff = opAcc - (memory[next] & 0xff);
                                    int newCarry;
                                    if (diff < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newResult = diff & 0xff;
                                    int remaining = opCycles - 2;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    continue;
                                }
                            case -54:
                                {
                                    int newX = opX - 1 & 0xff;
                                    int newResult = newX;
                                    int remaining = opCycles - 2;
                                    opX = newX;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -53:
                                pos = next;
                                continue;
                            case -52:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int diff = opY - readByte((memory[operandPos] & 0xff) << 8 | low);
                                    int newCarry;
                                    if (diff < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newResult = diff & 0xff;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    carry = newCarry;
                                    continue;
                                }
                            case -51:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int diff = opAcc - readByte((memory[operandPos] & 0xff) << 8 | low);
                                    int newCarry;
                                    if (diff < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newResult = diff & 0xff;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    carry = newCarry;
                                    continue;
                                }
                            case -50:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int address = (memory[operandPos] & 0xff) << 8 | low;
                                    // The read and the write are separate readByte and writeByte
                                    // calls, so both side effects happen, in that order.
                                    int newResult = readByte(address) - 1 & 0xff;
                                    writeByte(address, newResult);
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -49:
                                pos = next;
                                continue;
                            case -48:
                                {
                                    // This branch is taken when the zero flag is clear, that is
                                    // when result != 0.
                                    if (opResult != 0) {
                                        int operandPos = next + 1;
                                        byte offset = memory[next];
                                        next = operandPos + offset;
                                        // lineCycles is reused here as scratch for the budget
                                        // after this 3-cycle taken branch. After the instruction
                                        // loop, only opCycles carries the remainder forward.
                                        lineCycles = opCycles - 3;
                                        // short backward branches: recognise busy-wait loops and skip them
                                        idleWait: {
                                            if (offset < 0 && offset >= -5) {
                                                int nextOp = memory[next];
                                                // Offset -2 branches back to this same opcode.
                                                // Nothing in between can change result, so the rest
                                                // of the line is given up.
                                                if (offset == -2) {
                                                    int remaining = 0;
                                                    opCycles = remaining;
                                                    pos = next;
                                                    continue;
                                                }
                                                // Offset -4 lands on opcode -91, a 2-byte zero-page
                                                // load into acc, placed just before this branch. The
                                                // loop polls one zero-page byte. The rest of the
                                                // line is given up, and the byte is read again on
                                                // the next line.
                                                if (offset == -4 && nextOp == -91) {
                                                    int remaining = 0;
                                                    opCycles = remaining;
                                                    pos = next;
                                                    continue;
                                                }
                                                // Offset -5 lands on opcode -83, a 3-byte absolute
                                                // load into acc through readByte. This poll loop is
                                                // cut off the same way and resumes on the next line.
                                                if (offset == -5 && nextOp == -83) {
                                                    int remaining = 0;
                                                    opCycles = remaining;
                                                    pos = next;
                                                    continue;
                                                }
                                                int newX;
                                                // Offset -3 onto opcode -54 is a one-byte x
                                                // decrement followed by this branch. Each pass costs
                                                // 2 + 3 = 5 cycles, and as many passes as the budget
                                                // allows are done in one step.
                                                if (offset == -3 && nextOp == -54) {
                                                    // nextOp is reused to hold the number of passes the
                                                    // budget can pay for.
                                                    nextOp = lineCycles / 5;
                                                    int loops;
                                                    if (opX < nextOp) {
                                                        nextOp = opX;
                                                        loops = nextOp;
                                                    } else {
                                                        loops = nextOp;
                                                    }
                                                    // Example: with x 10 and 100 cycles left, min(10,
                                                    // 100 / 5) = 10 passes run. x becomes 0 and 100 - 50
                                                    // = 50 cycles remain, plus the 1 given back below.
                                                    newX = opX - loops;
                                                    loops *= 5;
                                                    lineCycles -= loops;
                                                    if (newX == 0) {
                                                        int newResult = newX;
                                                        // The final branch falls through at 2 cycles instead
                                                        // of the 3 already charged, so 1 cycle is given
                                                        // back.
                                                        lineCycles++;
                                                        // next - offset is the byte after this branch. The
                                                        // loop starts 3 bytes back, so the target plus 3
                                                        // equals pos + 2.
                                                        pos = next - offset;
                                                        opX = newX;
                                                        opResult = newResult;
                                                        opCycles = lineCycles;
                                                        continue;
                                                    }
                                                } else {
                                                    // This is the 7-cycle pattern: offset -4 lands on
                                                    // opcode -22 (one byte, 2 cycles), followed by -54
                                                    // (x decrement), so a pass costs 2 + 2 + 3. Anything
                                                    // else goes on to the y-decrement check.
                                                    if (offset != -4 || nextOp != -22 || memory[next + 1] != -54) {
                                                        if (offset == -3 && nextOp == -120) {
                                                            // This is the same batching for a y decrement
                                                            // (opcode -120) with a 3-byte back branch, at 5
                                                            // cycles per pass.
                                                            int loops = lineCycles / 5;
                                                            if (opY < loops) {
                                                                loops = opY;
                                                            }
                                                            int newY = opY - loops;
                                                            loops *= 5;
                                                            lineCycles -= loops;
                                                            if (newY == 0) {
                                                                int newResult = newY;
                                                                lineCycles++;
                                                                pos = next - offset;
                                                                opY = newY;
                                                                opResult = newResult;
                                                                opCycles = lineCycles;
                                                                continue;
                                                            }
                                                            // The budget ran out while y is still non-zero.
                                                            // Execution resumes at the decrement with the
                                                            // reduced y on the next line.
                                                            pos = next;
                                                            opY = newY;
                                                            opCycles = lineCycles;
                                                            continue;
                                                        }
                                                        // This is not a recognised loop, so it is treated as
                                                        // an ordinary taken branch below.
                                                        break idleWait;
                                                    }
                                                    // Example: with x 20 and 70 cycles left, 70 / 7 = 10
                                                    // passes run, leaving x at 10 and 0 cycles.
                                                    // Execution resumes at the loop start on the next
                                                    // line.
                                                    nextOp = lineCycles / 7;
                                                    int loops;
                                                    if (opX < nextOp) {
                                                        nextOp = opX;
                                                        loops = nextOp;
                                                    } else {
                                                        loops = nextOp;
                                                    }
                                                    newX = opX - loops;
                                                    loops *= 7;
                                                    lineCycles -= loops;
                                                    if (newX == 0) {
                                                        int newResult = newX;
                                                        lineCycles++;
                                                        pos = next - offset;
                                                        opX = newX;
                                                        opResult = newResult;
                                                        opCycles = lineCycles;
                                                        continue;
                                                    }
                                                }
                                                // The budget ran out mid-loop. Execution resumes at
                                                // the loop start with x reduced. result keeps its
                                                // old non-zero value, which still agrees with x !=
                                                // 0.
                                                pos = next;
                                                opX = newX;
                                                opCycles = lineCycles;
                                                continue;
                                            }
                                        }
                                        pos = next;
                                        opCycles = lineCycles;
                                        continue;
                                    }
                                    // Not taken costs 2 cycles.
                                    pos = next + 1;
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -47:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int diff = opAcc - readByte(((memory[pointer] & 0xff) << 8 | low) + opY);
                                    int newCarry;
                                    if (diff < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newResult = diff & 0xff;
                                    int remaining = opCycles - 5;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    continue;
                                }
                            case -46:
                                pos = next;
                                continue;
                            case -45:
                                pos = next;
                                continue;
                            case -44:
                                {
                                    pos = next + 1;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -43:
                                {
                                    pos = next + 1;
                                    int diff = opAcc - (memory[memory[next] + opX & 0xff] & 0xff);
                                    int newCarry;
                                    if (diff < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newResult = diff & 0xff;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    continue;
                                }
                            case -42:
                                {
                                    pos = next + 1;
                                    int address = memory[next] + opX & 0xff;
                                    int newResult = --memory[address] & 0xff;
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -41:
                                pos = next;
                                continue;
                            case -40:
                                {
                                    int newDecimal = 0;
                                    int remaining = opCycles - 2;
                                    opDecimal = newDecimal;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -39:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int diff = opAcc - readByte(((memory[operandPos] & 0xff) << 8 | low) + opY);
                                    int newCarry;
                                    if (diff < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newResult = diff & 0xff;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    carry = newCarry;
                                    continue;
                                }
                            case -38:
                                {
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -37:
                                pos = next;
                                continue;
                            case -36:
                                {
                                    pos = next + 2;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -35:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int diff = opAcc - readByte(((memory[operandPos] & 0xff) << 8 | low) + opX);
                                    int newCarry;
                                    if (diff < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newResult = diff & 0xff;
                                    int remaining = opCycles - 5;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    carry = newCarry;
                                    continue;
                                }
                            case -34:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int address = ((memory[operandPos] & 0xff) << 8 | low) + opX;
                                    int newResult = readByte(address) - 1 & 0xff;
                                    writeByte(address, newResult);
                                    int remaining = opCycles - 7;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -33:
                                pos = next;
                                continue;
                            case -32:
                                {
                                    pos = next + 1;
                                    int diff = opX - (memory[next] & 0xff);
                                    int newCarry;
                                    if (diff < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newResult = diff & 0xff;
                                    int remaining = opCycles - 2;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    continue;
                                }
                            case -31:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] + opX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int operand = readByte((memory[pointer] & 0xff) << 8 | low);
                                    // Here carry means no borrow. It is flipped into a borrow for
                                    // the subtraction and replaced by the new carry before the
                                    // case ends.
                                    carry = 1 - carry;
                                    int difference = opAcc - operand - carry;
                                    operand ^= opAcc;
                                    // Overflow is set when acc and operand differ in sign and the
                                    // result's sign differs from acc's. operand ^ acc fits in 8
                                    // bits, so the shift yields only 0 or 1. Example: 0x50 - 0xB0
                                    // with carry 1 gives -96, overflow 1, carry 0 and acc 0xA0.
                                    int newOverflow = (operand & (opAcc ^ difference)) >> 7;
                                    int newCarry;
                                    if (difference < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newAcc = difference & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 6;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    opAcc = newAcc;
                                    carry = newCarry;
                                    continue;
                                }
                            case -30:
                                {
                                    pos = next + 1;
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -29:
                                pos = next;
                                continue;
                            case -28:
                                {
                                    pos = next + 1;
                                    int diff = opX - (memory[memory[next] & 0xff] & 0xff);
                                    int newCarry;
                                    if (diff < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newResult = diff & 0xff;
                                    int remaining = opCycles - 3;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    continue;
                                }
                            case -27:
                                {
                                    pos = next + 1;
                                    int operand = memory[memory[next] & 0xff] & 0xff;
                                    carry = 1 - carry;
                                    int difference = opAcc - operand - carry;
                                    operand ^= opAcc;
                                    int newOverflow = (operand & (opAcc ^ difference)) >> 7;
                                    int newCarry;
                                    if (difference < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newAcc = difference & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 3;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    opAcc = newAcc;
                                    carry = newCarry;
                                    continue;
                                }
                            case -26:
                                {
                                    pos = next + 1;
                                    int address = memory[next] & 0xff;
                                    int newResult = ++memory[address] & 0xff;
                                    int remaining = opCycles - 5;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -25:
                                pos = next;
                                continue;
                            case -24:
                                {
                                    int newX = opX + 1 & 0xff;
                                    int newResult = newX;
                                    int remaining = opCycles - 2;
                                    opX = newX;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -23:
                                {
                                    pos = next + 1;
                                    int operand = memory[next] & 0xff;
                                    carry = 1 - carry;
                                    int difference = opAcc - operand - carry;
                                    operand ^= opAcc;
                                    // carry holds a scratch value here. It is overwritten with
                                    // newCarry before the case ends.
                                    carry = opAcc ^ difference;
                                    int newOverflow = (operand & carry) >> 7;
                                    int newCarry;
                                    if (difference < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newAcc = difference & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 2;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    opAcc = newAcc;
                                    carry = newCarry;
                                    continue;
                                }
                            case -22:
                                {
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -21:
                                {
                                    pos = next + 1;
                                    int operand = memory[next] & 0xff;
                                    carry = 1 - carry;
                                    int difference = opAcc - operand - carry;
                                    operand ^= opAcc;
                                    // carry holds a scratch value here. It is overwritten with
                                    // newCarry before the case ends.
                                    carry = opAcc ^ difference;
                                    int newOverflow = (operand & carry) >> 7;
                                    int newCarry;
                                    if (difference < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newAcc = difference & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 2;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    opAcc = newAcc;
                                    carry = newCarry;
                                    continue;
                                }
                            case -20:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int diff = opX - readByte((memory[operandPos] & 0xff) << 8 | low);
                                    int newCarry;
                                    if (diff < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newResult = diff & 0xff;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    carry = newCarry;
                                    continue;
                                }
                            case -19:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int operand = readByte((memory[operandPos] & 0xff) << 8 | low);
                                    carry = 1 - carry;
                                    int difference = opAcc - operand - carry;
                                    operand ^= opAcc;
                                    int newOverflow = (operand & (opAcc ^ difference)) >> 7;
                                    int newCarry;
                                    if (difference < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newAcc = difference & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    opAcc = newAcc;
                                    carry = newCarry;
                                    continue;
                                }
                            case -18:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int address = (memory[operandPos] & 0xff) << 8 | low;
                                    int newResult = readByte(address) + 1 & 0xff;
                                    writeByte(address, newResult);
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -17:
                                pos = next;
                                continue;
                            case -16:
                                {
                                    // This branch is taken when result == 0.
                                    if (opResult == 0) {
                                        branchTarget = next + 1;
                                        byte offset = memory[next];
                                        branchTarget += offset;
                                        opCycles -= 3;
                                        // A taken branch with a short backward offset is checked
                                        // against known poll loops.
                                        if (offset < 0 && offset >= -5) {
                                            byte nextOp = memory[branchTarget];
                                            if (offset == -4) {
                                                // offset is reused to hold opcode -59, a 2-byte
                                                // zero-page compare. A 4-byte loop made of that
                                                // compare, or of the zero-page load -91, plus this
                                                // branch gives up the rest of the line.
                                                offset = -59;
                                                if (nextOp != offset && nextOp != -91) {
                                                    // This leaves the switch. The statement after the
                                                    // switch sets pos to branchTarget, and the 3 cycles
                                                    // were already charged above.
                                                    break;
                                                }
                                                int remaining = 0;
                                                opCycles = remaining;
                                                pos = branchTarget;
                                                continue;
                                            }
                                        }
                                        // This is an ordinary taken branch: the break lands on pos
                                        // = branchTarget after the switch.
                                        break;
                                    }
                                    pos = next + 1;
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -15:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int operand = readByte(((memory[pointer] & 0xff) << 8 | low) + opY);
                                    carry = 1 - carry;
                                    int difference = opAcc - operand - carry;
                                    operand ^= opAcc;
                                    int newOverflow = (operand & (opAcc ^ difference)) >> 7;
                                    int newCarry;
                                    if (difference < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newAcc = difference & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 5;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    opAcc = newAcc;
                                    carry = newCarry;
                                    continue;
                                }
                            case -14:
                                pos = next;
                                continue;
                            case -13:
                                pos = next;
                                continue;
                            case -12:
                                {
                                    pos = next + 1;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -11:
                                {
                                    pos = next + 1;
                                    int operand = memory[memory[next] + opX & 0xff] & 0xff;
                                    carry = 1 - carry;
                                    int difference = opAcc - operand - carry;
                                    operand ^= opAcc;
                                    int newOverflow = (operand & (opAcc ^ difference)) >> 7;
                                    int newCarry;
                                    if (difference < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newAcc = difference & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    opAcc = newAcc;
                                    carry = newCarry;
                                    continue;
                                }
                            case -10:
                                {
                                    pos = next + 1;
                                    int address = memory[next] + opX & 0xff;
                                    int newResult = ++memory[address] & 0xff;
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -9:
                                pos = next;
                                continue;
                            case -8:
                                {
                                    int newDecimal = 1;
                                    int remaining = opCycles - 2;
                                    opDecimal = newDecimal;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -7:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int operand = readByte(((memory[operandPos] & 0xff) << 8 | low) + opY);
                                    carry = 1 - carry;
                                    int difference = opAcc - operand - carry;
                                    operand ^= opAcc;
                                    // carry holds a scratch value here. It is overwritten with
                                    // newCarry before the case ends.
                                    carry = opAcc ^ difference;
                                    int newOverflow = (operand & carry) >> 7;
                                    int newCarry;
                                    if (difference < 0) {
                                        newCarry = 0;
                                    } else {
                                        newCarry = 1;
                                    }
                                    int newAcc = difference & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    opAcc = newAcc;
                                    carry = newCarry;
                                    continue;
                                }
                            case -6:
                                {
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -5:
                                pos = next;
                                continue;
                            case -4:
                                {
                                    pos = next + 2;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case -3:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int operand = readByte(((memory[operandPos] & 0xff) << 8 | low) + opX);
                                    carry = 1 - carry;
                                    int difference = opAcc - operand - carry;
                                    operand ^= opAcc;
                                    int newOverflow = (operand & (opAcc ^ difference)) >> 7;
                                    int newAcc = difference & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 5;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    opAcc = newAcc;
                                    carry = difference < 0 ? 0 : 1;
                                    continue;
                                }
                            case -2:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int address = ((memory[operandPos] & 0xff) << 8 | low) + opX;
                                    int newResult = readByte(address) + 1 & 0xff;
                                    writeByte(address, newResult);
                                    int remaining = opCycles - 7;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case -1:
                                pos = next;
                                continue;
                            case 0:
                                {
                                    // The pushed return address is this opcode's CPU address + 2,
                                    // so the byte after the opcode is skipped on return.
                                    int returnAddr = next - opBank + 1;
                                    int stackMid = opSp - 1;
                                    // breakFlag is borrowed to hold the high byte and is set to 1
                                    // below.
                                    breakFlag = (byte) (returnAddr >> 8);
                                    memory[opSp + 256] = (byte) breakFlag;
                                    int stackLow = stackMid - 1;
                                    stackMid += 256;
                                    returnAddr = (byte) returnAddr;
                                    memory[stackMid] = (byte) returnAddr;
                                    int stackNext = stackLow - 1;
                                    // The pushed status carries the current interrupt-disable flag
                                    // in bit 2; break and decimal are not part of it.
                                    memory[stackLow + 256] = (byte) ((opResult == 0 ? 2 : 0) | carry | opResult >> 7 << 7
                                            | opOverflow << 6 | opIrqDisable << 2);
                                    // This reads the same vector at 0xFFFE-0xFFFF as the scanline
                                    // interrupt after the line.
                                    int vector = memory[banks[7] + 65534] & 0xff | (memory[banks[7] + 65535] & 0xff) << 8;
                                    int newBank = banks[vector >> 13];
                                    pos = vector + newBank;
                                    int newBreak = 1;
                                    int newIrqDisable = 1;
                                    int remaining = opCycles - 7;
                                    opIrqDisable = newIrqDisable;
                                    opSp = stackNext;
                                    opCycles = remaining;
                                    opBank = newBank;
                                    breakFlag = newBreak;
                                    opPc = vector;
                                    continue;
                                }
                            case 1:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] + opX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int newAcc = opAcc | readByte((memory[pointer] & 0xff) << 8 | low);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 2:
                                pos = next;
                                continue;
                            case 3:
                                pos = next;
                                continue;
                            case 4:
                                {
                                    pos = next + 1;
                                    int remaining = opCycles - 3;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 5:
                                {
                                    pos = next + 1;
                                    int newAcc = opAcc | memory[memory[next] & 0xff] & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 3;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 6:
                                {
                                    pos = next + 1;
                                    next = memory[next];
                                    int address = next & 0xff;
                                    int value = memory[address] & 0xff;
                                    // value is in 0..255, so bit 7 becomes the carry, and the mask
                                    // drops the shifted-out bit from the result.
                                    int newCarry = value >> 7;
                                    value <<= 1;
                                    int newResult = value & 0xff;
                                    value = (byte) newResult;
                                    memory[address] = (byte) value;
                                    int remaining = opCycles - 5;
                                    carry = newCarry;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 7:
                                pos = next;
                                continue;
                            case 8:
                                {
                                    int newSp = opSp - 1;
                                    // The status packing here is the same as in the interrupt
                                    // pushes.
                                    memory[opSp + 256] = (byte) ((opResult == 0 ? 2 : 0) | carry | opResult >> 7 << 7
                                            | opOverflow << 6 | opIrqDisable << 2);
                                    int remaining = opCycles - 3;
                                    opSp = newSp;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 9:
                                {
                                    pos = next + 1;
                                    int newAcc = opAcc | memory[next] & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 2;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 10:
                                {
                                    int newCarry = opAcc >> 7;
                                    int newAcc = opAcc << 1 & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 2;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    pos = next;
                                    continue;
                                }
                            case 11:
                                pos = next;
                                continue;
                            case 12:
                                {
                                    pos = next + 2;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 13:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newAcc = opAcc | readByte((memory[operandPos] & 0xff) << 8 | low);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 14:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int address = low | (memory[operandPos] & 0xff) << 8;
                                    int value = readByte(address);
                                    int newCarry = value >> 7;
                                    value <<= 1;
                                    int newResult = value & 0xff;
                                    writeByte(address, newResult);
                                    int remaining = opCycles - 6;
                                    carry = newCarry;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 15:
                                pos = next;
                                continue;
                            case 16:
                                {
                                    // This branch is taken when bit 7 of result is 0.
                                    if (opResult >> 7 == 0) {
                                        int operandPos = next + 1;
                                        byte offset = memory[next];
                                        branchTarget = operandPos + offset;
                                        opCycles -= 3;
                                        if (offset < 0 && offset >= -5) {
                                            byte nextOp = memory[branchTarget];
                                            // Offset -5 onto opcode -83 or 44, both 3-byte
                                            // absolute reads, forms a 5-byte poll loop, and the
                                            // rest of the line is given up.
                                            if (offset == -5 && (nextOp == -83 || nextOp == 44)) {
                                                int remaining = 0;
                                                opCycles = remaining;
                                                pos = branchTarget;
                                                continue;
                                            }
                                            if (offset == -4) {
                                                // offset is reused to hold opcode 6. A 4-byte loop
                                                // that starts with that opcode also ends the line
                                                // early.
                                                offset = 6;
                                                if (nextOp == offset) {
                                                    int remaining = 0;
                                                    opCycles = remaining;
                                                    pos = branchTarget;
                                                    continue;
                                                }
                                            }
                                        }
                                        // This is an ordinary taken branch: the break lands on pos
                                        // = branchTarget after the switch.
                                        break;
                                    }
                                    pos = next + 1;
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 17:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int newAcc = opAcc | readByte(((memory[pointer] & 0xff) << 8 | low) + opY);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 5;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 18:
                                pos = next;
                                continue;
                            case 19:
                                pos = next;
                                continue;
                            case 20:
                                {
                                    pos = next + 1;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 21:
                                {
                                    pos = next + 1;
                                    int newAcc = opAcc | memory[memory[next] + opX & 0xff] & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 22:
                                {
                                    pos = next + 1;
                                    int address = memory[next] + opX & 0xff;
                                    int value = memory[address] & 0xff;
                                    int newCarry = value >> 7;
                                    value <<= 1;
                                    int newResult = value & 0xff;
                                    value = (byte) newResult;
                                    memory[address] = (byte) value;
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    continue;
                                }
                            case 23:
                                pos = next;
                                continue;
                            case 24:
                                {
                                    int newCarry = 0;
                                    int remaining = opCycles - 2;
                                    carry = newCarry;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 25:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newAcc = opAcc | readByte(((memory[operandPos] & 0xff) << 8 | low) + opY);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 26:
                                {
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 27:
                                pos = next;
                                continue;
                            case 28:
                                {
                                    pos = next + 2;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 29:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newAcc = opAcc | readByte(((memory[operandPos] & 0xff) << 8 | low) + opX);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 5;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 30:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int address = ((memory[operandPos] & 0xff) << 8 | low) + opX;
                                    int value = readByte(address);
                                    carry = value >> 7;
                                    value <<= 1;
                                    int newResult = value & 0xff;
                                    writeByte(address, newResult);
                                    int remaining = opCycles - 7;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 31:
                                pos = next;
                                continue;
                            case 32:
                                {
                                    // This pushes the CPU address of the last operand byte (the
                                    // opcode address + 2). Case 96 adds 1 when it returns.
                                    int returnAddr = next - opBank + 1;
                                    int stackMid = opSp - 1;
                                    int stackAddr = opSp + 256;
                                    // opBank is borrowed for the high byte only after returnAddr
                                    // has been computed from it. It is reloaded from banks for the
                                    // destination below.
                                    opBank = returnAddr >> 8;
                                    opBank = (byte) opBank;
                                    memory[stackAddr] = (byte) opBank;
                                    int stackLow = stackMid - 1;
                                    stackMid += 256;
                                    returnAddr = (byte) returnAddr;
                                    memory[stackMid] = (byte) returnAddr;
                                    int low = memory[next] & 0xff;
                                    next++;
                                    int destination = (memory[next] & 0xff) << 8 | low;
                                    int newBank = banks[destination >> 13];
                                    pos = destination + newBank;
                                    int remaining = opCycles - 6;
                                    opSp = stackLow;
                                    opCycles = remaining;
                                    opBank = newBank;
                                    opPc = destination;
                                    continue;
                                }
                            case 33:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] + opX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int newAcc = opAcc & readByte((memory[pointer] & 0xff) << 8 | low);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 34:
                                pos = next;
                                continue;
                            case 35:
                                pos = next;
                                continue;
                            case 36:
                                {
                                    int after = next + 1;
                                    int operand = memory[memory[next] & 0xff] & 0xff;
                                    // Bit 6 of the operand always goes to overflow, whatever
                                    // opcode follows.
                                    int newOverflow = operand >> 6 & 1;
                                    byte nextOp = memory[after];
                                    int newResult;
                                    // result serves as both the zero and the negative flag, and it
                                    // cannot hold both answers at once. When the next opcode
                                    // (peeked without executing it) is 16 or 48, which test bit 7
                                    // of result, result takes the operand so that bit 7 comes from
                                    // memory. Otherwise it takes acc & operand so that the zero
                                    // test is correct.
                                    if (nextOp != 16 && nextOp != 48) {
                                        int masked = opAcc & operand;
                                        newResult = masked;
                                    } else {
                                        int masked = operand;
                                        newResult = masked;
                                    }
                                    int remaining = opCycles - 3;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = after;
                                    continue;
                                }
                            case 37:
                                {
                                    pos = next + 1;
                                    int newAcc = opAcc & (memory[memory[next] & 0xff] & 0xff);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 3;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 38:
                                {
                                    pos = next + 1;
                                    // Carry enters bit 0 and bit 8 becomes the new carry. Example:
                                    // 0x80 with carry 1 gives 0x01 and carry 1.
                                    int address = memory[next] & 0xff;
                                    int value = memory[address] & 0xff;
                                    value <<= 1;
                                    int rotated = carry | value;
                                    int newCarry = rotated >> 8;
                                    int newResult = rotated & 0xff;
                                    memory[address] = (byte) newResult;
                                    int remaining = opCycles - 5;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    continue;
                                }
                            case 39:
                                pos = next;
                                continue;
                            case 40:
                                {
                                    int newSp = opSp + 1;
                                    int status = memory[newSp + 256] & 0xff;
                                    int newCarry = status & 1;
                                    // This rebuilds result from the pulled status: 1 when the zero
                                    // bit is clear, 0 when it is set, with bit 7 copied. Example:
                                    // status 0x81 gives result 0x81 and carry 1; status 0x02 gives
                                    // 0; status 0x00 gives 1.
                                    int newResult = ((status >> 1 & 1) == 0 ? 1 : 0) | status >> 7 << 7;
                                    int newOverflow = status >> 6 & 1;
                                    int newIrqDisable = status >> 2 & 1;
                                    int remaining = opCycles - 4;
                                    opSp = newSp;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    opOverflow = newOverflow;
                                    opIrqDisable = newIrqDisable;
                                    carry = newCarry;
                                    continue;
                                }
                            case 41:
                                {
                                    pos = next + 1;
                                    int newAcc = opAcc & (memory[next] & 0xff);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 2;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 42:
                                {
                                    int shifted = opAcc << 1 | carry;
                                    int newCarry = shifted >> 8;
                                    int newAcc = shifted & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 2;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    pos = next;
                                    continue;
                                }
                            case 43:
                                pos = next;
                                continue;
                            case 44:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int operand = readByte((memory[operandPos] & 0xff) << 8 | low);
                                    int newOverflow = operand >> 6 & 1;
                                    byte nextOp = memory[next];
                                    int newResult;
                                    // This uses the same look-ahead as case 36: if a 16 or 48
                                    // opcode follows, result takes the raw operand, otherwise acc
                                    // & operand.
                                    if (nextOp != 16 && nextOp != 48) {
                                        int masked = opAcc & operand;
                                        newResult = masked;
                                    } else {
                                        int masked = operand;
                                        newResult = masked;
                                    }
                                    int remaining = opCycles - 4;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 45:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newAcc = opAcc & readByte((memory[operandPos] & 0xff) << 8 | low);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 46:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int address = low | (memory[operandPos] & 0xff) << 8;
                                    int value = readByte(address);
                                    value = value << 1 | carry;
                                    int newCarry = value >> 8;
                                    int newResult = value & 0xff;
                                    writeByte(address, newResult);
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    carry = newCarry;
                                    continue;
                                }
                            case 47:
                                pos = next;
                                continue;
                            case 48:
                                {
                                    int remaining;
                                    // This branch is taken when bit 7 of result is set. Taken
                                    // costs 3 cycles, not taken costs 2.
                                    if (opResult >> 7 != 0) {
                                        int operandPos = next + 1;
                                        byte offset = memory[next];
                                        pos = offset + operandPos;
                                        remaining = opCycles - 1;
                                    } else {
                                        pos = next + 1;
                                        remaining = opCycles;
                                    }
                                    remaining -= 2;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 49:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int newAcc = opAcc & readByte(((memory[pointer] & 0xff) << 8 | low) + opY);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 5;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 50:
                                pos = next;
                                continue;
                            case 51:
                                pos = next;
                                continue;
                            case 52:
                                {
                                    pos = next + 1;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 53:
                                {
                                    pos = next + 1;
                                    int newAcc = opAcc & (memory[memory[next] + opX & 0xff] & 0xff);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 54:
                                {
                                    pos = next + 1;
                                    int address = memory[next] + opX & 0xff;
                                    int value = memory[address] & 0xff;
                                    value = value << 1 | carry;
                                    int newCarry = value >> 8;
                                    int newResult = value & 0xff;
                                    value = (byte) newResult;
                                    memory[address] = (byte) value;
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    continue;
                                }
                            case 55:
                                pos = next;
                                continue;
                            case 56:
                                {
                                    int newCarry = 1;
                                    int remaining = opCycles - 2;
                                    carry = newCarry;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 57:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newAcc = opAcc & readByte(((memory[operandPos] & 0xff) << 8 | low) + opY);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 58:
                                {
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 59:
                                pos = next;
                                continue;
                            case 60:
                                {
                                    pos = next + 2;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 61:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newAcc = opAcc & readByte(((memory[operandPos] & 0xff) << 8 | low) + opX);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 5;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 62:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int address = ((memory[operandPos] & 0xff) << 8 | low) + opX;
                                    int value = readByte(address);
                                    value = value << 1 | carry;
                                    carry = value >> 8;
                                    int newResult = value & 0xff;
                                    writeByte(address, newResult);
                                    int remaining = opCycles - 7;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 63:
                                pos = next;
                                continue;
                            case 64:
                                {
                                    int newSp = opSp + 1;
                                    int status = memory[newSp + 256] & 0xff;
                                    int newCarry = status & 1;
                                    int newResult = ((status >> 1 & 1) == 0 ? 1 : 0) | status >> 7 << 7;
                                    int newOverflow = status >> 6 & 1;
                                    int newIrqDisable = status >> 2 & 1;
                                    // The status is pulled first, then the low and high return
                                    // bytes. Unlike case 96, no 1 is added, because the interrupt
                                    // pushes here store the exact resume address.
                                    int stackLow = newSp + 1;
                                    newSp = stackLow + 256;
                                    int low = memory[newSp] & 0xff;
                                    int stackNext = stackLow + 1;
                                    stackLow = stackNext + 256;
                                    int destination = low | (memory[stackLow] & 0xff) << 8;
                                    int newBank = banks[destination >> 13];
                                    pos = destination + newBank;
                                    int remaining = opCycles - 6;
                                    opSp = stackNext;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    opIrqDisable = newIrqDisable;
                                    opOverflow = newOverflow;
                                    opBank = newBank;
                                    carry = newCarry;
                                    opPc = destination;
                                    continue;
                                }
                            case 65:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] + opX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int address = (memory[pointer] & 0xff) << 8 | low;
                                    int newAcc = opAcc ^ readByte(address);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 66:
                                pos = next;
                                continue;
                            case 67:
                                pos = next;
                                continue;
                            case 68:
                                {
                                    pos = next + 1;
                                    int remaining = opCycles - 3;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 69:
                                {
                                    pos = next + 1;
                                    int newAcc = opAcc ^ memory[memory[next] & 0xff] & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 3;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 70:
                                {
                                    pos = next + 1;
                                    next = memory[next];
                                    int address = next & 0xff;
                                    int value = memory[address] & 0xff;
                                    // Bit 0 goes to carry. Bit 7 of the result is always 0, so the
                                    // negative test reads false.
                                    int newCarry = value & 1;
                                    int newResult = value >> 1;
                                    value = (byte) newResult;
                                    memory[address] = (byte) value;
                                    int remaining = opCycles - 5;
                                    carry = newCarry;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 71:
                                pos = next;
                                continue;
                            case 72:
                                {
                                    // A push writes at 256 + sp and then decrements sp; the pulls
                                    // increment first and then read.
                                    int newSp = opSp - 1;
                                    memory[opSp + 256] = (byte) opAcc;
                                    int remaining = opCycles - 3;
                                    opSp = newSp;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 73:
                                {
                                    pos = next + 1;
                                    int newAcc = opAcc ^ memory[next] & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 2;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 74:
                                {
                                    int newCarry = opAcc & 1;
                                    int newAcc = opAcc >> 1;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 2;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    pos = next;
                                    continue;
                                }
                            case 75:
                                pos = next;
                                continue;
                            case 76:
                                {
                                    int jumpFrom = next - 1;
                                    int low = memory[next] & 0xff;
                                    next++;
                                    int destination = (memory[next] & 0xff) << 8 | low;
                                    int newBank = banks[destination >> 13];
                                    pos = destination + newBank;
                                    int remaining = opCycles - 3;
                                    // A jump to the idle-loop position, or to this jump itself,
                                    // ends the line at once: the budget is set to 0 and pos is
                                    // left at the target.
                                    if (pos != idleAddress && pos != jumpFrom) {
                                        // Once warm-up is over, idleDetect is false and the jump
                                        // is taken with no bookkeeping.
                                        if (!idleDetect) {
                                            opBank = newBank;
                                            opCycles = remaining;
                                            opPc = destination;
                                            continue;
                                        }
                                        // count jump targets to find the game's idle loop
                                        int notFound = 1;
                                        int slotIndex = 0;
                                        int isNew;
                                        while (true) {
                                            // This is a linear search over all 100 slots, and a
                                            // known target increments its hit count.
                                            if (slotIndex >= idleCandidates.length) {
                                                isNew = notFound;
                                                break;
                                            }
                                            if (idleCandidates[slotIndex] == pos) {
                                                idleHits[slotIndex]++;
                                                isNew = 0;
                                                break;
                                            }
                                            slotIndex++;
                                        }
                                        if (isNew <= 0) {
                                            opBank = newBank;
                                            opCycles = remaining;
                                            opPc = destination;
                                            continue;
                                        }
                                        // A new target is stored in the first slot whose hit count
                                        // is 0. When all 100 slots are in use, the target is not
                                        // counted.
                                        for (int freeSlot = 0; freeSlot < idleCandidates.length; freeSlot++) {
                                            if (idleHits[freeSlot] == 0) {
                                                idleHits[freeSlot]++;
                                                idleCandidates[freeSlot] = pos;
                                                opBank = newBank;
                                                opCycles = remaining;
                                                opPc = destination;
                                                // continue execute moves on to the next instruction.
                                                // A plain continue here would only continue the slot
                                                // loop.
                                                continue execute;
                                            }
                                        }
                                        opBank = newBank;
                                        opCycles = remaining;
                                        opPc = destination;
                                        continue;
                                    }
                                    remaining = 0;
                                    opBank = newBank;
                                    opCycles = remaining;
                                    opPc = destination;
                                    continue;
                                }
                            case 77:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newAcc = opAcc ^ readByte((memory[operandPos] & 0xff) << 8 | low);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 78:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int address = (memory[operandPos] & 0xff) << 8 | low;
                                    int value = readByte(address);
                                    int newCarry = value & 1;
                                    int newResult = value >> 1;
                                    writeByte(address, newResult);
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    carry = newCarry;
                                    continue;
                                }
                            case 79:
                                pos = next;
                                continue;
                            case 80:
                                {
                                    // This branch is taken when overflow is 0.
                                    if (opOverflow == 0) {
                                        int operandPos = next + 1;
                                        byte offset = memory[next];
                                        branchTarget = operandPos + offset;
                                        opCycles -= 3;
                                        if (offset < 0 && offset >= -5) {
                                            byte nextOp = memory[branchTarget];
                                            if (offset == -5) {
                                                // offset is reused to hold opcode 44. A 5-byte loop
                                                // of that 3-byte absolute read plus this branch
                                                // gives up the rest of the line.
                                                offset = 44;
                                                if (nextOp == offset) {
                                                    int remaining = 0;
                                                    opCycles = remaining;
                                                    pos = branchTarget;
                                                    continue;
                                                }
                                            }
                                        }
                                        // This is an ordinary taken branch: the break lands on pos
                                        // = branchTarget after the switch.
                                        break;
                                    }
                                    pos = next + 1;
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 81:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int newAcc = opAcc ^ readByte(((memory[pointer] & 0xff) << 8 | low) + opY);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 5;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 82:
                                pos = next;
                                continue;
                            case 83:
                                pos = next;
                                continue;
                            case 84:
                                {
                                    pos = next + 1;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 85:
                                {
                                    pos = next + 1;
                                    int newAcc = opAcc ^ memory[memory[next] + opX & 0xff] & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 86:
                                {
                                    pos = next + 1;
                                    int address = memory[next] + opX & 0xff;
                                    int value = memory[address] & 0xff;
                                    int newCarry = value & 1;
                                    int newResult = value >> 1;
                                    value = (byte) newResult;
                                    memory[address] = (byte) value;
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    continue;
                                }
                            case 87:
                                pos = next;
                                continue;
                            case 88:
                                {
                                    int newIrqDisable = 0;
                                    int remaining = opCycles - 2;
                                    opIrqDisable = newIrqDisable;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 89:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newAcc = opAcc ^ readByte(((memory[operandPos] & 0xff) << 8 | low) + opY);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 90:
                                {
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 91:
                                pos = next;
                                continue;
                            case 92:
                                {
                                    pos = next + 2;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 93:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int newAcc = opAcc ^ readByte(((memory[operandPos] & 0xff) << 8 | low) + opX);
                                    int newResult = newAcc;
                                    int remaining = opCycles - 5;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 94:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int address = ((memory[operandPos] & 0xff) << 8 | low) + opX;
                                    int value = readByte(address);
                                    int newCarry = value & 1;
                                    int newResult = value >> 1;
                                    writeByte(address, newResult);
                                    int remaining = opCycles - 7;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    carry = newCarry;
                                    continue;
                                }
                            case 95:
                                pos = next;
                                continue;
                            case 96:
                                {
                                    int stackLow = opSp + 1;
                                    next = stackLow + 256;
                                    int low = memory[next] & 0xff;
                                    int stackNext = stackLow + 1;
                                    stackLow = stackNext + 256;
                                    // This adds 1 because case 32 pushes the address of its last
                                    // operand byte.
                                    int destination = ((memory[stackLow] & 0xff) << 8 | low) + 1;
                                    int newBank = banks[destination >> 13];
                                    pos = destination + newBank;
                                    int remaining = opCycles - 4;
                                    opSp = stackNext;
                                    opCycles = remaining;
                                    opBank = newBank;
                                    opPc = destination;
                                    continue;
                                }
                            case 97:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] + opX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int operand = readByte((memory[pointer] & 0xff) << 8 | low);
                                    int sum = opAcc + operand + carry;
                                    operand = ~(operand ^ opAcc);
                                    // carry holds a scratch value here and is replaced by the new
                                    // carry below.
                                    carry = opAcc ^ sum;
                                    // Overflow is set when acc and operand share a sign and the
                                    // sum's sign differs. The ~ sets every high bit, so & 1 is
                                    // needed. Example: 0x50 + 0x50 = 0xA0 gives overflow 1 and
                                    // carry 0.
                                    int newOverflow = (operand & carry) >> 7 & 1;
                                    int newCarry = sum >> 8;
                                    int newAcc = sum & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 6;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    opAcc = newAcc;
                                    carry = newCarry;
                                    continue;
                                }
                            case 98:
                                pos = next;
                                continue;
                            case 99:
                                pos = next;
                                continue;
                            case 100:
                                {
                                    pos = next + 1;
                                    int remaining = opCycles - 3;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 101:
                                {
                                    pos = next + 1;
                                    int operand = memory[memory[next] & 0xff] & 0xff;
                                    int sum = opAcc + operand + carry;
                                    operand = ~(operand ^ opAcc);
                                    carry = opAcc ^ sum;
                                    int newOverflow = (operand & carry) >> 7 & 1;
                                    int newCarry = sum >> 8;
                                    int newAcc = sum & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 3;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    opAcc = newAcc;
                                    carry = newCarry;
                                    continue;
                                }
                            case 102:
                                {
                                    pos = next + 1;
                                    next = memory[next];
                                    int address = next & 0xff;
                                    int value = memory[address] & 0xff;
                                    // The old carry enters bit 7 and bit 0 leaves as the new
                                    // carry. Example: 0x01 with carry 1 gives 0x80 and carry 1.
                                    int carryIn = carry << 7;
                                    carry = value & 1;
                                    value >>= 1;
                                    int newResult = carryIn | value;
                                    value = (byte) newResult;
                                    memory[address] = (byte) value;
                                    int remaining = opCycles - 5;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 103:
                                pos = next;
                                continue;
                            case 104:
                                {
                                    int newSp = opSp + 1;
                                    int newAcc = memory[newSp + 256] & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opSp = newSp;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    opAcc = newAcc;
                                    pos = next;
                                    continue;
                                }
                            case 105:
                                {
                                    pos = next + 1;
                                    int operand = memory[next] & 0xff;
                                    int sum = opAcc + operand + carry;
                                    operand = ~(operand ^ opAcc);
                                    carry = opAcc ^ sum;
                                    int newOverflow = (operand & carry) >> 7 & 1;
                                    int newCarry = sum >> 8;
                                    int newAcc = sum & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 2;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    opAcc = newAcc;
                                    carry = newCarry;
                                    continue;
                                }
                            case 106:
                                {
                                    int carryIn = carry;
                                    int newCarry = opAcc & 1;
                                    carry = opAcc >> 1;
                                    carryIn <<= 7;
                                    int newAcc = carry | carryIn;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 2;
                                    opResult = newResult;
                                    opAcc = newAcc;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    pos = next;
                                    continue;
                                }
                            case 107:
                                pos = next;
                                continue;
                            case 108:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    int afterOperand = operandPos + 1;
                                    int pointer = (memory[operandPos] & 0xff) << 8 | low;
                                    int destination;
                                    // indirect jump: the high byte wraps within the pointer's page
                                    if ((pointer & 0xff) == 255) {
                                        // Example: pointer 0x02FF reads the low byte at 0x02FF and
                                        // the high byte at 0x0200.
                                        int lowByte = readByte(pointer);
                                        int word = readByte(pointer & 0xff00) << 8 | lowByte;
                                        destination = word;
                                    } else {
                                        int lowByte = readByte(pointer);
                                        pointer++;
                                        int word = readByte(pointer) << 8 | lowByte;
                                        destination = word;
                                    }
                                    int newBank = banks[destination >> 13];
                                    pos = destination + newBank;
                                    int remaining = opCycles - 5;
                                    opBank = newBank;
                                    opCycles = remaining;
                                    opPc = destination;
                                    continue;
                                }
                            case 109:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int operand = readByte((memory[operandPos] & 0xff) << 8 | low);
                                    int sum = carry + (opAcc + operand);
                                    operand = ~(operand ^ opAcc);
                                    int newOverflow = (operand & (opAcc ^ sum)) >> 7 & 1;
                                    int newCarry = sum >> 8;
                                    int newAcc = sum & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    opAcc = newAcc;
                                    carry = newCarry;
                                    continue;
                                }
                            case 110:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int address = low | (memory[operandPos] & 0xff) << 8;
                                    int value = readByte(address);
                                    int carryIn = carry << 7;
                                    int newCarry = value & 1;
                                    int newResult = value >> 1 | carryIn;
                                    writeByte(address, newResult);
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    carry = newCarry;
                                    continue;
                                }
                            case 111:
                                pos = next;
                                continue;
                            case 112:
                                {
                                    int remaining;
                                    if (opOverflow != 0) {
                                        int operandPos = next + 1;
                                        byte offset = memory[next];
                                        pos = offset + operandPos;
                                        remaining = opCycles - 1;
                                    } else {
                                        pos = next + 1;
                                        remaining = opCycles;
                                    }
                                    remaining -= 2;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 113:
                                {
                                    pos = next + 1;
                                    int pointer = memory[next] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int operand = readByte(((memory[pointer] & 0xff) << 8 | low) + opY);
                                    int sum = opAcc + operand + carry;
                                    operand = ~(operand ^ opAcc);
                                    carry = opAcc ^ sum;
                                    int newOverflow = (operand & carry) >> 7 & 1;
                                    carry = sum >> 8;
                                    int newAcc = sum & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 5;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    opAcc = newAcc;
                                    continue;
                                }
                            case 114:
                                pos = next;
                                continue;
                            case 115:
                                pos = next;
                                continue;
                            case 116:
                                {
                                    pos = next + 1;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 117:
                                {
                                    pos = next + 1;
                                    int operand = memory[memory[next] + opX & 0xff] & 0xff;
                                    int sum = carry + (opAcc + operand);
                                    operand = ~(operand ^ opAcc);
                                    int newOverflow = (operand & (opAcc ^ sum)) >> 7 & 1;
                                    int newCarry = sum >> 8;
                                    int newAcc = sum & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    opAcc = newAcc;
                                    carry = newCarry;
                                    continue;
                                }
                            case 118:
                                {
                                    pos = next + 1;
                                    int address = memory[next] + opX & 0xff;
                                    int value = memory[address] & 0xff;
                                    int carryIn = carry << 7;
                                    int newCarry = value & 1;
                                    int newResult = value >> 1 | carryIn;
                                    carryIn = (byte) newResult;
                                    memory[address] = (byte) carryIn;
                                    int remaining = opCycles - 6;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    carry = newCarry;
                                    continue;
                                }
                            case 119:
                                pos = next;
                                continue;
                            case 120:
                                {
                                    int newIrqDisable = 1;
                                    int remaining = opCycles - 2;
                                    opIrqDisable = newIrqDisable;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 121:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int operand = readByte(((memory[operandPos] & 0xff) << 8 | low) + opY);
                                    int sum = carry + (opAcc + operand);
                                    operand = ~(operand ^ opAcc);
                                    int newOverflow = (operand & (opAcc ^ sum)) >> 7 & 1;
                                    int newCarry = sum >> 8;
                                    int newAcc = sum & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 4;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    opAcc = newAcc;
                                    carry = newCarry;
                                    continue;
                                }
                            case 122:
                                {
                                    int remaining = opCycles - 2;
                                    opCycles = remaining;
                                    pos = next;
                                    continue;
                                }
                            case 123:
                                pos = next;
                                continue;
                            case 124:
                                {
                                    pos = next + 2;
                                    int remaining = opCycles - 4;
                                    opCycles = remaining;
                                    continue;
                                }
                            case 125:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int operand = readByte(((memory[operandPos] & 0xff) << 8 | low) + opX);
                                    int sum = opAcc + operand + carry;
                                    operand = ~(operand ^ opAcc);
                                    carry = opAcc ^ sum;
                                    int newOverflow = (operand & carry) >> 7 & 1;
                                    carry = sum >> 8;
                                    int newAcc = sum & 0xff;
                                    int newResult = newAcc;
                                    int remaining = opCycles - 5;
                                    opOverflow = newOverflow;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    opAcc = newAcc;
                                    pos = next;
                                    continue;
                                }
                            case 126:
                                {
                                    int operandPos = next + 1;
                                    int low = memory[next] & 0xff;
                                    next = operandPos + 1;
                                    int address = ((memory[operandPos] & 0xff) << 8 | low) + opX;
                                    int value = readByte(address);
                                    int carryIn = carry << 7;
                                    int newCarry = value & 1;
                                    value >>= 1;
                                    int newResult = carryIn | value;
                                    writeByte(address, newResult);
                                    int remaining = opCycles - 7;
                                    opResult = newResult;
                                    opCycles = remaining;
                                    pos = next;
                                    carry = newCarry;
                                    continue;
                                }
                            case 127:
                                pos = next;
                                continue;
                            default:
                                pos = next;
                                continue;
                        }
                        // Only a break from the taken paths of cases -16, 16 and 80 reaches this
                        // line. Every other case ends with continue, so the bare break in those
                        // three cases is what applies the branch.
                        pos = branchTarget;
                    }
                    // The line is finished. execLine may be later than line when whole-frame mode
                    // merged scanlines, and opPc and opBank hold the last jump target and its bank.
                    execLine = runLine;
                    linePc = opPc;
                    execBreak = breakFlag;
                    execSp = opSp;
                    execY = opY;
                    execDecimal = opDecimal;
                    lineBank = opBank;
                    execCycles = opCycles;
                    execAcc = opAcc;
                    execCarry = carry;
                    execOverflow = opOverflow;
                    execIrqDisable = opIrqDisable;
                    execX = opX;
                    execResult = opResult;
                } else {
                    // This is an idle line. No instructions ran and this line's 116 cycles were
                    // not added, so the carried budget stays as it was.
                    execLine = line;
                    execY = y;
                    execResult = result;
                    execAcc = acc;
                    execSp = lineSp;
                    execDecimal = decimal;
                    execCarry = carry;
                    execIrqDisable = irqDisable;
                    execOverflow = overflow;
                    execX = x;
                    execCycles = lineCycles;
                    execBreak = breakFlag;
                }
                int endSp;
                int endIrqDisable;
                int endBank;
                int endCycles;
                int endPc;
                int endPos;
                // mapper interrupt request
                if (useScanlineIrq && scanlineIrq(execLine) != 0 && execIrqDisable == 0) {
                    // lineBank and execSp are borrowed as scratch for the stack index and the high
                    // byte, after returnAddr and stackMid have been taken from them. The handler's
                    // bank and stack pointer are set in endBank and endSp.
                    int returnAddr = pos - lineBank;
                    int stackMid = execSp - 1;
                    lineBank = execSp + 256;
                    execSp = returnAddr >> 8;
                    execSp = (byte) execSp;
                    memory[lineBank] = (byte) execSp;
                    int stackLow = stackMid - 1;
                    stackMid += 256;
                    returnAddr = (byte) returnAddr;
                    memory[stackMid] = (byte) returnAddr;
                    int stackNext = stackLow - 1;
                    memory[stackLow + 256] = (byte) ((execResult == 0 ? 2 : 0) | execCarry | execResult >> 7 << 7
                            | execOverflow << 6 | execIrqDisable << 2);
                    // This uses the 0xFFFE vector, the same as case 0.
                    int vectorLow = memory[banks[7] + 65534] & 0xff;
                    int vector = (memory[banks[7] + 65535] & 0xff) << 8 | vectorLow;
                    int vectorBank = banks[vector >> 13];
                    int vectorPos = vector + vectorBank;
                    // Interrupt-disable is set, so this source cannot interrupt the handler until
                    // the flag is cleared or restored.
                    execIrqDisable = 1;
                    // The 7 cycles come out of the next line's budget, since this line has already
                    // ended.
                    execCycles -= 7;
                    endSp = stackNext;
                    endIrqDisable = execIrqDisable;
                    endBank = vectorBank;
                    endCycles = execCycles;
                    endPc = vector;
                    endPos = vectorPos;
                } else {
                    endSp = execSp;
                    endIrqDisable = execIrqDisable;
                    endBank = lineBank;
                    endCycles = execCycles;
                    endPc = linePc;
                    endPos = pos;
                }
                long lineEnd;
                // Overscan mode draws the whole frame once, at the end of line 240, on drawn
                // frames with rendering enabled.
                if (drawFrame && wholeFrame && execLine == 240 && (renderFlags & 0x18) != 0) {
                    long renderStart = System.currentTimeMillis();
                    long emulatedTime = EmulationThread.emulationMillis;
                    // lineStart is reused as the time since the last timestamp and added to
                    // emulationMillis; lineEnd becomes the new timestamp.
                    lineStart = renderStart - lineStart;
                    EmulationThread.emulationMillis = emulatedTime + lineStart;
                    // The frame number is published to NesView.frameNumber before each render call.
                    NesView.frameNumber = frame;
                    // Exceptions from renderFrame are discarded so that the loop and the timing
                    // totals carry on.
                    try {
                        renderFrame();
                    } catch (Exception e) {}
                    lineEnd = System.currentTimeMillis();
                    long renderedTime = EmulationThread.renderMillis;
                    renderStart = lineEnd - renderStart;
                    EmulationThread.renderMillis = renderedTime + renderStart;
                } else {
                    // Nothing was rendered, so the timestamp does not advance.
                    lineEnd = lineStart;
                }
                // Line-by-line mode renders each visible line right after it runs, when rendering
                // is enabled. Frames that are not drawn still call checkSprite0Hit on every
                // visible line.
                if (!wholeFrame && execLine < 240 && (renderFlags & 0x18) != 0) {
                    if (drawFrame) {
                        // This copies bits 0-4 and 10 from tempVramAddress and keeps the rest;
                        // 0xfbe0 is the complement of 0x41f in 16 bits.
                        vramAddress &= 0xfbe0;
                        vramAddress |= tempVramAddress & 0x41f;
                        long drawStart = System.currentTimeMillis();
                        EmulationThread.emulationMillis = drawStart - lineEnd + EmulationThread.emulationMillis;
                        NesView.frameNumber = frame;
                        // Lines flagged in hideScanline call checkSprite0Hit instead of
                        // renderScanline.
                        if (hideScanline[execLine]) {
                            checkSprite0Hit(execLine);
                        } else {
                            try {
                                renderScanline(execLine);
                            } catch (Exception e) {}
                        }
                        // The last visible line triggers the repaint.
                        if (execLine == 239) {
                            EmulationThread.app.repaint();
                        }
                        lineEnd = System.currentTimeMillis();
                        EmulationThread.renderMillis = lineEnd - drawStart + EmulationThread.renderMillis;
                        // advance the vertical scroll position
                        if ((vramAddress & 0x7000) == 28672) {
                            // Example: 0x73A0 has bits 12-14 all set, so they clear to give
                            // 0x03A0. Bits 5-9 equal 29, so bit 11 flips and bits 5-9 clear,
                            // giving 0x0800. At 31 they clear without the flip; otherwise adding
                            // 32 steps to the next row.
                            vramAddress &= 0x8fff;
                            if ((vramAddress & 0x3e0) == 928) {
                                vramAddress ^= 0x800;
                                vramAddress &= 0xfc1f;
                            } else if ((vramAddress & 0x3e0) == 992) {
                                vramAddress &= 0xfc1f;
                            } else {
                                vramAddress += 32;
                            }
                        } else {
                            // Bits 12-14 are below 7, so adding 4096 steps them by one.
                            vramAddress += 4096;
                        }
                    } else {
                        checkSprite0Hit(execLine);
                    }
                }
                // After a merged chunk, this jumps past the skipped lines.
                line = execLine + 1;
                lineStart = lineEnd;
                decimal = execDecimal;
                y = execY;
                result = execResult;
                sp = endSp;
                x = execX;
                overflow = execOverflow;
                irqDisable = endIrqDisable;
                acc = execAcc;
                bank = endBank;
                carry = execCarry;
                cycles = endCycles;
                pc = endPc;
                breakFlag = execBreak;
                ptr = endPos;
            }
            // frame reaches 0 after the 50 warm-up frames.
            frame++;
            if (turboAToggle) {
                // Example: after frame 7, bit 0 of joypadButtons is 1. Bit 1 gets the same parity
                // when turboBToggle is set.
                joypadButtons = joypadButtons & 0xfe | frame & 1;
            }
            if (turboBToggle) {
                joypadButtons = joypadButtons & 0xfd | (frame & 1) << 1;
            }
            // after the warm-up frames, pick the most frequent jump target as the idle loop
            if (idleDetect && frame == 0) {
                int best = 0;
                // Slot 0 is the starting best, so ties keep the lower slot.
                for (int candidate = 1; candidate < idleCandidates.length; candidate++) {
                    if (idleHits[candidate] > idleHits[best]) {
                        best = candidate;
                    }
                }
                int newIdleAddress;
                // Fewer than 16000 hits over the 50 warm-up frames (320 per frame on average)
                // means no idle loop is chosen. No array index can equal Integer.MAX_VALUE, so no
                // line is ever skipped in that case.
                if (idleHits[best] < 16000) {
                    newIdleAddress = Integer.MAX_VALUE;
                } else {
                    newIdleAddress = idleCandidates[best];
                }
                // The timing totals restart so that the warm-up frames are not counted.
                EmulationThread.renderMillis = 0L;
                EmulationThread.emulationMillis = 0L;
                lineStart = System.currentTimeMillis();
                idleAddress = newIdleAddress;
                // Detection runs once per start. After this, idleAddress changes only through a
                // loaded save.
                idleDetect = false;
            }
            if (pauseRequested) {
                long pauseStart = System.currentTimeMillis();
                // Time up to the pause is counted. lineStart is reset afterwards, so the pause
                // itself counts in neither total.
                EmulationThread.emulationMillis = pauseStart - lineStart + EmulationThread.emulationMillis;
                while (pauseRequested) {
                    try {
                        // Interrupts are ignored; only clearing pauseRequested ends the wait.
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {}
                }
                lineStart = System.currentTimeMillis();
            }
            // Requests are handled in the order exit, save, load, reset. Exit returns before any
            // save. Saving before loading keeps the state that is about to be replaced, and a
            // reset in the same frame overrides a load.
            if (stopRequested) {
                stopRequested = false;
                if (exitRequested) {
                    exitRequested = false;
                    running = false;
                    return;
                }
                if (saveRequested) {
                    saveRequested = false;
                    try {
                        // The save is a fixed 28-byte header followed by saveState2 and then
                        // saveState. pc takes 2 bytes; ptr, bank and idleAddress take 4 bytes
                        // each, low byte first. The load block reads the same fields in the same
                        // order, so both sides must change together.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        out.write(acc & 0xff);
                        out.write(x & 0xff);
                        out.write(y & 0xff);
                        out.write(carry & 0xff);
                        out.write(result & 0xff);
                        out.write(irqDisable & 0xff);
                        out.write(decimal & 0xff);
                        out.write(breakFlag & 0xff);
                        out.write(unusedFlag & 0xff);
                        out.write(overflow & 0xff);
                        out.write(spareFlag & 0xff);
                        out.write(sp & 0xff);
                        out.write(pc >> 0 & 0xff);
                        out.write(pc >> 8 & 0xff);
                        out.write(ptr >> 0 & 0xff);
                        out.write(ptr >> 8 & 0xff);
                        out.write(ptr >> 16 & 0xff);
                        out.write(ptr >> 24 & 0xff);
                        out.write(bank >> 0 & 0xff);
                        out.write(bank >> 8 & 0xff);
                        out.write(bank >> 16 & 0xff);
                        out.write(bank >> 24 & 0xff);
                        out.write(idleAddress >> 0 & 0xff);
                        out.write(idleAddress >> 8 & 0xff);
                        out.write(idleAddress >> 16 & 0xff);
                        out.write(idleAddress >> 24 & 0xff);
                        // Only the low byte of the cycle remainder is kept, and the load reads it
                        // back sign-extended. Example: -5 is saved as 251 and restored as -5;
                        // values outside -128..127 are not restored.
                        out.write(cycles & 0xff);
                        // The pause flag is saved too, so loading a save taken while paused pauses
                        // again.
                        out.write(pauseRequested ? 255 : 0);
                        saveState2(out);
                        saveState(out);
                        out.close();
                    } catch (Exception e) {}
                }
                int loadOverflow;
                int loadUnused;
                int loadResult;
                int loadIdleAddress;
                int loadIrqDisable;
                int loadY;
                int loadSp;
                int loadSpare;
                int loadCarry;
                int loadX;
                int loadDecimal;
                // Every way out of this block, by break or by falling through, must assign all the
                // load values and savedPtr, savedBank, savedPc, savedBreak, savedCycles and
                // savedAcc, because the statements after the block read them.
                load: {
                    if (loadRequested) {
                        loadRequested = false;
                        ByteArrayInputStream in;
                        int readY;
                        try {
                            // Example: romName "game" and slot 2 give "gamesave2". A null romName
                            // gives "nullsave2".
                            byte[] data = readResource(new StringBuilder(String.valueOf(romName))
                                    .append("save").append(stateSlot).toString());
                            ByteArrayInputStream none = null;
                            // If there is no save, in stays null. The first read then throws, and
                            // the catch below keeps the whole current state.
                            if (data != null) {
                                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                                in = stream;
                            } else {
                                in = none;
                            }
                            // ByteArrayInputStream.read returns -1 past the end, which & 0xff
                            // turns into 255. A short save fills the remaining fields with 255
                            // instead of throwing.
                            acc = in.read() & 0xff;
                            x = in.read() & 0xff;
                            readY = in.read() & 0xff;
                        } catch (Exception e) {
                            savedPtr = ptr;
                            loadIdleAddress = idleAddress;
                            savedBreak = breakFlag;
                            savedPc = pc;
                            loadCarry = carry;
                            savedCycles = cycles;
                            loadUnused = unusedFlag;
                            savedBank = bank;
                            savedAcc = acc;
                            loadIrqDisable = irqDisable;
                            loadX = x;
                            loadOverflow = overflow;
                            loadResult = result;
                            loadDecimal = decimal;
                            loadSp = sp;
                            loadSpare = spareFlag;
                            loadY = y;
                            break load;
                        }
                        int readBreak;
                        try {
                            carry = in.read() & 0xff;
                            result = in.read() & 0xff;
                            irqDisable = in.read() & 0xff;
                            decimal = in.read() & 0xff;
                            readBreak = in.read() & 0xff;
                        } catch (Exception e) {
                            // From here on, each catch keeps the fields read so far and the
                            // current values for the rest.
                            savedPtr = ptr;
                            loadIdleAddress = idleAddress;
                            savedBreak = breakFlag;
                            savedPc = pc;
                            loadCarry = carry;
                            savedCycles = cycles;
                            loadUnused = unusedFlag;
                            savedBank = bank;
                            savedAcc = acc;
                            loadIrqDisable = irqDisable;
                            loadX = x;
                            loadOverflow = overflow;
                            loadResult = result;
                            loadDecimal = decimal;
                            loadSp = sp;
                            loadSpare = spareFlag;
                            loadY = readY;
                            break load;
                        }
                        int readSpare;
                        try {
                            unusedFlag = in.read() & 0xff;
                            overflow = in.read() & 0xff;
                            readSpare = in.read() & 0xff;
                        } catch (Exception e) {
                            savedPtr = ptr;
                            savedBreak = readBreak;
                            savedCycles = cycles;
                            loadIdleAddress = idleAddress;
                            savedBank = bank;
                            savedPc = pc;
                            loadUnused = unusedFlag;
                            loadCarry = carry;
                            loadOverflow = overflow;
                            loadIrqDisable = irqDisable;
                            loadResult = result;
                            savedAcc = acc;
                            loadY = readY;
                            loadX = x;
                            loadSp = sp;
                            loadSpare = spareFlag;
                            loadDecimal = decimal;
                            break load;
                        }
                        int pcLow;
                        try {
                            sp = in.read() & 0xff;
                            pcLow = in.read() & 0xff;
                        } catch (Exception e) {
                            savedPtr = ptr;
                            savedBreak = readBreak;
                            savedCycles = cycles;
                            loadIdleAddress = idleAddress;
                            savedBank = bank;
                            savedPc = pc;
                            loadUnused = unusedFlag;
                            loadCarry = carry;
                            loadOverflow = overflow;
                            loadIrqDisable = irqDisable;
                            loadResult = result;
                            savedAcc = acc;
                            loadY = readY;
                            loadX = x;
                            loadSp = sp;
                            loadSpare = readSpare;
                            loadDecimal = decimal;
                            break load;
                        }
                        int readPc;
                        try {
                            readPc = (in.read() & 0xff) << 8 | pcLow;
                        } catch (Exception e) {
                            savedPtr = ptr;
                            loadUnused = unusedFlag;
                            savedCycles = cycles;
                            savedBank = bank;
                            loadIrqDisable = irqDisable;
                            savedPc = pcLow;
                            savedBreak = readBreak;
                            loadSp = sp;
                            loadOverflow = overflow;
                            loadSpare = readSpare;
                            loadIdleAddress = idleAddress;
                            loadResult = result;
                            loadY = readY;
                            loadCarry = carry;
                            savedAcc = acc;
                            loadX = x;
                            loadDecimal = decimal;
                            break load;
                        }
                        int readPtr;
                        try {
                            readPtr = in.read() & 0xff;
                        } catch (Exception e) {
                            savedPtr = ptr;
                            loadUnused = unusedFlag;
                            savedBreak = readBreak;
                            loadIdleAddress = idleAddress;
                            savedPc = readPc;
                            loadIrqDisable = irqDisable;
                            loadCarry = carry;
                            loadSp = sp;
                            savedCycles = cycles;
                            savedBank = bank;
                            loadSpare = readSpare;
                            savedAcc = acc;
                            loadX = x;
                            loadOverflow = overflow;
                            loadResult = result;
                            loadDecimal = decimal;
                            loadY = readY;
                            break load;
                        }
                        int readBankPart;
                        try {
                            readPtr |= (in.read() & 0xff) << 8;
                            readPtr |= (in.read() & 0xff) << 16;
                            readPtr |= (in.read() & 0xff) << 24;
                            readBankPart = in.read() & 0xff;
                        } catch (Exception e) {
                            savedPtr = readPtr;
                            savedPc = readPc;
                            loadUnused = unusedFlag;
                            savedBreak = readBreak;
                            loadIrqDisable = irqDisable;
                            savedCycles = cycles;
                            savedBank = bank;
                            loadIdleAddress = idleAddress;
                            loadSp = sp;
                            loadSpare = readSpare;
                            loadCarry = carry;
                            loadOverflow = overflow;
                            loadResult = result;
                            savedAcc = acc;
                            loadY = readY;
                            loadX = x;
                            loadDecimal = decimal;
                            break load;
                        }
                        int readBank;
                        try {
                            readBankPart |= (in.read() & 0xff) << 8;
                            readBankPart |= (in.read() & 0xff) << 16;
                            readBank = (in.read() & 0xff) << 24 | readBankPart;
                        } catch (Exception e) {
                            savedPtr = readPtr;
                            loadOverflow = overflow;
                            loadUnused = unusedFlag;
                            savedBreak = readBreak;
                            loadIrqDisable = irqDisable;
                            loadResult = result;
                            loadIdleAddress = idleAddress;
                            loadSp = sp;
                            loadY = readY;
                            loadSpare = readSpare;
                            loadCarry = carry;
                            savedAcc = acc;
                            loadX = x;
                            loadDecimal = decimal;
                            int bankPart = readBankPart;
                            savedPc = readPc;
                            savedCycles = cycles;
                            savedBank = bankPart;
                            break load;
                        }
                        int readIdleAddress;
                        try {
                            readIdleAddress = in.read() & 0xff;
                        } catch (Exception e) {
                            savedPtr = readPtr;
                            savedPc = readPc;
                            loadOverflow = overflow;
                            savedBreak = readBreak;
                            loadResult = result;
                            savedCycles = cycles;
                            loadIdleAddress = idleAddress;
                            loadY = readY;
                            savedBank = readBank;
                            loadCarry = carry;
                            loadUnused = unusedFlag;
                            loadIrqDisable = irqDisable;
                            savedAcc = acc;
                            loadX = x;
                            loadSp = sp;
                            loadSpare = readSpare;
                            loadDecimal = decimal;
                            break load;
                        }
                        int readCycles;
                        try {
                            readIdleAddress |= (in.read() & 0xff) << 8;
                            readIdleAddress |= (in.read() & 0xff) << 16;
                            readIdleAddress |= (in.read() & 0xff) << 24;
                            // The cast sign-extends, matching the single byte written on save.
                            readCycles = (byte) in.read();
                        } catch (Exception e) {
                            savedPtr = readPtr;
                            loadOverflow = overflow;
                            loadCarry = carry;
                            savedBreak = readBreak;
                            loadResult = result;
                            savedAcc = acc;
                            loadIdleAddress = readIdleAddress;
                            loadY = readY;
                            loadX = x;
                            savedPc = readPc;
                            loadDecimal = decimal;
                            savedCycles = cycles;
                            savedBank = readBank;
                            loadUnused = unusedFlag;
                            loadIrqDisable = irqDisable;
                            loadSp = sp;
                            loadSpare = readSpare;
                            break load;
                        }
                        try {
                            // 255 restores a paused state. Any other value, including -1 at the
                            // end of the stream, clears it.
                            pauseRequested = in.read() == 255;
                            // Device state follows the 28-byte header and is read by readState and
                            // then loadState. The header fields above are applied even if these
                            // calls throw.
                            readState(in);
                            loadState(in);
                            in.close();
                            savedPtr = readPtr;
                            savedBank = readBank;
                            loadOverflow = overflow;
                            loadUnused = unusedFlag;
                            savedBreak = readBreak;
                            loadResult = result;
                            loadIdleAddress = readIdleAddress;
                            loadIrqDisable = irqDisable;
                            loadY = readY;
                            loadSp = sp;
                            savedPc = readPc;
                            loadSpare = readSpare;
                            savedCycles = readCycles;
                            loadCarry = carry;
                            savedAcc = acc;
                            loadX = x;
                            loadDecimal = decimal;
                        } catch (Exception e) {
                            savedPtr = readPtr;
                            savedBank = readBank;
                            loadOverflow = overflow;
                            loadUnused = unusedFlag;
                            savedBreak = readBreak;
                            loadResult = result;
                            loadIdleAddress = readIdleAddress;
                            loadIrqDisable = irqDisable;
                            loadY = readY;
                            loadSp = sp;
                            savedPc = readPc;
                            loadSpare = readSpare;
                            savedCycles = readCycles;
                            loadCarry = carry;
                            savedAcc = acc;
                            loadX = x;
                            loadDecimal = decimal;
                        }
                    } else {
                        savedPtr = ptr;
                        loadIdleAddress = idleAddress;
                        savedBreak = breakFlag;
                        savedPc = pc;
                        loadCarry = carry;
                        savedCycles = cycles;
                        loadUnused = unusedFlag;
                        savedBank = bank;
                        savedAcc = acc;
                        loadIrqDisable = irqDisable;
                        loadX = x;
                        loadOverflow = overflow;
                        loadResult = result;
                        loadDecimal = decimal;
                        loadSp = sp;
                        loadSpare = spareFlag;
                        loadY = y;
                    }
                }
                // Reset zeroes low RAM, calls reset and allocateState, restores the start-up
                // register values and takes pc from the vector at 0xFFFC. The idle-loop address
                // and the frame counter are kept.
                if (resetRequested) {
                    // The request is cleared before reset() runs, so a new request raised during
                    // it is kept for a later frame.
                    resetRequested = false;
                    reset();
                    // Indices 0..10239 are zeroed, so memory must be at least that long.
                    for (int address = 0; address < 10240; address++) {
                        memory[address] = 0;
                    }
                    if (trainer != null) {
                        // This copy needs at least 512 bytes in trainer.
                        for (int offset = 0; offset < 512; offset++) {
                            memory[offset + 6144] = trainer[offset];
                        }
                    }
                    allocateState();
                    savedAcc = 0;
                    loadX = 0;
                    loadY = 0;
                    loadSp = 255;
                    loadCarry = 0;
                    loadResult = 0;
                    loadIrqDisable = 1;
                    loadDecimal = 0;
                    savedBreak = 0;
                    loadUnused = 0;
                    loadOverflow = 0;
                    loadSpare = 0;
                    byte bankSlot = 7;
                    int low = memory[banks[bankSlot] + 65532] & 0xff;
                    int bankBase = banks[7];
                    savedPc = (memory[bankBase + 65533] & 0xff) << 8 | low;
                    savedBank = banks[savedPc >> 13];
                    savedPtr = savedPc + savedBank;
                    clearFrame();
                    joypadButtons = 0;
                    turboBToggle = false;
                    turboAToggle = false;
                    frameStart = lineStart;
                    spareFlag = loadSpare;
                    savedY = loadY;
                    savedResult = loadResult;
                    savedDecimal = loadDecimal;
                    savedX = loadX;
                    savedOverflow = loadOverflow;
                    savedSp = loadSp;
                    savedIrqDisable = loadIrqDisable;
                    spriteZeroLine = hitLine;
                    unusedFlag = loadUnused;
                    savedCarry = loadCarry;
                    idleAddress = loadIdleAddress;
                    // This skips the shared copy below, because the reset path has already set
                    // every saved value.
                    continue;
                }
                // The loaded or current values carry into the next frame.
                frameStart = lineStart;
                spareFlag = loadSpare;
                savedY = loadY;
                savedResult = loadResult;
                savedDecimal = loadDecimal;
                savedX = loadX;
                savedOverflow = loadOverflow;
                savedSp = loadSp;
                savedIrqDisable = loadIrqDisable;
                spriteZeroLine = hitLine;
                unusedFlag = loadUnused;
                savedCarry = loadCarry;
                idleAddress = loadIdleAddress;
            } else {
                // With no stop request, every register carries into the next frame unchanged.
                savedPtr = ptr;
                savedBreak = breakFlag;
                savedPc = pc;
                savedCycles = cycles;
                savedCarry = carry;
                savedBank = bank;
                savedIrqDisable = irqDisable;
                savedAcc = acc;
                spriteZeroLine = hitLine;
                savedOverflow = overflow;
                savedX = x;
                savedSp = sp;
                savedResult = result;
                savedDecimal = decimal;
                frameStart = lineStart;
                savedY = y;
            }
        }
    }
}
