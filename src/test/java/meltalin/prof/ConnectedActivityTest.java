package meltalin.prof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectedActivityTest {

	private ServerSocket device;
	/**
	 * The accepted device-side connection, for tests that write raw bytes to the screen.
	 */
	private Socket peer;

	@After
	public void closeDevice() throws IOException {
		if (device != null)
			device.close();
	}

	@Test
	public void opensThreeTabsAndTracesAFailedConnection() throws IOException {
		int port;
		// A loopback listener opened and closed at once gives a port with nothing listening, so
		// the screen's connection attempt there is expected to fail.
		try (ServerSocket closed = listen()) {
			port = closed.getLocalPort();
		}
		ConnectedActivity screen = start(port);
		ShadowTabHost tabs = shadowOf(screen.getTabHost());
		String[] labels = { "Network observation", "Commands", "GraphView" };
		for (int i = 0; i < 3; i++) {
			// The tags tab_test1 to tab_test3 are checked in order against the three labels, and
			// each tab must also carry an icon.
			ShadowTabHost.ShadowTabSpec tab = shadowOf(tabs.getSpecByTag("tab_test" + (i + 1)));
			assertEquals(labels[i], tab.getIndicatorLabel());
			assertNotNull(tab.getIndicatorIcon());
		}
		String trace = trace(screen);
		assertTrue(trace.contains("// Connecting to : 127.0.0.1:" + port + " ..."));
		assertTrue(trace.contains("// !!! Client failed to start"));
		assertTrue(trace.contains("IOException"));

		// commands with no connection are traced, not sent
		screen.findViewById(R.id.fireBtn).performClick();
		SeekBar pressure = screen.findViewById(R.id.defPressure);
		// setProgress alone only updates the label; calling onStopTrackingTouch through the shadow
		// stands for the user releasing the slider, which is what makes the screen send.
		shadowOf(pressure).getOnSeekBarChangeListener().onStopTrackingTouch(pressure);
		trace = trace(screen);
		assertTrue(trace.contains("[TCP closed] Stopping listening"));
		assertTrue(trace.contains("[TCP closed] Stopping active get"));
	}

	@Test
	public void sendTracesEachTypedFrameAndItsReplies() throws IOException {
		ConnectedActivity screen = startWithStandIn();
		EditText entry = screen.findViewById(R.id.entry);
		entry.setText("02 0000 0A0014 FF 0000");
		screen.findViewById(R.id.Send).performClick();
		String trace = trace(screen);
		assertTrue(trace.contains("// Connection done"));
		assertTrue(trace.contains("[out 3 bytes] 0x02 - 0x0000"));
		assertTrue(trace.contains("[out 3 bytes] 0x0a - 0x0014"));
		assertTrue(trace.contains("[out 3 bytes] 0xff - 0x0000"));
		assertTrue(trace.contains("!!! // code inexistant"));
		assertTrue(drawn(screen.findViewById(R.id.graphDisplayer)).contains("Max pressure = 20"));
		assertEquals("", entry.getText().toString());

		entry.setText(" ");
		screen.findViewById(R.id.Send).performClick();
		// startsWith works because the newest trace line comes first.
		assertTrue(trace(screen).startsWith("[out byte Err] No message to send"));

		// a two-digit word is the parameter of opcode 00; non-hex text is not sent
		entry.setText("0A");
		screen.findViewById(R.id.Send).performClick();
		assertTrue(trace(screen).contains("[out 3 bytes] 0x00 - 0x000a"));
		entry.setText("zz");
		screen.findViewById(R.id.Send).performClick();
		assertTrue(trace(screen).startsWith("[out byte Err] Not a hexadecimal message"));
	}

	@Test
	public void releasedRotationSliderSendsItsValueAndTheReplyMovesIt() throws IOException {
		ConnectedActivity screen = startWithStandIn();
		SeekBar rotation = screen.findViewById(R.id.defRotation);
		TextView label = screen.findViewById(R.id.defRotationLbl);
		rotation.setProgress(192);
		// Progress 192 shows as 45 degrees, the same value Convert.degrees_4display gives in
		// sliderPositionsShowAsDegrees.
		assertEquals("Rotate will be set to: 45 degrees", label.getText().toString());
		shadowOf(rotation).getOnSeekBarChangeListener().onStopTrackingTouch(rotation);
		assertTrue(trace(screen).contains("[out 3 bytes] 0x01 - 0x00c0"));
		assertTrue(trace(screen).contains("[In  3 bytes] 0x01 - 0x00c0(192)"));
		assertEquals("Rotate to: 45 degrees", label.getText().toString());

		// A rotation set from code moves the slider too.
		screen.setRotation(64);
		assertEquals(64, rotation.getProgress());
	}

	@Test
	public void releasedPressureSliderSetsThePressureAndGraphsTheReadings() throws IOException {
		ConnectedActivity screen = startWithStandIn();
		SeekBar pressure = screen.findViewById(R.id.defPressure);
		pressure.setProgress(30);
		assertEquals("Pressure will be set to: 30",
				((TextView) screen.findViewById(R.id.defPressureLbl)).getText().toString());
		shadowOf(pressure).getOnSeekBarChangeListener().onStopTrackingTouch(pressure);
		String trace = trace(screen);
		assertTrue(trace.contains("[out 3 bytes] 0x0a - 0x001e"));
		assertTrue(trace.contains("// End of active_get"));
		assertTrue(drawn(screen.findViewById(R.id.graphDisplayer)).contains("Max pressure = 30"));
	}

	@Test
	public void fireSendsTheSequenceInOrder() throws IOException {
		ConnectedActivity screen = startWithStandIn();
		((SeekBar) screen.findViewById(R.id.defPressure)).setProgress(50);
		screen.findViewById(R.id.fireBtn).performClick();
		String trace = trace(screen);
		// newest first: each step stands above the one before it
		int before = trace.length();
		// The expected order is 02, then 0A with the pressure slider's 50 = 0x32, then 06, then 04
		// with 0x258 = 600, then 07.
		for (String frame : new String[] { "0x02 - 0x0000", "0x0a - 0x0032", "0x06 - 0x0000",
				"0x04 - 0x0258", "0x07 - 0x0000" }) {
			int at = trace.indexOf("[out 3 bytes] " + frame);
			// Each frame must sit above the previous one: with the trace length as the first
			// bound, every index found must be below the index of the step before it.
			assertTrue(frame, at >= 0 && at < before);
			before = at;
		}
		assertTrue(drawn(screen.findViewById(R.id.graphDisplayer)).contains("Max pressure = 50"));
	}

	@Test
	public void fireStopsAfterTheStepThatFailed() throws IOException {
		ConnectedActivity screen = start(listen().getLocalPort());
		// The screen's connection waits in the backlog until this accept, and closing it at once
		// leaves the screen with a dead peer; 02 is still traced as sent, but 0A never follows.
		device.accept().close();
		screen.findViewById(R.id.fireBtn).performClick();
		String trace = trace(screen);
		assertTrue(trace.contains("[out 3 bytes] 0x02 - 0x0000"));
		assertFalse(trace.contains("[out 3 bytes] 0x0a"));
	}

	@Test
	public void presetSetsBothSlidersAndAnUpdateStoresThem() throws IOException {
		ConnectedActivity screen = startWithStandIn();
		SeekBar rotation = screen.findViewById(R.id.defRotation);
		SeekBar pressure = screen.findViewById(R.id.defPressure);
		screen.findViewById(R.id.preset2Btn).performClick();
		// Preset 2 holds rotation 253 and pressure 44, and applying it sends the rotation 253 =
		// 0x00fd.
		assertEquals(253, rotation.getProgress());
		assertEquals(44, pressure.getProgress());
		assertTrue(trace(screen).contains("[out 3 bytes] 0x01 - 0x00fd"));

		rotation.setProgress(10);
		pressure.setProgress(20);
		screen.findViewById(R.id.updpreset1Btn).performClick();
		// Applying preset 2 first moves the sliders away from 10 and 20, so the values restored by
		// preset 1 can only come from the update.
		screen.findViewById(R.id.preset2Btn).performClick();
		screen.findViewById(R.id.preset1Btn).performClick();
		assertEquals(10, rotation.getProgress());
		assertEquals(20, pressure.getProgress());
		assertTrue(trace(screen).contains("[In  3 bytes] 0x01 - 0x000a(10)"));
	}

	@Test
	public void graphTabDrawsTheLastStreamedCurve() throws IOException {
		ConnectedActivity screen = startWithStandIn();
		((EditText) screen.findViewById(R.id.entry)).setText("0B0040");
		screen.findViewById(R.id.Send).performClick();
		List<String> texts = drawn(screen.findViewById(R.id.tab3));
		assertTrue(texts.contains("Max pressure = 64"));
		assertTrue(texts.stream().anyMatch(text -> text.matches("Duration = \\d+ms")));

		// a graph top of 0 draws too
		((EditText) screen.findViewById(R.id.entry)).setText("0A0000");
		// Opcode 0A with param 0 makes every reading 0, so the graph's top is 0.
		screen.findViewById(R.id.Send).performClick();
		assertTrue(drawn(screen.findViewById(R.id.tab3)).contains("Max pressure = 0"));
	}

	@Test
	public void activeGetJoinsAFrameSplitAcrossReads() throws IOException {
		ConnectedActivity screen = start(listen().getLocalPort());
		peer = device.accept();
		OutputStream out = peer.getOutputStream();
		// a reading, then the first byte of the next one
		out.write(new byte[] { 0x0C, 0x00, 0x05, 0x0C });
		// its second byte comes alone between the first poll (100 ms) and the second, the rest
		// between the second and the third
		writeLater(out, 150, new byte[] { 0x00 });
		// A -1 byte is 0xFF, so the last three bytes are 0A FFFF, which ends the readings; the
		// split frame must come back as 0C 0006, and 7 is the highest reading.
		writeLater(out, 250, new byte[] { 0x06, 0x0C, 0x00, 0x07, 0x0A, -1, -1 });
		assertTrue(screen.active_get(10));
		// Flushed before the TextView is read, as in traceShowsTheNewestLineFirst.
		screen.trace.flush();
		assertTrue(trace(screen).contains("  [In] 0x0c - 0x0006(6)"));
		assertTrue(drawn(screen.findViewById(R.id.graphDisplayer)).contains("Max pressure = 7"));
	}

	@Test
	public void getDecodesEachDeviceError() throws IOException {
		ConnectedActivity screen = start(listen().getLocalPort());
		peer = device.accept();
		peer.getOutputStream().write(new byte[] { 0x7D, -1, -1, 0x7D });
		// the rest of the second reply comes after get() has started reading it
		writeLater(peer.getOutputStream(), 300, new byte[] { -1, -3, 0x7D, -1, -4, 0x7D, 0x12, 0x34 });
		for (int i = 0; i < 4; i++)
			assertFalse(screen.get());
		screen.trace.flush();
		String trace = trace(screen);
		assertTrue(trace.contains("!!! // longueur de trame non multiple de 3"));
		assertTrue(trace.contains("!!! // timeout pression de consigne non atteinte"));
		assertTrue(trace.contains("!!! // paquet de commandes trop long"));
		assertTrue(trace.contains("!!! // Error message. Unrecognized error code"));
	}

	@Test
	public void sliderPositionsShowAsDegrees() {
		assertEquals(-90, Convert.degrees_4display(0));
		assertEquals(0, Convert.degrees_4display(128));
		assertEquals(45, Convert.degrees_4display(192));
		assertEquals(90, Convert.degrees_4display(255));
	}

	@Test
	public void traceShowsTheNewestLineFirst() {
		TraceManagement trace = new TraceManagement(RuntimeEnvironment.getApplication());
		trace.addLine("a");
		trace.addLine("b");
		trace.flush();
		trace.addLine("c");
		trace.flush();
		// "a" and "b" are flushed together and "c" later, yet the text is fully reversed, so the
		// order holds within a flush and across flushes.
		assertEquals("c\nb\na\n", ((TextView) trace.getChildAt(0)).getText().toString());
	}

	private ServerSocket listen() throws IOException {
		// Port 0 lets the system pick a free port; the backlog of 50 keeps the screen's connection
		// queued until the test calls accept.
		device = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		return device;
	}

	/** Writes the bytes to the device's end of the connection after ms milliseconds, on another thread. */
	private static void writeLater(OutputStream out, long ms, byte[] bytes) {
		new Thread(() -> {
			try {
				Thread.sleep(ms);
				out.write(bytes);
			} catch (IOException | InterruptedException e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	/** Starts the device stand-in on a free port of 127.0.0.1, then the screen. */
	private ConnectedActivity startWithStandIn() throws IOException {
		ServerSocket server = listen();
		// serve runs on its own thread until closeDevice closes the server socket.
		new Thread(() -> DeviceStandIn.serve(server)).start();
		return start(server.getLocalPort());
	}

	/** Starts the screen as Connexion does, at 127.0.0.1 and the given port. */
	private static ConnectedActivity start(int port) {
		// The port goes in as a string extra, as Connexion passes it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectedActivity.class)
				.setAction("meltalin.prof.START")
				.putExtra("meltalin.prof.IP", "127.0.0.1")
				.putExtra("meltalin.prof.PORT", "" + port);
		// setup() drives the activity through its create, start and resume callbacks, so the
		// connection attempt has run before the test inspects the screen.
		return Robolectric.buildActivity(ConnectedActivity.class, intent).setup().get();
	}

	private static String trace(ConnectedActivity screen) {
		return ((TextView) screen.trace.getChildAt(0)).getText().toString();
	}

	/** The texts that drawing the view writes. */
	private static List<String> drawn(View graph) {
		List<String> texts = new ArrayList<String>();
		// Without a layout the view would have no size; 400 by 200 matches the bitmap.
		graph.layout(0, 0, 400, 200);
		graph.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}
}
