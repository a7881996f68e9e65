/*
 * Declares a source of MapPayload snapshots, implemented by EmptySnapshotProvider and
 * UserPropertyStore.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.payload.MapPayload;

public interface SnapshotProvider {
    MapPayload getSnapshot();
}
