/*
 * Checked exception raised when a component cannot be supplied, such as before a context is set.
 */
package io.selvedex.sdk.component;

public final class ComponentException extends Exception {
	public ComponentException(String message) {
		super(message);
	}
}
