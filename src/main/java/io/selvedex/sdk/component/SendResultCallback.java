/*
 * Receives the outcome of sending one event package, either success or failure.
 */
package io.selvedex.sdk.component;

public interface SendResultCallback {
	void onSuccess(io.selvedex.sdk.domain.payload.EventPackage eventPackage);

	void onFailure(io.selvedex.sdk.domain.payload.EventPackage eventPackage);
}
