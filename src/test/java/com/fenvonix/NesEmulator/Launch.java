package com.fenvonix.NesEmulator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, not a test: Robolectric is its Android host here. It starts NesEmulator as a
 * device would, lets the emulator run, and saves what the activity shows as a PNG.
 * mvn -q test -Dtest=Launch [-Dmenu=0] [-Dgame=1] [-Dkeys=51,29] [-Dpng=target/screen.png]
 * menu is an options item id, game a position in the Game list, keys Android key codes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		// setup() takes the activity through create, start, resume and visible, so the content
		// view is laid out with a size before the looper runs.
		NesEmulator activity = Robolectric.buildActivity(NesEmulator.class).setup().get();
		run(1500);
		String menu = System.getProperty("menu");
		if (menu != null) {
			shadowOf(activity).clickMenuItem(Integer.parseInt(menu));
			run(200);
		}
		String game = System.getProperty("game");
		if (game != null) {
			// This clicks the latest alert dialog shown, so a game position only means a game when
			// -Dmenu has opened the Game list first.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(game));
			run(1500);
		}
		String keys = System.getProperty("keys", "");
		if (!keys.isEmpty()) {
			// A hardware key takes the window out of touch mode, so the focusable view gets keys.
			activity.nes.getViewRootImpl().touchModeChanged(false);
			run(100);
			for (String key : keys.split(",")) {
				int code = Integer.parseInt(key.trim());
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				// The key stays down for 400 ms of real time, so the emulator thread sees it on
				// more than one frame.
				run(400);
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				run(100);
			}
		}
		View content = activity.findViewById(android.R.id.content);
		// The content must already have a non-zero size here, or createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		content.draw(canvas);
		// A dialog that is showing, such as Help or About, is drawn over the content, centred.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			// The offset is half the spare room on each axis: with content 320x480 and a dialog
			// 300x200, drawing starts at (10, 140).
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);
		System.out.println("title: " + activity.getTitle());
	}

	/** Runs the main looper for a while, as a device does while the emulator thread plays. */
	private static void run(long millis) throws InterruptedException {
		// This uses wall time, not looper time, because the emulator thread runs on its own real
		// clock; idle() only drains what was posted to the main thread.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
