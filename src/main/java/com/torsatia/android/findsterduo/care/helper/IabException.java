/*
 * Wraps an IabResult as a checked exception whose message is the result's message; each
 * constructor funnels into the result-plus-cause one, which stores the result for getResult.
 */
package com.torsatia.android.findsterduo.care.helper;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * r must not be null, since its message is read before the field is assigned.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the IabResult (and status code) that this exception represents.
     */
    public IabResult getResult() {
        return mResult;
    }
}
