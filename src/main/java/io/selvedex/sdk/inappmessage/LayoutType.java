/*
 * Wire strings for the three message layouts: text only, image only, or image with text.
 */
package io.selvedex.sdk.inappmessage;

/**
 * Layout of an in-app message, as the server sends it in "layout".
 */
public enum LayoutType {
  TEXT("text"),
  IMAGE("image"),
  IMAGE_AND_TEXT("image_and_text");

  public final String value;

  LayoutType(String value) {
    this.value = value;
  }
}
