/*
 * Declares handling of one EventPackage, with the outcome reported to a SendResultCallback.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.payload.EventPackage;

public interface RequestHandler {
    void handle(EventPackage item, SendResultCallback receiver);
}
