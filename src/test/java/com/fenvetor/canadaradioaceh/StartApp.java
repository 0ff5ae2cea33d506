/*
 * Launches an activity through AppHost and lets it run, then reports its title, list rows and
 * now-playing text and renders its window to a PNG; nothing is asserted, so the test fails only
 * when a lookup, cast or file write throws.
 */
package com.fenvetor.canadaradioaceh;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does (-Dscreen=Radio1534xx picks another screen, as the drawer would),
 * runs it for a few seconds, prints what the screen shows and writes target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "");
		// The property is a bare class name in the app's package; an unknown name throws
		// ClassNotFoundException, and a class that is not an Activity makes asSubclass throw
		// ClassCastException.
		Activity activity = (screen.isEmpty() ? AppHost.launch()
			: AppHost.launch(Class.forName("com.fenvetor.canadaradioaceh." + screen).asSubclass(Activity.class))).get();
		AppHost.run(3000);
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			System.out.println("Row " + i + ": " + ((AudioListAdapter) list.getAdapter()).getItem(i).title);
		}
		System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
			+ "  " + ((TextView) activity.findViewById(R.id.time_current)).getText());
		View window = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the decor view must already have been
		// laid out during the run above.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The target folder must already exist, or FileOutputStream throws FileNotFoundException.
		File png = new File("target", "screen-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
