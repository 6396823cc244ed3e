/*
 * Countdown for the interstitial's skip control. Each tick writes the remaining seconds into the
 * countdown label. When the timer finishes, it clears and hides the label and shows the close
 * image.
 */
package com.quaretec.ad;

import android.os.CountDownTimer;
import android.view.View;

class SkipCountDownTimer extends CountDownTimer {
  final InterstitialAd interstitial;

  public SkipCountDownTimer(InterstitialAd interstitial, long millisInFuture,
      long countDownInterval) {
    super(millisInFuture, countDownInterval);
    this.interstitial = interstitial;
  }

  @Override
  public void onFinish() {
    interstitial.mCountDownLabel.setText("");
    interstitial.mCountDownLabel.setVisibility(View.INVISIBLE);
    interstitial.mCloseImage.setVisibility(View.VISIBLE);
  }

  @Override
  public void onTick(long millisUntilFinished) {
    // Integer division truncates, so 4999 ms left shows as 4.
    long seconds = millisUntilFinished / 1000;
    interstitial.mCountDownLabel.setText("Skip this ad in  " + seconds + " ... ");
  }
}
