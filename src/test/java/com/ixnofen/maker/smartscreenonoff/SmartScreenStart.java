/*
 * Renders the launched SmartScreen into a PNG file so its layout can be looked at: the activity's
 * decor view is drawn onto a bitmap canvas, and the bitmap is written as a file.
 */
package com.ixnofen.maker.smartscreenonoff;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here: SmartScreen is created and resumed as the launcher
 * does, and its window is drawn into target/smartscreen.png. Not named *Test, so `mvn test` runs it
 * only when asked: mvn test -Dtest=SmartScreenStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartScreenStart {
	@Test
	public void start() throws Exception {
		// setup() takes the activity through create, start, resume and visible, so the decor view
		// is laid out and has a size for the bitmap.
		View window = Robolectric.buildActivity(SmartScreen.class).setup().get().getWindow().getDecorView();
		// createBitmap throws if the width or height is zero, so an empty layout fails here.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and FileOutputStream throws if
		// the target folder does not exist.
		File png = new File("target/smartscreen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SmartScreen drawn into " + png.getAbsolutePath());
	}
}
