/*
 * Shows a full-screen in-app message as a dialog. show inflates the layout and posts
 * showInAppMessage to the UI thread, which fills in the image, buttons, text and close button,
 * shows the dialog, sends an impression Event to observers and hands the dialog to the callback.
 * When the bitmap for the current orientation is missing, loadImage runs a CountDownTimer that
 * fetches it through the DAO's executor and redraws on success, or falls back to a tappable
 * default image. The countDownTimer field is shared by that retry, the dismiss path and both click
 * trackers, and any of them may cancel and clear it.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class InAppMessagePresenter implements InAppMessageDisplay {

  /**
   * A raw list that holds only the SdkController singleton added in the constructor;
   * notifyObservers casts each entry to IObserver and passes it every impression and click Event.
   */
  private List observers = new ArrayList<>();
  InAppMessageDao loader;
  /**
   * Pending image retry, or null when none is running; fetchImage checks for null to stop work
   * after a cancel.
   */
  CountDownTimer countDownTimer;

  public InAppMessagePresenter(InAppMessageDao loader) {
    this.observers.add(SdkController.getInstance());
    this.loader = loader;
  }

  /**
   * Used both for zero buttons and for counts above two, so no button is wired in either case.
   */
  private static void hideButtonLayouts(View view) {
    LinearLayout singleButtonLayout;
    LinearLayout dualButtonLayout;

    singleButtonLayout = view
      .findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);

    dualButtonLayout = view
      .findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
    singleButtonLayout.setVisibility(View.GONE);
    dualButtonLayout.setVisibility(View.GONE);
  }

  /**
   * Show full image format in-app message with Dialog
   *
   * @param activity  Activity
   * @param message   InAppMessage data
   * @param dismissCallback Observer given the dialog once shown and null when it is dismissed
   */
  @Override
  public final void show(final Activity activity, final InAppMessage message,
                         final IObserver dismissCallback) {
    // Inflation runs on the caller's thread with no parent; the IMAGE layout value picks the
    // image-only layout, and any other value picks the image-with-text layout.
    View messageView = activity.getLayoutInflater().inflate(
      message.layout.equals(LayoutType.IMAGE.value) ? R.layout.layout_full_message_image
        : R.layout.layout_full_message_image_with_text, null);

    // Building and showing the dialog and changing its views are posted to the UI thread.
    activity.runOnUiThread(() -> this.showInAppMessage(activity, messageView, dismissCallback, message));
  }

  private void showInAppMessage(Activity activity, View view, IObserver dismissCallback, InAppMessage message) {
    // Only reads the shared flag; this class sets it to false in dismissMessage but never sets it
    // to true.
    if (AppState.getInstance().inAppMessageShowing.get()) {
      AbxLog.d("InAppMessage already shown", true);
      return;
    }

    // Any exception, such as IllegalArgumentException from Color.parseColor on a malformed color,
    // is logged, and if it is thrown before dialog.show() nothing appears.
    try {
      ActivityDialog dialog = new ActivityDialog(activity,
        android.R.style.Theme_Light);

      // Show the dialog without a title bar
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(view);
      // Dialog.cancel also dismisses the dialog, so one cancel can reach dismissMessage through
      // both listeners.
      dialog.setOnCancelListener(dialogInterface -> this.onCancel(dismissCallback, dialogInterface));
      dialog.setOnDismissListener(dialogInterface -> this.onDismiss(dismissCallback, dialogInterface));

      // Any orientation other than portrait, including undefined, selects the landscape image and
      // landscape impression fields.
      final boolean isPortrait = activity.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_PORTRAIT ? true : false;

      // Runs before dialog.show(), so a missing bitmap starts the retry timer here; ticks that
      // arrive while the dialog is not showing do nothing.
      loadImage(view, isPortrait, message, dialog, activity);

      // Update button configurations
      // Determine visibility of button layout and set button layouts
      switch (message.buttonCount) {
        case 0:
          hideButtonLayouts(view);
          break;
        case 1:
          LinearLayout singleButtonLayout = view
            .findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
          LinearLayout dualButtonLayout = view
            .findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
          dualButtonLayout.setVisibility(View.GONE);
          singleButtonLayout.setVisibility(View.VISIBLE);

          Button singleButton = view
            .findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_single);
          setupButton(dialog, singleButton, message, 0);
          break;
        case 2:
          LinearLayout singleButtonLayout2 = view
            .findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
          LinearLayout dualButtonLayout2 = view
            .findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
          dualButtonLayout2.setVisibility(View.VISIBLE);
          singleButtonLayout2.setVisibility(View.GONE);

          Button firstButton = view
            .findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_first);
          Button secondButton = view
            .findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_second);
          setupButton(dialog, firstButton, message, 0);
          setupButton(dialog, secondButton, message, 1);
          break;
        default:
          hideButtonLayouts(view);
          AbxLog.e("createInAppMessage: Invalid button number!", true);
          break;
      }

      // Update texts and colors if type is IMAGE AND TEXT
      if (message.layout.equals(LayoutType.IMAGE_AND_TEXT.value)) {
        RelativeLayout textLayout = view
          .findViewById(R.id.com_selvedex_inappmessage_text_layout);
        TextView title = view.findViewById(R.id.com_selvedex_inappmessage_title);
        title.setText(message.title);
        title.setTextColor(Color.parseColor(message.titleColor));
        TextView body = view.findViewById(R.id.com_selvedex_inappmessage_body);
        body.setText(message.body);
        body.setTextColor(Color.parseColor(message.bodyColor));

        // An alignment that matches none of the three values leaves the gravity from the layout
        // XML.
        if (Alignment.CENTER.value.equals(message.alignment)) {
          title.setGravity(Gravity.CENTER);
          body.setGravity(Gravity.CENTER);
        } else if (Alignment.RIGHT.value.equals(message.alignment)) {
          title.setGravity(Gravity.RIGHT);
          body.setGravity(Gravity.RIGHT);
        } else if (Alignment.LEFT.value.equals(message.alignment)) {
          title.setGravity(Gravity.LEFT);
          body.setGravity(Gravity.LEFT);
        }

        textLayout.setBackgroundColor(Color.parseColor(message.backgroundColor));
      }

      // Cancel In-app message when the close button is clicked
      ImageButton closeButton = view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_close_button);
      // The close button cancels the dialog and then calls dismissMessage directly.
      closeButton.setOnClickListener(v -> this.onCloseButtonClick(dialog, dismissCallback, v));

      // Change close button colors
      int closeButtonColor = Color.parseColor(message.closeButtonColor);
      // BlendMode and BlendModeColorFilter exist only from API 29, so older devices use the
      // PorterDuff overload; SRC_IN paints the color over the icon's opaque pixels.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        closeButton.setColorFilter(closeButtonColor, PorterDuff.Mode.SRC_IN);
      } else {
        closeButton.setColorFilter(new BlendModeColorFilter(closeButtonColor, BlendMode.SRC_IN));
      }

      int closeButtonBorderColor = Color.parseColor(message.closeButtonBorderColor);
      Drawable background = view.getResources()
        .getDrawable(
          (R.drawable.ic_com_selvedex_inappmessage_cancel_button_border));
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        background.setColorFilter(closeButtonBorderColor, PorterDuff.Mode.SRC_IN);
      } else {
        background.setColorFilter(new BlendModeColorFilter(closeButtonBorderColor, BlendMode.SRC_IN));
      }
      closeButton.setBackgroundDrawable(background);
      dialog.show();

      // The impression is tracked only if show() left the dialog showing.
      if (dialog.isShowing()) {
        // track impression event
        HashMap<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("abx:gf:event_type",
          EventType.IMPRESSION.value);
        payloadMap.put("abx:gf:campaign_id",
          message.campaignId);
        // Image fields are added only when the current orientation's bitmap is present, so with no
        // bitmap the impression carries just the event type and campaign id;
        // getAllocationByteCount gives the bytes allocated for the bitmap.
        if (isPortrait) {
          if (message.portraitImage != null) {
            payloadMap.put("abx:gf:image_url",
              message.portraitImageUrl);
            payloadMap.put("abx:gf:is_image_downloaded",
              message.isPortraitImageDownloaded());
            payloadMap.put("abx:gf:image_size",
              message.portraitImage.getAllocationByteCount());
          }
        } else {
          if (message.landscapeImage != null) {
            payloadMap.put("abx:gf:image_url",
              message.landscapeImageUrl);
            payloadMap.put("abx:gf:is_image_downloaded",
              message.isLandscapeImageDownloaded());
            payloadMap.put("abx:gf:image_size",
              message.landscapeImage.getAllocationByteCount());
          }
        }

        Event impressionEvent = new Event(
          "abx",
          "in_app_message_action",
          CommonUtils.parseValueWithDataType(
            payloadMap,
            CommonUtils.FixType.PREFIX),
          0L,
          0L);
        notifyObservers(impressionEvent);
      }

      dismissCallback.update(dialog);
    } catch (Exception e) {
      AbxLog.e("createInAppMessage: "
        + Arrays.toString(e.getStackTrace()) + "\n" + e, true);
    }
  }

  /**
   * Runs on the caller's thread: the UI thread for impressions, and whatever thread the click
   * listener calls back on for clicks.
   */
  private void notifyObservers(Event event) {
    for (IObserver observer : (List<IObserver>) this.observers) {
      observer.update(event);
    }
  }

  private void onCancel(IObserver dismissCallback, DialogInterface dialogInterface) {
    dismissMessage(dismissCallback);
  }

  private void onDismiss(IObserver dismissCallback, DialogInterface dialogInterface) {
    dismissMessage(dismissCallback);
  }

  /**
   * Can run several times for one close: the flag stays false, the null check prevents a second
   * cancel, and the callback receives null on each call.
   */
  private void dismissMessage(IObserver dismissCallback) {
    AppState.getInstance().inAppMessageShowing.getAndSet(false);
    if (this.countDownTimer != null) {
      countDownTimer.cancel();
      countDownTimer = null;
    }

    if (dismissCallback != null) {
      dismissCallback.update(null);
    }
  }

  /**
   * dismissMessage runs here and again from the cancel and dismiss listeners that dialog.cancel()
   * triggers.
   */
  private void onCloseButtonClick(ActivityDialog dialog, IObserver dismissCallback, View view) {
    if (dialog != null) {
      dialog.cancel();
    }

    dismissMessage(dismissCallback);
  }

  /**
   * Colors come from the InAppMessage getters with their fallbacks, so a button with no color keys
   * gets a white fill, black text and a 5-pixel black border; the click listener receives this
   * button's action id, type and arg plus a callback that tracks the click.
   */
  private void setupButton(ActivityDialog dialog, Button button, InAppMessage message, int index) {
    button.setText(message.getButtonText(index));
    button.setTextColor(Color.parseColor(message.getButtonTextColor(index)));
    GradientDrawable shape = new GradientDrawable();
    shape.setShape(GradientDrawable.RECTANGLE);
    shape.setStroke(5, Color.parseColor(message.getButtonBorderColor(index)));
    shape.setColor(Color.parseColor(message.getButtonBgColor(index)));
    button.setBackground(shape);

    button.setOnClickListener(new ActionClickListener(message.campaignId, message.getButtonActionId(index),
      message.getButtonActionType(index), message.getButtonActionArg(index), dialog, () -> this.trackButtonClick(message, index), this.loader));
  }

  /**
   * Sends the click event first, then cancels the image retry only for the four close-type
   * actions; any other action type leaves the timer running.
   */
  private void trackButtonClick(InAppMessage message, int index) {
    HashMap<String, Object> payloadMap = new HashMap<>();
    payloadMap.put("abx:gf:event_type",
      EventType.CLICK.value);
    payloadMap.put("abx:gf:action_id",
      message.getButtonActionId(index));
    payloadMap.put("abx:gf:campaign_id",
      message.campaignId);
    Event clickEvent = new Event(
      "abx",
      "in_app_message_action",
      CommonUtils.parseValueWithDataType(
        payloadMap,
        CommonUtils.FixType.PREFIX),
      0L,
      0L);
    notifyObservers(clickEvent);

    if ((ActionType.CLOSE.value).equals(message.getButtonActionType(index))
      || (ActionType.WEBLINK_AND_CLOSE.value).equals(message.getButtonActionType(index))
      || (ActionType.DEEPLINK_AND_CLOSE.value).equals(message.getButtonActionType(index))
      || (ActionType.DONT_SHOW_ME_TODAY_AND_CLOSE.value).equals(message.getButtonActionType(index))) {
      if (this.countDownTimer != null) {
        countDownTimer.cancel();
        countDownTimer = null;
      }
    }
  }

  /**
   * Same as trackButtonClick but for the image tap action; action_id may be "" when the stored
   * action has no such key, because getActionId uses optString.
   */
  private void trackActionClick(InAppMessage message) {
    HashMap<String, Object> payloadMap = new HashMap<>();
    payloadMap.put("abx:gf:action_id",
      message.getActionId());
    payloadMap.put("abx:gf:event_type",
      EventType.CLICK.value);
    payloadMap.put("abx:gf:campaign_id",
      message.campaignId);

    Event clickEvent = new Event(
      "abx",
      "in_app_message_action",
      CommonUtils.parseValueWithDataType(
        payloadMap, CommonUtils.FixType.PREFIX), 0L, 0L);
    notifyObservers(clickEvent);

    if ((ActionType.CLOSE.value).equals(message.getActionType())
      || (ActionType.WEBLINK_AND_CLOSE.value).equals(message.getActionType())
      || (ActionType.DEEPLINK_AND_CLOSE.value).equals(message.getActionType())
      || (ActionType.DONT_SHOW_ME_TODAY_AND_CLOSE.value).equals(message.getActionType())) {

      if (this.countDownTimer != null) {
        countDownTimer.cancel();
        countDownTimer = null;
      }
    }
  }

  /**
   * Has two states: with no bitmap for the orientation it shows a progress bar and starts a retry
   * timer, and with a bitmap it shows the image, stops any retry and wires the tap action.
   */
  final void loadImage(View messageView, boolean isPortrait, InAppMessage message, ActivityDialog dialog, Activity activity) {
    ImageView imageView = messageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview);
    ProgressBar progressBar = messageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar);
    FrameLayout progressBarLayout = messageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar_layout);
    ImageView imageViewDefault = messageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview);
    LinearLayout imageViewDefaultLayout = messageView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview_layout);

    Bitmap bitmap;
    if (isPortrait) {
      bitmap = message.portraitImage;
    } else {
      bitmap = message.landscapeImage;
    }

    if (bitmap == null) {

      progressBar.setVisibility(View.VISIBLE);
      progressBarLayout.setVisibility(View.VISIBLE);
      imageView.setVisibility(View.GONE);
      imageViewDefaultLayout.setVisibility(View.GONE);

      // Retry fetching the image every 3 seconds for up to 9 seconds
      countDownTimer = new CountDownTimer(9000, 3000) {
        @Override
        public void onTick(long millisUntilFinished) {
          if (dialog == null || !dialog.isShowing()) {
            return;
          }
          loader.executor.submit(() -> fetchImage(message, isPortrait, activity, messageView, dialog));
        }

        @Override
        public void onFinish() {
          // Once the retries run out with the dialog still open, the default image is shown;
          // tapping it calls loadImage again, which starts a fresh 9-second cycle while the bitmap
          // is still null.
          if (dialog == null || !dialog.isShowing()) {
            cancel();
            return;
          }
          activity.runOnUiThread(() -> showLoadedState(imageViewDefaultLayout, progressBarLayout, progressBar, imageView));

          imageViewDefault.setOnClickListener(view -> {
            loadImageOnUiThread(activity, messageView, isPortrait, message, dialog, view);
          });
          cancel();
        }

        private void loadImageOnUiThread(Activity activity, View messageView, boolean isPortrait, InAppMessage message, ActivityDialog dialog, View view) {
          activity.runOnUiThread(() -> {
            loadImage(messageView, isPortrait, message, dialog, activity);
          });
        }

        private void loadImage(View messageView, boolean isPortrait, InAppMessage message, ActivityDialog dialog, Activity activity) {
          // Qualified with InAppMessagePresenter.this because this anonymous class declares a
          // loadImage with the same signature, and an unqualified call would call itself forever.
          InAppMessagePresenter.this.loadImage(messageView, isPortrait, message, dialog, activity);
        }

        private void showLoadedState(LinearLayout imageViewDefaultLayout, FrameLayout progressBarLayout, ProgressBar progressBar, ImageView imageView) {
          imageViewDefaultLayout.setVisibility(View.VISIBLE);
          progressBarLayout.setVisibility(View.GONE);
          progressBar.setVisibility(View.GONE);
          imageView.setVisibility(View.GONE);
        }

        private void fetchImage(InAppMessage message, boolean isPortrait, Activity activity, View messageView, ActivityDialog dialog) {
          // A null timer means the retry was cancelled by a dismiss, a close action or an earlier
          // success, so nothing is fetched.
          if (countDownTimer == null) {
            return;
          }

          String imageLocation = isPortrait ? "portrait" : "landscape";
          // "portrait" or "landscape" picks which stored image to look up; a null map changes
          // nothing and leaves the next tick to try again.
          HashMap<String, Object> map = loader.getAndSaveImageInfo(message.campaignId, imageLocation, true);

          if (map != null) {
            // Message fields are written from the executor thread; setActionJson then replaces the
            // image tap action with the click action stored alongside the image.
            Bitmap loadedBitmap = (Bitmap) map.get(DataKey.IMAGE_BITMAP.key);
            if (isPortrait) {
              message.portraitImage = loadedBitmap;
              message.portraitImageUrl = (String) map.get(DataKey.IMAGE_URL.key);
              message.portraitImageDownloaded = (Boolean) map.get(DataKey.IS_DOWNLOADED.key);
            } else {
              message.landscapeImage = loadedBitmap;
              message.landscapeImageUrl = (String) map.get(DataKey.IMAGE_URL.key);
              message.landscapeImageDownloaded = (Boolean) map.get(DataKey.IS_DOWNLOADED.key);
            }

            message.setActionJson((String) map.get(DataKey.CLICK_ACTION.key));
            // Redrawing is posted to the UI thread and re-enters loadImage, which now finds the
            // bitmap and takes the image branch.
            activity.runOnUiThread(() -> applyImage(messageView, isPortrait, message, dialog, activity));
            // Cancelled after posting the redraw, so the remaining ticks do not fetch again.
            if (countDownTimer != null) {
              countDownTimer.cancel();
              countDownTimer = null;
            }
          }
        }

        private void applyImage(View messageView, boolean isPortrait, InAppMessage message, ActivityDialog dialog, Activity activity) {
          loadImage(messageView, isPortrait, message, dialog, activity);
        }
      };

      countDownTimer.start();

    } else {
      // make success state
      if (countDownTimer != null) {
        countDownTimer.cancel();
        countDownTimer = null;
      }

      progressBar.setVisibility(View.GONE);
      progressBarLayout.setVisibility(View.GONE);
      imageView.setVisibility(View.VISIBLE);
      imageViewDefaultLayout.setVisibility(View.GONE);

      imageView.setImageBitmap(bitmap);
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

      // getActionId is null only when actionJson is null, so the tap listener is attached whenever
      // an action object exists, even one without "action_id".
      if (message.getActionId() != null) {
        imageView.setOnClickListener(new ActionClickListener(message.campaignId, message.getActionId(), message.getActionType(),
          message.getActionArg(), dialog, () -> this.trackActionClick(message), this.loader));
      }
    }
  }
}
