package de.pelnodor.tablet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The update-result job as Android drives it, and the manifest's resources and launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void deliver(int status, Intent extra) {
		Intent intent = new Intent(app, UpdateInstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status);
		if (extra != null) {
			intent.putExtra(Intent.EXTRA_INTENT, extra);
		}
		intent.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Signatur passt nicht");
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pendingUserActionStartsTheCarriedConfirmation() {
		deliver(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void installResultsAreToldToTheUser() {
		deliver(PackageInstaller.STATUS_FAILURE_CONFLICT, null);
		assertEquals("Update fehlgeschlagen: Signatur passt nicht", ShadowToast.getTextOfLatestToast());
		deliver(PackageInstaller.STATUS_SUCCESS, null);
		assertEquals("Update wurde installiert.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void manifestResourcesResolveThroughR() {
		ApplicationInfo info = app.getApplicationInfo();
		assertEquals(R.mipmap.ic_launcher, info.icon);
		assertEquals(R.style.AppTheme, info.theme);
		assertEquals(app.getString(R.string.app_name), info.loadLabel(app.getPackageManager()).toString());
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
	}
}
