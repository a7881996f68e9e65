/*
 * Keeps the queue of EventPackages waiting for upload, restores it from the data registry at
 * construction and writes it back on persistQueue. Whenever packages are loaded or merged, they
 * are flattened into one event stream, cut to the last 1000 events and regrouped into packages of
 * at most ten. uploadQueued polls each package and hands it to the request handler with an
 * EventQueueSendCallback. That callback records the uuid on success or re-enqueues the package on
 * failure, and enqueue skips any uuid already recorded.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.domain.payload.EventPayload;
import io.selvedex.sdk.domain.payload.EventPackage;
import io.selvedex.sdk.domain.payload.ResultCode;
import io.selvedex.sdk.utils.EnvironmentUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

public final class EventPackageQueue {
	private DataRegistry registry;
	private RequestHandler requestHandler;
	/**
	 * Package uuids reported as sent by EventQueueSendCallback. Only enqueue consults it, and
	 * nothing in this class removes entries.
	 */
	HashSet sentPackageIds;
	/**
	 * Package-level queue. EventQueue.checkAndUpload reads this field directly, and mergeEvent
	 * replaces it with a new queue rather than changing it in place.
	 */
	Queue queue;

	public EventPackageQueue(RequestHandler requestHandler, DataRegistry registry) {
		this.registry = registry;
		this.requestHandler = requestHandler;
		this.queue = this.loadPersistedQueue();
		AbxLog.d("getPreviousPackageQueue : " + this.queue.size(), true);
		this.sentPackageIds = new HashSet();
	}

	private void sendEvent(EventPackage eventPackage) {
		this.requestHandler.handle(eventPackage, new EventQueueSendCallback(this));
	}

	// Flattens all packages, keeps only the newest 1000 events and repackages them.
	private static Queue mergeQueues(Queue packages) {
		ConcurrentLinkedQueue events = new ConcurrentLinkedQueue();

		for (EventPackage eventPackage : (Queue<EventPackage>) packages) {
			events.addAll(eventPackage.events);
		}

		// poll takes from the head, so the earliest events go first. For example, packages of 400,
		// 400 and 205 events give 1005; the first 5 are dropped, and the 1000 left become 100
		// packages of ten.
		while (events.size() > 1000) {
			events.poll();
		}

		return splitIntoPackages(events);
	}

	// Groups the events into packages of at most 10 events.
	private static Queue splitIntoPackages(Queue events) {
		ConcurrentLinkedQueue packages = new ConcurrentLinkedQueue();

		Queue current = new ConcurrentLinkedQueue();
		for (EventPayload event : (Queue<EventPayload>) events) {
			current.add(event);
			// For example, 25 events become packages of 10 and 10 in the loop, and the remaining 5
			// are packaged after it.
			if (current.size() == 10) {
				packages.add(new EventPackage(current));
				current = new ConcurrentLinkedQueue();
			}
		}

		if (!current.isEmpty()) {
			packages.add(new EventPackage(current));
		}

		return packages;
	}

	private Queue loadPersistedQueue() {
		// A missing value, or one that is not a JSON array, yields an empty queue.
		String stored = registry.getString(StorageKey.STRING_UNSENT_EVENTPACKAGES, null);
		if (stored == null) {
			return new ConcurrentLinkedQueue();
		} else {
			JSONArray array = null;
			try {
				array = new JSONArray(stored);
			} catch (JSONException exception) {
				AbxLog.d(Arrays.toString(exception.getStackTrace()), true);
			}

			if (array == null) {
				return new ConcurrentLinkedQueue();
			} else {
				Object packages = new ConcurrentLinkedQueue();

				EventPackage eventPackage;
				try {
					// An exception on any entry ends the loop, but packages read before it are
					// kept. Entries for which fromJson returns null are skipped.
					for (int i = 0; i < array.length(); i++) {
						eventPackage = EventPackage.fromJson(array.getJSONObject(i));
						if (eventPackage != null) {
							((Queue) packages).offer(eventPackage);
						}
					}
				} catch (Exception exception) {
					AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
				}

				// Restored packages are repacked, so whatever sizes were persisted come back as
				// packages of at most ten within the 1000-event limit.
				return mergeQueues((Queue) packages);
			}
		}
	}

	public final void persistQueue() {
		JSONArray array = new JSONArray();

		// A package whose toJson throws is logged and left out of the saved array, so it is
		// missing at the next load.
		for (EventPackage eventPackage : (Queue<EventPackage>) this.queue) {
			try {
				array.put(eventPackage.toJson());
			} catch (JSONException exception) {
				AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
			}
		}

		this.registry.putUnit(
				new SettingValue(StorageKey.STRING_UNSENT_EVENTPACKAGES, array.toString(), 5,
						EventPackageQueue.class.getName(), true)
		);
	}

	public final void mergeEvent(EventPackage eventPackage) {
		if (eventPackage == null) { return; }

		try {
			ConcurrentLinkedQueue merged = new ConcurrentLinkedQueue();
			ConcurrentLinkedQueue existing = new ConcurrentLinkedQueue();
			existing.addAll(this.queue);

			// Orders the new package first, then the existing packages in queue order. Because
			// trimming drops from the head, the new package's events are the first lost when the
			// total passes 1000.
			while (true) {
				merged.offer(eventPackage);
				if (existing.isEmpty()) {
					break;
				}
				eventPackage = (EventPackage) existing.poll();
			}

			// The field is swapped only after merging succeeds; on an exception the old queue
			// stays in place.
			this.queue = mergeQueues(merged);
			AbxLog.d("Merging v1 events and v2 events is finished. EventQueue Size : " + this.queue.size(), true);
		} catch (Exception exception) {
			AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
		}

	}

	public final void uploadQueued() {
		// While the SDK state is RESTART_FAILED nothing is polled, so packages stay queued for a
		// later attempt.
		if (EnvironmentUtils.getSdkState(this.registry) == ResultCode.RESTART_FAILED) {
			AbxLog.d("Initializing restart not synced! Cannot send events.", true);
			return;
		}

		// The count is fixed at the start. EventQueueSendCallback re-offers a failed package to
		// the tail, and when EventSender reports failure synchronously, as it does with no network
		// or with forget-me set, the loop still ends after one pass instead of resending the same
		// package forever.
		for (int remaining = this.queue.size(); remaining > 0; --remaining) {
			EventPackage eventPackage = (EventPackage) this.queue.poll();
			this.sendEvent(eventPackage);
		}
	}

	public final void enqueue(EventPackage eventPackage) {
		// Packages whose uuid is in sentPackageIds are dropped. Any other package goes to the tail
		// with no size limit; trimming happens only on load or mergeEvent.
		if (!this.sentPackageIds.contains(eventPackage.uuid)) {
			this.queue.offer(eventPackage);
		}
	}
}
