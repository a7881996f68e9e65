package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.List;

public final class ObserverRegistry2 {
    /**
     * Raw public list with no locking around access.
     */
    public List items;

    ObserverRegistry2() {
        items = new ArrayList();
    }
}
