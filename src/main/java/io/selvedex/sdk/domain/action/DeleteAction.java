/*
 * Holds a tracker and result listener so that execute passes a user id and the stored listener to
 * the tracker's deleteSdkData, then returns null.
 */
package io.selvedex.sdk.domain.action;

import io.selvedex.sdk.component.ResultListener;
import io.selvedex.sdk.domain.ActivityTracker;

public final class DeleteAction {

    private final ActivityTracker domain;
    private final ResultListener callback;

    public DeleteAction(ActivityTracker domain, ResultListener callback) {
        this.domain = domain;
        this.callback = callback;
    }

    public Void execute(String userId) {
        domain.deleteSdkData(userId, callback);
        return null;
    }
}
