/*
 * execute returns the tracker's checkCondition result for the given updates unchanged, and the
 * boxed Boolean may be null.
 */
package io.selvedex.sdk.domain.action;

import io.selvedex.sdk.domain.ActivityTracker;
import io.selvedex.sdk.domain.payload.PropertyUpdates;

public final class QueryAction {

    private ActivityTracker domain;

    public QueryAction(ActivityTracker domain) {
        this.domain = domain;
    }

    public Boolean execute(PropertyUpdates updates) {
        return domain.checkCondition(updates);
    }
}
