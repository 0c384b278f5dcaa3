/*
 * Drives each job from the entry point the system uses: launching BootstrapActivity, broadcasting
 * provisioning-complete to AdminReceiver, or creating PolicyComplianceActivity with the
 * admin-extras intent. Assertions then read what the job left behind: the status line, stored
 * preferences, server hit counts, sent broadcasts, the updater's state or the broadcast's pending
 * result. drain is called before any of these is checked.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.mobileguard.agent.AdminReceiver;
import com.mobileguard.agent.bootstrap.BootstrapActivity;
import com.mobileguard.agent.bootstrap.R;
import com.mobileguard.agent.provisioning.PolicyComplianceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadow.api.Shadow;

/** One test a job, each started where the system starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppTestBase {

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.status)).getText().toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * An explicit intent aimed at AdminReceiver, carrying the bundle under the admin extras key
     * that onProfileProvisioningComplete reads.
     */
    private Intent provisioned(PersistableBundle extras) {
        return new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .setComponent(new ComponentName(app, AdminReceiver.class))
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
    }

    @Test
    public void statusScreenShowsStateAndFailureReasonOfTheCheckOnOpening() throws Exception {
        // Nothing is published here, so the check on opening reaches latest.json once and fails;
        // FAILED does not count as busy, so Update stays enabled.
        BootstrapActivity a = launch(url);
        assertEquals(1, hits("/android/latest.json"));
        assertEquals("State: FAILED (no connection)", status(a));
        assertTrue(a.findViewById(R.id.update).isEnabled());
    }

    @Test
    public void launchExtraServerUrlIsStoredAndUsedAsBaseUrl() throws Exception {
        publish(1, APK);
        BootstrapActivity a = launch(url);
        // The launch extra ends up both in the default preferences and as the updater's base URL.
        assertEquals(url, prefs().getString("server_url", null));
        assertEquals(url, updater().getBaseUrl());
        assertEquals("State: IDLE", status(a));
    }

    @Test
    public void updateButtonInstallsTheNewerRelease() throws Exception {
        LatestRelease r = publish(2, APK);
        // Gives the downloaded file this package's name, version 2 and the signer CERT, so the APK
        // checks seen in UpdateRulesTest pass.
        archive(r, app.getPackageName(), 2, CERT);
        BootstrapActivity a = launch(url);
        a.findViewById(R.id.update).performClick();
        drain();
        assertEquals("State: INSTALLING", status(a));
        // The first broadcast sent carries the package name plus .UPDATE_RESULT as its action.
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(app.getPackageName() + ".UPDATE_RESULT", result.getAction());
    }

    @Test
    public void provisioningCompleteAutoUpdatesAsDeviceOwner() throws Exception {
        // Being Device Owner is what lets provisioning go on to download and install; the test
        // without it sees no APK request.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        archive(publish(2, APK), app.getPackageName(), 2, CERT);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("server_url", url);
        app.sendBroadcast(provisioned(extras));
        // Idling the main looper delivers the broadcast, so the receiver has queued its two tasks
        // before drain.
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        assertEquals(UpdateState.INSTALLING, updater().state);
    }

    @Test
    public void policyComplianceStoresExtrasAndFinishesOk() throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("server_url", url);
        extras.putString("enrollment_code", " AB-12 ");
        Activity a = Robolectric.buildActivity(PolicyComplianceActivity.class,
                new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
                        .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).create().get();
        // The activity is finished by the task, not by onCreate, so drain must come before the
        // finishing and result checks.
        drain();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(url, prefs().getString("server_url", null));
        // Stored trimmed, as parseEnrollmentCode returns it.
        assertEquals("AB-12", prefs().getString("enrollment_code", null));
    }

    @Test
    public void provisioningCompleteStoresExtrasAndFinishesThePendingResult() throws Exception {
        publish(2, APK);
        PersistableBundle extras = new PersistableBundle();
        // The trailing slash is dropped before storing, so the stored value equals url.
        extras.putString("server_url", url + "/");
        extras.putString("enrollment_code", "AB-12");
        Intent intent = provisioned(extras);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        assertEquals(url, prefs().getString("server_url", null));
        assertEquals("AB-12", prefs().getString("enrollment_code", null));
        AdminReceiver receiver = (AdminReceiver) shadowOf(app).getReceiversForIntent(intent).get(0);
        // The future completing shows that the goAsync result handed to ProvisioningTask was
        // finished.
        ShadowBroadcastPendingResult pending = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
        assertTrue(pending.getFuture().isDone());
        // not the Device Owner: the server is checked, nothing is downloaded
        assertEquals(1, hits("/android/latest.json"));
        assertEquals(0, hits("/android/agent-2.apk"));
    }
}
