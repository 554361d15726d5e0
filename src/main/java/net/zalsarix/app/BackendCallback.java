package net.zalsarix.app;

/**
 * Handed to Backend.call by the caller; both methods run on OkHttp's thread.
 */
public interface BackendCallback {

    // result of parseResponse
    void onResult(Object result);

    // HTTP error status, failed connection or exception from parseResponse
    void onError(String message);
}
