/*
 * Builds the three message handlers from one InAppMessageDao, passing the same instance to each,
 * and exposes them as fullScreenHandler, modalHandler and stickyBannerHandler.
 */
package io.selvedex.sdk.inappmessage;

public final class InAppMessageModule {
  private final String fullScreenType = "full_screen";
  private final String modalType = "modal";
  private final String stickyBannerType = "sticky_banner";

  public final InAppMessagePresenter fullScreenHandler;
  public final InAppMessageDisplayer modalHandler;
  public final StickyBannerViewFactory stickyBannerHandler;

  public InAppMessageModule(InAppMessageDao inAppMessageDao) {
    this.fullScreenHandler = new InAppMessagePresenter(inAppMessageDao);
    this.modalHandler = new InAppMessageDisplayer(inAppMessageDao);
    this.stickyBannerHandler = new StickyBannerViewFactory(inAppMessageDao);
  }
}
