/*
 * Runnable that pulls the "deeplink" value out of the stored deeplink string and passes it to
 * every observer on the notifier.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.utils.EnvironmentUtils;

public final class DeeplinkNotifyTask implements Runnable {
	final String deeplink;
	final DeeplinkNotifier notifier;

	public DeeplinkNotifyTask(DeeplinkNotifier notifier, String deeplink) {
		this.notifier = notifier;
		this.deeplink = deeplink;
	}

	public final void run() {
		String deeplinkValue = EnvironmentUtils.getValueByKey(this.deeplink, "deeplink");

		for (Object o : notifier.observers) {
			// The list is untyped, so an entry that is not an IObserver throws ClassCastException
			// here.
			io.selvedex.sdk.component.IObserver observer = (io.selvedex.sdk.component.IObserver) o;
			observer.update(deeplinkValue);
		}

	}
}
