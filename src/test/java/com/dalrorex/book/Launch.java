/*
 * Builds MainActivity through the whole create, start and resume cycle and lets the main looper
 * run two seconds of posted work. It then draws the whole window into a bitmap and writes it as a
 * PNG, giving a picture of a launch rather than asserting anything.
 */
package com.dalrorex.book;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dalrorex.book.activity.MainActivity;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as Android would and writes a picture of its window to target/launch.png: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		View decor = main.getWindow().getDecorView();
		// The decor view has its size from the layout pass done by setup(); a zero size would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/launch.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("LAUNCHED -> target/launch.png");
	}
}
