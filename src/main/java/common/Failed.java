package common;

/** Outcome of a task that threw. */
public final class Failed {

    /**
     * Set once in the constructor; read through Outcomes.exceptionOrNull.
     */
    public final Throwable exception;

    public Failed(Throwable exception) {
        this.exception = exception;
    }
}
