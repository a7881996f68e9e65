/*
 * Gives process-wide access to the single DeeplinkNotifier created when this class initializes.
 */
package io.selvedex.sdk.component;

public final class DeeplinkNotifierHolder {
	private static final DeeplinkNotifier INSTANCE = new DeeplinkNotifier();

	public static DeeplinkNotifier getInstance() {
		return INSTANCE;
	}
}
