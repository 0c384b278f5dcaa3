package com.mobileguard.agent;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import app.update.AutoUpdateTask;
import app.update.BootstrapUpdater;

import provisioning.ProvisioningTask;

/**
 * The device admin. Once provisioning completes, the server from the admin extras is stored and
 * an automatic update runs against it, both on the updater's executor.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        BootstrapUpdater u = BootstrapUpdater.Companion.getInstance(context);
        PersistableBundle extras =
                intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // goAsync() keeps the broadcast pending after this method returns; the provisioning task
        // is handed the pending result so it can finish it.
        u.executor.execute(new ProvisioningTask(context, extras, goAsync()));
        u.executor.execute(new AutoUpdateTask(u, false, "provisioned"));
    }
}
