/*
 * Robolectric tests of Connexion, the list of saved devices: how the rows read, that typed text
 * filters them, and that tapping a row starts ConnectedActivity with that row's address. Each test
 * launches a fresh screen in launch() and reads rows through the adapter's views.
 */
package meltalin.prof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnexionTest {

	private Connexion screen;

	@Before
	public void launch() {
		screen = Robolectric.buildActivity(Connexion.class).setup().get();
	}

	@Test
	public void showsEachSavedDeviceAsNameIpPort() {
		ListView list = screen.getListView();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Proto (203.0.113.10:5000)", row(0));
		assertEquals("Labo (203.0.113.11:5000)", row(1));
		assertEquals("Maison (192.168.1.21:5000)", row(2));
	}

	@Test
	public void typedTextFiltersTheRows() throws InterruptedException {
		ListView list = screen.getListView();
		assertTrue(list.isTextFilterEnabled());
		list.setFilterText("Mai");
		// the filter runs on a worker thread and publishes on the main looper
		for (int i = 0; i < 200 && list.getAdapter().getCount() != 1; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Maison (192.168.1.21:5000)", row(0));
	}

	@Test
	public void tapOnARowStartsTheConnectedScreenWithItsAddress() {
		ListView list = screen.getListView();
		// Row 1, "Labo", must give its IP and its port as separate string extras.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(ConnectedActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("meltalin.prof.START", started.getAction());
		assertEquals("203.0.113.11", started.getStringExtra("meltalin.prof.IP"));
		assertEquals("5000", started.getStringExtra("meltalin.prof.PORT"));
	}

	private String row(int position) {
		ListAdapter rows = screen.getListView().getAdapter();
		return ((TextView) rows.getView(position, null, screen.getListView())).getText().toString();
	}
}
