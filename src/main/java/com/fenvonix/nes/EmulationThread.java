package com.fenvonix.nes;

// Emulator state and the helpers that map PRG and CHR banks from the bank registers.
public final class EmulationThread extends Thread {

    private static int cycleX;
    private static int rasterLine;
    private static char[] code;
    protected static long frameTimeA;
    protected static EmulatorHost app;
    private static byte[] romBuffer;
    private static int[] statusFlags;
    private static String resourceName;
    protected static long frameTimeB;
    private static byte[] sram;
    private static byte[] vram;
    private static int bankCount;
    static boolean isRunning;
    private static int bankMode;
    private static boolean bVerticalMirror = false;
    private static int commandRegister = 0;
    private static int latchValue = 0;
    private static int prgMode = 0;
    private static int tileCol0 = 0;
    private static int tileCol1 = 0;
    private static int tileCol2 = 0;
    private static int tileCol3 = 0;
    private static int tileColumn = 0;
    private static int tileRow = 0;
    private static int irqReload = 0;
    private static int dmcFrequency = 0;
    private static int frameCounterMode = 0;
    private static int irqLatch = 0;
    private static int irqCounter = 0;
    private static int bankRegister6 = 0;
    /**
     * Starting at 1 rather than 0 means the two switchable 8k slots show banks 0 and 1 before any
     * register write.
     */
    private static int bankRegister7 = 1;
    private static int bankRegister0 = 0;
    private static int bankRegister1 = 0;
    private static int bankRegister2 = 0;
    private static int bankRegister3 = 0;
    private static int bankRegister4 = 0;
    private static int bankRegister5 = 0;
    private static boolean paused = false;
    private static int frameStatus = 0;
    private static int joy1ShiftReg = 0;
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
    private static final short[] volumeTable = new short[] {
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
    private static int controlBits = 0;
    protected static int frameSkip = 0;
    private static int attrBits = 0;
    private static int ppuStatus = 0;
    private static int bankOffset = 4;
    private static int vramAddress = 0;
    private static int fineXScroll = 0;
    private static int tempAddress = 0;
    private static int readBuffer = 0;
    private static int writeToggle = 0;
    private static byte[] oamRam = new byte[256];
    private static int oamAddr = 0;
    private static int bitmapCounter = 0;
    private static int spriteCount = 0;
    private static boolean spriteZeroHit = false;
    private static int[] channelLevels = new int[12];
    private static int[] channelEnvelopes = new int[8];
    protected static boolean horizontalMirror = false;
    private static boolean irqPending = false;
    private static int bankIndex = 1;
    private static int lastBank = -1;
    private static int currentBank = -1;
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
    private static int lastKey = -1;
    private static int lastButton = -1;
    private static int inputIndex = 0;
    private static int inputPhase = 0;
    private static int chrBanks = 0;
    private static boolean audioEnabled = false;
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

    // Maps four 8k banks from the current tile row and the low five bits of each column.
    private final static void flushBlock() {
        // Each column is masked to 0..31, so all four banks fall inside the same 32-bank row. For
        // example, tileRow 2 with tileCol0 37 gives 2 * 32 + 5 = 69.
        setBanks8k(tileRow * 32 + (tileCol0 & 31), tileRow * 32 + (tileCol1 & 31), tileRow * 32 + (tileCol2 & 31), tileRow * 32 + (tileCol3 & 31));
    }

    // Maps the two switchable 8k banks and the two fixed last banks, swapped when bit 6 is set.
    private final static void flushScanline() {
        // bankCount - 2 and bankCount - 1 are the last two banks, so with 16 banks they are 14 and
        // 15. A bankCount below 2 would produce a negative bank number.
        if (isVerticalFlip()) setBanks8k(bankCount - 2, bankRegister7, bankRegister6, bankCount - 1);
        else setBanks8k(bankRegister6, bankRegister7, bankCount - 2, bankCount - 1);
    }

    // Maps the eight 1k banks, with the 2k pairs moved to the upper half when bit 7 is set.
    private final static void flushPixels() {
        // Both bankMode branches place the same banks in the same slots. Nonzero mode maps all
        // eight in one call, and zero mode maps them one slot at a time. bankRegister0 and
        // bankRegister1 each fill two adjacent slots with consecutive banks, so a value of 4 maps
        // banks 4 and 5.
        if (bankMode!=0) if (isHorizontalFlip()) setBanks1k(bankRegister2,
        bankRegister3, bankRegister4, bankRegister5, bankRegister0,
        bankRegister0 + 1, bankRegister1, bankRegister1 + 1); else
        setBanks1k(bankRegister0, bankRegister0 + 1, bankRegister1,
        bankRegister1 + 1, bankRegister2, bankRegister3, bankRegister4,
        bankRegister5);
        else if (isHorizontalFlip()) {
            // With bit 7 set, the four single 1k registers go to the lower slots 0..3 and the two
            // pairs go to slots 4..7.
            setBank1k(0, bankRegister2);
            setBank1k(1, bankRegister3);
            setBank1k(2, bankRegister4);
            setBank1k(3, bankRegister5);
            setBank1k(4, bankRegister0 + 0);
            setBank1k(5, bankRegister0 + 1);
            setBank1k(6, bankRegister1 + 0);
            setBank1k(7, bankRegister1 + 1);
        }
        else {
            // With bit 7 clear, the pairs take the lower slots 0..3 and the single registers take
            // slots 4..7.
            setBank1k(0, bankRegister0 + 0);
            setBank1k(1, bankRegister0 + 1);
            setBank1k(2, bankRegister1 + 0);
            setBank1k(3, bankRegister1 + 1);
            setBank1k(4, bankRegister2);
            setBank1k(5, bankRegister3);
            setBank1k(6, bankRegister4);
            setBank1k(7, bankRegister5);
        }
    }

    private final static boolean isHorizontalFlip() {
        // statusFlags must already hold at least one entry before any flush runs. Otherwise this
        // read throws instead of returning false.
        return (statusFlags[0] & 0x80) != 0;
    }

    private final static boolean isVerticalFlip() {
        return (statusFlags[0] & 0x40) != 0;
    }
}
