/*
 * Android view that draws frames from renderData and forwards key presses to EmulationThread.
 * start calls stop, stores the ROM bytes in the static romData and launches a loader thread. In
 * run, that thread spins until EmulationThread.isRunning is false, calls init and load, and starts
 * a new EmulationThread only if load returns true. While isLoading is set, further starts are
 * ignored and onDraw paints a loading screen.
 */
package com.fenvonix.nes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;

import com.fenvonix.NesEmulator.NesEmulator;

public final class NesView extends View implements Runnable {

	protected int screenWidth, screenHeight;

	protected int[] renderData;

	private Paint paint;

	protected boolean frameResized;

	public NesView(Context context, NesEmulator emu) {
		super(context);
		this.emu = emu;
		// Registers this view in a static field of EmulationThread, so the most recently
		// constructed view is the one registered.
		EmulationThread.app = this;
		this.renderData = new int[0];
		paint = new Paint();
	}

	public void repaint() {
		postInvalidate();
	}

	NesEmulator emu;

	public void start(byte[] bs) {
		stop();
		// While a load is in progress, the bytes passed here are dropped.
		if (!isLoading) {
			isLoading = true;
			romData = bs;
			new Thread(this).start();
		}
	}

	boolean isLoading;

	public void run() {
		isLoading = true;
		// wait until the previous emulation has stopped
		while (EmulationThread.isRunning) {
		}
		EmulationThread.init();
		if (EmulationThread.load(romData))
			new EmulationThread().start();
		// Cleared whether load succeeded or not, so a failed load also allows the next start.
		isLoading = false;
	}

	static byte[] romData;

	boolean isFull;

	public void onDraw(Canvas canvas) {

		if (!isFocused())
			setFocusable(true);

		int screenWidth = getWidth();
		int screenHeight = getHeight();

		// Centres the frame using the field sizes, not the view sizes; a 480-wide view with a
		// 256-wide frame puts the left edge at (480 - 256) / 2 = 112.
		canvas.drawBitmap(this.renderData, 0, this.screenWidth,
				(screenWidth - this.screenWidth) / 2,
				(screenHeight - this.screenHeight) / 2, this.screenWidth,
				this.screenHeight, false, this.paint);

		if (isLoading) {
			// During loading the black fill covers the frame just drawn, leaving only the text.
			canvas.drawRGB(0, 0, 0);
			paint.setColor(Color.WHITE);
			String s = "Loading...";
			canvas.drawText(s, (screenWidth - paint.measureText(s)) / 2,
					screenHeight / 2, paint);
		}
	}

	public static void stop() {
		EmulationThread.shutdown();
	}

	static protected long frameNumber = 0;

	static protected int[] keys = { 55, 57,
			35, 0, 0, 42, };

	/**
	 * After forwarding the mapped key, returning super's result lets the framework still handle
	 * the event.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int key = getNesKey(keyCode);
		EmulationThread.control(key);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int key = getNesKey(keyCode);
		EmulationThread.controlFree(key);
		return super.onKeyUp(keyCode, event);
	}

	public int getNesKey(int keyCode) {
		// Prints every incoming key code to standard output.
		System.out.println(keyCode);
		// Keys outside the mapped ones yield 0, which is still passed on to control and
		// controlFree.
		int key = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_W:
			key = 50;
			break;
		case KeyEvent.KEYCODE_A:
			key = 52;
			break;
		case KeyEvent.KEYCODE_S:
			key = 56;
			break;
		case KeyEvent.KEYCODE_D:
			key = 54;
			break;
		case KeyEvent.KEYCODE_SPACE:
			key = 48;
			break;
		case KeyEvent.KEYCODE_ENTER:
			key = 53;
			break;
		case KeyEvent.KEYCODE_K:
			key = 51;
			break;
		case KeyEvent.KEYCODE_M:
			key = 57;
			break;
		case KeyEvent.KEYCODE_L:
			key = 49;
			break;
		case KeyEvent.KEYCODE_COMMA:
			key = 55;
			break;
		}
		return key;
	}

}
