package app.update;

/** Outcome of one download attempt. */
public abstract class DownloadResult {
}
