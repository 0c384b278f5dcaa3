/*
 * Immutable value holding one release's version code and name, APK file name, APK SHA-256, byte
 * size and signer certificate SHA-256, with field-by-field equals, hashCode and toString.
 * DownloadTask builds the download URL from apkFile and checks the received bytes against size and
 * sha256.
 */
package app.update;

import common.Util;

import kotlin.text.Regex;

/**
 * Description of the latest available release.
 */
public final class LatestRelease {

    public final long versionCode;
    public final String versionName;
    public final String apkFile;
    public final String sha256;
    public final long size;
    public final String signerCertSha256;

    public LatestRelease(long versionCode,
                         String versionName,
                         String apkFile,
                         String sha256,
                         long size,
                         String signerCertSha256) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkFile = apkFile;
        this.sha256 = sha256;
        this.size = size;
        this.signerCertSha256 = signerCertSha256;
    }

    /**
     * Matches 1 to 80 letters, digits, dots, underscores or hyphens followed by ".apk"; a matching
     * name can contain no slash, e.g. "agent-1.2.apk" matches and "a/b.apk" does not.
     */
    public static final Regex APK_NAME_PATTERN = new Regex("^[A-Za-z0-9._-]{1,80}\\.apk$");

    /**
     * Exactly 64 lowercase hex digits, the form DownloadTask produces from the digest; an
     * uppercase hash does not match.
     */
    public static final Regex SHA256_PATTERN = new Regex("^[0-9a-f]{64}$");

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LatestRelease)) return false;
        LatestRelease that = (LatestRelease) other;
        if (this.versionCode != that.versionCode) return false;
        // String fields are compared with Util.areEqual, not with ==.
        if (!Util.areEqual(this.versionName, that.versionName)) return false;
        if (!Util.areEqual(this.apkFile, that.apkFile)) return false;
        if (!Util.areEqual(this.sha256, that.sha256)) return false;
        if (this.size != that.size) return false;
        if (!Util.areEqual(this.signerCertSha256, that.signerCertSha256)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Fields are combined with factor 31 in the same order as equals, so equal releases get
        // equal hashes.
        int result = Long.hashCode(this.versionCode);
        result = result * 31 + this.versionName.hashCode();
        result = result * 31 + this.apkFile.hashCode();
        result = result * 31 + this.sha256.hashCode();
        result = result * 31 + Long.hashCode(this.size);
        result = result * 31 + this.signerCertSha256.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "LatestRelease(versionCode=" + versionCode
                + ", versionName=" + versionName
                + ", apkFile=" + apkFile
                + ", sha256=" + sha256
                + ", size=" + size
                + ", signerCertSha256=" + signerCertSha256 + ")";
    }
}
