package com.mobileguard.agent.provisioning;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.os.Bundle;
import android.os.PersistableBundle;

import app.update.BootstrapTask;
import app.update.BootstrapUpdater;

/**
 * Runs at ADMIN_POLICY_COMPLIANCE: stores the server and enrollment code from the admin extras
 * off the UI thread; the task then finishes this activity with RESULT_OK.
 */
public class PolicyComplianceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PersistableBundle extras =
                getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // The activity stays open until the task finishes it. Even an intent without an extras
        // bundle ends with RESULT_OK.
        BootstrapUpdater.Companion.getInstance(this).executor.execute(new BootstrapTask(this, extras, 1));
    }
}
