/*
 * Checks scanned barcodes for the Wawi: only 13-digit codes with a correct EAN check digit are
 * accepted, and rejectionMessage builds a German explanation for anything else.
 */
package de.pelnodor.tablet;

final class BarcodeValidator {
	private BarcodeValidator() {
	}

	static String normalize(String candidate) {
		return candidate == null ? "" : candidate.trim();
	}

	static boolean isAcceptedWawiBarcode(String code) {
		// No trimming here, so callers pass the value through normalize first.
		return code != null && code.length() == 13 && isDigits(code) && hasValidEanChecksum(code);
	}

	static String rejectionMessage(String code) {
		String trimmed = normalize(code);
		if (trimmed.length() == 0) {
			return "Leerer Scanwert. Bitte Barcode direkt vor die Kamera halten.";
		}
		if (!isDigits(trimmed)) {
			return "Scan abgelehnt: kein gueltiger EAN-13-Code (" + shortCode(trimmed) + ").";
		}
		// A valid EAN-8 gets its own message; every other rejected digit string gets the generic
		// one, cut to 32 characters.
		if (trimmed.length() == 8 && hasValidEanChecksum(trimmed)) {
			return "Scan abgelehnt: EAN-8 wird fuer Wawi nicht akzeptiert (" + trimmed + ").";
		}
		return "Scan abgelehnt: kein gueltiger EAN-13-Code (" + shortCode(trimmed) + ").";
	}

	static boolean hasValidEanChecksum(String code) {
		if (code == null || (code.length() != 8 && code.length() != 13) || !isDigits(code)) {
			return false;
		}
		int sum = 0;
		int payloadLength = code.length() - 1;
		for (int i = 0; i < payloadLength; i++) {
			int digit = code.charAt(i) - '0';
			// Weights alternate starting with 3 at the digit next to the check digit. For
			// 4006381333931 the sum is 89, so the expected digit is (10 - 9) % 10 = 1, which
			// matches.
			int weight = (payloadLength - i) % 2 == 1 ? 3 : 1;
			sum += digit * weight;
		}
		int expected = (10 - (sum % 10)) % 10;
		return expected == code.charAt(payloadLength) - '0';
	}

	private static boolean isDigits(String value) {
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static String shortCode(String code) {
		return code.length() <= 32 ? code : code.substring(0, 32) + "...";
	}
}
