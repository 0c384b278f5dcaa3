package app.update;

/** Download OK AND verification OK: there is an installable file. */
public final class DownloadSuccess extends DownloadResult {

    public DownloadSuccess() {
        super();
    }
}
