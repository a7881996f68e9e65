/*
 * The two kinds of queued user-property change: SET writes a key's value and REMOVE deletes the
 * key.
 */
package io.selvedex.sdk.domain.payload;

/**
 * What a queued user-property change does.
 */
public enum ItemKind {
    SET,
    REMOVE
}
