/*
 * Handles the update button: it gets the shared BootstrapUpdater and, unless the updater is busy,
 * queues a manual download-and-install (UpdaterTask kind 1) on its executor; the activity's views
 * are refreshed in either case.
 */
package app.update;

import android.content.Context;
import android.view.View;

import com.mobileguard.agent.bootstrap.BootstrapActivity;

public final class BootstrapClickListener implements View.OnClickListener {

    public final BootstrapActivity activity;

    public BootstrapClickListener(BootstrapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View it) {
        BootstrapActivity a = activity;
        Context appCtx = a.getApplicationContext();
        BootstrapUpdater u = BootstrapUpdater.Companion.getInstance(appCtx);
        if (!u.isBusy()) {
            u.failureLogging = false;
            u.executor.execute(new UpdaterTask(1, u));
        }
        a.updateViews();
    }
}
