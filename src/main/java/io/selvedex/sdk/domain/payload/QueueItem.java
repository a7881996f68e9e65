/*
 * Holds one change as its kind, key and value; a REMOVE item is built with a null value.
 */
package io.selvedex.sdk.domain.payload;

/**
 * One queued user-property change.
 */
public final class QueueItem {
    public final ItemKind type;
    public String key;
    public final Object value;

    public QueueItem(ItemKind type, String key, Object value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }
}
