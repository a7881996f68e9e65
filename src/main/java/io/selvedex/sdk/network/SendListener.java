/*
 * Two no-argument callbacks, one for success and one for failure.
 */
package io.selvedex.sdk.network;

public interface SendListener {
    void onSuccess();

    void onFailure();
}
