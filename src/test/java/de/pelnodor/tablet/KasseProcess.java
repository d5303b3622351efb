package de.pelnodor.tablet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in Kasse (stubs/Kasse.java) as its own process and reads its console. */
final class KasseProcess {
	private final Process process;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	final int port;
	final String url;

	KasseProcess(int port, File dataFile) throws Exception {
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Kasse.java", String.valueOf(port),
				"target/kasse.p12", "changeit", dataFile.getPath(), "Salon Mitte").redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					lines.add(line);
				}
			} catch (IOException ignored) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		this.port = Integer.parseInt(next("hoert auf Port "));
		url = "https://salon.local:" + this.port;
	}

	/** The rest of the next console line that holds the marker. */
	String next(String marker) throws Exception {
		while (true) {
			String line = lines.poll(60, TimeUnit.SECONDS);
			if (line == null) {
				throw new AssertionError("Die Kasse schrieb kein '" + marker + "'.");
			}
			if (line.contains(marker)) {
				return line.substring(line.indexOf(marker) + marker.length()).trim();
			}
		}
	}

	/** The pairing code that the Kasse shows to the staff for the last request. */
	String code() throws Exception {
		String shown = next("Kopplungscode fuer ");
		return shown.substring(shown.lastIndexOf(' ') + 1);
	}

	void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
