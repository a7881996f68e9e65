/*
 * Supplies a snapshot with a null id and an empty map, built fresh on every call.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.payload.MapPayload;

import java.util.HashMap;

public final class EmptySnapshotProvider implements SnapshotProvider {
    @Override
    public final MapPayload getSnapshot() {
        return new MapPayload(null, new HashMap());
    }
}
