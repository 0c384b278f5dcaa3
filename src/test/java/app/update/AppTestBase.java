package app.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.mobileguard.agent.bootstrap.BootstrapActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * An update server on 127.0.0.1, and the device's part that Robolectric cannot play: the
 * installed app's signer, the downloaded archive's package info, a debuggable app.
 */
public abstract class AppTestBase {

    static final byte[] CERT = "installed signer".getBytes();
    static final byte[] APK = "apk bytes of version 2".getBytes();

    protected Application app;
    protected String url;
    private HttpServer server;
    private final Map<String, List<Object[]>> answers = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    @Before
    public void setUpDeviceAndServer() throws Exception {
        // Clears the singleton so each test gets an updater bound to this test's application.
        BootstrapUpdater.instance = null;
        app = RuntimeEnvironment.getApplication();
        // Debuggable, so parseServerUrl accepts the plain-http address of the local server.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                signedBy(CERT);
        // Port 0 picks a free port; the actual port is read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The count is raised before the answer is picked, so the first request has n = 1.
            int n = hits.merge(path, 1, Integer::sum);
            List<Object[]> list = answers.getOrDefault(path, List.<Object[]>of(new Object[]{404, new byte[0]}));
            // The n-th answer, and the last one repeats past the end: answers [503, 200] give 503,
            // 200, 200. A path with no answers gets 404 with an empty body.
            Object[] answer = list.get(Math.min(n, list.size()) - 1);
            byte[] body = (byte[]) answer[1];
            // For HttpServer, -1 means no body; 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Answers in turn for the path; the last one repeats. */
    protected void serve(String path, int status, byte[] body) {
        answers.computeIfAbsent(path, p -> new ArrayList<>()).add(new Object[]{status, body});
    }

    protected int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    protected static String sha256(byte[] bytes) throws Exception {
        // BigInteger drops leading zero bytes. %064x pads the hex back to the full 64 digits of a
        // SHA-256.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    /** Serves latest.json for the APK bytes and the APK itself. */
    protected LatestRelease publish(long versionCode, byte[] apk) throws Exception {
        LatestRelease r = new LatestRelease(versionCode, "2.0", "agent-" + versionCode + ".apk", sha256(apk),
                apk.length, sha256(CERT));
        serve("/android/latest.json", 200, String.format(
                "{\"versionCode\":%d,\"apkFile\":\"%s\",\"sha256\":\"%s\",\"size\":%d,\"signerCertSha256\":\"%s\"}",
                r.versionCode, r.apkFile, r.sha256, r.size, r.signerCertSha256).getBytes());
        serve("/android/" + r.apkFile, 200, apk);
        return r;
    }

    /** What the package manager reads from the archive downloaded for the release. */
    protected void archive(LatestRelease r, String packageName, long versionCode, byte[] signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signedBy(signer);
        // Must be the path the updater downloads to, or the package manager finds no info for the
        // archive.
        File apk = new File(app.getCacheDir(), "update/mobileguard-" + r.versionCode + ".apk");
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
    }

    protected static SigningInfo signedBy(byte[] cert) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(cert)});
        return info;
    }

    protected BootstrapUpdater updater() {
        return BootstrapUpdater.Companion.getInstance(app);
    }

    /** Opens the launcher with the server as its launch extra, and waits for its check. */
    protected BootstrapActivity launch(String server) throws Exception {
        // setup() runs create, start and resume, so the launch-extra task, the check and the
        // poller are all started.
        BootstrapActivity a = Robolectric.buildActivity(BootstrapActivity.class,
                new Intent().putExtra("server_url", server)).setup().get();
        drain();
        return a;
    }

    /** Waits for the updater's queued tasks, then lets the screen refresh once. */
    protected void drain() throws Exception {
        // Bounded at 30 seconds so a stuck task fails the test instead of hanging it.
        updater().executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // Runs the poller's posts so the views show the state after the tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
