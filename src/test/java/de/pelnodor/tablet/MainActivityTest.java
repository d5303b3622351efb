package de.pelnodor.tablet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each job tapped through the launcher activity, against the stand-in Kasse. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static File data;
	private static KasseProcess kasse;
	private MainActivity activity;

	@BeforeClass
	public static void startKasse() throws Exception {
		data = File.createTempFile("kasse", ".data");
		kasse = new KasseProcess(0, data);
	}

	@AfterClass
	public static void stopKasse() throws Exception {
		kasse.stop();
	}

	@Before
	public void start() {
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	private View find(ViewGroup group, Class<?> type, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			View found = child instanceof ViewGroup ? find((ViewGroup) child, type, text) : null;
			if (found == null && child.getClass() == type && (text == null
					|| text.equals(String.valueOf(((TextView) child).getText())) || text.equals(String.valueOf(((TextView) child).getHint())))) {
				found = child;
			}
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void type(String hint, String text) {
		((EditText) find(activity.findViewById(android.R.id.content), EditText.class, hint)).setText(text);
	}

	private void tap(String label) {
		find(activity.findViewById(android.R.id.content), Button.class, label).performClick();
	}

	/** Waits until the status line shows the text, as the user would. */
	private void expect(String text) throws Exception {
		TextView status = (TextView) find(activity.findViewById(android.R.id.content), TextView.class, null);
		for (int i = 0; i < 300 && !text.equals(status.getText().toString()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, status.getText().toString());
	}

	private void pair() throws Exception {
		type("Adresse der Kasse", kasse.url);
		tap("Kopplung anfragen");
		expect("Kopplung angefragt. Bitte den Code an der Kasse ablesen und eingeben.");
		type("Code von der Kasse", kasse.code());
		tap("Koppeln");
		expect("Tablet ist gekoppelt mit Salon Mitte.");
	}

	@Test
	public void findsTheKasse() throws Exception {
		expect("Tablet ist noch nicht gekoppelt.");
		type("Adresse der Kasse", kasse.url);
		tap("Kasse suchen");
		expect("Kasse gefunden: Salon Mitte");
	}

	@Test
	public void pairsWithTheCodeShownAtTheKasse() throws Exception {
		pair();
		activity = Robolectric.setupActivity(MainActivity.class);
		expect("Tablet ist gekoppelt mit Salon Mitte.");
	}

	@Test
	public void sendsAScanAndShowsItsCount() throws Exception {
		pair();
		type("Barcode", " 4006381333931 ");
		tap("Scan senden");
		expect("Scan gebucht: 4006381333931, Anzahl 1.");
	}

	@Test
	public void showsWhyAScanIsRejected() throws Exception {
		type("Barcode", "96385074");
		tap("Scan senden");
		expect("Scan abgelehnt: EAN-8 wird fuer Wawi nicht akzeptiert (96385074).");
	}

	@Test
	public void keepsAScanWhileTheKasseIsDownAndSyncsItLater() throws Exception {
		pair();
		kasse.stop();
		try {
			type("Barcode", "5901234123457");
			tap("Scan senden");
			expect("Kasse nicht erreichbar. Scan fuer Sync gespeichert (1 offen).");
		} finally {
			kasse = new KasseProcess(kasse.port, data);
		}
		tap("Sync");
		expect("Sync: 1 gesendet, 0 offen.");
	}

	@Test
	public void unpairs() throws Exception {
		pair();
		tap("Entkoppeln");
		expect("Tablet ist entkoppelt.");
		activity = Robolectric.setupActivity(MainActivity.class);
		expect("Tablet ist noch nicht gekoppelt.");
	}
}
