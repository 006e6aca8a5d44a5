/*
 * Robolectric test that finds the app's launcher activity through the package manager, starts it,
 * and draws its window into a PNG file so the first screen can be looked at. It has no assertions:
 * it passes when the launch completes and the file is written.
 */
package cn.net.calmerio.mcip.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app's launcher screen against the server stand-in and draws what it
 * shows to target/launch.png. Run on its own: mvn -q test -Dtest=Launch
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTestBase {

	@Test
	public void start() throws Exception {
		// The launcher activity is taken from the manifest rather than named here, so the test
		// follows whatever activity the manifest marks as launcher.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is loaded from the intent's component name and started with that intent, as
		// the system would start it.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		// A condition that is already true makes waitFor run the main looper once, so callbacks
		// queued during setup have run before the screen is drawn.
		waitFor(() -> true);
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the whole window is captured.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The absolute path lets the printed message point at the file wherever the test was
		// started.
		File png = new File("target/launch.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The launcher screen is drawn in " + png);
	}
}
