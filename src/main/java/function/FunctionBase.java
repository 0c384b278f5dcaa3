package function;

/** A function of one argument; subclasses narrow what it throws. */
public abstract class FunctionBase {

    /**
     * Declared to throw any Exception; subclasses may declare less.
     */
    public abstract Object apply(Object obj) throws Exception;
}
