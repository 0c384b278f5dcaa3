package common;

/**
 * Outcomes are passed as plain Objects; only Failed carries an exception.
 */
public abstract class Outcomes {

    /** The exception a Failed outcome holds; null for any other outcome. */
    public static Throwable exceptionOrNull(Object outcome) {
        return outcome instanceof Failed ? ((Failed) outcome).exception : null;
    }
}
