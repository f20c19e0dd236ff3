package meltalin.prof;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Remote-control screen for one TCP server. Each command is a 3-byte frame: one opcode byte
 * followed by a 16-bit parameter. Network calls run on the thread of the click or slider handler
 * and block it while waiting.
 */
public class ConnectedActivity extends TabActivity implements SeekBar.OnSeekBarChangeListener {

	private Preset[] presets = { new Preset(123,13), new Preset(253,44), new Preset(0,130) };
	/**
	 * Milliseconds to wait before each read in get() and before each poll in active_get().
	 */
	private int delay = 100;
	private Socket serverSocket = null;
	private DataInputStream inStream = null;
	private DataOutputStream outStream = null;
	TraceManagement trace;
	private Thread theThread;

	private SeekBar pressureSeek;
	private TextView pressureLbl;
	private SeekBar rotateSeek;
	private TextView rotateLbl;

	private String ip;
	private int port;
	private GraphView vue;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connectedactivity);

		trace = (TraceManagement) findViewById(R.id.textview1);
		Bundle b = this.getIntent().getExtras();
		// Connexion puts both extras as strings, and the port is parsed back here. A missing or
		// non-numeric extra throws.
		ip = b.get("meltalin.prof.IP").toString();
		port = Integer.parseInt(b.get("meltalin.prof.PORT").toString());

		TabHost mTabHost = getTabHost();

		// Tab for the network trace
		mTabHost.addTab(mTabHost
				.newTabSpec("tab_test1")
				.setIndicator("Network observation",
						getResources().getDrawable(R.drawable.rawnetwork))
				.setContent(R.id.tab1));
		// tab for setting the commands
		mTabHost.addTab(mTabHost
				.newTabSpec("tab_test2")
				.setIndicator("Commands",
						getResources().getDrawable(R.drawable.highlevelmanagement))
				.setContent(R.id.tab2));
		// tab to display the graphical trace
		mTabHost.addTab(mTabHost
				.newTabSpec("tab_test3")
				.setIndicator("GraphView",
						getResources().getDrawable(R.drawable.graphview))
				.setContent(R.id.tab3));

		mTabHost.setCurrentTab(0);

		vue = (GraphView) findViewById(R.id.graphDisplayer);

		// Configure sliders
		pressureSeek = (SeekBar) findViewById(R.id.defPressure);
		pressureSeek.setOnSeekBarChangeListener(this);
		pressureLbl = (TextView) findViewById(R.id.defPressureLbl);
		// Sets only the label and the trace; nothing reaches the server until a slider is
		// released.
		updatePressure(pressureSeek.getProgress());
		rotateSeek = (SeekBar) findViewById(R.id.defRotation);
		rotateSeek.setOnSeekBarChangeListener(this);
		rotateLbl = (TextView) findViewById(R.id.defRotationLbl);
		updateRotation(rotateSeek.getProgress());

		Button btn = (Button) findViewById(R.id.Send);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send_by_btn();
			}
		});

		btn = (Button) findViewById(R.id.fireBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fire();
			}
		});
		
		btn = (Button) findViewById(R.id.preset1Btn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				usePreset(0);
			}
		});
		
		btn = (Button) findViewById(R.id.preset2Btn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				usePreset(1);
			}
		});

		btn = (Button) findViewById(R.id.preset3Btn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				usePreset(2);
			}
		});

		btn = (Button) findViewById(R.id.updpreset1Btn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updatePreset(0);
			}
		});
		
		btn = (Button) findViewById(R.id.updpreset2Btn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updatePreset(1);
			}
		});

		btn = (Button) findViewById(R.id.updpreset3Btn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updatePreset(2);
			}
		});

		connect();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs on every drag step and changes only the label. The trace and the server are updated
		// once, when the slider is released.
		if (seekBar == pressureSeek)
			pressureLbl.setText("Pressure will be set to: " + progress);
		else
			rotateLbl.setText("Rotate will be set to: "
					+ Convert.degrees_4display(progress) + " degrees");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress = seekBar.getProgress();
		if (seekBar == pressureSeek) {
			updatePressure(progress);
			setPressure(progress);
		} else {
			// Rotation is clamped to 0..255 before being sent as the parameter of opcode 0x01.
			progress = Convert.degrees_scale_to_range(progress);
			updateRotation(progress);
			setRotation(progress);
		}
	}

	public void updatePressure(int progress) {
		pressureLbl.setText("Pressure will be set to: " + progress);
		trace.addLine("// New pressure to use: " + progress);
		trace.flush();
	}

	public void setPressure(int progress) {
		// Sends the set-pressure frame of fire() and follows its streamed readings on the graph.
		sendOneCode((byte) 0x0a, Convert.int2param(progress));
		active_get(progress + 10);
		trace.flush();
	}

	public void updateRotation(int progress) {
		updateRotation(Convert.degrees_2short(progress));
	}
	
	public void updateRotation(short progress) {
		rotateLbl.setText("Rotate to: " + Convert.degrees_4display(progress) + " degrees");
		trace.addLine("// New rotation : " + Convert.degrees_4display(progress) + " degrees");
		trace.flush();
	}
	
	public void setRotation(int progress) {
		// Sends opcode 0x01 and waits for one reply. If that reply also carries opcode 0x01, get()
		// moves the slider.
		sendOneCode((byte) 0x01, (short) progress);
		get();
		trace.flush();
	}

	public void usePreset(int i) {
		if ((i >= 0) && (i < presets.length)) {
			updatePressure(presets[i].pressure);
			pressureSeek.setProgress(presets[i].pressure);
			// The clamped r is what gets sent, while the slider receives the stored value
			// unchanged.
			int r = Convert.degrees_scale_to_range(presets[i].rotation);
			rotateSeek.setProgress(presets[i].rotation);
			updateRotation(r);
			setRotation(r);
		}
		
	}

	/**
	 * i must be 0, 1 or 2; any other index throws.
	 */
	public void updatePreset(int i) {
		presets[i].pressure = (short) pressureSeek.getProgress();
		presets[i].rotation = Convert.degrees_2short(rotateSeek.getProgress());
	}

	/**
	 * Each step is sent only if the reply to the previous one was accepted. The first failure
	 * stops the sequence, and the remaining commands are never sent.
	 */
	public void fire() {
		int pressure = pressureSeek.getProgress();
		// Sequence of commands
		sendOneCode((byte) 0x02, (byte) 0x00);
		if (get()) {
			sendOneCode((byte) 0x0a, Convert.int2param(pressure));
			// The graph top is the set pressure plus 10, so a pressure of 100 gives a scale of
			// 0..110.
			if (active_get(pressure + 10)) {
				sendOneCode((byte) 0x06, (byte) 0x00);
				if (get()) {
					sendOneCode((byte) 0x04, (short) 600);
					if (get()) {
						sendOneCode((byte) 0x07, (byte) 0x00);
						if (get()) {
							trace.flush();
						}
					}
				}
			}
		}
	}

	/**
	 * Etablish a tcp connexion
	 * 
	 * At the end, serverSocket, inStream and outStream are set up.
	 */
	public void connect() {
		trace.addLine("// Connecting to : " + ip + ":" + port + " ...");
		// TODO: Use the connect function with a timeout

		try {
			// Blocks until the connection succeeds or fails, with no timeout. On either exception,
			// serverSocket, inStream and outStream stay null.
			serverSocket = new Socket(ip, port);
			inStream = new DataInputStream(serverSocket.getInputStream());
			outStream = new DataOutputStream(serverSocket.getOutputStream());
			trace.addLine("// Connection done");
		} catch (UnknownHostException e) {
			trace.addLine("// !!! Client failed to start");
			trace.addLine("//   UnknownHostException ");
			trace.addLine("//   msg : " + e.getMessage());
		} catch (IOException e) {
			trace.addLine("// !!! Client failed to start");
			trace.addLine("//   IOException ");
			trace.addLine("//   msg : " + e.getMessage());
		}
		trace.flush();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Send a single pattern to the server. Pattern format is <Code OP><Param>
	 * written as a hexadecimal string
	 */
	private void sendOneCode(String message) {
		// Takes up to 6 hex digits: "0A0064" gives 0x0A0064, which is codeOp 0x0A and data 0x0064.
		// Shorter strings fill data first, so "64" gives codeOp 0 and data 0x64. Non-hex text
		// throws NumberFormatException.
		int intMessage = Integer.parseInt(message, 16);
		byte codeOp = (byte) (intMessage / 0x10000);
		short data = (short) (intMessage % 0x10000);
		sendOneCode(codeOp, data);
	}

	private void sendOneCode(byte codeOp, short data) {
		trace.addLine("[out 3 bytes] " + Convert.byte2Hexa(codeOp) + " - "
				+ Convert.short2Hexa(data));
		try {
			// DataOutputStream writes the short big-endian, so the frame goes out as opcode, high
			// byte, low byte. A write failure is only traced, and callers still wait for a reply;
			// with no connection, it is traced too, and their get() stops at once.
			if (outStream == null)
				throw new IOException("Not connected");
			outStream.writeByte(codeOp);
			outStream.writeShort(data);
			outStream.flush();
		} catch (IOException e) {
			trace.addLine("[out byte Err] Sending error");
		}
		trace.flush();
	}

	/**
	 * Send the patterns typed in the entry field to the server
	 * 
	 * Format is <Code OP><Param> in hexadecimal, 6 characters per pattern,
	 * possibly split over several space separated words
	 */
	private void send_by_btn() {
		EditText toSend = (EditText) findViewById(R.id.entry);
		// Words are joined while the total stays at 6 characters or fewer, so "0A 0064 010080"
		// sends 0A0064 and then 010080. A word longer than 6 characters is cut into 6-character
		// pieces.
		String[] messages = toSend.getText().toString().split(" ");
		if (!toSend.getText().toString().matches("[0-9a-fA-F ]*")) {
			trace.addLine("[out byte Err] Not a hexadecimal message");
			trace.flush();
		} else if (messages.length != 0) {
			int i;
			for (i = 0; i < messages.length; i++) {
				String message = messages[i];
				// get patterns one after the other if not enough
				while ((message.length() < 6) && (messages.length > i + 1)
						&& (message.length() + messages[i + 1].length() <= 6)) {
					i++;
					message += messages[i];
				}
				while (message.length() > 0) {
					String test;
					if (message.length() <= 6) {
						test = message;
						message = "";
					} else {
						test = message.substring(0, 6);
						message = message.substring(6);
					}
					sendOneCode(test);
					// For opcodes 0A and 0B, the remaining 4 digits become the graph top and the
					// replies are streamed through active_get. Any other opcode, and a pattern of two
					// digits or fewer (opcode 00), waits for a single reply.
					if (test.length() > 2 && (test.substring(0, 2).equalsIgnoreCase("0A")
							|| test.substring(0, 2).equalsIgnoreCase("0B"))) {
						active_get((short) (Integer.parseInt(test.substring(2),
								16) % 0x10000));
						trace.flush();
					} else {
						get();
						trace.flush();
					}
				}
			}
			toSend.setText("");
		} else {
			trace.addLine("[out byte Err] No message to send");
			trace.flush();
		}
	}

	/**
	 * 1. Get the message from the server 2. Display the trace of the pattern
	 * sent and of values received 3. Change the GUI
	 * 
	 * For the activity to run, a TCP connection must be established
	 * 
	 * msg = [CodeOp (8)] [Param (16)] (3 Bytes in total)
	 */
	public boolean get() {
		// Get the message from the server
		byte[] data = new byte[3];
		try {
			// These checks see only the local socket state. A peer that has closed shows up only
			// through the read.
			if (serverSocket != null && serverSocket.isConnected() && !serverSocket.isClosed()
					&& !serverSocket.isInputShutdown()
					&& !serverSocket.isOutputShutdown()) {
				// Wait before reading the answer
				try {
					// Gives the server time to answer before the blocking read.
					Thread.sleep(delay);
				} catch (InterruptedException e) {

				}
				// Get the whole message; a closed peer throws EOFException
				inStream.readFully(data, 0, 3);
				// Put the message in different fields
				byte codeOp = data[0];
				short param = Convert.bytebyte2short(data[1], data[2]);
				trace.addLine("[In  3 bytes] " + Convert.byte2Hexa(codeOp)
						+ " - " + Convert.short2Hexa(param) + "(" + param
						+ ")");
				// Error case
				if (codeOp == (byte) 0x7D) {
					String msg;
					if (param == (short) 0xFFFF)
						msg = " // longueur de trame non multiple de 3";
					else if (param == (short) 0xFFFE)
						msg = " // code inexistant";
					else if (param == (short) 0xFFFD)
						msg = " // timeout pression de consigne non atteinte";
					else if (param == (short) 0xFFFC)
						msg = " // paquet de commandes trop long";
					else
						msg = " // Error message. Unrecognized error code";
					trace.addLine("!!!" + msg);
					return false;
				}
				// Update GUI
				// Update the rotation
				else if (codeOp == (byte) 0x01) {
					updateRotation(param);
					rotateSeek.setProgress(param);
				}
				// Show pressure
				else if (codeOp == (byte) 0x0C) {
					updatePressure(param);
				}
				// Any opcode other than 0x7D counts as success.
				return true;
			} else {
				// If an error occurs
				trace.addLine("[TCP closed] Stopping listening");
				return false;
			}
		} catch (IOException e) {
			trace.addLine("[In Err] Getting error");
			return false;
		}
	}

	/**
	 * 1. Animate (on GraphView), display the values and the trace 2. Change
	 * the GUI 3. Stop the animation cleanly
	 */
	public boolean active_get(int max) {
		trace.addLine("// active get");
		vue.reset(max, trace);
		vue.startAnimation();
		byte[] reste = new byte[2];
		int nb_reste = 0;
		byte codeOp;
		short param;
		while (true) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
			try {
				if (serverSocket != null && serverSocket.isConnected() && !serverSocket.isClosed()
						&& !serverSocket.isInputShutdown()
						&& !serverSocket.isOutputShutdown()) {
					int input;
					if (inStream.available() != 0) {
						// Get the messages from the server
						byte[] data = new byte[128];
						input = inStream.read(data);
						trace.addLine("[In " + input + " bytes]");
						int i;
						// Starts at -nb_reste so that a frame split across two reads is finished
						// with the first new bytes. With 2 bytes kept and 7 read, frames start at
						// -2, 1 and 4 and nothing is left over. With none kept and 8 read, frames
						// start at 0 and 3, and bytes 6 and 7 are kept.
						for (i = 0 - nb_reste; (i + 2) < input; i += 3) {
							// Get codeOp and param
							if (i == -2) {
								codeOp = reste[0];
								param = Convert.bytebyte2short(reste[1],
										data[0]);
							} else if (i == -1) {
								codeOp = reste[0];
								param = Convert.bytebyte2short(data[0],
										data[1]);
							} else {

								codeOp = data[i];
								param = Convert.bytebyte2short(data[i + 1],
										data[i + 2]);
							}
							// Display the trace
							trace.addLine("  [In] " + Convert.byte2Hexa(codeOp)
									+ " - " + Convert.short2Hexa(param) + "("
									+ param + ")");
							// Error case
							if (codeOp == (byte) 0x7D) {
								String msg;
								if (param == (short) 0xFFFF)
									msg = " // longueur de trame non multiple de 3";
								else if (param == (short) 0xFFFE)
									msg = " // code inexistant";
								else if (param == (short) 0xFFFD)
									msg = " // timeout pression de consigne non atteinte";
								else if (param == (short) 0xFFFC)
									msg = " // paquet de commandes trop long";
								else
									msg = " // Error message. Unrecognized error code";
								trace.addLine("!!! " + msg);
								vue.stopAnimation();
								return false;
							}
							// Update
							// Stop the animation
							else if ((codeOp == (byte) 0x0A)
									&& (param == (short) 0xFFFF)) {
								trace.addLine("// End of active_get");
								vue.stopAnimation();
								return true;
							}
							// Display the pressure
							else if (codeOp == (byte) 0x0C) {
								vue.addPoint(param);
							} else if (codeOp == (byte) 0x0D) {
								trace.addLine("// Force invalidate");
								vue.invalidate();
							}
						}
						// Keep the bytes of an incomplete pattern for the next read
						if (i + 1 < input) {
							// With one byte kept and one read, i is -1 and the kept byte stays first
							if (i >= 0)
								reste[0] = data[i];
							reste[1] = data[i + 1];
							nb_reste = 2;
						} else if (i < input) {
							reste[0] = data[i];
							nb_reste = 1;
						} else {
							nb_reste = 0;
						}
					} else {
						trace.addLine("// Error: Lack of messages ...");
						vue.stopAnimation();
						return false;
					}
				} else {
					// If an error occurs
					trace.addLine("[TCP closed] Stopping active get");
					vue.stopAnimation();
					return false;
				}
			} catch (IOException e) {
				trace.addLine("[In Err] Getting error");
				vue.stopAnimation();
				return false;
			}
		}
	}
}
