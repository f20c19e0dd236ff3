/*
 * Prints Connexion's rows and the ConnectedActivity trace to standard output instead of asserting
 * anything.
 */
package meltalin.prof;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, in its host Robolectric: launches Connexion and prints its rows, then starts
 * ConnectedActivity as a tap on a row does, at the address of the settings device.ip and
 * device.port (default 127.0.0.1:5050), and prints the trace that the screen shows. The README's
 * start command runs it beside the device stand-in; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Connexion connexion = Robolectric.buildActivity(Connexion.class).setup().get();
		ListAdapter rows = connexion.getListAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			System.out.println(rows.getItem(i));

		Intent intent = new Intent(connexion, ConnectedActivity.class);
		intent.setAction("meltalin.prof.START");
		// Both values are read as strings, and the port is passed on as a string extra as
		// Connexion does.
		intent.putExtra("meltalin.prof.IP", System.getProperty("device.ip", "127.0.0.1"));
		intent.putExtra("meltalin.prof.PORT", System.getProperty("device.port", "5050"));
		ConnectedActivity screen = Robolectric.buildActivity(ConnectedActivity.class, intent).setup().get();
		// This is the trace text after setup, so it shows the outcome of the connection attempt.
		System.out.print(((TextView) screen.trace.getChildAt(0)).getText());
	}
}
