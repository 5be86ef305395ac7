/*
 * Builds a Host, starts the launcher activity and lets 2 s of app work pass. It then dumps the
 * visible screen: the text of every non-empty TextView goes to standard output, and a drawing of
 * the view tree goes to a PNG. A dialog that is showing is captured instead of the activity
 * beneath it.
 */
package com.melrolia.OTAUpdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): the host's part, then the app from its launcher activity,
 * OTAPreference, as the device would start it. Prints what the screen shows and saves a PNG of it
 * as target/screen.png. Not run by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		System.out.println("Stub OTA server: " + Host.server.getEntryURL());
		Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		Activity activity = host.startActivity(launcher);
		host.run(() -> false, 2000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that exists but is dismissed is ignored in favour of the activity.
		View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
				: activity.getWindow().getDecorView();
		print(screen);
		// Native graphics mode makes the drawing produce real pixels. The output path is relative
		// to the working directory.
		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}

	static void print(View v) {
		// A view that is not visible is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
