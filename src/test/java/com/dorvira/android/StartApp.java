/*
 * Manual run that boots the app in Robolectric as a launcher would and records where it ends up.
 * It follows the chain of screens the app starts on its own, then draws the last screen's window
 * to a PNG and writes its visible texts, depth first, to a text file. Nothing is asserted: the run
 * fails only if a step throws.
 */
package com.dorvira.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone's launcher would, against the backend stand-in, and does only the
 * host's part: it launches the manifest's LAUNCHER activity, then each screen the app asks for.
 * It leaves target/start/screen.png and target/start/screen.txt (the texts on the screen shown).
 * Run: mvn -q test -Dtest=StartApp (not part of the normal suite: the name is no test name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Done before the first screen is built, so every screen below talks to the test backend.
		TestBackend.pointApp(app);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = null;
		// At most five screens. The loop also ends once a screen starts nothing, which leaves
		// screen on the last one built. Without a launcher activity, intent is null, no screen is
		// built, and screen stays null.
		for (int i = 0; intent != null && i < 5; i++)
		{
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// Waits up to 40 rounds of 100 ms, about 4 s, for the screen to start the next
			// activity. The real sleep lets the app's background threads run, and idleFor runs the
			// main looper and moves its clock forward so delayed posts fire.
			for (int wait = 0; wait < 40 && (intent = shadowOf(screen).getNextStartedActivity()) == null; wait++)
			{
				Thread.sleep(100);
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			}
		}

		File out = new File("target/start");
		out.mkdirs();
		View root = screen.getWindow().getDecorView();
		// The decor view's current size sets the bitmap size, and ARGB_8888 keeps full colour and
		// alpha.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png")))
		{
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		try (PrintWriter texts = new PrintWriter(new File(out, "screen.txt"), "UTF-8"))
		{
			texts.println(screen.getClass().getSimpleName());
			write(root, texts);
		}
	}

	private static void write(View view, PrintWriter texts)
	{
		// isShown is false if this view or any parent is not visible, so a hidden branch is
		// skipped whole.
		if (!view.isShown()) return;
		// Buttons and edit fields are TextViews too, so their labels and contents are written as
		// well; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				write(((ViewGroup) view).getChildAt(i), texts);
	}
}
