package com.heyzap.sdk.ads;

import com.heyzap.house.abstr.AbstractActivity;

/**
 * Forwards ad actions to the video activity. Show, completion, error and install callbacks do
 * nothing.
 */
class e
  implements AbstractActivity.AdActionListener
{
  final HeyzapVideoActivity a;

  e(HeyzapVideoActivity activity) {
    this.a = activity;
  }

  public void show() {
  }

  public void hide() {
    this.a.onHide();
  }

  public void click() {
    this.a.onClick();
  }

  public void clickUrl(String clickUrl, String impressionId)
  {
    this.a.onClick(clickUrl, impressionId);
  }

  public void completed()
  {
  }

  public void error() {
  }

  public void restart() {
    // The view is switched before the video restarts.
    this.a.switchToView(2);
    this.a.videoView.restart();
  }

  public void installHeyzap() {
  }
}
