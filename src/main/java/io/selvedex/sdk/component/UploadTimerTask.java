/*
 * Timer task that logs the interval in seconds and notifies the scheduler's observers, so
 * EventQueue.update runs on the Timer's thread.
 */
package io.selvedex.sdk.component;

import java.util.TimerTask;

final class UploadTimerTask extends TimerTask {
	final UploadScheduler scheduler;

	UploadTimerTask(UploadScheduler scheduler) {
		this.scheduler = scheduler;
	}

	public final void run() {
		AbxLog.d("Trying to upload events every " + (this.scheduler.intervalMillis / 1000) + " seconds.", true);
		this.scheduler.notifyObservers();
	}
}
