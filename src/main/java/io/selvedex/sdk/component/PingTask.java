/*
 * Runs one ping on each timer tick: it builds a payload, sends it over UdpSender to the stored
 * address, and logs according to the result code. Any code other than 200 or 201 cancels the
 * scheduler, which stops all further ticks.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.network.UdpSender;

import java.util.TimerTask;

final class PingTask extends TimerTask {
    private final PingScheduler scheduler;
    private final String ipPort;

    PingTask(PingScheduler scheduler, String ipPort) {
        this.scheduler = scheduler;
        this.ipPort = ipPort;
    }

    @Override
    public final void run() {
        // The payload is rebuilt on every tick, so config changes apply to the next ping.
        UdpSender sender = new UdpSender(this.ipPort, this.scheduler.buildPayload());
        sender.send();
        if (sender.resultCode == 200) {
            AbxLog.d("SKB:: Sending igaw_id is complete.", true);
        } else if (sender.resultCode == 201) {
            AbxLog.d("SKB:: Sending igaw_id is skipped.", true);
        } else {
            AbxLog.d("SKB:: Sending igaw_id is failed.", true);
            this.scheduler.cancel();
        }
    }
}
