package app.update;

/** Failure that a retry will not fix (refused, non-5xx HTTP error, oversized download). */
public final class PermanentFailure extends DownloadResult {

    public final String reason;

    public PermanentFailure(String why) {
        super();
        this.reason = why;
    }
}
