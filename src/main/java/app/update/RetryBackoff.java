/*
 * Download retry delays in milliseconds: 0, 1 s, 3 s and 10 s.
 */
package app.update;

import java.util.Arrays;
import java.util.List;

/** Backoff of the download attempts. */
public abstract class RetryBackoff {

    public static final List<Long> DELAYS_MS;

    static {
        DELAYS_MS = Arrays.asList(0L, 1000L, 3000L, 10000L);
    }
}
