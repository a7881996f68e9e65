/*
 * Periodic upload trigger: a java.util.Timer fires UploadTimerTask every intervalMillis, and that
 * task notifies each registered IObserver. The scheduler registers with the cancellable group, so
 * releaseComponents stops the timer.
 */
package io.selvedex.sdk.component;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UploadScheduler implements Cancellable {
	private Timer timer;
	/**
	 * Read only when the timer is created, so changing it later does not reschedule a running
	 * timer.
	 */
	public int intervalMillis = 60000;
	/**
	 * EventQueue.checkAndUpload divides this by ten to get its package threshold.
	 */
	public int uploadCount = 30;
	List observers;

	UploadScheduler() {
		this.observers = new CopyOnWriteArrayList();
		CancellableGroupHolder.getInstance().register(this);
	}

	public final synchronized void startTimer() {
		// Only one timer exists at a time. Repeated calls do nothing until cancel clears it.
		if (this.timer == null) {
			this.timer = new Timer();
			UploadTimerTask task = new UploadTimerTask(this);
			int interval = intervalMillis;
			// The first tick comes one full interval after scheduling, which is 60 seconds with
			// the default.
			this.timer.schedule(task, interval, interval);
		}

	}

	public final void notifyObservers() {
		for (Object o : this.observers) {
			((IObserver) o).update(null);
		}

	}

	@Override
	public synchronized void cancel() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

	}
}
