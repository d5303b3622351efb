/*
 * Receives broadcasts and passes each intent, with its context, to AppUpdater's install-status
 * handler.
 */
package de.pelnodor.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // No action filtering happens here, so every delivered intent reaches the handler.
        AppUpdater.handleInstallStatus(context, intent);
    }
}
