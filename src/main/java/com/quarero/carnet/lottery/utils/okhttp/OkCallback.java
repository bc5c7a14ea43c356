/*
 * Receives a request's outcome: the response body on success, or a failure code and message.
 */
package com.quarero.carnet.lottery.utils.okhttp;

/**
 * Both methods run on the main thread.
 */
public interface OkCallback {
    void onResponse(String response);

    /**
     * code is "-1" when the server could not be reached, else the HTTP status code.
     */
    void onFailure(String code, String msg);
}
