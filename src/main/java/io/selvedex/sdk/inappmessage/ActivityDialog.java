package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;

import io.selvedex.sdk.core.AppState;

/**
 * Dialog show method override for in-app message
 * - override show method and check if contained activity is finishing or not
 * - if finishing -> not show
 */
public final class ActivityDialog extends Dialog {
    public ActivityDialog(Activity activity) {
        super(activity);
        // Recorded so show() can check whether this activity is finishing.
        setOwnerActivity(activity);
    }

    public ActivityDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        setOwnerActivity(activity);
    }

    @Override
    public final void show() {
        // Showing a dialog on a finishing activity can fail with a bad window token, so the dialog
        // is cancelled instead.
        if (getOwnerActivity() == null || getOwnerActivity().isFinishing()) {
            cancel();
            return;
        }

        super.show();
        // The flag is set only after a real show. A skipped show leaves it unchanged.
        AppState.getInstance().inAppMessageShowing.getAndSet(true);
    }
}
