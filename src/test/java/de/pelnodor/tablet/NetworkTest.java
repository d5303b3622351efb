package de.pelnodor.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ApiClient and OfflineQueue against the stand-in Kasse, and ApiClient's rules against a small server in the test. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private static KasseProcess kasse;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ApiClient client = new ApiClient(app);

	@BeforeClass
	public static void startKasse() throws Exception {
		kasse = new KasseProcess(0, File.createTempFile("kasse", ".data"));
	}

	@AfterClass
	public static void stopKasse() throws Exception {
		kasse.stop();
	}

	private static JSONObject json(String... pairs) throws Exception {
		JSONObject object = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			object.put(pairs[i], pairs[i + 1]);
		}
		return object;
	}

	private static int status(Exception e) {
		assertTrue(String.valueOf(e), e instanceof ApiClient.ApiHttpException);
		return ((ApiClient.ApiHttpException) e).getStatusCode();
	}

	private String request() throws Exception {
		return client.pairingPost(kasse.url, "/tablet/pairing/request", json("deviceName", "Testtablet")).getString("requestId");
	}

	@Test
	public void refusalsReachTheCallerWithTheirStatus() throws Exception {
		try {
			client.pairingPost(kasse.url, "/tablet/pairing/complete", json("requestId", request(), "code", "falsch"));
			fail();
		} catch (Exception e) {
			assertEquals(403, status(e));
		}
		client.savePairing(kasse.url, "Salon Mitte", "PELNODOR_TABLET=ausgedacht");
		try {
			client.post("/tablet/wawi/scan", json("barcode", "4006381333931", "clientQueueId", "q0"));
			fail();
		} catch (Exception e) {
			assertEquals(401, status(e));
		}
	}

	private OfflineQueue.FlushListener into(LinkedBlockingQueue<Object[]> results) {
		return (sent, remaining, error) -> results.add(new Object[] {sent, remaining, error});
	}

	@Test
	public void flushSendsInOrderAndDropsRefusedItems() throws Exception {
		String requestId = request();
		JSONObject answer = client.pairingPost(kasse.url, "/tablet/pairing/complete", json("requestId", requestId, "code", kasse.code()));
		client.savePairing(kasse.url, answer.getString("salonName"), answer.getString("sessionCookie"));
		OfflineQueue queue = new OfflineQueue(app);
		queue.add("POST", "/tablet/wawi/scan", json("barcode", "1111111111111", "clientQueueId", "q1"));
		// Refused for good with a 404; the pass goes on.
		queue.add("POST", "/tablet/wawi/unbekannt", json("barcode", "1111111111111", "clientQueueId", "q3"));
		queue.add("POST", "/tablet/wawi/scan", json("barcode", "222", "clientQueueId", "q2"));
		// Booked only if it overtook q1's first item; in order it is a 409.
		queue.add("POST", "/tablet/wawi/scan", json("barcode", "3333333333333", "clientQueueId", "q1"));
		queue.add("POST", "/tablet/wawi/scan", json("barcode", "1111111111111", "clientQueueId", "q4"));
		LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
		queue.flush(client, into(results));
		Object[] result = results.poll(30, TimeUnit.SECONDS);
		assertEquals(2, result[0]);
		assertEquals(0, result[1]);
		assertEquals(409, status((Exception) result[2]));
		assertEquals(1, client.post("/tablet/wawi/scan", json("barcode", "3333333333333", "clientQueueId", "q5")).getInt("count"));
		assertEquals(3, client.post("/tablet/wawi/scan", json("barcode", "1111111111111", "clientQueueId", "q6")).getInt("count"));
	}

	@Test
	public void unreachableKasseStopsThePassAndOnlyOneFlushRuns() throws Exception {
		// Accepts connections but never answers, like a Kasse that has stopped serving.
		ServerSocket silent = new ServerSocket(0);
		client.savePairing("https://salon.local:" + silent.getLocalPort(), "Salon Mitte", "PELNODOR_TABLET=1");
		OfflineQueue queue = new OfflineQueue(app);
		queue.add("POST", "/tablet/wawi/scan", json("barcode", "4006381333931", "clientQueueId", "a"));
		queue.add("POST", "/tablet/wawi/scan", json("barcode", "4006381333931", "clientQueueId", "b"));
		LinkedBlockingQueue<Object[]> first = new LinkedBlockingQueue<>();
		LinkedBlockingQueue<Object[]> second = new LinkedBlockingQueue<>();
		queue.flush(client, into(first));
		queue.flush(client, into(second));
		Object[] busy = second.poll();
		assertEquals("Sync laeuft bereits.", ((Exception) busy[2]).getMessage());
		silent.close();
		Object[] result = first.poll(30, TimeUnit.SECONDS);
		assertEquals(0, result[0]);
		assertEquals(2, result[1]);
		assertTrue(result[2] instanceof ApiClient.ApiTransportException);
		assertTrue(queue.hasClientQueueId("a") && queue.hasClientQueueId("b"));
	}

	// ApiClient's own rules, against a server inside the test.

	private static final Map<String, String> REDIRECTS = Map.of(
			"/a", "307 /b", "/c", "302 /b", "/d", "303 /b",
			"/tablet/pairing/request", "302 /tablet/pairing/request/",
			"/loop", "302 /loop", "/away", "307 https://pelnodor.local:1/b");
	private final List<String> seen = new CopyOnWriteArrayList<>();
	private String startPage = "";
	private HttpsServer server;
	private String url;

	private void serve() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("target/kasse.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(factory.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
		url = "https://salon.local:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		seen.add(exchange.getRequestMethod() + " " + path + " " + body + " " + exchange.getRequestHeaders().getFirst("Cookie"));
		String redirect = REDIRECTS.get(path);
		if (redirect != null) {
			exchange.getResponseHeaders().set("Location", redirect.substring(4));
			exchange.sendResponseHeaders(Integer.parseInt(redirect.substring(0, 3)), -1);
		} else if (path.equals("/tablet/pairing/discover")) {
			exchange.sendResponseHeaders(404, -1);
		} else if (path.equals("/empty")) {
			exchange.sendResponseHeaders(204, -1);
		} else {
			byte[] answer = (path.equals("/") ? startPage : "{\"ok\":1}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
		}
		exchange.close();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void discoveryProbesTheStartPageAfter404() throws Exception {
		serve();
		startPage = "<html><title>PelnoDor.Salon</title></html>";
		JSONObject found = client.discoverSalon(url);
		assertFalse(found.getBoolean("pairingAvailable"));
		assertEquals("PelnoDor.Salon", found.getString("salonName"));
		startPage = "<html>Router</html>";
		try {
			client.discoverSalon(url);
			fail();
		} catch (Exception e) {
			assertEquals("PelnoDor-Kasse antwortet nicht auf diesem Host.", e.getMessage());
		}
	}

	@Test
	public void redirects() throws Exception {
		serve();
		JSONObject body = json("x", "1");
		client.pairingPost(url, "/a", body);
		assertEquals(List.of("POST /a {\"x\":\"1\"} null", "POST /b {\"x\":\"1\"} null"), seen);
		for (String path : new String[] {"/c", "/d"}) {
			seen.clear();
			client.pairingPost(url, path, body);
			assertEquals("GET /b  null", seen.get(1));
		}
		seen.clear();
		client.pairingPost(url, "/tablet/pairing/request", body);
		assertEquals("POST /tablet/pairing/request/ {\"x\":\"1\"} null", seen.get(1));
		seen.clear();
		try {
			client.pairingPost(url, "/loop", body);
			fail();
		} catch (Exception e) {
			assertEquals("Die Kasse leitet zu oft weiter.", e.getMessage());
			assertEquals(4, seen.size());
		}
	}

	@Test
	public void sessionStaysWithItsOrigin() throws Exception {
		serve();
		client.savePairing(url, "Salon Mitte", "PELNODOR_TABLET=1");
		client.post("/a", json("x", "1"));
		client.pairingPost(url, "/b", json("x", "1"));
		assertEquals("POST /b {\"x\":\"1\"} PELNODOR_TABLET=1", seen.get(1));
		assertEquals("POST /b {\"x\":\"1\"} null", seen.get(2));
		try {
			client.post("/away", json("x", "1"));
			fail();
		} catch (Exception e) {
			assertEquals("Die Kasse hat auf einen anderen Host weitergeleitet.", e.getMessage());
		}
		assertEquals(0, client.post("/empty", json()).length());
	}
}
