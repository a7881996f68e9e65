/*
 * Thrown and caught inside DataRegistry.getBoolean to signal an absent key.
 */
package io.selvedex.sdk.datasync;

public final class KeyNotFoundException extends Exception {
}
