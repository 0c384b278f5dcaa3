package app.update;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.mobileguard.agent.bootstrap.BootstrapActivity;
import com.mobileguard.agent.bootstrap.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): runs the launcher as a debug build against the update server given as
 * -Dserver, presses Update and prints the status line each time it changes, until the run ends.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StubServerStart extends AppTestBase {

    @Test
    public void run() throws Exception {
        // The host's part: what the archive on the stub server holds, with the installed signer.
        File stub = new File("stubs/update-server/android");
        JSONObject latest = new JSONObject(new String(Files.readAllBytes(new File(stub, "latest.json").toPath())));
        // The package info comes from the stub archive on the host. Its signer is replaced with
        // CERT so the signer check accepts it.
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(
                new File(stub, latest.getString("apkFile")).getPath(), 0);
        archive.signingInfo = signedBy(CERT);
        // Registered under the updater's download path for that version.
        File download = new File(app.getCacheDir(), "update/mobileguard-" + archive.getLongVersionCode() + ".apk");
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(download.getPath(), archive);

        BootstrapActivity a = launch(System.getProperty("server", "http://127.0.0.1:8000"));
        TextView status = a.findViewById(R.id.status);
        String shown = status.getText().toString();
        System.out.println(shown);
        ShadowLog.stream = System.out;
        a.findViewById(R.id.update).performClick();
        // Submitted after the click's task, so it is done once the update run has ended.
        Future<?> ended = updater().executor.submit(() -> { });
        boolean done;
        do {
            // Read before the last refresh, so the final status line is still printed after the
            // run ends.
            done = ended.isDone();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            String line = status.getText().toString();
            if (!line.equals(shown)) System.out.println(shown = line);
        } while (!done);
    }
}
