/*
 * Runs the launcher's splash screen against the test server and follows it to the screen it
 * starts. It prints that screen's class and visible texts and saves a drawing of its window to
 * target/start.png. It asserts nothing beyond reaching a screen in time.
 */
package com.ralvador.hk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralvador.hk.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// The start (README): runs the app from its launcher against the stand-in server, up to its first screen
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHarness {

	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("the first screen", splash::isFinishing);
		Activity screen = follow(splash);
		// The condition holds at once, so this only idles the main looper once, letting queued
		// replies and layouts run.
		waitFor("the screen's data", () -> true);
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getName() + "\nTexts: " + texts(root));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
