/*
 * Fixed table from each of the five ad sizes to its request code string. BannerRefreshTask looks
 * up the code through AdSize.getAdSizeCode.
 */
package com.quaretec.ad;

import java.util.HashMap;

class AdSizeCodeMap extends HashMap<AdSize, String> {
  AdSizeCodeMap() {
    this.put(AdSize.BANNER, "1@x22");
    this.put(AdSize.BANNER2, "1@x21");
    this.put(AdSize.BANNER_SQUARE, "1@x24");
    this.put(AdSize.BANNER_SQUARE2, "1@x23");
    this.put(AdSize.INTERSTITIAL, "1@x25");
  }
}
