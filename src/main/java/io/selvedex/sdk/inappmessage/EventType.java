/*
 * The two kinds of in_app_message_action event, sent as their value text.
 */
package io.selvedex.sdk.inappmessage;

/**
 * Value of "abx:gf:event_type" in the in_app_message_action event.
 */
public enum EventType {
  IMPRESSION("impression"),
  CLICK("click");

  public final String value;

  EventType(String value) {
    this.value = value;
  }
}
