/*
 * Gives process-wide access to the single UploadScheduler created at class initialization.
 */
package io.selvedex.sdk.component;

public final class UploadSchedulerHolder {
	private static final UploadScheduler INSTANCE = new UploadScheduler();

	public static UploadScheduler getInstance() {
		return INSTANCE;
	}
}
