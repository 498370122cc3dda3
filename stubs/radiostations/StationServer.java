package radiostations;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the internet radio stations, which these machines can't reach. It serves the
 * stations of a station list (the app's assets/RadioList) on this machine, on the port that the
 * list's URLs name: each station URL answers with a playlist (.pls or .m3u) naming the station's
 * stream, and the stream is endless silent MPEG audio sent at the station's bitrate, as a radio
 * station sends it. The list itself is served at /RadioList.
 */
public class StationServer {
	private static final int[] BITRATES = { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };

	private final Map<String, String> playlists = new HashMap<String, String>();
	private final Map<String, Integer> streams = new HashMap<String, Integer>();
	private final HttpServer server;

	public StationServer(File list) throws Exception {
		NodeList stations = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(list)
				.getElementsByTagName("RadioStation");
		int port = 0;
		for (int i = 0; i < stations.getLength(); i++) {
			Element station = (Element) stations.item(i);
			URL url = new URL(station.getAttribute("URL"));
			port = url.getPort();
			String path = url.getPath();
			String stream = path.substring(0, path.lastIndexOf('.'));
			String streamUrl = new URL(url, stream).toString();
			playlists.put(path, path.endsWith(".pls")
					? "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl + "\nTitle1="
							+ station.getAttribute("Name") + "\nLength1=-1\nVersion=2\n"
					: "#EXTM3U\n#EXTINF:-1," + station.getAttribute("Name") + "\n" + streamUrl + "\n");
			streams.put(stream, Integer.valueOf(station.getAttribute("Bitrate")));
		}
		playlists.put("/RadioList", new String(Files.readAllBytes(list.toPath()), "UTF-8"));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "station");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::serve);
	}

	public StationServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (playlists.containsKey(path)) {
				byte[] body = playlists.get(path).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".pls")
						? "audio/x-scpls" : path.endsWith(".m3u") ? "audio/x-mpegurl" : "text/xml");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else if (streams.containsKey(path)) {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, 0);
				send(exchange.getResponseBody(), streams.get(path));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (IOException | InterruptedException gone) {
			// the listener hung up
		} finally {
			exchange.close();
		}
	}

	/** Silent MPEG-1 layer III frames (44.1 kHz, mono), paced at kbps, until the client leaves. */
	private static void send(OutputStream out, int kbps) throws IOException, InterruptedException {
		int index = 1;
		while (BITRATES[index - 1] != kbps)
			index++;
		long start = System.currentTimeMillis();
		long sent = 0;
		int remainder = 0;
		while (true) {
			remainder += 144000 * kbps % 44100;
			int padding = remainder >= 44100 ? 1 : 0;
			remainder -= padding * 44100;
			byte[] frame = new byte[144000 * kbps / 44100 + padding];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			frame[2] = (byte) (index << 4 | padding << 1);
			frame[3] = (byte) 0xC4;
			out.write(frame);
			out.flush();
			sent += frame.length;
			long wait = sent * 8 / kbps - (System.currentTimeMillis() - start);
			if (wait > 0)
				Thread.sleep(wait);
		}
	}
}
