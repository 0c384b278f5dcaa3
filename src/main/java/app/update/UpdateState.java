package app.update;

/**
 * States of the bootstrap update process.
 */
public enum UpdateState {
    /**
     * DownloadTask switches to VERIFYING to check the hash and then back to DOWNLOADING.
     */
    IDLE,
    CHECKING,
    DOWNLOADING,
    VERIFYING,
    INSTALLING,
    FAILED
}
