/*
 * Runnable that drives banner refreshes. Each run replaces mGetURLTask with a new fetch for the
 * banner's id and size code. Unless mFrequency is -1, it then posts itself again after mFrequency
 * milliseconds.
 */
package com.quaretec.ad;

import com.quaretec.common.Utility;

class BannerRefreshTask implements Runnable {
  final BannerAd banner;

  BannerRefreshTask(BannerAd banner) {
    this.banner = banner;
  }

  @Override
  public void run() {
    banner.mGetURLTask = new BannerFetchTask(banner);
    banner.mGetURLTask.execute(Utility
        .getAdRequestURL(banner.mId, AdSize.getAdSizeCode(banner.mSize), null, banner.mContext));
    if (banner.mFrequency != -1) {
      banner.mUpdateAdHandler.postDelayed(this, banner.mFrequency);
    }
  }
}
