package de.pelnodor.tablet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * Reads the PackageInstaller session status that UpdateInstallReceiver gets.
 */
final class AppUpdater {
	private AppUpdater() {
	}

	static void handleInstallStatus(Context context, Intent intent) {
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			// The installer asks the user to confirm; its screen comes with the status.
			Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (confirm != null) {
				confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(confirm);
			}
			return;
		}
		String text = status == PackageInstaller.STATUS_SUCCESS
				? "Update wurde installiert."
				: "Update fehlgeschlagen: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
