/*
 * Drives a repeating UDP ping. The connector wraps a PingConnectCallback, and when that callback
 * succeeds it starts a Timer that runs PingTask every period. cancel stops and drops the timer.
 * The constructor registers the scheduler with the shared CancellableGroup, so cancelling that
 * group also stops this timer.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.network.ListenerHolder;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.utils.EncryptionUtils;

import java.util.Timer;

public final class PingScheduler implements Cancellable {
    public DataRegistry configStore;
    public ListenerHolder connector = new ListenerHolder(new PingConnectCallback(this));
    private Timer pingTimer;

    public PingScheduler(DataRegistry registry) {
        configStore = registry;
        CancellableGroupHolder.getInstance().register(this);
    }

    // Payload depends on the configured ping version; null when none can be built
    public final String buildPayload() {
        String id = configStore.getString(StorageKey.STRING_IGAW_ID, null);
        String gaid = configStore.getString(StorageKey.STRING_GAID, null);
        int pingMode = configStore.getInt(StorageKey.INT_S3_CONFIG_SK_PING_VERSION, -1);
        // Version 0 returns the stored id unchanged, which may be null. Version 1 needs a GAID and
        // joins it with fixed prefix strings and an encrypted fixed fragment. Any other version,
        // including -1 when none is stored, yields null.
        if (pingMode != 0) {
            if (pingMode != 1) {
                return null;
            }
            if (gaid != null) {
                return String.format("%s%s%s%s", new Object[]{"0001", gaid, "0036", EncryptionUtils.encrypt("\"os\":\"0\",\"ccode\":\"C03000\"")});
            }
            return null;
        }
        return id;
    }

    /**
     * Reuses an existing Timer, so each call adds one more PingTask to it. The first run and the
     * interval are both periodSec seconds; for example, 300 gives 300000 ms.
     */
    final synchronized void startRepeat(String ipPort, int periodSec) {
        if (pingTimer == null) {
            pingTimer = new Timer();
        }
        pingTimer.schedule(new PingTask(this, ipPort), (long) (periodSec * 1000), (long) (periodSec * 1000));
        AbxLog.d("SKB:: Connect success, ping period " + periodSec + "s, start repeat!", true);
    }

    @Override
    public final synchronized void cancel() {
        if (pingTimer != null) {
            pingTimer.cancel();
            // Cleared so the next startRepeat builds a new Timer, since a cancelled Timer rejects
            // new tasks.
            pingTimer = null;
        }
    }
}
