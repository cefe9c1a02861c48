/*
 * Finds the launcher activity through the package manager and builds it with Robolectric. It runs
 * AppHost.step so that started services and the main looper run, then builds whichever activity
 * the current one started. The loop stops at the first activity that starts none. It prints that
 * activity's class and the visible text of its views, then shuts the host down.
 */
package nl.sollefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start (see README): launches the manifest's launcher activity under Robolectric with
 * the stand-ins running, follows the screens it opens and prints the one that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		ResolveInfo info = host.app.getPackageManager().resolveActivity(launcher, 0);
		Intent intent = launcher.setClassName(host.app, info.activityInfo.name);
		Activity activity = null;
		while (intent != null) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			host.step();
			activity = controller.get();
			// The next started activity is read only after step, so a screen opened from a looper
			// task is followed as well.
			intent = shadowOf(activity).getNextStartedActivity();
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
		// shutdown destroys the services and resets the shared database helper, so no state
		// carries over into another test in the same process.
		host.shutdown();
	}

	private static void print(View _view) {
		// A hidden view is skipped together with all its children, because recursion happens only
		// after this check.
		if (_view.getVisibility() != View.VISIBLE)
			return;
		// WebView text comes from the last data Robolectric recorded being loaded, with tags
		// replaced by spaces, whitespace runs collapsed and the ends trimmed; for example,
		// "<b>Hi</b>  there" prints as "Hi there".
		if (_view instanceof WebView)
			System.out.println("  [page] " + shadowOf((WebView) _view).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
		else if (_view instanceof TextView && ((TextView) _view).getText().length() > 0)
			System.out.println("  " + ((TextView) _view).getText());
		if (_view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++)
				print(((ViewGroup) _view).getChildAt(i));
	}
}
