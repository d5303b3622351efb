package de.pelnodor.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the first commit's classes that need no network. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void barcodeRules() {
		assertTrue(BarcodeValidator.isAcceptedWawiBarcode("4006381333931"));
		assertFalse(BarcodeValidator.isAcceptedWawiBarcode("4006381333932"));
		assertFalse(BarcodeValidator.isAcceptedWawiBarcode("96385074"));
		assertEquals("Scan abgelehnt: EAN-8 wird fuer Wawi nicht akzeptiert (96385074).", BarcodeValidator.rejectionMessage(" 96385074 "));
		assertEquals("Leerer Scanwert. Bitte Barcode direkt vor die Kamera halten.", BarcodeValidator.rejectionMessage("  "));
		assertEquals("Scan abgelehnt: kein gueltiger EAN-13-Code (40063813339x1).", BarcodeValidator.rejectionMessage("40063813339x1"));
		String longInput = "A123456789012345678901234567890123456789";
		assertEquals("Scan abgelehnt: kein gueltiger EAN-13-Code (" + longInput.substring(0, 32) + "...).", BarcodeValidator.rejectionMessage(longInput));
	}

	@Test
	public void pairingState() throws Exception {
		ApiClient client = new ApiClient(app);
		String[][] refused = {{"https://example.com", "S=1"}, {"http://salon.local", "S=1"}, {"https://salon.local", " "}};
		for (String[] pairing : refused) {
			try {
				client.savePairing(pairing[0], "Salon", pairing[1]);
				fail(pairing[0]);
			} catch (Exception expected) {
				assertFalse(client.isPaired());
				assertEquals("https://192.168.2.5", client.getBaseUrl());
				assertEquals("", client.getSessionCookie());
			}
		}
		client.savePairing("https://salon.local:8443/tablet/pairing/complete/", " Salon Mitte ", "S=1");
		assertTrue(client.isPaired());
		assertEquals("https://salon.local:8443", client.getBaseUrl());
		assertEquals("Salon Mitte", client.getSalonName());
		client.clearPairing();
		assertFalse(client.isPaired());
		assertEquals("https://salon.local:8443", client.getBaseUrl());
	}

	@Test
	public void queueStorage() throws Exception {
		app.getSharedPreferences("pelnodor_tablet_queue", Context.MODE_PRIVATE).edit().putString("items", "{kaputt").commit();
		OfflineQueue queue = new OfflineQueue(app);
		assertEquals(0, queue.size());
		JSONObject body = new JSONObject().put("barcode", "4006381333931");
		assertTrue(queue.add("POST", "/tablet/wawi/scan", body));
		assertFalse(body.has("clientQueueId"));
		assertTrue(queue.add("POST", "/tablet/wawi/scan", new JSONObject().put("clientQueueId", "scan-7")));
		assertTrue(queue.hasClientQueueId("scan-7"));
		assertEquals(2, queue.size());
	}
}
