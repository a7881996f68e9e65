/*
 * Checked exception thrown when a setting is read as a type its key doesn't declare.
 */
package io.selvedex.sdk.storage;

public final class TypeMismatchException extends Exception {
}
