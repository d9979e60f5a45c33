/*
 * On each broadcast, logs it and calls RotationManager.syncRotationIfDue with true; any exception
 * is logged as a warning rather than escaping onReceive.
 */
package net.galvomex.livewallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RotationAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "RotationAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i(TAG, "Rotation alarm received");
            RotationManager.syncRotationIfDue(context, true);
        } catch (Exception e) {
            Log.w(TAG, "Rotation alarm handling failed", e);
        }
    }
}
