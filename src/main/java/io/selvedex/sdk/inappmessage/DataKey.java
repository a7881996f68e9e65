/*
 * String keys under which a campaign image's bitmap, URL, download flag and click action sit in
 * the DAO's map.
 */
package io.selvedex.sdk.inappmessage;

/**
 * Keys of the image map that InAppMessageDao returns for a campaign image.
 */
public enum DataKey {
  IMAGE_BITMAP("image_bitmap"),
  IMAGE_URL("image_url"),
  IS_DOWNLOADED("is_downloaded"),
  CLICK_ACTION("click_action");

  public final String key;

  DataKey(String key) {
    this.key = key;
  }
}
