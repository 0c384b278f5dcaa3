/*
 * Tests the rules under the update and provisioning jobs by calling BootstrapUpdater, DownloadTask
 * and AutoUpdateTask directly against served responses: which latest.json bodies are refused, how
 * download answers split into retryable and permanent failures, the order of the APK checks, the
 * skip window after a failed version, the busy guard, and how bad provisioning values are dropped.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import com.mobileguard.agent.AdminReceiver;
import com.mobileguard.agent.bootstrap.BootstrapActivity;
import com.mobileguard.agent.bootstrap.R;
import com.mobileguard.agent.provisioning.PolicyComplianceActivity;

import common.Util;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules and error paths that the update and provisioning jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest extends AppTestBase {

    private static final String LATEST = "/android/latest.json";

    @Test
    public void latestJsonRefusedOrUnreachable() throws Exception {
        Util.configureServer(app, url, null);
        String sha = sha256(APK);
        // Single quotes become double quotes and each # becomes the hash of APK, giving valid JSON
        // with both digests set.
        String good = "{'versionCode':2,'apkFile':'a.apk','sha256':'#','size':5,'signerCertSha256':'#'}"
                .replace('\'', '"').replace("#", sha);
        // Each body breaks one rule: not JSON, size missing, an apkFile with ../, a content hash
        // one character short (replaceFirst leaves the signer hash intact), and a size of
        // 314572801, one byte over 300 MiB.
        String[] refused = {"not json", good.replace("\"size\":5,", ""), good.replace("a.apk", "../a.apk"),
                good.replaceFirst(sha, sha.substring(1)), good.replace(":5", ":314572801")};
        BootstrapUpdater u = updater();
        assertNull(u.fetchLatestInfo());
        assertEquals("no connection", u.getFailureReason());
        serve(LATEST, 200, good.getBytes());
        assertEquals(5, u.fetchLatestInfo().size);
        for (String body : refused) {
            serve(LATEST, 200, body.getBytes());
            // The body is the assertion message, so a failure names the case that got through.
            assertNull(body, u.fetchLatestInfo());
            assertEquals(body, "latest.json unreadable", u.getFailureReason());
            assertEquals(UpdateState.FAILED, u.state);
        }
    }

    private String attempt(String apkFile, String baseUrl) throws Exception {
        LatestRelease r = new LatestRelease(2, "2.0", apkFile, sha256(APK), APK.length, sha256(CERT));
        // One download pass into a.apk in the cache; the announced size and hashes are those of
        // APK and CERT, so only the served bytes and base URL decide the result.
        Object result = new DownloadTask(updater(), r, new File(app.getCacheDir(), "a.apk"), baseUrl).apply(0);
        // Reasons come only from the two failure types; any other result gives an empty reason,
        // e.g. DownloadSuccess: with nothing after.
        String reason = result instanceof PermanentFailure ? ((PermanentFailure) result).reason
                : result instanceof RetryableFailure ? ((RetryableFailure) result).reason : "";
        return result.getClass().getSimpleName() + ": " + reason;
    }

    @Test
    public void downloadAnswers() throws Exception {
        serve("/android/5xx.apk", 503, APK);
        serve("/android/larger.apk", 200, Arrays.copyOf(APK, APK.length + 1));
        serve("/android/short.apk", 200, Arrays.copyOf(APK, APK.length - 1));
        // Same length as APK but all zeros, so the size check passes and the hash check fails.
        serve("/android/other.apk", 200, new byte[APK.length]);
        serve("/android/good.apk", 200, APK);
        assertEquals("RetryableFailure: download HTTP 503", attempt("5xx.apk", url));
        assertEquals("PermanentFailure: download HTTP 404", attempt("missing.apk", url));
        // More bytes than announced is permanent, while fewer is retryable as a size mismatch, as
        // the short.apk case shows.
        assertEquals("PermanentFailure: download larger than announced", attempt("larger.apk", url));
        assertEquals("RetryableFailure: size mismatch", attempt("short.apk", url));
        assertEquals("RetryableFailure: hash mismatch", attempt("other.apk", url));
        assertEquals("RetryableFailure: no connection", attempt("good.apk", "http://127.0.0.1:1"));
        assertEquals("DownloadSuccess: ", attempt("good.apk", url));
    }

    @Test
    public void serverErrorIsRetriedUntilTheDownloadSucceeds() throws Exception {
        serve("/android/agent-2.apk", 503, new byte[0]);
        LatestRelease r = publish(2, APK);
        archive(r, app.getPackageName(), 2, CERT);
        Util.configureServer(app, url, null);
        updater().downloadAndInstall();
        // Two requests on the APK path: the 503 attempt is retried, and the pass ends in
        // INSTALLING.
        assertEquals(2, hits("/android/" + r.apkFile));
        assertEquals(UpdateState.INSTALLING, updater().state);
    }

    @Test
    public void apkChecks() throws Exception {
        LatestRelease r = publish(2, APK);
        Util.configureServer(app, url, null);
        BootstrapUpdater u = updater();
        // With no archive info registered the file is not read as an APK; each later archive call
        // changes one field so the next check fails in turn: package, version, then signer.
        u.downloadAndInstall();
        assertEquals("not a valid apk", u.getFailureReason());
        archive(r, "other.app", 2, CERT);
        u.downloadAndInstall();
        assertEquals("other package", u.getFailureReason());
        archive(r, app.getPackageName(), 3, CERT);
        u.downloadAndInstall();
        assertEquals("version differs from latest.json", u.getFailureReason());
        archive(r, app.getPackageName(), 2, "other signer".getBytes());
        u.downloadAndInstall();
        assertEquals("signing certificate differs", u.getFailureReason());
        assertEquals(UpdateState.FAILED, u.state);
    }

    @Test
    public void failedVersionIsSkippedForSixHoursUnlessForced() throws Exception {
        // As Device Owner the automatic task goes on to download, which the hit counts below
        // measure.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        String apk = "/android/agent-2.apk";
        serve(apk, 404, new byte[0]);
        publish(2, APK);
        Util.configureServer(app, url, null);
        BootstrapUpdater u = updater();
        new AutoUpdateTask(u, false, "test").run();
        assertEquals("download HTTP 404", u.getFailureReason());
        // Within the window after a failure the same version is skipped, so the APK is not
        // requested again; passing true ignores the window.
        new AutoUpdateTask(u, false, "test").run();
        assertEquals(1, hits(apk));
        new AutoUpdateTask(u, true, "test").run();
        assertEquals(2, hits(apk));
        SharedPreferences failures = app.getSharedPreferences("mg_bootstrap_update", 0);
        // Moves the stored failure time back 21,600,001 ms, one millisecond over six hours, so the
        // next unforced run downloads again.
        failures.edit().putLong("failed_at", System.currentTimeMillis() - 21_600_001L).apply();
        new AutoUpdateTask(u, false, "test").run();
        assertEquals(3, hits(apk));
    }

    @Test
    public void clickWhileBusyStartsNothing() throws Exception {
        publish(2, APK);
        BootstrapActivity a = launch(url);
        // Set after the opening check, so the click meets a busy updater and no second latest.json
        // request follows.
        updater().state = UpdateState.DOWNLOADING;
        a.findViewById(R.id.update).performClick();
        drain();
        assertEquals(1, hits(LATEST));
        assertFalse(a.findViewById(R.id.update).isEnabled());
    }

    @Test
    public void complianceDropsMalformedCodeKeepsUrlAndFinishesWithoutExtras() throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("server_url", url);
        extras.putString("enrollment_code", "bad code!");
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        Robolectric.buildActivity(PolicyComplianceActivity.class, intent).create();
        // A compliance intent with no extras bundle still ends with RESULT_OK.
        Activity bare = Robolectric.buildActivity(PolicyComplianceActivity.class,
                new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)).create().get();
        drain();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(url, prefs.getString("server_url", null));
        // The malformed code is dropped while the URL from the same bundle is kept.
        assertNull(prefs.getString("enrollment_code", null));
        assertEquals(Activity.RESULT_OK, shadowOf(bare).getResultCode());
    }

    @Test
    public void unusableStoredUrlFallsBackToDefault() {
        // An ftp URL is not accepted as a base, so getBaseUrl returns the built-in default
        // instead.
        Util.configureServer(app, "ftp://127.0.0.1", null);
        assertEquals("https://updates.example", updater().getBaseUrl());
    }
}
