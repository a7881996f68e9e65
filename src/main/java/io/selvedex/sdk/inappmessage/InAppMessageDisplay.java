package io.selvedex.sdk.inappmessage;

import android.app.Activity;

import io.selvedex.sdk.component.IObserver;

/**
 * Handler for showing In-app messages on screen.
 */
public interface InAppMessageDisplay {

  /**
   * Implement this to show In-app message on screen with resources(i.e. layout, button) and InAppMessage data.
   * @param activity Activity for displaying
   * @param data Data for In-app message
   * @param callback Observer given the display once shown and null when it is dismissed.
   */
  void show(Activity activity, InAppMessage data, IObserver<ActivityDialog> callback);

}
