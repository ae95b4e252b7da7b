package com.landaza.generic.interfaces;

/**
 * Receives the result of one findUrlFromDns call.
 */
public interface GetUrlCallback {

    void onUrlFound(String url);

    /** errorCode is -1 when the device is offline, -2 when DNS has no URL for the key. */
    void onError(String message, int errorCode);
}
