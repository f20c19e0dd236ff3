/*
 * Device stand-in: a plain replacement for the pneumatic device that meltalin.prof remote-controls,
 * for runs and tests on this machine. It is not the real device and rebuilds none of it: it only
 * answers the frames it reads, as the app expects.
 *
 * Run: java stubs/DeviceStandIn.java PORT    (listens on 127.0.0.1:PORT)
 *
 * Serves one connection after another. Each frame is 3 bytes: opcode, then a 16-bit big-endian
 * param. 01, 02, 04, 06 and 07 are echoed; 0A and 0B are answered by 0C readings that rise to the
 * param, 20 ms apart, then 0A FFFF; any other opcode gets 7D FFFE (unknown code).
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DeviceStandIn {

	public static void main(String[] args) throws IOException {
		serve(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
	}

	/** Serves one connection after another until the server socket is closed. */
	public static void serve(ServerSocket server) {
		while (!server.isClosed()) {
			try (Socket client = server.accept()) {
				answer(new DataInputStream(client.getInputStream()), client.getOutputStream());
			} catch (IOException e) {
				// the connection or the server socket is gone: the loop tells which
			}
		}
	}

	private static void answer(DataInputStream in, OutputStream out) throws IOException {
		int op;
		while ((op = in.read()) >= 0) {
			int param = in.readUnsignedShort();
			switch (op) {
			case 0x01: case 0x02: case 0x04: case 0x06: case 0x07:
				frame(out, op, param);
				break;
			case 0x0A: case 0x0B:
				for (int step = 1; step <= 10; step++) {
					frame(out, 0x0C, param * step / 10);
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
				frame(out, 0x0A, 0xFFFF);
				break;
			default:
				frame(out, 0x7D, 0xFFFE);
			}
		}
	}

	private static void frame(OutputStream out, int op, int param) throws IOException {
		out.write(new byte[] { (byte) op, (byte) (param >> 8), (byte) param });
		out.flush();
	}
}
