package app.update;

import com.mobileguard.agent.bootstrap.BootstrapActivity;

/**
 * Refreshes the activity's views and schedules itself again every 500 ms.
 */
public final class BootstrapPoller implements Runnable {

    public final BootstrapActivity activity;

    public BootstrapPoller(BootstrapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        BootstrapActivity a = activity;
        a.updateViews();
        // Reposting this same instance keeps the loop going until it is removed from the handler.
        a.handler.postDelayed(this, 500L);
    }
}
