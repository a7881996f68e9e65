/*
 * Plain holder exposing a single DataRegistry through a public mutable field.
 */
package io.selvedex.sdk.event.builder;

import io.selvedex.sdk.datasync.DataRegistry;

public final class StorageHolder {
    public DataRegistry storage;

    public StorageHolder(DataRegistry storage) {
        this.storage = storage;
    }
}
