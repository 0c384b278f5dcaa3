package app.update;

/** Failure worth retrying (5xx, no connection, size or hash mismatch). */
public final class RetryableFailure extends DownloadResult {

    public final String reason;

    public RetryableFailure(String why) {
        super();
        this.reason = why;
    }
}
