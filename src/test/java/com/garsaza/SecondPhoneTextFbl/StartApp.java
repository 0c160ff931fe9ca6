/*
 * Renders one activity of the app under Robolectric with native graphics, so its screen can be
 * read and looked at without a device. The activity is looked up by class name in this package.
 * Any screen other than SpaTextDecoyHome is started with the login flag set both in the
 * preferences and in the intent. The decor view is measured and laid out at 480×800, its visible
 * texts are printed, and it is drawn into a PNG under target. The test fails only when no text was
 * found or the file is empty.
 */
package com.garsaza.SecondPhoneTextFbl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts a screen of the app in the Android host with the real SpaTextApp, prints the texts it
 * shows and saves a picture of it as target/screen-NAME.png. The screen is SpaTextDecoyHome, the
 * launcher's, unless -Dscreen=NAME names another activity; that one starts logged in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		String name = System.getProperty("screen", "SpaTextDecoyHome");
		// The screen name is a bare class name, such as SpaTextList, resolved in this package; an
		// unknown name throws ClassNotFoundException.
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		if (screen != SpaTextDecoyHome.class) {
			RuntimeEnvironment.getApplication().getSharedPreferences("AuthPrefFile", 0).edit()
					.putBoolean(SpaTextConsts.AUTH_STATUS, true).commit();
			intent.putExtra(SpaTextConsts.AUTH_STATUS, true);
		}
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// Measuring and laying out at an exact 480×800 gives every view a size; without this the
		// views would report zero size and draw nothing.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		System.out.println("== " + name + " shows:");
		for (String text : texts) {
			System.out.println("   " + text);
		}

		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		File file = new File("target", "screen-" + name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("== picture: " + file.getAbsolutePath());
		assertTrue(!texts.isEmpty() && file.length() > 0);
	}

	/**
	 * Walks the view tree depth first, in child order, and skips whole subtrees that are GONE or
	 * INVISIBLE; EditTexts and Buttons count as well, since both are TextViews.
	 */
	static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
