/*
 * Forwards ad action callbacks to its interstitial activity: show, hide and both click forms reach
 * the activity's handlers, while completed, error, restart and installHeyzap do nothing.
 */
package com.heyzap.sdk.ads;

import com.heyzap.house.abstr.AbstractActivity;

class InterstitialActionListener
  implements AbstractActivity.AdActionListener
{
  final HeyzapInterstitialActivity activity;

  InterstitialActionListener(HeyzapInterstitialActivity activity) {
    this.activity = activity;
  }

  public void show() {
    this.activity.onShow();
  }

  public void hide() {
    // The web view is cleared before onHide runs, so the activity hears of the hide only after its
    // content is gone.
    this.activity.webview.clear();
    this.activity.onHide();
  }

  public void click() {
    this.activity.onClick();
  }

  public void clickUrl(String clickUrl, String impressionId) {
    this.activity.onClick(clickUrl, impressionId);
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
