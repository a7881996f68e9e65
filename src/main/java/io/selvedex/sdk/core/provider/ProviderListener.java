/*
 * A callback with no arguments; it can fire more than once for the same provider.
 */
package io.selvedex.sdk.core.provider;

/**
 * Told when a DataProvider has written its values.
 */
public interface ProviderListener {
    void onInitialized();
}
