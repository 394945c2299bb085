package com.fenvonix.NesEmulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;

import com.fenvonix.nes.EmulationThread;
import com.fenvonix.nes.NesView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The activity as Robolectric runs it, with the emulator thread playing the pack's games. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NesEmulatorTest {

	/**
	 * The controller is kept so end() can take the same activity through pause, stop and destroy.
	 */
	private ActivityController<NesEmulator> controller;
	private NesEmulator activity;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(NesEmulator.class).setup();
		activity = controller.get();
	}

	@After
	public void end() throws Exception {
		// The game starts on a thread of its own: let it start before the activity goes.
		waitFor(NesEmulatorTest::emulatorRunning);
		controller.pause().stop().destroy();
		// emulatorThreads() counts every live EmulationThread in the JVM, so a thread still alive
		// here would be counted by the next test.
		waitFor(() -> !emulatorRunning());
	}

	@Test
	public void contentViewIsNesView() {
		assertTrue(activity.findViewById(android.R.id.content) != null);
		assertTrue(activity.nes.getParent() == activity.findViewById(android.R.id.content));
		assertTrue(activity.nes instanceof NesView);
	}

	@Test
	public void optionsMenuOffersGameHelpAboutExit() {
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(4, menu.size());
		assertEquals("Game", menu.findItem(NesEmulator.SELECT_GAME).getTitle());
		assertEquals("Help", menu.findItem(NesEmulator.HELP).getTitle());
		assertEquals("About", menu.findItem(NesEmulator.ABOUT).getTitle());
		assertEquals("Exit", menu.findItem(NesEmulator.EXIT).getTitle());
	}

	@Test
	public void pickingAGameSetsTheTitleAndStartsIt() throws Exception {
		int first = waitForBackdrop();
		AlertDialog list = pickGame(1);
		// The list has 14 entries; position 1 is Contra, so the title must change to it.
		assertEquals(14, list.getListView().getAdapter().getCount());
		assertEquals("Super Mario", list.getListView().getAdapter().getItem(0));
		assertEquals("Donkey Kong", list.getListView().getAdapter().getItem(13));
		assertEquals("Contra", activity.getTitle());
		// 0 means no picture was drawn yet, and black counts as no game picture, so only a real
		// new backdrop ends the wait.
		waitFor(() -> backdrop() != first && backdrop() != BLACK && backdrop() != 0);
		int second = backdrop();
		// Two more picks in a row each end the old thread and start the new entry.
		pickGame(2);
		waitFor(() -> backdrop() != second && backdrop() != first && backdrop() != BLACK && backdrop() != 0);
		pickGame(0);
		waitFor(() -> backdrop() == first);
		// After three picks in a row, exactly one thread is alive, so each pick ended the thread
		// before it.
		assertEquals(1, emulatorThreads());
	}

	@Test
	public void aSecondStartWhileLoadingIsDropped() throws Exception {
		int first = waitForBackdrop();
		// Entry ids in the pack start with "/".
		byte[] contra = activity.res.get("/contra"), superMario = activity.res.get("/super_mario");
		// The first start plays; the second, before that one has loaded, changes nothing.
		activity.nes.start(contra);
		activity.nes.start(superMario);
		waitFor(() -> backdrop() != first && backdrop() != BLACK && backdrop() != 0);
		// The extra 500 ms give a second start that was not dropped time to show as a second
		// thread.
		idle(500);
		assertEquals(1, emulatorThreads());
	}

	@Test
	public void aGameThatDoesNotLoadLeavesTheNextOneToStart() throws Exception {
		int first = waitForBackdrop();
		// A null image must end the thread without leaving it alive, so the pick after it still
		// starts.
		activity.nes.start(null);
		waitFor(() -> !emulatorRunning());
		idle(500);
		assertFalse(emulatorRunning());
		pickGame(1);
		waitFor(() -> backdrop() != first && backdrop() != BLACK && backdrop() != 0);
	}

	@Test
	public void helpAndAboutShowTheirIconAndText() {
		shadowOf(activity).clickMenuItem(NesEmulator.HELP);
		ShadowAlertDialog help = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Help", help.getTitle());
		assertEquals(R.drawable.icon, help.getIconId());
		assertTrue(help.getMessage().toString().contains("W=UP\nS=DOWN\nA=LEFT\nD=RIGHT"));
		shadowOf(activity).clickMenuItem(NesEmulator.ABOUT);
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("About", about.getTitle());
		assertEquals(R.drawable.logo, about.getIconId());
		assertTrue(about.getMessage().toString().startsWith("Developer:"));
	}

	@Test
	public void exitFinishes() {
		assertFalse(activity.isFinishing());
		shadowOf(activity).clickMenuItem(NesEmulator.EXIT);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseEndsTheEmulatorAndResumeStartsTheGameLastPicked() throws Exception {
		int first = waitForBackdrop();
		pickGame(3);
		waitFor(() -> backdrop() != first && backdrop() != BLACK && backdrop() != 0);
		int picked = backdrop();
		controller.pause();
		waitFor(() -> !emulatorRunning());
		controller.resume();
		waitFor(NesEmulatorTest::emulatorRunning);
		idle(1500);
		assertEquals(picked, backdrop());
		assertEquals("Bomber Man", activity.getTitle());
	}

	@Test
	public void nesKeysAreTheOnesTheHelpGives() {
		// Each pair is an Android key code and the NES key number that getNesKey returns for it; 0
		// marks a key that is not a NES key.
		int[][] keys = { { KeyEvent.KEYCODE_W, 50 }, { KeyEvent.KEYCODE_S, 56 }, { KeyEvent.KEYCODE_A, 52 },
				{ KeyEvent.KEYCODE_D, 54 }, { KeyEvent.KEYCODE_ENTER, 53 }, { KeyEvent.KEYCODE_SPACE, 48 },
				{ KeyEvent.KEYCODE_K, 51 }, { KeyEvent.KEYCODE_L, 49 }, { KeyEvent.KEYCODE_M, 57 },
				{ KeyEvent.KEYCODE_COMMA, 55 }, { KeyEvent.KEYCODE_Q, 0 }, { KeyEvent.KEYCODE_BACK, 0 } };
		for (int[] key : keys)
			assertEquals(KeyEvent.keyCodeToString(key[0]), key[1], activity.nes.getNesKey(key[0]));
	}

	@Test
	public void pictureIsUprightAndCentredInTheView() throws Exception {
		int backdrop = waitForBackdrop();
		// At 320 px wide, the 256 px frame starts at x0 = (320 - 256) / 2 = 32.
		assertEquals(320, activity.nes.getWidth());
		int[] frame = frame();
		int w = activity.nes.getWidth(), x0 = (w - 256) / 2, y0 = (activity.nes.getHeight() - 240) / 2;
		// The frame's four corners, its last column and line included, show the backdrop.
		assertEquals(backdrop, frame[y0 * w + x0]);
		assertEquals(backdrop, frame[y0 * w + x0 + 255]);
		assertEquals(backdrop, frame[(y0 + 239) * w + x0]);
		assertEquals(backdrop, frame[(y0 + 239) * w + x0 + 255]);
		// The pixels just past the frame's left, right and bottom edges differ from the backdrop,
		// so the frame is exactly 256x240 and not scaled.
		assertNotEquals(backdrop, frame[y0 * w + x0 - 1]);
		assertNotEquals(backdrop, frame[(y0 + 239) * w + x0 + 256]);
		assertNotEquals(backdrop, frame[(y0 + 240) * w + x0]);
		// The solid band is near the top (lines 32-63), the checked one near the bottom.
		int band = frame[(y0 + 40) * w + x0 + 100];
		assertNotEquals(backdrop, band);
		assertNotEquals(band, frame[(y0 + 199) * w + x0 + 100]);
		assertNotEquals(band, frame[(y0 + 200) * w + x0 + 101]);
	}

	@Test
	public void buttonKeysReachTheGame() throws Exception {
		waitForBackdrop();
		leaveTouchMode();
		int[] idle = waitForSprite();
		// A and B colour the sprite, Select and Start shape it; the game shows them while held.
		int[] a = hold(KeyEvent.KEYCODE_L, s -> s[2] != idle[2]);
		// A changes only the colour, so the shape hash must stay as it was when idle.
		assertEquals(idle[3], a[3]);
		int[] b = hold(KeyEvent.KEYCODE_K, s -> s[2] != idle[2]);
		assertNotEquals(a[2], b[2]);
		int[] select = hold(KeyEvent.KEYCODE_SPACE, s -> s[3] != idle[3]);
		int[] start = hold(KeyEvent.KEYCODE_ENTER, s -> s[3] != idle[3]);
		assertNotEquals(select[3], start[3]);
		// Start changes only the shape, so the colour stays as it was when idle.
		assertEquals(idle[2], start[2]);
		// ',' held is A on every other frame: the sprite shows both colours while it is held.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_COMMA);
		// The colour alternates A, idle, A while ',' is held; a single colour change would not
		// prove turbo.
		waitForSprite(s -> s[2] == a[2]);
		waitForSprite(s -> s[2] == idle[2]);
		waitForSprite(s -> s[2] == a[2]);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_COMMA);
	}

	@Test
	public void directionKeysMoveTheSprite() throws Exception {
		waitForBackdrop();
		leaveTouchMode();
		int[] before = waitForSprite();
		// Left and right held together count as neither: the sprite stays where it is.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D);
		// With both directions held, one sample is taken and then compared with another 500 ms
		// later; the sprite must not move in between.
		idle(200);
		int[] still = sprite();
		idle(500);
		assertEquals(still[0], sprite()[0]);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
		// D alone moves it along its line, S along its column (the game runs many frames a second,
		// so it wraps around the screen while held).
		assertEquals(before[1], waitForSprite(s -> s[0] >= 0 && s[0] != still[0])[1]);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D);
		idle(200);
		int[] moved = sprite();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S);
		assertEquals(moved[0], waitForSprite(s -> s[0] >= 0 && s[1] != moved[1])[0]);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S);
	}

	/**
	 * This is opaque black; together with 0 it is treated as no game picture yet.
	 */
	private static final int BLACK = 0xFF000000;

	private AlertDialog pickGame(int which) {
		shadowOf(activity).clickMenuItem(NesEmulator.SELECT_GAME);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(which);
		return list;
	}

	/** A hardware key takes the window out of touch mode, so the focusable NesView gets keys. */
	private void leaveTouchMode() throws Exception {
		activity.nes.getViewRootImpl().touchModeChanged(false);
		waitFor(activity.nes::isFocused);
	}

	private void key(int action, int code) {
		activity.dispatchKeyEvent(new KeyEvent(action, code));
	}

	/** Holds a key until the sprite shows it, lets it go and waits until the sprite is back. */
	private int[] hold(int code, Predicate<int[]> shown) throws Exception {
		key(KeyEvent.ACTION_DOWN, code);
		int[] held = waitForSprite(shown);
		key(KeyEvent.ACTION_UP, code);
		waitForSprite(shown.negate());
		return held;
	}

	/** What NesView draws, as the view's pixels. */
	private int[] frame() {
		int w = activity.nes.getWidth(), h = activity.nes.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		try {
			activity.nes.draw(new Canvas(bitmap));
		} catch (NullPointerException e) {
			// The emulator drops the old picture before it makes one of the view's new size.
		}
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	/** The colour at the frame's top left corner, where the games show their backdrop. */
	private int backdrop() {
		int w = activity.nes.getWidth();
		// This is the frame's top left pixel: line y0, column x0 of the view.
		return frame()[(activity.nes.getHeight() - 240) / 2 * w + (w - 256) / 2];
	}

	private int waitForBackdrop() throws Exception {
		// backdrop() draws a new frame on every call, so the value returned can differ from the
		// one that ended the wait.
		waitFor(() -> backdrop() != 0 && backdrop() != BLACK);
		return backdrop();
	}

	/**
	 * The sprite, found between the two bands (lines 64-175): x, y, its colour and a hash of its
	 * 8x8 shape; x is -1 while no sprite shows there.
	 */
	private int[] sprite() {
		int[] frame = frame();
		int w = activity.nes.getWidth(), x0 = (w - 256) / 2, y0 = (activity.nes.getHeight() - 240) / 2;
		int backdrop = frame[y0 * w + x0];
		// A left of 256 means no pixel was found. colour ends as the last non-backdrop pixel
		// scanned, the lowest and rightmost one.
		int left = 256, top = 240, colour = 0;
		for (int y = 64; y < 176; y++)
			for (int x = 0; x < 256; x++)
				if (frame[(y0 + y) * w + x0 + x] != backdrop) {
					left = Math.min(left, x);
					top = Math.min(top, y);
					colour = frame[(y0 + y) * w + x0 + x];
				}
		if (left == 256)
			return new int[] { -1, -1, 0, 0 };
		int shape = 0;
		// The bounds keep the 8x8 window inside the frame when the sprite is near the right or
		// bottom edge. The hash may overflow; it is only compared for equality.
		for (int y = top; y < top + 8 && y < 240; y++)
			for (int x = left; x < left + 8 && x < 256; x++)
				shape = shape * 31 + (frame[(y0 + y) * w + x0 + x] != backdrop ? 1 : 0);
		return new int[] { left, top, colour, shape };
	}

	/** The sprite once the game has set it up and shows it steadily. */
	private int[] waitForSprite() throws Exception {
		waitForSprite(s -> s[0] >= 0);
		// The sprite can show before the game has finished setting it up, so 300 ms more pass
		// before it is sampled.
		idle(300);
		return sprite();
	}

	private int[] waitForSprite(Predicate<int[]> shown) throws Exception {
		// The one-element array lets the lambda keep the sample that passed, so the caller gets
		// that frame rather than a later one.
		int[][] seen = new int[1][];
		waitFor(() -> shown.test(seen[0] = sprite()));
		return seen[0];
	}

	private static boolean emulatorRunning() {
		return emulatorThreads() > 0;
	}

	private static int emulatorThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof EmulationThread && t.isAlive())
				n++;
		return n;
	}

	private static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// The 10 ms sleeps let the emulator thread run between drains of the main looper.
			Thread.sleep(10);
		}
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Every wait fails with "timed out" after 10 s of wall time.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(20);
		}
	}
}
