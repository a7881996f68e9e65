/*
 * Collects single events in a pending queue, turns them into EventPackages for EventPackageQueue
 * and triggers uploads. Pending events are packaged once ten build up. When the filter marks an
 * event name for immediate flushing, they are packaged at once and an upload also starts. The
 * class observes the shared UploadScheduler, so each timer tick calls update, which packages
 * whatever is pending and uploads everything queued. flush instead packages pending events and
 * persists the package queue without uploading.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.data.EventFilter;
import io.selvedex.sdk.domain.payload.EventPayload;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class EventQueue implements IObserver {
	private EventPackageQueue packageQueue;
	private EventFilter filter;
	private Queue pending;
	/**
	 * Pending events are packaged when their count reaches this value.
	 */
	private int maxQueueSize = 10;

	public EventQueue(EventPackageQueue packageQueue, EventFilter filter) {
		this.packageQueue = packageQueue;
		this.filter = filter;
		this.pending = new ConcurrentLinkedQueue();
		// Registration happens in the constructor and is not undone in this class, so every
		// EventQueue built stays an observer of the process-wide scheduler.
		UploadSchedulerHolder.getInstance().observers.add(this);
	}

	/**
	 * Uploads even when nothing is pending, so a timer tick still sends packages queued earlier or
	 * re-queued after a failure.
	 */
	private synchronized void flushIfNeeded() {
		if (pending == null) { return; }

		synchronized (pending) {
			if (pending.size() > 0) {
				packageQueue.enqueue(new io.selvedex.sdk.domain.payload.EventPackage(pending));
				packageQueue.uploadQueued();
				pending = new ConcurrentLinkedQueue();
			} else {
				packageQueue.uploadQueued();
			}
		}

	}

	/**
	 * Only packages the events and never uploads them, so full packages wait for a tick, an
	 * immediate event or checkAndUpload.
	 */
	private void flushIfFull() {
		if (pending == null) { return; }

		synchronized (pending) {
			if (pending.size() >= maxQueueSize) {
				packageQueue.enqueue(new io.selvedex.sdk.domain.payload.EventPackage(pending));
				pending = new ConcurrentLinkedQueue();
			}

		}

	}

	public final void flushOnTrigger() {
		this.flushIfNeeded();
	}

	public final synchronized void add(EventPayload event) {
		// Apart from restoring a null queue, a full queue is packaged before adding. With
		// maxQueueSize 10, the tenth event is packaged right after it is added, so pending does
		// not hold more than ten.
		if (pending == null) {
			pending = new ConcurrentLinkedQueue();
		} else {
			flushIfFull();
		}

		pending.add(event);
		// An event the filter marks for immediate flush packages everything pending and starts an
		// upload at once.
		if (filter.shouldFlushImmediately(event.eventName)) {
			flushIfNeeded();
		} else {
			flushIfFull();
		}

	}

	/**
	 * Starts the upload timer, whose ticks flush the pending events.
	 */
	public final void start() {
		UploadSchedulerHolder.getInstance().startTimer();
	}

	public final void checkAndUpload() {
		EventPackageQueue packageQueue = this.packageQueue;
		EventQueueFlushTask task = new EventQueueFlushTask(packageQueue);

		UploadScheduler scheduler = UploadSchedulerHolder.getInstance();

		Queue queue = packageQueue.queue;
		AbxLog.d("EventQueue size : " + queue.size(), true);
		// startTimer does nothing when a timer already exists, so calling it on every check does
		// not stack timers.
		scheduler.startTimer();

		if (queue.peek() != null) {
			// uploadCount is an int, so with the default 30 the threshold is 30 / 10 = 3 packages.
			// Fewer than three queued packages are left for the timer.
			if (queue.size() >= scheduler.uploadCount / 10) {
				AbxLog.d("Trying to upload " + scheduler.uploadCount + " events.", true);
				// run is called directly, so the upload happens on the caller's thread rather than
				// on the timer thread.
				task.run();
			}
		}

	}

	public final synchronized void flush() {
		if (pending == null) {
			pending = new ConcurrentLinkedQueue();
		}

		if (pending.size() > 0) {
			packageQueue.enqueue(new io.selvedex.sdk.domain.payload.EventPackage(pending));
			// Both branches persist the package queue, and neither uploads.
			this.packageQueue.persistQueue();
			pending = new ConcurrentLinkedQueue();
			return;
		}

		this.packageQueue.persistQueue();
	}

	@Override
	public void update(Object value) {
		this.flushOnTrigger();
	}

}
