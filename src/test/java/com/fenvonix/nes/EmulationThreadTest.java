/*
 * Tests EmulationThread's static emulator state directly rather than by running frames. Each test
 * builds a small iNES image with image, then resets and loads it through init and load. It then
 * drives the CPU bus through the private readByte and writeByte, reached by reflection in call,
 * get and set. PPU memory is reached the way a game reaches it, through ports $2006 and $2007.
 * Every 8 KB PRG bank and every 1 KB CHR piece is filled with its own index, so the byte read at
 * an address shows which bank is mapped there. The state is static and shared, so every test calls
 * init before it loads; only shutdownEndsTheLoop starts a real thread.
 */
package com.fenvonix.nes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The emulator's bus, PPU ports, mappers and pad, through EmulationThread's own methods. */
@RunWith(RobolectricTestRunner.class)
public class EmulationThreadTest {

	@Test
	public void romReadsTheHeader() throws Exception {
		byte[] trainer = new byte[512];
		Arrays.fill(trainer, (byte) 0x5A);
		// Mapper 0, two 16 KB PRG banks and one 8 KB CHR bank; flags6 0x05 sets bit 0 (vertical
		// mirroring) and bit 2 (trainer present).
		byte[] image = image(0, 2, 1, 0x05, trainer);
		EmulationThread.init();
		assertEquals(0, EmulationThread.readRom(image));
		assertTrue((Boolean) get("verticalMirror"));
		assertFalse(EmulationThread.fourScreen);
		assertArrayEquals(trainer, (byte[]) get("trainer"));
		// The trainer's first byte is expected at memory index 6144.
		assertEquals(0x5A, ((byte[]) get("memory"))[6144]);
		// 2 × 16384 PRG bytes; the CHR size is 1 × 8192.
		assertEquals(32768, EmulationThread.prgSize);
		assertEquals(8192, EmulationThread.chrSize);

		// flags6 0x08 sets only bit 3, four-screen, so vertical mirroring is off; there is no
		// trainer, and zero CHR banks give chrSize 0.
		assertEquals(0, EmulationThread.readRom(image(0, 1, 0, 0x08, null)));
		assertTrue(EmulationThread.fourScreen);
		assertFalse((Boolean) get("verticalMirror"));
		assertNull(get("trainer"));
		assertEquals(0, EmulationThread.chrSize);

		// Each refusal has its own code: mapper 5 gives 18 and zero PRG banks give 19.
		assertEquals(18, EmulationThread.readRom(image(5, 1, 1, 0, null)));
		assertEquals(19, EmulationThread.readRom(image(0, 0, 1, 0, null)));
	}

	@Test
	public void mapper2SwitchesTheLowPrgBank() throws Exception {
		// Four 16 KB banks are eight 8 KB halves, numbered 0-7; $C000 starts on half 6, the start
		// of the last bank.
		load(image(2, 4, 0, 0, null));
		assertEquals(0, read(0x8000));
		assertEquals(6, read(0xC000));
		// Bank 1 puts halves 2 and 3 at $8000 and $A000, while $C000-$FFFF stays on halves 6 and
		// 7.
		write(0x8000, 1);
		assertEquals(2, read(0x8000));
		assertEquals(3, read(0xA000));
		assertEquals(6, read(0xC000));
		assertEquals(7, read(0xE000));
	}

	@Test
	public void mapper3SwitchesTheChrBank() throws Exception {
		// Four 8 KB CHR banks are 32 1 KB pieces. Selecting bank 2 puts piece 16 at PPU $0000 and
		// piece 23 (16 + 7) at $1C00.
		load(image(3, 2, 4, 0, null));
		assertEquals(0, ppuRead(0x0000));
		write(0x8000, 2);
		assertEquals(16, ppuRead(0x0000));
		assertEquals(23, ppuRead(0x1C00));
	}

	@Test
	public void mapper1LoadsARegisterInFiveWrites() throws Exception {
		// Eight 16 KB banks give halves 0-15: $8000 starts on half 0, and $E000 on half 15 of the
		// last bank.
		load(image(1, 8, 1, 0, null));
		assertEquals(0, read(0x8000));
		assertEquals(15, read(0xE000));
		// PRG bank 2 (16 KB), lowest bit first; four writes change nothing yet.
		int[] bits = { 0, 1, 0, 0, 0 };
		for (int i = 0; i < 4; i++)
			write(0xE000, bits[i]);
		assertEquals(0, read(0x8000));
		// The fifth write commits 0,1,0,0,0, read lowest bit first, as the value 2. Bank 2 (halves
		// 4 and 5) then sits at $8000, while $E000 stays fixed.
		write(0xE000, bits[4]);
		assertEquals(4, read(0x8000));
		assertEquals(5, read(0xA000));
		assertEquals(15, read(0xE000));
		// Bit 7 abandons a load half way, and so does a write to another register.
		write(0xE000, 1);
		// The lone 1 written before is discarded, so the next five writes form 1 and select bank 1
		// (half 2).
		write(0xE000, 0x80);
		for (int bit : new int[] { 1, 0, 0, 0, 0 })
			write(0xE000, bit);
		assertEquals(2, read(0x8000));
		// Had the $A000 write counted, the $E000 bits would be shifted; instead 1,1,0,0,0 forms 3,
		// putting half 6 at $8000.
		write(0xA000, 1);
		for (int bit : new int[] { 1, 1, 0, 0, 0 })
			write(0xE000, bit);
		assertEquals(6, read(0x8000));
	}

	@Test
	public void mapper4BankSelectAndScanlineIrq() throws Exception {
		// Sixteen 8 KB banks: $8000 starts on bank 0 and $C000 on bank 14, the second last.
		load(image(4, 8, 8, 0, null));
		assertEquals(0, read(0x8000));
		assertEquals(14, read(0xC000));
		// Select 6 targets the $8000 slot, and the data write maps 8 KB bank 3 there.
		write(0x8000, 6);
		write(0x8001, 3);
		assertEquals(3, read(0x8000));
		// Bit 6 of the bank select swaps the switchable bank with the fixed second last one.
		write(0x8000, 0x46);
		assertEquals(14, read(0x8000));
		assertEquals(3, read(0xC000));
		// Select 2 with data 9 maps 1 KB CHR piece 9 at PPU $1000.
		write(0x8000, 2);
		write(0x8001, 9);
		assertEquals(9, ppuRead(0x1000));

		// Background and sprites are turned on through $2001 before the counter is set up through
		// $C001, $C000 and $E001.
		write(0x2001, 0x18);
		write(0xC001, 2);
		write(0xC000, 1);
		write(0xE001, 0);
		assertEquals(0, call("scanlineIrq", 0));
		assertEquals(3, call("scanlineIrq", 1));
		assertEquals(0, call("scanlineIrq", 2));
		assertEquals(0, call("scanlineIrq", 3));
		assertEquals(3, call("scanlineIrq", 4));
		// Lines outside the picture do not count, nor any line once $E000 disables it.
		assertEquals(0, call("scanlineIrq", 250));
		write(0xE000, 0);
		for (int line = 0; line < 10; line++)
			assertEquals(0, call("scanlineIrq", line));
	}

	@Test
	public void mapper6WithChrRamMapsEachPatternSlotToItsOwnBank() throws Exception {
		// With no CHR banks the pattern area is writable. A distinct byte at the start of each 1
		// KB slot reads back unchanged, so no two slots share memory.
		load(image(6, 8, 0, 0, null));
		for (int slot = 0; slot < 8; slot++)
			ppuWrite(slot << 10, 0x10 + slot);
		for (int slot = 0; slot < 8; slot++)
			assertEquals(0x10 + slot, ppuRead(slot << 10));
	}

	@Test
	public void mapper1SaveAndLoadKeepThe512KbLayout() throws Exception {
		// 32 × 16 KB is 512 KB, or halves 0-63. The save and load round trip comes before any
		// register write.
		load(image(1, 32, 0, 0, null));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		call("saveState", out);
		call("loadState", new ByteArrayInputStream(out.toByteArray()));
		// Register 1 bit 4 picks the second 256 KB block of a 512 KB cartridge.
		for (int bit : new int[] { 0, 0, 0, 0, 1 })
			write(0xA000, bit);
		assertEquals(32, read(0x8000));
		assertEquals(63, read(0xE000));
	}

	@Test
	public void loadRefusesAnImageItCannotRun() {
		EmulationThread.init();
		// The same two images readRom refuses, and null, make load return false.
		assertFalse(EmulationThread.load(image(5, 1, 1, 0, null)));
		assertFalse(EmulationThread.load(image(0, 0, 1, 0, null)));
		assertFalse(EmulationThread.load(null));
	}

	@Test
	public void spritesAreClippedInTheLeftColumnsOnly() throws Exception {
		load(image(0, 1, 1, 0, null));
		NesView view = new NesView(RuntimeEnvironment.getApplication(), null);
		view.layout(0, 0, 256, 240);
		ppuWrite(0x3F13, 0x16);
		// Tile 0xC0 is in CHR bank 3, whose rows are 3: only the two rightmost pixels show.
		byte[] oam = (byte[]) get("oamData");
		oam[0] = 99;
		oam[1] = (byte) 0xC0;
		oam[3] = (byte) 248;
		oam[4] = 99;
		oam[5] = (byte) 0xC0;
		oam[7] = 0;
		// Sprites on, hidden in columns 0-7.
		write(0x2001, 0x10);
		// Colours are compared with the alpha byte masked off.
		int colour = ((int[]) get("paletteValues"))[0x13] & 0xFFFFFF;
		call("renderFrame");
		assertEquals(colour, view.renderData[100 * 256 + 255] & 0xFFFFFF);
		// Column 7 stays 0 because $2001 bit 2 is clear; the same holds below for the
		// single-scanline path after renderData is cleared.
		assertEquals(0, view.renderData[100 * 256 + 7]);
		Arrays.fill(view.renderData, 0);
		call("renderScanline", 100);
		assertEquals(colour, view.renderData[100 * 256 + 255] & 0xFFFFFF);
		assertEquals(0, view.renderData[100 * 256 + 7]);
	}

	@Test
	public void mapper7SwitchesPrgAndTheNameTable() throws Exception {
		// 0x11 selects 32 KB bank 1 (halves 4-7) and, through bit 4, name table 1.
		load(image(7, 8, 1, 0, null));
		write(0x8000, 0x11);
		assertEquals(4, read(0x8000));
		assertEquals(7, read(0xE000));
		// One screen: all four name tables are table 1.
		ppuWrite(0x2000, 0x55);
		assertEquals(0x55, ppuRead(0x2C00));
		write(0x8000, 0x01);
		// 0x01 keeps PRG bank 1 but clears bit 4, switching to table 0, which was never written.
		assertEquals(0, ppuRead(0x2C00));
	}

	@Test
	public void ppuAddressStepsBy1Or32() throws Exception {
		load(image(0, 1, 1, 0, null));
		// With $2000 bit 2 clear, a $2007 write steps the address by 1, so 0x22 lands at $2001.
		write(0x2000, 0);
		ppuWrite(0x2000, 0x11);
		write(0x2007, 0x22);
		// Bit 2 set steps by 32, so 0x44 lands at $2100 + 32 = $2120.
		write(0x2000, 0x04);
		ppuWrite(0x2100, 0x33);
		write(0x2007, 0x44);
		write(0x2000, 0);
		assertEquals(0x11, ppuRead(0x2000));
		// The ppuRead above left the address at $2002 with $2001's byte buffered, so this read
		// returns 0x22.
		assertEquals(0x22, read(0x2007));
		assertEquals(0x44, ppuRead(0x2120));
		assertEquals(0x33, ppuRead(0x2100));
	}

	@Test
	public void paletteEntryZeroIsMirrored() throws Exception {
		load(image(0, 1, 1, 0, null));
		// The test expects the later 0x30 written to $3F04 to leave slot 4 at 0x21, the same as
		// slot 0.
		ppuWrite(0x3F10, 0x21);
		ppuWrite(0x3F05, 0x16);
		ppuWrite(0x3F04, 0x30);
		int[] slots = (int[]) get("paletteSlots");
		for (int i : new int[] { 0, 4, 8, 0x0C, 0x10 })
			assertEquals(0x21, slots[i]);
		assertEquals(0x16, slots[5]);
		// paletteValues[4] must be the colour colorLookup gives for 0x21.
		assertEquals(((int[]) get("colorLookup"))[0x21], ((int[]) get("paletteValues"))[4]);
	}

	@Test
	public void statusReadClearsVblankAndTheWriteToggle() throws Exception {
		load(image(0, 1, 1, 0, null));
		set("ppuStatus", 0xC0);
		// One $2006 write leaves the write toggle set.
		write(0x2006, 0x21);
		assertEquals(0xC0, read(0x2002) & 0xC0);
		// The first status read returned bits 7 and 6, then cleared bit 7; bit 6 stays set.
		assertEquals(0x40, read(0x2002) & 0xC0);
		write(0x2006, 0x23);
		// The toggle was cleared, so 0x23 and 0x45 form 0x2345 rather than 0x21 pairing with 0x23.
		write(0x2006, 0x45);
		assertEquals(0x2345, get("vramAddress"));
	}

	@Test
	public void oamDmaCopiesAPage() throws Exception {
		load(image(0, 1, 1, 0, null));
		for (int i = 0; i < 256; i++)
			write(0x0200 + i, i ^ 0x5A);
		write(0x4014, 0x02);
		byte[] oam = (byte[]) get("oamData");
		for (int i = 0; i < 256; i++)
			assertEquals(i ^ 0x5A, oam[i] & 0xFF);
		// sprite0Y follows OAM byte 0: 0 ^ 0x5A = 0x5A.
		assertEquals(0x5A, get("sprite0Y"));
		// Pages 0x20-0x5F are not copied.
		write(0x4014, 0x30);
		// Byte 0 still holds page 2's value after the $4014 write of 0x30.
		assertEquals(0x5A, oam[0] & 0xFF);
	}

	@Test
	public void padLatchShiftsButtonsOutAndClearsOppositeDirections() throws Exception {
		load(image(0, 1, 1, 0, null));
		// These codes are the values NesView.getNesKey gives for L, W, A and D.
		EmulationThread.control(49); // A
		EmulationThread.control(50); // up
		EmulationThread.control(52); // left
		EmulationThread.control(54); // right
		write(0x4016, 1);
		write(0x4016, 0);
		int[] bits = new int[10];
		for (int i = 0; i < bits.length; i++)
			bits[i] = read(0x4016);
		// Bits come out as A, B, Select, Start, up, down, left, right. Up reads 1 but left and
		// right read 0 together, and reads past the eighth give 0.
		assertArrayEquals(new int[] { 1, 0, 0, 0, 1, 0, 0, 0, 0, 0 }, bits);
	}

	@Test
	public void controlPressReleaseAndTurbo() throws Exception {
		EmulationThread.init();
		EmulationThread.control(53); // Start
		EmulationThread.control(56); // down
		// Start gives 0x08 and down 0x20.
		assertEquals(0x28, get("joypadButtons"));
		EmulationThread.controlFree(53);
		assertEquals(0x20, get("joypadButtons"));
		// Turbo A sets no button itself: the loop gives A on every other frame while it is held.
		EmulationThread.control(55);
		assertTrue((Boolean) get("turboAToggle"));
		assertEquals(0x20, get("joypadButtons"));
		set("joypadButtons", 0x21);
		EmulationThread.controlFree(55);
		assertFalse((Boolean) get("turboAToggle"));
		assertEquals(0x20, get("joypadButtons"));
		EmulationThread.control(57);
		assertTrue((Boolean) get("turboBToggle"));
	}

	@Test
	public void shutdownEndsTheLoop() throws Exception {
		EmulationThread.init();
		EmulationThread.load(image(0, 1, 1, 0, null));
		assertNotNull(get("memory"));
		// The thread runs the image's JMP $FFF0 loop until shutdown.
		EmulationThread thread = new EmulationThread();
		thread.start();
		Thread.sleep(200);
		assertTrue(thread.isAlive());
		EmulationThread.shutdown();
		// The bounded join makes a loop that never ends fail the test rather than hang it.
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertFalse(EmulationThread.isRunning);
	}

	/**
	 * An iNES image: each 8 KB PRG bank and each 1 KB CHR bank is filled with its own number;
	 * the PRG ends in a loop at 0xFFF0 that the reset vector points at.
	 */
	private static byte[] image(int mapper, int prg16, int chr8, int flags6, byte[] trainer) {
		// prg16 counts 16 KB units and chr8 8 KB units; a trainer adds 512 bytes.
		int prg = prg16 * 16384, chr = chr8 * 8192, t = trainer == null ? 0 : 512;
		byte[] image = new byte[16 + t + prg + chr];
		System.arraycopy(new byte[] { 'N', 'E', 'S', 0x1A }, 0, image, 0, 4);
		image[4] = (byte) prg16;
		image[5] = (byte) chr8;
		// The mapper's low nibble goes in byte 6's high nibble, and its high nibble in byte 7.
		image[6] = (byte) (flags6 | (mapper & 0x0F) << 4);
		image[7] = (byte) (mapper & 0xF0);
		if (trainer != null)
			System.arraycopy(trainer, 0, image, 16, 512);
		for (int i = 0; i < prg; i++)
			image[16 + t + i] = (byte) (i >> 13);
		for (int i = 0; i < chr; i++)
			image[16 + t + prg + i] = (byte) (i >> 10);
		if (prg > 0) {
			int end = 16 + t + prg;
			// With the last bank at the top, end - 16 is $FFF0 and end - 4 is the reset vector at
			// $FFFC.
			image[end - 16] = 0x4C; // JMP $FFF0
			image[end - 15] = (byte) 0xF0;
			image[end - 14] = (byte) 0xFF;
			image[end - 4] = (byte) 0xF0; // reset vector
			image[end - 3] = (byte) 0xFF;
		}
		return image;
	}

	private static void load(byte[] image) {
		EmulationThread.init();
		assertTrue(EmulationThread.load(image));
	}

	private static int read(int address) throws Exception {
		return (Integer) call("readByte", address);
	}

	private static void write(int address, int value) throws Exception {
		call("writeByte", address, value);
	}

	/** Sets the PPU address through $2006 and writes one byte through $2007. */
	private static void ppuWrite(int address, int value) throws Exception {
		write(0x2006, address >> 8);
		write(0x2006, address & 0xFF);
		write(0x2007, value);
	}

	/** Sets the PPU address through $2006 and reads one byte through $2007, which is buffered. */
	private static int ppuRead(int address) throws Exception {
		write(0x2006, address >> 8);
		write(0x2006, address & 0xFF);
		// The first $2007 read only fills the buffer; the second returns the byte at the address.
		read(0x2007);
		return read(0x2007);
	}

	private static Object call(String name, Object... args) throws Exception {
		for (Method m : EmulationThread.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	private static Object get(String name) throws Exception {
		Field f = EmulationThread.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(String name, Object value) throws Exception {
		Field f = EmulationThread.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
