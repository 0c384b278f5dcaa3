package common;

/** Outcome of a task that ended normally with nothing to return. */
public enum NoValue {
    INSTANCE
}
