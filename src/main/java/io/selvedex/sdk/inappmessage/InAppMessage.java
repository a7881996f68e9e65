/*
 * Holds one in-app message's data for display. The constructor parses raw JSON strings for the
 * title block, the buttons, the image tap action and the message click action with org.json, and
 * fills in defaults for anything absent or unparseable. Button and action values stay as JSON and
 * are read on demand by getters that return null or a default color instead of throwing. The image
 * bitmap, URL, downloaded flag and tap action can change, so InAppMessagePresenter fills them in
 * after an image arrives and redraws from the same instance.
 */
package io.selvedex.sdk.inappmessage;

import android.graphics.Bitmap;

import io.selvedex.sdk.component.AbxLog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for showing in-app message on screen.
 */
public final class InAppMessage {
  /**
   * Black fallback for the title, body, button text, button border and close button border colors;
   * white is the fallback for backgrounds and the close button fill.
   */
  private final String defaultTextColor = "#000000";
  private final String defaultBgColor = "#FFFFFF";
  /**
   * Null when the buttons string was null and parsing succeeded, and an empty array after any
   * parse failure; the button getters catch NullPointerException for the null case.
   */
  private final JSONArray buttons;
  /**
   * Null when no click action string was given, and an empty object after a parse failure; the
   * getMessageAction getters read its nested "click_action" object.
   */
  final JSONObject messageClickAction;
  /**
   * Tap action for the image, replaced by setActionJson; null when none was given or a later
   * string could not be parsed.
   */
  private JSONObject actionJson;
  /**
   * Not final because InAppMessagePresenter's image retry assigns the bitmap, URL and downloaded
   * flag from an executor thread after construction.
   */
  Bitmap portraitImage;
  String portraitImageUrl;
  /**
   * Boxed, so it may be null; isPortraitImageDownloaded reads null as false.
   */
  Boolean portraitImageDownloaded;
  Bitmap landscapeImage;
  String landscapeImageUrl;
  Boolean landscapeImageDownloaded;
  final String alignment;
  public final String messageType;
  final String layout;
  final String campaignId;
  final String backgroundColor;
  final String overlayColor;
  final String title;
  final String titleColor;
  final String body;
  final String bodyColor;
  final int buttonCount;
  final String closeButtonColor;
  final String closeButtonBorderColor;

  /**
   * @param buttons json array
   */
  public InAppMessage(String campaignId,
                      String messageType,
                      String layout,
                      Bitmap portraitImage,
                      String portraitImageUrl,
                      Boolean portraitImageDownloaded,
                      Bitmap landscapeImage,
                      String landscapeImageUrl,
                      Boolean landscapeImageDownloaded,
                      String actionJson,
                      String backgroundColor,
                      String overlayColor,
                      String titleJson,
                      String buttons,
                      String closeButtonColor,
                      String closeButtonBorderColor,
                      String clickActionObj) {
    this.campaignId = campaignId;
    this.messageType = messageType;
    this.layout = layout;

    this.portraitImage = portraitImage;
    this.portraitImageUrl = portraitImageUrl;
    this.portraitImageDownloaded = portraitImageDownloaded;

    this.landscapeImage = landscapeImage;
    this.landscapeImageUrl = landscapeImageUrl;
    this.landscapeImageDownloaded = landscapeImageDownloaded;

    // Only the literal text "null" is replaced, so "null" becomes "#FFFFFF", while a null
    // reference is stored as is.
    this.backgroundColor = "null".equals(backgroundColor) ? defaultBgColor : backgroundColor;
    this.overlayColor = "null".equals(overlayColor) ? "#EEEEEEEE" : overlayColor;
    // Unlike the two colors above, the close button colors also treat a null reference as missing:
    // the fill falls back to white and the border to black.
    this.closeButtonColor = closeButtonColor != null && !"null".equals(closeButtonColor) ?
      closeButtonColor : defaultBgColor;
    this.closeButtonBorderColor = closeButtonBorderColor != null && !"null".equals(closeButtonBorderColor) ?
      closeButtonBorderColor : defaultTextColor;

    // Locals start at their defaults and are copied to the final fields after the try, so a parse
    // failure partway keeps whatever was read before the exception.
    String title1 = "";
    String titleColor1 = defaultTextColor;
    String body1 = "";
    String bodyColor1 = defaultTextColor;
    String alignment1 = Alignment.CENTER.value;
    JSONArray buttons1 = null;
    JSONObject message = null;
    JSONObject action = null;
    int buttonCount1 = 0;

    try {
      if (clickActionObj != null) {
        message = new JSONObject(clickActionObj);
      }
      if (buttons != null) {
        buttons1 = new JSONArray(buttons);
      }

      buttonCount1 = buttons1 == null ? 0 : buttons1.length();
      JSONObject jsonObject = titleJson == null ? null : new JSONObject(titleJson);

      if (titleJson != null) {
        // All five keys are required, because getString throws when a key is missing. For example,
        // {"title":"Hi","body":"x"} sets the title to "Hi" and then fails at "title_color", so the
        // body stays "", the colors stay black and the alignment stays CENTER.
        title1 = jsonObject.getString("title");
        titleColor1 = jsonObject.getString("title_color");
        body1 = jsonObject.getString("body");
        bodyColor1 = jsonObject.getString("body_color");
        alignment1 = jsonObject.getString("align");
      }
      if (actionJson != null) {
        action = new JSONObject(actionJson);
      }
    } catch (JSONException e) {
      AbxLog.e("JsonError while construct inAppMessage" + Arrays.toString(e.getStackTrace()), true);
      // Any failure discards the buttons and both action objects even if they parsed, so a
      // malformed title block leaves the message with zero buttons.
      buttons1 = new JSONArray();
      buttonCount1 = 0;
      message = new JSONObject();
      action = new JSONObject();
    }

    this.buttons = buttons1;
    this.buttonCount = buttonCount1;
    this.messageClickAction = message;
    this.title = title1;
    this.titleColor = titleColor1;
    this.body = body1;
    this.bodyColor = bodyColor1;
    this.alignment = alignment1;
    this.actionJson = action;
  }

  /**
   * Returns null when the buttons are null, when the index is outside the array, or when the entry
   * has no "text" key.
   */
  public final String getButtonText(int index) {
    String buttonText;
    try {
      JSONObject jsonObject = this.buttons.getJSONObject(index);
      buttonText = jsonObject.getString("text");
    } catch (JSONException | NullPointerException e) {
      buttonText = null;
    }
    return buttonText;
  }

  /**
   * The color getters never return null: a missing entry or key gives white here and black for the
   * text and border colors, which keeps Color.parseColor in setupButton from receiving null.
   */
  public final String getButtonBgColor(int index) {
    String bgColor;
    try {
      JSONObject jsonObject = this.buttons.getJSONObject(index);
      bgColor = jsonObject.getString("bg_color");
    } catch (JSONException | NullPointerException e) {
      bgColor = defaultBgColor;
    }
    return bgColor;
  }

  public final String getButtonTextColor(int index) {
    String textColor;
    try {
      JSONObject jsonObject = this.buttons.getJSONObject(index);
      textColor = jsonObject.getString("text_color");
    } catch (JSONException | NullPointerException e) {
      textColor = defaultTextColor;
    }
    return textColor;
  }

  public final String getButtonBorderColor(int index) {
    String borderColor;
    try {
      JSONObject jsonObject = this.buttons.getJSONObject(index);
      borderColor = jsonObject.getString("border_color");
    } catch (JSONException | NullPointerException e) {
      borderColor = defaultTextColor;
    }
    return borderColor;
  }

  /**
   * Walks buttons[index].click_action.action_type; a missing level at any point yields null, and
   * the id and arg getters below follow the same path.
   */
  public final String getButtonActionType(int index) {
    String actionType;
    try {
      JSONObject jsonObject = this.buttons.getJSONObject(index);
      JSONObject clickAction = jsonObject.getJSONObject("click_action");
      actionType = clickAction.getString("action_type");
    } catch (JSONException | NullPointerException e) {
      actionType = null;
    }
    return actionType;
  }

  public final String getButtonActionId(int index) {
    String actionId;
    try {
      JSONObject jsonObject = this.buttons.getJSONObject(index);
      JSONObject clickAction = jsonObject.getJSONObject("click_action");
      actionId = clickAction.getString("action_id");
    } catch (JSONException | NullPointerException e) {
      actionId = null;
    }
    return actionId;
  }

  public final String getButtonActionArg(int index) {
    String actionArg;
    try {
      JSONObject jsonObject = this.buttons.getJSONObject(index);
      JSONObject clickAction = jsonObject.getJSONObject("click_action");
      actionArg = clickAction.getString("action_arg");
    } catch (JSONException | NullPointerException e) {
      actionArg = null;
    }
    return actionArg;
  }

  /**
   * A string that is not a JSON object sets actionJson to null, after which getActionId,
   * getActionType and getActionArg all return null.
   */
  public final void setActionJson(String actionJson) {
    try {
      this.actionJson = new JSONObject(actionJson);
    } catch (JSONException e) {
      this.actionJson = null;
    }
  }

  /**
   * optString gives "" for a missing key, so the result is null only when actionJson itself is
   * null and the NullPointerException is caught.
   */
  public final String getActionId() {
    String actionId;
    try {
      actionId = this.actionJson.optString("action_id");
    } catch (NullPointerException e) {
      actionId = null;
    }
    return actionId;
  }

  public final String getActionType() {
    String actionType;
    try {
      actionType = this.actionJson.optString("action_type");
    } catch (NullPointerException e) {
      actionType = null;
    }
    return actionType;
  }

  public final String getActionArg() {
    String actionArg;
    try {
      actionArg = this.actionJson.optString("action_arg");
    } catch (NullPointerException e) {
      actionArg = null;
    }
    return actionArg;
  }

  /**
   * Reads messageClickAction.click_action.action_type; the result is null when the object is null
   * or either key is missing, and the arg and id variants below behave the same way.
   */
  public final String getMessageActionType() {
    String actionType = null;
    try {
      actionType = this.messageClickAction.getJSONObject("click_action").getString("action_type");
    } catch (JSONException | NullPointerException e) {
    }

    return actionType;
  }

  public final String getMessageActionArg() {
    String actionArg = null;
    try {
      actionArg = this.messageClickAction.getJSONObject("click_action").getString("action_arg");
    } catch (JSONException | NullPointerException e) {
    }

    return actionArg;
  }

  public final String getMessageActionId() {
    String actionId = null;
    try {
      actionId = this.messageClickAction.getJSONObject("click_action").getString("action_id");
    } catch (JSONException | NullPointerException e) {
    }

    return actionId;
  }

  /**
   * Unboxing a null Boolean would throw, so an unknown download state reads as false.
   */
  public final boolean isPortraitImageDownloaded() {
    if(this.portraitImageDownloaded == null) {
      return false;
    }
    return this.portraitImageDownloaded;
  }

  public final boolean isLandscapeImageDownloaded() {
    if(this.landscapeImageDownloaded == null) {
      return false;
    }
    return this.landscapeImageDownloaded;
  }
}
