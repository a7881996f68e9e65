/*
 * Reacts to the outcome of a connect attempt. On success it reads the ping address and the period
 * in seconds from the scheduler's config store and starts repeating pings; on failure it logs and
 * cancels the scheduler's timer.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.network.SendListener;
import io.selvedex.sdk.storage.StorageKey;

final class PingConnectCallback implements SendListener {
    private final PingScheduler scheduler;

    PingConnectCallback(PingScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void onSuccess() {
        // Falls back to fixed defaults when a key is unset; the period defaults to 300 seconds.
        String ipPort = this.scheduler.configStore.getString(StorageKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
        int period = this.scheduler.configStore.getInt(StorageKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, 300);
        this.scheduler.startRepeat(ipPort, period);
    }

    @Override
    public final void onFailure() {
        AbxLog.d("SKB:: Connect fail! Cancel repeat!", true);
        this.scheduler.cancel();
    }
}
