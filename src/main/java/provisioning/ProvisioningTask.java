/*
 * Applies provisioning extras. It parses server_url with ExtrasParser, passing whether the app is
 * debuggable, parses enrollment_code, and stores both through Util.configureServer.
 */
package provisioning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.BaseBundle;
import android.os.PersistableBundle;

import common.Util;

import extras.ExtrasParser;

/**
 * Reads the server URL and the enrollment code from the provisioning extras,
 * applies them and always finishes the pending broadcast afterwards.
 */
public final class ProvisioningTask implements Runnable {

    public final Context context;
    public final PersistableBundle extras;
    public final BroadcastReceiver.PendingResult pendingResult;

    public ProvisioningTask(Context context,
                            PersistableBundle extras,
                            BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.extras = extras;
        this.pendingResult = pendingResult;
    }

    @Override
    public void run() {
        BaseBundle e = extras;
        BroadcastReceiver.PendingResult pr = pendingResult;
        Context ctx = context;

        // There is no catch: a throwable from parsing or configuration still propagates, after
        // finish has run.
        try {
            boolean dbg = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

            String url = e.getString("server_url");
            String serverUrl = ExtrasParser.parseServerUrl(url, dbg);
            // Unlike BootstrapTask, a malformed enrollment code is not logged here; it is passed
            // on as returned by the parser.
            String enrollmentCode = ExtrasParser.parseEnrollmentCode(e.getString("enrollment_code"));
            Util.configureServer(ctx, serverUrl, enrollmentCode);
        } finally {
            // Calling finish in finally releases the pending broadcast result on success and
            // failure alike.
            pr.finish();
        }
    }
}
