/*
 * Resolves the manifest's launcher activity, builds it as a ListActivity and runs its main looper.
 * It then prints either the toast the screen closed with or the title view text of each adapter
 * row.
 */
package net.melvono.reader;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, as the device would: the manifest's launcher activity, with the server setting
 * from the command line, then prints the rows its screen shows.
 * Run: mvn test -Dtest=Launch -Dserver=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		// The app stores under /sdcard, which here is a real folder on the host; mkdir's result is
		// ignored, so an existing folder is fine.
		new File("/sdcard").mkdir();
		// Without -Dserver the app's own default URL stays.
		other.serverURL = System.getProperty("server", other.serverURL);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) throws if the package has no launcher activity; with several, the first one
		// returned is used.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
		Class<?> activity = Class.forName(launcher.activityInfo.name);
		// asSubclass throws ClassCastException unless the launcher extends ListActivity; setup
		// runs it through its start-up lifecycle.
		ListActivity screen = (ListActivity) Robolectric.buildActivity(activity.asSubclass(ListActivity.class), intent).setup().get();
		// Runs tasks queued on the main looper, so rows filled in after start-up are in the
		// adapter.
		shadowOf(Looper.getMainLooper()).idle();
		// A screen with nothing to show, such as offline with no saved list, finishes after a
		// toast, and that text is printed instead of rows.
		if (screen.isFinishing()) {
			System.out.println(launcher.activityInfo.name + " closed: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		ListView list = screen.getListView();
		System.out.println(launcher.activityInfo.name + " shows:");
		for (int i = 0; i < list.getCount(); i++) {
			// A null convertView makes the adapter build each row afresh; if the row has no
			// R.id.title, title is null and getText throws.
			TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
			System.out.println("  " + title.getText());
		}
	}
}
