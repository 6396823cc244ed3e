/*
 * Forwards hide and click callbacks to its video activity and handles restart; show, completed,
 * error and installHeyzap are ignored.
 */
package com.heyzap.sdk.ads;

import com.heyzap.house.abstr.AbstractActivity;

class VideoActionListener
  implements AbstractActivity.AdActionListener
{
  final HeyzapVideoActivity activity;

  VideoActionListener(HeyzapVideoActivity activity) {
    this.activity = activity;
  }

  public void show() {
  }

  public void hide() {
    this.activity.onHide();
  }

  public void click() {
    this.activity.onClick();
  }

  public void clickUrl(String clickUrl, String impressionId)
  {
    this.activity.onClick(clickUrl, impressionId);
  }

  public void completed()
  {
  }

  public void error() {
  }

  public void restart() {
    // The activity is switched to view 2 before its video view restarts.
    this.activity.switchToView(2);
    this.activity.videoView.restart();
  }

  public void installHeyzap() {
  }
}
