// Stand-in for the MDM configuration library, outside code that no registry serves.
package com.novell.common.mdmconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Applies the managed configuration at start-up and again whenever it changes, by starting the
 * app's ConfigIntentService (the service of the package that handles ACTION_APPLY_CONFIG).
 */
public class MdmConfigManager {
    public static final String ACTION_APPLY_CONFIG = "com.novell.common.mdmconfig.APPLY_CONFIG";

    public static void init(Context context, final String packageName) {
        final Context app = context.getApplicationContext();
        applyConfig(app, packageName);
        // Restriction changes reach only receivers registered at run time.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                applyConfig(app, packageName);
            }
        }, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
    }

    private static void applyConfig(Context context, String packageName) {
        context.startService(new Intent(ACTION_APPLY_CONFIG).setPackage(packageName));
    }
}
