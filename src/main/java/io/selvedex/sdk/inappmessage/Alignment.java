/*
 * Wire strings for message text alignment, held in value for comparison with the server's "align"
 * text.
 */
package io.selvedex.sdk.inappmessage;

/**
 * Text alignment of an in-app message, as the server sends it in "align".
 */
public enum Alignment {
  CENTER("center"),
  LEFT("left"),
  RIGHT("right");

  public final String value;

  Alignment(String value) {
    this.value = value;
  }
}
