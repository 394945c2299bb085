package com.fenvonix.nes;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * All mapper state is static and shared by every method; inputIndex picks the branch of each
 * switch, and a value with no matching case leaves everything unchanged.
 */
public final class EmulationThread extends Thread {

    /**
     * Applies one CPU write to the mapper selected by inputIndex. Only address bits matter here,
     * never the bus value of other writes, except for the serial state kept between calls in case
     * 1.
     */
    private static final void writeRegister(int address, int value) {
        switch (inputIndex) {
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
                                if (screenSize == 1024) {
                                    if ((registers[0] & 0x10) != 0) {
                                        // With bit 4 of register 0 set, the first such write only
                                        // arms latchToggle. The second one combines bit 4 of
                                        // registers 1 and 2 into chrLatch0 (0..3) before
                                        // flushBlock runs.
                                        if (latchToggle != 0) {
                                            chrLatch0 = (registers[1] & 0x10) >> 4;
                                            if ((registers[0] & 0x08) != 0) {
                                                chrLatch0 |= (registers[2] & 0x10) >> 3;
                                            }
                                            flushBlock();
                                            latchToggle = 0;
                                        } else {
                                            latchToggle = 1;
                                        }
                                    } else {
                                        // Without that mode, one bit picks either latch value 0 or
                                        // 3.
                                        chrLatch0 = (registers[1] & 0x10) != 0 ? 3 : 0;
                                        flushBlock();
                                    }
                                } else if (screenSize == 512 && chrBanks1k == 0) {
                                    chrLatch0 = (registers[1] & 0x10) >> 4;
                                    flushBlock();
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
                                if (screenSize == 1024) {
                                    if ((registers[0] & 0x08) != 0) {
                                        if (latchToggle != 0) {
                                            chrLatch0 = (registers[1] & 0x10) >> 4;
                                            chrLatch0 |= (registers[2] & 0x10) >> 3;
                                            flushBlock();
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
                                        slot2 = lastBank;
                                        slot3 = secondLastBank;
                                    } else if (screenSize == 1) {
                                        slot0 = 0;
                                        slot1 = 1;
                                        slot2 = value;
                                        slot3 = value + 1;
                                    }
                                } else {
                                    slot0 = value;
                                    slot1 = value + 1;
                                    if (screenSize == 1) {
                                        slot2 = value + 2;
                                        slot3 = value + 3;
                                    }
                                }
                                // flushBlock runs even when neither slot branch changed anything.
                                flushBlock();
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
                        flushPixels();
                        flushScanline();
                        break;
                    case 0x8001:
                        registers[1] = value;
                        value = registers[1];
                        // The low three bits of register 0 choose which bank register receives
                        // this write.
                        switch (registers[0] & 0x07) {
                            case 0:
                                // Bit 0 is cleared, so registers 0 and 1 always hold even bank
                                // numbers.
                                bankRegister0 = (value & 0xFE);
                                flushPixels();
                                break;
                            case 1:
                                bankRegister1 = (value & 0xFE);
                                flushPixels();
                                break;
                            case 2:
                                bankRegister2 = value;
                                flushPixels();
                                break;
                            case 3:
                                bankRegister3 = value;
                                flushPixels();
                                break;
                            case 4:
                                bankRegister4 = value;
                                flushPixels();
                                break;
                            case 5:
                                bankRegister5 = value;
                                flushPixels();
                                break;
                            case 6:
                                // Registers 6 and 7 are flushed through flushScanline, and the
                                // other six through flushPixels.
                                bankRegister6 = value;
                                flushScanline();
                                break;
                            case 7:
                                bankRegister7 = value;
                                flushScanline();
                                break;
                        }
                        break;
                    case 0xA000:
                        registers[2] = value;
                        // While mirrorLocked is set, mirroring writes are stored but take no
                        // effect.
                        if (!mirrorLocked) {
                            if ((value & 0x01) != 0) {
                                setNameTables(0, 0, 1, 1);
                            } else {
                                setNameTables(0, 1, 0, 1);
                            }
                        }
                        break;
                    case 0xA001:
                        registers[3] = value;
                        // Only bit 7 decides ramEnabled; the other bits are kept in registers[3]
                        // alone.
                        ramEnabled = (value & 0x80) == 0x80;
                        break;
                    case 0xC000:
                        registers[4] = value;
                        irqLatch = registers[4];
                        break;
                    case 0xC001:
                        // Writing the reload register also loads the counter directly.
                        registers[5] = value;
                        irqCounter = registers[5];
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
     * Only inputIndex 6 reacts, and only to the five exact addresses below.
     */
    private static final void writeMapper6Register(int address, int value) {
        switch (inputIndex) {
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
                        // irqLatch is assembled from two byte writes, low byte first or in any
                        // order. Only the high-byte write enables the IRQ.
                        irqLatch = (irqLatch & 0xff00) | (value & 0xff);
                        break;
                    case 0x4503:
                        irqLatch = (irqLatch & 0xff) | (value << 8);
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
        switch (inputIndex) {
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
        switch (inputIndex) {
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
                    screenSize = 1024;
                } else if ((prgBanks8k * 8) == 512) {
                    screenSize = 512;
                } else {
                    screenSize = 1;
                }
                chrLatch0 = 0;
                latchToggle = 0;
                if (screenSize == 1) {
                    lastBank = prgBanks8k - 2;
                    secondLastBank = prgBanks8k - 1;
                } else {
                    // For the 512 KB and 1024 KB sizes the fixed banks are always 30 and 31,
                    // whatever the real bank count.
                    lastBank = 30;
                    secondLastBank = 31;
                }
                slot0 = 0;
                slot1 = 1;
                slot2 = lastBank;
                slot3 = secondLastBank;
                flushBlock();
                break;
            case 3:
                if (prgBanks8k > 2) {
                    setBanks8k(0, 1, 2, 3);
                } else {
                    setBanks8k(0, 1, 0, 1);
                }
                break;
            case 4:
                initialized = true;
                for (int i = 0; i < 8; i++) {
                    registers[i] = 0;
                }
                // Registers 6 and 7 are set and flushed before the six pixel registers.
                bankRegister6 = 0;
                bankRegister7 = 1;
                flushScanline();
                bankRegister0 = 0;
                bankRegister1 = 2;
                bankRegister2 = 4;
                bankRegister3 = 5;
                bankRegister4 = 6;
                bankRegister5 = 7;
                flushPixels();
                irqEnabled = false;
                irqLatch = 0;
                irqCounter = 0;
                break;
            case 6:
                initialized = true;
                // Banks 14 and 15 are fixed here regardless of PRG size.
                setBanks8k(0, 1, 14, 15);
                if (chrBanks1k > 0) {
                    setBanks1k(0, 1, 2, 3, 4, 5, 6, 7);
                } else {
                    setChrBank(0, 0);
                    setChrBank(0, 1);
                    setChrBank(0, 2);
                    setChrBank(0, 3);
                    setChrBank(0, 4);
                    setChrBank(0, 5);
                    setChrBank(0, 6);
                    setChrBank(0, 7);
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
        switch (inputIndex) {
            case 1:
                // lastAddress is stored high byte first.
                lastAddress = (input.read() & 0xFF) << 8;
                lastAddress |= (input.read() & 0xFF);
                shiftCount = (input.read() & 0xFF);
                shiftValue = (input.read() & 0xFF);
                // The count is registers.length, 4 or 8, so allocateState must already have run
                // for the same inputIndex.
                for (int i = 0; i < registers.length; i++) {
                    registers[i] = input.read() & 0xFF;
                }
                slot0 = input.read() & 0xFF;
                slot1 = input.read() & 0xFF;
                slot2 = input.read() & 0xFF;
                slot3 = input.read() & 0xFF;
                screenSize = input.read() & 0xFF;
                chrLatch0 = input.read() & 0xFF;
                latchToggle = input.read() & 0xFF;
                lastBank = input.read() & 0xFF;
                secondLastBank = input.read() & 0xFF;
                // Case 1 rebuilds its mapping with flushBlock after reading, while cases 4 and 6
                // only restore fields.
                flushBlock();
                break;
            case 4:
                irqLatch = input.read() & 0xFF;
                // Only a stored 0xFF restores the IRQ as enabled. Any other byte, including end of
                // stream, leaves it disabled.
                irqEnabled = (input.read() == 0xFF);
                irqCounter = input.read() & 0xFF;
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
                irqLatch = (input.read() << 8) + input.read();
                irqEnabled = (input.read() == 0xFF);
                break;
        }
    }

    /**
     * Each field is written as one byte, so larger values lose their upper bits. Case 6 writes
     * irqLatch as two bytes.
     */
    private static final void saveState(OutputStream output) throws IOException {
        switch (inputIndex) {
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
                output.write(screenSize & 0xFF);
                output.write(chrLatch0 & 0xFF);
                output.write(latchToggle & 0xFF);
                output.write(lastBank & 0xFF);
                output.write(secondLastBank & 0xFF);
                break;
            case 4:
                // In case 4 irqLatch is saved as its low byte only.
                output.write(irqLatch & 0xFF);
                output.write(irqEnabled ? 0xFF : 0x00);
                output.write(irqCounter & 0xFF);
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
                output.write((irqLatch & 0xFF00) >> 8);
                output.write(irqLatch & 0xFF);
                output.write(irqEnabled ? 0xFF : 0x00);
                break;
        }
    }
    private static int[] registers; // mapper registers
    private static int prgBanks8k; // number of 8 KB PRG banks
    private static int chrBanks1k; // number of 1 KB CHR banks
    private static boolean initialized = false;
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
    private static int screenSize = 0; // mapper 001
    private static int chrLatch0 = 0; // mapper 001
    /**
     * Either 0 or 1: whether the first of a latch write pair has been seen.
     */
    private static int latchToggle = 0; // mapper 001
    private static int lastBank = 0; // mapper 001
    private static int secondLastBank = 0; // mapper 001
    private static int irqLatch = 0; // mappers 004 and 006
    private static int irqCounter = 0; // mapper 004
    private static int bankRegister6 = 0; // mapper 004
    private static int bankRegister7 = 1; // mapper 004
    private static int bankRegister0 = 0; // mapper 004
    private static int bankRegister1 = 0; // mapper 004
    private static int bankRegister2 = 0; // mapper 004
    private static int bankRegister3 = 0; // mapper 004
    private static int bankRegister4 = 0; // mapper 004
    private static int bankRegister5 = 0; // mapper 004
    private static boolean irqEnabled = false; // mappers 004 and 006
    protected static boolean mirrorLocked; // mapper 004
    private static int inputIndex; // selects the mapper behaviour
    protected static boolean ramEnabled; // mapper 004
    protected static int prgSize; // PRG-ROM size
    protected static int chrSize; // CHR-ROM size
}
