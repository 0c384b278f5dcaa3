/*
 * Runs one of two provisioning actions chosen by kind. Kind 0 stores a server URL given as a
 * String payload. Any other kind treats the context as a PolicyComplianceActivity and the payload
 * as a PersistableBundle of extras, stores the parsed server_url and enrollment_code, and then
 * finishes the activity through UpdaterTask kind 2 on the UI thread.
 */
package app.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.PersistableBundle;
import android.util.Log;

import com.mobileguard.agent.provisioning.PolicyComplianceActivity;

import common.Util;

import extras.ExtrasParser;

public final class BootstrapTask implements Runnable {

    public final int kind;
    public final Context context;
    public final Object payload;

    public BootstrapTask(Context context, Object payload, int kind) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                String url = (String) payload;
                Util.checkNotNull(context);
                Util.configureServer(context, url, null);
                break;
            }

            default: {
                PolicyComplianceActivity a = (PolicyComplianceActivity) context;
                PersistableBundle b = (PersistableBundle) payload;
                try {
                    Context ctx = a.getApplicationContext();

                    // A null bundle skips configuration, but the activity is still finished below.
                    if (b != null) {
                        Context app = ctx.getApplicationContext();
                        if (app == null) app = ctx;
                        // The debuggable flag is passed to parseServerUrl, so URL parsing can
                        // differ between debug and release builds.
                        boolean dbg = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

                        String url = ExtrasParser.parseServerUrl(b.getString("server_url"), dbg);
                        String code = ExtrasParser.parseEnrollmentCode(b.getString("enrollment_code"));
                        // A key that is present but parses to null is logged; a missing key is
                        // silently treated as no code.
                        if (code == null && b.containsKey("enrollment_code")) {
                            Log.w("AgentProvisioning",
                                "enrollment_code in provisioning extras is malformed: ignored");
                        }
                        Util.configureServer(app, url, code);
                    }
                } catch (Throwable ignored) {
                }
                // This runs after the catch, so a failure while parsing or configuring still
                // closes the activity with RESULT_OK.
                a.runOnUiThread(new UpdaterTask(2, a));
                break;
            }
        }
    }
}
