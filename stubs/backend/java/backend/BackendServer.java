package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend (content databases, event catalog and the v1 user services),
 * run on loopback with the JDK's HttpServer. The app appends GET values to URLs unencoded (JSON
 * such as "messages=[]", "session_id=event:::2"), which HttpServer refuses; so the public port is a
 * small relay that percent-encodes the request target and asks for "Connection: close" before
 * handing the request to HttpServer on an internal port.
 * Start: main (port from -Dbackend.port, default 8765) or start(port) from tests.
 */
public final class BackendServer {

	private final ServerSocket front;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	final Store store;

	public static void main(String[] args) throws Exception {
		BackendServer server = start(Integer.getInteger("backend.port", 8765));
		System.out.println("Backend replacement on http://localhost:" + server.port() + "/ (content in " + server.store.dir + ")");
	}

	public static BackendServer start(int port) throws IOException {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private BackendServer(int port) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		front = new ServerSocket(port, 50, loopback);
		store = new Store(new File(System.getProperty("backend.content", "stubs/backend/content")), front.getLocalPort());
		final Api api = new Api(store);
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				api.handle(new Req(ex));
			}
		});
		http.setExecutor(pool);
		http.start();
		Thread t = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "backend-relay");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return front.getLocalPort();
	}

	public void stop() {
		try {
			front.close();
		} catch (IOException e) {
			// closing anyway
		}
		http.stop(0);
		pool.shutdownNow();
		store.close();
	}

	private void accept() {
		while (!front.isClosed()) {
			try {
				final Socket client = front.accept();
				pool.execute(new Runnable() {
					public void run() {
						relay(client);
					}
				});
			} catch (IOException e) {
				// closed
			}
		}
	}

	/**
	 * Passes one request to HttpServer with its target encoded, then pipes the reply back. Both
	 * sides are told "Connection: close", so each connection carries one exchange.
	 */
	private void relay(final Socket client) {
		try {
			final InputStream in = client.getInputStream();
			String[] lines = head(in).split("\r\n");
			String line = lines[0];
			int a = line.indexOf(' ');
			int z = line.lastIndexOf(' ');
			lines[0] = line.substring(0, a + 1) + encode(line.substring(a + 1, z)) + line.substring(z);
			final Socket server = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
			server.getOutputStream().write(closing(lines));
			pool.execute(new Runnable() {
				public void run() {
					pipe(in, server);
				}
			});
			InputStream back = server.getInputStream();
			client.getOutputStream().write(closing(head(back).split("\r\n")));
			pipe(back, client);
			server.close();
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** The header block of a request or response, up to the blank line. */
	private static String head(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		int last = 0;
		while ((c = in.read()) != -1) {
			head.write(c);
			last = (last << 8 | c) & 0xffffffff;
			if (last == 0x0d0a0d0a) {
				break;
			}
		}
		return new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static byte[] closing(String[] lines) {
		StringBuilder out = new StringBuilder();
		for (String line : lines) {
			String h = line.toLowerCase();
			if (line.length() > 0 && !h.startsWith("connection:") && !h.startsWith("keep-alive:")) {
				out.append(line).append("\r\n");
			}
		}
		return out.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void pipe(InputStream in, Socket to) {
		byte[] buf = new byte[16384];
		int n;
		try {
			OutputStream out = to.getOutputStream();
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// one side closed
		}
	}

	/** Percent-encodes every byte java.net.URI would refuse in a request target. */
	static String encode(String target) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < target.length(); i++) {
			char ch = target.charAt(i);
			boolean escape = ch == '%' && isHex(target, i + 1) && isHex(target, i + 2);
			if (escape || (ch < 128 && (Character.isLetterOrDigit(ch) || "-._~!$&'()*+,;=:@/?".indexOf(ch) >= 0))) {
				sb.append(ch);
			} else {
				sb.append(String.format("%%%02X", (int) ch & 0xff));
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int i) {
		return i < s.length() && Character.digit(s.charAt(i), 16) >= 0;
	}

	/** One request: its values from the query and from a multipart, form or JSON body. */
	static final class Req {
		final HttpExchange ex;
		final String method;
		final String path;
		final Map<String, String> p = new LinkedHashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		final byte[] body;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getRawPath();
			form(ex.getRequestURI().getRawQuery());
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[16384];
			int n;
			InputStream in = ex.getRequestBody();
			while ((n = in.read(buf)) != -1) {
				bo.write(buf, 0, n);
			}
			body = bo.toByteArray();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (type.startsWith("multipart/") && m.find()) {
				multipart(m.group(1));
			} else if (body.length > 0 && body[0] != '{' && body[0] != '[') {
				form(text());
			}
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		String get(String k) {
			return p.get(k);
		}

		String get(String k, String def) {
			String v = p.get(k);
			return v == null || v.length() == 0 ? def : v;
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		private void form(String raw) {
			if (raw == null) {
				return;
			}
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (pair.length() > 0) {
					p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}

		/** Parts as the app writes them: "--" boundary, CRLF, headers, blank line, value, CRLF. */
		private void multipart(String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int start = indexOf(body, delim, 0);
			while (start >= 0) {
				int from = start + delim.length;
				int end = indexOf(body, delim, from);
				if (end < 0) {
					break;
				}
				String part = new String(body, from, Math.min(end - from, 1024), StandardCharsets.ISO_8859_1);
				int headEnd = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (headEnd >= 0 && name.find() && name.start() < headEnd) {
					int valueFrom = from + headEnd + 4;
					int valueTo = end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n' ? end - 2 : end;
					byte[] value = new byte[Math.max(0, valueTo - valueFrom)];
					System.arraycopy(body, valueFrom, value, 0, value.length);
					if (part.substring(0, headEnd).contains("filename=")) {
						files.put(name.group(1), value);
					} else {
						p.put(name.group(1), new String(value, StandardCharsets.UTF_8));
					}
				}
				start = end;
			}
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer: for (int i = from; i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}
}
