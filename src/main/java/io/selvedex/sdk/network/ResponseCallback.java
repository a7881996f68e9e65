/*
 * Receives each request's final outcome: a body with status, or failure code.
 */
package io.selvedex.sdk.network;

public interface ResponseCallback {
    void onFailed(int statusCode);

    void onSuccess(String response, int resultCode);
}
