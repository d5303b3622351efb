/*
 * Exchanges JSON with a salon cash-register host and keeps the tablet's pairing state (base URL,
 * session cookie, salon name, paired flag) in private SharedPreferences. Discovery and pairing
 * calls take a caller-supplied base URL, normalize it and check its host, while get and post use
 * the stored base URL and require isPaired. Every call goes through requestText, which follows
 * redirects by hand and re-checks each target. It sends the cookie only to the stored origin, and
 * turns non-2xx answers into ApiHttpException and I/O failures into ApiTransportException. For
 * HTTPS to private IPv4 hosts, configureLocalHttps accepts the platform's verdict or, failing
 * that, a leaf certificate matching the pinned fingerprint.
 */
package de.pelnodor.tablet;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Small same-origin HTTPS client for PelnoDor.Salon's tablet API.
 *
 * Only salon.local, pelnodor.local or private salon IP URLs are accepted; the session
 * cookie, base URL and salon name of the pairing are kept in local preferences.
 */
final class ApiClient {
	private static final String PREFS = "pelnodor_tablet_api";
	private static final String KEY_BASE_URL = "base_url";
	private static final String KEY_COOKIE = "session_cookie";
	private static final String KEY_PAIRED = "paired";
	private static final String KEY_SALON_NAME = "salon_name";
	/**
	 * Uppercase hex SHA-256 of the DER-encoded leaf certificate, compared case-insensitively with
	 * sha256() output by both the trust manager and the hostname verifier.
	 */
	private static final String TRUSTED_LOCAL_CERT_SHA256 = "997153B1514A16CE35B07881847BB572A25211C563C0E8DEB667D16AA6C1E29D";

	private final SharedPreferences prefs;

	ApiClient(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	String getBaseUrl() {
		// Fallback when nothing is stored; without a saved cookie and paired flag, isPaired still
		// returns false.
		return prefs.getString(KEY_BASE_URL, "https://192.168.2.5");
	}

	String getSalonName() {
		return prefs.getString(KEY_SALON_NAME, "");
	}

	String getSessionCookie() {
		return prefs.getString(KEY_COOKIE, "");
	}

	boolean isPaired() {
		// All three must hold, so a stored base URL that no longer passes isAllowedSalonUrl makes
		// the tablet count as unpaired without touching the stored values.
		return prefs.getBoolean(KEY_PAIRED, false) && getSessionCookie().length() > 0 && isAllowedSalonUrl(getBaseUrl());
	}

	void savePairing(String baseUrl, String salonName, String sessionCookie) throws Exception {
		String normalized = normalizeAllowedBaseUrl(baseUrl);
		String cookie = sessionCookie == null ? "" : sessionCookie.trim();
		if (cookie.length() == 0) {
			throw new Exception("Die Kasse hat keine Tablet-Sitzung zurueckgegeben.");
		}
		// One editor writes all four values; apply persists asynchronously, but the in-memory
		// values change at once, so isPaired sees the new pairing immediately.
		prefs.edit()
				.putString(KEY_BASE_URL, normalized)
				.putString(KEY_COOKIE, cookie)
				.putString(KEY_SALON_NAME, salonName == null ? "" : salonName.trim())
				.putBoolean(KEY_PAIRED, true)
				.apply();
	}

	void clearPairing() {
		// The base URL is kept, so getBaseUrl keeps returning the last salon while isPaired turns
		// false.
		prefs.edit()
				.remove(KEY_COOKIE)
				.remove(KEY_SALON_NAME)
				.putBoolean(KEY_PAIRED, false)
				.apply();
	}

	JSONObject get(String path) throws Exception {
		// Authenticated, non-discovery: the stored URL must pass the HTTPS-only salon check and a
		// pairing must exist.
		return request(getBaseUrl(), "GET", path, null, true, false);
	}

	JSONObject post(String path, JSONObject body) throws Exception {
		return request(getBaseUrl(), "POST", path, body, true, false);
	}

	JSONObject pairingGet(String baseUrl, String path) throws Exception {
		// Discovery rules allow plain HTTP as well, and no cookie is sent because the request is
		// unauthenticated.
		String normalized = normalizeAllowedDiscoveryUrl(baseUrl);
		return request(normalized, "GET", path, null, false, true);
	}

	/**
	 * Falls back to checking the start page for the PelnoDor name when the
	 * discovery endpoint /tablet/pairing/discover answers with 404.
	 */
	JSONObject discoverSalon(String baseUrl) throws Exception {
		String normalized = normalizeAllowedDiscoveryUrl(baseUrl);
		try {
			return request(normalized, "GET", "/tablet/pairing/discover", null, false, true);
		} catch (ApiHttpException e) {
			// Only a 404 triggers the start-page fallback; other HTTP statuses and transport
			// failures reach the caller unchanged.
			if (e.getStatusCode() != 404) {
				throw e;
			}
			String html = requestText(normalized, "GET", "/", null, false, true);
			// Either spelling on the start page marks a salon host without the tablet API,
			// reported with pairingAvailable false rather than as an error.
			if (html.indexOf("PelnoDor.Salon") >= 0 || html.indexOf("PelnoDor Salon") >= 0) {
				JSONObject result = new JSONObject();
				result.put("salonName", "PelnoDor.Salon");
				result.put("pairingAvailable", false);
				result.put("message", "Kasse gefunden, Tablet-API ist auf dieser Kasse noch nicht installiert.");
				return result;
			}
			throw new Exception("PelnoDor-Kasse antwortet nicht auf diesem Host.");
		}
	}

	JSONObject pairingPost(String baseUrl, String path, JSONObject body) throws Exception {
		// Although unauthenticated, pairing POSTs use the stricter salon check, so the URL must be
		// HTTPS.
		String normalized = normalizeAllowedBaseUrl(baseUrl);
		return request(normalized, "POST", path, body, false, false);
	}

	private JSONObject request(String baseUrl, String method, String path, JSONObject body, boolean authenticated, boolean discovery) throws Exception {
		String text = requestText(baseUrl, method, path, body, authenticated, discovery);
		// A blank body, for example from a 204 answer, yields an empty object; non-JSON text makes
		// the JSONObject constructor throw.
		return text.trim().length() == 0 ? new JSONObject() : new JSONObject(text);
	}

	private String requestText(String baseUrl, String method, String path, JSONObject body, boolean authenticated, boolean discovery) throws Exception {
		try {
			// Host rules are checked here as well because get and post pass the stored URL without
			// normalizing it again.
			if (discovery && !isAllowedDiscoveryUrl(baseUrl)) {
				throw new Exception("API-Host ist nicht als Salon-lokal erlaubt.");
			}
			if (!discovery && !isAllowedSalonUrl(baseUrl)) {
				throw new Exception("API-Host ist nicht als Salon-lokal erlaubt.");
			}
			if (authenticated && !isPaired()) {
				throw new Exception("Tablet ist noch nicht mit einer PelnoDor-Kasse gekoppelt.");
			}

			// Normalized base URLs never end in "/", so paths are expected to start with one.
			String currentUrl = baseUrl + path;
			String methodToUse = method;
			JSONObject bodyToUse = body;

			// Four iterations allow at most four requests; if the fourth answer is still a
			// redirect, the loop ends in the error below.
			for (int redirectCount = 0; redirectCount < 4; redirectCount++) {
				URL url = new URL(currentUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Redirects are followed manually so that every Location is checked against the
				// host and cookie rules before it is requested.
				connection.setInstanceFollowRedirects(false);
				// The socket factory and hostname verifier have to be set before the connection is
				// opened, which happens at getOutputStream or getResponseCode below.
				configureLocalHttps(url, connection);
				connection.setConnectTimeout(6000);
				connection.setReadTimeout(10000);
				connection.setRequestMethod(methodToUse);
				connection.setRequestProperty("Accept", "application/json");
				String cookie = authenticated ? getSessionCookie() : "";
				// The cookie goes only to the origin of the stored base URL, so a pairing host
				// given by the caller never receives it.
				if (cookie.length() > 0 && sameOrigin(url, new URL(getBaseUrl()))) {
					connection.setRequestProperty("Cookie", cookie);
				}

				if (bodyToUse != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream stream = connection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
					writer.write(bodyToUse.toString());
					writer.flush();
					writer.close();
					stream.close();
				}

				int status = connection.getResponseCode();
				if (isRedirect(status)) {
					String location = connection.getHeaderField("Location");
					connection.disconnect();
					if (location == null || location.trim().length() == 0) {
						throw new Exception("Die Kasse hat ohne Ziel weitergeleitet.");
					}
					URL target = new URL(url, location);
					currentUrl = target.toString();
					if (discovery ? !isAllowedDiscoveryUrl(currentUrl) : !isAllowedSalonUrl(currentUrl)) {
						throw new Exception("Die Kasse hat auf eine nicht erlaubte URL weitergeleitet.");
					}
					// Authenticated requests must stay on one origin, even when the new host would
					// pass the allow list.
					if (authenticated && !sameOrigin(url, target)) {
						throw new Exception("Die Kasse hat auf einen anderen Host weitergeleitet.");
					}
					// Except for the cases preserveRedirectRequest keeps, the follow-up becomes a
					// bodiless GET, as browsers do for 301, 302 and 303.
					if (!preserveRedirectRequest(status, url, target, methodToUse)) {
						methodToUse = "GET";
						bodyToUse = null;
					}
					continue;
				}

				// For non-2xx answers the error stream is read so the server's text ends up in the
				// exception message; a null stream gives "".
				InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
				String text = readAll(stream);
				connection.disconnect();
				if (status < 200 || status >= 300) {
					throw new ApiHttpException(status, text);
				}
				return text;
			}
			throw new Exception("Die Kasse leitet zu oft weiter.");
		} catch (ApiHttpException e) {
			throw e;
		} catch (IOException e) {
			throw new ApiTransportException(e);
		}
	}

	/**
	 * Carries the HTTP status next to a message such as "HTTP 503: <body>", letting callers branch
	 * on getStatusCode.
	 */
	static final class ApiHttpException extends Exception {
		private final int statusCode;

		ApiHttpException(int statusCode, String body) {
			super("HTTP " + statusCode + ": " + body);
			this.statusCode = statusCode;
		}

		boolean isRetryable() {
			// Timeouts (408), rate limits (429) and every 5xx status count as retryable.
			return statusCode == 408 || statusCode == 429 || statusCode >= 500;
		}

		int getStatusCode() {
			return statusCode;
		}
	}

	/**
	 * Marks failures below HTTP, such as refused connections, timeouts or TLS errors, and keeps
	 * the cause's message.
	 */
	static final class ApiTransportException extends Exception {
		ApiTransportException(Exception cause) {
			super(cause.getMessage(), cause);
		}
	}

	/**
	 * 307 and 308 always keep method and body. Otherwise only a same-origin POST whose target adds
	 * a trailing slash with an unchanged query keeps them, e.g. POST /tablet/pairing/request
	 * redirected with 301 to /tablet/pairing/request/.
	 */
	private static boolean preserveRedirectRequest(int status, URL source, URL target, String method) {
		if (status == 307 || status == 308) {
			return true;
		}
		if (!"POST".equalsIgnoreCase(method) || !sameOrigin(source, target)) {
			return false;
		}
		String sourcePath = source.getPath() == null ? "" : source.getPath();
		String targetPath = target.getPath() == null ? "" : target.getPath();
		String sourceQuery = source.getQuery() == null ? "" : source.getQuery();
		String targetQuery = target.getQuery() == null ? "" : target.getQuery();
		return targetPath.equals(sourcePath + "/") && targetQuery.equals(sourceQuery);
	}

	private static boolean sameOrigin(URL first, URL second) {
		return first.getProtocol().equalsIgnoreCase(second.getProtocol())
				&& first.getHost().equalsIgnoreCase(second.getHost())
				&& effectivePort(first) == effectivePort(second);
	}

	private static int effectivePort(URL url) {
		if (url.getPort() > 0) {
			return url.getPort();
		}
		if ("https".equalsIgnoreCase(url.getProtocol())) {
			return 443;
		}
		if ("http".equalsIgnoreCase(url.getProtocol())) {
			return 80;
		}
		return -1;
	}

	private static void configureLocalHttps(URL url, HttpURLConnection connection) throws Exception {
		// Only HTTPS to private IPv4 literals gets the custom handling; salon.local and
		// pelnodor.local keep the platform defaults.
		if (!(connection instanceof HttpsURLConnection) || !isPrivateIpv4(url.getHost())) {
			return;
		}
		final String host = url.getHost();
		final X509TrustManager defaultTrustManager = platformTrustManager();
		final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[]{new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					// The platform's normal chain validation is tried first; the fingerprint is
					// consulted only after it throws.
					defaultTrustManager.checkServerTrusted(chain, authType);
					return;
				} catch (CertificateException ignored) {
				}
				// Platform rejected the chain: accept only the pinned local certificate.
				if (chain == null || chain.length == 0) {
					throw new CertificateException("Kein Serverzertifikat erhalten.");
				}
				// Only the leaf certificate, chain[0], is compared; the rest of the chain is not
				// examined.
				if (!TRUSTED_LOCAL_CERT_SHA256.equalsIgnoreCase(sha256(chain[0]))) {
					throw new CertificateException("Unbekanntes lokales PelnoDor-Zertifikat.");
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				return defaultTrustManager.getAcceptedIssuers();
			}
		}}, null);
		HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
		httpsConnection.setSSLSocketFactory(context.getSocketFactory());
		httpsConnection.setHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				// If the default verifier rejects the name, the host must equal the connection's
				// own IP exactly and the peer's leaf certificate must match the same fingerprint.
				if (defaultHostnameVerifier.verify(hostname, session)) {
					return true;
				}
				if (!host.equals(hostname)) {
					return false;
				}
				try {
					Certificate[] certs = session.getPeerCertificates();
					if (certs.length > 0 && certs[0] instanceof X509Certificate) {
						return TRUSTED_LOCAL_CERT_SHA256.equalsIgnoreCase(sha256((X509Certificate) certs[0]));
					}
				} catch (Exception ignored) {
				}
				return false;
			}
		});
	}

	private static X509TrustManager platformTrustManager() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore initializes the factory with the system's default CA store.
		factory.init((KeyStore) null);
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return (X509TrustManager) manager;
			}
		}
		throw new Exception("Kein Android TrustManager gefunden.");
	}

	private static String sha256(X509Certificate cert) throws CertificateException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Hashes the DER encoding; each byte becomes two uppercase hex digits, giving 64
			// characters.
			byte[] bytes = digest.digest(cert.getEncoded());
			StringBuilder out = new StringBuilder();
			for (byte b : bytes) {
				out.append(String.format("%02X", b));
			}
			return out.toString();
		} catch (Exception e) {
			throw new CertificateException(e);
		}
	}

	private static String normalizeAllowedBaseUrl(String raw) throws Exception {
		String value = normalizeBaseUrl(raw);
		if (!isAllowedSalonUrl(value)) {
			throw new Exception("Nur lokale Salon-Hosts oder private Salon-IP-Adressen sind erlaubt.");
		}
		return value;
	}

	private static String normalizeAllowedDiscoveryUrl(String raw) throws Exception {
		String value = normalizeBaseUrl(raw);
		if (!isAllowedDiscoveryUrl(value)) {
			throw new Exception("Nur lokale Salon-Hosts oder private Salon-IP-Adressen sind erlaubt.");
		}
		return value;
	}

	private static String normalizeBaseUrl(String raw) throws Exception {
		String value = raw == null ? "" : raw.trim();
		while (value.endsWith("/")) {
			value = value.substring(0, value.length() - 1);
		}

		URL url = new URL(value);
		String path = url.getPath() == null ? "" : url.getPath();
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String lower = path.toLowerCase();
		// Longer suffixes come before "/tablet" so the full endpoint path is removed; the break
		// strips at most one suffix.
		String[] suffixes = {
				"/tablet/pairing/discover",
				"/tablet/pairing/request",
				"/tablet/pairing/complete",
				"/tablet"
		};
		for (String suffix : suffixes) {
			if (lower.endsWith(suffix)) {
				path = path.substring(0, path.length() - suffix.length());
				lower = path.toLowerCase();
				break;
			}
		}
		if (lower.endsWith("/index.php")) {
			path = path.substring(0, path.length() - "/index.php".length());
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		StringBuilder result = new StringBuilder();
		result.append(url.getProtocol()).append("://").append(url.getHost());
		if (url.getPort() > 0) {
			result.append(":").append(url.getPort());
		}
		if (path.length() > 0 && !"/".equals(path)) {
			result.append(path);
		}
		return result.toString();
	}

	private static String readAll(InputStream stream) throws Exception {
		if (stream == null) {
			return "";
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		StringBuilder out = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// readLine drops line breaks and lines are joined without separators, which leaves
			// JSON parseable but changes multi-line text.
			out.append(line);
		}
		reader.close();
		return out.toString();
	}

	/**
	 * Salon URLs must be HTTPS with host salon.local, pelnodor.local or a private IPv4 address;
	 * unparsable input returns false.
	 */
	private static boolean isAllowedSalonUrl(String value) {
		try {
			URL url = new URL(value);
			String protocol = url.getProtocol();
			if (!"https".equalsIgnoreCase(protocol)) {
				return false;
			}
			String host = url.getHost();
			if (host == null) {
				return false;
			}
			host = host.toLowerCase();
			if (host.equals("salon.local") || host.equals("pelnodor.local")) {
				return "https".equalsIgnoreCase(protocol) || "http".equalsIgnoreCase(protocol);
			}
			return isPrivateIpv4(host);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Like isAllowedSalonUrl, but plain HTTP is accepted too.
	 */
	private static boolean isAllowedDiscoveryUrl(String value) {
		try {
			URL url = new URL(value);
			String protocol = url.getProtocol();
			if (!"https".equalsIgnoreCase(protocol) && !"http".equalsIgnoreCase(protocol)) {
				return false;
			}
			String host = url.getHost();
			if (host == null) {
				return false;
			}
			host = host.toLowerCase();
			return host.equals("salon.local") || host.equals("pelnodor.local") || isPrivateIpv4(host);
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean isPrivateIpv4(String host) {
		String[] parts = host.split("\\.");
		if (parts.length != 4) {
			return false;
		}
		int[] p = new int[4];
		for (int i = 0; i < parts.length; i++) {
			try {
				p[i] = Integer.parseInt(parts[i]);
			} catch (Exception e) {
				return false;
			}
			if (p[i] < 0 || p[i] > 255) {
				return false;
			}
		}
		return p[0] == 10
				|| (p[0] == 172 && p[1] >= 16 && p[1] <= 31)
				|| (p[0] == 192 && p[1] == 168);
	}

	private static boolean isRedirect(int status) {
		return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
	}
}
