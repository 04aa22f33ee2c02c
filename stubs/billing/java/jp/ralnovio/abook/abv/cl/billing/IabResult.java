/*
 * Part of the stand-in for the app store's billing service (see IabHelper): the outcome of a
 * billing operation, a response code (0 is success) and a message.
 */
package jp.ralnovio.abook.abv.cl.billing;

public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        String description = IabHelper.getResponseDesc(response);
        if (message == null || message.trim().length() == 0) {
            mMessage = description;
        } else {
            mMessage = message + " (response: " + description + ")";
        }
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
