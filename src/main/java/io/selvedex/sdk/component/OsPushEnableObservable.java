/*
 * Holds an untyped list that the package-private constructor creates empty.
 */
package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.List;

public final class OsPushEnableObservable {
    /**
     * Raw public list with no locking around access.
     */
    public List items;

    OsPushEnableObservable() {
        items = new ArrayList();
    }
}
