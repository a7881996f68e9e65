/*
 * Handles a click on an in-app message. The action type decides three things: whether a link
 * opens, whether a dismiss-for-today time is stored through the DAO, and whether the dialog
 * closes. The close decision is then posted with the action to the click bus, and the caller's
 * onClick runs only after that post.
 */
package io.selvedex.sdk.inappmessage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ActionEventBusHolder;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Runs the click action of an in-app message or button, posts it to the click bus, then runs
 * onClick (the caller's click event).
 */
public final class ActionClickListener implements View.OnClickListener {
  private final String campaignId;
  private final String actionId;
  private final String actionType;
  private final String actionArg;
  /**
   * May be null; then nothing is dismissed, though close is still reported to the bus as true.
   */
  private final ActivityDialog dialog;
  private final Runnable onClick;
  private final InAppMessageDao dao;

  public ActionClickListener(String campaignId, String actionId, String actionType, String actionArg,
                             ActivityDialog dialog, Runnable onClick, InAppMessageDao dao) {
    this.campaignId = campaignId;
    this.actionId = actionId;
    this.actionType = actionType;
    this.actionArg = actionArg;
    this.dialog = dialog;
    this.onClick = onClick;
    this.dao = dao;
  }

  @Override
  public void onClick(View v) {
    // Closing is the default, and only WEBLINK and unknown types clear it. A null actionType
    // matches no constant and lands in the unknown branch.
    boolean close = true;
    if (ActionType.WEBLINK.value.equals(actionType)) {
      close = false;
      openLink(v);
    } else if (ActionType.WEBLINK_AND_CLOSE.value.equals(actionType) || ActionType.DEEPLINK_AND_CLOSE.value.equals(actionType)) {
      openLink(v);
    } else if (ActionType.DONT_SHOW_ME_TODAY_AND_CLOSE.value.equals(actionType)) {
      // Day in the "EE" form getInAppMessage compares with.
      long now = System.currentTimeMillis();
      // format takes the Long as epoch milliseconds. Locale.ENGLISH keeps names such as "Mon"
      // whatever the device language, while the time zone is the device default.
      dao.updateUnavailableTime(campaignId, new SimpleDateFormat("EE", Locale.ENGLISH).format(now), now);
    } else if (!ActionType.CLOSE.value.equals(actionType)) {
      close = false;
      AbxLog.d("ActionClickListener: unknown action type " + actionType, true);
    }
    if (close && dialog != null) {
      dialog.dismiss();
    }
    // Listeners get the final close flag, so they can tell a kept-open WEBLINK or unknown click
    // from a closing one.
    ActionEventBusHolder.getInstance().postAction(actionId, actionType, actionArg, close);
    if (onClick != null) {
      onClick.run();
    }
  }

  private void openLink(View v) {
    try {
      // A failed open is only logged, so for the *_AND_CLOSE types the dialog still closes
      // afterwards.
      v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionArg)));
    } catch (ActivityNotFoundException e) {
      AbxLog.d("ActionClickListener: ActivityNotFoundException, action url was " + actionArg, true);
    }
  }
}
