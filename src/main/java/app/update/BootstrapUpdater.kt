/*
 * Runs one update pass as a state machine whose volatile fields (state, progress, failureReason)
 * are written by the worker thread and read by callers on other threads. downloadAndInstall calls
 * fetchLatestInfo first, so latestInfo holds the release being worked on whenever a later
 * markFailed runs. Every failure path goes through markFailed and ends the pass in FAILED. A
 * successful pass ends in INSTALLING, or in IDLE when nothing newer exists. The companion holds
 * the shared instance and the HTTP, parsing and digest helpers, and the top-level functions supply
 * the stored server URL and its rules.
 */
package app.update

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import extras.ExtrasParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

// Self-update of the bootstrap agent: reads latest.json from the update server, downloads the
// APK with retries, checks package name, version code and signing certificates against both
// latest.json and the installed copy, then hands the APK to PackageInstaller.
class BootstrapUpdater(@JvmField val context: Context) {
  /**
   * Set by markFailed and cleared by a successful fetchLatestInfo; it is volatile because other
   * threads read it.
   */
  @Volatile
  var failureReason: String? = null
      internal set

  /**
   * When true, markFailed stores the failing version code and the time, so that wasRecentlyFailed
   * can report them.
   */
  @Volatile
  @JvmField var failureLogging: Boolean = false

  @JvmField @Volatile var progress: Int = 0

  @JvmField @Volatile var state: UpdateState = UpdateState.IDLE
  @Volatile private var latestInfo: LatestRelease? = null
  /**
   * There is one worker thread, so submitted update passes run one after another and never
   * overlap.
   */
  @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor(UpdateThreadFactory())

  /**
   * True in every state except IDLE and FAILED, including INSTALLING, which downloadAndInstall
   * leaves set after it commits.
   */
  val isBusy: Boolean
    get() = state != UpdateState.IDLE && state != UpdateState.FAILED
  fun fetchLatestInfo(): LatestRelease? {
    state = UpdateState.CHECKING
    val body = openConnection("$baseUrl/android/latest.json")?.readBody()
    val latest = body?.let { parseLatest(String(it)) }
    if (latest == null) {
      latestInfo = null
      // A null body means the request failed, returned a non-200 code or went over the size cap,
      // while a body that parseLatest rejects counts as unreadable; state is still CHECKING here,
      // so markFailed does not store this failure.
      markFailed(if (body == null) "no connection" else "latest.json unreadable")
      return null
    }
    latestInfo = latest
    failureReason = null
    state = UpdateState.IDLE
    // installedVersionCode gives 0 when the package lookup fails, so any release with a positive
    // versionCode then counts as newer.
    val installed = installedVersionCode()
    Log.i(TAG, "latest=${latest.versionCode} installed=$installed newer=${latest.versionCode > installed}")
    return latest
  }

  fun downloadAndInstall() {
    val latest = fetchLatestInfo() ?: return
    val installed = installedVersionCode()
    if (latest.versionCode > installed) {
      val dir = File(context.cacheDir, CACHE_DIR).apply { mkdirs() }
      // Deletes earlier downloads so that only this version's APK is in the cache directory.
      dir.listFiles()?.forEach { it.delete() }
      val apk = File(dir, "mobileguard-${latest.versionCode}.apk")
      val url = baseUrl
      state = UpdateState.DOWNLOADING
      progress = 0
      val task = DownloadTask(this, latest, apk, url)
      var outcome: DownloadResult? = null
      var lastReason = "no attempt"
      var attempt = 0
      // Makes one attempt per entry in DELAYS_MS, sleeping first when the delay is positive;
      // success or a permanent failure ends the loop, while a retryable failure records its reason
      // and the loop goes on.
      for (delay in RetryBackoff.DELAYS_MS) {
        if (delay > 0) Thread.sleep(delay)
        val result = task.apply(attempt)
        if (result is DownloadSuccess) {
          outcome = result
          break
        }
        if (result is PermanentFailure) {
          outcome = result
          break
        }
        if (result is RetryableFailure) lastReason = result.reason
        attempt += 1
      }
      // If every attempt was retryable, the last reason becomes a permanent failure; if DELAYS_MS
      // is empty, the reason stays "no attempt".
      val result = outcome ?: PermanentFailure(lastReason)
      if (result is DownloadSuccess) {
        // verify the container itself
        state = UpdateState.VERIFYING
        // An exception is handled like a null result, so both end as "not a valid apk".
        val packageInfo =
            runCatching {
                  context.packageManager.getPackageArchiveInfo(
                      apk.path,
                      PackageManager.GET_SIGNING_CERTIFICATES,
                  )
                }
                .getOrNull()
        if (packageInfo == null) {
          markFailed("not a valid apk")
          return
        }
        if (packageInfo.packageName != context.packageName) {
          markFailed("other package")
          return
        }
        // Binds the file to the release record: an APK whose versionCode differs from the one
        // latest.json gave is refused, even if it is higher.
        if (packageInfo.longVersionCode != latest.versionCode) {
          markFailed("version differs from latest.json")
          return
        }
        val incoming = signerDigests(packageInfo)
        // If the installed package can't be looked up, this is an empty set, which never equals a
        // non-empty incoming set, so the check below fails.
        val current =
            installedPackageInfo(PackageManager.GET_SIGNING_CERTIFICATES)?.let { signerDigests(it) }
                ?: emptySet()
        // the new APK's signers must equal the installed copy's and include the one latest.json names
        if (incoming.isEmpty() || incoming != current || !incoming.contains(latest.signerCertSha256)) {
          markFailed("signing certificate differs")
          return
        }
        state = UpdateState.INSTALLING
        progress = 100
        val installer = context.packageManager.packageInstaller
        val params =
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
              setAppPackageName(context.packageName)
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SilentInstallParams.configureSilentInstall(this)
              }
            }
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        // from S on the installer needs a mutable intent to fill in the result
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags =
            flags or PendingIntent.FLAG_MUTABLE
        // fsync flushes the written bytes before commit, and use closes the session afterwards.
        session.use { s ->
          apk.inputStream().use { input ->
            s.openWrite("mobileguard.apk", 0, apk.length()).use { output ->
              input.copyTo(output)
              s.fsync(output)
            }
          }
          // setPackage keeps the result broadcast inside this package, and using sessionId as the
          // request code keeps the PendingIntents of different sessions apart despite
          // FLAG_UPDATE_CURRENT.
          s.commit(
              PendingIntent.getBroadcast(
                      context,
                      sessionId,
                      Intent(ACTION_UPDATE_RESULT).setPackage(context.packageName),
                      flags,
                  )
                  .intentSender
          )
        }
        // Commit only hands the APK to the system; the install result comes later as the
        // ACTION_UPDATE_RESULT broadcast, and state stays INSTALLING.
        Log.i(TAG, "install committed")
        return
      }
      if (result is PermanentFailure) {
        markFailed(result.reason)
        return
      }
      if (result is RetryableFailure) {
        markFailed(result.reason)
        return
      }
    }
    // Reached when the installed version is equal to or newer than latest.json.
    state = UpdateState.IDLE
  }

  fun markFailed(reason: String) {
    // Remember which version failed and when, so wasRecentlyFailed can back off from it
    if (failureLogging && state != UpdateState.CHECKING) {
      // Nothing is stored when no release was parsed, because there is no version to back off
      // from.
      val version = latestInfo?.versionCode
      if (version != null) runCatching {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_FAILED_CODE, version)
            .putLong(KEY_FAILED_AT, System.currentTimeMillis())
            .apply()
      }
    }
    failureReason = reason
    state = UpdateState.FAILED
    Log.w(TAG, "update failed: $reason")
  }

  /**
   * Example: a failure stored one hour ago has an age of 3,600,000 ms, inside the 21,600,000 ms
   * window, so the result is true for that version; after seven hours, or when the clock has moved
   * back and the age is negative, it is false. Unset keys read as 0, and read errors give false.
   */
  fun wasRecentlyFailed(versionCode: Long): Boolean = runCatching {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val code = prefs.getLong(KEY_FAILED_CODE, 0L)
    val age = System.currentTimeMillis() - prefs.getLong(KEY_FAILED_AT, 0L)
    code == versionCode && age in 0 until BACKOFF_MS
  }.getOrDefault(false)

  /**
   * JvmName keeps the name that Java callers see as getInstalledVersionCode.
   */
  @JvmName("getInstalledVersionCode") fun installedVersionCode(): Long =
      installedPackageInfo(0)?.longVersionCode ?: 0L

  // A failed lookup counts as not being device owner
  fun isDeviceOwner(): Boolean = runCatching {
    val dpm = context.getSystemService(DevicePolicyManager::class.java)
    dpm != null && dpm.isDeviceOwnerApp(context.packageName)
  }.getOrDefault(false)

  /**
   * Lookup exceptions, such as a missing package, give null instead of propagating.
   */
  fun installedPackageInfo(flags: Int): PackageInfo? =
      runCatching { context.packageManager.getPackageInfo(context.packageName, flags) }.getOrNull()

  val baseUrl: String
    get() {
      // This debuggable flag is passed to the URL rules; when the stored URL is absent or fails
      // those rules, the default is used.
      val debuggable = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
      val storedUrl = runCatching {
        appPreferences(context)?.getString("server_url", null)
      }.getOrNull()
      return resolveUpdateUrl(storedUrl, debuggable) ?: DEFAULT_UPDATE_URL
    }

  companion object {
    private const val TAG = "MobileGuardBootstrap"
    private const val PREFS = "mg_bootstrap_update"
    private const val KEY_FAILED_CODE = "failed_code"
    private const val KEY_FAILED_AT = "failed_at"
    private const val CACHE_DIR = "update"
    private const val ACTION_UPDATE_RESULT = "com.mobileguard.agent.bootstrap.UPDATE_RESULT"
    private const val DEFAULT_UPDATE_URL = "https://updates.example"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000
    /**
     * Size cap for the latest.json body in readBody.
     */
    private const val MAX_LATEST_JSON_BYTES = 8192
    /**
     * 314,572,800 bytes is 300 MiB; parseLatest rejects any larger size it is given.
     */
    const val MAX_APK_BYTES = 314_572_800L
    /**
     * Six hours in milliseconds, the window that wasRecentlyFailed checks.
     */
    private const val BACKOFF_MS = 21_600_000L

    @JvmField @Volatile var instance: BootstrapUpdater? = null

    // The one updater, made from the application context.
    fun getInstance(context: Context): BootstrapUpdater = synchronized(this) {
      // Keeping the application context stops the shared instance from holding on to an Activity
      // or Service.
      instance ?: BootstrapUpdater(context.applicationContext).also { instance = it }
    }

      @JvmStatic fun openConnection(url: String): HttpURLConnection? =
        runCatching {
              val connection = URL(url).openConnection() as HttpURLConnection
              connection.connectTimeout = CONNECT_TIMEOUT_MS
              connection.readTimeout = READ_TIMEOUT_MS
              // Redirects are not followed, so a 3xx response reaches readBody as a non-200 code
              // and gives null; identity encoding keeps the body uncompressed, so the size cap
              // applies to the bytes actually read.
              connection.instanceFollowRedirects = false
              connection.setRequestProperty("Accept-Encoding", "identity")
              connection
            }
            .getOrNull()

      // Body of a 200 response, or null when the request fails or the body is too large
      private fun HttpURLConnection.readBody(): ByteArray? =
        try {
          if (responseCode != 200) {
            null
          } else {
            inputStream.use { input ->
              val out = ByteArrayOutputStream()
              val buffer = ByteArray(1024)
              var body: ByteArray?
              while (true) {
                val read = input.read(buffer)
                if (read < 0) {
                  body = out.toByteArray()
                  break
                }
                // Checked before writing: with 8,000 bytes stored and 1,024 more read, 9,024 is
                // over 8,192, so the whole body is dropped.
                if (out.size() + read > MAX_LATEST_JSON_BYTES) {
                  body = null
                  break
                }
                out.write(buffer, 0, read)
              }
              body
            }
          }
        } catch (e: Exception) {
          null
        } finally {
          // Runs on every path, including non-200 codes and exceptions.
          disconnect()
        }

      private fun parseLatest(text: String): LatestRelease? =
        runCatching {
              val json = JSONObject(text)
              // versionCode, sha256, signerCertSha256 and size are required, so if one is missing
              // the exception makes parseLatest return null; apkFile and versionName fall back to
              // defaults.
              val versionCode = json.getLong("versionCode")
              val apkFile = json.optString("apkFile", "mobileguard.apk")
              val sha256 = json.getString("sha256").trim().lowercase()
              // Lowercasing matches the lowercase hex that signerDigests produces, so the contains
              // check in downloadAndInstall compares like with like.
              val signerCertSha256 = json.getString("signerCertSha256").trim().lowercase()
              val size = json.getLong("size")
              val versionName = json.optString("versionName", versionCode.toString()).trim()
              val release =
                  LatestRelease(versionCode, versionName, apkFile, sha256, size, signerCertSha256)
              // Any failed rule discards the whole record, and size must lie between 1 and
              // MAX_APK_BYTES.
              release.takeIf {
                versionCode > 0 &&
                    LatestRelease.APK_NAME_PATTERN.matches(apkFile) &&
                    LatestRelease.SHA256_PATTERN.matches(sha256) &&
                    LatestRelease.SHA256_PATTERN.matches(signerCertSha256) &&
                    size in 1..MAX_APK_BYTES
              }
            }
            .getOrNull()

      private fun signerDigests(packageInfo: PackageInfo): Set<String> {
        val info = packageInfo.signingInfo ?: return emptySet()
        // With several signers the current signer set is used; with one signer the certificate
        // history is used, so the comparison with the installed copy covers the whole history.
        val signers =
            if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
        // Each certificate becomes 64 lowercase hex characters, two for each digest byte through
        // %02x.
        return signers
            .map { signature ->
              MessageDigest.getInstance("SHA-256")
                  .digest(signature.toByteArray())
                  .joinToString("") { "%02x".format(it) }
            }
            .takeIf { it.isNotEmpty() }
            ?.toSet()
            ?: emptySet()
      }
    }
}

// The preferences that Util.configureServer writes.
private fun appPreferences(context: Context): SharedPreferences? =
    PreferenceManager.getDefaultSharedPreferences(context)

// A stored URL is used only when it passes the same rules as the provisioning extras.
private fun resolveUpdateUrl(url: String?, debuggable: Boolean): String? =
    ExtrasParser.parseServerUrl(url, debuggable)
