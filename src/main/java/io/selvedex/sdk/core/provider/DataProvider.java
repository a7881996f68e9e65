package io.selvedex.sdk.core.provider;

/**
 * Writes a group of values into the DataRegistry when initialized.
 */
public interface DataProvider {
    void init();

    /** A listener added after init is told at once. */
    void addListener(ProviderListener listener);
}
