package com.fenvonix.nes;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Emulation loop and state engine

public final class EmulationThread extends Thread {
    // 内存区域 Cpu Memory [byte]
    private static byte[] memory;         // 内存: RAM (2K), 卡带 SaveRAM 与 PRG-ROM
    private static byte[] oamData;        // OAM 精灵 数据
    private static char[] nameTableChars; // 解码后的图块数据

    private static byte[] chrMemory;      // PPU 内存 ( 图块列表 Tiles & 图案表 Patterns )

    // 分页表
    private static int[] prgBankOffsets;     // 0x8000->0xE000 (PRG-ROM 页数组)
    private static int[] chrBankOffsets;     // CHR 页数组
    private static int[] nameTableBases;     // PPU 地址 1K 页基址数组
    private static int frameStatus = 0;      // 手柄按键状态
    private static int joy1ShiftReg = 0;     // 手柄1的移位寄存器值
    static   boolean    isRunning;

    // PPU Registers
    private static int[] paletteSlots;  // 调色板数组
    private static int[] paletteValues; // 调色板颜色值
    private static int[] colorLookup;   // 颜色索引 -> 颜色值
    private static int   controlBits;
    protected static int ppuMask;
    private static int   ppuStatus;
    private static int   bankOffsetA;
    private static int   attrShift;
    private static int   vramAddress;
    private static int   attributeIndex;
    private static int   fineXScroll;
    private static int   latchP;
    private static int   latchQ;
    private static int   oamLatch;
    private static int   oamAddr;
    private static int   bitmapCounter;
    private static boolean writeToggle;
    private static int   bankIndex;

    // 卡带设置
    protected static boolean chrRamEnabled;
    protected static int chrMode;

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
            prgBankOffsets[i] =  (((int) (is.read() & 0xFF)) << 0);
            prgBankOffsets[i] |= (((int) (is.read() & 0xFF)) << 8);
            prgBankOffsets[i] |= (((int) (is.read() & 0xFF)) << 16);
            prgBankOffsets[i] |= (((int) (is.read() & 0xFF)) << 24);
        }
        // Only 255 counts as true, matching the 255/0 that saveState2 writes.
        chrRamEnabled = (is.read() == 255);
        joy1ShiftReg = (is.read());

        for (i = 0; i < paletteSlots.length; i++) {
            paletteSlots[i] = (is.read() & 0xFF);
        }
        controlBits = (is.read() & 0xFF);
        ppuMask = (is.read() & 0xFF);
        ppuStatus = (is.read() & 0xFF);
        bankOffsetA = (is.read() & 0xFF);
        attrShift = (is.read() & 0xFF);
        vramAddress =  (((int) (is.read() & 0xFF)) << 0);
        vramAddress |= (((int) (is.read() & 0xFF)) << 8);
        vramAddress |= (((int) (is.read() & 0xFF)) << 16);
        vramAddress |= (((int) (is.read() & 0xFF)) << 24);
        attributeIndex =  (((int) (is.read() & 0xFF)) << 0);
        attributeIndex |= (((int) (is.read() & 0xFF)) << 8);
        attributeIndex |= (((int) (is.read() & 0xFF)) << 16);
        attributeIndex |= (((int) (is.read() & 0xFF)) << 24);
        fineXScroll = (is.read() & 0xFF);
        bitmapCounter = (is.read() & 0xFF);
        latchP = (is.read() & 0xFF);
        latchQ = (is.read() & 0xFF);

        for (i = 0; i < nameTableBases.length; i++) {
            nameTableBases[i] = (((int) (is.read() & 0xFF)) << 0);
            nameTableBases[i] |= (((int) (is.read() & 0xFF)) << 8);
            nameTableBases[i] |= (((int) (is.read() & 0xFF)) << 16);
            nameTableBases[i] |= (((int) (is.read() & 0xFF)) << 24);
        }
        for (i = 0; i < chrBankOffsets.length; i++) {
            chrBankOffsets[i] = (((int) (is.read() & 0xFF)) << 0);
            chrBankOffsets[i] |= (((int) (is.read() & 0xFF)) << 8);
            chrBankOffsets[i] |= (((int) (is.read() & 0xFF)) << 16);
            chrBankOffsets[i] |= (((int) (is.read() & 0xFF)) << 24);
        }

        // The CHR byte count depends on chrMode, so a state must be loaded with the same chrMode
        // it was saved with.
        cnt = 0x2000;
        if (chrMode == 0) {
            cnt = 0x4000;
        }
        for (i = 0; i < cnt; i++) {
            char d;

            chrMemory[i] = (byte)is.read();
            // Bytes from 0x2000 up are also decoded into nameTableChars. This waits for the byte
            // with bit 3 set, because its partner at i^8 was read 8 iterations earlier and is
            // already in place.
            if ((i & 8) != 0 && i >= 0x2000) {
                int v, v2, pos;

                v = chrMemory[i^8] & 0xFF;
                v2 = chrMemory[i] & 0xFF;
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
                nameTableChars[pos] = d;
            }
        }

        writeToggle = (is.read() == 255);
        bankIndex = (is.read() & 0xFF);

        for (i = 0; i < oamData.length; i++) {
            oamData[i] = (byte)is.read();
        }
        // oamLatch is not in the stream. It is rebuilt from OAM byte 0, as after a DMA.
        oamLatch = (oamData[0] & 0xFF);
        oamAddr = (is.read() & 0xFF);

        // Must run after paletteSlots and ppuMask are restored. paletteValues is not stored and is
        // rebuilt here.
        buildPalette();
    }

    /**
     * nameTableChars and paletteValues are not written. loadState2 rebuilds them from chrMemory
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
        os.write((chrRamEnabled ? 255 : 0));
        os.write((joy1ShiftReg & 0xFF));
        for (i = 0; i < paletteSlots.length; i++) {
            os.write(paletteSlots[i] & 0xFF);
        }

        os.write((controlBits & 0xFF));
        os.write((ppuMask & 0xFF));
        os.write((ppuStatus & 0xFF));
        os.write((bankOffsetA & 0xFF));
        os.write((attrShift & 0xFF));
        os.write((vramAddress>>0) & 0xFF);
        os.write((vramAddress>>8) & 0xFF);
        os.write((vramAddress>>16) & 0xFF);
        os.write((vramAddress>>24) & 0xFF);
        os.write((attributeIndex>>0) & 0xFF);
        os.write((attributeIndex>>8) & 0xFF);
        os.write((attributeIndex>>16) & 0xFF);
        os.write((attributeIndex>>24) & 0xFF);
        os.write((fineXScroll & 0xFF));
        os.write((bitmapCounter) & 0xFF);
        os.write((latchP & 0xFF));
        os.write((latchQ & 0xFF));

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
        if (chrMode == 0) {
            cnt = 0x4000;
        }
        for (i = 0; i < cnt; i++) {
            os.write((int)(chrMemory[i] & 0xFF));
        }

        os.write((writeToggle ? 255 : 0));
        os.write((bankIndex & 0xFF));
        for (i = 0; i < oamData.length; i++) {
            os.write((int) (oamData[i] & 0xFF));
        }
        os.write((oamAddr & 0xFF));
    }

    /**
     * Dispatches on the 8K region: 0 is RAM, 1 the PPU registers, 2 the ports at 0x4000-0x5FFF, 3
     * SaveRAM, and 4-7 PRG.
     */
    private static final int readMemory(int addr) {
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
                        // The low 5 bits come from latchQ.
                        ppuStatus &= 0x7F;
                        latchQ = (val & 0xE0) | (latchQ & 0x1F);
                        return latchQ;
                    }
                    // 读取 PPU 内存数据寄存器
                    case 7: {
                        // Buffered read: this returns the byte fetched by the previous read and
                        // fetches the next one, so the first read after setting an address returns
                        // stale data.
                        latchQ = latchP;
                        addr = vramAddress & 0x3FFF;
                        vramAddress += bankIndex;

                        if (addr < 0x3000) {
                            latchP = chrMemory[(nameTableBases[addr >> 10]) + (addr & 0x03FF)] & 0xFF;
                            return latchQ;
                        }

                        // 0x3000-0x3FFF is folded onto 0x2000-0x2FFF, which also covers 0x3F00 and
                        // up on reads.
                        latchP = chrMemory[(nameTableBases[((addr & 0xEFFF) >> 10)] + (addr & 0x03FF))] & 0xFF;
                        return latchQ;
                    }
                    default:
                        return latchQ;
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

    private static final void writeMemory(int addr, int value) {
        // Write Registers

        switch (addr >> 13) {
            // RAM area
            case 0: {
                memory[addr&0x7FF] = (byte) value;
                break;
            }
            case 1: {
                // Every register write lands in latchQ, which reads of write-only registers
                // return.
                latchQ = value;
                switch (addr & 7) {
                    // PPU Control
                    case 0: {
                        controlBits = value;

                        // Bit 4 selects 4, bit 3 sets attrShift, and bit 2 picks a step of 32
                        // rather than 1 after each data access.
                        bankOffsetA = ((value & 0x10) != 0) ? 4 : 0;
                        attrShift = ((value & 0x08) != 0) ? 4 : 0;
                        bankIndex = ((value & 0x04) != 0) ? 32 : 1;
                        // Bits 0-1 go to bits 10-11 and leave the rest of attributeIndex intact.
                        attributeIndex &= 0xF3FF;
                        attributeIndex |= ((value & 3) << 10);
                        break;
                    }
                    // PPU mask
                    case 1: {
                        int old = ppuMask;
                        ppuMask = value;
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
                        bitmapCounter = (value & 7);
                        break;
                    }
                    case 4: {
                        // While the counter is below 8, oamAddr is ignored. After that, bytes 0-7
                        // are protected.
                        if (bitmapCounter >= 8) {
                            if (oamAddr >= 8) {
                                oamData[oamAddr] = (byte) value;
                            }
                        } else {
                            oamData[bitmapCounter] = (byte) value;
                            if (bitmapCounter == 0) {
                                oamLatch = value;
                            }
                        }
                        // oamAddr wraps at 256, so oamData needs at least 256 entries. This also
                        // holds for the DMA copy.
                        oamAddr = (oamAddr + 1) & 0xFF;
                        bitmapCounter = (bitmapCounter + 1) & 0xFF;
                        break;
                    }
                    // PPU scroll
                    case 5: {
                        writeToggle = !writeToggle;
                        if (writeToggle) {
                            // First write: value 0x2B puts 5 in bits 0-4 and 3 in fineXScroll.
                            attributeIndex &= 0xFFE0;
                            attributeIndex |= (value >> 3);
                            fineXScroll = (value & 7);
                        } else {
                            // Second write: bits 3-7 go to bits 5-9, and bits 0-2 go to bits
                            // 12-14.
                            attributeIndex &= 0x8C1F;
                            attributeIndex |= ((value & 0xF8) << 2);
                            attributeIndex &= 0x8FFF;
                            attributeIndex |= ((value & 7) << 12);
                        }
                        break;
                    }
                    // PPU VRAM addr
                    case 6: {
                        writeToggle = !writeToggle;
                        if (writeToggle) {
                            // The 0x00FF mask also clears bit 14, so the 6 bits written become the
                            // whole high part.
                            attributeIndex &= 0x00FF;
                            attributeIndex |= ((value & 0x3F) << 8);
                        } else {
                            attributeIndex &= 0xFF00;
                            attributeIndex |= value;
                            // Only the second write changes vramAddress. The first changes only
                            // attributeIndex.
                            vramAddress = attributeIndex;
                        }
                        break;
                    }
                    // PPU Data, VRAM write
                    case 7: {
                        addr = vramAddress & 0x3FFF;
                        vramAddress += (bankIndex);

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
                            // Palette writes never reach chrMemory.
                            return;
                        }
                        if (addr >= 0x3000) {
                            addr = addr & 0xEFFF;
                        }

                        addr = nameTableBases[(addr >> 10)] + (addr & 0x03FF);

                        // This is an index into chrMemory after mapping. Below 0x2000 the byte is
                        // stored plainly, with no decode.
                        if (addr < 0x2000) {
                            chrMemory[addr] = (byte) value;
                            return;
                        }

                        // CHR RAM used: manually decode bitplanes
                        if (chrMode == 0) {
                            // When chrMode is not 0, writes that map to 0x2000 or higher are
                            // dropped.
                            int v, v2;

                            chrMemory[addr] = (byte) value;

                            // Decoding waits for the byte with bit 3 set and pairs it with the
                            // byte at addr^8. This is the same layout as loadState2.
                            if ((addr & 8) != 0) {
                                v = chrMemory[addr^8] & 0xFF;
                                v2 = value;
                                addr = (((addr & ~0xF) >> 1) | (addr & 7))-0x1000;
                                nameTableChars[addr] =  (char)(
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
                            oamLatch = oamData[0] & 0xFF;
                            break;
                        }
                        // 手柄读写
                        case 0x16: {
                            if ((value & 1) == 0) {
                                // The buttons are latched only when bit 0 is 0. Reads at 0x4016
                                // then shift them out, low bit first, with zeros after 8.
                                joy1ShiftReg = frameStatus;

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
                // When chrRamEnabled is false, SaveRAM writes are dropped but reads still work.
                if (chrRamEnabled) {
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

        runCpuLoop();

        // This is reached only when runCpuLoop returns. If it throws, isRunning stays true.
        isRunning = false;
    }
}
