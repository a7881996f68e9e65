/*
 * Wire strings for click actions; ActionClickListener compares them to the received text with
 * case-sensitive equals, so any unlisted value counts as unknown.
 */
package io.selvedex.sdk.inappmessage;

/**
 * Click action of an in-app message or button, as the server sends it in "action_type".
 */
public enum ActionType {
  CLOSE("close"),
  WEBLINK("weblink"),
  WEBLINK_AND_CLOSE("weblink_and_close"),
  DEEPLINK_AND_CLOSE("deeplink_and_close"),
  DONT_SHOW_ME_TODAY_AND_CLOSE("dont_show_me_today_and_close");

  public final String value;

  ActionType(String value) {
    this.value = value;
  }
}
