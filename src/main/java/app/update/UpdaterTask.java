/*
 * Runnable whose behaviour is chosen by kind. Kind 0 fetches the latest release info on the given
 * BootstrapUpdater and drops any throwable. Kind 1 runs a full downloadAndInstall and reports any
 * throwable through markFailed with its simple class name. Any other kind finishes the target
 * PolicyComplianceActivity with RESULT_OK.
 */
package app.update;

import android.app.Activity;

import com.mobileguard.agent.provisioning.PolicyComplianceActivity;

import common.Failed;
import common.Outcomes;
import common.Util;

import kotlin.Unit;

public final class UpdaterTask implements Runnable {

    public final int kind;
    public final Object target;

    public UpdaterTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                BootstrapUpdater u = (BootstrapUpdater) target;
                try {
                    u.fetchLatestInfo();
                } catch (Throwable ignored) {
                }
                break;
            }

            case 1: {
                BootstrapUpdater u = (BootstrapUpdater) target;
                Object r;
                try {
                    // Initialization runs before downloadAndInstall, in the same order as
                    // AutoUpdateTask.
                    Util.ensureInitialized(u.context);
                    u.downloadAndInstall();
                    r = Unit.INSTANCE;
                } catch (Throwable th) {
                    r = new Failed(th);
                }
                Throwable e = Outcomes.exceptionOrNull(r);
                if (e != null) u.markFailed("unexpected " + e.getClass().getSimpleName());
                break;
            }

            default: {
                Activity a = (PolicyComplianceActivity) target;
                a.setResult(Activity.RESULT_OK);
                a.finish();
                break;
            }
        }
    }
}
