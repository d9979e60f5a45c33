/*
 * On each broadcast, logs a boot message and calls RotationManager.syncRotationIfDue with false;
 * any exception is logged as a warning rather than escaping onReceive.
 */
package net.galvomex.livewallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RotationBootReceiver extends BroadcastReceiver {
    private static final String TAG = "RotationBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i(TAG, "Boot completed, reconciling rotation state");
            RotationManager.syncRotationIfDue(context, false);
        } catch (Exception e) {
            Log.w(TAG, "Boot rotation reconciliation failed", e);
        }
    }
}
