package com.fenvonix.nes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Runs the emulation on its own thread. Every field is static, so all instances read and write one
 * shared machine state.
 */
public final class EmulationThread extends Thread {
    /**
     * Despite the name, this accumulates milliseconds from System.currentTimeMillis: the time
     * spent between timestamps outside the render calls. It is reset to zero at start and when
     * idle detection finishes.
     */
    protected static long renderNanos;
    protected static EmulatorHost app;
    /**
     * This is the prefix of the save resource name read by the load path.
     */
    private static String romName;
    /**
     * This accumulates milliseconds spent inside renderFrame and the per-scanline render calls,
     * including the repaint on line 239.
     */
    protected static long pollNanos;
    /**
     * This is CPU-side memory for emulate. It must cover every CPU address plus its banks offset,
     * the stack page at 256 + sp, and the 10240 bytes cleared on reset.
     */
    private static byte[] ramBytes;
    /**
     * When non-null, its first 512 bytes are copied to indices 6144..6655 of ramBytes on every
     * reset, so it must hold at least 512 bytes.
     */
    private static byte[] chrBytes;
    /**
     * This is read once when emulate starts, to decide whether scanlineIrq is consulted. Later
     * changes have no effect on a running loop.
     */
    private static boolean debugFlag = false;
    /**
     * Bits 0 and 1 follow the parity of the frame counter while toggleBit0 and toggleBit1 are set.
     * It is cleared to 0 at start and on reset.
     */
    private static int frameStatus = 0;
    private static boolean toggleBit0;
    private static boolean toggleBit1;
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
    protected static int renderMask;
    /**
     * emulate sets bit 7 on scanline 241 and bit 6 on the line after the sprite-zero line in
     * overscan mode, and clears both on line 261. Other bits are left alone.
     */
    private static int ppuStatus;
    /**
     * In non-overscan mode this is updated per scanline. Bits 12-14 count 0-7, bits 5-9 step per
     * row and wrap at 29 (flipping bit 11) or 31, and bits 0-4 and 10 are copied from
     * attributeIndex.
     */
    private static int vramAddress;
    /**
     * In non-overscan mode with rendering enabled, this is copied in full into vramAddress at the
     * start of every frame, and its bits 0-4 and 10 again before each drawn scanline.
     */
    private static int attributeIndex;
    /**
     * In overscan mode the sprite-zero line is scanlineBase + 1; a result of 240 or more disables
     * it for the frame.
     */
    private static int scanlineBase;
    /**
     * This is indexed by scanline 0..239, so it must have at least 240 entries. A set entry makes
     * that line call checkSprite0Hit instead of renderScanline.
     */
    private static boolean[] scanlineFlags;
    /**
     * When set, the CPU runs in chunks up to the sprite-zero line, 240 and 260, and the whole
     * frame is rendered once on line 240. When clear, each visible line is run and rendered
     * separately.
     */
    protected static boolean overscan;
    /**
     * Every frameInterval-th frame is drawn. It must not be zero, or the modulo in emulate throws
     * ArithmeticException.
     */
    protected static int frameInterval;
    /**
     * This is indexed by CPU address >> 13, giving slot 0..7. Adding the entry to an address in
     * that 8 KB slot gives its index in ramBytes; slot 7 holds the interrupt vectors.
     */
    private static int[] vectorTable;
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
    protected static boolean saveRequested;
    protected static boolean loadRequested;
    protected static boolean resetRequested;
    /**
     * This gates the other requests and is cleared at the end of the frame in which it is seen.
     */
    protected static boolean stopRequested;
    /**
     * This is appended after romName and "save" to name the save resource.
     */
    protected static int slot;

    /**
     * Main emulation loop: runs the CPU scanline by scanline, renders frames and
     * handles pause, save, load, reset and exit requests between frames.
     */
    private static final void emulate() {
        // memory is the array held in ramBytes when emulate starts. Writes into that array are
        // seen here, but assigning a new array to ramBytes later is not.
        byte[] memory = ramBytes;
        int initCycles = 0;
        int initAcc = 0;
        // The zero and negative flags are never stored. The zero flag is result == 0 and the
        // negative flag is bit 7 of result, so an initial result of 0 starts with the zero flag
        // set.
        int initResult = 0;
        int savedX = 0;
        int initY = 0;
        int savedSp = 255;
        int savedCarry = 0;
        // Interrupt-disable starts set, so the scanline interrupt is refused until the program
        // clears it.
        int savedIrqDisable = 1;
        int initDecimal = 0;
        int initBreak = 0;
        int initUnused = 0;
        int savedOverflow = 0;
        int initSpare = 0;
        // No array index is -1, so nothing is skipped as idle during warm-up.
        int initIdleAddress = -1;
        // This holds 100 candidate jump targets, each with a hit count. A slot whose hit count is
        // 0 is treated as free.
        byte candidateCount = 100;
        int[] idleCandidates = new int[candidateCount];
        int[] idleHits = new int[100];
        // banks is the array held in vectorTable when emulate starts. Writes to its entries are
        // seen at the next lookup, but assigning a new array to vectorTable is not.
        int[] banks = vectorTable;
        // reset vector
        int initPc = memory[banks[7] + 65532] & 0xff | (memory[banks[7] + 65533] & 0xff) << 8;
        // initPc >> 13 picks the 8 KB slot. Example: a reset vector of 0xC000 gives slot 6, so
        // execution starts at index 0xC000 + banks[6].
        int initBank = banks[initPc >> 13];
        // ptr, later pos, is the running index into memory. pc only records the last jump or
        // vector target, and ptr - bank recovers the CPU address whenever a return address is
        // pushed.
        int initPtr = initPc + initBank;
        for (int index = 0; index < idleHits.length; index++) {
            idleHits[index] = 0;
        }
        // frame starts 50 frames before zero. Idle-loop detection runs over these warm-up frames
        // and is decided when frame first reaches 0.
        int initFrame = -50;
        // Idle-loop detection is active only during warm-up; after frame 0 it is switched off for
        // good.
        boolean initIdleDetect = true;
        int spriteZeroLine = 0;
        // This is a millisecond timestamp that the first frame's timing is measured from.
        long frameStart = System.currentTimeMillis();
        EmulationThread.pollNanos = 0L;
        EmulationThread.renderNanos = 0L;
        // The scanline interrupt source is consulted only if debugFlag was set when the loop
        // started.
        boolean irqEnabled = debugFlag;
        clearFrame();
        boolean initStatus = false;
        frameStatus = initStatus ? 1 : 0;
        toggleBit1 = false;
        toggleBit0 = false;
        running = true;
        int savedBreak = initBreak;
        int savedY = initY;
        int spareFlag = initSpare;
        int savedDecimal = initDecimal;
        int savedResult = initResult;
        int idleAddressCopy = initIdleAddress;
        int savedPc = initPc;
        int savedCycles = initCycles;
        int idleAddress = idleAddressCopy;
        boolean idleDetectCopy = initIdleDetect;
        int savedPtr = initPtr;
        boolean idleDetect = idleDetectCopy;
        int frameCopy = initFrame;
        int savedAcc = initAcc;
        int frame = frameCopy;
        int unusedCopy = initUnused;
        int savedBank = initBank;
        int unusedFlag = unusedCopy;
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
            if (overscan) {
                // Example: scanlineBase 30 makes hitLine 31, so bit 6 of ppuStatus is set at the
                // start of line 32.
                spriteZeroLine = scanlineBase + 1;
                if (spriteZeroLine >= 240) {
                    spriteZeroLine = -1;
                    hitLine = spriteZeroLine;
                } else {
                    hitLine = spriteZeroLine;
                }
            } else {
                // Each non-overscan frame starts vramAddress from attributeIndex in full, and the
                // per-line updates build on that.
                if ((renderMask & 0x18) != 0) {
                    vramAddress = attributeIndex;
                }
                hitLine = spriteZeroLine;
            }
            int firstLine = 0;
            int line = firstLine;
            // These are fresh working copies of the registers for this frame. The saved values are
            // rewritten only after the last scanline, so each register passes through saved,
            // per-line and op copies, and a new register must be added to all three, to save and
            // load, and to reset.
            int irqDisable = savedIrqDisable;
            int bank = savedBank;
            int cycles = savedCycles;
            int breakFlag = savedBreak;
            int overflowCopy = savedOverflow;
            int acc = savedAcc;
            int carry = savedCarry;
            int pc = savedPc;
            int ptr = savedPtr;
            int decimalCopy = savedDecimal;
            int result = savedResult;
            int sp = savedSp;
            int x = savedX;
            int overflow = overflowCopy;
            int yCopy = savedY;
            long lineStart = frameStart;
            int decimal = decimalCopy;
            int y = yCopy;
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
                        } else if (overscan && line == hitLine + 1 && (renderMask & 0x18) != 0) {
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
                    if (overscan) {
                        // skip idle scanlines in one step
                        if (line <= 239) {
                            // Past the sprite-zero line, or with hitLine at -1, the rest of the
                            // visible area runs in one chunk that ends as line 240.
                            if (line > hitLine) {
                                // Example: at line 0 with hitLine 31, 31 * 116 = 3596 cycles are
                                // added and the chunk ends as line 31, so the next pass is line
                                // 32.
                                lineCycles += (240 - line) * 116;
                                int skipLine = 240;
                                runLine = skipLine;
                            } else if (line < hitLine) {
                                lineCycles += (hitLine - line) * 116;
                                int skipLine = hitLine;
                                runLine = skipLine;
                            } else {
                                runLine = line;
                            }
                        } else if (line >= 242 && line <= 259) {
                            lineCycles += (260 - line) * 116;
                            int skipLine = 260;
                            runLine = skipLine;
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
                                    remaining -= 4;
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
                    // The line is finished. execLine may be later than line when overscan merged
                    // scanlines, and opPc and opBank hold the last jump target and its bank.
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
                    int breakCopy = breakFlag;
                    execCycles = lineCycles;
                    execBreak = breakCopy;
                }
                int endSp;
                int endIrqDisable;
                int endBank;
                int endCycles;
                int endPc;
                int endPos;
                // mapper interrupt request
                if (irqEnabled && scanlineIrq(execLine) != 0 && execIrqDisable == 0) {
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
                if (drawFrame && overscan && execLine == 240 && (renderMask & 0x18) != 0) {
                    long renderStart = System.currentTimeMillis();
                    long emulatedTime = EmulationThread.renderNanos;
                    // lineStart is reused as the time since the last timestamp and added to
                    // renderNanos; lineEnd becomes the new timestamp.
                    lineStart = renderStart - lineStart;
                    EmulationThread.renderNanos = emulatedTime + lineStart;
                    // The frame number is published to EmulatorHost before each render call.
                    EmulatorHost.frameCounter = frame;
                    // Exceptions from renderFrame are discarded so that the loop and the timing
                    // totals carry on.
                    try {
                        renderFrame();
                    } catch (Exception e) {}
                    lineEnd = System.currentTimeMillis();
                    long renderedTime = EmulationThread.pollNanos;
                    renderStart = lineEnd - renderStart;
                    EmulationThread.pollNanos = renderedTime + renderStart;
                } else {
                    // Nothing was rendered, so the timestamp does not advance.
                    lineEnd = lineStart;
                }
                // Non-overscan mode renders each visible line right after it runs, when rendering
                // is enabled. Frames that are not drawn still call checkSprite0Hit on every
                // visible line.
                if (!overscan && execLine < 240 && (renderMask & 0x18) != 0) {
                    if (drawFrame) {
                        // This copies bits 0-4 and 10 from attributeIndex and keeps the rest;
                        // 0xfbe0 is the complement of 0x41f in 16 bits.
                        vramAddress &= 0xfbe0;
                        vramAddress |= attributeIndex & 0x41f;
                        long drawStart = System.currentTimeMillis();
                        EmulationThread.renderNanos = drawStart - lineEnd + EmulationThread.renderNanos;
                        EmulatorHost app = EmulationThread.app;
                        EmulatorHost.frameCounter = frame;
                        // Lines flagged in scanlineFlags call checkSprite0Hit instead of
                        // renderScanline.
                        if (scanlineFlags[execLine]) {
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
                        EmulationThread.pollNanos = lineEnd - drawStart + EmulationThread.pollNanos;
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
                int nextLine = execLine + 1;
                line = nextLine;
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
            if (toggleBit0) {
                // Example: after frame 7, bit 0 of frameStatus is 1. Bit 1 gets the same parity
                // when toggleBit1 is set.
                frameStatus = frameStatus & 0xfe | frame & 1;
            }
            if (toggleBit1) {
                frameStatus = frameStatus & 0xfd | (frame & 1) << 1;
            }
            // after the warm-up frames, pick the most frequent jump target as the idle loop
            if (idleDetect && frame == 0) {
                int best = 0;
                boolean idleDetectOff = false;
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
                EmulationThread.pollNanos = 0L;
                EmulationThread.renderNanos = 0L;
                long now = System.currentTimeMillis();
                lineStart = now;
                idleAddress = newIdleAddress;
                // Detection runs once per start. After this, idleAddress changes only through a
                // loaded save.
                idleDetect = idleDetectOff;
            }
            if (pauseRequested) {
                long pauseStart = System.currentTimeMillis();
                // Time up to the pause is counted. lineStart is reset afterwards, so the pause
                // itself counts in neither total.
                EmulationThread.renderNanos = pauseStart - lineStart + EmulationThread.renderNanos;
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
                                    .append("save").append(slot).toString());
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
                    savedPtr = 0;
                    // The request is cleared before reset() runs, so a new request raised during
                    // it is kept for a later frame.
                    resetRequested = savedPtr != 0;
                    reset();
                    // Indices 0..10239 are zeroed, so ramBytes must be at least that long.
                    for (int address = 0; address < 10240; address++) {
                        memory[address] = 0;
                    }
                    if (chrBytes != null) {
                        // This copy needs at least 512 bytes in chrBytes.
                        for (int offset = 0; offset < 512; offset++) {
                            memory[offset + 6144] = chrBytes[offset];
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
                    // savedBank holds the offset 65533 for one line, then the bank of the start
                    // address.
                    savedBank = 65533;
                    savedPc = (memory[bankBase + savedBank] & 0xff) << 8 | low;
                    savedBank = banks[savedPc >> 13];
                    savedPtr = savedPc + savedBank;
                    clearFrame();
                    frameStatus = 0;
                    toggleBit1 = false;
                    toggleBit0 = false;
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
                int finalY = y;
                frameStart = lineStart;
                savedY = finalY;
            }
        }
    }
}
