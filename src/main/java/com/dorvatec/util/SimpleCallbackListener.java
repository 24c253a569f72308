package com.dorvatec.util;

/**
 * An easy call back to get the result of a command.<br/>
 * Typically you have it when execute an AsyncTask
 */
public interface SimpleCallbackListener {

    /**
     * The success result with a specific return code and data
     * 
     * @param returnCode
     * @param data
     */
    void onSuccess(int returnCode, Object data);

    /**
     * The error result with a specific return code and data
     * 
     * @param returnCode
     * @param message
     * @param e
     */
    void onError(int returnCode, String message, Exception e);
}
