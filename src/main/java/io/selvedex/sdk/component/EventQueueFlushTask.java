/*
 * Runnable that uploads whatever the given EventPackageQueue holds by calling uploadQueued.
 */
package io.selvedex.sdk.component;

final class EventQueueFlushTask implements Runnable {
	final EventPackageQueue packageQueue;

	EventQueueFlushTask(EventPackageQueue packageQueue) {
		this.packageQueue = packageQueue;
	}

	public final void run() {
		this.packageQueue.uploadQueued();
	}
}
