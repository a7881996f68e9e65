/*
 * Feeds send results back to EventPackageQueue. A success records the package uuid so enqueue
 * skips it later, and a failure puts the package back at the tail.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.payload.EventPackage;

final class EventQueueSendCallback implements SendResultCallback {
	final EventPackageQueue packageQueue;

	EventQueueSendCallback(EventPackageQueue packageQueue) {
		this.packageQueue = packageQueue;
	}

	@Override
	public final void onSuccess(EventPackage eventPackage) {
		packageQueue.sentPackageIds.add(eventPackage.uuid);
	}

	@Override
	public final void onFailure(EventPackage eventPackage) {
		packageQueue.enqueue(eventPackage);
	}
}
