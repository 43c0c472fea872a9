/*
 * Drives the app as a device would: it starts LogoActivity and then loops, running the main looper
 * in 100 ms slices and calling step. step acts as the activity manager: it opens each activity
 * that a screen asked to start, and it tears down finishing ones, passing their results back. The
 * loop ends once 4 seconds pass with no step changing anything. It then prints the visible text of
 * the top activity and any latest toast. stack and requestCodes are parallel lists that stay the
 * same length, entry for entry.
 */
package com.bellero.costco;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: opens the manifest's launcher activity under Robolectric against the server at
 * -Dapi.host, does the activity manager's part (starts each activity the app asks for, hands
 * results back) and prints what the screen it lands on shows. Run: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * Activities from bottom to top; the last entry is the screen in front and the only one left
	 * resumed.
	 */
	List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * The request code each entry was opened with, at the same index as in stack; -1 marks an
	 * activity not started for a result, so its finish sends nothing back.
	 */
	List<Integer> requestCodes = new ArrayList<>();

	@Test
	public void start() throws Exception {
		System.out.println("api.host: " + System.getProperty("api.host", "(the given host)"));
		open(LogoActivity.class, new Intent(), -1);
		long quietSince = System.currentTimeMillis();
		// quietSince resets on every step that changes something, so a chain of three starts 1 s
		// apart ends 4 s after the last start, not after a fixed total.
		while (System.currentTimeMillis() - quietSince < 4000) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// idleFor only advances the looper's clock; the real sleep gives other threads wall
			// time to finish their work.
			Thread.sleep(50);
			if (step())
				quietSince = System.currentTimeMillis();
		}
		// The top entry is the screen the app landed on.
		Activity screen = stack.get(stack.size() - 1).get();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		if (ShadowToast.getLatestToast() != null)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** One move of the activity manager; true when something changed. */
	boolean step() throws Exception {
		// Pending starts are handled before finishes, scanning from the top down;
		// getNextStartedActivityForResult consumes the entry it returns. Each call handles one
		// start or one finish and returns, so the caller repeats until neither is left.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
			if (next != null) {
				System.out.println("start " + next.intent.getComponent().getShortClassName());
				// The class named by the intent's component is loaded, and the activity is built
				// with that same intent so its extras reach it.
				open(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent,
						next.requestCode);
				return true;
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (!activity.isFinishing())
				continue;
			System.out.println("finish " + activity.getClass().getSimpleName());
			ShadowActivity shadow = shadowOf(activity);
			// Taken before the removal, which shifts every later index down by one.
			boolean top = i == stack.size() - 1;
			stack.remove(i).pause().stop().destroy();
			// Removed at the same index so requestCodes stays aligned with stack.
			int requestCode = requestCodes.remove(i);
			// Only an activity opened for a result (code 0 or more) that has one below it sends a
			// result, with a copy of its own intent as the request intent.
			if (i > 0 && requestCode >= 0)
				shadowOf(stack.get(i - 1).get()).receiveResult(new Intent(activity.getIntent()), shadow.getResultCode(),
						shadow.getResultIntent());
			// The one below returns to the front only when the top one finished; a finish lower
			// down leaves the current top resumed.
			if (top && i > 0)
				stack.get(i - 1).restart().resume();
			return true;
		}
		return false;
	}

	void open(Class<? extends Activity> type, Intent intent, int requestCode) {
		// The current top is paused and stopped first, so after setup only the new activity is
		// resumed.
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		stack.add(Robolectric.buildActivity(type, intent).setup());
		requestCodes.add(requestCode);
	}

	/**
	 * Walks the tree depth first and prints each shown TextView's text, or its hint in parentheses
	 * when the text is empty: an empty field hinted Name prints (Name). A hidden view returns
	 * before its children, which cannot be shown either.
	 */
	static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() == null ? "" : "(" + text.getHint() + ")";
			if (shown.length() > 0)
				System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
