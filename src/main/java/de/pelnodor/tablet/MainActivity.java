package de.pelnodor.tablet;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Start screen: finds and pairs the Kasse, sends Wawi scans, keeps them in the offline queue while
 * the Kasse is unreachable and syncs them later. Network calls run off the main thread.
 */
public final class MainActivity extends Activity {
	private interface Job {
		String run() throws Exception;
	}

	private ApiClient client;
	private OfflineQueue queue;
	private LinearLayout layout;
	private TextView status;
	private String requestId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		client = new ApiClient(this);
		queue = new OfflineQueue(this);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.smart_friseur_logo);
		layout.addView(logo);
		status = new TextView(this);
		layout.addView(status);

		final EditText address = field("Adresse der Kasse");
		address.setText(client.getBaseUrl());
		button("Kasse suchen", () -> {
			JSONObject answer = client.discoverSalon(text(address));
			return answer.optBoolean("pairingAvailable")
					? "Kasse gefunden: " + answer.optString("salonName")
					: answer.optString("message");
		});
		button("Kopplung anfragen", () -> {
			JSONObject body = new JSONObject().put("deviceName", Build.MODEL);
			requestId = client.pairingPost(text(address), "/tablet/pairing/request", body).optString("requestId");
			return "Kopplung angefragt. Bitte den Code an der Kasse ablesen und eingeben.";
		});
		final EditText code = field("Code von der Kasse");
		button("Koppeln", () -> {
			JSONObject body = new JSONObject().put("requestId", requestId).put("code", text(code));
			JSONObject answer = client.pairingPost(text(address), "/tablet/pairing/complete", body);
			client.savePairing(text(address), answer.optString("salonName"), answer.optString("sessionCookie"));
			return pairingStatus();
		});
		button("Entkoppeln", () -> {
			client.clearPairing();
			return "Tablet ist entkoppelt.";
		});
		final EditText barcode = field("Barcode");
		button("Scan senden", () -> scan(BarcodeValidator.normalize(text(barcode))));
		Button sync = new Button(this);
		sync.setText("Sync");
		sync.setOnClickListener(v -> queue.flush(client, (sent, remaining, error) -> show(
				"Sync: " + sent + " gesendet, " + remaining + " offen." + (error == null ? "" : " " + error.getMessage()))));
		layout.addView(sync);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
		status.setText(pairingStatus());
	}

	private String pairingStatus() {
		return client.isPaired() ? "Tablet ist gekoppelt mit " + client.getSalonName() + "." : "Tablet ist noch nicht gekoppelt.";
	}

	private String scan(String code) throws Exception {
		if (!BarcodeValidator.isAcceptedWawiBarcode(code)) {
			return BarcodeValidator.rejectionMessage(code);
		}
		JSONObject body = new JSONObject().put("barcode", code).put("clientQueueId", UUID.randomUUID().toString());
		try {
			return "Scan gebucht: " + code + ", Anzahl " + client.post("/tablet/wawi/scan", body).optInt("count") + ".";
		} catch (Exception e) {
			if (!queue.isRetryable(e)) {
				throw e;
			}
			queue.add("POST", "/tablet/wawi/scan", body);
			return "Kasse nicht erreichbar. Scan fuer Sync gespeichert (" + queue.size() + " offen).";
		}
	}

	private EditText field(String hint) {
		EditText field = new EditText(this);
		field.setHint(hint);
		layout.addView(field);
		return field;
	}

	/** A button whose job runs off the main thread; its result or error message goes to the status line. */
	private void button(String label, final Job job) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(v -> new Thread(() -> {
			String result;
			try {
				result = job.run();
			} catch (Exception e) {
				result = e.getMessage();
			}
			show(result);
		}).start());
		layout.addView(button);
	}

	private void show(final String text) {
		runOnUiThread(() -> status.setText(text));
	}

	private static String text(EditText field) {
		return field.getText().toString();
	}
}
