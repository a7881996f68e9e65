/*
 * Declares one cancel operation, implemented by CancellableGroup and PingScheduler.
 */
package io.selvedex.sdk.component;

public interface Cancellable {
    void cancel();
}
