/*
 * Starts the manifest's GameEngineApplication and a GameActivity under Robolectric and prints
 * their class names and the decor view tree. It then checks the secondary dex copy: the file
 * exists, a class can be loaded through SECONDARY_DEX, and after its bytes are replaced, running
 * onCreate again leaves them unchanged.
 */
package com.lorbeza.gameengineaddons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorbeza.gameengine.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/**
 * The app's start under Robolectric, its host: the manifest's application, then GameActivity.
 * The README's start command runs it and it prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStarts() throws Exception {
		// The cast fails if the manifest names a different application class.
		GameEngineApplication app = (GameEngineApplication) RuntimeEnvironment.getApplication();
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		System.out.println("Application: " + app.getClass().getName());
		System.out.println("Dex copy: " + app.dexInternalStoragePath);
		System.out.println("Activity: " + activity.getClass().getName());
		printTree(activity.getWindow().getDecorView(), "  ");

		assertTrue(app.dexInternalStoragePath.isFile());
		assertEquals("com.lorbeza.dex.chartboost.ChartboostManagerImpl",
				GameEngineApplication.SECONDARY_DEX.loadClass("com.lorbeza.dex.chartboost.ChartboostManagerImpl").getName());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// assertSame on the class requires exactly RelativeLayout, not a subclass.
		assertSame(RelativeLayout.class, content.getChildAt(0).getClass());

		// A second start finds the copy there and locked: it is left alone.
		byte[] kept = { 1, 2, 3 };
		// Replaces the copy with three bytes. If onCreate copied again, the content would change.
		Files.write(app.dexInternalStoragePath.toPath(), kept);
		app.onCreate();
		assertArrayEquals(kept, Files.readAllBytes(app.dexInternalStoragePath.toPath()));
	}

	/**
	 * Prints the tree depth-first, adding two spaces of indent per level.
	 */
	private static void printTree(View view, String indent) {
		System.out.println(indent + view.getClass().getName());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTree(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
