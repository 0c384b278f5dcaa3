/*
 * Performs one download attempt of the release APK from baseUrl/android/<apkFile> into destFile
 * and returns DownloadSuccess, RetryableFailure or PermanentFailure. While it runs, it writes
 * progress and state into the shared BootstrapUpdater, so the updater's fields show this attempt.
 * The argument is the attempt index.
 */
package app.update;

import android.util.Log;

import common.Util;

import function.FunctionBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import text.ArrayStrings;

/**
 * One attempt downloads and verifies (size and SHA-256) in a single pass: the
 * digest is updated while streaming, without rereading the file.
 */
public final class DownloadTask extends FunctionBase {

    public final BootstrapUpdater updater;
    public final String baseUrl;
    public final LatestRelease release;
    public final File destFile;

    public DownloadTask(BootstrapUpdater updater,
                        LatestRelease release,
                        File destFile,
                        String baseUrl) {
        this.updater = updater;
        this.baseUrl = baseUrl;
        this.release = release;
        this.destFile = destFile;
    }

    public final Object apply(Object obj) throws IOException, IllegalAccessException, InterruptedException,
            InvocationTargetException, NoSuchAlgorithmException {
        // Index 0 logs nothing; index 1 logs "download attempt 2", counting the first attempt as
        // 1.
        int attempt = ((Number) obj).intValue();
        if (attempt > 0) {
            attempt++;
            Log.i("AgentBootstrap", "download attempt " + attempt);
        }
        BootstrapUpdater u = updater;
        // Reset on each attempt so a retry does not start from the previous attempt's percentage.
        u.progress = 0;
        String url = baseUrl + "/android/" + release.apkFile;

        HttpURLConnection conn = BootstrapUpdater.openConnection(url);
        if (conn == null) {
            return new PermanentFailure("download refused");
        }
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        try {
            int code = conn.getResponseCode();
            // Server errors such as 503 may pass, so they are retryable; any other non-200 code,
            // e.g. 404 or a redirect, is permanent.
            if (500 <= code && code < 600) {
                return new RetryableFailure("download HTTP " + code);
            }
            if (code != 200) {
                return new PermanentFailure("download HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            Throwable inError = null;
            try {
                FileOutputStream out = new FileOutputStream(destFile);
                Throwable outError = null;
                try {
                    byte[] buf = new byte[65536];
                    while (true) {
                        int read = in.read(buf);
                        if (read < 0) break;
                        total += read;
                        // never more than announced, and never more than 300 MiB
                        if (total > release.size || total > BootstrapUpdater.MAX_APK_BYTES) {
                            // Returning here still runs both finally blocks, closing the streams
                            // and disconnecting.
                            return new PermanentFailure("download larger than announced");
                        }
                        md.update(buf, 0, read);
                        out.write(buf, 0, read);
                        // Progress is capped at 99 so that 100 is not shown before verification.
                        // Example: 50 of 200 bytes gives 25. If release.size is 0, the check above
                        // stops any data first.
                        int cur = (int) (total * 100 / release.size);
                        if (cur < 0) cur = 0;
                        else if (cur > 99) cur = 99;
                        u.progress = cur;
                    }
                } catch (Throwable th) {
                    outError = th;
                    throw th;
                } finally {
                    Util.closeFinally(out, outError);
                }
            } catch (Throwable th) {
                inError = th;
                throw th;
            } finally {
                Util.closeFinally(in, inError);
            }
        } catch (IOException e) {
            // Any IOException from the response code, the stream, a read or a write becomes
            // retryable; other throwables propagate to the caller.
            return new RetryableFailure("no connection");
        } finally {
            conn.disconnect();
        }

        u.state = UpdateState.VERIFYING;
        byte[] digest = md.digest();
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters in
        // the form SHA256_PATTERN accepts.
        String sha = ArrayStrings.joinToString(digest, HexByteFunction.HEX_0);
        String err = null;
        // Oversized streams were rejected during the loop, so a mismatch here means a short
        // download, e.g. 150 of 200 bytes.
        if (total != release.size) {
            err = "size mismatch";
        } else if (!Util.areEqual(sha, release.sha256)) {
            err = "hash mismatch";
        }
        u.state = UpdateState.DOWNLOADING;
        if (err == null) {
            return new DownloadSuccess();
        } else {
            // Both size and hash mismatches are retryable, unlike an oversized download.
            return new RetryableFailure(err);
        }
    }
}
