/*
 * A single test run for its side effects: it builds MainActivity with a named board in range but
 * never connects, so the title bar shows the unconnected state. It then draws the whole window
 * into a bitmap and writes it out as a PNG.
 */
package com.ixlaro.motorair;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the host. It does the phone's part (Phone), puts the stand-in board in
 * range, launches MainActivity, prints the title bar and saves the screen as target/main.png.
 * Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Phone.ready();
		new Board("00:11:22:33:44:55", "Motor board");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Title bar: " + ((TextView) activity.findViewById(R.id.title_left_text)).getText()
				+ " | " + ((TextView) activity.findViewById(R.id.title_right_text)).getText());
		View screen = activity.getWindow().getDecorView();
		// Sized from the decor view after setup() has laid it out; NATIVE graphics mode is what
		// lets draw() produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A path relative to the working directory; each run overwrites the file.
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as target/main.png");
	}
}
