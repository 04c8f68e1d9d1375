/*
 * Stand-in for the radio network's server and the radio portal's cluster-spot lookup, which
 * cannot be had here. It speaks the client's protocol on TCP port 8010: it reads a station's
 * login, answers with the credentials in its first packet, then sends a 30-byte packet every
 * 20 ms to each station, passes transmitted frames to the stations on the same band and
 * frequency, sends a bandscope message once a second and echoes chat. As the account service it
 * answers unpaid (no credential pairs); only a test's own call to grant() gives pairs. An HTTP
 * port of its own answers qrginfo.php?id=<id> with a spot's frequency in kHz.
 *
 * Start: java stubs/RadioServer.java. Its console takes `<letter> <text>` (a control message of
 * that type to every station), `FULL` (the server-full message) and `spot <id> <kHz>`.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class RadioServer implements Closeable {

	public static final int PORT = 8010;
	public static final int HTTP_PORT = 8011;
	static final int FRAME = 28;

	final ServerSocket listener;
	final HttpServer http;
	final List<Station> stations = new CopyOnWriteArrayList<>();
	final Map<String, String> spots = new ConcurrentHashMap<>();
	final Map<String, byte[]> grants = new ConcurrentHashMap<>();
	volatile boolean running = true;
	volatile boolean answerLogins = true;

	/** One connected client and what its messages have set. */
	public class Station {
		final Socket socket;
		final Queue<byte[]> frames = new ConcurrentLinkedQueue<>();
		final Queue<byte[]> control = new ConcurrentLinkedQueue<>();
		public final List<String> messages = new CopyOnWriteArrayList<>();
		public volatile String callsign = "";
		public volatile int band, qrg, power;
		public volatile boolean ptt, loggedIn;

		Station(Socket socket) {
			this.socket = socket;
		}

		void read() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] packet = new byte[FRAME + 2];
				while (running) {
					in.readFully(packet);
					if (ptt) {
						byte[] frame = java.util.Arrays.copyOf(packet, FRAME);
						for (Station s : stations)
							if (s != this && s.loggedIn && s.band == band && s.qrg == qrg) s.frames.add(frame);
					}
					int length = packet[29] & 0xff;
					if (length > 0) {
						byte[] message = new byte[length];
						in.readFully(message);
						handle(new String(message, StandardCharsets.ISO_8859_1));
					}
				}
			} catch (IOException e) {
				// the station has gone
			}
			stations.remove(this);
			try { socket.close(); } catch (IOException e) { }
		}

		void handle(String message) {
			messages.add(message);
			String value = message.substring(1);
			switch (message.charAt(0)) {
				case 'L':
					callsign = message.split(":")[1];
					if (answerLogins) {
						byte[] pairs = grants.getOrDefault(callsign, new byte[0]);
						byte[] credentials = new byte[3 + pairs.length];
						credentials[1] = 'M';
						System.arraycopy(pairs, 0, credentials, 3, pairs.length);
						control.add(credentials);
					}
					loggedIn = true;
					break;
				case 'A': qrg = Integer.parseInt(value.trim()); break;
				case 'B': ptt = value.charAt(0) == 1; break;
				case 'D': band = Integer.parseInt(value.trim()); break;
				case 'F': power = Integer.parseInt(value.trim()); break;
				case 'P': broadcast('I', callsign + ": " + value); break;
				default: break;
			}
		}

		void send() {
			byte counter = 0;
			try {
				OutputStream out = socket.getOutputStream();
				while (running && !socket.isClosed()) {
					Thread.sleep(20);
					if (!loggedIn) continue;
					byte[] frame = frames.poll();
					byte[] message = control.poll();
					byte[] packet = new byte[FRAME + 2 + (message == null ? 0 : message.length)];
					if (frame != null) System.arraycopy(frame, 0, packet, 0, FRAME);
					packet[28] = counter++;
					if (message != null) {
						packet[29] = (byte) message.length;
						System.arraycopy(message, 0, packet, FRAME + 2, message.length);
					}
					out.write(packet);
					out.flush();
				}
			} catch (IOException | InterruptedException e) {
				// the station has gone
			}
		}

		/** The bandscope: a (frequency, level) pair for each station transmitting on this band. */
		byte[] bandscope() {
			java.io.ByteArrayOutputStream c = new java.io.ByteArrayOutputStream();
			c.write(0);
			c.write('C');
			for (Station s : stations) {
				if (s.loggedIn && s.ptt && s.band == band) {
					c.write((int) Math.round((s.qrg - 300) * 255.0 / 99900));
					c.write(Math.min(31, s.power * 2));
				}
			}
			return c.toByteArray();
		}
	}

	public RadioServer() throws IOException {
		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(PORT));
		http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
		http.createContext("/qrginfo.php", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String id = query == null ? "" : query.replaceAll(".*(^|&)id=([^&]*).*", "$2");
			byte[] body = spots.getOrDefault(id, "").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		start(this::accept, "accept");
		start(this::scope, "bandscope");
	}

	static void start(Runnable r, String name) {
		Thread t = new Thread(r, "RadioServer " + name);
		t.setDaemon(true);
		t.start();
	}

	void accept() {
		while (running) {
			try {
				Station s = new Station(listener.accept());
				stations.add(s);
				start(s::read, "read");
				start(s::send, "send");
			} catch (IOException e) {
				// closed
			}
		}
	}

	void scope() {
		while (running) {
			try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
			for (Station s : stations)
				if (s.loggedIn) s.control.add(s.bandscope());
		}
	}

	void broadcast(char type, String text) {
		byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
		byte[] message = new byte[2 + t.length];
		message[1] = (byte) type;
		System.arraycopy(t, 0, message, 2, t.length);
		for (Station s : stations) s.control.add(message);
	}

	/** One console line: `<letter> <text>`, `FULL` or `spot <id> <kHz>`. */
	public void command(String line) {
		if (line.equals("FULL")) {
			for (Station s : stations) s.control.add("FULL".getBytes(StandardCharsets.ISO_8859_1));
		} else if (line.startsWith("spot ")) {
			String[] p = line.split(" ");
			spots.put(p[1], p[2]);
		} else if (line.length() > 2 && line.charAt(1) == ' ' && "HGINOWXYZ".indexOf(line.charAt(0)) != -1) {
			broadcast(line.charAt(0), line.substring(2));
		}
	}

	/** Test only: the (id, value) credential pairs that this callsign's next login gets. */
	public void grant(String callsign, int... pairs) {
		byte[] b = new byte[pairs.length];
		for (int i = 0; i < pairs.length; i++) b[i] = (byte) pairs[i];
		grants.put(callsign, b);
	}

	/** Test only: false leaves logins without their credentials, as a server that does not answer. */
	public void setAnswerLogins(boolean answer) {
		answerLogins = answer;
	}

	public Station station(String callsign) {
		for (Station s : stations)
			if (s.callsign.equals(callsign)) return s;
		return null;
	}

	@Override
	public void close() throws IOException {
		running = false;
		listener.close();
		http.stop(0);
		for (Station s : stations) s.socket.close();
	}

	public static void main(String[] args) throws IOException {
		RadioServer server = new RadioServer();
		System.out.println("Radio server stand-in on port " + PORT + ", spots on HTTP port " + HTTP_PORT);
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) server.command(line.trim());
		// Without a console (e.g. started in the background) it keeps serving.
		while (true) {
			try { Thread.sleep(60000); } catch (InterruptedException e) { break; }
		}
	}
}
