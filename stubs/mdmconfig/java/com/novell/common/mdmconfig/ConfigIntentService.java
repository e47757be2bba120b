// Stand-in for the MDM configuration library, outside code that no registry serves.
package com.novell.common.mdmconfig;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

/**
 * Reads the app's managed configuration and hands it to the subclass: applyConfig with the
 * bundle, or applyDefaultConfig when none is set.
 */
public abstract class ConfigIntentService extends IntentService {

    public ConfigIntentService() {
        super("ConfigIntentService");
    }

    protected abstract boolean applyDefaultConfig();

    protected abstract boolean applyConfig(Bundle config);

    @Override
    protected void onHandleIntent(Intent intent) {
        RestrictionsManager manager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle config = manager != null ? manager.getApplicationRestrictions() : null;
        if (config == null || config.isEmpty()) {
            applyDefaultConfig();
        } else {
            applyConfig(config);
        }
    }
}
