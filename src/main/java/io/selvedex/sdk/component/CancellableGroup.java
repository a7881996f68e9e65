/*
 * Groups Cancellable objects so that one cancel call reaches each registered child in registration
 * order. Null entries are stored but skipped, and children stay registered after a cancel.
 */
package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.List;

public final class CancellableGroup implements Cancellable {
    private List children;

    CancellableGroup() {
        children = new ArrayList();
    }

    public final void register(Cancellable cancellable) {
        children.add(cancellable);
    }

    @Override
    public final void cancel() {
        for (Cancellable cancellable : (List<Cancellable>) children) {
            if (cancellable != null) {
                cancellable.cancel();
            }
        }
    }
}
