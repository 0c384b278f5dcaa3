package extras;

import java.net.URI;
import java.net.URISyntaxException;

import kotlin.text.Regex;

/**
 * Reads server_url and enrollment_code from the provisioning extras; a missing or malformed
 * value gives null.
 */
public abstract class ExtrasParser {

    /**
     * Regex.matches must match the whole string: 1 to 64 characters, so an empty code gives null.
     */
    private static final Regex ENROLLMENT_CODE_PATTERN = new Regex("[A-Za-z0-9_-]{1,64}");

    /**
     * The trimmed URL when it is https, or http in a debuggable app, and names a host. Trailing
     * slashes are dropped, as paths are appended to it.
     */
    public static String parseServerUrl(String url, boolean debuggable) {
        if (url == null) return null;
        String trimmed = url.trim();
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        try {
            // A malformed URI, such as a space in the host, throws here and gives null.
            URI uri = new URI(trimmed);
            String scheme = uri.getScheme();
            boolean allowed = "https".equalsIgnoreCase(scheme)
                    || (debuggable && "http".equalsIgnoreCase(scheme));
            return allowed && uri.getHost() != null ? trimmed : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** The trimmed code when it is plain: letters, digits, '-' and '_'. */
    public static String parseEnrollmentCode(String code) {
        if (code == null) return null;
        String trimmed = code.trim();
        return ENROLLMENT_CODE_PATTERN.matches(trimmed) ? trimmed : null;
    }
}
