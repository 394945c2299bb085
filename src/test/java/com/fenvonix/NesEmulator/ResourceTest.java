/*
 * Checks the game pack R.raw.res three ways. Every id the activity lists resolves to bytes that
 * EmulationThread's private readRom accepts. A streamed entry matches what get returns. The
 * activity's getResource yields the file on disk unchanged. Unknown ids give null from both get
 * and getResourceAsStream.
 */
package com.fenvonix.NesEmulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenvonix.nes.EmulationThread;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game pack R.raw.res, read through Resource and NesEmulator. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTest {

	private final Resource res = new Resource(RuntimeEnvironment.getApplication(), R.raw.res);

	@Test
	public void everyListedGameIsAnImageTheEmulatorLoads() throws Exception {
		// readRom is private, so reflection reaches it; invoke below passes null as the receiver
		// because the method is static.
		Method rom = EmulationThread.class.getDeclaredMethod("readRom", byte[].class);
		rom.setAccessible(true);
		// A plain NesEmulator instance is built only to read its nes_Id list.
		for (String id : new NesEmulator().nes_Id) {
			byte[] image = res.get(id);
			assertNotNull(id, image);
			// The id is the failure message, so a bad entry names itself; readRom returns 0 for an
			// accepted image.
			assertEquals(id, 0, rom.invoke(null, image));
		}
		assertNull(res.get("/no_such_game"));
	}

	@Test
	public void resourceAsStreamGivesAnEntrysBytes() throws Exception {
		InputStream in = res.getResourceAsStream("/contra");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		assertArrayEquals(res.get("/contra"), out.toByteArray());
		// A 16-byte header, one 16384-byte PRG bank and one 8192-byte CHR bank: 24592 bytes.
		assertEquals(16 + 16384 + 8192, out.size());
		assertNull(res.getResourceAsStream("/no_such_game"));
	}

	@Test
	public void activityReadsTheWholeRawResource() throws Exception {
		NesEmulator activity = Robolectric.buildActivity(NesEmulator.class).create().get();
		// The path is relative, so it resolves against the working directory, which must be the
		// project root.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/res")), activity.getResource(R.raw.res));
	}
}
