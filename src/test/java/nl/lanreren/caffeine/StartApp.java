/*
 * Starts the app's launcher activity the way a home screen would, lays out its window at 480 by
 * 1200 pixels, prints every visible text and saves a PNG of the drawn window.
 */
package nl.lanreren.caffeine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: opens the launcher activity as Android does, prints the texts on its screen and
 * writes a picture of its window to target/screen.png. Run by mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first matching activity; if none declares the launcher category, get(0)
		// throws.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		// Making the intent explicit gives the activity the same intent the platform would
		// deliver.
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		// Runs the work posted during start-up so the screen is complete before it is measured.
		ShadowLooper.idleMainLooper();

		View window = activity.getWindow().getDecorView();
		// The decor view has no real display to size it, so exact measure specs and a layout with
		// the same bounds are needed before anything can be drawn.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 1200);
		printTexts(window);

		// The bitmap matches the laid-out size, so the whole window fits with no cropping.
		Bitmap bitmap = Bitmap.createBitmap(480, 1200, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws; try-with-resources
		// closes the stream even if compress fails.
		try (OutputStream out = new FileOutputStream(new File("target/screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Walks the tree depth first, printing a parent's text before its children's, so the order
	 * follows the view hierarchy.
	 */
	private static void printTexts(View view) {
		// isShown is false when the view or any ancestor is hidden, and empty texts are skipped,
		// so only visible words print.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
