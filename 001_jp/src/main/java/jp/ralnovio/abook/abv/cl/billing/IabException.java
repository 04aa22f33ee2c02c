package jp.ralnovio.abook.abv.cl.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has associated with it the {@link IabResult}.
 */
public class IabException extends Exception {
    IabResult mResult;

    /**
     * The message is taken from the result, and there is no cause.
     */
    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * r must not be null, because its message is read before mResult is set.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the result associated with this exception. */
    public IabResult getResult() { return mResult; }
}
