package com.cynevio.mobile.net;

import java.net.HttpURLConnection;

/**
 * This object encapsulates a response to an AWS call.
 *
 */
public class AWSResponse {
    /**
     * Holds null unless an IOException occurred while the response was read. The setters are
     * package-private, so only classes in this package fill in this object.
     */
    private Exception   mException;
    private int         mResponseCode;
    private String      mResponseMessage;

    /**
     * Constructor for AWSResponse
     */
    public AWSResponse() {
        super();
    }

    /**
     * Returns the exception, if any, that occurred during the AWS call.
     * @return the exception, if any, that occurred during the AWS call
     */
    public Exception getException() {
        return mException;
    }

    /**
     * Sets the exception, if any, that occurred during the AWS call.
     * @param aException the exception, if any, that occurred during the
     * AWS call
     */
    void setException(Exception aException) {
        this.mException = aException;
    }

    /**
     * Returns the response code from the HTTP request.
     * @return the response code from the HTTP request
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Sets the response code from the HTTP request.
     * @param aResponseCode the response code from the HTTP request
     */
    void setResponseCode(int aResponseCode) {
        this.mResponseCode = aResponseCode;
    }

    /**
     * Returns the response message from the HTTP request.
     * @return the response message from the HTTP request
     */
    public String getResponseMessage() {
        return mResponseMessage;
    }

    /**
     * Sets the response message from the HTTP request.
     * @param aResponseMessage the response message from the HTTP request
     */
    void setResponseMessage(String aResponseMessage) {
        this.mResponseMessage = aResponseMessage;
    }

    /**
     * Returns whether the AWS call succeeded or not.
     * @return whether the AWS call succeeded or not
     */
    public boolean success() {
        // The same 2xx rule as APIResponse. AWSHelper reads a body for codes up to 399, but a 3xx
        // still counts as failure here.
        return (mResponseCode >= HttpURLConnection.HTTP_OK)
                && (mResponseCode < HttpURLConnection.HTTP_MULT_CHOICE);
    }
}
