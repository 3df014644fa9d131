package com.cynevio.mobile.net;

import java.net.HttpURLConnection;

/**
 * This object encapsulates a response to an HHZ API call.
 *
 */
public class APIResponse {
    /**
     * 423 lies outside the 200–299 range that success() accepts, so a response carrying this code
     * always reports failure.
     */
    public static final int CODE_INTERNAL_SYNC_ERROR                = 423;

    // The raw JSON returned from the API call.
    private String mJSON;

    private Exception   mException;
    /**
     * Stays 0 until setResponseCode is called, and success() treats 0 as failure.
     */
    private int         mResponseCode;
    private String      mResponseMessage;

    /**
     * Stays false unless setRequestTimedOut(true) is called. success() never reads it, so a
     * timed-out call is judged by its response code alone.
     */
    private boolean     mRequestTimedOut;

    /**
     * Constructor for APIResponse
     */
    public APIResponse() {
        super();
    }

    /**
     * Returns the JSON response from the API.
     * @return the JSON response from the API
     */
    public String getJSON() {
        return mJSON;
    }

    /**
     * Sets the JSON response from the API.
     * @param aJSON the JSON response from the API
     */
    public void setJSON(String aJSON) {
        // Strip all LFs, otherwise we get a JSONTokener exception
        // when attempting to construct a JSONArray.
        this.mJSON = aJSON.replace("\n", "");
    }

    /**
     * Returns the exception, if any, that occurred during the API call.
     * @return the exception, if any, that occurred during the API call
     */
    public Exception getException() {
        return mException;
    }

    /**
     * Sets the exception, if any, that occurred during the API call.
     * @param aException the exception, if any, that occurred during the
     * API call
     */
    public void setException(Exception aException) {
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
    public void setResponseCode(int aResponseCode) {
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
    public void setResponseMessage(String aResponseMessage) {
        this.mResponseMessage = aResponseMessage;
    }

    /**
     * Returns whether the HHZ API call succeeded or not.
     * @return whether the HHZ API call succeeded or not
     */
    public boolean success() {
        // Only 2xx codes count, from 200 to 299 inclusive. A 3xx redirect, a 4xx or 5xx, or a code
        // that was never set (0) all report failure.
        return (mResponseCode >= HttpURLConnection.HTTP_OK)
                && (mResponseCode < HttpURLConnection.HTTP_MULT_CHOICE);
    }

    /**
     * Sets whether the HHZ API call timed out or not.
     * @param aRequestTimedOut whether the HHZ API call timed out or not
     */
    public void setRequestTimedOut(boolean aRequestTimedOut) {
        this.mRequestTimedOut = aRequestTimedOut;
    }

    /**
     * Returns whether the HHZ API call timed out or not.
     * @return whether the HHZ API call timed out or not
     */
    public boolean isRequestTimedOut() {
        return mRequestTimedOut;
    }
}
