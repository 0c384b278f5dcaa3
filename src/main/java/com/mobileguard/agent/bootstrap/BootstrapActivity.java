/*
 * The launcher screen: on creation it wires the Update button, then queues on the updater
 * singleton's executor a BootstrapTask when the launch intent carries server_url, followed by an
 * UpdaterTask. While the screen is resumed, a BootstrapPoller is posted to the main-thread
 * handler, and it is removed again on pause. updateViews sets the status text, progress bar and
 * button from the updater's state, progress, failure reason and busy flag.
 */
package com.mobileguard.agent.bootstrap;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.update.BootstrapClickListener;
import app.update.BootstrapPoller;
import app.update.BootstrapTask;
import app.update.BootstrapUpdater;
import app.update.UpdaterTask;

/**
 * The launcher: shows the updater's state, progress and failure reason, and starts an update
 * from its button.
 */
public class BootstrapActivity extends Activity {

    /**
     * Bound to the main looper, so anything posted here, the poller included, runs on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    private final BootstrapPoller poller = new BootstrapPoller(this);
    private TextView status;
    private ProgressBar progress;
    private Button update;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bootstrap);
        status = findViewById(R.id.status);
        progress = findViewById(R.id.progress);
        update = findViewById(R.id.update);
        update.setOnClickListener(new BootstrapClickListener(this));
        BootstrapUpdater u = BootstrapUpdater.Companion.getInstance(this);
        // A server given on the launch intent is stored before the server is checked.
        String url = getIntent().getStringExtra("server_url");
        if (url != null) u.executor.execute(new BootstrapTask(getApplicationContext(), url, 0));
        u.executor.execute(new UpdaterTask(0, u));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeCallbacks in onPause, so the poller is queued only while this screen
        // is in front.
        handler.post(poller);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(poller);
        super.onPause();
    }

    public void updateViews() {
        BootstrapUpdater u = BootstrapUpdater.Companion.getInstance(this);
        String reason = u.getFailureReason();
        // A null reason picks the plain format, e.g. State: IDLE; otherwise the reason is added,
        // as in State: FAILED (no connection).
        status.setText(reason == null
                ? getString(R.string.status, u.state)
                : getString(R.string.status_failed, u.state, reason));
        progress.setProgress(u.progress);
        // Disabled while the updater reports busy, e.g. in DOWNLOADING, so the button can't be
        // pressed then.
        update.setEnabled(!u.isBusy());
    }
}
