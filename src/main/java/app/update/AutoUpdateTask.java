/*
 * Runs one automatic update check. When the updater is not busy, it fetches the latest release and
 * compares its versionCode with the installed one. It starts downloadAndInstall only when this app
 * is the Device Owner and the version has no recent failure, or when force is set. Any throwable
 * along the way is wrapped in Failed and reported through markFailed with the exception's simple
 * class name.
 */
package app.update;

import android.util.Log;

import common.Failed;
import common.Outcomes;
import common.Util;

import kotlin.Unit;

/**
 * Looks for a newer release and, when this app is the Device Owner, installs it,
 * unless that version failed recently and the update is not forced.
 */
public final class AutoUpdateTask implements Runnable {

    public final BootstrapUpdater updater;
    public final boolean force;
    public final String reason;

    public AutoUpdateTask(BootstrapUpdater updater,
                          boolean force,
                          String reason) {
        this.updater = updater;
        this.force = force;
        this.reason = reason;
    }

    @Override
    public void run() {
        BootstrapUpdater u = updater;
        Object r;
        try {
            // A busy updater makes the whole check a no-op, so an automatic run never overlaps an
            // update already in progress.
            if (!u.isBusy()) {
                Util.ensureInitialized(u.context);
                LatestRelease latest = u.fetchLatestInfo();
                if (latest != null) {
                    long inst = u.getInstalledVersionCode();
                    // The comparison is strict, so a release with the same code as the installed
                    // app is never reinstalled.
                    if (latest.versionCode > inst) {
                        if (!u.isDeviceOwner()) {
                            Log.i("AgentBootstrap",
                                    "newer version exists, not the Device Owner: no silent install");
                        } else if (!force && u.wasRecentlyFailed(latest.versionCode)) {
                            Log.i("AgentBootstrap", "auto update skipped: "
                                    + latest.versionCode + " failed recently");
                        } else {
                            Log.i("AgentBootstrap", "auto update (" + reason + ") to "
                                    + latest.versionCode);
                            // The manual path in BootstrapClickListener sets false; this automatic
                            // path sets true before the install starts.
                            u.failureLogging = true;
                            u.downloadAndInstall();
                        }
                    }
                }
            }
            r = Unit.INSTANCE;
        } catch (Throwable th) {
            r = new Failed(th);
        }
        Throwable e = Outcomes.exceptionOrNull(r);
        // Only a caught throwable reaches here, e.g. an IOException gives "unexpected
        // IOException".
        if (e != null) u.markFailed("unexpected " + e.getClass().getSimpleName());
    }
}
