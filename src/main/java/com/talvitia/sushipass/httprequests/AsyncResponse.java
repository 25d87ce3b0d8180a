/*
 * Callback receiving the response text or error JSON when AsyncHttpRequest finishes.
 */
package com.talvitia.sushipass.httprequests;

public interface AsyncResponse {
    void processFinish(String output);
}
