/*
 * Subclasses supply onSwipe and onOutsideTouch and may override onTap. onTouch stores the raw Y at
 * touch-down and measures the distance at touch-up to choose between swipe and tap.
 */
package io.selvedex.sdk.inappmessage;

import android.view.MotionEvent;
import android.view.View;

/**
 * Sorts the touches on a sticky banner into a tap, a swipe (a vertical move of more than a third
 * of the view's height) and a touch outside its window.
 */
public abstract class TouchDismissListener implements View.OnTouchListener {
  private float downY;

  public void onTap() {}

  public abstract void onSwipe();

  public abstract void onOutsideTouch();

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getActionMasked()) {
      // Arrives only when the view's window watches outside touches, and fires onOutsideTouch
      // without any down/up pair.
      case MotionEvent.ACTION_OUTSIDE:
        onOutsideTouch();
        return true;
      case MotionEvent.ACTION_DOWN:
        // Raw screen Y is used, so a view that moves while dragged does not skew the distance.
        // Returning true here is what makes the later UP arrive.
        downY = event.getRawY();
        return true;
      case MotionEvent.ACTION_UP:
        // Either direction counts. With a height of 300 px the limit is 100, so a 120 px move is a
        // swipe and an 80 px move is a tap.
        if (Math.abs(event.getRawY() - downY) > v.getHeight() / 3f) {
          onSwipe();
        } else {
          onTap();
        }
        return true;
      // Moves and cancels are not consumed, and a cancel triggers neither callback.
      default:
        return false;
    }
  }
}
