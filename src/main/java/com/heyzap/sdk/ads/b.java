package com.heyzap.sdk.ads;

import com.heyzap.house.abstr.AbstractActivity;

/**
 * Forwards ad actions to the interstitial activity. Completion, error, restart and install
 * callbacks do nothing.
 */
class b
  implements AbstractActivity.AdActionListener
{
  final HeyzapInterstitialActivity a;

  b(HeyzapInterstitialActivity activity) {
    this.a = activity;
  }

  public void show() {
    this.a.onShow();
  }

  public void hide() {
    // The web view is cleared before the activity's own hide handling runs.
    this.a.webview.clear();
    this.a.onHide();
  }

  public void click() {
    this.a.onClick();
  }

  public void clickUrl(String clickUrl, String impressionId) {
    this.a.onClick(clickUrl, impressionId);
  }

  public void completed() {
  }

  public void error() {
  }

  public void restart() {
  }

  public void installHeyzap() {
  }
}
