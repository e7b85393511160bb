package com.inqbarna.citypass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.inqbarna.citypass.activities.MainMenuActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here (README): launches SplashActivity under Robolectric against the stand-in
 * server, follows it to the main menu, prints what that screen shows and writes
 * target/main-menu.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppDriver {

	@Test
	public void start() throws Exception {
		MainMenuActivity menu = startAppConfigured();
		System.out.println("Main menu: " + menu.getSupportActionBar().getTitle());
		for (int id : new int[] { R.id.ezParkButton, R.id.ezMoveButton, R.id.payByPhone }) {
			View button = menu.findViewById(id);
			String label = button instanceof Button ? ((Button) button).getText().toString() : menu.getResources().getResourceEntryName(id);
			System.out.println("  button " + label + (button.isEnabled() ? ": enabled" : ": disabled"));
		}
		System.out.println("  " + ((TextView) menu.findViewById(R.id.version)).getText());

		View root = menu.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/main-menu.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to target/main-menu.png");
	}
}
