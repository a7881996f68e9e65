/*
 * Builds and shows a full-width banner dialog for an in-app message, pinned to the top or bottom
 * of the activity's window, and reports impression and click events to its observers. show
 * inflates the layout and hands it to showMessage on the UI thread. showMessage sets up the text,
 * colours, image, touch handling and button action, then shows the dialog and passes it to the
 * caller's handler. loadImage either shows the cached bitmap or, when it is missing, polls the DAO
 * on a background executor through a countdown timer and then falls back to a tap-to-retry default
 * image. The countDownTimer field is shared by these paths and by finish, which the dialog's
 * cancel and dismiss listeners call.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ActionEventBusHolder;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class StickyBannerViewFactory implements InAppMessageDisplay {
    /**
     * Compared with the "align" entry of the message's click action: only an exact match puts the
     * banner at the top, and any other or missing value puts it at the bottom.
     */
    private final String defaultAlign = "top";
    /**
     * The one pending image-retry timer. It is written on the UI thread and cleared from the
     * executor thread in fetchImage, and every path that cancels it also sets it to null so later
     * checks see no timer.
     */
    CountDownTimer countDownTimer;
    /**
     * Supplies both the executor used for image fetches and the image lookup itself.
     */
    InAppMessageDao dao;


    /**
     * The observer list starts with the SDK controller, so every event sent through
     * notifyObservers reaches it.
     */
    public StickyBannerViewFactory(InAppMessageDao dao) {
        observers = new ArrayList();
        observers.add(SdkController.getInstance());
        this.dao = dao;
    }

    /**
     * The default button action, kept when the message action type matches none of the handled
     * types.
     */
    private static void logUnknownButtonAction() {
        AbxLog.d("StickyBanner : unknown button action", true);
    }

    private void showMessage(Activity activity, View messageContent, IObserver handler, InAppMessage inAppMessage) {
        String errorMessage;
        // If another in-app message is already marked as showing, nothing is built and only a log
        // line is written. finish is what clears this flag.
        if (!AppState.getInstance().inAppMessageShowing.get())
            try {
                ActivityDialog dialog = new ActivityDialog(activity);
                dialog.setContentView(messageContent);
                // Outside touches are not left to the dialog's own cancel handling; the decor
                // view's TouchDismissListener reports them through onOutsideTouch.
                dialog.setCanceledOnTouchOutside(false);
                Runnable dismissAction;
                // Both listeners route to finish, so the showing flag and the timer are reset
                // however the dialog closes.
                dialog.setOnCancelListener((DialogInterface di) -> onCancel(handler, di));
                dialog.setOnDismissListener((DialogInterface di) -> onDismiss(handler, di));
                // Only an exact portrait orientation counts, so any other orientation uses the
                // landscape image and its fields.
                boolean isPort = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
                loadImage(messageContent, isPort, inAppMessage, dialog, activity);
                dismissAction = StickyBannerViewFactory::logUnknownButtonAction;
                // CLOSE dismisses and posts the action, while the deeplink and weblink kinds open
                // the link. The action only runs later, from onTap.
                if (ActionType.CLOSE.value.equals(inAppMessage.getMessageActionType())) {
                    dismissAction = () -> closeFromButton(dialog, inAppMessage);
                } else if (ActionType.DEEPLINK_AND_CLOSE.value.equals(inAppMessage.getMessageActionType()) ||
                        ActionType.WEBLINK.value.equals(inAppMessage.getMessageActionType()) ||
                        ActionType.WEBLINK_AND_CLOSE.value.equals(inAppMessage.getMessageActionType())) {
                    dismissAction = () -> openLink(inAppMessage, messageContent);
                } else {
                    AbxLog.d("StickyBannerMessageViewFactory: unknown button action '" + inAppMessage.getMessageActionType() + "'",
                            true);
                }
                LinearLayout layout = messageContent.findViewById(R.id.com_selvedex_inappmessage_slideup_frame);
                TextView messageTextView = messageContent.findViewById(R.id.com_selvedex_inappmessage_slideup_textview);
                messageTextView.setText(inAppMessage.body);
                messageTextView.setTextColor(Color.parseColor(inAppMessage.bodyColor));
                // When alignment matches none of the three values, the text view keeps the
                // alignment from the layout.
                if (Alignment.CENTER.value.equals(inAppMessage.alignment))
                    messageTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                else if (Alignment.RIGHT.value.equals(inAppMessage.alignment))
                    messageTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                else if (Alignment.LEFT.value.equals(inAppMessage.alignment))
                    messageTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                layout.setBackgroundColor(Color.parseColor(inAppMessage.backgroundColor));
                // A separate final copy is needed because dismissAction is reassigned above and
                // the anonymous listeners below may only capture effectively final locals.
                Runnable finalDismissAction = dismissAction;
                Window window;
                // The two branches differ only in animation style and gravity, so a change to the
                // touch handling in one must be copied to the other.
                if (defaultAlign.equals(inAppMessage.messageClickAction.optString("align"))) {
                    window = dialog.getWindow();
                    window.getAttributes().windowAnimations = R.style.TopSlideUpAnimation;
                    // Swipe and outside touch only cancel the dialog. A tap first runs the chosen
                    // button action and then cancels. Each path calls finish directly as well, so
                    // for one close finish can run again through the cancel and dismiss listeners.
                    window.getDecorView().setOnTouchListener(new TouchDismissListener() {
                        @Override
                        public void onSwipe() {
                            if (dialog != null) dialog.cancel();
                            finish(handler);
                        }

                        @Override
                        public void onOutsideTouch() {
                            if (dialog != null) dialog.cancel();
                            finish(handler);
                        }

                        @Override
                        public void onTap() {
                            super.onTap();
                            if (finalDismissAction != null) finalDismissAction.run();
                            if (dialog != null) dialog.cancel();
                            finish(handler);
                        }
                    });
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.TOP;
                    // Clearing FLAG_DIM_BEHIND keeps the activity undimmed. FLAG_NOT_TOUCH_MODAL
                    // lets touches outside the banner reach the activity behind it.
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                } else {
                    window = dialog.getWindow();
                    window.getAttributes().windowAnimations = R.style.BottomSlideUpAnimation;
                    window.getDecorView().setOnTouchListener(new TouchDismissListener() {
                        @Override
                        public void onSwipe() {
                            if (dialog != null) dialog.cancel();
                            finish(handler);
                        }

                        @Override
                        public void onOutsideTouch() {
                            if (dialog != null) dialog.cancel();
                            finish(handler);
                        }

                        @Override
                        public void onTap() {
                            super.onTap();
                            if (finalDismissAction != null) finalDismissAction.run();
                            if (dialog != null) dialog.cancel();
                            finish(handler);
                        }
                    });
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.BOTTOM;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                }
                // A full-width strip whose height follows the content.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                dialog.show();
                // If show did not leave the dialog visible, no impression is sent and the handler
                // is not told about the dialog.
                if (!dialog.isShowing())
                    return;
                // For example, in portrait with a portrait bitmap present, the map gets event
                // type, campaign id, image URL, downloaded flag and the bitmap's allocation size
                // in bytes. Without that bitmap, only the first two keys are set.
                HashMap<String, Object> extraMap = new HashMap<>();
                extraMap.put("abx:gf:event_type", EventType.IMPRESSION.value);
                extraMap.put("abx:gf:campaign_id", inAppMessage.campaignId);
                if (isPort) {
                    if (inAppMessage.portraitImage != null) {
                        extraMap.put("abx:gf:image_url", inAppMessage.portraitImageUrl);
                        extraMap.put("abx:gf:is_image_downloaded", inAppMessage.isPortraitImageDownloaded());
                        int byteCount = inAppMessage.portraitImage.getAllocationByteCount();
                        extraMap.put("abx:gf:image_size", byteCount);
                    }
                } else {
                    if (inAppMessage.landscapeImage != null) {
                        extraMap.put("abx:gf:image_url", inAppMessage.landscapeImageUrl);
                        extraMap.put("abx:gf:is_image_downloaded", inAppMessage.isLandscapeImageDownloaded());
                        int byteCount = inAppMessage.landscapeImage.getAllocationByteCount();
                        extraMap.put("abx:gf:image_size", byteCount);
                    }
                }
                Event event = new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(extraMap, CommonUtils.FixType.PREFIX), 0L, 0L);
                notifyObservers(event);
                // The handler receives the live dialog here, and it receives null from finish when
                // the banner goes away.
                handler.update(dialog);
                return;
            } catch (NullPointerException e) {
                errorMessage = "CreateInAppMessage : nullPointerException\n " + e;
            }
        else
            errorMessage = "InAppMessage already shown";
        AbxLog.d(errorMessage, true);
    }

    /**
     * Called from showMessage and again from the retry and fetch callbacks. With no bitmap for the
     * orientation, it shows the progress layout and starts a polling timer. With a bitmap, it
     * stops any timer, shows the image and makes it clickable when there is an action id.
     */
    final void loadImage(View messageContent, boolean isPort, InAppMessage inAppMessage, ActivityDialog dialog, Activity activity) {
        Bitmap bitmap;
        if (isPort) {
            bitmap = inAppMessage.portraitImage;
        } else {
            bitmap = inAppMessage.landscapeImage;
        }
        ImageView imageView = messageContent.findViewById(R.id.com_selvedex_inappmessage_slideup_imageview);
        FrameLayout fetchProgressBarLayout = messageContent.findViewById(R.id.com_adbirx_inappmessage_slideup_progressbar_layout);
        FrameLayout defaultImageLayout = messageContent.findViewById(R.id.com_selvedex_inappmessage_slideup_default_imageview_layout);
        if (bitmap == null) {
            fetchProgressBarLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultImageLayout.setVisibility(View.GONE);
            // Retries fetching the image while the dialog is showing, then falls back to the default image
            countDownTimer = new CountDownTimer(9000, 3000) {
                // With a 9000 ms span and 3000 ms interval, ticks come at the start and about
                // every three seconds after, which gives up to three fetch attempts before
                // onFinish. Each fetch is queued only while the dialog is showing.
                @Override
                public void onTick(long millisUntilFinished) {
                    if (dialog != null && dialog.isShowing()) {
                        dao.executor.submit(() -> fetchImage(inAppMessage, isPort, activity, messageContent, dialog));
                    }
                }

                @Override
                public void onFinish() {
                    // After the polling window, the default image is shown and becomes a retry
                    // button. Tapping it calls loadImage again, which shows a bitmap that a late
                    // fetch has filled in, or else starts a new timer.
                    if (dialog != null && dialog.isShowing()) {
                        activity.runOnUiThread(() -> showDefaultImage(defaultImageLayout, fetchProgressBarLayout, imageView));
                        defaultImageLayout.setOnClickListener((View v) -> onImageClick(activity, messageContent, isPort, inAppMessage, dialog, v));
                    }
                    // Stops this timer object. The field itself is left to loadImage, fetchImage,
                    // trackImageClick and finish to clear.
                    cancel();
                }

                private void onImageClick(Activity activity, View viewContainer, boolean isPort, InAppMessage inAppMessage, ActivityDialog dialog, View v) {
                    activity.runOnUiThread(() -> reloadImage(viewContainer, isPort, inAppMessage, dialog, activity));
                }

                private void reloadImage(View viewContainer, boolean isPort, InAppMessage inAppMessage, ActivityDialog dialog, Activity activity) {
                    loadImage(viewContainer, isPort, inAppMessage, dialog, activity);
                }

                private void showDefaultImage(FrameLayout defaultImageLayout, FrameLayout fetchProgressBarLayout, ImageView imageView) {
                    defaultImageLayout.setVisibility(View.VISIBLE);
                    fetchProgressBarLayout.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                }

                private void fetchImage(InAppMessage inAppMessage, boolean isPort, Activity activity, View viewContainer, ActivityDialog dialog) {
                    // Runs on the executor. Once the field is null (after a successful fetch, a
                    // closing image click or finish), queued fetches return without querying the
                    // DAO.
                    if (countDownTimer == null) return;
                    // A null map means no image info yet, so the timer keeps running and the next
                    // tick tries again.
                    HashMap<String, Object> map = dao.getAndSaveImageInfo(inAppMessage.campaignId, isPort ? "portrait" : "landscape", true);
                    if (map != null) {
                        Bitmap fetchBitmap = (Bitmap) map.get(DataKey.IMAGE_BITMAP.key);
                        if (isPort) {
                            inAppMessage.portraitImage = fetchBitmap;
                            inAppMessage.portraitImageUrl = (String) map.get(DataKey.IMAGE_URL.key);
                            inAppMessage.portraitImageDownloaded = (Boolean) map.get(DataKey.IS_DOWNLOADED.key);
                        } else {
                            inAppMessage.landscapeImage = fetchBitmap;
                            inAppMessage.landscapeImageUrl = (String) map.get(DataKey.IMAGE_URL.key);
                            inAppMessage.landscapeImageDownloaded = (Boolean) map.get(DataKey.IS_DOWNLOADED.key);
                        }
                        // The click-action string is handed over before the reload is posted, so
                        // loadImage's action-id check runs after it.
                        inAppMessage.setActionJson((String) map.get(DataKey.CLICK_ACTION.key));
                        // View changes must happen on the UI thread. If the fetched bitmap is
                        // null, this reload shows the progress layout again and starts a fresh
                        // timer.
                        activity.runOnUiThread(() -> reloadImageAfterFetch(viewContainer, isPort, inAppMessage, dialog, activity));
                        // The UI thread may clear the field meanwhile, so it is read once.
                        CountDownTimer timer = countDownTimer;
                        if (timer != null) {
                            timer.cancel();
                            countDownTimer = null;
                        }
                    }
                }

                private void reloadImageAfterFetch(View viewContainer, boolean isPort, InAppMessage inAppMessage, ActivityDialog dialog, Activity activity) {
                    loadImage(viewContainer, isPort, inAppMessage, dialog, activity);
                }
            };
            countDownTimer.start();
        } else {
            // A timer left from an earlier missing-image pass is stopped once a bitmap is present,
            // for example when a retry or fetch reload finds the image.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            fetchProgressBarLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            defaultImageLayout.setVisibility(View.GONE);
            imageView.setImageBitmap(bitmap);
            // Without an action id, the image has no click listener. Otherwise the listener is
            // given the dialog, the DAO and a callback that records the click.
            if (inAppMessage.getActionId() != null) {
                imageView.setOnClickListener(new ActionClickListener(inAppMessage.campaignId,
                        inAppMessage.getActionId(),
                        inAppMessage.getActionType(),
                        inAppMessage.getActionArg(),
                        dialog,
                        () -> trackImageClick(inAppMessage),
                        dao));
            }
        }

    }

    /**
     * Dismisses first, which also runs finish through the dismiss listener. It then reports the
     * click with the message action id and posts the action to the event bus.
     */
    private void closeFromButton(ActivityDialog dialog, InAppMessage inAppMessage) {
        dialog.dismiss();
        HashMap<String, Object> extraMap = new HashMap<>();
        extraMap.put("abx:gf:event_type", EventType.CLICK.value);
        extraMap.put("abx:gf:campaign_id", inAppMessage.campaignId);
        extraMap.put("abx:gf:action_id", inAppMessage.getMessageActionId());
        Event event = new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(extraMap, CommonUtils.FixType.PREFIX), 0L, 0L);
        notifyObservers(event);
        ActionEventBusHolder.getInstance().postAction(inAppMessage.getMessageActionId(), inAppMessage.getMessageActionType(), inAppMessage.getMessageActionArg(), true);
    }

    /**
     * Reports the image click. For the closing action types, it also stops the retry timer, since
     * the banner is about to close.
     */
    private void trackImageClick(InAppMessage inAppMessage) {
        HashMap<String, Object> extraMap = new HashMap<>();
        extraMap.put("abx:gf:action_id", inAppMessage.getActionId());
        extraMap.put("abx:gf:event_type", EventType.CLICK.value);
        extraMap.put("abx:gf:campaign_id", inAppMessage.campaignId);
        Event event = new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(extraMap, CommonUtils.FixType.PREFIX), 0L, 0L);
        notifyObservers(event);
        if (ActionType.CLOSE.value.equals(inAppMessage.getActionType()) || ActionType.WEBLINK_AND_CLOSE.value.equals(inAppMessage.getActionType())
                || ActionType.DEEPLINK_AND_CLOSE.value.equals(inAppMessage.getActionType())
                || ActionType.DONT_SHOW_ME_TODAY_AND_CLOSE.value.equals(inAppMessage.getActionType())) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * The click event is sent before the link is opened. If no activity can handle the intent, the
     * failure is logged and the action is still posted to the event bus. The dialog is not closed
     * here; onTap cancels it after this runs.
     */
    private void openLink(InAppMessage inAppMessage, View view) {
        final String APP_LINK = inAppMessage.getMessageActionArg();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_LINK));
        HashMap<String, Object> extraMap = new HashMap<>();
        extraMap.put("abx:gf:event_type", EventType.CLICK.value);
        extraMap.put("abx:gf:campaign_id", inAppMessage.campaignId);
        extraMap.put("abx:gf:action_id", inAppMessage.getMessageActionId());
        Event event = new Event("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(extraMap, CommonUtils.FixType.PREFIX), 0L, 0L);
        notifyObservers(event);
        try {
            view.getContext().startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + APP_LINK, true);
        }
        ActionEventBusHolder.getInstance().postAction(inAppMessage.getMessageActionId(), inAppMessage.getMessageActionType(), inAppMessage.getMessageActionArg(), true);

    }

    private void onDismiss(IObserver handler, DialogInterface di) {
        finish(handler);
    }

    /**
     * Raw list, so notifyObservers casts each element to IObserver.
     */
    private List observers;

    private void notifyObservers(Event event) {
        for (Object observer : observers) {
            IObserver o = (IObserver) observer;
            o.update(event);
        }
    }


    private void onCancel(IObserver handler, DialogInterface di) {
        finish(handler);
    }

    @Override
    public final void show(Activity activity, InAppMessage inAppMessage, IObserver handler) {
        // The layout is inflated on the calling thread. Only showMessage is posted through
        // runOnUiThread, which runs it at once when the caller is already on the UI thread.
        View messageContent = activity.getLayoutInflater().inflate(R.layout.layout_slideup_message, null);
        activity.runOnUiThread(() -> showMessage(activity, messageContent, handler, inAppMessage));
    }

    /**
     * Can run several times for one close. Each call clears the showing flag, cancels and drops
     * any timer, and sends null to a non-null handler.
     */
    final void finish(IObserver handler) {
        AppState.getInstance().inAppMessageShowing.getAndSet(false);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (handler != null) {
            handler.update(null);
        }
    }

}
