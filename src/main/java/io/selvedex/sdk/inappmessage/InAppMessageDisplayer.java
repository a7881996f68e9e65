/*
 * Builds a modal in-app message dialog on the UI thread, shows it, then reports an impression
 * event to the observers and hands the dialog to a callback. The layout string decides whether
 * image, text or both are bound; buttonCount decides the button rows, and adjustModalSize sizes
 * the modal from the screen and content. When the bitmap for the current orientation is missing, a
 * CountDownTimer submits image lookups to the repository's executor and, on success, re-runs
 * updateImage on the UI thread. After 9 seconds without success it shows a default image that
 * retries when tapped. The countDownTimer field is shared by the UI thread and executor tasks, and
 * the close button, cancel and dismiss paths all end in resetState.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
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
import java.util.HashMap;
import java.util.List;

/**
 * Shows a modal in-app message in a full-screen translucent dialog and reports impression and
 * click events to the observers. Only one message is shown while AppState.inAppMessageShowing is set, and
 * resetState clears that flag.
 */
public final class InAppMessageDisplayer implements InAppMessageDisplay {

    /**
     * Filled in the constructor with the SdkController singleton; notifyObservers delivers each
     * impression and click Event to every entry in list order.
     */
    private List<IObserver> observers;

    /**
     * Supplies the executor that image lookups run on and the getAndSaveImageInfo lookup itself,
     * and is passed to each ActionClickListener.
     */
    InAppMessageDao repository;

    /**
     * Image-poll timer for the message on screen. It is written on the UI thread and read and
     * nulled by executor tasks, and null means no poll is running.
     */
    CountDownTimer countDownTimer;

    /**
     * Gets the height the text view needs when its width is capped at 85% of the display width and
     * its height is unbounded; for example, a 1080 px wide display caps the width at 918 px.
     */
    private static int measureTextHeight(TextView tv) {
        WindowManager wm = (WindowManager) tv.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int measureWidth = View.MeasureSpec.makeMeasureSpec((int) (size.x * 0.85), View.MeasureSpec.AT_MOST);
        int measureHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(measureWidth, measureHeight);
        return tv.getMeasuredHeight();
    }

    @Override
    public final void show(final Activity activity, final InAppMessage inAppMessage, final IObserver callback) {
        // The dialog and its views are built on the UI thread, so the work is posted there even
        // when show is called from another thread.
        activity.runOnUiThread( () -> showMessage(activity, callback, inAppMessage));
    }

    private void showMessage(Activity currentActivity, IObserver callback, InAppMessage inAppMessage) {
        // This method only reads the shared flag: while it is true, a new message is dropped with
        // a debug log, and resetState is where it is cleared.
        if (AppState.getInstance().inAppMessageShowing.get()){
            AbxLog.d("InAppMessage already shown", true);
            return;
        }
        try {
            ActivityDialog dialog = new ActivityDialog(currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            // Outside taps don't close the modal; cancel and dismiss both lead to resetState
            // through these listeners.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(dialogInterface -> onCancelled(callback, dialogInterface));
            dialog.setOnDismissListener(dialogInterface -> onDismissed(callback, dialogInterface));

            Configuration currentDisplayConfig = currentActivity.getResources().getConfiguration();
            // Orientation at build time selects the portrait or landscape bitmap, the sizing
            // branch and the image keys sent with the impression.
            boolean isPortrait = (currentDisplayConfig.orientation == Configuration.ORIENTATION_PORTRAIT);

            // create layout
            View view = null;
            // Any layout string other than these three logs and returns before anything is shown
            // or reported, and the callback is not called.
            if (LayoutType.IMAGE_AND_TEXT.value.equals(inAppMessage.layout)){
                view = currentActivity.getLayoutInflater().inflate(R.layout.layout_modal_message_image_and_text, null);
                updateImage(view, isPortrait, inAppMessage, dialog, currentActivity);
                bindTextContent(view, inAppMessage);
            } else if (LayoutType.IMAGE.value.equals(inAppMessage.layout)){
                view = currentActivity.getLayoutInflater().inflate(R.layout.layout_modal_message_image, null);
                updateImage(view, isPortrait, inAppMessage, dialog, currentActivity);
            } else if (LayoutType.TEXT.value.equals(inAppMessage.layout)) {
                view = currentActivity.getLayoutInflater().inflate(R.layout.layout_modal_message_text, null);
                bindTextContent(view, inAppMessage);
            } else {
                AbxLog.d("createInAppMessage: unknown modal layout type", true);
                return;
            }
            dialog.setContentView(view);

            // bg style
            RelativeLayout modalContainer = view.findViewById(R.id.com_selvedex_inappmessage_modal_container);
            // A malformed colour string makes Color.parseColor throw, which the catch below turns
            // into a log with no dialog shown.
            modalContainer.setBackgroundColor(Color.parseColor(inAppMessage.overlayColor));

            // button
            switch (inAppMessage.buttonCount) {
                case 1: {
                    LinearLayout singleButtonLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
                    LinearLayout doubleButtonLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
                    singleButtonLayout.setVisibility(View.VISIBLE);
                    doubleButtonLayout.setVisibility(View.GONE);
                    // button single

                    Button singleButton = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_single);
                    bindButton(dialog, singleButton, inAppMessage, 0);
                    break;
                }
                case 2: {
                    LinearLayout singleButtonLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
                    LinearLayout doubleButtonLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
                    singleButtonLayout.setVisibility(View.GONE);
                    doubleButtonLayout.setVisibility(View.VISIBLE);
                    // button double
                    Button firstButton = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_first);
                    Button secondButton = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_second);
                    bindButton(dialog, firstButton, inAppMessage, 0);
                    bindButton(dialog, secondButton, inAppMessage, 1);
                    break;
                }
                case 0: {
                    hideButtonLayouts(view);
                    break;
                }
                default: {
                    hideButtonLayouts(view);
                    AbxLog.e("CreateInAppMessage : Invalid button number!", true);
                    break;
                }

            }

            ImageButton button = view.findViewById(R.id.com_selvedex_inappmessage_modal_close_button);
            // The dismiss in closeAndNotify also fires the dismiss listener, so resetState runs
            // twice and the callback receives null on each run.
            button.setOnClickListener(view1 -> this.closeAndNotify(dialog, callback, view1));

            int closeButtonColorInt = Color.parseColor(inAppMessage.closeButtonColor);
            // BlendModeColorFilter and BlendMode exist only from API 29 (Q), so older devices use
            // the PorterDuff overload; both tint with SRC_IN, which keeps the icon's shape and
            // replaces its colour.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                button.setColorFilter(closeButtonColorInt, PorterDuff.Mode.SRC_IN);
            } else {
                button.setColorFilter(new BlendModeColorFilter(closeButtonColorInt, BlendMode.SRC_IN));
            }

            int closeButtonBorderColorInt = Color.parseColor(inAppMessage.closeButtonBorderColor);
            Drawable drawable = view.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                drawable.setColorFilter(closeButtonBorderColorInt, PorterDuff.Mode.SRC_IN);
            } else {
                drawable.setColorFilter(new BlendModeColorFilter(closeButtonBorderColorInt, BlendMode.SRC_IN));
            }
            button.setBackgroundDrawable(drawable);

            // Sizing comes after content binding because the text heights measured there depend on
            // the title and body already being set.
            adjustModalSize(view, isPortrait, currentActivity, inAppMessage);

            dialog.show();

            // The impression is reported only if the dialog actually came up.
            if (dialog.isShowing()) {
                HashMap<String, Object> value = new HashMap<>();
                value.put("abx:gf:event_type", EventType.IMPRESSION.value);
                value.put("abx:gf:campaign_id", inAppMessage.campaignId);
                // Image details are sent only for layouts with an image whose bitmap for the
                // current orientation is already loaded; a message still polling for its image
                // reports the impression without them.
                if (!inAppMessage.layout.equals(LayoutType.TEXT.value)) {
                    if (isPortrait && inAppMessage.portraitImage != null) {
                        value.put("abx:gf:image_url", inAppMessage.portraitImageUrl);
                        value.put("abx:gf:is_image_downloaded", inAppMessage.isPortraitImageDownloaded());
                        value.put("abx:gf:image_size", inAppMessage.portraitImage.getAllocationByteCount());
                    } else if (!isPortrait && inAppMessage.landscapeImage != null) {
                        value.put("abx:gf:image_url", inAppMessage.landscapeImageUrl);
                        value.put("abx:gf:is_image_downloaded", inAppMessage.isLandscapeImageDownloaded());
                        value.put("abx:gf:image_size", inAppMessage.landscapeImage.getAllocationByteCount());
                    }
                }
                notifyObservers(new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(value, CommonUtils.FixType.PREFIX), 0L, 0L));
            }

            // The callback gets the dialog here, even if isShowing was false, and gets null later
            // from resetState.
            callback.update(dialog);
        } catch (Exception e) {
            // Any failure while building ends here with only a log, and the showing flag and the
            // callback are left untouched.
            AbxLog.e("CreateInAppMessage : exception\n " + e, true);
            return;
        }
    }

    private static void hideButtonLayouts(View view) {
        // button single & double
        LinearLayout singleButtonLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout doubleButtonLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
        singleButtonLayout.setVisibility(View.GONE);
        doubleButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the title and body text, their colours and the text area's background. An alignment
     * value other than the three known ones leaves the layout's own gravity.
     */
    private static void bindTextContent(View view, InAppMessage inAppMessage) {
        // contents
        RelativeLayout textAndButtonLayout = view.findViewById(R.id.com_adbirx_inappmessage_modal_text_and_button_layout);
        TextView headerTextView = view.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
        TextView messageTextView = view.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);
        int headerColorInt = Color.parseColor(inAppMessage.titleColor);
        headerTextView.setText(inAppMessage.title);
        headerTextView.setVisibility(View.VISIBLE);
        headerTextView.setTextColor(headerColorInt);

        int messageColorInt = Color.parseColor(inAppMessage.bodyColor);
        messageTextView.setText(inAppMessage.body);
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setTextColor(messageColorInt);
        if (Alignment.CENTER.value.equals(inAppMessage.alignment)) {
            headerTextView.setGravity(Gravity.CENTER);
            messageTextView.setGravity(Gravity.CENTER);
        } else if (Alignment.RIGHT.value.equals(inAppMessage.alignment)) {
            headerTextView.setGravity(Gravity.RIGHT);
            messageTextView.setGravity(Gravity.RIGHT);
        } else if (Alignment.LEFT.value.equals(inAppMessage.alignment)) {
            headerTextView.setGravity(Gravity.LEFT);
            messageTextView.setGravity(Gravity.LEFT);
        }
        textAndButtonLayout.setBackgroundColor(Color.parseColor(inAppMessage.backgroundColor));
    }

    /**
     * In portrait, the width is fixed at 85% of screen width; in landscape, the height is fixed at
     * 85% of screen height. The other side then depends on layout and content, and the image poll
     * calls this again once a bitmap arrives.
     */
    public static void adjustModalSize(View view, boolean isPortrait, Activity currentActivity, InAppMessage inAppMessage) {
        final RelativeLayout modalContainer = view.findViewById(R.id.com_selvedex_inappmessage_modal);

        double modalWidthRatio = 0.85;
        double modalHeightRatio = 0.85;
        if (isPortrait) {
            int width = (int) (currentActivity.getResources().getDisplayMetrics().widthPixels * modalWidthRatio);
            modalContainer.getLayoutParams().width = width;
            if (LayoutType.IMAGE_AND_TEXT.value.equals(inAppMessage.layout)
                    || LayoutType.TEXT.value.equals(inAppMessage.layout)) {
                // Text layouts start square; for example, widthPixels 1080 gives a width and
                // height of 918.
                modalContainer.getLayoutParams().height = width;
                TextView headerTextView = view.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
                TextView messageTextView = view.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);
                int headerHeight = 0;
                int messageHeight = 0;
                try {
                    headerHeight = measureTextHeight(headerTextView);
                    messageHeight = measureTextHeight(messageTextView);
                } catch (NullPointerException e) {
                    AbxLog.d("InAppMessage setText : " + e, true);
                }
                // Long text stretches the height to 1.5 × width. With a width of 918, a TEXT
                // layout grows once header plus message exceed 642.6 px and an IMAGE_AND_TEXT
                // layout once they exceed 550.8 px, both becoming 1377 px tall.
                if ((headerHeight + messageHeight) > width * 0.7 && LayoutType.TEXT.value.equals(inAppMessage.layout)) {
                    modalContainer.getLayoutParams().height = (int) (width * 1.5);
                } else if ((headerHeight + messageHeight) > width * 0.6 && LayoutType.IMAGE_AND_TEXT.value.equals(inAppMessage.layout)) {
                    modalContainer.getLayoutParams().height = (int) (width * 1.5);
                }
            }
        } else {
            int height = (int) (currentActivity.getResources().getDisplayMetrics().heightPixels * modalHeightRatio);
            modalContainer.getLayoutParams().height = height;
            if (LayoutType.IMAGE_AND_TEXT.value.equals(inAppMessage.layout)
                    || LayoutType.TEXT.value.equals(inAppMessage.layout)) {
                // Landscape text layouts are square on the computed height.
                modalContainer.getLayoutParams().width = height;
            } else {
                if (inAppMessage.landscapeImage != null) {
                    // An image-only landscape modal keeps the bitmap's aspect ratio; for example,
                    // a height of 918 and a 1200×600 bitmap give ratio 2.0 and a width of 1836.
                    // With no bitmap yet, the modal stays square.
                    float imageWH = (float) inAppMessage.landscapeImage.getWidth() / (float) inAppMessage.landscapeImage.getHeight();
                    modalContainer.getLayoutParams().width = (int) (imageWH * height);
                } else {
                    modalContainer.getLayoutParams().width = height;
                }
            }
        }
    }

    /**
     * Styles the button at index 0 or 1 from the message's button data, with a 5 px border stroke.
     * The listener receives the action details, the dialog, the repository and a lambda that
     * reports the click through onButtonClick.
     */
    private void bindButton(final ActivityDialog dialog, Button button, InAppMessage inAppMessage, int index) {
        button.setText(inAppMessage.getButtonText(index));
        button.setTextColor(Color.parseColor(inAppMessage.getButtonTextColor(index)));
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setStroke(5, Color.parseColor(inAppMessage.getButtonBorderColor(index)));
        shape.setColor(Color.parseColor(inAppMessage.getButtonBgColor(index)));
        button.setBackground(shape);
        button.setOnClickListener(new ActionClickListener(inAppMessage.campaignId, inAppMessage.getButtonActionId(index), inAppMessage.getButtonActionType(index), inAppMessage.getButtonActionArg(index), dialog, () -> this.onButtonClick(inAppMessage, index), repository));
    }

    /**
     * The dialog may be null; the state is reset either way.
     */
    private void closeAndNotify(final ActivityDialog dialog, IObserver callback, View v) {
        if (dialog != null) {
            dialog.dismiss();
        }
        resetState(callback);
    }

    /**
     * Reports an image click with the message's own action id. For the four closing action types
     * it also stops any image poll, so no lookup or fallback runs after the close.
     */
    private void onMessageClick(InAppMessage inAppMessage) {
        HashMap<String, Object> value = new HashMap<>();
        value.put("abx:gf:action_id", inAppMessage.getActionId());
        value.put("abx:gf:event_type",EventType.CLICK.value);
        value.put("abx:gf:campaign_id", inAppMessage.campaignId);
        notifyObservers(new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(value, CommonUtils.FixType.PREFIX), 0L, 0L));
        if (ActionType.CLOSE.value.equals(inAppMessage.getActionType())
                || ActionType.WEBLINK_AND_CLOSE.value.equals(inAppMessage.getActionType())
                || ActionType.DEEPLINK_AND_CLOSE.value.equals(inAppMessage.getActionType())
                || ActionType.DONT_SHOW_ME_TODAY_AND_CLOSE.value.equals(inAppMessage.getActionType())){
            if (countDownTimer != null){
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * Same as onMessageClick, but uses the clicked button's action id and action type.
     */
    private void onButtonClick(InAppMessage inAppMessage, int index) {
        HashMap<String, Object> value = new HashMap<>();
        value.put("abx:gf:event_type", EventType.CLICK.value);
        value.put("abx:gf:action_id", inAppMessage.getButtonActionId(index));
        value.put("abx:gf:campaign_id", inAppMessage.campaignId);
        notifyObservers(new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(value, CommonUtils.FixType.PREFIX), 0L, 0L));
        if (ActionType.CLOSE.value.equals(inAppMessage.getButtonActionType(index))
                || ActionType.WEBLINK_AND_CLOSE.value.equals(inAppMessage.getButtonActionType(index))
                || ActionType.DEEPLINK_AND_CLOSE.value.equals(inAppMessage.getButtonActionType(index))
                || ActionType.DONT_SHOW_ME_TODAY_AND_CLOSE.value.equals(inAppMessage.getButtonActionType(index))){
            if (countDownTimer != null){
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * Clearing the flag lets the next show call proceed; the poll is stopped and the callback
     * learns that no dialog is up. Each step is harmless when repeated.
     */
    private void resetState(IObserver callback) {
        AppState.getInstance().inAppMessageShowing.getAndSet(false);
        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (callback != null) {
            callback.update(null);
        }
    }

    private void onDismissed(IObserver callback, DialogInterface dialogInterface) {
        resetState(callback);
    }

    private void onCancelled(IObserver callback, DialogInterface dialogInterface) {
        resetState(callback);
    }

    /**
     * Shows the loaded bitmap for the current orientation, or else a progress bar plus a polling
     * timer. It is called from showMessage, after a successful lookup, and from a tap on the
     * default image.
     */
    public void updateImage(View view, boolean isPortrait, InAppMessage inAppMessage, ActivityDialog dialog, Activity currentActivity) {
        Bitmap imgBitmap;
        if (isPortrait) {
            imgBitmap = inAppMessage.portraitImage;
        } else {
            imgBitmap = inAppMessage.landscapeImage;
        }

        ImageView imageView = view.findViewById(R.id.com_selvedex_inappmessage_modal_imageview);
        ProgressBar progressBar = view.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar);
        ImageView defaultImageView = view.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview);
        LinearLayout defaultImageViewLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview_layout);
        FrameLayout progressbarLayout = view.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar_layout);

        if (imgBitmap == null) {

            progressbarLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultImageViewLayout.setVisibility(View.GONE);

            // polls for the image while the dialog is showing, then falls back to the default image
            countDownTimer = new CountDownTimer(9000, 3000) {

                // A tap on the default image re-runs updateImage on the UI thread; if the bitmap
                // is still null, this starts a fresh 9-second poll.
                private void runUpdateOnUiThread(Activity currentActivity, View view1, boolean isPortrait, InAppMessage inAppMessage, ActivityDialog dialog, View v) {
                    currentActivity.runOnUiThread( () -> delegateUpdate(view1, isPortrait, inAppMessage, dialog, currentActivity));
                }

                private void delegateUpdate(View view1, boolean isPortrait, InAppMessage inAppMessage, ActivityDialog dialog, Activity currentActivity) {
                    updateImage(view1, isPortrait, inAppMessage, dialog, currentActivity);
                }

                private void showDefaultLayout(LinearLayout defaultImage, FrameLayout progressLayout, ProgressBar progressBar, ImageView imageView) {
                    defaultImage.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                }

                // Runs on the repository executor. Ticks can queue several of these tasks; the
                // first success nulls the timer, so later tasks return at the check below. A null
                // lookup result changes nothing and leaves the next tick to retry.
                private void loadImageInBackground(InAppMessage inAppMessage, boolean isPortrait, View view1, Activity currentActivity, ActivityDialog dialog) {

                    if (countDownTimer == null){
                        return;
                    }

                    String inAppImgOrientation = "landscape";
                    if (isPortrait) {
                        inAppImgOrientation = "portrait";
                    }

                    // Looks up the stored image info for this campaign and the orientation string
                    // chosen above.
                    HashMap<String, Object> imageInfo = repository.getAndSaveImageInfo(inAppMessage.campaignId, inAppImgOrientation, true);

                    if(imageInfo != null){
                        // Stores the bitmap, its URL and its downloaded flag on the message for
                        // the current orientation, and applies the click action JSON from the
                        // image row.
                        Bitmap imageBitmap = (Bitmap) imageInfo.get(DataKey.IMAGE_BITMAP.key);
                        if (isPortrait) {
                            inAppMessage.portraitImage = imageBitmap;
                            inAppMessage.portraitImageUrl = (String) imageInfo.get(DataKey.IMAGE_URL.key);
                            inAppMessage.portraitImageDownloaded = (Boolean) imageInfo.get(DataKey.IS_DOWNLOADED.key);
                        } else {
                            inAppMessage.landscapeImage = imageBitmap;
                            inAppMessage.landscapeImageUrl = (String) imageInfo.get(DataKey.IMAGE_URL.key);
                            inAppMessage.landscapeImageDownloaded = (Boolean) imageInfo.get(DataKey.IS_DOWNLOADED.key);
                        }
                        inAppMessage.setActionJson((String) imageInfo.get(DataKey.CLICK_ACTION.key));

                        // With the bitmap now set, the modal is sized and updateImage takes the display
                        // branch, both on the UI thread.
                        currentActivity.runOnUiThread( () -> {
                            adjustModalSize(view1, isPortrait, currentActivity, inAppMessage);
                            notifyImageUpdated(view1, isPortrait, inAppMessage, dialog, currentActivity);
                        });
                        // The UI thread may clear the field meanwhile, so it is read once.
                        CountDownTimer timer = countDownTimer;
                        if(timer != null) {
                            timer.cancel();
                            countDownTimer = null;
                        }
                    }
                }

                private void notifyImageUpdated(View view1, boolean isPortrait, InAppMessage inAppMessage, ActivityDialog dialog, Activity currentActivity) {
                    updateImage(view1, isPortrait, inAppMessage, dialog, currentActivity);
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Lookups are submitted only while the dialog is up; after a dismiss, the
                    // ticks do nothing.
                    if (dialog != null && dialog.isShowing()) {
                        repository.executor.submit(() -> loadImageInBackground(inAppMessage, isPortrait, view, currentActivity, dialog));
                    }
                }

                @Override
                public void onFinish() {
                    // If the dialog is gone, no fallback is shown; cancel() stops the timer in
                    // both cases.
                    if (dialog != null && dialog.isShowing()) {
                        currentActivity.runOnUiThread( () -> showDefaultLayout(defaultImageViewLayout, progressbarLayout, progressBar, imageView));
                        defaultImageView.setOnClickListener(view1 -> runUpdateOnUiThread(currentActivity, view, isPortrait, inAppMessage, dialog, view1));
                    }
                    cancel();
                }
            };
            countDownTimer.start();
        } else {

            // A loaded bitmap ends any running poll, so that poll can't later swap in the default
            // image.
            if(countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressbarLayout.setVisibility(View.GONE);
            defaultImageViewLayout.setVisibility(View.GONE);

            // CENTER_CROP fills the view and crops whatever part of the bitmap overflows.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            imageView.setImageBitmap(imgBitmap);
            // The image is clickable only when the message has an action id; its clicks are
            // reported through onMessageClick.
            if (inAppMessage.getActionId() != null){
                imageView.setOnClickListener(new ActionClickListener(inAppMessage.campaignId, inAppMessage.getActionId(), inAppMessage.getActionType(), inAppMessage.getActionArg(), dialog, () -> onMessageClick(inAppMessage), repository));
            }
        }
    }

    /**
     * The SdkController singleton is always the first observer.
     */
    public InAppMessageDisplayer(InAppMessageDao daoWrapper) {
        this.observers = new ArrayList<>();
        observers.add(SdkController.getInstance());
        repository = daoWrapper;
    }


    /**
     * Observers are called one after another on the caller's thread, which is the UI thread for
     * impressions.
     */
    private void notifyObservers(Event event) {
        for (IObserver observer : observers) {
            observer.update(event);
        }
    }
}
